/*
 * Holds one scan record: driver, scan id, time, action, position, notes and the related asset.
 */
package com.galnovo.object;

public class scanEvent {
	public long driverID;
	public String scanID;
	public String scanTime;
	public String scanAction;
	public double scanLon;
	public double scanLat;
	public String notes;
	public AssetInfo myAsset;
}
