/*
 * Holds one message record, with its position, job and reply fields, as private values behind
 * plain getters and setters that do no validation or conversion. Dates are kept as Strings, so no
 * format is enforced here and any parsing, comparing or sorting is up to the caller. No field
 * depends on another.
 */
package com.galnovo.object;

public class GarminData {
	/**
	 * messageID, driverID and insightID are longs that default to 0, while jobID is a String, so
	 * these ids are not interchangeable types.
	 */
	private long messageID;
	private long driverID;
	/**
	 * The coordinates have no range check, so values outside -90..90 or -180..180 are kept exactly
	 * as given.
	 */
	private double latitude;
	private double longitude;
	private String msgText;
	/**
	 * dateCreated and dateOrigin are plain text, stored and returned exactly as given.
	 */
	private String dateCreated;
	private String jobID;
	private String jobStatus;
	private String msgType;
	private String sender;
	private long insightID;
	private String igiMsg;
	private String msgResponse;
	private String jobNotes;
	private String jobName;
	private String dateOrigin; 
	/**
	 * replyOptions, msgResponse and response are three separate Strings; none is filled from
	 * another.
	 */
	private String replyOptions;
	private String response;
	private String ServiceLabelIds;
	
	public void setMessageID(long messageID){
		this.messageID = messageID;
	}
	
	public long getMessageID(){
		return messageID;
	}
	
	public void setdriverID(long driverID){
		this.driverID = driverID;
	}
	
	public long getdriverID(){
		return driverID;
	}
	
	public void setlatitude(double latitude){
		this.latitude = latitude;
	}
	
	public double getlatitude(){
		return latitude;
	}
	
	public void setlongitude(double longitude){
		this.longitude = longitude;
	}
	
	public double getlongitude(){
		return longitude;
	}
	
	public void setmsgText(String msgText){
		this.msgText = msgText;
	}
	
	public String getmsgText(){
		return msgText;
	}
	
	public void setdateCreated(String dateCreated){
		this.dateCreated = dateCreated;
	}
	
	public String getdateCreated(){
		return dateCreated;
	}
	
	public void setjobID(String jobID){
		this.jobID = jobID;
	}
	
	public String getjobID(){
		return jobID;
	}
	
	public void setjobStatus(String jobStatus){
		this.jobStatus = jobStatus;
	}
	
	public String getjobStatus(){
		return jobStatus;
	}
	
	public void setmsgType(String msgType){
		this.msgType = msgType;
	}
	
	public String getmsgType(){
		return msgType;
	}
	
	public void setsender(String sender){
		this.sender = sender;
	}
	
	public String getsender(){
		return sender;
	}
	
	public void setinsightID(long insightID){
		this.insightID = insightID;
	}
	
	public long getinsightID(){
		return insightID;
	}
	
	public void setigiMsg(String igiMsg){
		this.igiMsg = igiMsg;
	}
	
	public String getigiMsg(){
		return igiMsg;
	}
	
	public void setmsgResponse(String msgResponse){
		this.msgResponse = msgResponse;
	}
	
	public String getmsgResponse(){
		return msgResponse;
	}
	
	public void setjobNotes(String jobNotes){
		this.jobNotes = jobNotes;
	}
	
	public String getjobNotes(){
		return jobNotes;
	}
	
	public void setjobName(String jobName){
		this.jobName = jobName;
	}
	
	public String getjobName(){
		return jobName;
	}

	/**
	 * The accessors from here on use capitalised names, for example getDateOrigin, unlike the
	 * lower-case ones above, so callers must match each spelling exactly.
	 */
	public String getDateOrigin() {
		return dateOrigin;
	}

	public void setDateOrigin(String dateOrigin) {
		this.dateOrigin = dateOrigin;
	}

	public String getReplyOptions() {
		return replyOptions;
	}

	public void setReplyOptions(String replyOptions) {
		this.replyOptions = replyOptions;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
	
	public void setServiceLabelIds(String ServiceLabelIds) {
		this.ServiceLabelIds = ServiceLabelIds;
	}
	
	public String getServiceLabelIds() {
		return ServiceLabelIds;
	}
	
}
