/*
 * Describes one inspection record: equipment id and name, timing, state code, location, odometer,
 * signature fields and a list of Defects, each with a direct getter and setter. Values are stored
 * exactly as given. Times and odometer are never parsed, and nothing checks that the signature
 * fields agree with signed.
 */
package com.midavik.objects;

import java.util.List;

public class InspectionItem {

	private String equipmentId;
	/**
	 * insRowId, insTime and timeStamp are separate unparsed Strings, and the class never derives
	 * one from another.
	 */
	private String insRowId;
	private String insTime;
	private String timeStamp;

	private String stateCode;
	private String location;
	private String equipmentName;
	private String odometer;
	/**
	 * signed is a String, not a boolean, so whatever encoding callers use for it passes through
	 * untouched.
	 */
	private String signed;
	private String signatureDate;
	private String signatureType;
	private String signatureData;

	/**
	 * Holds the very list passed to setDefects and is null until that call, so callers must check
	 * it before iterating.
	 */
	private List<Defects> defects;

	public void setEquipmentId(String equipmentId) {
		this.equipmentId = equipmentId;
	}

	public String getEquipmentId() {
		return equipmentId;
	}

	public void setInsRowId(String insRowId) {
		this.insRowId = insRowId;
	}

	public String getInsRowId() {
		return insRowId;
	}

	public void setInsTime(String insTime) {
		this.insTime = insTime;
	}

	public String getInsTime() {
		return insTime;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public void setEquipmentName(String equipmentName) {
		this.equipmentName = equipmentName;
	}

	public String getEquipmentName() {
		return equipmentName;
	}

	public void setOdometer(String odometer) {
		this.odometer = odometer;
	}

	public String getOdometer() {
		return odometer;
	}

	public void setDefects(List<Defects> defects) {
		this.defects = defects;
	}

	public void setSigned(String signed) {
		this.signed = signed;
	}

	public String getSigned() {
		return signed;
	}

	public List<Defects> getDefects() {
		return defects;
	}

	public void setSignatureDate(String signatureDate) {
		this.signatureDate = signatureDate;
	}

	public String getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureType(String signatureType) {
		this.signatureType = signatureType;
	}

	public String getSignatureType() {
		return signatureType;
	}

	public void setSignatureData(String signatureData) {
		this.signatureData = signatureData;
	}

	public String getSignatureData() {
		return signatureData;
	}

}
