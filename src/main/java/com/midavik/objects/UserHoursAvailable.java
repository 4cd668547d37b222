/*
 * Gathers hours figures for one cycle: its id and description, total and remaining hours,
 * timeSince24HourOff, driving availability and summary, plus lists of Rule and Violation objects.
 * The scalar values are Strings kept verbatim, so remainingHours is never computed from totalHours
 * here.
 */
package com.midavik.objects;

import java.util.List;

public class UserHoursAvailable {

	private String cycleID;
	private String cycleDesc;
	private String totalHours;
	private String remainingHours;
	private String timeSince24HourOff;
	private String drivingAvailable;
	private String drivingSummary;
	/**
	 * Both lists are kept by reference from their setters and start null. A result with no rules
	 * or violations may therefore hand back null rather than an empty list.
	 */
	private List<Rule> rules;
	private List<Violation> violations;

	public void setViolations(List<Violation> violations) {
		this.violations = violations;
	}

	public List<Violation> getViolations() {
		return violations;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}

	public List<Rule> getRules() {
		return rules;
	}

	/**
	 * drivingAvailable and drivingSummary are independent Strings, so setting one does not update
	 * the other.
	 */
	public void setDrivingAvailable(String drivingAvailable) {
		this.drivingAvailable = drivingAvailable;
	}

	public String getDrivingAvailable() {
		return drivingAvailable;
	}

	public void setDrivingSummary(String drivingSummary) {
		this.drivingSummary = drivingSummary;
	}

	public String getDrivingSummary() {
		return drivingSummary;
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

	public void setTotalHours(String totalHours) {
		this.totalHours = totalHours;
	}

	public String getTotalHours() {
		return totalHours;
	}

	public void setRemainingHours(String remainingHours) {
		this.remainingHours = remainingHours;
	}

	public String getRemainingHours() {
		return remainingHours;
	}

	public void setTimeSince24HourOff(String timeSince24HourOff) {
		this.timeSince24HourOff = timeSince24HourOff;
	}

	public String getTimeSince24HourOff() {
		return timeSince24HourOff;
	}

}
