/*
 * Builds SOAP 1.1 requests for one web service endpoint, sends them and returns the parsed
 * SoapObject response. Callers first stage inputs in static fields through setExtra or
 * setCompressed, then call InvokeMethod with a service method name. InvokeMethod fills that
 * method's parameters from stored customer and driver IDs in preferences, app-wide values in
 * GlobalScope and the staged fields. The request is logged with password-named values blanked,
 * wrapped in an envelope and sent on a new worker thread while the caller waits on a latch. Staged
 * fields stay set between calls, except isCompressed, which getGenericMethod resets after use.
 */
package com.galnovo.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.galnovo.object.AssetInfo;
import com.galnovo.object.scanEvent;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.ApplicationLogs;
import insight.streeteagle.utility.GlobalScope;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * All state is static, so every caller shares one set of staged inputs and one in-flight method
 * name and envelope.
 */
public class WebService {
	/**
	 * Serves both as the namespace of each request element and as the SOAPAction prefix, sent as
	 * NAMESPACE + "/" + method name.
	 */
	private static String NAMESPACE = "http://api.example/Data.asmx";
	/**
	 * The ws.url system property, when set, replaces the default endpoint.
	 */
	private static String URL_WS = System.getProperty("ws.url", "https://api.example/Data.asmx");
	/**
	 * Used by utilityLogin to open the "UserPreferences" store, so it must be set before that
	 * call; a null value throws there and the call returns null.
	 */
	public static Activity currentAct;
	/**
	 * METHOD_NAME and Envelope carry the current call to the worker thread; both are written just
	 * before that thread starts.
	 */
	private static String METHOD_NAME;
	private static SoapSerializationEnvelope Envelope;
	/**
	 * Free-form input read by many cases, often several values joined by "±" or ","; it keeps its
	 * value until the next setExtra(String).
	 */
	private static String extraParams = "";
	/**
	 * messageID, statusType, utcTime, latitude and longitude are read only by the updateWorkStatus
	 * case.
	 */
	private static String messageID = "";
	private static String statusType = "";
	private static String utcTime = "";
	private static double latitude;
	private static double longitude;
	/**
	 * Read only by getGenericMethod, which sends it and then sets it back to false, so compression
	 * applies to a single call.
	 */
	private static boolean isCompressed;

	public static void setExtra(String ex) {
		extraParams = ex;
	}

	/**
	 * Stages the updateWorkStatus inputs and leaves extraParams unchanged.
	 */
	public static void setExtra(String msgID, String statType, String utcT, double lat, double lon) {
		messageID = msgID;
		statusType = statType;
		utcTime = utcT;
		latitude = lat;
		longitude = lon;
	}

	public static void setCompressed(Boolean comp) {
		isCompressed = comp;
	}

	/**
	 * Builds a SOAP request for the named method and returns the response. Returns null in offline
	 * mode, when building the request throws, or when the call yields no SoapObject. A name with
	 * no case here is still sent, with no parameters. Calls from several threads run one at a time,
	 * as the worker thread below reads the method name and envelope from static fields.
	 */
	public static synchronized SoapObject InvokeMethod(String method_name) {
		SoapObject request_data = null;
		try {
			// This check comes before any request is built, so in offline mode nothing is built,
			// logged or stored.
			if (GlobalScope.offlineMode)
				return null;

			// A missing preference yields -1, and most cases send that -1 as the ID unchanged.
			long selectedCustomer = AppState.getInstance().myPrefs().getLong("userCustomerID", -1);
			long selectedDriver = AppState.getInstance().myPrefs().getLong("userDriverID", -1);
			// The request element takes the method name, in NAMESPACE.
			request_data = GetSoapObject(method_name);
			//set parameter
			switch (method_name) {
				case "saveVehicleOdometerByDriver":
					request_data.addProperty("custID", GlobalScope.userInfo.custID);
					request_data.addProperty("driverID", selectedDriver);
					request_data.addProperty("odometer_miles", extraParams);
					break;
				case "shouldCheckOdometer":
					// Cases differ in their customer source: some use GlobalScope.userInfo.custID,
					// others the stored userCustomerID preference.
					request_data.addProperty("custID", GlobalScope.userInfo.custID);
					request_data.addProperty("status", extraParams);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "getUtilityObject":
					request_data.addProperty("customerID", GlobalScope.userInfo.custID);
					request_data.addProperty("driverID", selectedDriver);
					request_data.addProperty("objectType", "dispatch_route");
					// objectID reuses the driver ID, and objectType is fixed.
					request_data.addProperty("objectID", selectedDriver);
					Log.i("REQUEST_DATA_STRING", request_data.toString());
					break;
				case "utilityLogin": {
					SharedPreferences prefs = currentAct.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
					String user = prefs.getString("company", "");
					String pass = prefs.getString("cPass", "");
					// A demo account replaces the stored credentials with fixed demo values.
					if (GlobalScope.isDemoAccount) {
						user = "demo";
						pass = "demo";
					}
					request_data.addProperty("UserName", user);
					request_data.addProperty("Password", pass);
					break;
				}
				case "getGenericMethod":
					request_data.addProperty("input", extraParams);
					request_data.addProperty("compressData", isCompressed);
					isCompressed = false;
					break;
				case "setGenericMethod":
					request_data.addProperty("input", extraParams);
					break;
				case "registerDevice":
					request_data.addProperty("custID", GlobalScope.userInfo.custID);
					request_data.addProperty("driverID", selectedDriver);
					request_data.addProperty("regID", GlobalScope.registrationID);
					request_data.addProperty("deviceType", "Android-FB");
					break;
				case "unregisterDevice":
					request_data.addProperty("custID", GlobalScope.userInfo.custID);
					// With no stored driver, extraParams must hold the numeric driver ID, e.g.
					// "42" becomes 42; a non-number throws and the call returns null.
					if (selectedDriver == -1)
						request_data.addProperty("driverID", Long.parseLong(extraParams));
					else
						request_data.addProperty("driverID", selectedDriver);
					request_data.addProperty("regID", GlobalScope.registrationID);
					break;
				case "getWorkerInformation":
					request_data.addProperty("customerID", GlobalScope.userInfo.custID);
					request_data.addProperty("username", GlobalScope.userInfo.username);
					request_data.addProperty("password", GlobalScope.userInfo.password);
					request_data.addProperty("extraInfo", GlobalScope.userInfo.device + " " + GlobalScope.versionName);
					break;
				case "retrieveAsset":
					//get property based on method
					request_data.addProperty("assetID", GlobalScope.assetID);
					request_data.addProperty("custID", GlobalScope.userInfo.custID);
					break;
				case "getLatestAsset":
				case "getLatestAssetString":
					request_data.addProperty("custID", selectedCustomer);
					break;
				case "saveAssetAction":
					try {
						// Uses the first queued scan; an empty list throws into the catch below.
						scanEvent myTempEvent = GlobalScope.myScans.get(0);
						AssetInfo myTempAsset = myTempEvent.myAsset;
						request_data.addProperty("custID", selectedCustomer);
						request_data.addProperty("assetID", myTempAsset.getassetID());
						request_data.addProperty("gmtDateTime", myTempEvent.scanTime);
						request_data.addProperty("latitude", myTempEvent.scanLat);
						request_data.addProperty("longitude", myTempEvent.scanLon);
						request_data.addProperty("action", myTempEvent.scanAction);
						request_data.addProperty("driverID", selectedDriver);
						request_data.addProperty("notes", myTempEvent.notes);
					} catch (Exception e) {
						// On failure a diagnostic event is queued, either
						// "asset_error_info±myScans size is 0" or the scan as JSON; only a failure
						// while reporting returns null, otherwise the request is still sent with
						// the properties added so far.
						try {
							if (GlobalScope.myScans.size() == 0)
								GlobalScope.submitEventToQueue("asset_error_info" + "±" + "myScans size is 0");
							else {
								scanEvent myTempEvent = GlobalScope.myScans.get(0);
								Gson gSON = new Gson();
								String jsonString = gSON.toJson(myTempEvent);
								GlobalScope.submitEventToQueue("asset_error_info" + "±" + jsonString);
							}
						} catch (Exception e2) {
							return null;
						}
					}
					break;
				case "getGarminData2":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "getMessageConversation":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "getVehicleMaintenanceInfo":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "updateGarminDataStatus":
					// Index 0 holds the message and index 1 the new status, both set before this
					// call.
					request_data.addProperty("msgStr", GlobalScope.garminDataStr[0]);
					request_data.addProperty("statusChange", GlobalScope.garminDataStr[1]);
					double msgLatitude = 0;
					double msgLongitude = 0;
					// Without a usable location both coordinates stay 0.
					try {
						msgLatitude = GlobalScope.currentLocation.getLatitude();
						msgLongitude = GlobalScope.currentLocation.getLongitude();
					} catch (Exception e) {
						e.printStackTrace();
					}
					request_data.addProperty("latitude", msgLatitude);
					request_data.addProperty("longitude", msgLongitude);
					break;
				case "updateWorkStatus":
					request_data.addProperty("msgStr", messageID);
					request_data.addProperty("statusChange", statusType);
					request_data.addProperty("utcTime", utcTime);
					request_data.addProperty("latitude", latitude);
					request_data.addProperty("longitude", longitude);
					Log.i("REQUEST_DATA_STRING", request_data.toString());
					break;
				case "sendUtilityMsg":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					request_data.addProperty("msgBody", extraParams);
					// An empty message ID is sent as -1; otherwise it is parsed as an int, e.g.
					// "57" becomes 57.
					if (GlobalScope.garminDataStr[0].equals(""))
						request_data.addProperty("messageID", -1);
					else
						request_data.addProperty("messageID", Integer.parseInt(GlobalScope.garminDataStr[0]));
					break;
				case "setDriverStat": {
					// Expects "status,lat,lon", e.g. "available,40.5,-74.2" gives status
					// "available", latitude 40.5 and longitude -74.2.
					String[] myDriverStatus = extraParams.split(",");
					String driverStatus = myDriverStatus[0];
					double mLatitude = Double.parseDouble(extraParams.split(",")[1]);
					double mLongitude = Double.parseDouble(extraParams.split(",")[2]);
					request_data.addProperty("custID", selectedCustomer);
					// The driver here comes from GlobalScope.selectedDriverID, not the stored
					// preference.
					request_data.addProperty("driverID", GlobalScope.selectedDriverID);
					request_data.addProperty("driverStatus", driverStatus);
					request_data.addProperty("latitude", mLatitude);
					request_data.addProperty("longitude", mLongitude);

					//offline support starts now
					if (GlobalScope.offlineMode) {
						//store the request as JSON, followed by the current time, in our list
						Gson gsonStringifier = new Gson();
						GlobalScope.databaseOjectList.add(gsonStringifier.toJson(request_data));

						Calendar rightNow = Calendar.getInstance();
						GlobalScope.databaseOjectList.add(gsonStringifier.toJson(rightNow));
					}
					//offline support ends now
					break;
				}
				case "getDriverStatusInfo":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", GlobalScope.selectedDriverID);
					break;
				case "sendMsgResponse":
					// A non-numeric message ID throws and the call returns null.
					request_data.addProperty("msgID", Long.parseLong(GlobalScope.garminDataStr[0]));
					request_data.addProperty("response", extraParams);
					break;
				case "GetVehiclesByCustID":
					request_data.addProperty("driverID", selectedDriver);
					request_data.addProperty("custID", selectedCustomer);
					break;
				case "setDriverAssignment":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					// An empty vehicle entry at index 0 sends "-1"; otherwise the ID at index 1 is
					// sent.
					request_data.addProperty("vehicleID", GlobalScope.currentVehicle[0].equals("") ? "-1" : GlobalScope.currentVehicle[1]);
					break;
				case "addAdHocJob":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					request_data.addProperty("jobInfo", extraParams);
					break;
				case "updateAssetName":
					request_data.addProperty("custID", selectedCustomer);
					// Expects "id,name"; a name with a comma is cut at its first comma.
					request_data.addProperty("assetID", extraParams.split(",")[0]);
					request_data.addProperty("assetName", extraParams.split(",")[1]);
					break;
				case "getDriverStatusHistory":
					request_data.addProperty("uniqueID", GlobalScope.selectedDriverID);
					request_data.addProperty("customerID", selectedCustomer);
					break;
				case "getAvailableDrivers":
					request_data.addProperty("customerID", selectedCustomer);
					break;
				case "assignJobToWorkers": {
					request_data.addProperty("customerID", selectedCustomer);
					// Expects "workerIDs±info"; without the separator index 1 is out of range and
					// the call returns null.
					String[] workerIDString = extraParams.split("±");
					String assignmentWorkerList = workerIDString[0];
					String additionalInfo = workerIDString[1];
					request_data.addProperty("workerIDs", assignmentWorkerList);
					request_data.addProperty("additionalInfo", additionalInfo);
					break;
				}
				case "getCustomForms":
					// Only logs, because the request uses the stored customer ID rather than
					// userInfo.
					if (GlobalScope.userInfo == null)
						FirebaseCrashlytics.getInstance().log("getCustomForms|GlobalScope.userInfo is null...");
					request_data.addProperty("customerID", selectedCustomer);
					break;
				case "saveCustomForm": {
					request_data.addProperty("customerID", selectedCustomer);
					// Expects "formInfo±jobID".
					request_data.addProperty("formInfo", extraParams.split("±")[0]);
					request_data.addProperty("jobID", extraParams.split("±")[1]);
					request_data.addProperty("driverID", selectedDriver);
					double savedLatitude = 0;
					double savedLongitude = 0;
					try {
						savedLatitude = GlobalScope.currentLocation.getLatitude();
						savedLongitude = GlobalScope.currentLocation.getLongitude();
					} catch (Exception e) {
						e.printStackTrace();
					}
					request_data.addProperty("latitude", savedLatitude);
					request_data.addProperty("longitude", savedLongitude);
					break;
				}
				case "saveSavedCustomForm": {
					request_data.addProperty("customerID", selectedCustomer);
					// Expects "form±job±lat±lon±gmt"; a bad latitude leaves both coordinates 0,
					// but a missing fifth field makes the call return null.
					request_data.addProperty("formInfo", extraParams.split("±")[0]);
					request_data.addProperty("jobID", extraParams.split("±")[1]);
					request_data.addProperty("driverID", selectedDriver);
					double sLatitude = 0;
					double sLongitude = 0;
					try {
						sLatitude = Double.parseDouble(extraParams.split("±")[2]);
						sLongitude = Double.parseDouble(extraParams.split("±")[3]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					request_data.addProperty("latitude", sLatitude);
					request_data.addProperty("longitude", sLongitude);
					request_data.addProperty("gmtTime", extraParams.split("±")[4]);
					break;
				}
				case "getCustomFormsHist":
					request_data.addProperty("customerID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "attachDataToJob": {
					request_data.addProperty("customerID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					// Expects "job±type±name±data"; a "±" inside the data cuts it at that point.
					request_data.addProperty("jobID", extraParams.split("±")[0]);
					request_data.addProperty("dataType", extraParams.split("±")[1]);
					request_data.addProperty("signatureName", extraParams.split("±")[2]);
					request_data.addProperty("dataStr", extraParams.split("±")[3]);

					double jImgLatitude = 0;
					double jImgLongitude = 0;
					try {
						jImgLatitude = GlobalScope.currentLocation.getLatitude();
						jImgLongitude = GlobalScope.currentLocation.getLongitude();
					} catch (Exception e) {
						e.printStackTrace();
					}
					request_data.addProperty("latitude", jImgLatitude);
					request_data.addProperty("longitude", jImgLongitude);
					break;
				}
				case "getPushToTalkUsers":
					request_data.addProperty("customerID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "serviceMaintenanceItem":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					// "3±{..}" sends an empty jsonStr2 and "3±a±b" sends "b"; any count of parts
					// other than three also sends an empty jsonStr2.
					request_data.addProperty("selectedIndx", Long.parseLong(extraParams.split("±")[0]));
					request_data.addProperty("jsonStr", extraParams.split("±")[1]);
					if(extraParams.split("±").length == 3)
						request_data.addProperty("jsonStr2", extraParams.split("±")[2]);
					else
						request_data.addProperty("jsonStr2", "");
					break;
				case "getVehMaintenanceHist":
					request_data.addProperty("customerID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "getVehicleInfoByDriver":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "getVehicleList":
					request_data.addProperty("custID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					break;
				case "performTask":
					request_data.addProperty("input", extraParams);
					break;
				case "SubmitEvent": {
					PackageInfo pInfo = null;
					try {
						// Reads GlobalScope.currentAct, not this class's currentAct; if the lookup
						// fails the version is sent as an empty string.
						pInfo = GlobalScope.currentAct.getPackageManager().getPackageInfo(GlobalScope.currentAct.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String version = pInfo != null ? pInfo.versionName : "";
					request_data.addProperty("platform", "Android");
					request_data.addProperty("application", "StreetEagle Utility " + version);
					request_data.addProperty("customerID", selectedCustomer);
					request_data.addProperty("driverID", selectedDriver);
					String[] arr = extraParams.split("±");
					// "plain" or "a±" gives entryType "" with the whole input as data; "a±b" gives
					// "a"/"b"; "a±b±c±d" gives "a"/"b±c" and drops "d".
					if (!extraParams.contains("±") || arr.length <= 1) {
						request_data.addProperty("entryType", "");
						request_data.addProperty("entryData", extraParams);
					} else {
						request_data.addProperty("entryType", arr[0]);
						if (arr.length > 2) {
							request_data.addProperty("entryData", arr[1] + "±" + arr[2]);
						} else {
							request_data.addProperty("entryData", arr[1]);
						}
					}
					break;
				}
				case "SendRemoteCommand": {
					// Expects "vehicleID:command", e.g. "12:LOCK" sends vehicle 12 and the
					// username followed by ":LOCK"; anything after a second colon is dropped.
					int vehicleID = Integer.parseInt(extraParams.split(":")[0]);
					request_data.addProperty("RemoteCommand",GlobalScope.userInfo.username + ":" + extraParams.split(":")[1]);
					request_data.addProperty("vehicleID", vehicleID);
					break;
				}
			}
		} catch (Exception ex) {
			return null;
		}

		SoapObject retval = null;
		try {
			//iterate through the properties and make a copy of request_data and set password as blank for logging purpose
			SoapObject request_data_Copy = new SoapObject();
			try {
				for (int count = 0; count < request_data.getPropertyCount(); count++) {
					PropertyInfo propInfo = new PropertyInfo();
					PropertyInfo propReq = request_data.getPropertyInfo(count);
					// The case-insensitive match blanks both utilityLogin's "Password" and
					// getWorkerInformation's "password".
					if (propReq.name.equalsIgnoreCase("password")) {
						propInfo.setValue("");
						propInfo.setName(propReq.name);
					} else {
						propInfo.setName(propReq.name);
						propInfo.setValue(propReq.getValue());
					}
					request_data_Copy.addProperty(propInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ApplicationLogs.appendLogInFileRequest(WebService.class.toString(), method_name + ":" + request_data_Copy.toString());

			// wrap the request in a SOAP envelope
			SoapSerializationEnvelope envelope = GetEnvelope(request_data);

			// Response elements typed "AssetInfo" in NAMESPACE are deserialized into AssetInfo
			// objects.
			envelope.addMapping(NAMESPACE, "AssetInfo", AssetInfo.class);

			// Each call builds a fresh envelope, so these marshals are registered again on every
			// call.
			new MarshalDouble().register(envelope);

			new MarshalDate().register(envelope);
			// Released by the worker once the call finishes, whether or not it returned a result.
			CountDownLatch threadSignal = new CountDownLatch(1);
			// Carries the result out of the anonymous class, which cannot assign the outer local.
			final List<SoapObject> myList = new ArrayList<>();
			// Overriding run replaces the looper loop HandlerThread would normally run, so the
			// thread makes one call and then ends.
			HandlerThread handlerThread = new HandlerThread("UIHandler"){
				@Override
				synchronized public void run() {
					try {
						MyHttpTransportSE androidHttpTransport = new MyHttpTransportSE(URL_WS);
						SoapObject retval = null;
						try {
							androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
							// The SOAPAction is NAMESPACE + "/" + method name, and the envelope
							// comes from the static field set before start.
							androidHttpTransport.call(NAMESPACE + "/" + METHOD_NAME, Envelope);
							androidHttpTransport.getServiceConnection().getResponseCode();
							retval = (SoapObject) Envelope.getResponse();
						} catch (ClassCastException e) {
							retval = (SoapObject) Envelope.bodyIn;
						} catch (Exception e) {
							// a failed call leaves the result empty
						}
						// A failed call adds nothing, so the caller returns null.
						if (retval != null)
							myList.add(retval);
						threadSignal.countDown();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// Written before start(), so the worker sees these values; the synchronized method
			// keeps a second call from overwriting them mid-flight.
			METHOD_NAME = method_name;
			Envelope = envelope;
			handlerThread.start();
			try {
				// Blocks the calling thread until the worker finishes.
				threadSignal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(myList.size() > 0)
				retval = myList.get(0);
		} catch (Exception e) {
			// any failure yields a null result
		}
		return retval;
	}

	private static SoapObject GetSoapObject(String methodName) {
		return new SoapObject(NAMESPACE, methodName);
	}

	private static SoapSerializationEnvelope GetEnvelope(SoapObject request) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		// Makes the envelope use .NET-style serialization, matching this ASMX endpoint.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		return envelope;
	}
}
