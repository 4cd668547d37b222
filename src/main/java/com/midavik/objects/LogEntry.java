/*
 * Represents one log entry: a time, and a user state and stop action each carried as both an id
 * and a text form. It also holds a location split into coordinates and address parts, an odometer
 * with its unit, a note and a signed marker. Every value is a String stored verbatim, so numeric
 * fields such as latitude or odometer are never parsed or range-checked here.
 */
package com.midavik.objects;

public class LogEntry {

	private String id;
	private String time;
	/**
	 * The id and text pairs, userStateId with userState and stopActionId with stopAction, are set
	 * independently, and nothing keeps them consistent.
	 */
	private String userStateId;
	private String userState;
	/**
	 * Coordinates stay as text, so callers converting them must handle null or non-numeric values
	 * themselves.
	 */
	private String locLatitude;
	private String locLongitude;
	private String locStreet;
	private String locCity;
	private String locState;
	private String stopActionId;
	private String stopAction;
	/**
	 * The unit is stored apart from odometer, so the reading alone does not say which unit it is
	 * in.
	 */
	private String odometerUnit;
	private String odometer;
	private String note;
	private String signed;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setUserStateId(String userStateId) {
		this.userStateId = userStateId;
	}

	public String getUserStateId() {
		return userStateId;
	}

	public void setUserState(String userState) {
		this.userState = userState;
	}

	public String getUserState() {
		return userState;
	}

	public void setLocLatitude(String locLatitude) {
		this.locLatitude = locLatitude;
	}

	public String getLocLatitude() {
		return locLatitude;
	}

	public void setLocLongitude(String locLongitude) {
		this.locLongitude = locLongitude;
	}

	public String getLocLongitude() {
		return locLongitude;
	}

	public void setLocStreet(String locStreet) {
		this.locStreet = locStreet;
	}

	public String getLocStreet() {
		return locStreet;
	}

	public void setLocCity(String locCity) {
		this.locCity = locCity;
	}

	public String getLocCity() {
		return locCity;
	}

	public void setLocState(String locState) {
		this.locState = locState;
	}

	public String getLocState() {
		return locState;
	}

	public void setStopActionId(String stopActionId) {
		this.stopActionId = stopActionId;
	}

	public String getStopActionId() {
		return stopActionId;
	}

	public void setStopAction(String stopAction) {
		this.stopAction = stopAction;
	}

	public String getStopAction() {
		return stopAction;
	}

	public void setOdometerUnit(String odometerUnit) {
		this.odometerUnit = odometerUnit;
	}

	public String getOdometerUnit() {
		return odometerUnit;
	}

	public void setOdometer(String odometer) {
		this.odometer = odometer;
	}

	public String getOdometer() {
		return odometer;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setSigned(String signed) {
		this.signed = signed;
	}

	public String getSigned() {
		return signed;
	}

}
