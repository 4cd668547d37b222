/*
 * Holds one dated summary row for a cycle: its id and description, used and available amounts, a
 * running used total, and violation and trip-inspection indicators. All are Strings set and
 * returned as is, so nothing relates used, available and usedTotal arithmetically.
 */
package com.midavik.objects;

public class Recap {

	private String date;
	private String cycleID;
	private String cycleDesc;
	private String used;
	private String available;
	private String usedTotal;
	/**
	 * inViolation and hadTripInspection are Strings rather than booleans, so their encoding is
	 * whatever the caller supplies.
	 */
	private String inViolation;
	private String hadTripInspection;

	public void setUsedTotal(String usedTotal) {
		this.usedTotal = usedTotal;
	}

	public String getUsedTotal() {
		return usedTotal;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setCycleID(String cycleID) {
		this.cycleID = cycleID;
	}

	public String getCycleID() {
		return cycleID;
	}

	public void setCycleDesc(String cycleDesc) {
		this.cycleDesc = cycleDesc;
	}

	public String getCycleDesc() {
		return cycleDesc;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	public String getUsed() {
		return used;
	}

	public void setAvailable(String available) {
		this.available = available;
	}

	public String getAvailable() {
		return available;
	}

	public void setInViolation(String inViolation) {
		this.inViolation = inViolation;
	}

	public String getInViolation() {
		return inViolation;
	}

	public void setHadTripInspection(String hadTripInspection) {
		this.hadTripInspection = hadTripInspection;
	}

	public String getHadTripInspection() {
		return hadTripInspection;
	}

}
