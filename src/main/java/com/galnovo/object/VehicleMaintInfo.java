/*
 * Gathers one vehicle's readings and its maintenance items into a single holder of private fields
 * with plain accessors. Each setter stores its argument unchanged, and no field is computed from
 * another. Nothing here reconciles mileage or engine hours with the items' own mileageSet or
 * opTimeSet values.
 */
package com.galnovo.object;

import java.util.List;

public class VehicleMaintInfo {
	private long vehicleID;
	private long insightID;
	private String resetTime;
	private double mileage;
	/**
	 * engineOT, RPM, totalIdleHours, totalEngineHours and dtcCodeCount are longs and hold whole
	 * units only, while the fuel, voltage and temperature values are doubles.
	 */
	private long engineOT;
	/**
	 * isJbus and isOBDII are independent booleans that are both false by default; nothing stops
	 * both from being true.
	 */
	private boolean isJbus;
	private boolean isOBDII;
	private double batteryVoltage;
	private long RPM;
	private double totalFuel;
	private double totalIdleFuel;
	private long totalIdleHours;
	private long totalEngineHours;
	private double oilTemp;
	private double coolantTemp;
	private boolean seatbelt;
	private long dtcCodeCount;
	/**
	 * mainItems is null until setmainItems is called, so code that iterates getmainItems must
	 * allow for null.
	 */
	private List<MaintItem> mainItems;
	private String vehicleName;
	
	
	public void setvehicleName(String vehicleName){
		this.vehicleName = vehicleName;
	}
	
	public String getvehicleName(){
		return vehicleName;
	}
	
	
	public void setvehicleID(long vehicleID){
		this.vehicleID = vehicleID;
	}
	
	public long getvehicleID(){
		return vehicleID;
	}
	
	public void setinsightID(long insightID){
		this.insightID = insightID;
	}
	
	public long getinsightID(){
		return insightID;
	}
	
	public void setresetTime(String resetTime){
		this.resetTime = resetTime;
	}
	
	public String getresetTime(){
		return resetTime;
	}
	
	public void setmileage(double mileage){
		this.mileage = mileage;
	}
	
	public double getmileage(){
		return mileage;
	}
	
	public void setengineOT(long engineOT){
		this.engineOT = engineOT;
	}
	
	public long getengineOT(){
		return engineOT;
	}
	
	/**
	 * The List is stored, not copied. Later changes to the caller's list show through
	 * getmainItems, and changes made through the returned list reach this object too.
	 */
	public void setmainItems(List<MaintItem> mainItems){
		this.mainItems = mainItems;
	}
	
	public List<MaintItem> getmainItems(){
		return mainItems;
	}
	
	public void setisJbus(boolean isJbus){
		this.isJbus = isJbus;
	}
	
	public boolean getisJbus(){
		return isJbus;
	}
	
	public void setisOBDII(boolean isOBDII){
		this.isOBDII = isOBDII;
	}
	
	public boolean getisOBDII(){
		return isOBDII;
	}
	
	public void setbatteryVoltage(double batteryVoltage){
		this.batteryVoltage = batteryVoltage;
	}
	
	public double getbatteryVoltage(){
		return batteryVoltage;
	}
	
	public void setRPM(long RPM){
		this.RPM = RPM;
	}
	
	public long getRPM(){
		return RPM;
	}
	
	public void settotalFuel(double totalFuel){
		this.totalFuel = totalFuel;
	}
	
	public double gettotalFuel(){
		return totalFuel;
	}
	
	public void settotalIdleFuel(double totalIdleFuel){
		this.totalIdleFuel = totalIdleFuel;
	}
	
	public double gettotalIdleFuel(){
		return totalIdleFuel;
	}
	
	public void settotalIdleHours(long totalIdleHours){
		this.totalIdleHours = totalIdleHours;
	}
	
	public long gettotalIdleHours(){
		return totalIdleHours;
	}
	
	public void settotalEngineHours(long totalEngineHours){
		this.totalEngineHours = totalEngineHours;
	}
	
	public long gettotalEngineHours(){
		return totalEngineHours;
	}
	
	public void setoilTemp(double oilTemp){
		this.oilTemp = oilTemp;
	}
	
	public double getoilTemp(){
		return oilTemp;
	}
	
	public void setcoolantTemp(double coolantTemp){
		this.coolantTemp = coolantTemp;
	}
	
	public double getcoolantTemp(){
		return coolantTemp;
	}
	
	public void setseatbelt(boolean seatbelt){
		this.seatbelt = seatbelt;
	}
	
	public boolean getseatbelt(){
		return seatbelt;
	}
	
	public void setdtcCodeCount(long dtcCodeCount){
		this.dtcCodeCount = dtcCodeCount;
	}
	
	public long getdtcCodeCount(){
		return dtcCodeCount;
	}
			
}
