/*
 * Carries one driver status record through ksoap2's KvmSerializable contract, which reaches the
 * five fields by index 0 to 4 in the fixed order insightID, driverID, driverStatus, gmtTime,
 * jobID. getPropertyCount, getProperty, getPropertyInfo and setProperty must all agree on that
 * order, so adding or moving a field means changing all four.
 */
package com.galnovo.object;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class DriverStatusInfo implements KvmSerializable
{
	public int insightID; 
	public String driverID; 
	public String driverStatus; 
	public Date gmtTime;
	public String jobID; 

	public DriverStatusInfo()
	{
		
	}
	
	public DriverStatusInfo(int insightID, String driverID, String driverStatus, Date gmtTime, String jobID) {

		this.insightID = insightID;
		this.driverID = driverID;
		this.driverStatus = driverStatus;
		this.gmtTime = gmtTime;
		this.jobID = jobID;
	}

	public Object getProperty(int index){
		
		switch(index){
		case 0:
			return insightID;
		case 1:
			return driverID;
		case 2:
			return driverStatus;
		case 3:
			return gmtTime;
		case 4:
			return jobID;
		}
		
		return null;
	}
	
	/**
	 * Supplies the name and type for each index; for an index outside 0 to 4, info is left as the
	 * caller passed it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info){
		
		switch(index){
		case 0:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "insightID";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "driverID";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "driverStatus";
			break;
		case 3:
			info.type = Date.class;
			info.name = "gmtTime";
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "jobID";
			break;
			
		default:break;
		}
	}

	/**
	 * Every case reads value.toString(), so a null value throws NullPointerException for indexes 0
	 * to 4, and for index 0 a text that is not an integer throws NumberFormatException.
	 */
	public void setProperty(int index, Object value) {
		switch(index){
		case 0:
			insightID = Integer.parseInt(value.toString());
			break;
		case 1:
			driverID = value.toString();
			break;
		case 2:			
			driverStatus = value.toString();
			break;
		case 3:
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.US);

			try {
				// Replacing T with a space lets text such as "yyyy-MM-ddTHH:mm:ss" match the
				// pattern; DateFormat.parse ignores trailing text such as fractional seconds. On
				// ParseException the trace is printed and gmtTime keeps its earlier value.
				gmtTime = formatter.parse(value.toString().replace("T", " "));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			break;
		case 4:
			jobID = value.toString();
			break;
			
		default:break;
		}
		
	}

	/**
	 * Must equal the number of indexes handled in the switches above.
	 */
	public int getPropertyCount() {
		return 5;
	}
}
