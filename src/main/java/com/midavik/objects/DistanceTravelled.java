/*
 * Carries odometer readings, a distance and its unit, an equipment id and personal-usage values as
 * Strings that are stored and returned unchanged. The class computes nothing, so the distance is
 * never checked against the two odometer readings.
 */
package com.midavik.objects;

public class DistanceTravelled {

	/**
	 * Four fields start with a capital letter, and one shares the class name, which Java allows.
	 * Their setters assign without this because the lowercase parameter names do not shadow them.
	 */
	private String EndOfDayOdometer;
	private String DistanceTravelled;
	private String distanceUnit;
	private String startOdometer;
	private String equipmentId;
	private String PersonalUsageAllowed;
	private String PersonalUsageUsed;

	public void setEquipmentId(String equipmentId) {
		this.equipmentId = equipmentId;
	}

	public String getEquipmentId() {
		return equipmentId;
	}

	public void setStartOdometer(String startOdometer) {
		this.startOdometer = startOdometer;
	}

	public String getStartOdometer() {
		return startOdometer;
	}

	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	public String getDistanceUnit() {
		return distanceUnit;
	}

	public void setEndOfDayOdometer(String endOfDayOdometer) {
		EndOfDayOdometer = endOfDayOdometer;
	}

	public String getEndOfDayOdometer() {
		return EndOfDayOdometer;
	}

	public void setDistanceTravelled(String distanceTravelled) {
		DistanceTravelled = distanceTravelled;
	}

	public String getDistanceTravelled() {
		return DistanceTravelled;
	}

	public void setPersonalUsageAllowed(String personalUsageAllowed) {
		PersonalUsageAllowed = personalUsageAllowed;
	}

	public String getPersonalUsageAllowed() {
		return PersonalUsageAllowed;
	}

	public void setPersonalUsageUsed(String personalUsageUsed) {
		PersonalUsageUsed = personalUsageUsed;
	}

	public String getPersonalUsageUsed() {
		return PersonalUsageUsed;
	}

}
