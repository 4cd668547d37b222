package com.midavik.objects;

/**
 * A piece of equipment of the offline data, built from JSON with Gson.
 */
public class Equipment {
	public long equipmentID;
	public String name;
	public String type;
}
