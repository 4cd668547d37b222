/*
 * Lets the user identify an asset by a camera barcode scan or an NFC tag, then either shows its
 * details or renames it. onResume picks the lookup method from the saved default and the hardware
 * flags on AppState, or asks with a chooser, and calls lookupAsset. A scan comes back through
 * onActivityResult and a tag through onNewIntent and readFromTag; both put the ID in myResult and
 * call getLocation. getLocation records a scanEvent in GlobalScope.myScans, and getAssetInfo then
 * resolves the ID from the cached asset list or the web service and opens Asset_Screen or the
 * rename dialog. isNfcOn and isReturningValue carry foreground-dispatch and resume state across
 * the lifecycle callbacks.
 */
package com.galnovo.asset_tracking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.barcodescan.LiveBarcodeScanningActivity;
import com.galnovo.object.AssetInfo;
import com.galnovo.object.scanEvent;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class Lookup_Activity extends AppCompatActivity{

	/**
	 * Stays null when NFC support is off, so every dispatch call below checks it first.
	 */
	NfcAdapter nfcAdapter;
	AppCompatActivity me;
	PendingIntent pendingIntent;
	IntentFilter[] readTagFilters;
	Tag detectedTag;
	AssetInfo myInfo;

	/**
	 * True while this activity has NFC foreground dispatch enabled; onPause, onStop, onDestroy and
	 * onBackPressed clear it so the next enable is not skipped.
	 */
	boolean isNfcOn = false;
	/**
	 * Request code that ties the scanner's result to the branch in onActivityResult.
	 */
	private static final int BARCODE_SCAN_REQUEST = 101;
	/**
	 * Request code matched in onRequestPermissionsResult for the camera permission.
	 */
	final private int CAMERA_PERMISSION_CODE = 100;

	RadioButton serviceAsset,editAsset;
	TextView scanInfo;

	SoapObject perAsset;
	ProgressDialog pb;
	/**
	 * Asset ID from the last barcode or tag, read by getLocation for the scan record and by
	 * getAssetInfo for the lookup.
	 */
	String myResult;
	AppState mApplication;
	scanEvent myScan;
	boolean doNFC = false;
	/**
	 * Mirrors the "Remember this choice" box in the chooser dialog, and decides whether the picked
	 * method is saved.
	 */
	boolean savePrefs = false;
	boolean isReturningValue = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast requires the application object to be an AppState, whose hardware flags and
		// preferences the whole screen reads.
		mApplication = (AppState) getApplicationContext();
		setContentView(R.layout.lookup_screen);

		me = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
		}

		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("Lookup Screen");
		}

		// Becomes true if barcode or NFC support is on; only when both are off does the default
		// text appear.
		boolean hardwareExists = false;
		if(!mApplication.barcodeSupport)
			findViewById(R.id.ScanRow).setVisibility(View.GONE);
		else
			hardwareExists = true;

		if(!mApplication.nfcSupport)
			findViewById(R.id.NFCRow).setVisibility(View.GONE);
		else
		{
			hardwareExists = true;
			NfcManager manager = (NfcManager) me.getSystemService(Context.NFC_SERVICE);
			nfcAdapter = manager.getDefaultAdapter();
	        // SINGLE_TOP makes a discovered tag come back to this running instance through
	        // onNewIntent instead of starting a new copy of the screen.
	        pendingIntent = PendingIntent.getActivity(
	                getApplicationContext(), 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

	        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
	        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
	        // Both tag and NDEF intents are routed here, but onNewIntent acts only on
	        // ACTION_TAG_DISCOVERED.
	        readTagFilters = new IntentFilter[] { tag, ndef };
		}



		if (!hardwareExists)
			findViewById(R.id.defaultText).setVisibility(View.VISIBLE);


		serviceAsset = (RadioButton) findViewById(R.id.rdService);
		editAsset = (RadioButton) findViewById(R.id.rdEdit);

		// Service mode is the default until onResume restores the saved mode.
		serviceAsset.setChecked(true);

		findViewById(R.id.AdminView).setVisibility(View.GONE);

		scanInfo = (TextView)findViewById(R.id.txtScanning);
		scanInfo.setVisibility(View.INVISIBLE);

		// The two listeners keep the radio buttons exclusive: checking one unchecks the other, and
		// the second callback then sets a value that is already in place, so the chain stops.
		serviceAsset.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				editAsset.setChecked(!buttonView.isChecked());
			}
		});

		editAsset.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				serviceAsset.setChecked(!buttonView.isChecked());
			}
		});

		findViewById(R.id.btnNFC).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				lookupAsset(2);
			}
		});

		findViewById(R.id.btnScan).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Without camera permission the request goes out and onRequestPermissionsResult
				// starts the scanner once it is granted.
				if (GlobalScope.checkForPermission(me, Manifest.permission.CAMERA))
					lookupAsset(1);
				else
					GlobalScope.requestForPermission(me, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
			}
		});
		// Default visibility of blank frame
		findViewById(R.id.blankFrame).setVisibility(View.INVISIBLE);
	}

	/**
	 * Choice 1 opens the scanner, choice 2 arms NFC reading, and any other value does nothing.
	 */
	public void lookupAsset(int choice)
	{
		if (choice == 1)
		{
			Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
			startActivityForResult(intent, BARCODE_SCAN_REQUEST);
		}
		else if (choice == 2)
		{
			// The blank frame stays visible while the screen waits for a tag.
			findViewById(R.id.blankFrame).setVisibility(View.VISIBLE);
			if (nfcAdapter != null && nfcAdapter.isEnabled()) {
				if (!isNfcOn)
				{
					isNfcOn = true;
					// Setting isReturningValue here makes later resumes return early, so an
					// incoming tag does not retrigger the default lookup or the chooser.
					nfcAdapter.enableForegroundDispatch(me, pendingIntent,readTagFilters, null);
					isReturningValue = true;
				}
			}
			else {
				// With no adapter or NFC turned off, the user is sent to the NFC settings screen,
				// or to wireless settings below Jelly Bean.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				else
					startActivity(new Intent( Settings.ACTION_WIRELESS_SETTINGS ));

			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// Intents of other actions are stored by setIntent but not read.
		if (getIntent().getAction().equals( NfcAdapter.ACTION_TAG_DISCOVERED)) {
			detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			readFromTag(getIntent());

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try
		{
			// Once NFC foreground dispatch has been started from lookupAsset(2), or the rename
			// dialog has been opened, this flag stays set, so every later resume skips re-enabling
			// dispatch, restoring the mode and showing the default lookup or chooser. A tag read
			// through onNewIntent, or a code scanned for a rename, therefore does not reopen the
			// chooser or the scanner.
			if (isReturningValue)
				return;
			// Re-enables dispatch dropped in onPause; the catch keeps a failure here from stopping
			// the lookup choice below.
			if (!isNfcOn)
			{
				isNfcOn = true;
				try{
					if (nfcAdapter != null)
						nfcAdapter.enableForegroundDispatch(me, pendingIntent,readTagFilters, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Restores the service/edit mode that getAssetInfo saved on the last lookup,
			// defaulting to service.
			boolean mode = mApplication.myPrefs().getBoolean("scanServiceMode", true);
			serviceAsset.setChecked(mode);
			editAsset.setChecked(!mode);
			String defLookup = mApplication.myPrefs().getString("defaultLookup", "none");
			// A saved default is used only if its hardware is still supported; for example a saved
			// "Barcode" with barcode support off is not "none", so it falls through to the
			// chooser.
			if (defLookup.equalsIgnoreCase("Barcode") && mApplication.barcodeSupport)
				lookupAsset(1);
			else if (defLookup.equalsIgnoreCase("NFC Tag") && mApplication.nfcSupport) {
				doNFC = true;
				findViewById(R.id.blankFrame).setVisibility(View.VISIBLE);
				lookupAsset(2);
			}
			else if (defLookup.equals("none") && mApplication.barcodeSupport && !mApplication.nfcSupport)
				lookupAsset(1);
			else if (defLookup.equals("none") && mApplication.nfcSupport && !mApplication.barcodeSupport) {
				doNFC = true;
				findViewById(R.id.blankFrame).setVisibility(View.VISIBLE);
			}
			else
			{
				// Builds the chooser entries from the supported hardware: both gives "Barcode,NFC
				// Tag", which splits into two items; with neither, split yields one empty item,
				// which the click handler sends to lookupAsset(2).
				String choices = "";
				if (mApplication.barcodeSupport)
					choices = "Barcode";

				if (mApplication.nfcSupport) {
					if (!choices.equals(""))
						choices += ",NFC Tag";
					else
						choices = "NFC Tag";
				}
				final String[] items = choices.split(",");

				AlertDialog.Builder builder = new AlertDialog.Builder(me);
				builder.setCancelable(true);
				builder.setTitle("Look-up asset using:");
				CheckBox cbForce = new CheckBox(me);
				cbForce.setChecked(false);
				cbForce.setText("Remember this choice");
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT
				);
				params.setMargins(5, 0, 0, 0);
				cbForce.setLayoutParams(params);
				cbForce.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						savePrefs = cbForce.isChecked();
					}
				});
				builder.setView(cbForce);

				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String whichOne = items[which];
						if (savePrefs) {
							// Stores the pick under defaultLookup, the key read above, with commit
							// writing it synchronously.
							SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("defaultLookup", whichOne).commit();
						}
						if (whichOne.equals("Barcode")) {
							lookupAsset(1);
						}
						else {
							lookupAsset(2);
						}



					}
				});
				// Overrides the earlier setCancelable(true), so the dialog can only be left by
				// picking an item.
				builder.setCancelable(false);
				builder.show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (nfcAdapter != null)
		{
			// Clearing the flag lets the next onResume enable dispatch again, unless
			// isReturningValue makes it return first.
			isNfcOn = false;
			nfcAdapter.disableForegroundDispatch(me);
		}
	}

	public void readFromTag(Intent intent){
		// Vibrates for 300 ms so the user feels that a tag was read.
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		v.vibrate(300);

		Ndef ndef = Ndef.get(detectedTag);
		// Check if NDEF is supported
		if (ndef == null)
		{
			GlobalScope.displayMsg(me, "NDEF is not supported by this Tag");
			return;
		}

		try{
			// Any failure from here on, including an I/O error on connect or a malformed message,
			// ends in the "Cannot Read From Tag." toast.
			ndef.connect();

			Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (messages != null) {
				NdefMessage[] ndefMessages = new NdefMessage[messages.length];
				for (int i = 0; i < messages.length; i++) {
					ndefMessages[i] = (NdefMessage) messages[i];
				}
				// Only the first record of the first NDEF message is read; other records are
				// ignored.
				NdefRecord record = ndefMessages[0].getRecords()[0];

				byte[] payload = record.getPayload();
				String text = new String(payload);
				//reads text from tag
				//text is returned here with language code in beginning,
				//to removes language code use below snippet

				text = text.replaceAll("\\P{Alnum}", "");
				if (text.startsWith("en")) {
					text = text.substring(2);
				}


				Toast.makeText(getApplicationContext(), "NFC Tag: " + text, Toast.LENGTH_LONG).show();
				myResult = text;
				ndef.close();


				// Hands the ID on to record the scan and look up the asset.
				getLocation();
			}
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Cannot Read From Tag.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// The toolbar's up arrow stops NFC dispatch and closes the screen.
			case android.R.id.home:
				try
				{
					if (nfcAdapter != null)
						nfcAdapter.disableForegroundDispatch(me);
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);

		}
	}

	public void onStop() {
		super.onStop();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try
		{
			// Detaches the shared listener from the location manager; failures are only logged.
			locationManager.removeUpdates(GlobalScope.locationListener);
		}
		catch (Exception e){
			e.printStackTrace();
		}

		try
		{
			if (nfcAdapter != null)
			{
				isNfcOn = false;
				nfcAdapter.disableForegroundDispatch(me);
			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		super.onDestroy();

		try
		{
			// Dismissing a showing progress dialog before the activity goes away avoids a
			// leaked-window error.
			if (pb != null) {
				if (pb.isShowing())
					pb.dismiss();
				pb = null;
			}


			try
			{
				if (nfcAdapter != null)
				{
					nfcAdapter.disableForegroundDispatch(me);
					isNfcOn = false;
				}


			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A cancelled scan closes this screen too, so backing out of the scanner also leaves the
		// lookup screen.
		if (requestCode == BARCODE_SCAN_REQUEST) {
			// The returned result data is identified by requestCode.
			if (resultCode != RESULT_CANCELED) {
				try {
					// The scanner returns the code text in the "MESSAGE" extra.
					myResult = intent.getStringExtra("MESSAGE");
					getLocation();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				me.finish();
				// result not ok
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CAMERA_PERMISSION_CODE) {
			// On grant the scanner starts directly, without going back through the button.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
				startActivityForResult(intent, BARCODE_SCAN_REQUEST);
			}
			else {
				// If user does not allow permission and "NEVER ASK AGAIN" option is checked.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// After a denial, a false rationale result means the user chose not to be
					// asked again, so the only route left is the app settings page; otherwise the
					// permission is requested again.
					if (!shouldShowRequestPermissionRationale(permissions[0])) {
						// Show a dialog whose Ok button opens the app settings.
						AlertDialog.Builder builder = new AlertDialog.Builder(me);
						builder.setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> {
							Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							i.setData(Uri.parse("package:" + getPackageName()));
							startActivity(i);
						});

						AlertDialog dialog = builder.create();
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCanceledOnTouchOutside(false);
						dialog.setMessage(getString(R.string.permission_warning));
						dialog.show();
					} else {
						GlobalScope.requestForPermission(me, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
					}
				}
			}
		}
	}


	public void getLocation() {
		try
		{


		// The progress dialog stays up until getAssetInfo dismisses it.
		pb = ProgressDialog.show(me, "Please Wait...","Finding current location", true);

		myScan = new scanEvent();
		// Latitude and longitude stay at 0 when GlobalScope has no current location.
		double m_Lat = 0;
		double m_Lon = 0;
		if (GlobalScope.currentLocation != null) {
		    m_Lat = GlobalScope.currentLocation.getLatitude();
		    m_Lon = GlobalScope.currentLocation.getLongitude();
	    }
		
		myScan.scanLat = m_Lat;
		myScan.scanLon = m_Lon;
		myScan.scanID = myResult;

		final Calendar c = Calendar.getInstance();

		// The time is formatted on a 12-hour clock with an AM/PM marker in GMT, not in the
		// device's time zone.
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa",Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		myScan.scanTime = df.format(c.getTime()); 


		if (GlobalScope.myScans == null)
		{
			GlobalScope.myScans = new ArrayList<>();
			GlobalScope.myScans.add(myScan);

		}
		else
		{
			// Drops the first entry before appending, so a list that held at most one scan now
			// holds only this one, which getAssetInfo reaches as get(0).
			if (GlobalScope.myScans.size() > 0)
				GlobalScope.myScans.remove(0);


			GlobalScope.myScans.add(myScan);

		}

		// Must run after the scan is stored, because getAssetInfo writes the found asset into
		// myScans.get(0).
		getAssetInfo();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void getAssetInfo() {
		boolean assetFound = false;
		try
		{
			// Closes the location progress dialog that getLocation left open.
			if (pb != null) {
				if (pb.isShowing())
					pb.dismiss();
				pb = null;
			}

			SharedPreferences prefs = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Saves the current mode so onResume restores it next time.
			editor.putBoolean("scanServiceMode", serviceAsset.isChecked()).commit();

			pb = ProgressDialog.show(me, "Please Wait...","Loading asset information", true);

			// The asset ID is published globally for other screens.
			GlobalScope.assetID = myResult;

			try
			{
				if (pb.isShowing())
					pb.dismiss();
				pb = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Offline, the ID is matched exactly against the cached list; if nothing matches, or
			// the list is null or empty, assetFound stays false.
			if (GlobalScope.offlineMode)
			{
				if (GlobalScope.assetList != null)
				{
					if (GlobalScope.assetList.size() > 0)
					{
						for (AssetInfo info:GlobalScope.assetList)
						{
							if (info.getassetID().equals(GlobalScope.assetID))
							{
								GlobalScope.myScans.get(0).myAsset = info;
								Intent assetScreen = new Intent(me, Asset_Screen.class);
								assetScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(assetScreen);
								this.finish();
								assetFound = true;
								break;
							}

						}
					}
				}
			}
			else {
				final Map<String, String> data = new HashMap<>();


				SoapObject assets = WebService.InvokeMethod("retrieveAsset");
				if (assets != null) {
					assetFound = true;
					// Each property of the response is an asset record read by position: 0 ID, 1
					// name, 2 type, 3 latitude, 4 longitude, 5 last vehicle, 6 last scan, 7
					// service options.
					for (int x = 0; x <= assets.getPropertyCount() - 1; x++) {
						data.put("Company", mApplication.myPrefs().getString("company", ""));
						data.put("Worker", mApplication.myPrefs().getString("username", ""));
						data.put("AssetID", myResult);

						perAsset = (SoapObject) assets.getProperty(x);
						myInfo = new AssetInfo();
						myInfo.setassetID(perAsset.getProperty(0).toString());
						myInfo.setassetName(perAsset.getProperty(1).toString());
						// An ID of "-1" marks an unknown asset; since the flag is set per record,
						// the last record decides whether the not-found toast is shown.
						if (myInfo.getassetID().equals("-1"))
						{
							assetFound = false;
						} else {
							if (serviceAsset.isChecked()) {
								myInfo.setassetType(perAsset.getProperty(2).toString());
								myInfo.setlatitude(Double.parseDouble(perAsset.getProperty(3).toString()));
								myInfo.setlongitude(Double.parseDouble(perAsset.getProperty(4).toString()));
								myInfo.setlastVehicle(perAsset.getProperty(5).toString());
								final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
								String lastScanText = perAsset.getProperty(6).toString();

								// A time sent with a "T" between date and time is turned into the
								// "yyyy-MM-dd HH:mm:ss" form before parsing; if parsing fails, the
								// current time is kept.
								lastScanText = lastScanText.replace("T", " ");

								Date lastScan = new Date();
								try {
									lastScan = format.parse(lastScanText);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								myInfo.setlastScan(lastScan);
								myInfo.setserviceOptions(perAsset.getProperty(7).toString());
								GlobalScope.myScans.get(0).myAsset = myInfo;

								Intent assetScreen = new Intent(me, Asset_Screen.class);
								assetScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(assetScreen);
								this.finish();
							} else {
								// In edit mode the record only fills myInfo and opens the rename
								// dialog instead of the asset screen.
								editAsset();
							}
						}
					}

				}
				else {
					// No response from the service: no "not found" message
					assetFound = true;
				}
			}
			// On a miss, NFC dispatch is turned off while the user stays on this screen.
			if (!assetFound)
			{

				Toast.makeText(me, "Asset not found", Toast.LENGTH_LONG).show();

				try
				{
					if (nfcAdapter != null)
						nfcAdapter.disableForegroundDispatch(me);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void editAsset()
	{
		// Keeps onResume from reopening the chooser or scanner after the dialog closes.
		isReturningValue = true;
		scanInfo.setVisibility(View.INVISIBLE);
			final EditText input = new EditText(me);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setSingleLine(true);
			// The dialog starts with the current name so the user edits it in place.
			input.setText(myInfo.getassetName());
		
	    	input.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0 && s.charAt(s.length() - 1) == ',') {
	                    s.append("");        
	                }					
				}
			});
	  	
			new MaterialDialog.Builder(me)
	     		 .title("Asset Name")
	     		 .customView(input, true)
	     		 .positiveText("SAVE")
	     		 .negativeText("CANCEL")
	     		 .negativeColorRes(R.color.theme_color)
	     		 .autoDismiss(false)
	     		 .onAny(new MaterialDialog.SingleButtonCallback() {
	     			 @Override
	     			 public void onClick(MaterialDialog dialog, DialogAction which) {
			                	if(which.equals(DialogAction.POSITIVE))
			                	{
			                		try
			                		{
			                    		// The service receives ID and new name joined by a comma;
			                    		// for example ID "A1234" and name "Pump 3" give
			                    		// "A1234,Pump 3".
			                    		WebService.setExtra(myInfo.getassetID() + "," + input.getText().toString());
			                    		
			                    		SoapObject nameChanged = WebService.InvokeMethod("updateAssetName");
			                    		if (nameChanged != null)
			                    		{
			                    			String result = nameChanged.getProperty("updateAssetNameResult").toString();
			    							// A result containing "Success" shows as a short
			    							// toast; any other text opens a message dialog.
			    							if (result.contains("Success"))
			    							{	
			    								Toast.makeText(me, result, Toast.LENGTH_SHORT).show();	
			    							}
			    							else
			    							{
			    								GlobalScope.displayMsg(me, result);									
			    							}
			                    		}
			                		}
			                		catch (Exception e) {
			                			e.printStackTrace();
			                		}
			                		finally
			                		{
			                			// The dialog closes even if the call throws or returns
			                			// null.
			                			dialog.dismiss();
			                		}
			                	}
			                	else if (which.equals(DialogAction.NEGATIVE))
			                	{
			                		dialog.dismiss();
			                	}
	    			 }
	    			 
	     		 }).show();
	}

	@Override
	public void onBackPressed() {
		try
		{
			if (nfcAdapter != null)
			{
				nfcAdapter.disableForegroundDispatch(me);
				isNfcOn = false;
				scanInfo.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.startActivity(new Intent(me, DrawerActivity.class));
		this.finish();
	}

	private void startScan() {}
}
