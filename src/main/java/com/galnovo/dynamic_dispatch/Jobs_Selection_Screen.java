/*
 * Screen for choosing a job from the global message list. Jobs are the entries of
 * GlobalScope.garminDataList whose message type is "W", kept in message ID order. A radio group
 * filters them to all, completed or not completed, judged by whether the status contains
 * "Completed". Each resume refreshes the data from the web service on a background thread, which
 * rebuilds the global list, reapplies the current filter, queues a database update and swaps the
 * lists on the UI thread. Pressing Select on a card stores that job's ID in GlobalScope.jobID and
 * closes the screen.
 */
package com.galnovo.dynamic_dispatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.galnovo.background.UpdateDB;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class Jobs_Selection_Screen extends AppCompatActivity {
	AppCompatActivity me;
	MyAdapter ad;
	/**
	 * All "W" jobs in message ID order, with filterList holding the subset shown; after a refresh
	 * both fields point to new lists rather than being refilled.
	 */
	List<GarminData> jobList = new ArrayList<>();
	List<GarminData> filterList = new ArrayList<>();
	ListView scans;
	LinearLayout emptyState;
	Thread thread;
	/**
	 * Current filter: 0 all, 1 completed, 2 not completed; getGarminData reads it so a refresh
	 * keeps the chosen filter.
	 */
	int filterOpt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobs_list);
		me = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// finally change the color
			window.setStatusBarColor(ContextCompat.getColor(this,R.color.theme_color_dark));
		}

		Toolbar globalToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(globalToolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setTitle("Select Job");
		}

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if(fab!=null)
		{
			fab.setVisibility(View.GONE);
		}

		scans = (ListView)findViewById(R.id.scanList);
		emptyState = findViewById(R.id.emptyState);

		RadioGroup rdGroup = findViewById(R.id.radioGroup1);
		// Each choice rebuilds filterList in place, and that list is the one the adapter holds, so
		// only a notify is needed afterwards.
		rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				switch (checkedId) {
					case R.id.rdAll: {
						filterList.clear();
						filterList.addAll(jobList);
						filterOpt = 0;
						break;
					}

					case R.id.rdCompleted: {
						filterList.clear();
						for (GarminData myJob : jobList) {
							// The test is contains, not equals, so any status with "Completed"
							// anywhere in it counts as completed.
							if (myJob.getjobStatus().contains("Completed")) {
								filterList.add(myJob);
							}
						}

						filterOpt = 1;
						break;
					}

					case R.id.rdIncomplete: {
						filterList.clear();
						for (GarminData myJob : jobList) {
							if (!myJob.getjobStatus().contains("Completed")) {
								filterList.add(myJob);
							}
						}

						filterOpt = 2;
						break;
					}

					default: {
						filterList.clear();
						filterOpt = 0;
						filterList.addAll(jobList);
						break;
					}
				}

				ad.notifyDataSetChanged();
			}
		});

		// Before the first refresh finishes, the list is built from whatever global data is
		// already loaded.
		jobList.clear();

		for (GarminData myJob : GlobalScope.garminDataList) {
			if (myJob.getmsgType().equals("W")) {
				jobList.add(myJob);
			}
		}

		Collections.sort(jobList, new Comparator<GarminData>() {
			public int compare(GarminData one, GarminData two) {
				// Ascending by message ID: IDs 7 and 3 give 4, so the job with ID 3 comes first.
				return (int) (one.getMessageID() - two.getMessageID());
			}
		});

		filterList.addAll(jobList);

		// The adapter is given filterList itself, so later in-place changes to it show up on
		// notify.
		ad = new MyAdapter(getBaseContext(), filterList);
		scans.setAdapter(ad);
	}

	@Override
	public void onResume() {
		super.onResume();

		try{
			// A new thread starts on every resume, so returning to this screen always refreshes
			// the list.
			thread = null;
			thread = new Thread(null, new Runnable() {
				@Override
				public void run() {
					getGarminData();
				}
			}, "MagentoBackground");
			thread.start();
		}catch(Exception e){
			Log.e("SE - Error", e.getMessage());
		}

		try {
			AppState.getInstance().activityResumed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a background thread. A "NO-DATA" reply closes the screen. A null reply keeps the
	 * current lists but still re-sorts, refilters and enqueues the DB update. Entries are
	 * separated by "±", each holding one GarminData JSON object. The new lists are filled here
	 * and become jobList and filterList on the UI thread.
	 */
	private void getGarminData() {
		boolean hasGarminData = false;
		// The refresh works on copies so the lists the adapter reads are never changed from this
		// thread.
		final List<GarminData> jobs = new ArrayList<>(jobList);
		final List<GarminData> found = new ArrayList<>();

		SoapObject response = WebService.InvokeMethod("getGarminData2");

		if (response != null) {
			String msg = response.getProperty(0).toString();

			// Only the exact text "NO-DATA" leaves hasGarminData false and leads to closing the
			// screen.
			if (!msg.equals("NO-DATA")) {
				hasGarminData = true;
				String[] garminArray = msg.split("±");
				GarminData myGarmin;

				Gson gson =new Gson();

				// Both lists are cleared before parsing, so an entry that fails to parse is
				// dropped, not kept from before. The global list gets every message type, and
				// jobs gets only "W".
				GlobalScope.garminDataList.clear();
				jobs.clear();

				for (String str : garminArray) {
					try
					{
						myGarmin = gson.fromJson(str, GarminData.class);
						GlobalScope.garminDataList.add(myGarmin);

						if (myGarmin.getmsgType().equals("W")) {
							jobs.add(myGarmin);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			// No response: keep the current list
			hasGarminData = true;
		}

		if (hasGarminData) {
			Collections.sort(jobs, new Comparator<GarminData>() {
				public int compare(GarminData one, GarminData two) {
					return (int) (one.getMessageID() - two.getMessageID());
				}
			});

			// Same rules as the radio group, using the option in force when the reply is
			// processed.
			if (filterOpt == 0) {
				found.addAll(jobs);
			} else if (filterOpt == 1) {
				for (GarminData myJob : jobs) {
					if (myJob.getjobStatus().contains("Completed")) {
						found.add(myJob);
					}
				}
			} else if (filterOpt == 2) {
				for (GarminData myJob : jobs) {
					if (!myJob.getjobStatus().contains("Completed")) {
						found.add(myJob);
					}
				}
			}

			//Update DB in background
			Intent i = new Intent(me, UpdateDB.class);
			i.putExtra("choice", "Read");
			i.putExtra("type", "W");
			UpdateDB.enqueueWork(me, i);
		}

		final boolean gotGarminData = hasGarminData;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (gotGarminData) {
					jobList = jobs;
					filterList = found;
					ad.setList(filterList);
				}
				ad.notifyDataSetChanged();
				me.invalidateOptionsMenu();

				// On NO-DATA the lists are left as they were; the toast and empty state show just
				// before the screen finishes.
				if (gotGarminData == false) {
					Toast.makeText(me, "No new jobs", Toast.LENGTH_LONG).show();
					emptyState.setVisibility(View.VISIBLE);
					me.finish();
				} else {
					emptyState.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Adapter over the list it is given; after setList the caller must call notifyDataSetChanged,
	 * as the refresh does.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private List<GarminData> myList;
		/**
		 * Holder for the row being bound; its views are looked up again on every getView call, so
		 * it mainly serves as the row's tag.
		 */
		private ViewHolder mHolder = null;

		private final class ViewHolder {
			TextView cardTitle = null;
			TextView cardDate = null;
			TextView cardBody = null;
			TextView cardStatus = null;
			Button cardOptions = null;
		}

		public MyAdapter(Context context, List<GarminData> myList){
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.myList = myList;
		}

		@Override
		public int getCount(){
			return myList.size();
		}

		@Override
		public Object getItem(int position){
			return position;
		}

		public void setList(List<GarminData> mList){
			myList = mList;
		}

		@SuppressLint({ "InflateParams", "SimpleDateFormat" })
		@Override
		public View getView(final int position, View paramView, ViewGroup paramViewGroup) {
			final GarminData myJob;

			if(paramView == null) {
				mHolder = new ViewHolder();
				paramView = mInflater.inflate(R.layout.card_item_buttons, null);
				paramView.setTag(mHolder);
			}
			else{
				mHolder = (ViewHolder) paramView.getTag();
			}

			paramView.setVisibility(View.VISIBLE);

			mHolder.cardTitle = (TextView) paramView.findViewById(R.id.cardTitle);
			mHolder.cardDate = (TextView) paramView.findViewById(R.id.cardDate);
			mHolder.cardBody = (TextView) paramView.findViewById(R.id.cardBody);
			mHolder.cardStatus = (TextView) paramView.findViewById(R.id.cardStatus);
			mHolder.cardOptions = (Button)paramView.findViewById(R.id.btnCardOptions);

			Button btnLeft = (Button)paramView.findViewById(R.id.btnLeft);
			Button btnRight = (Button)paramView.findViewById(R.id.btnRight);
			Button btnDelete = (Button)paramView.findViewById(R.id.btnDelete);
			Button btnCenter = (Button)paramView.findViewById(R.id.btnCenter);

			// Only the centre button is used, relabelled Select; the other three stay in the
			// layout but hidden.
			btnLeft.setVisibility(View.INVISIBLE);
			btnRight.setVisibility(View.INVISIBLE);
			btnDelete.setVisibility(View.INVISIBLE);

			//Set to select
			btnCenter.setText("Select");
			btnCenter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position comes from the tag set below and is looked up in filterList,
					// the list this adapter shows.
					int indx = (Integer)v.getTag();
					GlobalScope.jobID = filterList.get(indx).getjobID();
					me.finish();
				}
			});
			btnCenter.setTag(position);

			mHolder.cardOptions.setVisibility(View.GONE);

			myJob = myList.get(position);

			String myJobDate = myJob.getdateCreated();
			// Created dates are parsed as GMT with seconds and shown in the device zone without
			// them; a GMT time of 2:07:09 PM shows as 9:07 AM in a zone five hours behind.
			SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
			SimpleDateFormat sdfAlertDate = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
			// If parsing fails, the current time is shown in its place.
			Date jobDate = new Date();

			df.setTimeZone(TimeZone.getTimeZone("GMT"));

			try {
				jobDate = df.parse(myJobDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			sdfAlertDate.setTimeZone(TimeZone.getDefault());
			myJobDate = sdfAlertDate.format(jobDate);

			// The job ID is removed and the subject is the text before the first "¿". With jobID
			// "J1", "J1 Fix meter¿Line A" gives the subject "Fix meter" and the body "Line A". Any
			// later "¿" in the body becomes a new line; a text without "¿" has an empty body.
			String msg = myJob.getmsgText().replace(myJob.getjobID(), "");
			String msgSubject = msg.split("¿")[0].trim();

			// A dash left after the removed ID is dropped, so "J1 - Fix meter" gives the subject
			// "Fix meter".
			if (msgSubject.startsWith("-")) {
				msgSubject = msgSubject.substring(1).trim();
			}

			String msgBody = msg.replace(msgSubject, "").trim();
			if (!msgBody.isEmpty()) msgBody = msgBody.substring(1).trim();

			mHolder.cardTitle.setText(msgSubject);
			mHolder.cardDate.setText(myJobDate);
			mHolder.cardBody.setText(msgBody.replace("¿", "\n"));

			// Notes are appended on their own line only when they are present and not empty.
			if ((myJob.getjobNotes() != null) && (!myJob.getjobNotes().equals(""))) {
				mHolder.cardBody.setText(mHolder.cardBody.getText().toString() + "\nAdded Notes: " + myJob.getjobNotes());
			}

			// The status is shown as stored; the filters test this same text for "Completed".
			mHolder.cardStatus.setText(myJob.getjobStatus());

			return paramView;
		}

		@Override
		public long getItemId(int position){ return position; }
	}

	@Override
	public void onStop(){
		super.onStop();
		// Each time this screen stops, the shared global location listener is removed; any error
		// is only printed.
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		try
		{
			//Stop location updates
			locationManager.removeUpdates(GlobalScope.locationListener);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back just closes the screen, leaving GlobalScope.jobID as it was.
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Pairs with activityResumed in onResume; errors are printed and ignored.
			AppState.getInstance().activityPaused();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
