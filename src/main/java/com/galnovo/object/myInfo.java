/*
 * Holds one user's session data: login credentials, customer and driver ids, a permission string,
 * a device description, the mySay id and token, the current vehicle, job and live-route labels and
 * several flags. Every field is public, so code can read or assign it directly or through the
 * setters, which store the value as given with no checks.
 */
package com.galnovo.object;

import android.os.Build;

public class myInfo {

	public String username;
	public String password;
	public long custID;
    public long driverID;
    public boolean sendLogDetails;
    public boolean isLiveRoute;

    public String getJobLabel() {
        return jobLabel;
    }

    public void setJobLabel(String jobLabel) {
        this.jobLabel = jobLabel;
    }

    public String jobLabel;

    public String getLiveRouteSkipStatus() {
        return liveRouteSkipStatus;
    }

    public void setLiveRouteSkipStatus(String liveRouteSkipStatus) {
        this.liveRouteSkipStatus = liveRouteSkipStatus;
    }

    public String getLiveRouteCompletedStatus() {
        return liveRouteCompletedStatus;
    }

    public void setLiveRouteCompletedStatus(String liveRouteCompletedStatus) {
        this.liveRouteCompletedStatus = liveRouteCompletedStatus;
    }

    public String liveRouteCompletedStatus;
    public String liveRouteSkipStatus;

    public boolean isLiveRoute() {
        return isLiveRoute;
    }

    public void setLiveRoute(boolean liveRoute) {
        isLiveRoute = liveRoute;
    }


    public String permissions;
    public String device;
    public boolean isIButton;
    public String mySayID;
    public String mySayToken;
    public String currentVehicle;
    public String currentVehicleEID;
    public boolean ignoreTrueOdometer;

	/**
	 * Fills every string field except jobLabel and the two live-route statuses, which stay null.
	 * custID and driverID start at 403 and 2.
	 */
	public myInfo() {
		this.username = "";
		this.password = "";
		this.custID = 403;
		this.driverID = 2;
		// Joins the model and OS release with one space, so model "X1" on release "13" gives "X1
		// 13".
		this.device = Build.MODEL + " " + Build.VERSION.RELEASE;
		this.permissions = "Asset,Dispatch,Admin";
		this.mySayID = "";
		this.mySayToken = "";
        this.currentVehicle = "";
        this.currentVehicleEID = "";
        this.isIButton = false;
        this.ignoreTrueOdometer = false;
	}

	/**
	 * Sets only the two credentials. Every other field keeps its Java default: null strings
	 * (device and permissions included), zero ids and false flags.
	 */
	public myInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}

    public void setPermissions(String val) {
        this.permissions = val;
    }

	public void setUsername(String val) {
        this.username = val;
    }

	public void setPassword(String val) {
        this.password = val;
    }

    public void setCustID(long val) {
        this.custID = val;
    }

	public void setDriverID(long val) {
		this.driverID = val;
	}

	public void setMySayID(String val) {
		this.mySayID = val;
	}

	public void setMySayToken(String val) {
		this.mySayToken = val;
	}

    public void setcurrentVehicle(String val) { this.currentVehicle = val; }

    public void setisibutton(boolean val) { this.isIButton = val; }

    public void setcurrentVehicleEID(String val) { this.currentVehicleEID = val; }

    public boolean isIgnoreTrueOdometer() {
        return ignoreTrueOdometer;
    }

    public void setIgnoreTrueOdometer(boolean ignoreTrueOdometer) {
        this.ignoreTrueOdometer = ignoreTrueOdometer;
    }

    public boolean getSendLogDetails() {
        return sendLogDetails;
    }

    public void setSendLogDetails(boolean val) {
        this.sendLogDetails = val;
    }

}
