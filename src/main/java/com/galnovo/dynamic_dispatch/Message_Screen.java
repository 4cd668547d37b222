/*
 * Shows the signed-in user's "T-out" messages in a list that can be filtered and sorted, and keeps
 * it in step with a web service. A load is started on resume, by a swipe, by the toolbar refresh
 * item or by a broadcast. Each load runs callJobData, which parses the "getGarminData2" reply into
 * GlobalScope.garminDataList and into lists of its own, then swaps them into msgList (all messages
 * in sort order) and filterList (the subset the radio filter shows). filterOpt and newestFirst
 * hold the current filter and sort, so every rebuild of filterList applies them again. MyAdapter
 * draws filterList, and its buttons and popup call doOption to reply, mark a message read or
 * delete it.
 */
package com.galnovo.dynamic_dispatch;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.galnovo.background.UpdateDB;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.CompanyLogin;
import insight.streeteagle.utility.DrawerActivity;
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

public class Message_Screen extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	ListView scans;
	/**
	 * Every "T-out" message, sorted by message ID and reversed when newestFirst is set; it is the
	 * source that filterList is built from. A load that finds data replaces it with a new list
	 * object.
	 */
	List<GarminData> msgList = new ArrayList<>();
	/**
	 * Adapter over filterList; onPostExecute recreates it because filterList may by then be a
	 * different object.
	 */
	MyAdapter ad;

	/**
	 * Thread that starts callJobData; onPause drops it so the next onResume builds and starts a
	 * new one.
	 */
	Thread thread;
	/**
	 * While true, onCreateOptionsMenu swaps the refresh item for a progress view and disables its
	 * click handler; every path that finishes or fails clears it and rebuilds the menu.
	 */
	boolean isRefreshing;
	/**
	 * The third menu item, set in onCreateOptionsMenu; onRefresh and NotificationReceiver use it
	 * directly and need the menu to have been built.
	 */
	MenuItem refreshItem;
	AppCompatActivity me;
	private SwipeRefreshLayout mListViewContainer;
	LinearLayout emptyState;
	private NotificationReceiver jobNotificationReceiver;
	/**
	 * The message last selected; doOption sets it, but MyAdapter.getView also overwrites it for
	 * every row it draws.
	 */
	GarminData myData = null;
	List<GarminData> filterList = new ArrayList<>();

	/**
	 * Filter codes: 0 shows all messages, 1 shows those whose status contains "Response"
	 * (replied), 2 shows the rest (not replied).
	 */
	int filterOpt = 0;
	boolean shouldFinish = false;

	/**
	 * Persisted under "message_screen_newestfirst" and read again in onCreate.
	 */
	boolean newestFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// With no user info, this opens CompanyLogin and finishes; finish() only schedules
			// closing, so the setup below still runs.
			if(GlobalScope.userInfo == null){
				Intent cp = new Intent(this, CompanyLogin.class);
				cp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(cp);
				finish();
			}
			// Cancel notification
			int nId = getIntent().getIntExtra("notificationId", 0);
			// An extra of 0 means the screen was not opened from a notification, so nothing is
			// cancelled.
			if (nId != 0){
				try {
					NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					nMgr.cancel(nId);
					GlobalScope.currentNotifID = -1;
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			me = this;

			newestFirst = GlobalScope.mApplication.myPrefs().getBoolean("message_screen_newestfirst", false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
			}

			Intent intent2 = new Intent(this, UpdateDB.class);
			intent2.putExtra("choice", "Read");
			intent2.putExtra("type", "T-out");

			setContentView(R.layout.message_list);

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			if(getSupportActionBar() != null){
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setTitle("Messages");
			}

			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

			if (fab != null) {
				fab.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(me, "New Message", Toast.LENGTH_SHORT).show();
						return false;
					}
				});
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cleared so the composer opens with no message ID, whereas doOption
						// stores a message ID here before opening Compose_Msg to reply.
						GlobalScope.garminDataStr[0] = "";
						Intent intent = new Intent(me, Compose_Msg.class);
						me.startActivity(intent);
					}
				});
			}

			scans = (ListView) findViewById(R.id.scanList);
			emptyState = (LinearLayout) findViewById(R.id.emptyState);
			RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);

			if (rg != null) {
				// Rebuilds filterList in place from msgList. The adapter holds this same list
				// object, so notifyDataSetChanged is enough to show the result.
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						filterList.clear();
						switch (checkedId) {
							case R.id.rdAll:
								filterList.addAll(msgList);
								filterOpt = 0;
								break;
							case R.id.rdNotReplied:
								for (GarminData dd : msgList) {
									if (!dd.getjobStatus().contains("Response"))
										filterList.add(dd);
								}
								filterOpt = 2;
								break;
							case R.id.rdReplied:
								// Note the codes: "Replied" stores 1 and "Not replied" stores 2,
								// which the rebuild code in the load, sort and delete paths relies
								// on.
								for (GarminData dd : msgList) {
									if (dd.getjobStatus().contains("Response"))
										filterList.add(dd);
								}
								filterOpt = 1;
								break;
							default:
								filterOpt = 0;
								filterList.addAll(msgList);
						}
						ad.notifyDataSetChanged();
					}
				});
			}

			// The first fill uses the cached shared list and an exact "T-out" match, whereas the
			// web loads test with contains.
			msgList.clear();
			for (GarminData dd : GlobalScope.garminDataList) {
				if (dd.getmsgType().equals("T-out"))
					msgList.add(dd);
			}

			// Ascending by message ID: IDs 7, 3, 5 come out as 3, 5, 7.
			Collections.sort(msgList, new Comparator<GarminData>() {
				@Override
				public int compare(GarminData lhs, GarminData rhs) {
					return (int) (lhs.getMessageID() - rhs.getMessageID());
				}
			});

			mListViewContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_listView);
			SwipeRefreshLayout emptyViewContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_emptyView);
			// The list and the empty view each have a swipe layout, and both call onRefresh.
			onCreateSwipeToRefresh(mListViewContainer);
			onCreateSwipeToRefresh(emptyViewContainer);

			// filterList starts with every message, which matches the initial filterOpt of 0.
			filterList.addAll(msgList);
			ad = new MyAdapter(getBaseContext(), filterList);
			scans.setAdapter(ad);


		} catch (Exception e) {
			Log.e("SE -Error", e.getMessage());
		}

		isRefreshing = false;
		invalidateOptionsMenu();

		// Each broadcast matching this action and the default category starts a reload; onDestroy
		// unregisters the receiver.
		jobNotificationReceiver = new NotificationReceiver();
		IntentFilter intentFilter = new IntentFilter("mysay.intent.extra.SEND_ACTION");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		me.registerReceiver(jobNotificationReceiver, intentFilter);
	}

	/**
	 * onPause sets thread to null, so each resume normally creates and starts a fresh thread, and
	 * coming back to the screen reloads the list.
	 */
	public void onResume() {
		super.onResume();

		if (thread == null)
			thread = new Thread(null, new Runnable() {
				@Override
				public void run() {
					try {
						// The runnable only calls execute; the web call happens in the task's
						// doInBackground. A failure to start clears the spinner.
						new callJobData().execute();
					}
					catch (Exception e){
						isRefreshing = false;
						me.invalidateOptionsMenu();
					}
				}
			}, "MagentoBackground");

		isRefreshing = true;
		invalidateOptionsMenu();

		if(!thread.isAlive())
			thread.start();

		try {
			AppState.getInstance().activityResumed();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void onPause() {
		super.onPause();
		if (thread != null) {
			thread = null;
		}
		try {
			AppState.getInstance().activityPaused();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					TaskStackBuilder.create(this)
							.addNextIntentWithParentStack(upIntent)
							.startActivities();
				} else {
					NavUtils.navigateUpTo(this, upIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * A variant of the load that runs the web call on the calling thread and edits msgList and
	 * filterList in place, then posts the view updates to the UI thread.
	 */
	private void getGarminData() {
		boolean hasData = false;
		try {
			SoapObject response = WebService.InvokeMethod("getGarminData2");

			if (response != null) {
				String val = response.getProperty(0).toString();

				if (!val.equals("NO-DATA")) {
					// The reply is a series of JSON records joined by "±"; Gson parses each into a
					// GarminData.
					String[] resultStringList = val.split("±");
					Gson gson = new Gson();
					GlobalScope.garminDataList.clear();
					msgList.clear();

					for (String res : resultStringList) {
						GarminData dd = gson.fromJson(res, GarminData.class);
						GlobalScope.garminDataList.add(dd);
						// Every record goes into the shared list, but only "T-out" messages go
						// into msgList.
						if (dd.getmsgType().contains("T-out"))
							msgList.add(dd);
					}

					hasData = true;
				}
			} else {
				// A null reply counts as having data, so the lists are rebuilt from what they hold
				// and no "No new messages" toast appears; only "NO-DATA" leaves hasData false.
				hasData = true;
			}
			if (hasData) {
				Collections.sort(msgList, new Comparator<GarminData>() {
					@Override
					public int compare(GarminData lhs, GarminData rhs) {
						return (int) (lhs.getMessageID() - rhs.getMessageID());
					}
				});
				// Reversing the ascending sort gives newest first: 3, 5, 7 becomes 7, 5, 3.
				if(newestFirst)
					Collections.reverse(msgList);

				filterList.clear();
				if(filterOpt == 0)
					filterList.addAll(msgList);
				else if(filterOpt == 1){
					for(GarminData dd : msgList){
						if(dd.getjobStatus().contains("Response"))
							filterList.add(dd);
					}
				}
				else if(filterOpt == 2){
					for(GarminData dd : msgList){
						if(!dd.getjobStatus().contains("Response"))
							filterList.add(dd);
					}
				}

				// After each load, UpdateDB work is queued with choice "Read" and type "T-out".
				Intent intent2 = new Intent(me, UpdateDB.class);
				intent2.putExtra("choice", "Read");
				intent2.putExtra("type", "T-out");

				UpdateDB.enqueueWork(me, intent2);
			}

			boolean finalHasData = hasData;
			// Views can only be touched on the UI thread, so the adapter, spinner and empty state
			// are updated there.
			runOnUiThread(new Runnable() {
				public void run() {

					if(ad!=null)
						ad.notifyDataSetChanged();
					isRefreshing=false;
					me.invalidateOptionsMenu();
					mListViewContainer.setRefreshing(false);

					if (!finalHasData){
						Toast.makeText(me, "No new messages", Toast.LENGTH_LONG).show();
						emptyState.setVisibility(View.VISIBLE);
					}
					else
						emptyState.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					isRefreshing=false;
					me.invalidateOptionsMenu();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.msg_menu, menu);
		if(menu.size() == 0)
			return true;

		refreshItem = menu.getItem(2);
		refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The item shows progress and disables itself. A new thread starts only if the
				// previous one is not running; otherwise, or if thread is null and the access
				// throws, the spinner is cleared.
				isRefreshing = true;
				refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
				refreshItem.setOnMenuItemClickListener(null);
				me.invalidateOptionsMenu();

				try{
					if (!thread.isAlive()) {
						thread = null;
						thread = new Thread(null, new Runnable() {
							@Override
							public void run() {
								try{
									new callJobData().execute();
								}
								catch (Exception e){
									isRefreshing = false;
									me.invalidateOptionsMenu();
								}
							}
						}, "MagentoBackground");
						thread.start();
					}
					else{
						isRefreshing = false;
						me.invalidateOptionsMenu();
					}
				}
				catch (Exception e){
					isRefreshing = false;
					me.invalidateOptionsMenu();
				}

				return true;
			}
		});
		// Keeps the progress view after each menu rebuild until a load ends and clears
		// isRefreshing.
		if(isRefreshing){
			refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
			refreshItem.setOnMenuItemClickListener(null);
		}

		MenuItem item = menu.getItem(3);
		if(newestFirst)
			item.setIcon(ContextCompat.getDrawable(this, R.drawable.sort_descending));
		else
			item.setIcon(ContextCompat.getDrawable(this, R.drawable.sort_ascending));

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// msgList is already in one sort order, so reversing it in place flips the order.
				// filterList is then rebuilt with the current filter, and the new choice is saved.
				newestFirst = !newestFirst;
				try {
					GlobalScope.mApplication.myPrefs().edit().putBoolean("message_screen_newestfirst", newestFirst).apply();
					Collections.reverse(msgList);
					filterList.clear();
					if(filterOpt == 0)
						filterList.addAll(msgList);
					else if(filterOpt == 1){
						for(GarminData dd : msgList){
							if(dd.getjobStatus().contains("Response"))
								filterList.add(dd);
						}
					}
					else if(filterOpt == 2){
						for(GarminData dd : msgList){
							if(!dd.getjobStatus().contains("Response"))
								filterList.add(dd);
						}
					}
					ad.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				me.invalidateOptionsMenu();
				return true;
			}
		});

		item = menu.getItem(0);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				GlobalScope.garminDataStr[0] = "";
				Intent intent = new Intent(me, Compose_Msg.class);
				me.startActivity(intent);
				return true;
			}
		});
		// The compose item is hidden; the floating button opens the composer in the same way.
		item.setVisible(false);

		item = menu.getItem(1);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// autoDismiss is off, so each button branch dismisses the dialog itself.
				new MaterialDialog.Builder(me)
						.content("Delete all messages? (Cannot be undone)")
						.positiveText("DELETE")
						.negativeText("CANCEL")
						.negativeColorRes(R.color.theme_color)
						.autoDismiss(false)
						.onAny(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								if(which.equals(DialogAction.POSITIVE)) {
									try {
										ProgressDialog progress = null;
										try{
											progress = new ProgressDialog(me);
											progress.setMessage("Deleting messages...");
											progress.show();
											// Server-side deletion is queued through UpdateDB with
											// choice "Deleted".
											Intent intent2 = new Intent(me, UpdateDB.class);
											intent2.putExtra("choice", "Deleted");
											intent2.putExtra("type", "T-out");

											UpdateDB.enqueueWork(me, intent2);

											// Locally, only messages whose status contains
											// "Response" survive: with statuses "Unread" and
											// "Response: Yes", only the second stays.
											List<GarminData> tmplist = new ArrayList<>();
											for (GarminData dd : msgList) {
												if (!dd.getjobStatus().contains("Response"))
													tmplist.add(dd);
											}
											msgList.removeAll(tmplist);
											if(msgList.size() == 0)
												emptyState.setVisibility(View.VISIBLE);

											filterList.clear();
											if(filterOpt == 0)
												filterList.addAll(msgList);
											else if(filterOpt == 1){
												for(GarminData dd : msgList){
													if(dd.getjobStatus().contains("Response"))
														filterList.add(dd);
												}
											}
											else if(filterOpt == 2){
												for(GarminData dd : msgList){
													if(!dd.getjobStatus().contains("Response"))
														filterList.add(dd);
												}
											}

											tmplist.clear();

										} catch (Exception e) {
											e.printStackTrace();
										}
										finally {
											if(progress != null)
												progress.dismiss();
											ad.notifyDataSetChanged();
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										dialog.dismiss();
									}
								}
								else if(which.equals(DialogAction.NEGATIVE)){
									dialog.dismiss();
								}
							}
						})
						.show();
				return true;
			}
		});

		return true;
	}


	@Override
	public void onBackPressed() {
		startActivity(new Intent(me, DrawerActivity.class));
		finish();
	}


	private void showMenu(View v, final int position) {
		PopupMenu popup = new PopupMenu(me, v);
		me.getMenuInflater().inflate(R.menu.pref_msg_card, popup.getMenu());

		// Maps popup items by their title text to doOption codes (Reply 0, Mark As Read 1, Delete
		// 2), so renaming a menu title stops its action.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getTitle().toString()) {
					case "Mark As Read":
						doOption(1, position);
						break;
					case "Reply":
						doOption(0, position);
						break;
					case "Delete":
						doOption(2, position);
						break;
				}
				return false;
			}
		});

		popup.show();//showing popup menu
	}

	/**
	 * which is 0 to reply, 1 to mark read or 2 to delete, and position indexes filterList.
	 */
	private void doOption(int which, int position) {
		try {
			// A position equal to the size passes this check, but get then throws and the catch
			// returns, so no message is touched.
			if(filterList.size() < position || position == -1 || filterList.isEmpty())
				return;

			myData = filterList.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			if(which == 0) {
				// With no preset responses, the user is offered a free-form reply. The message ID
				// is stored right after show() because the dialog does not block, so it is in
				// place before YES is tapped.
				if (myData.getmsgResponse().equals("") || myData.getmsgResponse().equals("NONE")) {
					new MaterialDialog.Builder(me)
							.title("")
							.content("No responses available. Would you like to send a message back?")
							.positiveText("YES")
							.negativeText("NO")
							.negativeColorRes(R.color.theme_color)
							.autoDismiss(false)
							.onAny(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									if(which.equals(DialogAction.POSITIVE)) {

										Intent intent = new Intent(me, Compose_Msg.class);
										me.startActivity(intent);
										dialog.dismiss();
										me.finish();
									}
									else if(which.equals(DialogAction.NEGATIVE)){
										dialog.dismiss();
									}
								}
							})
							.show();
					GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
				} else {
					// Responses are comma-separated. "Y" and "N" become "Yes" and "No", and any
					// "Y/N" entry replaces the whole list with Yes/No: "Y,Maybe" gives Yes, Maybe,
					// and "Y/N" gives Yes, No.
					String[] resps = myData.getmsgResponse().split(",");

					boolean isBoolean = false;
					for (int n = 0; n < resps.length; n++) {
						switch (resps[n]){
							case "Y":
								resps[n] = "Yes";
								break;
							case "N":
								resps[n] = "No";
								break;
							case "Y/N":
								isBoolean = true;
								break;
						}
					}

					if(isBoolean)
						resps = new String[]{"Yes", "No"};

					final String[] finalResps = resps;
					// The list adapter overwrites myData while rendering rows, so keep the chosen message
					final GarminData selectedData = myData;
					new MaterialDialog.Builder(this)
							.title("Responses")
							.items(finalResps)
							.itemsCallback(new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
									if(finalResps.length > i && i != -1) {
										myData = selectedData;

										isRefreshing = true;
										me.invalidateOptionsMenu();

										// The server gets "Y" or "N" for Yes and No; any other
										// response text is sent unchanged.
										String msg = finalResps[i];
										if (msg.equals("Yes"))
											msg = "Y";
										else if (msg.equals("No"))
											msg = "N";
										WebService.setExtra(msg);

										myData.setjobStatus("Response: " + finalResps[i]);
										GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
										// The web call runs on the UI thread inside the dialog
										// callback, using the extra and the message ID stored just
										// above.
										SoapObject response = WebService.InvokeMethod("sendMsgResponse");

										if (response != null) {
											String val = response.getProperty("sendMsgResponseResult").toString();
											if(val.contains("Successfully")) {
												int index = msgList.indexOf(myData);
												// "Response Undelivered" contains "Response", so the
												// message now counts as replied in filters and in
												// delete-all.
												myData.setjobStatus("Response Undelivered");
												msgList.get(index).setjobStatus("Response Undelivered");
											}
											Toast.makeText(me, val, Toast.LENGTH_SHORT).show();
										}

										isRefreshing = false;
										me.invalidateOptionsMenu();
										ad.notifyDataSetChanged();
										// This callback runs after doOption's finally block has
										// already run, so it clears the spinner and redraws the
										// list itself.
										if(shouldFinish)
											me.finish();
									}
								}
							})
							.show();
				}
			}
			else{
				// The shared array carries the message ID and the new status ("Read" or "Deleted")
				// to updateGarminDataStatus.
				GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
				GlobalScope.garminDataStr[1] = which == 1 ? "Read" : "Deleted";

				SoapObject response = WebService.InvokeMethod("updateGarminDataStatus");

				if (response != null) {
					String val = response.getProperty("updateGarminDataStatusResult").toString();
					// A refused update shows the server's answer instead of "Success".
					GlobalScope.displayMsg(me, val.startsWith("Success") ? "Success" : val);
					// On success, a read only changes the local status; a delete removes the
					// message from the shared list, filterList and msgList.
					if(val.startsWith("Success")){
						if(which == 1)
							myData.setjobStatus(GlobalScope.garminDataStr[1]);
						else{
							GlobalScope.garminDataList.remove(myData);
							filterList.remove(myData);
							msgList.remove(myData);
						}
					}
					if(msgList.size() == 0)
						emptyState.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e)
		{ e.printStackTrace(); } finally
		{
			// For a reply this runs as soon as the dialog is shown, before the user picks
			// anything.
			isRefreshing = false;
			me.invalidateOptionsMenu();
			ad.notifyDataSetChanged();
			if(shouldFinish)
				me.finish();
		}
	}

	/**
	 * Registers the activity as the refresh listener and gives the spinner one color.
	 */
	private void onCreateSwipeToRefresh(SwipeRefreshLayout refreshLayout) {
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(
				R.color.clr_dark_yellow,
				R.color.clr_dark_yellow,
				R.color.clr_dark_yellow,
				R.color.clr_dark_yellow);
	}
	/**
	 * After a one-second delay on the UI thread, this does what the refresh item does: it starts a
	 * new load only if no thread is running, and it needs refreshItem to be set.
	 */
	@Override public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefreshing = true;
				refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
				refreshItem.setOnMenuItemClickListener(null);
				try{
					if (!thread.isAlive()) {
						thread = null;
						thread = new Thread(null, new Runnable() {
							@Override
							public void run() {
								try{
									new callJobData().execute();
								}
								catch (Exception e){
									isRefreshing = false;
									me.invalidateOptionsMenu();
								}
							}
						}, "MagentoBackground");
						thread.start();
					}
					else{
						isRefreshing = false;
						me.invalidateOptionsMenu();
					}
				}
				catch (Exception e){
					isRefreshing = false;
					me.invalidateOptionsMenu();
				}

				me.invalidateOptionsMenu();
			}
		}, 1000);
	}

	private class callJobData extends AsyncTask<Void, String, Void> {
		/**
		 * Set only when the reply contains "messageID"; onPostExecute swaps lists and hides the
		 * empty state only then.
		 */
		boolean hasData;
		/**
		 * Retry counter shared by the null-reply and bad-format paths of loadDataWS.
		 */
		int count = 0;
		// The load fills lists of its own, handed to the screen on the UI thread in onPostExecute.
		List<GarminData> loaded = new ArrayList<>(), shown = new ArrayList<>();
		@Override
		protected Void doInBackground(Void... unused) {
			try{
				loadDataWS();
			} catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}

		private void loadDataWS(){
			SoapObject response = WebService.InvokeMethod("getGarminData2");

			if (response != null) {
				Log.i("MESSAGE : ", "REFRESH "+" Successful: ");

				String val = response.getProperty(0).toString();

				// "NO-DATA" leaves hasData false, so onPostExecute keeps the old lists and shows
				// the toast.
				if (val.equals("NO-DATA")) {
					Log.i("MESSAGE : ", "REFRESH "+" No DATA: "+ val);

				} else {
					Log.i("MESSAGE : ", "REFRESH "+" Has DATA VALUE: "+ val);

					if(val.contains("messageID")){

						String[] resultStringList = val.split("±");
						Gson gson = new Gson();

						Log.i("MESSAGE : ", "REFRESH "+" Previous Size: "+msgList.size());

						// The shared cache is cleared and refilled from the background thread;
						// loaded gets only the "T-out" messages.
						GlobalScope.garminDataList.clear();
						loaded.clear();

						for (String res : resultStringList) {
							GarminData dd = gson.fromJson(res, GarminData.class);
							GlobalScope.garminDataList.add(dd);
							if(dd.getmsgType().contains("T-out"))
								loaded.add(dd);
						}

						Log.i("MESSAGE : ", "REFRESH "+" New Size: "+loaded.size());

						hasData = true;

						Log.i("MESSAGE : ", "REFRESH "+" has DATA : "+ hasData);

						Collections.sort(loaded, new Comparator<GarminData>() {
							@Override
							public int compare(GarminData lhs, GarminData rhs) {
								return (int) (lhs.getMessageID() - rhs.getMessageID());
							}
						});
						// Same order and filter rules as the other rebuilds, using the filterOpt
						// and newestFirst values at load time.
						if(newestFirst)
							Collections.reverse(loaded);

						shown.clear();
						if(filterOpt == 0)
							shown.addAll(loaded);
						else if(filterOpt == 1){
							for(GarminData dd : loaded){
								if(dd.getjobStatus().contains("Response"))
									shown.add(dd);
							}
						}
						else if(filterOpt == 2){
							for(GarminData dd : loaded){
								if(!dd.getjobStatus().contains("Response"))
									shown.add(dd);
							}
						}

						// A successful load queues UpdateDB work with choice "Read" and type
						// "T-out".
						Intent intent2 = new Intent(me, UpdateDB.class);
						intent2.putExtra("choice", "Read");
						intent2.putExtra("type", "T-out");

						UpdateDB.enqueueWork(me, intent2);
					}
					else {
						// RESULT NO LONGER IN CORRECT FORMAT CALL AGAIN
						Log.i("MESSAGE : ", "REFRESH : RESULT NOT FORMAT WS Call");
						// A non-empty result without "messageID" is retried at once, sharing the
						// null response's count of three more tries.
						if (count < 3) {
							count = count + 1;
							loadDataWS();
						} else {
							count = 0;
						}
					}
				}
			} else {
				// A null reply retries up to three times by recursion. Four nulls in a row make
				// four calls in all (count 0, 1, 2, 3); then count resets to 0 and hasData stays
				// false.
				if (count < 3) {
					count = count + 1;
					Log.i("MESSAGE : ", "REFRESH : " + count);
					loadDataWS();
				} else {
					count = 0;
				}
			}
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// Only a load that found data replaces the lists; otherwise the screen keeps what it
			// showed.
			if (hasData) {
				msgList = loaded;
				filterList = shown;
			}
			if (ad != null) {
				// A new adapter is bound because filterList may now be a new object that the old
				// adapter does not hold.
				ad = new MyAdapter(getBaseContext(), filterList);
				scans.setAdapter(ad);
				ad.notifyDataSetChanged();
			}
			isRefreshing=false;
			invalidateOptionsMenu();
			mListViewContainer.setRefreshing(false);

			if (!hasData) {
				Toast.makeText(me, "No new messages", Toast.LENGTH_LONG).show();
				emptyState.setVisibility(View.VISIBLE);
			}
			else
				emptyState.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws one card per message in myList. getItem returns the position, not the message, and the
	 * row buttons carry their position in a view tag.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		/**
		 * One holder field shared by all rows, reassigned on each getView call.
		 */
		private ViewHolder mHolder = null;

		private final class ViewHolder {
			TextView cardTitle = null;
			TextView cardDate = null;
			TextView cardBody = null;
			TextView cardStatus = null;
			Button cardOptions = null;
			LinearLayout cardBackground = null;
		}

		private List<GarminData> myList;

		public MyAdapter(Context context, List<GarminData> list) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			myList = list;
		}

		@Override
		public int getCount() {
			return myList.size();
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
		 * Only swaps the list reference; nothing is redrawn until notifyDataSetChanged.
		 */
		public void setList(List<GarminData> list) {
			myList = list;

		}

		/**
		 * Reuses convertView when given, looks up the child views again each time, and sets
		 * position tags so click handlers read the row's current position when clicked rather than
		 * when bound.
		 */
		@Override
		public View getView(final int position, View convertView,
		                    ViewGroup parent) {
			try {
				if (convertView == null) {
					mHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.card_item_buttons, null);

					convertView.setTag(mHolder);

				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}

				mHolder.cardTitle = (TextView) convertView.findViewById(R.id.cardTitle);
				mHolder.cardDate = (TextView) convertView.findViewById(R.id.cardDate);
				mHolder.cardBody = (TextView) convertView.findViewById(R.id.cardBody);
				mHolder.cardStatus = (TextView) convertView.findViewById(R.id.cardStatus);
				mHolder.cardOptions = (Button) convertView.findViewById(R.id.btnCardOptions);
				mHolder.cardBackground = (LinearLayout) convertView.findViewById(R.id.LinearLayout);

				Button btnCenter = (Button) convertView.findViewById(R.id.btnCenter);
				btnCenter.setText("Reply");
				btnCenter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doOption(0, (int) v.getTag());
					}
				});
				btnCenter.setTag(position);

				convertView.findViewById(R.id.btnLeft).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
				Button btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doOption(2, (int) v.getTag());
					}
				});
				btnDelete.setTag(position);

				// Positions outside myList leave the row's text as it was.
				if (myList.size()>position && position!=-1){
					// This overwrites the activity's myData, which doOption also uses.
					myData = myList.get(position);

					mHolder.cardOptions.setTag(position);
					mHolder.cardOptions.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showMenu(v, (int) v.getTag());
						}
					});

					String ts = myData.getdateCreated();

					// Server timestamps are Eastern time; convert them to the device's time zone
					Date d;
					// The server time is parsed as New York time, daylight saving included. A
					// January stamp of 1:00:00 PM becomes 6:00:00 PM GMT (a July one 5:00:00 PM)
					// and is then shown in the device zone. A parse failure falls back to the
					// current time.
					SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);

					sdf.setTimeZone(TimeZone.getTimeZone("America/New_York"));
					try {
						d = sdf.parse(ts);
					} catch (ParseException e) {
						e.printStackTrace();
						d = new Date();
					}

					// Formatting in GMT and parsing again in GMT returns the same instant to the
					// second.
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					ts = sdf.format(d);

					try {
						d = sdf.parse(ts);
					} catch (ParseException e) {
						e.printStackTrace();
						d = new Date();
					}

					// The final text uses the same pattern in the device's default zone.
					sdf.setTimeZone(TimeZone.getDefault());
					ts = sdf.format(d);

					// Messages of type "T-out" are titled with "<--" and the sender; any other
					// type shows "Me-->".
					String title = myData.getmsgType().equals("T-out") ? "<--" + myData.getsender() : "Me-->";
					String content = myData.getmsgText();

					mHolder.cardTitle.setText(title);
					mHolder.cardDate.setText(ts);
					// "¿" in the message text marks line breaks.
					mHolder.cardBody.setText(content.replace("¿", "\n"));
					if(myData.getjobStatus() == null)
						mHolder.cardStatus.setText("Unread");
					else {
						// "Undelivered" is rewritten to "Unread" on the message object itself, so
						// the change lasts beyond this row.
						if(myData.getjobStatus().equals("Undelivered"))
							myData.setjobStatus("Unread");
						mHolder.cardStatus.setText(myData.getjobStatus());
					}
				}

				// Unread or undelivered cards get a bold title; all others get a transparent
				// background.
				if(mHolder.cardStatus.getText().toString().toLowerCase().equals("unread") || mHolder.cardStatus.getText().toString().toLowerCase().equals("undelivered")) {
					mHolder.cardTitle.setTypeface(mHolder.cardTitle.getTypeface(), Typeface.BOLD);
				} else
					mHolder.cardBackground.setBackgroundColor(ContextCompat.getColor(me, com.telerik.widget.list.R.color.transparent));

			} catch (Exception e) {
				// Any failure is logged and the row is returned as far as it was filled.
				Log.i("SE-Error", e.getMessage());
			}
			return convertView;
		}
	}

	/**
	 * On each matching broadcast it shows the spinner and starts a new load on its own thread,
	 * without checking whether a load is already running.
	 */
	class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent localIntent) {

			isRefreshing = true;
			refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
			refreshItem.setOnMenuItemClickListener(null);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new callJobData().execute();
					} catch (Exception e) {
						isRefreshing = false;
						me.invalidateOptionsMenu();
					}
				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered at the end of onCreate.
		super.onDestroy();
		me.unregisterReceiver(jobNotificationReceiver);
	}
}
