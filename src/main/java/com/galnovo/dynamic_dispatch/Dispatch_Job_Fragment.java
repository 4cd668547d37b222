/*
 * Lists the work items of type "W" from the shared garminDataList as cards in a swipe-to-refresh
 * list. An All/Completed/Incomplete radio group filters them, and they are ordered by message ID,
 * ascending or reversed according to a saved preference. callJobData reloads the shared list from
 * the getGarminData2 web call. It is started when the view is created, on resume when
 * GlobalScope.REFRESH_FRAG is set, from the refresh menu item, from a swipe, and by a broadcast.
 * Card buttons go through doOption to start navigation, delete a job or change its status, asking
 * for an odometer reading first when the server requires one. Pictures and signatures come back
 * through onActivityResult and are uploaded by convertBitmapToString. The fields jobList,
 * filterList, filterOpt, GLOBAL_SELECTED and attachItem carry state between these steps.
 */
package com.galnovo.dynamic_dispatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.galnovo.background.UpdateDB;
import com.galnovo.custom_forms.Custom_Form;
import com.galnovo.geofence_api.GeofenceManager;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.Map_Screen;
import insight.streeteagle.utility.R;

import static insight.streeteagle.utility.GlobalScope.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

/**
 * Implements OnRefreshListener so that both swipe containers built in onCreateView can hand their
 * pull gesture to onRefresh.
 */
public class Dispatch_Job_Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "Job Screen";
	
	View view;
	AppCompatActivity me;
	ListView scans;
	
	/**
	 * Job that the next picture or signature upload belongs to. It is set by the Add menu and by
	 * the Go action, and cleared on the UI thread once convertBitmapToString has a server answer.
	 */
	GarminData attachItem;

	/**
	 * Delete icon of the card tapped last; the confirm dialog reads its tag later to find the
	 * filterList position, because the callback fires after the click has returned.
	 */
	View deleteView;
	/**
	 * Adapter whose backing list is the filterList object itself, so rebuilding filterList and
	 * calling notifyDataSetChanged is how every path redraws the cards.
	 */
	MyAdapter ad;
	
	/**
	 * Registered on the host activity in onCreateView and unregistered in onDestroyView; the two
	 * calls must stay paired.
	 */
	private NotificationReceiver jobNotificationReceiver;
	
	private SwipeRefreshLayout mListViewContainer;
	
	/**
	 * Most recent worker thread; autoRefresh and onRefresh start a new load only when this one is
	 * no longer alive.
	 */
	Thread thread;
	/**
	 * While true, onCreateOptionsMenu shows an indeterminate progress view in place of the refresh
	 * item and removes its click listener.
	 */
	boolean isRefreshing;
	
	/**
	 * Assigned only in onCreateOptionsMenu from the menu's third item, and later used by the
	 * refresh paths to show progress.
	 */
	MenuItem refreshItem;
	
	/**
	 * Job whose card button was tapped last. doOption, showAddMenu and jobNotesInput compare its
	 * message ID with the item at the position they get; when the IDs differ they act on this job
	 * instead and set their isRefresh flag.
	 */
	private GarminData GLOBAL_SELECTED;
	
	/**
	 * Shown when a load finds no jobs and hidden after a load that found some.
	 */
	LinearLayout emptyState;
	
	/**
	 * All type "W" items in the current order, by message ID or reversed. filterList holds the
	 * same objects, restricted by filterOpt.
	 */
	List<GarminData> jobList = new ArrayList<>();
	List<GarminData> filterList = new ArrayList<>();
	
	/**
	 * 0 shows all jobs, 1 shows completed jobs and 2 shows incomplete jobs. Each rebuild of
	 * filterList or found branches on it, so a new value takes effect at the next rebuild.
	 */
	int filterOpt = 0;
	/**
	 * Status title picked in showMenu; the odometer branch of option 3 sends it to
	 * updateWorkStatus and writes it into the job.
	 */
	private String updateStatus;

	/**
	 * Temporary camera file; it is deleted and reset to null only after attachDataToJob reports
	 * success.
	 */
	File attachmentFile = null;
	
	/**
	 * Mirror of the "job_screen_newestfirst" preference; true means jobList is kept in descending
	 * message-ID order.
	 */
	boolean newestFirst = false;
	
	/**
	 * Re-entry guard for doOption, set when an option starts and cleared in its finally block.
	 */
	boolean isDoingOption = false;

	public static Dispatch_Job_Fragment newInstance() {
		return new Dispatch_Job_Fragment();
	}

	/**
	 * Inflates the card list, registers the broadcast receiver, and shows the cached jobs from
	 * garminDataList at once. It then starts callJobData to replace them with fresh server data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dispatch_job_fragment, container, false);

		// The host is cast to AppCompatActivity here and to DrawerActivity below, so the fragment
		// can only be hosted by an activity of that type.
		me = (AppCompatActivity) getActivity();

		setHasOptionsMenu(true);

		newestFirst = false;

		try {
			// A failed preference read is logged and the order stays ascending.
			newestFirst = mApplication.myPrefs().getBoolean("job_screen_newestfirst", false);
		} catch (Exception e) {
			Log.e("UTILITY-APP", e.getMessage());
		}

		// Set up broadcast receiver
		jobNotificationReceiver = new NotificationReceiver();
		// Any broadcast with this action and the default category reaches NotificationReceiver,
		// which triggers a reload.
		IntentFilter filter = new IntentFilter("mysay.intent.extra.SEND_ACTION");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		me.registerReceiver(jobNotificationReceiver, filter);
		
		((DrawerActivity)me).navSpinner.setVisibility(View.GONE);
		if (me.getSupportActionBar() != null) {
			me.getSupportActionBar().setDisplayShowTitleEnabled(true);
			me.getSupportActionBar().setTitle(getString(R.string.jobs_label));
		}
		
		// One second after view creation, a pending defaultAction of "map" opens Map_Screen with
		// choice 1. The value is then reset to empty so the jump happens only once.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				switch (defaultAction) {
					case "map":
						Intent nav_intent = new Intent(me, Map_Screen.class);
						nav_intent.putExtra("choice", 1);
						nav_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(nav_intent);
						break;
				}

				defaultAction = "";
			}
		}, 1000);
		
		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(me, "Add Job", Toast.LENGTH_SHORT).show();
				// The long press only shows a hint toast and returns false, so the event is not
				// consumed.
				return false;
			}
		});
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the flag before the form opens makes onResume reload the jobs when the
				// user comes back from it.
				GlobalScope.REFRESH_FRAG = true;
				Intent nav_intent = new Intent(me, NewJobForm.class);
				me.startActivity(nav_intent);
			}
		});
		
		scans = (ListView)view.findViewById(R.id.scanList);
		
		emptyState = (LinearLayout)view.findViewById(R.id.emptyState);
		
		RadioGroup rdoGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
		// Rebuilds filterList from jobList each time another filter button is checked and records
		// the choice in filterOpt, so refreshes and re-sorting apply the same filter.
		rdoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		    		try {
			    		filterList.clear();
			    		// Iterates a snapshot array instead of jobList itself.
			    		GarminData[] tempArray = jobList.toArray(new GarminData[jobList.size()]);

			            switch(checkedId) {
			                case R.id.rdAll:
			                	filterList.addAll(jobList);
			                	filterOpt = 0;
			                    // All
			                    break;
			                case R.id.rdCompleted:
			                	for(GarminData value : tempArray){
			                		boolean isCompleted = false;
			                		
			                		// A job counts as completed when its status contains
			                		// "Completed" or equals, ignoring case, any entry of
			                		// jobStatus. For example, if jobStatus held "Closed", a job
			                		// with status "closed" would appear under Completed.
			                		if(value.getjobStatus().contains("Completed")) {
			                			isCompleted = true;
			                		} else {
			                			for (String val : jobStatus) {
				                			if(value.getjobStatus().equalsIgnoreCase(val)) {
				                				isCompleted = true;
				                			}
				                		}
			                		}

			                		if(isCompleted) filterList.add(value);
				                }
			                	
			                	filterOpt = 1;
			                    // Completed
			                    break;
			                case R.id.rdIncomplete:

			                	for(GarminData value : tempArray){
			                		boolean isIncompleted = false;
			                		
			                		// The incomplete rule is the exact negation of the completed
			                		// rule: the status lacks "Completed" and matches no jobStatus
			                		// entry. Each job therefore appears under exactly one of the
			                		// two filters.
			                		if(!value.getjobStatus().contains("Completed")) {
			                		
				                		for (String val : jobStatus) {
				                			if(value.getjobStatus().equalsIgnoreCase(val)) {
				                				isIncompleted = true;
				                			}
				                		}
				                		
				                		if(!isIncompleted) filterList.add(value); 
			                		}
				                }

			                	filterOpt = 2;
			                    // Incomplete
			                    break;
			                default:
			                	filterOpt = 0;
			                	filterList.addAll(jobList);
			                	// All	
			                    break;
			            }
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}

	                // Runs even when the switch threw, so the list always redraws with whatever
	                // filterList holds.
	                ad.notifyDataSetChanged();
		    }
		});
		
		// Fills jobList from the cached garminDataList so cards appear before the network load
		// finishes.
		jobList.clear();
		
		for (GarminData data : garminDataList) {
			if(data.getmsgType().equals("W")) {
				jobList.add(data);
			}
		}
		
		// Orders by message ID through the difference cast to int; for IDs 9 and 5 the comparator
		// returns 4, so 5 comes first.
		Collections.sort(jobList, new Comparator<GarminData>() {

	        @Override
	        public int compare(final GarminData object1, final GarminData object2) {
	            return (int) (object1.getMessageID() - object2.getMessageID());
	        }
		});
		
		// With newestFirst set, the ascending order is reversed, so IDs 5, 9, 12 display as 12, 9,
		// 5.
		if(newestFirst) Collections.reverse(jobList);
		
		mListViewContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
		SwipeRefreshLayout mEmptyViewContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
	
		// The list container and the empty-state container share one refresh listener and the same
		// four-yellow colour scheme.
		onCreateSwipeToRefresh(mListViewContainer);
		onCreateSwipeToRefresh(mEmptyViewContainer);
		
		// Starts from the full list, which is the filterOpt 0 view.
		filterList.addAll(jobList);
		
		// The adapter receives filterList itself, not a copy; updateItems and every filter rebuild
		// change what the adapter shows.
		ad = new MyAdapter(me, filterList);
		scans.setAdapter(ad);
		
		// Turns the refresh item into a spinner until callJobData's onPostExecute clears the flag.
		isRefreshing = true;
		me.invalidateOptionsMenu();
		// Cleared here because the load started below already covers any pending refresh request.
		GlobalScope.REFRESH_FRAG = false;
		
		try {
			thread = null;
			// The thread only starts callJobData, which does the network work. If starting it
			// throws, the spinner state is reset.
			thread = new Thread(null, new Runnable() {
			    public void run() {
			    	try {
			    		new callJobData().execute();
			    	} catch (Exception ex) {
			    		isRefreshing = false;
			    		me.invalidateOptionsMenu();
			    	}
			    }
			}, "MagentoBackground");
	         
			thread.start();
		} catch (Exception e) {
			Log.e("SE - Error", e.getMessage());
		}
		
		try {
			// Paired with activityPaused in onPause.
			AppState.getInstance().activityResumed();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Undoes the registration made in onCreateView on the same activity.
        me.unregisterReceiver(jobNotificationReceiver);
    }
	
	/**
	 * Connects a container's pull gesture to onRefresh.
	 */
	private void onCreateSwipeToRefresh(SwipeRefreshLayout swipeRefreshLayout) {
	    swipeRefreshLayout.setOnRefreshListener(this);
	    swipeRefreshLayout.setColorSchemeResources(R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow);
	}
	
	/**
	 * Menu items are taken by position: item 0 is hidden, item 2 becomes the refresh item and item
	 * 3 the sort item. Reordering job_menu would shift these roles.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.job_menu, menu);
		refreshItem = menu.getItem(2);
		menu.getItem(0).setVisible(false);
        if (isRefreshing) {
        	refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
        	refreshItem.setOnMenuItemClickListener(null);
        }
        
        MenuItem sortItem = menu.getItem(3);
        
        // The sort icon shows the current order, and invalidateOptionsMenu after each toggle makes
        // it flip.
        if(newestFirst) {
        	sortItem.setIcon(ContextCompat.getDrawable(me, R.drawable.sort_descending));
        } else {
        	sortItem.setIcon(ContextCompat.getDrawable(me, R.drawable.sort_ascending));
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }
	
	/**
	 * Dispatches the action bar items. Every case, including ids that match none, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {

			case R.id.menu_refresh:
				autoRefresh();
				break;
			case R.id.menu_add:
				Intent nav_intent = new Intent(me, NewJobForm.class);
				me.startActivity(nav_intent);
				break;
			case R.id.scan_asset_map:
				Intent map_intent = new Intent(me, Map_Screen.class);
				map_intent.putExtra("choice", 1);
				map_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(map_intent);
				break;
			// Flips the order, saves it to the preference and reverses the lists in place instead
			// of sorting again.
			case R.id.menu_sort:
				// Toggle ascending / descending on every click
				newestFirst = !newestFirst;

				try {
					mApplication.myPrefs().edit().putBoolean("job_screen_newestfirst", newestFirst).apply();
					reverseList();
				} catch (Exception e) {
					e.printStackTrace();
				}

				me.invalidateOptionsMenu();
				break;
			// Confirms deleting every job. autoDismiss is off, so each button branch dismisses the
			// dialog itself.
			case R.id.menu_delete:
				new MaterialDialog.Builder(me)
				.content("Delete all jobs? (Cannot be undone)")
				.positiveText("DELETE")
				.negativeText("CANCEL")
				.negativeColorRes(R.color.theme_color)
				.autoDismiss(false)
				.onAny(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {

						if (dialogAction.equals(DialogAction.POSITIVE)) {
							
							try {
								ProgressDialog progressDialog = null;
								try {
									progressDialog = new ProgressDialog(me);
									progressDialog.setMessage ("Deleting jobs...");
									progressDialog.show ();
									
									// Hands the bulk "Deleted" change for type "W" to the UpdateDB
									// background work.
									Intent intent = new Intent(me, UpdateDB.class);
									intent.putExtra("choice", "Deleted");
									intent.putExtra("type", "W");
									UpdateDB.enqueueWork(me, intent);
									
									// After removeAll, jobList is empty, so the filter rebuild
									// below leaves filterList empty whatever filterOpt is.
									final List<GarminData> tempList = new ArrayList<>(jobList);
									jobList.removeAll(tempList);
									
									filterList.clear();
						    		GarminData[] tempArray = jobList.toArray(new GarminData[jobList.size()]);
						    		
									if(filterOpt == 0) {
					                	filterList.addAll(jobList);
					                } else if(filterOpt == 1) {
					                	for(GarminData value : tempArray){
					                		boolean isCompleted = false;

					                		if(value.getjobStatus().contains("Completed")) {
					                			isCompleted = true;
					                		} else {
					                			for(String val : jobStatus) {
						                			if(value.getjobStatus().equalsIgnoreCase(val)) {
						                				isCompleted = true;
						                			}
						                		}
					                		}
					                		
					                		if(isCompleted)  filterList.add(value);
						                }
					                } else if(filterOpt == 2) {
					                	for(GarminData value : tempArray){
					                		boolean isIncompleted = false;

					                		if(!value.getjobStatus().contains("Completed")) {
					                		
					                			for(String val : jobStatus) {
						                			if(value.getjobStatus().equalsIgnoreCase(val)) {
						                				isIncompleted = true;
						                			}
						                		}
					                		
						                		if(!isIncompleted) filterList.add(value); 
					                		}
						                }
					                }
									
									tempList.clear();

								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// The progress dialog is closed and the list redrawn whether
									// or not the steps above threw.
									if (progressDialog != null) {
										progressDialog.dismiss();
									}

									ad.notifyDataSetChanged();
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								dialog.dismiss();
							}
						} else if (dialogAction.equals(DialogAction.NEGATIVE)) {
							dialog.dismiss();
						}
						
					}
				}).show();
				break;
		}
		
	    return true;
	}
	
	/**
	 * Reloads only when REFRESH_FRAG was set, for example by the add button before NewJobForm
	 * opened, and clears the flag first so the reload is not repeated.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    
	    if (GlobalScope.REFRESH_FRAG) {
	    	GlobalScope.REFRESH_FRAG = false;

			try {
				thread = null;
				thread = new Thread(null, new Runnable() {
				    public void run() {
				    	try {
				    		new callJobData().execute();
				    	} catch (Exception ex) {
				    		isRefreshing = false;
				    		me.invalidateOptionsMenu();
				    	}
				    }
				}, "MagentoBackground");
		         
				thread.start();
			} catch (Exception e) {
				Log.e("SE - Error", e.getMessage());
			}

		    try {
				AppState.getInstance().activityResumed();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Reports the pause to AppState; failures are only printed.
	 */
	@Override
	public void onPause() {
	    super.onPause();

	    try {
			AppState.getInstance().activityPaused();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the refresh menu item. It shows the spinner, then starts a load only if the previous
	 * thread has finished. When one is still running, or any exception occurs, it resets the
	 * spinner state instead.
	 */
	private void autoRefresh() {
		isRefreshing = true;
    	refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
    	refreshItem.setOnMenuItemClickListener(null);
		
		try {
			if (!thread.isAlive()) {
				thread = null;
				thread = new Thread(null, new Runnable() {
				    public void run() {
				    	try {
				    		new callJobData().execute();
				    	} catch (Exception ex) {
				    		isRefreshing = false;
				    		me.invalidateOptionsMenu();
				    	}
				    }
				}, "MagentoBackground");
		         
				thread.start();
			} else {
				isRefreshing = false;
				me.invalidateOptionsMenu();
			}
		} catch (Exception e) {
			isRefreshing = false;
			me.invalidateOptionsMenu();
		}
	}

	/**
	 * Handles a pull on either swipe container. It waits one second, then follows the same steps
	 * as autoRefresh. The list container's indicator is stopped later by onPostExecute.
	 */
	@Override
	public void onRefresh() {
	    new Handler().postDelayed(() -> {
	    	isRefreshing = true;
	    	refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
	    	refreshItem.setOnMenuItemClickListener(null);
			
			try {
				if (!thread.isAlive()) {
					thread = null;
					thread = new Thread(null, () -> {
							try {
								new callJobData().execute();
							} catch (Exception ex) {
								isRefreshing = false;
								me.invalidateOptionsMenu();
							}
					}, "MagentoBackground");
			         
					thread.start();
				} else {
					isRefreshing = false;
					me.invalidateOptionsMenu();
				}
			} catch (Exception e) {
				isRefreshing = false;
				me.invalidateOptionsMenu();
			}
			
			me.invalidateOptionsMenu();
	    }, 1000);
	}
	
	/**
	 * Reverses jobList in place and rebuilds filterList from it with the current filterOpt rule,
	 * so the visible order and filter stay consistent. Reversing twice restores the original
	 * order.
	 */
	private void reverseList() {
		try {
			Collections.reverse(jobList);

			filterList.clear();
			GarminData[] tempArray = jobList.toArray(new GarminData[jobList.size()]);

			if (filterOpt == 0) {
				filterList.addAll(jobList);
			} else if (filterOpt == 1) {
				for (GarminData value : tempArray) {
					boolean isCompleted = false;

					if (value.getjobStatus().contains("Completed")) {
						isCompleted = true;
					} else {
						for (String val : jobStatus) {
							if (value.getjobStatus().equalsIgnoreCase(val)) {
								isCompleted = true;
							}
						}
					}

					if (isCompleted) filterList.add(value);
				}
			} else if (filterOpt == 2) {
				for (GarminData value : tempArray) {
					boolean isIncompleted = false;

					if (!value.getjobStatus().contains("Completed")) {

						for (String val : jobStatus) {
							if (value.getjobStatus().equalsIgnoreCase(val)) {
								isIncompleted = true;
							}
						}

						if (!isIncompleted) filterList.add(value);
					}
				}
			}

			ad.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs a card action chosen by OPTION: 0 starts navigation, 2 deletes, 3 applies the status in
	 * garminDataStr[1], and any other value opens the status menu. Its finally block always clears
	 * the spinner, redraws the list and releases the re-entry guard.
	 */
	private void doOption(final int OPTION, int position, View v) {
		// Returns without acting for position -1, an empty filterList, a position above the list
		// size, or while another option is still running.
		if(filterList.size() >= position) {
			if (position == -1 || filterList.isEmpty() || isDoingOption) return;

			isDoingOption = true;
		} else {
			return;
		}

		// Stays true when the status change can be sent at once. It turns false when the odometer
		// dialog takes over or the odometer check returned null.
		Boolean shouldAdd = true;
   
		try {
			GarminData myData = filterList.get(position);

			if (OPTION == 0) {
				// The odometer check is asked about the "In Transit" status. A reply starting with
				// "TRUE|" means a reading must be entered before the change is sent.
				WebService.setExtra("In Transit");
				SoapObject result2 = WebService.InvokeMethod("shouldCheckOdometer");

				if (result2 != null) {
					String odoResult = result2.getProperty(0).toString();

					if (odoResult.startsWith("TRUE|")) {
						shouldAdd = false;

						AlertDialog.Builder builder = new AlertDialog.Builder(me);
						final EditText edittext = new EditText(me);
						edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
						edittext.setSingleLine();

						// The split uses a character class so that the pipe is literal. A reply of
						// "TRUE|12345" prefills the field with "12345".
						String[] values = odoResult.split("[\\|]");
						edittext.setText(values[1]);

						FrameLayout container = new FrameLayout(me);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						// Margins of 60 pixels keep the input field off the dialog edges.
						params.leftMargin = 60;
						params.rightMargin = 60;
						edittext.setLayoutParams(params);

						builder.setMessage("");
						builder.setTitle(getString(R.string.enter_odometer));

						container.addView(edittext);
						builder.setView(container);

						// Final copy so the button listener can use the job chosen before the
						// dialog opened.
						final GarminData finalMyData = myData;
						builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String inputValue = edittext.getText().toString();

								// Only numeric input is sent. Anything else lets the dialog close
								// without changing the status.
								if (isNumeric(inputValue)) {
									WebService.setExtra(inputValue);
									WebService.InvokeMethod("saveVehicleOdometerByDriver");

									Intent intent = new Intent(me, UpdateDB.class);
									intent.putExtra("choice", "Transit");
									intent.putExtra("type", "W");
									// The message ID is put into the shared garminDataStr[0]
									// before the UpdateDB "Transit" work is enqueued.
									garminDataStr[0] = finalMyData.getMessageID() + "";
									UpdateDB.enqueueWork(me, intent);
									
									// Queues GeofenceManager work with shouldAdd true when a job
									// goes in transit.
									intent = new Intent(me, GeofenceManager.class);
									intent.putExtra("shouldAdd", true);
									GeofenceManager.enqueueWork(me, intent);

									attachItem = finalMyData;
									String coordinates = finalMyData.getlatitude() + "," + finalMyData.getlongitude();

									// Opens turn-by-turn navigation when the Maps app is
									// installed, and the web map URL for the same coordinates
									// otherwise.
									if (isGoogleMapsInstalled()) {
										Intent map_intent = new Intent(android.content.Intent.ACTION_VIEW,
												Uri.parse("google.navigation:q=" + coordinates));
										startActivity(map_intent);
									} else {
										Intent map_intent = new Intent(android.content.Intent.ACTION_VIEW,
												Uri.parse("http://maps.google.com/maps?q=" + coordinates));
										startActivity(map_intent);
									}
								}
							}
						});

						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								displayMsg(me, "Cannot change status without entering Odometer");
							}
						});

						builder.show();
					}
				} else {
					// A null odometer reply cancels the action entirely: no status change and no
					// navigation.
					shouldAdd = false;
				}

				// Direct path taken when no odometer reading is required; it repeats the steps of
				// the dialog's save button.
				if (shouldAdd) {
					Intent intent = new Intent(me, UpdateDB.class);
					intent.putExtra("choice", "Transit");
					intent.putExtra("type", "W");
					garminDataStr[0] = myData.getMessageID() + "";
					UpdateDB.enqueueWork(me, intent);
					
					intent = new Intent(me, GeofenceManager.class);
					intent.putExtra("shouldAdd", true);
					GeofenceManager.enqueueWork(me, intent);

					attachItem = myData;
					String coordinates = myData.getlatitude() + "," + myData.getlongitude();

					if (isGoogleMapsInstalled()) {
						Intent map_intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("google.navigation:q=" + coordinates));
						startActivity(map_intent);
					} else {
						Intent map_intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("http://maps.google.com/maps?q=" + coordinates));
						startActivity(map_intent);
					}
				}
			} else if (OPTION == 2) {
				// Delete. The confirm dialog set GLOBAL_SELECTED from the same tag as the
				// position. When the two IDs differ, the job in GLOBAL_SELECTED is the one deleted
				// and isRefresh marks that case.
				boolean isRefresh = false;

				// Call web service to delete from the server
				if (GLOBAL_SELECTED.getMessageID() != myData.getMessageID()) {
					isRefresh = true;
					myData = GLOBAL_SELECTED;
				}
				
				// garminDataStr[0] and garminDataStr[1] are filled with the ID and "Deleted"
				// first, because both the web call below and the shared state read them.
				garminDataStr[0] = myData.getMessageID() + "";
				garminDataStr[1] = "Deleted";

				Intent intent = new Intent(me, GeofenceManager.class);
				intent.putExtra("shouldAdd", false);
				GeofenceManager.enqueueWork(me, intent);

				// Sends the status with the current UTC time and current location.
				WebService.setExtra(garminDataStr[0], garminDataStr[1], getCurrentUTC(), currentLocation.getLatitude(), currentLocation.getLongitude());
				SoapObject result = WebService.InvokeMethod("updateWorkStatus");

				if (result != null) {
					String strResult = result.getProperty("updateWorkStatusResult").toString();

					// The toast appears for any non-null reply; the lists change only when the
					// reply text starts with "Success".
					Toast.makeText(me, "Success", Toast.LENGTH_SHORT).show();

					if (strResult.startsWith("Success")) {
						if (isRefresh) {
							// In the GLOBAL_SELECTED case, the index of the first jobList entry
							// with that message ID is removed from both filterList and jobList.
							for (int i = 0; i < jobList.size(); i++) {
								if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {
									filterList.remove(i);
									jobList.remove(i);
									break;
								}
							}
						} else {
							// Otherwise the same object is removed from the shared garminDataList
							// as well as from both local lists.
							garminDataList.remove(myData);
							filterList.remove(myData);
							jobList.remove(myData);
							ad.notifyDataSetChanged();
						}
					}
				}
			} else if (OPTION == 3) {
				// Status change requested through showMenu, which has already put the chosen title
				// in updateStatus and garminDataStr[1]. As with delete, GLOBAL_SELECTED wins when
				// its ID differs from the item at the position.
				boolean isRefresh = false;

				if(GLOBAL_SELECTED.getMessageID() != myData.getMessageID()) {
					isRefresh = true;
					myData = GLOBAL_SELECTED;
				}

				// The odometer check is asked about the chosen status, unlike the Go action, which
				// always asks about "In Transit".
				WebService.setExtra(garminDataStr[1]);
				SoapObject result2 = WebService.InvokeMethod("shouldCheckOdometer");

				if(result2 != null) {
					String odoResult = result2.getProperty(0).toString();

					if(odoResult.startsWith("TRUE|")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(me);
						final EditText edittext = new EditText(me);
						edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
						edittext.setSingleLine();

						String[] values = odoResult.split("[\\|]" );
						edittext.setText(values[1]);

						FrameLayout container = new FrameLayout(me);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						params.leftMargin = 60;
						params.rightMargin = 60;
						edittext.setLayoutParams(params);

						builder.setMessage("");
						builder.setTitle(getString(R.string.enter_odometer));

						container.addView(edittext);
						builder.setView(container);

						// Final copies capture the job and the isRefresh flag for the dialog
						// listener.
						GarminData finalMyData = myData;
						boolean finalIsRefresh = isRefresh;
						builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								String inputValue = edittext.getText().toString();

								if(isNumeric(inputValue)) {
									WebService.setExtra(inputValue);
									WebService.InvokeMethod("saveVehicleOdometerByDriver");

									garminDataStr[0] = finalMyData.getMessageID() + "";
									// The status comes from updateStatus, which showMenu set
									// together with garminDataStr[1].
									WebService.setExtra(garminDataStr[0], updateStatus, getCurrentUTC(), currentLocation.getLatitude(), currentLocation.getLongitude());
									SoapObject result = WebService.InvokeMethod("updateWorkStatus");

									if (result != null) {
										String strResult = result.getProperty("updateWorkStatusResult").toString();

										Toast.makeText(me, getString(R.string.success), Toast.LENGTH_SHORT).show();

										if (strResult.startsWith("Success")) {
											if (finalIsRefresh) {
												for (int i = 0; i < jobList.size(); i++) {
													if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {
														finalMyData.setjobStatus(updateStatus);

														// When the reply has commas, its second
														// comma-separated field becomes the job's
														// dateCreated, so a reply "Success,X" sets the date
														// text to "X".
														if (strResult.contains(",")) {
															String DATE = strResult.split(",")[1];
															finalMyData.setdateCreated(DATE);
															jobList.get(i).setdateCreated(DATE);
														}

														jobList.get(i).setjobStatus(updateStatus);
														break;
													}
												}
											} else {
												// indexOf looks for this very job object in jobList.
												// If it is not found, the loop below falls back to
												// the first entry with the same message ID.
												int finalPosition = jobList.indexOf(finalMyData);

												if (finalPosition > -1) {
													finalMyData.setjobStatus(updateStatus);

													if (strResult.contains(",")) {
														String DATE = strResult.split(",")[1];
														finalMyData.setdateCreated(DATE);
														jobList.get(finalPosition).setdateCreated(DATE);
													}

													jobList.get(finalPosition).setjobStatus(updateStatus);
													ad.notifyDataSetChanged();
												} else {
													for (int i = 0; i < jobList.size(); i++) {
														if (finalMyData.getMessageID() == jobList.get(i).getMessageID()) {
															finalMyData.setjobStatus(garminDataStr[1]);

															if (strResult.contains(",")) {
																String DATE = strResult.split(",")[1];
																finalMyData.setdateCreated(DATE);
																jobList.get(i).setdateCreated(DATE);
															}

															jobList.get(i).setjobStatus(updateStatus);
															ad.notifyDataSetChanged();
															break;
														}
													}
												}
											}
										}
									}

									// The geofence work is queued only after the save button was
									// pressed with a numeric value.
									Intent intent = new Intent(me, GeofenceManager.class);
									intent.putExtra("shouldAdd", false);
									GeofenceManager.enqueueWork(me, intent);
								}
							}
						});

						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								displayMsg(me, "Cannot change status without entering Odometer");
							}
						});

						builder.show();
						// Blocks the direct update below so that the status is sent only from the
						// dialog.
						shouldAdd = false;
					}
				} else {
					shouldAdd = false;
				}

				// Sends the status without an odometer step and updates the job's status and date
				// in jobList on a "Success" reply.
				if(shouldAdd) {
					garminDataStr[0] = myData.getMessageID() + "";
					WebService.setExtra(garminDataStr[0], garminDataStr[1], getCurrentUTC(), currentLocation.getLatitude(), currentLocation.getLongitude());
					SoapObject result = WebService.InvokeMethod("updateWorkStatus");

					if (result != null) {
						String strResult = result.getProperty("updateWorkStatusResult").toString();

						Toast.makeText(me, getString(R.string.success), Toast.LENGTH_SHORT).show();

						if (strResult.startsWith("Success")) {
							if (isRefresh) {
								for (int i = 0; i < jobList.size(); i++) {
									if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {

										myData.setjobStatus(garminDataStr[1]);

										if (strResult.contains(",")) {
											String DATE = strResult.split(",")[1];
											myData.setdateCreated(DATE);
											jobList.get(i).setdateCreated(DATE);
										}

										jobList.get(i).setjobStatus(garminDataStr[1]);
										break;
									}
								}
							} else {
								int finalPosition = jobList.indexOf(myData);
								myData.setjobStatus(garminDataStr[1]);

								if (strResult.contains(",")) {
									String DATE = strResult.split(",")[1];
									myData.setdateCreated(DATE);
									jobList.get(finalPosition).setdateCreated(DATE);
								}

								jobList.get(finalPosition).setjobStatus(garminDataStr[1]);
							}
						}
					}

					Intent intent = new Intent(me, GeofenceManager.class);
					intent.putExtra("shouldAdd", false);
					GeofenceManager.enqueueWork(me, intent);
				}

			} else {
				// Option 1, and any other unlisted value, opens the status picker anchored to the
				// tapped view.
				showMenu(v, position);
			}

		} catch(Exception e2) {
			Log.e("UTIL", e2.getMessage());
		} finally {
			// Also runs right after an odometer dialog is shown, so the guard covers only the work
			// done before the dialog returns.
			isRefreshing = false;
			me.invalidateOptionsMenu();
			ad.notifyDataSetChanged();
			isDoingOption = false;
		}
	}
	
	/**
	 * Builds a popup with one entry per jobStatus value. The inflated resource is cleared at once
	 * so that only these entries remain. Picking one stores the title in updateStatus and
	 * garminDataStr[1], then runs option 3 for the same position.
	 */
	private void showMenu(View v, final int position) {
		List<String> list = new ArrayList<>();

		for(int i = 0; i < jobStatus.length; i++) {
			list.add(jobStatus[i]);
		}

		PopupMenu popup = new PopupMenu(me, v);
		MenuInflater inflater = me.getMenuInflater();
		inflater.inflate(R.menu.pref_job_card, popup.getMenu());
		popup.getMenu().clear();
		
		for (String m : list) {
			popup.getMenu().add(m);
		}
		
		popup.setOnMenuItemClickListener(item -> {
			updateStatus = item.getTitle().toString();
			garminDataStr[1] = updateStatus;
			doOption(3, position, null);
			return true;
		});
		
		popup.show();
    }

	/**
	 * getApplicationInfo throws NameNotFoundException when the Maps package is not found, and that
	 * case maps to false.
	 */
	public boolean isGoogleMapsInstalled() {
	    try
	    {
	        me.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    } 
	    catch(PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}
	
	/**
	 * Fetches all messages with getGarminData2 and rebuilds garminDataList and jobList (type "W"
	 * only). It then sorts and filters them into found and enqueues the "Read" update.
	 * onPostExecute hands found to the adapter and applies the saved order and the empty state.
	 */
	private class callJobData extends AsyncTask<Void, String, Void> {

		/**
		 * False when the server answered "NO-DATA" or text containing "Success". A null answer
		 * leaves it true, so the old lists are kept and still filtered.
		 */
		boolean hasGarminData;
		/**
		 * Filtered result built on the worker thread; onPostExecute copies it into the adapter on
		 * the UI thread.
		 */
		final List<GarminData> found = new ArrayList<>();

		@Override
        protected Void doInBackground(Void... params) {

			// Runs on the AsyncTask worker thread and writes to the shared garminDataList and
			// jobList directly.
			loadJobIndex();

			return null;
        }

		private void loadJobIndex() {
			
			SoapObject result = WebService.InvokeMethod("getGarminData2");

			boolean shouldShowToast = false;

			// Check for null
			if (result != null) {
				// The whole payload is property 0 of the reply.
				String mainStr = result.getProperty(0).toString();

				// Do nothing if invalid data or session
				if(!mainStr.equals("NO-DATA") && !mainStr.contains("Success")) {

					// Records are separated by "±", and each record is parsed as one GarminData
					// JSON object.
					String[] tempList = mainStr.split("±");

					Gson gson = new Gson();

					GarminData item;
				
					// Both lists are cleared only after a usable payload arrived, so a failed call
					// leaves the previous jobs in place.
					garminDataList.clear();
					jobList.clear();

					for (String value : tempList) {
						try {
							item = gson.fromJson(value, GarminData.class);

							if (item.getmsgType().equals("W")) {
								// The job name is the text before the first "¿", trimmed and
								// stripped of one leading "-". For example, "- Pump repair ¿ Line
								// one" yields "Pump repair".
								String name = item.getmsgText().split("¿")[0].trim();
								if(name.startsWith("-")) name = name.substring(1).trim();

								item.setjobName(name);
							}

							garminDataList.add(item);
							if (item.getmsgType().equals("W")) {
								jobList.add(item);
							}

						} catch (Exception e) {
							// A record that fails to parse is skipped and the rest still load.
							e.printStackTrace();
							continue;
						}
					}
				} else {
					shouldShowToast = true;
				}
			}

			// Drives both the adapter update and the choice between the empty state and the list
			// in onPostExecute.
			hasGarminData = !shouldShowToast;

			if (!shouldShowToast) {
				try {
					Collections.sort(jobList, new Comparator<GarminData>() {

						@Override
						public int compare(final GarminData object1, final GarminData object2) {
							return (int) (object1.getMessageID() - object2.getMessageID());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				// found is filtered with the same rules as the radio group, so a reload keeps the
				// current filter.
				GarminData[] tempArray = jobList.toArray(new GarminData[jobList.size()]);

				if(filterOpt == 0) {
                	found.addAll(jobList);
                } else if(filterOpt == 1) {
                	for(GarminData value : tempArray){
                		boolean isCompleted = false;
                		
                		if(value.getjobStatus().contains("Completed")) {
                			isCompleted = true;
                		} else {
                			for(String val : jobStatus) {
	                			if(value.getjobStatus().equalsIgnoreCase(val)) {
	                				isCompleted = true;
	                			}
	                		}
                		}
                		
                		if(isCompleted)  found.add(value);
	                }
                } else if(filterOpt == 2) {
                	for(GarminData value : tempArray){
                		boolean isIncompleted = false;
                		
                		if(!value.getjobStatus().contains("Completed")) {
                		
                			for(String val : jobStatus) {
	                			if(value.getjobStatus().equalsIgnoreCase(val)) {
	                				isIncompleted = true;
	                			}
	                		}
                		
	                		if(!isIncompleted) found.add(value); 
                		}
	                }
                }
				
				// UPDATE READ STATUS IN GARMIN DATA
				// UPDATE THE DATABASE
				Intent intent = new Intent(me, UpdateDB.class);
				// Enqueued after every load that had data, with "Read" for type "W".
				intent.putExtra("choice", "Read");
				intent.putExtra("type", "W");
				UpdateDB.enqueueWork(me, intent);
			}
			
		}
         
        /**
         * Runs on the UI thread. It replaces the adapter contents with found, then applies the
         * saved order: the background sort is ascending, so IDs 3, 7, 9 come out as 9, 7, 3 when
         * newestFirst is set.
         */
        @Override
        protected void onPostExecute(Void param) {
        	super.onPostExecute(param);

			if(hasGarminData) ad.updateItems(found);

			newestFirst = mApplication.myPrefs().getBoolean("job_screen_newestfirst", false);

			if(newestFirst) {
				Dispatch_Job_Fragment.this.reverseList();
			} else {
				ad.notifyDataSetChanged();
			}

			isRefreshing = false;
        	me.invalidateOptionsMenu();
        	mListViewContainer.setRefreshing(false);
			// A load without data shows a toast and the empty-state layout; a load with data hides
			// the empty state.
			if(!hasGarminData) {
				Toast.makeText(me, "No new jobs", Toast.LENGTH_LONG).show();
				emptyState.setVisibility(View.VISIBLE);
			} else {
				emptyState.setVisibility(View.GONE);
			}
        }
    }
	
	/**
	 * Card adapter over filterList. Each row's buttons store its position in their tags and pass
	 * it back to the fragment's action methods.
	 */
	public class MyAdapter extends BaseAdapter {
		
		private List<GarminData> myList;
		private LayoutInflater mInflater;
        private ViewHolder mHolder = null;
         
        /**
         * Keeps the caller's list object; changes made to filterList elsewhere appear after
         * notifyDataSetChanged.
         */
        public MyAdapter(Context context, List<GarminData> pdata) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myList = pdata;
        }
 
        /**
         * Clears the shared list and refills it from pdata, which changes filterList itself.
         */
        public void updateItems(List<GarminData> pdata) {
            myList.clear();
            myList.addAll(pdata);
            this.notifyDataSetChanged();
        }
 
        @Override
        public int getCount() {
            return myList.size();
        }
 
        /**
         * Returns the position instead of a job; the click handlers fetch jobs from the lists
         * themselves.
         */
        @Override
        public Object getItem(int id) {
            return id;
        }
 
        @Override
        public long getItemId(int id) {
            return id;
        }
 
        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	// Returns null for position -1 or a position above the list size.
        	if(myList.size() >= position) {
        		if (position == -1) return null;
        	} else {
        		return null;
        	}
         
        	// A recycled row reuses the holder stored in its tag; a new row is inflated and given
        	// a fresh holder.
        	if (convertView == null) {
        		mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.job_row_item, null);
                convertView.setTag(mHolder);         
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
        	
        	convertView.setVisibility(View.VISIBLE);
        	
            mHolder.cardTitle = (TextView) convertView.findViewById(R.id.cardTitle);
            mHolder.cardDate = (TextView) convertView.findViewById(R.id.cardDate);
            mHolder.cardBody = (TextView) convertView.findViewById(R.id.cardBody);
            mHolder.cardStatus = (TextView) convertView.findViewById(R.id.cardStatus);
            mHolder.cardOptions = (Button) convertView.findViewById(R.id.btnCardOptions);
            mHolder.cardBackground = (LinearLayout) convertView.findViewById(R.id.LinearLayout);
            GarminData value = myList.get(position);
            
            Button buttonLeft = (Button) convertView.findViewById(R.id.btnLeft);
            buttonLeft.setText("Go!");
            buttonLeft.setOnClickListener(new View.OnClickListener() {  
                @Override  
                public void onClick(View v) {
                	doOption(0, (Integer)v.getTag(), v);
                }  
            });
            // Tags are set on every bind, so a recycled row's buttons report the position of the
            // job now shown in it.
            buttonLeft.setTag(position);
            
            Button buttonCenter = (Button) convertView.findViewById(R.id.btnCenter);
            buttonCenter.setText("Set Status");
            buttonCenter.setOnClickListener(new View.OnClickListener() {  
                @Override  
                public void onClick(View v) {
                	try {
	                	currentNotifID = -1;
	                	int position = (Integer)v.getTag();
	                	
		           		 // Records the tapped job as GLOBAL_SELECTED before doOption runs. An
		           		 // exact status of "Completed" blocks the change; a status that only
		           		 // contains the word is not blocked here.
		           		 GLOBAL_SELECTED = myList.get(position);
		           		 
		           		 if(GLOBAL_SELECTED.getjobStatus().equals("Completed")) {
		           			 displayMsg(me, "Cannot change the status of a completed job.");
		           			 return;
		           		 }

	                	// Passes option 1, so doOption opens the status menu.
	                	doOption(1, (Integer)v.getTag(), v);
                	} catch(Exception e) {
                		e.printStackTrace();
                	}
                }  
            });
            buttonCenter.setTag(position);
            
            ImageView buttonDelete = (ImageView) convertView.findViewById(R.id.btnDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override  
                public void onClick(View v) {
                	// Saves the tapped view because the confirm dialog's callback runs later and
                	// reads the position from its tag.
                	deleteView = v;
                	currentNotifID = -1;
                	
                	new MaterialDialog.Builder(me)
                	.content("Are you sure you want to delete this job?")
                	.positiveText("YES")
	                .negativeText("NO")
	                .negativeColorRes(R.color.theme_color)
	                .autoDismiss(false)
	                .onAny(new MaterialDialog.SingleButtonCallback() {
	                    @Override
	                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
	
	                        if (dialogAction.equals(DialogAction.POSITIVE)) {
	                            // GLOBAL_SELECTED is taken from filterList at the tagged position
	                            // just before the delete runs.
	                            GLOBAL_SELECTED = filterList.get(Integer.parseInt(deleteView.getTag().toString()));
	
	                        	try {
	                        		doOption(2, Integer.parseInt(deleteView.getTag().toString()), deleteView);
	                        	} catch(Exception e) {
	                        		e.printStackTrace();
	                        	} finally {
	                                dialog.dismiss();
	                        	}
	                        } else if (dialogAction.equals(DialogAction.NEGATIVE)) {
	                            dialog.dismiss();
	                        }
	                    }
	                }).show();
                }  
            });
            buttonDelete.setTag(position);
            
            Button buttonRight = (Button) convertView.findViewById(R.id.btnRight);
            buttonRight.setText("Add...");
            buttonRight.setOnClickListener(new View.OnClickListener() {
                @Override  
                public void onClick(View v) {
                	currentNotifID = -1;
                	// Selects the card's job, then opens the Form/Notes/Picture/Signature menu for
                	// that position.
                	GLOBAL_SELECTED = filterList.get(Integer.parseInt(v.getTag().toString()));
                	showAddMenu(v, Integer.parseInt(v.getTag().toString()));
                }  
            });
            buttonRight.setTag(position);
            
            mHolder.cardOptions.setTag(position);
            // Opens the status menu like the center button, but without the completed-status
            // check.
            mHolder.cardOptions.setOnClickListener(v -> {
				GLOBAL_SELECTED = filterList.get((int)v.getTag());
				showMenu(v, (Integer) v.getTag());
			});
            
            String dateRead = value.getdateCreated();
            // The stored date is read as GMT in "M/d/yyyy h:mm:ss aaa" form and shown in the
            // device zone without seconds. For example, 5:30:15 PM GMT shows as 1:30 PM on a
            // device at GMT-4.
            SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            
            Date date;
			try {
				// Unparseable text falls back to the current time.
				date = dateFormat.parse(dateRead);
			} catch (ParseException e) {
				date = new Date();
				e.printStackTrace();
			}
            
            dateFormat2.setTimeZone(TimeZone.getDefault());
            String formattedDate = dateFormat2.format(date);

            String details = value.getmsgText();
            String title = value.getjobName();

            String body = "";

            try {
            	// The body is the message text minus the title, trimmed, with its first character
            	// dropped. For example, "Pump repair¿Line one¿Line two" becomes "Line one¿Line
            	// two". Any failure leaves the body empty.
            	body = details.replace(title, "").trim().substring(1).trim();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            mHolder.cardTitle.setText(value.getjobName());
            mHolder.cardDate.setText(formattedDate);
            // Each remaining "¿" is shown as a line break.
            mHolder.cardBody.setText(body.replace("¿", "\n"));

            // NOTES

			if(value.getjobNotes() != null && !value.getjobNotes().equals("")) {
				// Non-empty notes are appended under an "Added Notes:" line.
				mHolder.cardBody.setText(mHolder.cardBody.getText().toString() + "\nAdded Notes: " + value.getjobNotes());
			}

			mHolder.cardStatus.setText(value.getjobStatus());

            // Unread jobs are drawn bold. The else branch sets normal weight because recycled rows
            // may still carry bold text from an unread job.
            if(value.getjobStatus().toLowerCase().equals("unread")) {
            	mHolder.cardBody.setTypeface(mHolder.cardBody.getTypeface(), Typeface.BOLD);
            	mHolder.cardDate.setTypeface(mHolder.cardDate.getTypeface(), Typeface.BOLD);
            	mHolder.cardStatus.setTypeface(mHolder.cardStatus.getTypeface(), Typeface.BOLD);
            } else {
            	mHolder.cardBody.setTypeface(mHolder.cardBody.getTypeface(), Typeface.NORMAL);
            	mHolder.cardDate.setTypeface(mHolder.cardDate.getTypeface(), Typeface.NORMAL);
            	mHolder.cardStatus.setTypeface(mHolder.cardStatus.getTypeface(), Typeface.NORMAL);
            }
            
            return convertView;
        }
 
        /**
         * Holds the row's views for reuse through the row tag.
         */
        private final class ViewHolder {
        	TextView cardTitle = null,
        			cardDate = null,
        			cardBody = null,
        			cardStatus = null;
        	Button cardOptions = null;
        	LinearLayout cardBackground = null;
        }
	}
	
	/**
	 * Builds the attachment menu for a card. "Form" appears only when userInfo.permissions
	 * contains "Form"; the other three entries always appear.
	 */
	private void showAddMenu(View v, final int position) {
		PopupMenu popup = new PopupMenu(me, v);
		MenuInflater inflater = me.getMenuInflater();
		inflater.inflate(R.menu.pref_job_card, popup.getMenu());
		popup.getMenu().clear();
		
		String[] subMenu = {"Form", "Notes", "Picture", "Signature"}; 
		
		for(String val : subMenu) {
			if(val.equals("Form")) {
				if(userInfo.permissions.contains("Form")) popup.getMenu().add(val);
			} else {
				popup.getMenu().add(val);
			}
		}
		
		// attachItem is set to the job at the position, or to GLOBAL_SELECTED when their message
		// IDs differ. The listener returns false after dispatching.
		popup.setOnMenuItemClickListener(item -> {
			final String OPTION = item.getTitle().toString();
			GarminData myData = filterList.get(position);
			attachItem = filterList.get(position);

			if(GLOBAL_SELECTED.getMessageID() != myData.getMessageID()) {
				myData = GLOBAL_SELECTED;
				attachItem = GLOBAL_SELECTED;
			}

			switch(OPTION) {
				case "Form":
					if (GLOBAL_SELECTED.getMessageID() != myData.getMessageID()) {
						attachItem = GLOBAL_SELECTED;
					}
					Intent intentForm = new Intent(me, Custom_Form.class);
					intentForm.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentForm.putExtra("currentJobID", myData.getjobID());
					startActivity(intentForm);
					break;
				case "Notes":
					jobNotesInput(position);
					break;
				case "Picture":
					if(GLOBAL_SELECTED.getMessageID() != myData.getMessageID()) {
						attachItem = GLOBAL_SELECTED;
					}
					Image_Picker_Dialog();
					break;
				case "Signature":
					if(GLOBAL_SELECTED.getMessageID() != myData.getMessageID()) {
						attachItem = GLOBAL_SELECTED;
					}
					Intent intent = new Intent(me, CaptureSignature.class);
					intent.putExtra("hideName", false);
					// Request code 2 tells onActivityResult that a signature is returning.
					startActivityForResult(intent, 2);
					break;
			}
			
			return false;
		});
		
		popup.show();
    }

	/**
	 * Lets the user pick a picture source. GALLERY launches GlobalScope.getPhotoFragment with mode
	 * 1 and request code 1; PICTURE uses mode 0 and request code 0. onActivityResult tells the
	 * sources apart by these codes.
	 */
	public void Image_Picker_Dialog ()
	{
		new MaterialDialog.Builder(me)
			.title ("Pictures Option")
			.content ("Select Picture Mode")
			.positiveText ("GALLERY")
			.negativeText ("PICTURE")
			.cancelable (true)
			.autoDismiss (true)
			.onAny ((dialog, action) -> {

                if (action.equals(DialogAction.POSITIVE))
                {
                    try {
						Intent intent = GlobalScope.getPhotoFragment(me, 1);
						startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss();
                    }
                } else if (action.equals(DialogAction.NEGATIVE)) {
                    try {
						Intent intent = GlobalScope.getPhotoFragment(me, 0);
						startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss();
                    }
                }

            })
			.show ();
	}
	
	/**
	 * Edits the notes of GLOBAL_SELECTED. Success requires a non-null reply whose text starts with
	 * "Success", and the marker lines are put back afterwards.
	 */
	private void jobNotesInput(int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		builder.setTitle("Job Notes");
		
		final EditText input = new EditText(me);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setSingleLine(false);
		builder.setView(input);
		
		// Marker lines added by attachments are removed before editing. Notes "Gate code\nPicture
		// Attached" open as "Gate code".
		if(GLOBAL_SELECTED.getjobNotes() != null && (!GLOBAL_SELECTED.getjobNotes().equals(""))) {
			String newStr = GLOBAL_SELECTED.getjobNotes();
			
			newStr = newStr.replace("\nPicture Attached", "");
			newStr = newStr.replace("\nSignature Attached", "");
			
			input.setText(newStr);
		}
		
		builder.setPositiveButton("OK", (dialog, which) -> {

			GarminData myData = filterList.get(position);
			boolean isRefresh = false;

			// When the job at the position differs from GLOBAL_SELECTED, the notes are saved to
			// GLOBAL_SELECTED and isRefresh switches the local update to matching by message ID.
			if(GLOBAL_SELECTED.getMessageID() != myData.getMessageID()) {
				isRefresh = true;
				myData = GLOBAL_SELECTED;
			}
		
			String value = input.getText().toString();

			// Send the notes to the server
			garminDataStr[0] = myData.getMessageID() + "";
			garminDataStr[1] = "JobNotes|" + value;
			// The notes reach the server as "JobNotes|<text>" in the status field of
			// updateWorkStatus, keyed by the message ID of the job the dialog was opened for.
			WebService.setExtra(garminDataStr[0], garminDataStr[1], getCurrentUTC(), currentLocation.getLatitude(), currentLocation.getLongitude());
			SoapObject result = WebService.InvokeMethod("updateWorkStatus");
			
			if(result != null) {
				String strResult = result.getProperty("updateWorkStatusResult").toString();

				if(strResult.startsWith("Success")) {
						// Markers the old notes had are appended again, so "Gate code 12" is
						// stored as "Gate code 12\nPicture Attached".
						if (myData.getjobNotes() != null && myData.getjobNotes().contains("Picture Attached")) {
							value += "\nPicture Attached";
						}

						if (myData.getjobNotes() != null && myData.getjobNotes().contains("Signature Attached")) {
							value += "\nSignature Attached";
						}

						if (!isRefresh) {
							myData.setjobNotes(value);
							// indexOf locates this very job object in jobList.
							int finalPosition = jobList.indexOf(myData);
							jobList.get(finalPosition).setjobNotes(value);
							ad.notifyDataSetChanged();
						} else {
							// Updates the first jobList entry with the selected message ID.
							for (int i = 0; i < jobList.size(); i++) {
								if (GLOBAL_SELECTED.getMessageID() == jobList.get(i).getMessageID()) {
									jobList.get(i).setjobNotes(value);
									ad.notifyDataSetChanged();
									break;
								}
							}
						}
				}
			}
		});
		
		builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

		builder.show();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results other than RESULT_OK are ignored. Request code 0 is the camera, 1 the gallery
		// and 2 the signature screen, matching the codes used when launching them.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case 0:  //picture taken
					// Camera pictures are read from the shared temporary path and remembered so
					// the file can be deleted after a successful upload.
					attachmentFile = myTempPath;
					final Bitmap captureBmp = GlobalScope.decodeFile(attachmentFile);
					Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
					isRefreshing = true;
					me.invalidateOptionsMenu();
					thread = null;
					thread = new Thread(null, new Runnable() {
					    public void run() {
					    	convertBitmapToString(captureBmp, "Picture", false);
					    }
					}, "MagentoBackground");

					thread.start();
					break;
				case 1:  //picture from gallery
					// The gallery picture is loaded through the content resolver. Only this source
					// passes shouldScale true.
					Uri imageUri = data.getData();
					
					try {
						final Bitmap chosenBmp = MediaStore.Images.Media.getBitmap(me.getContentResolver(), imageUri);
						
						isRefreshing = true;
						me.invalidateOptionsMenu();
						Toast.makeText(me, "Attaching picture...", Toast.LENGTH_SHORT).show();
						thread = null;
						thread = new Thread(null, new Runnable() {
						    public void run() {
						    	convertBitmapToString(chosenBmp, "Picture", true);
						    }
						}, "MagentoBackground");

						thread.start();
					} catch (IOException e) {
						e.printStackTrace();
						me.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								displayMsg(me, e.getMessage());
							}
						});
					}
					break;
				case 2: //signature
					// A signature is uploaded only when the result's "status" extra equals "done"
					// ignoring case and the shared signatureBmp is set.
					Bundle extras = data.getExtras(); 
					if(extras != null)
					{
						String status  = extras.getString("status");

						if(status != null)
						{                           
							if(status.equalsIgnoreCase("done") && signatureBmp != null)
							{
								isRefreshing = true;
								me.invalidateOptionsMenu();
								Toast.makeText(me, "Attaching signature...", Toast.LENGTH_SHORT).show();
								thread = null;
								thread = new Thread(null, new Runnable() {
								    public void run() {
								    	convertBitmapToString(signatureBmp, "Signature", false);
								    }
								}, "MagentoBackground");
			
								thread.start();
							}
						}
					}
					break;
				}
			}
	}
	
	/**
	 * Runs on a worker thread. It encodes the bitmap as JPEG at quality 70 in Base64, sends it to
	 * attachDataToJob for attachItem, then updates the job's notes through updateWorkStatus on the
	 * UI thread.
	 */
	private void convertBitmapToString(Bitmap bitmap, String whichOne, boolean shouldScale) {
		String UNQ_ID = "", BYTE_DATA = "", partType = whichOne;

		try {
			// The shared signatureName becomes the unique ID sent with the upload.
			UNQ_ID = signatureName;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Only scaled non-signature images shrink: to 60% when taller than 2600 pixels,
			// otherwise to 50%. A 3000 by 4000 image becomes 1800 by 2400.
			if(!whichOne.equals("Signature") && shouldScale) {
				if(bitmap.getHeight() > 2600) {
					bitmap = GlobalScope.getResizedBitmap(bitmap, (int)(bitmap.getHeight() * 0.6), (int)(bitmap.getWidth() * 0.6));
				} else {
					bitmap = GlobalScope.getResizedBitmap(bitmap, (int)(bitmap.getHeight() * 0.5), (int)(bitmap.getWidth() * 0.5));
				}
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
			
			BYTE_DATA = Base64.encode(bytes.toByteArray());
			bytes.close();
			
			// The shared signature state is cleared once encoding has succeeded.
			signatureBmp = null;
			signatureName = "";
		} catch (IOException e) {
			e.printStackTrace();

			// After an IOException the message is shown and processing continues with whatever
			// BYTE_DATA holds; any other exception ends the method.
			final String errStr = e.getMessage();
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayMsg(me, errStr);
				}
			});
		} catch (Exception e) {
			final String errStr = e.getMessage();
			me.runOnUiThread(() -> displayMsg(me, errStr));
			return;
		}
		
		try {

			// Nothing is sent when no image data was produced or no job is selected for
			// attachment.
			if(!BYTE_DATA.equals("") && attachItem != null) {
				String result;
				String jobNotesFinal;
				String textData = attachItem.getjobNotes() == null ? "" : attachItem.getjobNotes();
				
				// The attachment request carries the job ID, the part type, the unique ID and the
				// Base64 data, joined with "±".
				WebService.setExtra(attachItem.getjobID() + "±" + partType + "±" + UNQ_ID + "±" + BYTE_DATA);
				SoapObject result2 = WebService.InvokeMethod("attachDataToJob");
				
				if(result2 != null) {
					Log.i("RESULT DATA : " , result2.getProperty(0).toString());
					// Only the text before the first "|" is kept. A reply starting with
					// "Successfully" deletes the temporary file and appends a "Picture Attached"
					// or "Signature Attached" line to the notes.
					result = result2.getProperty(0).toString().split("[\\|]")[0];
					Log.i("RESULT ATTACH: ", result);
					if(result.startsWith("Successfully")) {
						if(partType.equals("Signature")) {
							if(signatureFile != null) {
								if(signatureFile.delete()) {
									signatureFile = null;
								}
							}

							textData += "\nSignature Attached";
						} else {
							if(attachmentFile != null) {
								if(attachmentFile.delete()) {
									attachmentFile = null;
								}
							}
							
							textData += "\nPicture Attached";
						}
					}

					// Without success the notes keep their old text, and the update below sends
					// them unchanged.
					jobNotesFinal = textData;

					String finalResult = result;
					me.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Sends the notes as "JobNotes|" plus text in the status field. On a
							// "Success" reply it also stores them in attachItem and in the first
							// jobList entry with the same job ID.
							garminDataStr[0] = attachItem.getMessageID() + "";
							garminDataStr[1] = "JobNotes|" +  jobNotesFinal;
							WebService.setExtra(garminDataStr[0], garminDataStr[1], getCurrentUTC(), currentLocation.getLatitude(), currentLocation.getLongitude());
							SoapObject result3 = WebService.InvokeMethod("updateWorkStatus");
							if(result3 != null) {
								String strResult = result3.getProperty("updateWorkStatusResult").toString();

								Log.i("RESULT UPFDATE : " , strResult);

								if(strResult.startsWith("Success")) {
									attachItem.setjobNotes(jobNotesFinal);

									// count ends on the first matching index, or on the last index
									// when none matches; the check below re-tests the job ID. An
									// empty jobList leaves count at -1, and nothing is set.
									int count = -1;
									for(GarminData adObj : jobList) {
										count ++;

										if (adObj.getjobID().equals(attachItem.getjobID())) {
											break;
										}
									}

									if (count >= 0 && jobList.get(count).getjobID().equals(attachItem.getjobID())) jobList.get(count).setjobNotes(jobNotesFinal);
									ad.notifyDataSetChanged();
								} 
							}

							// Always clears the attachment target and the spinner, then toasts the
							// attach result text.
							attachItem = null;
							isRefreshing = false;
							me.invalidateOptionsMenu();
							ad.notifyDataSetChanged();

                            Toast.makeText(me, finalResult, Toast.LENGTH_LONG).show();
						}
					});
                } else {
                	// A null attach reply only resets the attachment target and the spinner state.
                	me.runOnUiThread(() -> {
						attachItem = null;
						isRefreshing = false;
						me.invalidateOptionsMenu();
					});
                }
            }

        } catch (Exception e) {
            final String errStr = e.getMessage();
            me.runOnUiThread(() -> displayMsg(me, errStr));
        }
	}
	
	/**
	 * Reacts to the job broadcast registered in onCreateView.
	 */
	class NotificationReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Shows the refresh spinner at once and starts callJobData two seconds later;
			// onPostExecute resets the spinner.
			isRefreshing = true;
			
			refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
			refreshItem.setOnMenuItemClickListener(null);
				
			new Handler().postDelayed(() -> new callJobData().execute(), 2000);
		}
	}
}
