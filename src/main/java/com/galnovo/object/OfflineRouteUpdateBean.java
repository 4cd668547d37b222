/*
 * Carries one job status update, with its time and position, so it can be passed between Android
 * components as a Parcelable. writeToParcel writes the five fields, and the Parcel constructor
 * reads them back in the same order: jobID, statusType, updatedTime, latitude, longitude. Both
 * must change together, or values land in the wrong fields.
 */
package com.galnovo.object;

import android.os.Parcel;
import android.os.Parcelable;

public class OfflineRouteUpdateBean implements Parcelable {

	/**
	 * The fields are package-private, so classes in the same package can reach them without the
	 * getters.
	 */
	String jobID;
	String statusType;
	String updatedTime;
	double latitude;
	double longitude;

	/**
	 * The read order must mirror writeToParcel exactly; CREATOR calls this constructor to rebuild
	 * an object.
	 */
	public OfflineRouteUpdateBean(Parcel in) {
		jobID = in.readString();
		statusType = in.readString();
		updatedTime = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
	}

	public OfflineRouteUpdateBean() {

	}

	public OfflineRouteUpdateBean(String jobID, String statusType, String updatedTime, double lat, double lng) {
		this.jobID = jobID;
		this.statusType = statusType;
		this.updatedTime = updatedTime;
		this.latitude = lat;
		this.longitude = lng;

	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getStatusType() {
		return statusType;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}

	public String getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(String updatedTime) {
		this.updatedTime = updatedTime;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jobID);
		dest.writeString(statusType);
		dest.writeString(updatedTime);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	/**
	 * Android looks up this public static final field by the exact name CREATOR to rebuild single
	 * objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<OfflineRouteUpdateBean> CREATOR = new Parcelable.Creator<OfflineRouteUpdateBean>() {
		public OfflineRouteUpdateBean createFromParcel(Parcel in) {
			return new OfflineRouteUpdateBean(in);
		}

		public OfflineRouteUpdateBean[] newArray(int size) {
			return new OfflineRouteUpdateBean[size];
		}
	};

}
