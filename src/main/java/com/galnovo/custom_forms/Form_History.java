package com.galnovo.custom_forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

/**
 * Lists forms already submitted, fetched from the server, plus pending forms saved locally under
 * the "custom_form_list" preferences.
 */
public class Form_History extends AppCompatActivity {

	AppCompatActivity me;
	Thread thread;
	List<Integer> formHistIndex = new ArrayList<Integer>();
	List<Map<String,String>> data = new ArrayList<>();
	List<Map<String,String>> PendingData = new ArrayList<>();
	ListView formListView;
	ListView pendingLv;
	SimpleAdapter adapter;
	SimpleAdapter PendingAdapter;
	Map<String,String> formMap = new HashMap<String,String>();
	LinearLayout pendingView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
        // Set the content view
        setContentView(R.layout.form_hist_list);
        
        me = this;
        
        //customize status bar for api 21
        Window window = this.getWindow();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }
        
        //set action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
			
			if(getSupportActionBar() != null){
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setTitle("Forms History");
			}
        
        //get pending forms
        pendingView = findViewById(R.id.PendingLayout);
        // Fills formMap first, because the pending section is shown only when it has entries.
        loadSharedPreferences();
        
        if(formMap.size() == 0) {
        	pendingView.setVisibility(View.GONE);
        }
        else {
        	pendingLv = (ListView)findViewById(R.id.lvPending);
	        // The adapter keeps a reference to PendingData. loadPendingForms refills that same
	        // list, so notifyDataSetChanged is enough to refresh it.
	        if(PendingAdapter == null) {
				// callback data (from data) to adapter (UI)
		        PendingAdapter = new SimpleAdapter(this, PendingData, android.R.layout.simple_list_item_2, new String[] {"date", "form_info" }, new int[] { android.R.id.text1, android.R.id.text2 }) {
		        	public View getView(int position, View convertview, ViewGroup parent) {
		        		View view = super.getView(position, convertview, parent);
		        		TextView text = (TextView)view.findViewById(android.R.id.text1);
		        		
		        		text.setTextColor(Color.WHITE);
		        		text.setTextSize(14);
		        		
		        		text = (TextView)view.findViewById(android.R.id.text2);
		        		text.setTextColor(Color.WHITE);
		        		
	        			return view;
		        	};
		        };
	        } 
	        
	        pendingLv.setAdapter(PendingAdapter);//callback my adapter to listview
	        
	        pendingLv.setOnItemClickListener((parent, v, position, id) -> {					
				//get job selected
		    			
				TextView dateText = (TextView)v.findViewById(android.R.id.text1);
				// The row header is the formMap key itself, after loadSharedPreferences turned "±"
				// into "\n", so it can be used directly for the lookup.
				String jobFormDetail = dateText.getText().toString();
				String formInfo = formMap.get(jobFormDetail);
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
				
					// set title
					alertDialogBuilder.setTitle("");
						
					// set dialog message
					alertDialogBuilder
						.setMessage("What would you like to do with this saved form?")
						.setPositiveButton("Send Now",(dialog, id2) -> {
							// send the saved form to the server
							WebService.setExtra(formInfo);
							
							//run stored procedure
							SoapObject newResults = WebService.InvokeMethod("saveSavedCustomForm");
							
							if(newResults != null)
							{
								// Success is detected only by the reply containing the word
								// "Successfully". Any other reply is shown to the user and the
								// form stays pending.
								String returnValue = newResults.getProperty(0).toString();
								
								//check if successful or not
								if(returnValue.contains("Successfully")) {
									GlobalScope.displayMsg(me, returnValue);
									
									//remove from pending list
									formMap.remove(jobFormDetail);
									
									// The stored set is cleared and every remaining entry is
									// rewritten, so storage matches formMap after the removal.
									SharedPreferences savedForms = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
									SharedPreferences.Editor spe = savedForms.edit();
									spe.clear();
									
									for (Map.Entry<String, String> entry : formMap.entrySet()) 
									{	
										if(entry != null){
											spe.putString(entry.getKey().replace("\n", "\u00B1"), entry.getValue());
										}
									}
									
									spe.apply();
									
									// Reloads so formMap reflects exactly what is now stored.
									loadSharedPreferences();
									
									runOnUiThread(new Runnable() {
										
										public void run() {
											loadPendingForms();
											PendingAdapter.notifyDataSetChanged();
											
											//if form is empty then hide view
											if(formMap.size() == 0) {
												pendingView.setVisibility(View.GONE);
											}
										}
									});
								}
								else {
									runOnUiThread(() -> GlobalScope.displayMsg(me, returnValue));
								}
							}
							
							dialog.cancel();
				         })
				         .setNeutralButton("Remove",(dialog, id1) -> {
							 // remove form and close
							formMap.remove(jobFormDetail);      
							    						
							// Same rewrite as the send path: clear everything, then put back each
							// entry still in formMap.
							SharedPreferences savedForms = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
							SharedPreferences.Editor spe = savedForms.edit();
							spe.clear();

							for (Map.Entry<String, String> entry : formMap.entrySet()) 
							{	
								if(entry != null){
									spe.putString(entry.getKey(), entry.getValue());
								}
							}
										
							spe.apply();
									
							loadSharedPreferences();
							
							loadPendingForms();
							PendingAdapter.notifyDataSetChanged();
							    					
							//if form is empty then hide view
							if(formMap.size() == 0) {
								pendingView.setVisibility(View.GONE);
							}
							    						
							dialog.cancel();
				         })
				         .setNegativeButton("Cancel",(dialog, id12) -> {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
				         });
							
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						// show it
						alertDialog.show();
				});
	        	
        }
        
    	// The history adapter is bound to data, which getCustomFormHist refills in place and then
    	// refreshes with notifyDataSetChanged.
    	formListView = (ListView)findViewById(R.id.formHist);
        
        if(adapter == null) {
			// callback data (from data) to adapter (UI)
	        adapter = new SimpleAdapter(this, data, android.R.layout.simple_list_item_2, new String[] {"date", "form_info" }, new int[] { android.R.id.text1, android.R.id.text2 }) {
	        	public View getView(int position, View convertview, ViewGroup parent) {
	        		View view = super.getView(position, convertview, parent);
	        		
	        			return view;
	        	};
	        };
        }
        
        pendingView.setVisibility(View.GONE);
        formListView.setAdapter(adapter);//callback my adapter to listview
	}
	
	//How to load Shared preference
	private void loadSharedPreferences()
	{
		try{
			// Cleared first, so entries removed from storage do not linger. On an exception,
			// formMap keeps whatever was loaded before the failure.
			formMap.clear();
			SharedPreferences savedForms = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
			
			Map<String,?> allEntries = savedForms.getAll();

			for (Map.Entry<String, ?> entry : allEntries.entrySet()) 
			{	
				if(entry != null && !formMap.containsKey(entry.getKey())) {
					// Stored keys use "±" where the display key has a line break. Values of any
					// stored type are turned into strings.
					formMap.put(entry.getKey().replace("±", "\n"), entry.getValue().toString());
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds PendingData in sorted key order. When formMap is empty, PendingData is left
	 * untouched, so callers hide the pending view instead.
	 */
	final void loadPendingForms() {
		
		//check if any pending form exists
		if(formMap.size() != 0) {
			PendingData.clear();
			
			List<String> dateList = new ArrayList<String>();
	        for (Map.Entry<String, String> entry : formMap.entrySet()){
	        	dateList.add(entry.getKey());
	        }
	        
	        // This is plain string order, so a key starting "10/" sorts before one starting "9/".
	        Collections.sort(dateList);
	        
			for(String key : dateList)
			{					
				String formInfo = formMap.get(key);
				// Only the part before the first "±" is shown. Inside it, "|" becomes a line break
				// and "¿" becomes ": ", so "Name¿Bob|Job¿12" displays as "Name: Bob\nJob: 12".
				String[] formParts = formInfo.split("\u00B1");
				
				String summary = formParts[0];
				
				summary = summary.replace("|", "\n");
				summary = summary.replace("\u00BF", ": ");
				
				//create map for displaying on listview via adapter
		        Map<String, String> row = new HashMap<String, String>(2);
		        row.put("date", key); //use date as header of formList
		        row.put("form_info", summary); 
		        
		        PendingData.add(row);
			}
		}
        
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            Intent upIntent = NavUtils.getParentActivityIntent(this);
	            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
	                // This activity is NOT part of this app's task, so create a new task
	                // when navigating up, with a synthesized back stack.
	                TaskStackBuilder.create(this)
	                        // Add all of this activity's parents to the back stack
	                        .addNextIntentWithParentStack(upIntent)
	                        // Navigate up to the closest parent
	                        .startActivities();
	            } else {
	                // This activity is part of this app's task, so simply
	                // navigate up to the logical parent activity.
	                NavUtils.navigateUpTo(this, upIntent);
	            }
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onBackPressed()
    {
        this.finish();
    }
	
	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    
	    try{
     		AppState.getInstance().activityResumed();
     		
     		thread=null;
     		
     		// A new thread is started on every resume. The earlier one is only dereferenced, not
     		// interrupted.
     		this.thread = new Thread(null, new Runnable()
     		{	public void run() {
     			getCustomFormHist();
     		}
     		}, "MagentoBackground");
      
      		this.thread.start();
     		
     	} 
      	catch(Exception e){
      		e.printStackTrace();
      	}
	    
	}
	
	/**
	 * Runs on a background thread. Records are split on "±" and fields on "¿": [0] form name, [1]
	 * integer index, [2] job ID ("-1" for none), [3] form type ("NULL" or empty is skipped), [4]
	 * GMT time, [5] "|"-separated field names, [6] "|"-separated values. The rows are built in a
	 * copy of data, which is handed to data, the list the adapter shows, on the UI thread.
	 */
	private void getCustomFormHist() {
		final List<Map<String,String>> rows = new ArrayList<>(data);

		//call soapobject to retrieve custom form history from server
		final SoapObject formResults = WebService.InvokeMethod("getCustomFormsHist");

		// get results
		if(formResults != null)
		{	
			try {	
				// An empty SOAP result prints as "anyType{}". In that case no rows are built and
				// data keeps its previous contents.
				if(!formResults.toString().equals("anyType{}")) { //check if results is empty
					String result = formResults.getProperty(0).toString();
					
					//check if it was successful or not
					if(result.startsWith("FAIL")) {
						rows.clear();//clear list
						
						runOnUiThread(new Runnable(){
			        		
			        		public void run(){
			        			GlobalScope.displayMsg(me, "Unable to retrieve custom form history.");
			        		}
			        	});
					}
					else {
						rows.clear();//clear list
						formHistIndex.clear();
						
						String[] formResultParts = result.split("±"); //split form history
						
						String[] dataParts;
						String date;
						String formText = "";
						
						//populate data of item
						for(String formResultPart : formResultParts){
							
							dataParts = formResultPart.split("\u00BF");
						
							// A non-numeric index or fewer than seven fields throws to the outer
							// catch. The error message is shown, and the rows built so far are
							// kept.
							formHistIndex.add(Integer.parseInt(dataParts[1])); //add related index
							
							formText = "Form Name: " + dataParts[0]; 
							
							if(!dataParts[2].equals("-1")) { //-1 means no job ID
								formText += "\nJob ID: " + dataParts[2]; 
							}
							
							if(!dataParts[3].equals("NULL") && !dataParts[3].equals("")) { //check related type, if available
								formText += "\nForm Type: " + dataParts[3]; 
							}						
							
							//get date
							date =  dataParts[4];
					        
							// Seconds are dropped and the time is moved to the device zone. For
							// example, 2:07:09 PM GMT shows as 9:07 AM at UTC-5.
							SimpleDateFormat inputFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
							SimpleDateFormat outputFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
							
							//adjust date from gmt to local time
							inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							
							Date newDate;
							
							try {
								newDate = inputFormat.parse(date);
							} catch (ParseException e) {
								e.printStackTrace();
								// An unparsable time falls back to the current moment rather than
								// skipping the row.
								newDate = new Date();
							}
							
							outputFormat.setTimeZone(TimeZone.getDefault());
							date = outputFormat.format(newDate);
							
							//get custom field names
							String[] keyList = dataParts[5].split("[\\|]");

							//get custom field values
							String[] valList = dataParts[6].split("[\\|]");

							//append field names and values
							try{
								// String.split drops trailing empty strings, so valList can be
								// shorter than keyList. When it is, the leftover names are lost,
								// but the row is still added.
								for(int i=0;i<keyList.length;i++)
								{
									formText += "\n" + keyList[i] + ": ";
									
									if(!valList[i].equals("NULL")) {
										formText += valList[i];
									}
								}
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
							
							//create map for displaying on listview via adapter
					        Map<String, String> row = new HashMap<String, String>(2);
					        row.put("date", date); //use date as header of formList
					        row.put("form_info", formText); 
					        
					        rows.add(row);
						}
					}
				}			
			}
			catch(Exception e) {
				//display error message
				runOnUiThread(new Runnable(){
	        		
	        		public void run(){
	        			GlobalScope.displayMsg(me, "Unable to retrieve custom form history.");
	        		}
	        	});
			}
			
			runOnUiThread(new Runnable() {
	        	
	        	public void run() {
	        		data.clear();
	        		data.addAll(rows);
	        		// Pending rows are rebuilt only after a non-null server reply.
	        		loadPendingForms();
	        		if(data.size() == 0) {
	        			GlobalScope.displayMsg(me, "There are no custom forms previously submitted");
	        		}
	        		
	        		adapter.notifyDataSetChanged();
	        		// PendingAdapter stays null when no pending forms existed in onCreate.
	        		if(PendingAdapter != null) {
	        			PendingAdapter.notifyDataSetChanged();
	        		}
	        	}
	        });
		}

	}
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first
	    try{
     		AppState.getInstance().activityPaused();
     	} 
      	catch(Exception e){
      		e.printStackTrace();
      	}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Finishing on stop means returning to this screen re-creates it and fetches the history
		// again.
		this.finish();
	}
}
