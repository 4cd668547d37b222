/*
 * Holds one maintenance history entry for a vehicle as private fields with plain accessors. Each
 * setter only stores its argument. Mileage and serviceCost are doubles while operatingTime is a
 * long, and gmtDateTime stays as text, so no date format is checked here.
 */
package com.galnovo.object;

public class MaintHist {
	private long indx;
	private String vehicleName;
	private String item;
	/**
	 * mileage and serviceCost default to 0.0 and operatingTime to 0, so an unset value cannot be
	 * told apart from a real zero.
	 */
	private double mileage;
	private long operatingTime;
	private String gmtDateTime;
	private String workOrder;
	private double serviceCost;
	private String notes;
	private String technician;
	private String issuedBy;
	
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
	
	public void setmileage(double mileage){
		this.mileage = mileage;
	}
	
	public double getmileage(){
		return mileage;
	}
	
	public void setoperatingTime(long operatingTime){
		this.operatingTime = operatingTime;
	}
	
	public long getoperatingTime(){
		return operatingTime;
	}
	
	public void setgmtDateTime(String gmtDateTime){
		this.gmtDateTime = gmtDateTime;
	}
	
	public String getgmtDateTime(){
		return gmtDateTime;
	}
	
	public void setworkOrder(String workOrder){
		this.workOrder = workOrder;
	}
	
	public String getworkOrder(){
		return workOrder;
	}
	
	/**
	 * Being a double, serviceCost is subject to binary rounding when costs are added up; for
	 * example, 0.1 + 0.2 gives 0.30000000000000004.
	 */
	public void setserviceCost(double serviceCost){
		this.serviceCost = serviceCost;
	}
	
	public double getserviceCost(){
		return serviceCost;
	}
	
	public void setnotes(String notes){
		this.notes = notes;
	}
	
	public String getnotes(){
		return notes;
	}
	
	public void settechnician(String technician){
		this.technician = technician;
	}
	
	public String gettechnician(){
		return technician;
	}
	
	public void setissuedBy(String issuedBy){
		this.issuedBy = issuedBy;
	}
	
	public String getissuedBy(){
		return issuedBy;
	}
	
	
}
