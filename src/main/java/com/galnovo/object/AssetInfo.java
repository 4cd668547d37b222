/*
 * Holds one asset record as private fields, each with a plain getter and setter and no validation.
 * Any value, including null for the references, is stored as given and read back unchanged, and no
 * field is derived from another.
 */
package com.galnovo.object;

import java.util.Date;

public class AssetInfo {
	private String assetID;
	private String assetName;
	private String assetType;
	/**
	 * Latitude and longitude are primitive doubles, so an object whose setters were never called
	 * reports 0.0 for both rather than an empty value.
	 */
	private double latitude;
	private double longitude;
	private String lastVehicle;
	private Date lastScan;
	private String serviceOptions;
	
	public void setassetID(String assetID){
		this.assetID = assetID;
	}
	
	public String getassetID(){
		return assetID;
	}
	
	public void setassetName(String assetName){
		this.assetName = assetName;
	}
	
	public String getassetName(){
		return assetName;
	}
	
	public void setassetType(String assetType){
		this.assetType = assetType;
	}
	
	public String getassetType(){
		return assetType;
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
	
	public void setlastVehicle(String lastVehicle){
		this.lastVehicle = lastVehicle;
	}
	
	public String getlastVehicle(){
		return lastVehicle;
	}
	
	/**
	 * The Date reference is kept as passed, so later changes to that Date object also show through
	 * getlastScan.
	 */
	public void setlastScan(Date lastScan){
		this.lastScan = lastScan;
	}
	
	public Date getlastScan(){
		return lastScan;
	}
	
	public void setserviceOptions(String serviceOptions){
		this.serviceOptions = serviceOptions;
	}
	
	public String getserviceOptions(){
		return serviceOptions;
	}	
}
