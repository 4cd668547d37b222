/*
 * Holds one dispatch message or job as fourteen public string fields, each with a getter and
 * setter, and moves it between components as a Parcelable. Instances are built only from a Parcel,
 * through CREATOR or the protected constructor.
 */
package com.galnovo.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DispatchInfo implements Parcelable {

    /**
     * Used by Android to rebuild instances from a Parcel; newArray returns an array of the given
     * size with every slot null.
     */
    public static final Creator<DispatchInfo> CREATOR = new Creator<DispatchInfo>() {
        @Override
        public DispatchInfo createFromParcel(Parcel in) {
            return new DispatchInfo(in);
        }

        @Override
        public DispatchInfo[] newArray(int size) {
            return new DispatchInfo[size];
        }
    };

    /**
     * Any field may be null, and a null survives the parcel round trip, since writeString and
     * readString carry null.
     */
    public String igiMsg,insightID,sender,messageID,driverID,latitude,longitude,msgText,dateCreated,jobID,jobStatus,msgType,msgResponse,jobNotes;

    /**
     * Reads the fourteen strings in exactly the order writeToParcel writes them, which is not the
     * declaration order; adding or moving a field means changing both lists at the same position,
     * or later values land in the wrong fields.
     */
    protected DispatchInfo(Parcel in) {
        messageID= in.readString();
        driverID= in.readString();
        latitude= in.readString();
        longitude= in.readString();
        msgText= in.readString();
        dateCreated= in.readString();
        jobID= in.readString();
        jobStatus= in.readString();
        msgType= in.readString();
        sender= in.readString();
        insightID= in.readString();
        igiMsg= in.readString();
        msgResponse= in.readString();
        jobNotes= in.readString();
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getDriverID() {
        return driverID;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getInsightID() {
        return insightID;
    }

    public void setInsightID(String insightID) {
        this.insightID = insightID;
    }

    public String getIgiMsg() {
        return igiMsg;
    }

    public void setIgiMsg(String igiMsg) {
        this.igiMsg = igiMsg;
    }

    public String getMsgResponse() {
        return msgResponse;
    }

    public void setMsgResponse(String msgResponse) {
        this.msgResponse = msgResponse;
    }

    public String getJobNotes() {
        return jobNotes;
    }

    public void setJobNotes(String jobNotes) {
        this.jobNotes = jobNotes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageID);
        dest.writeString(driverID);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(msgText);
        dest.writeString(dateCreated);
        dest.writeString(jobID);
        dest.writeString(jobStatus);
        dest.writeString(msgType);
        dest.writeString(sender);
        dest.writeString(insightID);
        dest.writeString(igiMsg);
        dest.writeString(msgResponse);
        dest.writeString(jobNotes);
    }
}
