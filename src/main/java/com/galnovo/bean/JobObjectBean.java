/*
 * Holds a job with its list of stop beans and eight string summary fields, parcelled so it can be
 * passed between components. The stop list is parcelled first, each stop through StopOrderBean's
 * own parcel code, followed by the strings.
 */
package com.galnovo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class JobObjectBean implements Parcelable {

    public static final Creator<JobObjectBean> CREATOR = new Creator<JobObjectBean>() {
        @Override
        public JobObjectBean createFromParcel(Parcel in) {
            return new JobObjectBean(in);
        }

        @Override
        public JobObjectBean[] newArray(int size) {
            return new JobObjectBean[size];
        }
    };

    /**
     * Starts as null; writeTypedList writes a null list as a null marker and it is read back as
     * null, so callers must check before iterating.
     */
    public ArrayList<StopOrderBean> Job_list = null;
    public String TotalStops,Completed,GmtTime,Vehicle,Worker,ID,Title,Snippet;


    /**
     * Must read in the same order writeToParcel writes: the stop list, then TotalStops through
     * Snippet.
     */
    protected JobObjectBean(Parcel in) {
        // Each stop is rebuilt with StopOrderBean.CREATOR, so only the fields StopOrderBean itself
        // parcels come back.
        Job_list = in.createTypedArrayList(StopOrderBean.CREATOR);
        TotalStops= in.readString();
        Completed= in.readString();
        GmtTime= in.readString();
        Vehicle= in.readString();
        Worker= in.readString();
        ID= in.readString();
        Title= in.readString();
        Snippet= in.readString();
    }

    /**
     * Returns the list itself, so changes made through it change this bean.
     */
    public ArrayList<StopOrderBean> getJob_list() {
        return Job_list;
    }

    public void setJob_list(ArrayList<StopOrderBean> job_list) {
        Job_list = job_list;
    }

    public String getTotalStops() {
        return TotalStops;
    }

    public void setTotalStops(String totalStops) {
        TotalStops = totalStops;
    }

    public String getCompleted() {
        return Completed;
    }

    public void setCompleted(String completed) {
        Completed = completed;
    }

    public String getGmtTime() {
        return GmtTime;
    }

    public void setGmtTime(String gmtTime) {
        GmtTime = gmtTime;
    }

    public String getVehicle() {
        return Vehicle;
    }

    public void setVehicle(String vehicle) {
        Vehicle = vehicle;
    }

    public String getWorker() {
        return Worker;
    }

    public void setWorker(String worker) {
        Worker = worker;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the stops first because the constructor reads them first; the string order below
        // must match the constructor.
        dest.writeTypedList(Job_list);
        dest.writeString(TotalStops);
        dest.writeString(Completed);
        dest.writeString(GmtTime);
        dest.writeString(Vehicle);
        dest.writeString(Worker);
        dest.writeString(ID);
        dest.writeString(Title);
        dest.writeString(Snippet);
    }
}
