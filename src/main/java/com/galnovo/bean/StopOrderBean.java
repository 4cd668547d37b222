/*
 * Holds one stop of a job as seventeen public string fields and a DispatchInfo field, each with a
 * getter and setter. It is Parcelable so stops can travel inside JobObjectBean's list; the parcel
 * carries sixteen of the string fields in a fixed order and nothing else.
 */
package com.galnovo.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class StopOrderBean implements Parcelable {

    /**
     * Used by JobObjectBean's createTypedArrayList to rebuild each stop in its list.
     */
    public static final Creator<StopOrderBean> CREATOR = new Creator<StopOrderBean>() {
        @Override
        public StopOrderBean createFromParcel(Parcel in) {
            return new StopOrderBean(in);
        }

        @Override
        public StopOrderBean[] newArray(int size) {
            return new StopOrderBean[size];
        }
    };

    /**
     * StopStatus is not part of the parcel, so a stop rebuilt from one returns null here unless it
     * is set again.
     */
    public String getStopStatus() {
        return StopStatus;
    }

    public void setStopStatus(String stopStatus) {
        StopStatus = stopStatus;
    }

    /**
     * All values, including coordinates and times, are stored as text; nothing here parses or
     * checks them.
     */
    public String StopOrder, StopStatus, StopColor, Latitude, Longitude, GmtTime, GmtGPSArrival, GmtGPSDeparture, GmtDispatchArrival, GmtDispatchDeparture,
            SvgPath, JobID, ID, Title, Snippet, DistanceToNext, ServiceLabelIDs;
    /**
     * The field shares its type's name. Where a name could mean either, Java reads it as this
     * field, so qualify the type as com.galnovo.bean.DispatchInfo if it is ever needed inside
     * this class.
     */
    public DispatchInfo DispatchInfo;

    /**
     * Lets code build a stop field by field; every field starts null.
     */
    public StopOrderBean(){

    }

    /**
     * Public so other code can read a stop straight from a Parcel; it reads sixteen strings in the
     * order writeToParcel writes them, skipping StopStatus and DispatchInfo, so both stay null.
     */
    public StopOrderBean(Parcel in) {
        StopOrder = in.readString();
        StopColor = in.readString();
        Latitude = in.readString();
        Longitude = in.readString();
        GmtTime = in.readString();
        GmtGPSArrival = in.readString();
        GmtGPSDeparture = in.readString();
        GmtDispatchArrival = in.readString();
        GmtDispatchDeparture = in.readString();
        SvgPath = in.readString();
        JobID = in.readString();
        ID = in.readString();
        Title = in.readString();
        Snippet = in.readString();
        DistanceToNext = in.readString();
        ServiceLabelIDs = in.readString();
    }

    public String getGmtGPSDeparture() {
        return GmtGPSDeparture;
    }

    public void setGmtGPSDeparture(String gmtGPSDeparture) {
        GmtGPSDeparture = gmtGPSDeparture;
    }

    public String getGmtDispatchArrival() {
        return GmtDispatchArrival;
    }

    public void setGmtDispatchArrival(String gmtDispatchArrival) {
        GmtDispatchArrival = gmtDispatchArrival;
    }

    public String getGmtDispatchDeparture() {
        return GmtDispatchDeparture;
    }

    public void setGmtDispatchDeparture(String gmtDispatchDeparture) {
        GmtDispatchDeparture = gmtDispatchDeparture;
    }

    public String getSvgPath() {
        return SvgPath;
    }

    public void setSvgPath(String svgPath) {
        SvgPath = svgPath;
    }

    public String getJobID() {
        return JobID;
    }

    public void setJobID(String jobID) {
        JobID = jobID;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getSnippet() {
        return Snippet;
    }

    public void setSnippet(String snippet) {
        Snippet = snippet;
    }

    /**
     * Returns the field of the same name, which the parcel constructor never fills.
     */
    public DispatchInfo getDispatchInfo() {
        return DispatchInfo;
    }

    public void setDispatchInfo(DispatchInfo dispatchInfo) {
        this.DispatchInfo = dispatchInfo;
    }

    public String getStopOrder() {
        return StopOrder;
    }

    public void setStopOrder(String stopOrder) {
        StopOrder = stopOrder;
    }

    public String getStopColor() {
        return StopColor;
    }

    public void setStopColor(String stopColor) {
        StopColor = stopColor;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getGmtTime() {
        return GmtTime;
    }

    public void setGmtTime(String gmtTime) {
        GmtTime = gmtTime;
    }

    public String getGmtGPSArrival() {
        return GmtGPSArrival;
    }

    public void setGmtGPSArrival(String gmtGPSArrival) {
        GmtGPSArrival = gmtGPSArrival;
    }

    public String getDistanceToNext() {
        return DistanceToNext;
    }

    public void setDistanceToNext(String distanceToNext) {
        DistanceToNext = distanceToNext;
    }

    /**
     * The field is filled only by direct assignment or the parcel constructor, because the setter
     * below leaves it unchanged.
     */
    public String getServiceLabelIDs() {
        return this.ServiceLabelIDs;
    }

    // Intentionally does not store the value
    public void setServiceLabelIDs(String serviceLabelIDs) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(StopOrder);
        dest.writeString(StopColor);
        dest.writeString(Latitude);
        dest.writeString(Longitude);
        dest.writeString(GmtTime);
        dest.writeString(GmtGPSArrival);
        dest.writeString(GmtGPSDeparture);
        dest.writeString(GmtDispatchArrival);
        dest.writeString(GmtDispatchDeparture);
        dest.writeString(SvgPath);
        dest.writeString(JobID);
        dest.writeString(ID);
        dest.writeString(Title);
        dest.writeString(Snippet);
        dest.writeString(DistanceToNext);
        dest.writeString(ServiceLabelIDs);
    }
}
