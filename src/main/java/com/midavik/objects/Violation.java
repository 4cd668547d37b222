package com.midavik.objects;

/**
 * An hours-of-service violation, an element of UserHoursAvailable's list.
 */
public class Violation {
}
