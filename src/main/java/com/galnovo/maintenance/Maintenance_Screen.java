/*
 * Shows one vehicle's maintenance items as cards, fetched from a web service on a background
 * thread and filtered by status through a radio group. A fetch can start in onResume, from the
 * refresh menu item, from swipe-to-refresh, or after a direct service call. Each start replaces
 * `thread` and runs getMaintenanceItems, which parses the reply, gives each item an Ok, Warn or
 * Due status through calculateStatus, and hands the new lists to the adapter on the UI thread.
 * isRefreshing is shared between fetches and onCreateOptionsMenu so the refresh item shows a
 * spinner while a fetch runs. A card's Service button stores selectedIndex and opens a two-stage
 * dialog that either opens Service_Item_Screen or calls the service method directly.
 */
package com.galnovo.maintenance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.galnovo.object.MaintItem;
import com.galnovo.object.VehicleMaintInfo;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class Maintenance_Screen extends AppCompatActivity
		implements SwipeRefreshLayout.OnRefreshListener{
	
	/**
	 * The activity itself, used inside anonymous listeners where `this` would be the listener.
	 */
	AppCompatActivity me;
	MyAdapter ad;
	FrameLayout parentLayout;
	ListView scans;
	/**
	 * Null until a fetch parses a reply; replaced on the fetch thread and read by getView, the
	 * FAB, the add item and the dialogs.
	 */
	VehicleMaintInfo myInfo;

	MenuItem refreshItem; 

	/**
	 * The indx of the item whose Service button was pressed, or -1 before any press; showDialog
	 * matches it against getindx().
	 */
	long selectedIndex = -1;
	/**
	 * While true, onCreateOptionsMenu replaces the refresh item with a progress view and removes
	 * its click listener.
	 */
	boolean isRefreshing;

	/**
	 * The most recently started fetch thread; the refresh menu item checks isAlive() on it before
	 * starting another.
	 */
	Thread thread;
	
	/**
	 * Selected filter: 0 all, 1 Ok, 2 Warn, 3 Due. The radio group sets it and getMaintenanceItems
	 * applies it to each new fetch.
	 */
	int filterOpt = 0;
	
	/**
	 * filterList holds the rows the adapter shows, and maintList the unfiltered result of the last
	 * fetch.
	 */
	List<MaintItem> filterList = new ArrayList<MaintItem>();
    List<MaintItem> maintList = new ArrayList<MaintItem>();

	/**
	 * False while the first confirmation dialog is open and true during the second; it decides
	 * what YES and NO do in showDialog.
	 */
	boolean shouldService = false;
	
	/**
	 * sdf parses the server's date strings and outputFormat prints them; getView uses both on the
	 * UI thread, and sdf's zone is set to GMT before each parse.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
	SimpleDateFormat outputFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
	/**
	 * Prints at most one decimal place, e.g. 12345.67 becomes "12345.7" and 12000.0 becomes
	 * "12000".
	 */
	DecimalFormat df = new DecimalFormat("#.#");
	LinearLayout emptyState;

	private SwipeRefreshLayout mListViewContainer;

	@SuppressLint("DefaultLocale")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.maint_list);
        me = this;

		// Status bar colouring needs API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
		}
        
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("Maintenance");
        }
		
		FloatingActionButton fab = findViewById(R.id.fab);
		parentLayout = findViewById(R.id.parentLayout);
		scans = findViewById(R.id.scanList);
		emptyState = findViewById(R.id.emptyState);
		
		RadioGroup rb = findViewById(R.id.radioGroup1);
		if (rb != null)
		{
			rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(RadioGroup group, int checkedId) {
			    	    
			    	// filterList is rebuilt in place, so it stays the list the adapter holds and a
			    	// notify is enough. After a failed fetch maintList is empty, so choosing a
			    	// filter then empties the rows.
			    	filterList.clear();
			    	
			    	switch (checkedId)
			    	{
			    		case R.id.rdAll:
				    		filterList.addAll(maintList);
				    		filterOpt = 0;
			    			
				    		break;
				    	
			    		case R.id.rdOk:
			    			for (MaintItem job : maintList)
			    				if (job.getstatus().contains("Ok"))
			    					filterList.add(job);
			    			
			    			filterOpt = 1;

			    			break;
			    			
			    		case R.id.rdWarn:
			    			for (MaintItem job : maintList)
			    				if (job.getstatus().contains("Warn"))
			    					filterList.add(job);
			    			
			    			filterOpt = 2;

			    			break;

			    		case R.id.rdDue:
			    			for (MaintItem job : maintList)
			    				if (job.getstatus().contains("Due"))
			    					filterList.add(job);
			    			
			    			filterOpt = 3;

			    			break;
			    			
			    		// Any unknown id falls back to showing every item.
			    		default:			    			
			    			filterOpt = 0;

				    		filterList.addAll(maintList);
			    			
				    		break;
			    	}
			    	
					ad.notifyDataSetChanged();

			    }
			});
		}
		
		mListViewContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_listView);
		SwipeRefreshLayout mListViewContainerEmpty = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_emptyView);

		// Both containers, the one around the list and the one around the empty state, start a
		// refresh, so pulling still works when no rows exist.
		onCreateSwipeToRefresh(mListViewContainer);
		onCreateSwipeToRefresh(mListViewContainerEmpty);

		if (fab != null)
		{
			fab.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(me, "Add Service", Toast.LENGTH_SHORT).show();
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		
			fab.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// Taps do nothing until a fetch has produced myInfo. The vehicle info goes
					// over as JSON, with an empty service name.
					if (myInfo != null)
					{
						Intent i = new Intent(me, Service_Item_Screen.class);
						i.putExtra("vehicleInfo", new Gson().toJson(myInfo, VehicleMaintInfo.class));
						i.putExtra("serviceName", "");
						startActivity(i);
					}
					
				}
			});
		}
		
		// The adapter is built over the filterList object itself; the context is only used to get
		// a LayoutInflater.
		ad = new MyAdapter(getBaseContext(), filterList);
		scans.setAdapter(ad);
        
        // Set before the first menu build so the refresh item shows progress while the fetch
        // started in onResume runs.
        isRefreshing = true;
	    invalidateOptionsMenu();		
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        // refresh items in another thread
    	try
		{
    		// A new fetch starts on each resume, including a return from Service_Item_Screen.
    		thread = null;
			thread = new Thread(null, new Runnable() {
				public void run() {

					// refresh screen with latest info
					getMaintenanceItems();			       
			    }
			}, "MagentoBackground");
			
			thread.start();				 
	    } 
		catch (Exception ex) 
		{			
			Log.e("SE - Error", ex.getMessage());
        }       

    	try {
			AppState.getInstance().activityResumed();
			
		} catch (Exception exc) {
			exc.printStackTrace();
		}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
	}
	
    /**
     * Every caller runs this on a new background thread, so UI changes are posted with
     * runOnUiThread.
     */
    @SuppressLint("DefaultLocale")
	private void getMaintenanceItems()
	{	
    	boolean noException = true;
		// New lists are filled here and handed over on the UI thread, so the shown lists change
		// only there. A failed fetch leaves maintList empty.
		final List<MaintItem> found = new ArrayList<MaintItem>();
		final List<MaintItem> shown = new ArrayList<MaintItem>();
		
		try {

			// The reply's first property holds either a "FAIL|" message or the vehicle info as
			// JSON.
			SoapObject objRet = WebService.InvokeMethod("getVehicleMaintenanceInfo");

	        if(objRet != null)
	        {        
	            
				String s = objRet.getProperty(0).toString();
	            
	            if(!s.startsWith("FAIL|"))
	            {

					try {

						// If decompression throws, s keeps the raw reply and parsing is still
						// tried on it.
						s = GlobalScope.decompress(s);

					} catch (Exception e) {
						e.printStackTrace();
					}

	            	// myInfo changes here on the fetch thread, before the new lists reach the UI
	            	// thread.
	            	myInfo = null;
				    myInfo = new VehicleMaintInfo();
				    
			    	Gson gson = new Gson();
			
				    myInfo = gson.fromJson(s, VehicleMaintInfo.class);
					
				    // An empty item list counts as a failed fetch, so the empty state and the
				    // toast appear even though myInfo is set.
				    if(myInfo.getmainItems().size() == 0)
				    	noException = false;
				    else
				    {
					    // calculateStatus reads myInfo's current mileage and engine time, so it
					    // must run after myInfo is assigned.
					    for(int i = 0; i <= myInfo.getmainItems().size() - 1; i++)
					    	calculateStatus(myInfo.getmainItems().get(i));

					    found.addAll(myInfo.getmainItems());
				    }
	            }
	            else
	            	noException = false;
	        }        
	        else
	        	noException = false;
		}
		catch (Exception ex){			
			noException = false;
		}

		// A null result from fromJson fails at getmainItems() and is caught, so opSuccess is false
		// in that case too.
		final boolean opSuccess = noException && myInfo != null;
		
		if (opSuccess)
		{			
			// Same matching as the radio group; any filterOpt value other than 0, 1 or 2 is
			// treated as Due.
			if (filterOpt == 0)
				shown.addAll(found);
			else if (filterOpt == 1)
			{
				for (MaintItem job : found)
					if (job.getstatus().contains("Ok"))
						shown.add(job);
			}
			else if (filterOpt == 2)
			{
				for (MaintItem job : found)
					if (job.getstatus().contains("Warn"))
						shown.add(job);
			}
			else
			{
				for (MaintItem job : found)
					if (job.getstatus().contains("Due"))
						shown.add(job);
			}
		}

		// Clears the refresh flag and rebuilds the menu, so the refresh item loses its spinner and
		// becomes clickable again. A failed fetch keeps the rows shown.
		runOnUiThread(new Runnable() {
			public void run() {
				// maintList is replaced even after a failure, so it is then empty.
				maintList = found;
				if (opSuccess)
					filterList = shown;
				ad.setList(filterList);
				ad.notifyDataSetChanged();
				
				isRefreshing = false;
				mListViewContainer.setRefreshing(false);
				me.invalidateOptionsMenu();
				
				if(!opSuccess)
				{
					Toast.makeText(me, "No maintenance items.", Toast.LENGTH_LONG).show();
					emptyState.setVisibility(View.VISIBLE);
				}
				else
				{
					if (me.getSupportActionBar() != null) {
						// On success the toolbar title becomes the vehicle's name.
						me.getSupportActionBar().setTitle(myInfo.getvehicleName());
					}
					
					emptyState.setVisibility(View.GONE);
				}
			}
		});        
	}	
	
	// status1 holds the combined status, status2 the status of the check being evaluated
	@SuppressLint("SimpleDateFormat")
	private void calculateStatus(MaintItem item)
	{
		// Statuses rank Due over Warn over Ok, and the merge below keeps the higher one. Mileage
		// example: set 10000, interval 5000, current 14950 gives a diff of 50, so Warn; at 15000
		// the diff is 0, so Due.
		String status1 = "Ok";
		String status2 = "Ok";

		if(item.getchkMileage() == true)
	    {
	    	item.setmileageDiff((item.getmileageSet() + item.getmileageInterval()) - myInfo.getmileage());
	    	
	    	if(item.getmileageDiff() <= 100)
	    	{
	    		status1 = "Warn";
	    		status2 = "Warn";
	    	}
	    	
	    	if(item.getmileageDiff() <= 0)
	    	{
	    		status1 = "Due";
	    		status2 = "Due";
	    	}
	    }
        
        if(item.getchkOPTime() == true)
	    {
	    	// The result is divided by 3600 into whole hours with truncation toward zero: 36000
	    	// left gives 10 hours, which is Warn; 3599 gives 0, which is Due; -3599 also gives 0.
	    	long time = (item.getopTimeSet() + item.getopTimeInterval()) - myInfo.getengineOT();
	    	item.setopTimeDiff(time / 3600);

	    	// status2 is set on both branches, so the mileage result in it is not carried into
	    	// this check.
	    	if(item.getopTimeDiff() <= 10)
	    		status2 = "Warn";
	    	else
	    		status2 = "Ok";
	    	
	    	if(item.getopTimeDiff() <= 0)
	    		status2 = "Due";
	    	
	    	// status1 takes status2 when status1 is Ok, or when it is Warn and status2 is Warn or
	    	// Due; a Due is never lowered.
	    	if(
	    		(status1.equals("Warn") && !status2.equals("Ok")) ||
	    		status1.equals("Ok")
	    		)
	    		status1 = status2;
	    }
        
        if(item.getchkDate() == true)
	    {
        	// If parsing fails, the date stays at the current time, so the interval is counted
        	// from now.
        	Date parsedDate = new Date();
			// This runs on the fetch thread, so it has formatters of its own: a SimpleDateFormat
			// must not be shared with getView on the UI thread.
			SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
			SimpleDateFormat outputFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
			// dateSet is read as GMT.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			try
			{
				parsedDate = sdf.parse(item.getdateSet());
		    
	        } catch (ParseException e) {
	             e.printStackTrace();
	        }
				    	
		     Calendar cal = Calendar.getInstance();
		     cal.setTime(parsedDate);
		     
		     // Any other unit adds nothing, so the next date equals the set date.
		     if(item.getdateUnits().equals("Months"))
		    	 cal.add(Calendar.MONTH, (int)item.getdateInterval());
		     else if(item.getdateUnits().equals("Days"))
		    	 cal.add(Calendar.DATE, (int)item.getdateInterval());
		     else if(item.getdateUnits().equals("Hours"))
		    	 cal.add(Calendar.HOUR_OF_DAY, (int)item.getdateInterval());
  	    	
		     Date cDate = cal.getTime();

		     // The next date is printed in the device's zone.
		     outputFormat.setTimeZone(TimeZone.getDefault());
				     
		     item.setnextDate(outputFormat.format(cDate));
		     
		     // Both branches compute the same value. Integer division truncates toward zero, so
		     // 2.9 days ahead gives 2 and 23 hours overdue gives 0, which still counts as Due
		     // below.
		     if(cDate.after(new Date()))
		     {
			     long diff = cDate.getTime() - new Date().getTime();
				 long seconds = diff / 1000;
				 long minutes = seconds / 60;
				 long hours = minutes / 60;
				 long days = hours / 24;
				 
				 item.setdateDiff(days);
		     }
		     else
		     {
				 long diff = cDate.getTime() - new Date().getTime();
				 long seconds = diff / 1000;
				 long minutes = seconds / 60;
				 long hours = minutes / 60;
				 long days = hours / 24;
				 
				 item.setdateDiff(days);
		     }

			 // Due or past due by whole days, as with miles and hours: 3 or fewer days left warn,
			 // and 0 or fewer are due.
			 if(item.getdateDiff() <= 3)
	    		status2 = "Warn";
	    	
	    	if(item.getdateDiff() <= 0)
	    		status2 = "Due";
	    	
	    	if(
		    		(status1.equals("Warn") && !status2.equals("Ok")) ||
		    		status1.equals("Ok")
		    		)
		    		status1 = status2;
	    }
        
        // The stored status is exactly "Ok", "Warn" or "Due", which the filters and getView
        // compare against.
        item.setstatus(status1);
	}	
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Location updates from the shared listener are removed on each stop; any failure is only
		// printed.
		LocationManager  manager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );

		try { manager.removeUpdates(GlobalScope.locationListener); }
		catch (Exception exc) { exc.printStackTrace(); }	
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The menu is rebuilt from scratch on each invalidateOptionsMenu. Items are taken by
	    // position in job_menu: 0 add, 1 delete, 2 refresh, 3 sort, 4 map, so that order must
	    // hold.
	    menu.clear();
	    
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.job_menu, menu);
	    
	    MenuItem addItem = menu.getItem(0);
        addItem.setVisible(false);
        
        MenuItem deleteItem = menu.getItem(1);
        addItem.setVisible(false);
	    
	    addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
            		Intent i = new Intent(me, Service_Item_Screen.class);
            		i.putExtra("vehicleInfo", new Gson().toJson(myInfo, VehicleMaintInfo.class));
            		i.putExtra("serviceName", "");
                	startActivity(i);

	            	return true;
            }
        }); 
	    
	     MenuItem mapItem = menu.getItem(4);
	     
	     mapItem.setVisible(false);
	     
	     MenuItem sortItem = menu.getItem(3);
	     
	     sortItem.setVisible(false);
	     
	     deleteItem.setVisible(false);
	     
	     refreshItem = menu.getItem(2);
	     refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem menuItem) {

	            	// The item swaps to a progress view and drops its listener, so repeated taps
	            	// cannot start more fetches.
	            	isRefreshing = true;
	            	refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
		            refreshItem.setOnMenuItemClickListener(null);
            	
	    			try
	    			{
	    			    // A fetch starts only if the previous one has ended. Otherwise the flag is
	    			    // cleared and the menu rebuilt to bring the normal item back; a null
	    			    // thread throws and the catch does the same.
	    			    if(!thread.isAlive())
	    			    {
	    			    	thread = null;

			    			thread = new Thread(null, new Runnable() {
								public void run() {

									// refresh screen with latest info
									getMaintenanceItems();

			        }
			    }, "MagentoBackground");

	        
								thread.start();

			    }
			    else
			    {
							isRefreshing = false;

							me.invalidateOptionsMenu();
            			    } 
            			}
            			catch (Exception ex) 
	    			{
	        			isRefreshing = false;

	        			me.invalidateOptionsMenu();
	        		}
	    			
	            	return true;
	            }
	        });

	     // A fetch still running when the menu is rebuilt keeps the spinner; getMaintenanceItems
	     // clears the flag and rebuilds the menu when it ends.
	     if(isRefreshing == true)
	     {
	            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
	            refreshItem.setOnMenuItemClickListener(null);
	     } 
	
	    return true;
	}
	
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
	public void onPause() {
    	super.onPause();
    	
    	try {
			AppState.getInstance().activityPaused();
			
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
    
    private void showDialog(String msg)
    {
    	// autoDismiss is off, so each branch closes the dialog in its finally block. The first
    	// call comes with shouldService false: YES sets it and reopens this dialog with the second
    	// question, while NO only resets the flag.
    	new MaterialDialog.Builder(me)
    			.content(msg)
    			.positiveText("YES")
    			.negativeText("NO")
    			.negativeColorRes(R.color.theme_color)	
    			.autoDismiss(false)
    			.onAny(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						if(action.equals(DialogAction.POSITIVE))
						{
							try 
							{
								if(shouldService)
								{
									String item = "";
									
									// If no item matches selectedIndex, the service name stays
									// empty.
									for (MaintItem job : myInfo.getmainItems())
						    			if	(job.getindx() == selectedIndex)
						    			{
						    				item = job.getitem();
						    				
						    				break;
						    			}								
									
									Intent i = new Intent(me, Service_Item_Screen.class);
									i.putExtra("vehicleInfo", new Gson().toJson(myInfo, VehicleMaintInfo.class));
									i.putExtra("serviceName", item);
									i.putExtra("maintIndex", selectedIndex);
									startActivity(i);
								}
								else
								{
									shouldService = true;
	
									showDialog("Would you like to include extra information to this service completion?");
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();							
							}
							finally
							{
								dialog.dismiss();
							}
						}										
						else if(action.equals(DialogAction.NEGATIVE))
						{
							try
							{
								if(shouldService)
								{
									// The menu shows progress from here until the refetch below
									// ends.
									isRefreshing = true;

							        me.invalidateOptionsMenu();
									        
							        try {
							            
										String json = new Gson().toJson(myInfo);
							    		// The index and the full vehicle JSON are joined by the
							    		// "±" character and set before the service call.
							    		WebService.setExtra(selectedIndex + "±" + json);
							    		
							    		// This call runs inside the dialog callback, which
							    		// MaterialDialog runs on the UI thread, so the toasts can
							    		// be shown directly.
							    		SoapObject objRet = WebService.InvokeMethod("serviceMaintenanceItem");

							            if(objRet != null)
							            {
											final String ret = objRet.getProperty(0).toString();

					            			if(ret.startsWith("FAIL|"))
		            			    			Toast.makeText(me, "Unable to service:" + ret.split("[\\|]", -1)[1], Toast.LENGTH_SHORT).show();
		            			    		else
		            			    			Toast.makeText(me, "Successfully serviced!", Toast.LENGTH_SHORT).show();
							            }	
							
									} catch (Exception e) {
							        	e.printStackTrace();
							        }
							        
								  	try
									{					    			    
								    	// A new fetch picks up the item's new status after the
								    	// service call.
								    	thread = null;

										thread = new Thread(null, new Runnable() {
											public void run() {
			
												// refresh screen with latest info
												getMaintenanceItems();
									       }
								
										}, "MagentoBackground");	        
										
										thread.start();
										
								    } 
									catch (Exception ex) 
									{			
										Log.e("SE - Error", ex.getMessage());
								    }
								}
								
								// Reset so the next Service press starts at the first stage.
								shouldService = false;
							}
							catch (Exception ex)
							{
								ex.printStackTrace();							
							}
							finally
							{
								dialog.dismiss();
							}
						}
					}
    				
    			})
    			.show();
    }
	
	/**
	 * Cached row views, stored as the row's tag.
	 */
	private class ViewHolder
	{
		TextView cardTitle = null;
		TextView cardDate = null;
		TextView cardBody = null;
		TextView cardStatus = null;
		Button cardOptions = null;
		
	}	

    public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private ViewHolder mHolder = null;
		private List<MaintItem> myList;
		
		/**
		 * Only swaps the backing list; the caller must call notifyDataSetChanged.
		 */
		public void setList(List<MaintItem> ul)
		{
			myList = ul;
		}

		public MyAdapter(Context context, List<MaintItem> arr) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myList = arr;
		}

		public int getCount() {
			return myList.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the MaintItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("DefaultLocale")
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			if(myList.size() < position || position == -1)
				return null;
			
			View rowview = convertView;

			// A recycled row reuses its holder, but its views are still looked up again below on
			// each call.
			if(rowview == null){
				mHolder = new ViewHolder();
				rowview = mInflater.inflate(R.layout.card_item_buttons,null);
				rowview.setTag(mHolder);
			}
			else{
				mHolder = (ViewHolder) rowview.getTag();
			}
			
			rowview.setVisibility(View.VISIBLE);
			
			mHolder.cardTitle = rowview.findViewById(R.id.cardTitle);
			mHolder.cardDate = rowview.findViewById(R.id.cardDate);
			mHolder.cardBody = rowview.findViewById(R.id.cardBody);
			mHolder.cardStatus = rowview.findViewById(R.id.cardStatus);
			mHolder.cardOptions = rowview.findViewById(R.id.btnCardOptions);

			MaintItem entry = myList.get(position);

			mHolder.cardTitle.setText(entry.getitem());			
			
			mHolder.cardOptions.setVisibility(View.GONE);

			String detail = "";
						
			if(entry.getchkMileage() == true)
			{
				// Computed from myInfo rather than read from mileageDiff. E.g. 10000 + 5000 -
				// 15120 = -120 gives "Past Due! Traveled an additional 120 miles"; the cast drops
				// any fraction.
				double miles = (entry.getmileageSet() + entry.getmileageInterval()) - myInfo.getmileage();

				double odoMiles;
				long humanMiles;
				String type;
				
				if(miles <= 0)
				{
					type = "Past Due!";
					odoMiles = miles * -1;
					humanMiles = (int)(odoMiles);
					detail += type + " Traveled an additional " + humanMiles + " miles";
				}
				else
				{
					type = "Due in";
					odoMiles = miles;
					humanMiles = (int)(odoMiles);	
					detail += type + " " + humanMiles + " miles";
				}
				
				detail += String.format("\nSet at %s miles", df.format(entry.getmileageSet()));
			}
			
			if(entry.getchkOPTime() == true)
			{
				double time = 0;
				long humanTime;
				long diff;
				String type;
				double calc;
				
				// opTimeDiff holds whole hours, so adding 0.5 makes 0 turn into 0.5, which casts
				// to 0 and lands in the past-due branch, while 1 gives 1.5, cast to 1, "Due in".
				time = entry.getopTimeDiff();	
				
				time += 0.5;

				if(detail.equals("") == false)
					detail += "\n";

				if((long)time <= 0)
				{

					type = "Past Due! Operated an additional";

					// The same seconds value is integral (calculateStatus stores it in a long), so
					// this division truncates to whole hours and the ±0.5 steps leave them whole.
					// E.g. -9000 gives -2, then -2.5, -2, 2, 2.5 and finally 2 hours.
					calc = (((entry.getopTimeInterval() + entry.getopTimeSet()) - myInfo.getengineOT()) / 3600);					
					calc -= 0.5;
					diff = (long)calc;
					calc = (diff * -1);					
					calc += 0.5;
					diff = (long)calc;
				}
				else
				{
					type = "Due in";
					calc = (((entry.getopTimeInterval() + entry.getopTimeSet()) - myInfo.getengineOT()) / 3600);
					calc += 0.5;
					diff = (long)calc;
				}
				
				humanTime = diff;
				
				detail += type + " " + humanTime + " hours";
				
				detail += String.format("\nSet at %s hours", df.format(entry.getopTimeSet()));
			}
			
			if(entry.getchkDate() == true)	    
            {
				if(detail.equals("") == false)
					detail += "\n";
			    
				// dateDiff comes from calculateStatus and is negative when overdue: -4 shows "Past
				// Due! 4 days late", and 0 shows "Past Due! 0 days late".
				long timeDiff = entry.getdateDiff();
				
				String type;
				
				if(timeDiff <= 0)
				{
					type = "Past Due!";
					timeDiff = timeDiff * -1;
					detail += type + " " + timeDiff + " days late";
				}
				else
				{
					type = "Due in";
					detail += type + " " + timeDiff + " days";
				}
			    
		        Date parsedDate = new Date();
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				try
				{
				    // A parse failure leaves the current time, so "Set on" then shows now.
				    parsedDate = sdf.parse(entry.getdateSet());
			    
		        } catch (ParseException e) {
		             e.printStackTrace();
		        }				    	

		        Calendar c = Calendar.getInstance();
		        c.setTime(parsedDate);	  

		        detail += String.format("\nSet on %s", outputFormat.format(parsedDate));
            }
			
			mHolder.cardBody.setText(detail);
			mHolder.cardBody.setAutoLinkMask(0);
			mHolder.cardBody.setClickable(false);
			
			String date = "";
			
			// "n/a" is shown as it is; other values are read as GMT and printed with outputFormat.
			if(entry.getlastServiced().equals("n/a"))
				date = entry.getlastServiced();
			else
			{
				Date parsedDate = new Date();
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				try
				{
				    parsedDate = sdf.parse(entry.getlastServiced());
			    
		        } catch (ParseException e) {
		             e.printStackTrace();
		        }				    	

		        Calendar c = Calendar.getInstance();
		        c.setTime(parsedDate);		              				     
				
				date = outputFormat.format(parsedDate);
			}
			
			mHolder.cardStatus.setText("Last serviced: " + date);
			
			mHolder.cardDate.setText(entry.getstatus());
			
			// Any status other than Ok or Warn is shown in red.
			if(entry.getstatus().equals("Ok"))
				mHolder.cardDate.setTextColor(Color.GREEN);
			else if(entry.getstatus().equals("Warn"))
				mHolder.cardDate.setTextColor(Color.YELLOW);
			else
				mHolder.cardDate.setTextColor(Color.RED);

			final Button leftButton = rowview.findViewById(R.id.btnLeft);
			leftButton.setVisibility(View.INVISIBLE);
							
			final Button serviceButton = rowview.findViewById(R.id.btnCenter);
			serviceButton.setText("Service");
			// The tag holds the item's indx, so the click uses the item and not the position of a
			// recycled row.
			serviceButton.setTag(Long.valueOf(entry.getindx()));	
			
			serviceButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) 
				{
					// Clearing the flag makes the dialog open at its first stage.
					shouldService = false;
					selectedIndex = (Long)arg0.getTag();
			    	showDialog("Are you sure you want to service this maintenance item?");
				}

			});

			final Button deleteButton = rowview.findViewById(R.id.btnDelete);
			deleteButton.setVisibility(View.INVISIBLE);

			final Button rightButton = rowview.findViewById(R.id.btnRight);
			rightButton.setVisibility(View.INVISIBLE);

			return rowview;
		}

	}	
	
	private void onCreateSwipeToRefresh(SwipeRefreshLayout view) {
		view.setOnRefreshListener(this);
		// All four colours in the spinner cycle are the same.
		view.setColorSchemeResources(R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow);
	}

	@Override
	public void onRefresh() {
		// The Handler is created on the UI thread, so after the 1000 ms delay the flag and menu
		// change there before a new fetch thread starts.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				try
				{
					isRefreshing = true;
					me.invalidateOptionsMenu();    				
					
					thread = null;
					
					thread = new Thread(null, new Runnable() {
						public void run() {

							getMaintenanceItems();

						}
					}, "MagentoBackground");

					thread.start();
					
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
			}
		}, 1000);
	}

}
