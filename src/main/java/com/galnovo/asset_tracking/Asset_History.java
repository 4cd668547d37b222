/*
 * Shows the scan records stored under "my_scans" as cards, newest first, and lets the user select
 * rows, delete them, send unsent ones to the web service, or cycle a filter between offline-only,
 * online-only and all scans. Each record is one string of "±"-separated fields. scanList holds the
 * full set and is what gets saved, while the adapter's array may be a filtered copy, so selected
 * rows are matched back to scanList by their text. Row highlighting is tracked in selectedViews,
 * separately from the ListView's own checked state. After a delete or a send the full list is
 * shown again and filterMode returns to "All".
 */
package com.galnovo.asset_tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galnovo.object.AssetInfo;
import com.galnovo.object.scanEvent;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class Asset_History extends AppCompatActivity {
	 
	
	ListView scans;
	/**
	 * Full set of stored records in display order (newest first); the filtered arrays handed to
	 * the adapter are built from it, and it is the array written back to storage.
	 */
	String[] scanList;
	Button delete;
	Button send;
	Button filter;
    MyAdapter ad;
	/**
	 * Activity reference used inside the listeners and the adapter, where "this" would be the
	 * anonymous class.
	 */
	AppCompatActivity me;
	String filterMode = "All";  //all scans, only online and only offline
	/**
	 * Positions of rows drawn highlighted by getView; toggled on each row click and cleared after
	 * a delete.
	 */
	List<Integer> selectedViews = new ArrayList<Integer>();
	HashMap<String,List<String>> myMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scan_list);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		me = this;
		
		// colour the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        } 
		
		if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);			
            getSupportActionBar().setTitle("Scan History");            
        }
		
		myMap = new HashMap<String,List<String>>();
		
		scanList = GlobalScope.loadArray("my_scans",this);
		List<String> list = Arrays.asList(scanList);
		// newest scans first
		Collections.reverse(list);		
		scanList = list.toArray(new String[0]);
		scans = (ListView)findViewById(R.id.scanList);
		delete = (Button)findViewById(R.id.buttDelete);
		send = (Button)findViewById(R.id.buttSend);        
		// Until a filter or a delete replaces it, the adapter holds the same array object as
		// scanList.
		ad = new MyAdapter(getBaseContext(),scanList);		
        scans.setAdapter(ad);
        
       
        scans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        				
                // The ListView updates its checked state before calling this listener, so the
                // count already includes this click; Delete and Send stay visible only while at
                // least one row is checked.
                if(scans.getCheckedItemCount()>0){
                	delete.setVisibility(View.VISIBLE);
                	send.setVisibility(View.VISIBLE);
                }else{
                	delete.setVisibility(View.INVISIBLE);
                	send.setVisibility(View.INVISIBLE);
                }
                
                // Integer.valueOf makes remove drop the matching value; remove(int) would instead
                // remove the element at that index.
                if(selectedViews.contains(position)){
                	selectedViews.remove(Integer.valueOf(position));
                	
                }else{
                	selectedViews.add(position);
                	
                }          
                
                // Redraws the rows so the highlight change from selectedViews shows at once.
                ad.notifyDataSetChanged();
            }
		});
        
       delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
							 			 
				  // The title ends in " scan?" only when exactly one row is checked, otherwise "
				  // scans?".
				  String title = " scans?";
				 if(scans.getCheckedItemCount()==1){
					 title= " scan?";
				 }
				 
				// With autoDismiss(false) the dialog stays open after a button press, so both
				// branches below call dismiss themselves.
				MaterialDialog.Builder mb = new MaterialDialog.Builder(me).title(title)
				.positiveText("DELETE").negativeColorRes(R.color.red)
				.negativeText("CANCEL").autoDismiss(false)
	            .onAny(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						 
						if (which.equals(DialogAction.POSITIVE))  {
							try{
							SparseBooleanArray checked = scans.getCheckedItemPositions();
						    int size = checked.size(); // number of name-value pairs in the array
						    for (int i = 0; i < size; i++) {
						        int key = Arrays.asList(scanList).indexOf(ad.myList[checked.keyAt(i)]);
						        boolean value = checked.valueAt(i);
						        // A checked position indexes the list the adapter shows, which may be
						        // a filtered copy, so each chosen entry is found in scanList by its
						        // text. It is blanked first, and the pass below removes every empty
						        // string, so the remaining entries keep their order.
						        if (value) 						           
						           scanList[key] =  "";
						    }
						    						    
						    List<String> list = new ArrayList<String>();
						    for(String item : scanList){
						    	if(!item.equals("")){
						    		 list.add(item);
						    	}
						    }
						    
						    // Copies the kept entries into a new array, which becomes scanList and
						    // is saved under the same key onCreate reads.
						    String[] remaining = new String[list.size()];
						    for(int ix = 0;ix<list.size();ix++){
						    	remaining[ix] = list.get(ix);
						    }
						    scanList = remaining;						   
						    GlobalScope.saveArray(scanList, "my_scans",me);
						    list.clear();											    
						    // Positions shift once entries are removed, so the stored highlight
						    // positions and the list's checked positions no longer match any row
						    // and are dropped.
						    selectedViews.clear();
						    scans.clearChoices();
						   // Any active filter is dropped: the full list is shown and filterMode
						   // goes back to "All".
						   ad.setList(scanList);
						   ad.notifyDataSetChanged();
						   filterMode = "All";
						    
							}catch(Exception ex){
								// A failure part way through is only printed; the dialog is still
								// dismissed below.
								ex.printStackTrace();
							}
							dialog.dismiss();
						}else if (which.equals(DialogAction.NEGATIVE)){
							dialog.dismiss();
						}
								
					}
				});
				
					mb.show();	
				}
			});
       
        send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sending needs a data connection, so offline mode only shows an error dialog.
				if(GlobalScope.offlineMode){
					MaterialDialog.Builder mb = new MaterialDialog.Builder(me)
					.title("No Network Error")
					.content("Cannot send scans without a valid data connection")
					.positiveText("OK");
					mb.show();
				}else{
				try{
					// totalScans counts checked entries not yet marked sent, and savedScans adds
					// each sendScan result (0 or 1); for example, three checked entries, one
					// already sent and one of the other two accepted, report "Successfully sent 1
					// out of 2".
					int totalScans = 0;
					int savedScans = 0;
				    SparseBooleanArray checked = scans.getCheckedItemPositions();
				    int size = checked.size(); // number of name-value pairs in the array
				    for (int i = 0; i < size; i++) {
				        // The checked position indexes the list shown, which may be filtered; the
				        // entry is found in scanList by its text.
				        int key = Arrays.asList(scanList).indexOf(ad.myList[checked.keyAt(i)]);
				        boolean value = checked.valueAt(i);
				        if (value) {
				        	// Entries already containing "±sent" are skipped and not counted.
				        	if(!scanList[key].contains("±sent")){
				        		totalScans++;
				        		 int ans = sendScan(scanList[key]);
				                 savedScans = savedScans + ans;
				                 if(ans == 1){
				                	// scanTime±scanID±scanLat±scanLon±address±scanStatus±mode±scanAction±username
				                	 scanList[key] = 	scanList[key].replace("±saved", "±sent"); //record our scans become sent scans                    					 	                 	                    					    
				                 	 // An 8-field entry (saved without a username) gets the
				                 	 // username as a 9th field. getView shows a 9-field entry
				                 	 // as "action by username".
				                 	 if(scanList[key].split("±").length == 8)
				                 	 	scanList[key] = 	scanList[key]+ "±"+ GlobalScope.userInfo.username;
				                 }
				                 
				        	}
				        } 
				    }
				    
				    // The updated marks and usernames are stored, then the full list replaces any
				    // filtered view.
				    GlobalScope.saveArray(scanList, "my_scans",me);	
				    ad.setList(scanList);
				    ad.notifyDataSetChanged();
				    filterMode = "All";
				    				    
					MaterialDialog.Builder mb = new MaterialDialog.Builder(me)
					.title("Status")
					.content("Successfully sent " +savedScans + " out of "+totalScans +" scan(s)")
					.positiveText("OK");
					mb.show();
					ad.notifyDataSetChanged();
				
	            }catch(Exception ex){
	            	ex.printStackTrace();
	            }
				}
				
			}
		});
        
     filter = (Button)findViewById(R.id.buttFilter);
     filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 
				try{
					
					// Each press moves to the next view: All shows offline scans and sets the
					// button to "Show Online", Offline shows online scans with "Show All", and
					// Online, or any other value, shows everything with "Show Offline".
					switch(filterMode){
					case "All":
						filter.setText("Show Online");
						List<String> offline = new ArrayList<String>();
						for(String item : scanList){
							// Matching is by substring, so any entry containing "±offline"
							// anywhere is kept.
							if(item.contains("±offline")){
								offline.add(item);
							}		
						}
					    
					    String[] offlineScans = new String[offline.size()];
					    for(int ix = 0;ix<offline.size();ix++){
					    	offlineScans[ix] = offline.get(ix);
					    }
					  
					    // Row positions now index this filtered array, which is why delete and
					    // send look entries up in scanList by text.
					    ad.setList(offlineScans);
						ad.notifyDataSetChanged();
						offline.clear();
						filterMode = "Offline";
						
						break;
						
					case "Online":
					default:
						filter.setText("Show Offline");
						ad.setList(scanList);
					    ad.notifyDataSetChanged();
					    filterMode = "All";
						
						break;
						
					case "Offline":
						filter.setText("Show All");
						List<String> online = new ArrayList<String>();
						for(String item : scanList){
							if(item.contains("±online")){
								online.add(item);
							}		
						}					   
					    
					    String[] onlineScans = new String[online.size()];
					    for(int ix = 0;ix<online.size();ix++){
					    	onlineScans[ix] = online.get(ix);
					    }
					    
					    ad.setList(onlineScans);
						ad.notifyDataSetChanged();
						online.clear();
						filterMode = "Online";
						
						
						break;
					
					}
									
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
			}
		});
     
     
	} //END ONCREATE

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
    	switch (item.getItemId()) {
	        case android.R.id.home:
	            // The toolbar's up arrow just closes this activity.
	            me.finish();
	            return true;
    	}
    
    	return super.onOptionsItemSelected(item);
    }
	
	
	 /**
	  * The fields are split on "±". Fields 0-3 must be time, ID, latitude and longitude, and field
	  * 7, when present, is the action sent with the scan. A non-numeric latitude or longitude
	  * throws NumberFormatException to the caller.
	  */
	 public static int sendScan(String scan){
	     //scanTime±scanID±scanLat±scanLon±...
		 String [] values = scan.split("±");
	 	 // Builds the event for a single record: the scanned ID serves as both the scan ID and the
	 	 // asset ID, the driver comes from the logged-in user, and notes is always "offline".
	 	 scanEvent myScan = new scanEvent();
	     myScan.scanTime = values[0];
	     myScan.scanID =values[1];
		 myScan.scanLat = Double.parseDouble(values[2]);
		 myScan.scanLon = Double.parseDouble(values[3]);
		 myScan.driverID = GlobalScope.userInfo.driverID;
		 myScan.myAsset = new AssetInfo();
		 myScan.myAsset.setassetID(values[1]);
		 myScan.notes = "offline";
		 // Only records with an 8th field carry an action.
		 if (values.length > 7) myScan.scanAction = values[7];
		
		 // The event is placed at index 0 of the shared GlobalScope.myScans list, which is created
		 // when null, has its first element replaced when present, or gets the event added when
		 // empty; the web call below takes no scan argument.
		 if(GlobalScope.myScans == null){
			 GlobalScope.myScans = new ArrayList<scanEvent>();
			 GlobalScope.myScans.add(myScan);
		 }else{
			 if(GlobalScope.myScans.size() > 0){
			 	GlobalScope.myScans.set(0, myScan);  
			 }else{
				 GlobalScope.myScans.add(myScan);
			 }
		 }
    	
	   SoapObject result = WebService.InvokeMethod("saveAssetAction");
  	   
	   // A null result, or a first property whose text contains "Error", counts as a failure and
	   // returns 0; anything else returns 1.
	   if(result != null){
      String assetData = result.getProperty(0).toString();
      if (assetData.contains("Error"))
        return 0;
      else
        return 1;
	   }else{ 
		   return 0; 
	   
	   }
	}
	
	 /**
	  * Adapter over an array of record strings; getItem and getItemId both return the position, so
	  * the record text is read from myList directly by callers.
	  */
	 public class MyAdapter extends BaseAdapter {
        
        
        private String[] myList;
        private LayoutInflater mInflater = null;        
        private ViewHolder mHolder = null;
        
        public MyAdapter(Context c,String[] arr){
        	mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.myList = arr;
        }
        @Override
        public int getCount() {
            return myList.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Only swaps the array; callers must call notifyDataSetChanged for the rows to refresh.
         */
        public void setList(String[] list){
        	myList =list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // A new row view gets a fresh holder stored as its tag, and a recycled one reuses its
            // tag; the child views are looked up again on every call.
            if (convertView == null) {
            	mHolder = new ViewHolder();
            	convertView = mInflater.inflate(R.layout.row, null);            	
                convertView.setTag(mHolder);
            }else{
            	mHolder = (ViewHolder)convertView.getTag();
            }
            	
            mHolder.myCard = (CardView)convertView.findViewById(R.id.card_view);    	                                  
            // Highlighting follows selectedViews positions, which refer to the rows currently
            // shown.
            if(selectedViews.contains(position)  ){
            	mHolder.myCard.setCardBackgroundColor(ContextCompat.getColor(me,R.color.fog));
            }else{
            	mHolder.myCard.setCardBackgroundColor(ContextCompat.getColor(me,R.color.card_background));
            }
           
            mHolder.scanDate = (TextView)convertView.findViewById(R.id.rowDate);
            mHolder.scanAsset = (TextView)convertView.findViewById(R.id.rowAsset);
            mHolder.scanAddress = (TextView)convertView.findViewById(R.id.rowAddress);                
            mHolder.scanStatus = (TextView)convertView.findViewById(R.id.rowStatus);
            mHolder.scanMode = (TextView)convertView.findViewById(R.id.rowScanMode);
            mHolder.scanAction = (TextView)convertView.findViewById(R.id.rowAction);
            //scanTime±scanID±scanLat±scanLon±address±scanStatus±mode[±scanAction[±username]]
             String[] item = myList[position].split("±");
          
           // Scan History when built with location
            if(item.length > 3){  
            	String scanTime = "";
            	// The stored time is parsed as GMT and then formatted in the device's zone; for
            	// example "03:00 PM" stored in GMT shows as "10:00 AM" in a zone five hours
            	// behind.
            	SimpleDateFormat sd =  new SimpleDateFormat("MM/dd/yyyy hh:mm aaa", Locale.US); 
                           sd.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date currDate = null;
            	try {
					currDate = sd.parse(item[0]);
				} catch (ParseException e) {
					
					e.printStackTrace();
				}
            	
                // show the stored GMT time in the local time zone
                sd.setTimeZone(TimeZone.getDefault());
                scanTime = sd.format(currDate);
               
                                   
                
                mHolder.scanDate.setText(scanTime);
                mHolder.scanAsset.setText("Scanned ID: " +item[1]);
                // Fields 4 to 6 are the address, scan status and scan mode.
                mHolder.scanAddress.setText(item[4]);//item[4] = Address String                
            	mHolder.scanStatus.setText("Scan Status: "+item[5]);
            	String scanMode = item[6];
            	mHolder.scanMode.setText("Scan Mode: "+scanMode);	
            	 // Mode text is red for "offline" and green for any other value.
            	 if(scanMode.equals("offline")) mHolder.scanMode.setTextColor(ContextCompat.getColor(me, android.R.color.holo_red_light));
                 else mHolder.scanMode.setTextColor(ContextCompat.getColor(me, android.R.color.holo_green_light));
                // sent scans carry the action and, once sent, the username of the sender
                if(item.length > 7){ 
                	// Nine fields show "action by username", eight show just the action, and fewer
                	// leave the action text empty.
                	if(item.length == 9){
                		mHolder.scanAction.setText(item[7] + " by "+item[8]);
                	}else{
                		mHolder.scanAction.setText(item[7]);
                	}
                	
                }else{
                	mHolder.scanAction.setText("");
                }
                
            }
            return convertView;
        }
        
        /**
         * Holds the row's child views.
         */
        private final class ViewHolder {

        	 TextView scanDate;
        	 TextView scanAsset;
        	 TextView scanAddress;
        	 TextView scanStatus;
        	 TextView scanMode;
        	 TextView scanAction;
        	 CardView myCard;

            ViewHolder() {
            	scanDate = null;
            	scanAsset = null;
            	scanAddress = null;
            	scanStatus = null;
            	scanMode = null;
            	scanAction = null;
            	myCard = null;
            }
        }

    }
	 
	 
	
	@Override
	 public void onBackPressed() {
        // In offline mode, going back opens Lookup_Activity before this activity closes; otherwise
        // it simply closes.
        if(GlobalScope.offlineMode){
    		startActivity(new Intent(me,com.galnovo.asset_tracking.Lookup_Activity.class));
    		finish();
    	}else{
    		finish();    		
    	} 
	 
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 try {
			       // Tells the AppState singleton this activity is in the foreground; any
			       // exception is only printed.
			       AppState.getInstance().activityResumed();
		          } catch (Exception e) {
		         	 e.printStackTrace();
		           }
		 }

		 @Override
		 public void onPause() {
			 super.onPause();
			 try {
			      // Matches onResume, reporting to AppState that the activity has left the
			      // foreground.
			      AppState.getInstance().activityPaused();
		         } catch (Exception e) {
		      	     e.printStackTrace();
		          }
		 }

     
	     @Override
	     public void onStop() {
	        // Adds nothing beyond the default stop handling.
	        super.onStop();
	        
	     }

}
