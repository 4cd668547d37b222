// Stand-in for the app's SOAP server (Data.asmx), which cannot be had: the data it keeps.
// Loaded from seed.json on the class path; every request reads and changes these objects.
package standin.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the server stores. Times are ISO-8601 instants (UTC), e.g. "2025-03-07T14:05:09Z".
 * The server changes these objects only while it holds its lock; read them between calls.
 */
public class State {
	public List<Company> companies = new ArrayList<>();
	/** One global list: getCannedMessages names nobody. */
	public List<String> cannedMessages = new ArrayList<>();
	public List<Event> events = new ArrayList<>();
	public List<Command> commands = new ArrayList<>();
	public List<Task> tasks = new ArrayList<>();

	public static class Company {
		public long custID;
		public String name;
		public String loginName;
		public String loginPassword;
		public List<String> jobStatuses = new ArrayList<>();
		public List<String> driverStatuses = new ArrayList<>();
		public String jobLabel;
		public String liveRouteCompletedStatus;
		public String liveRouteSkipStatus;
		public String defaultStart;
		/** Status names (e.g. In Transit) that need an odometer reading first. */
		public List<String> odometerStatuses = new ArrayList<>();
		/** {base} = this server's address, {cust}, {drv}; the server adds the token. */
		public String portalUrlTemplate;
		public List<Worker> workers = new ArrayList<>();
		public List<Vehicle> vehicles = new ArrayList<>();
		public List<Asset> assets = new ArrayList<>();
		public List<Message> messages = new ArrayList<>();
		public List<Route> routes = new ArrayList<>();
		public List<ServiceLabel> serviceLabels = new ArrayList<>();
		public List<Form> forms = new ArrayList<>();
		public List<Submission> submissions = new ArrayList<>();
		public List<Attachment> attachments = new ArrayList<>();
		public List<FuelLog> fuelLogs = new ArrayList<>();

		public Worker worker(String username) {
			for (Worker w : workers)
				if (w.username.equalsIgnoreCase(username))
					return w;
			return null;
		}

		public Worker workerById(long driverID) {
			for (Worker w : workers)
				if (w.driverID == driverID)
					return w;
			return null;
		}

		public Vehicle vehicle(long vehicleID) {
			for (Vehicle v : vehicles)
				if (v.vehicleID == vehicleID)
					return v;
			return null;
		}

		/** The vehicle assigned to a worker, or null. */
		public Vehicle vehicleOf(Worker w) {
			return w == null || w.currentVehicleID < 0 ? null : vehicle(w.currentVehicleID);
		}

		/** Asset by its id (the scanned text), ignoring case. */
		public Asset asset(String assetID) {
			for (Asset a : assets)
				if (a.assetID.equalsIgnoreCase(assetID))
					return a;
			return null;
		}

		/** The job (msgType W) with this jobID, or null. */
		public Message job(String jobID) {
			for (Message m : messages)
				if ("W".equals(m.msgType) && m.jobID != null && m.jobID.equals(jobID))
					return m;
			return null;
		}

		public Form form(long formID) {
			for (Form f : forms)
				if (f.formID == formID)
					return f;
			return null;
		}
	}

	public static class Worker {
		public long driverID;
		public String username;
		public String password;
		public String displayName;
		/** Comma text as the client tests it, e.g. "TimeClock,Asset,Form,Dispatch,Admin". */
		public String permissions;
		public boolean isLiveRoute;
		public boolean isButtonID;
		public boolean serialPortEnabled;
		public boolean sendLogInfo = true;
		public boolean showTutorial;
		public boolean checkTimeClockPermission;
		public String pttUserID;
		public String pttToken;
		public boolean pttHeadset;
		public String pttAvailability;
		public String currentStatus;
		public String statusTime;
		public long currentVehicleID = -1;
		public String vehicleAssignedTime;
		public String assignmentText;
		public String lastExtraInfo;
		public List<Device> devices = new ArrayList<>();
		public List<StatusEntry> statusHistory = new ArrayList<>();
	}

	public static class Device {
		public String regID;
		public String deviceType;
	}

	public static class StatusEntry {
		public String status;
		public String time;
		public double lat;
		public double lon;
		public String jobID = "-1";
		public long insightID;
	}

	public static class Vehicle {
		public long vehicleID;
		public String name;
		public String info;
		/** ELD / tracking device id (an EID or an IMEI). */
		public String eid;
		public long insightID;
		public double mileage;
		/** Engine operating time in seconds. */
		public long engineOT;
		public boolean isJbus;
		public boolean isOBDII;
		public double batteryVoltage;
		public long RPM;
		public double totalFuel;
		public double totalIdleFuel;
		public long totalIdleHours;
		public long totalEngineHours;
		public double oilTemp = -1;
		public double coolantTemp = -1;
		public boolean seatbelt;
		public long dtcCodeCount;
		public String resetTime;
		/** Known positions and odometer values over time; lat/lng -1 or odometer -1 = unknown. */
		public List<Reading> readings = new ArrayList<>();
		public List<MaintItem> maintItems = new ArrayList<>();
		public List<MaintHist> maintHist = new ArrayList<>();
	}

	public static class Reading {
		public String time;
		public double lat = -1;
		public double lng = -1;
		public double odometer = -1;
	}

	public static class MaintItem {
		public long indx;
		public String item;
		public boolean chkMileage;
		public double mileageInterval;
		public double mileageSet;
		public boolean chkOPTime;
		public long opTimeInterval;
		public long opTimeSet;
		public boolean chkDate;
		public long dateInterval;
		public String dateUnits;
		public String dateSet;
		/** null = never serviced. */
		public String lastServiced;
	}

	public static class MaintHist {
		public long indx;
		public String item;
		public double mileage;
		public long operatingTime;
		public String time;
		public String workOrder;
		public double serviceCost;
		public String notes;
		public String technician;
		public String issuedBy;
	}

	public static class Asset {
		public String assetID;
		public String assetName;
		public String assetType;
		public double latitude;
		public double longitude;
		public String lastVehicle;
		public String lastScan;
		public List<String> serviceOptions = new ArrayList<>();
		public List<AssetAction> actions = new ArrayList<>();
	}

	public static class AssetAction {
		public String time;
		public String action;
		public double lat;
		public double lon;
		public long driverID;
		public String notes;
	}

	/** A job (msgType W), a message to the driver (T-out) or from the driver (T-in). */
	public static class Message {
		public long messageID;
		public long driverID;
		public String msgType;
		public String jobID;
		/** W: "name¿line¿line"; messages: free text. */
		public String msgText;
		public String jobStatus = "Unread";
		public String created;
		public String origin;
		public double latitude;
		public double longitude;
		public String sender;
		/** Reply codes, e.g. "Y,N"; "" = free-text reply. */
		public String msgResponse = "";
		/** The same choices as shown, e.g. "Yes,No". */
		public String replyOptions = "";
		public String response = "";
		public String jobNotes = "";
		public String serviceLabelIds = "";
		public long insightID;
		public String igiMsg = "";
		public boolean deleted;
		public long replyTo = -1;
		public List<StatusChange> statusHistory = new ArrayList<>();
	}

	public static class StatusChange {
		public String status;
		public String utcTimeText;
		public String serverTime;
		public double lat;
		public double lon;
	}

	public static class Route {
		public String ID;
		public String Title;
		public long driverID;
		public String Vehicle;
		public String GmtTime;
		public String Snippet = "";
		public List<Stop> stops = new ArrayList<>();
	}

	/** A stop: its job is the message messageID (also listed by getGarminData2). */
	public static class Stop {
		public String ID;
		public long messageID;
		public String Title;
		public String ServiceLabelIDs = "";
		public String StopColor = "";
		public String DistanceToNext = "";
		public String Snippet = "";
	}

	public static class ServiceLabel {
		public long indx;
		public String name;
		public String desc;
		public String hex_color;
		public long order;
	}

	public static class Form {
		public long formID;
		public String name;
		/** Shown as "Form Type" in the history; null = none. */
		public String formType;
		public List<Field> fields = new ArrayList<>();
	}

	public static class Field {
		public long indx;
		public String fieldName;
		public String fieldType;
		public boolean isRequired;
		public String fieldChoices;
		public String fieldFormat;
		public long fieldIndex;
		public String fieldValue;
	}

	public static class Submission {
		public long index;
		public long driverID;
		public long formID;
		public String formName;
		public String formType;
		public String jobID;
		public double lat;
		public double lon;
		public String time;
		public List<Answer> answers = new ArrayList<>();
	}

	public static class Answer {
		public String name;
		public String value;
	}

	public static class Attachment {
		public long attachmentID;
		public long driverID;
		public String jobID;
		public String dataType;
		public String signatureName;
		/** The image as Base64 without line breaks. */
		public String data;
		public double lat;
		public double lon;
		public String time;
	}

	public static class FuelLog {
		public long id;
		public long driverID;
		public long vehicleID;
		public String time;
		public double lat = -1;
		public double lng = -1;
		public double odometer = -1;
		public String fuelType;
		public double cost;
		public double gallons;
		public String notes;
		public boolean includesTax;
		public boolean fillUp;
		/** Base64 JPEG without line breaks, or null. */
		public String receipt;
	}

	public static class Event {
		public String platform;
		public String application;
		public long custID;
		public long driverID;
		public String entryType;
		public String entryData;
		public String time;
	}

	public static class Command {
		public long insightID;
		public String user;
		public String command;
		public String time;
	}

	public static class Task {
		public String input;
		public String time;
	}

	/** Reads the seed from the class path (/seed.json). */
	public static State loadSeed() {
		try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
			if (in == null)
				throw new IllegalStateException("seed.json is not on the class path");
			Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
			return new Gson().fromJson(r, State.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Company company(long custID) {
		for (Company c : companies)
			if (c.custID == custID)
				return c;
		return null;
	}

	/** A message by id; ids are unique across the whole server. */
	public Message message(long messageID) {
		for (Company c : companies)
			for (Message m : c.messages)
				if (m.messageID == messageID)
					return m;
		return null;
	}

	/** The vehicle (of any company) with this insightID, or null. */
	public Vehicle vehicleByInsightID(long insightID) {
		for (Company c : companies)
			for (Vehicle v : c.vehicles)
				if (v.insightID == insightID)
					return v;
		return null;
	}

	long nextMessageID() {
		long max = 0;
		for (Company c : companies)
			for (Message m : c.messages)
				max = Math.max(max, m.messageID);
		return max + 1;
	}

	long nextAttachmentID() {
		long max = 500;
		for (Company c : companies)
			for (Attachment a : c.attachments)
				max = Math.max(max, a.attachmentID);
		return max + 1;
	}

	long nextSubmissionIndex() {
		long max = 40;
		for (Company c : companies)
			for (Submission s : c.submissions)
				max = Math.max(max, s.index);
		return max + 1;
	}

	long nextFuelLogID() {
		long max = 0;
		for (Company c : companies)
			for (FuelLog f : c.fuelLogs)
				max = Math.max(max, f.id);
		return max + 1;
	}

	long nextMaintHistIndx() {
		long max = 0;
		for (Company c : companies)
			for (Vehicle v : c.vehicles)
				for (MaintHist h : v.maintHist)
					max = Math.max(max, h.indx);
		return max + 1;
	}
}
