/*
 * Holds one vehicle's maintenance item with three independent schedules, by mileage, by operating
 * time and by date, each with a check flag, an interval, a set value and a difference. Every field
 * is stored and returned as given. Nothing here computes mileageDiff, opTimeDiff, dateDiff,
 * nextDate or status from the other values, so whatever sets them must keep them consistent.
 */
package com.galnovo.object;

public class MaintItem {
	private long indx;
	private String vehicleName;
	private String item;
	/**
	 * The chk flags default to false and neither clear nor guard their related values, which stay
	 * readable whatever the flag says.
	 */
	private boolean chkMileage;
	private double mileageInterval;
	/**
	 * Mileage values are doubles, but operating time and dateInterval are longs, so a fractional
	 * amount must be converted before it is set; casting 2.7 to long gives 2.
	 */
	private double mileageSet;
	private double mileageDiff;
	private boolean chkOPTime;
	private long opTimeInterval;
	private long opTimeSet;
	private long opTimeDiff;
	private boolean chkDate;
	private long dateInterval;
	/**
	 * dateUnits is free text kept beside dateInterval, with no check against a list of units, so
	 * what an interval of 3 means depends only on this String.
	 */
	private String dateUnits;
	/**
	 * dateSet, nextDate and lastServiced are Strings, so this class does no date parsing or
	 * ordering.
	 */
	private String dateSet;
	private String nextDate;
	private long dateDiff;
	private String status;			
	private String lastServiced;
	
	public void setindx(long indx){
		this.indx = indx;
	}
	
	public long getindx(){
		return indx;
	}
	
	public void setvehicleName(String vehicleName){
		this.vehicleName = vehicleName;
	}
	
	public String getvehicleName(){
		return vehicleName;
	}
	
	public void setitem(String item){
		this.item = item;
	}
	
	public String getitem(){
		return item;
	}
	
	public void setchkMileage(boolean chkMileage){
		this.chkMileage = chkMileage;
	}
	
	public boolean getchkMileage(){
		return chkMileage;
	}
	
	public void setmileageInterval(double mileageInterval){
		this.mileageInterval = mileageInterval;
	}
	
	public double getmileageInterval(){
		return mileageInterval;
	}
	
	public void setmileageSet(double mileageSet){
		this.mileageSet = mileageSet;
	}
	
	public double getmileageSet(){
		return mileageSet;
	}
	
	public void setmileageDiff(double mileageDiff){
		this.mileageDiff = mileageDiff;
	}
	
	public double getmileageDiff(){
		return mileageDiff;
	}
	
	public void setchkOPTime(boolean chkOPTime){
		this.chkOPTime = chkOPTime;
	}
	
	public boolean getchkOPTime(){
		return chkOPTime;
	}
	
	public void setopTimeInterval(long opTimeInterval){
		this.opTimeInterval = opTimeInterval;
	}
	
	public long getopTimeInterval(){
		return opTimeInterval;
	}
	
	public void setopTimeSet(long opTimeSet){
		this.opTimeSet = opTimeSet;
	}
	
	public long getopTimeSet(){
		return opTimeSet;
	}
	
	public void setopTimeDiff(long opTimeDiff){
		this.opTimeDiff = opTimeDiff;
	}
	
	public long getopTimeDiff(){
		return opTimeDiff;
	}
	
	public void setchkDate(boolean chkDate){
		this.chkDate = chkDate;
	}
	
	public boolean getchkDate(){
		return chkDate;
	}
	
	public void setdateInterval(long dateInterval){
		this.dateInterval = dateInterval;
	}
	
	public long getdateInterval(){
		return dateInterval;
	}
	
	public void setdateUnits(String dateUnits){
		this.dateUnits = dateUnits;
	}
	
	public String getdateUnits(){
		return dateUnits;
	}
	
	public void setdateSet(String dateSet){
		this.dateSet = dateSet;
	}
	
	public String getdateSet(){
		return dateSet;
	}
	
	public void setnextDate(String nextDate){
		this.nextDate = nextDate;
	}
	
	public String getnextDate(){
		return nextDate;
	}
	
	public void setdateDiff(long dateDiff){
		this.dateDiff = dateDiff;
	}
	
	public long getdateDiff(){
		return dateDiff;
	}
	
	public void setstatus(String status){
		this.status = status;
	}
	
	public String getstatus(){
		return status;
	}
	
	public void setlastServiced(String lastServiced){
		this.lastServiced = lastServiced;
	}
	
	public String getlastServiced(){
		return lastServiced;
	}
	
}
