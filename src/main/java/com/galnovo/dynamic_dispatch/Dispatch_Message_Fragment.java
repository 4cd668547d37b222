/*
 * Shows the messages of type "T-out" from the shared GarminData list as cards. The user can filter
 * them by whether their status contains "Response", sort them by message ID, reply to them, mark
 * them read and delete them, and the list reloads from the SOAP service. msgList holds every such
 * message in sort order, and filterList is the filtered view of it that MessageAdapter draws; each
 * filter, sort or delete rebuilds filterList from msgList using filterOpt. Reloads run
 * callJobData, which is started from onResume, the refresh menu item, swipe-to-refresh or a
 * broadcast, and it hands its new lists over on the UI thread. Row buttons and the popup menu call
 * doOption, which picks a message by its filterList position and calls the web service on a
 * background thread.
 */
package com.galnovo.dynamic_dispatch;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class Dispatch_Message_Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    private LinearLayout inner_content;
    private TextView noMsgFound;
    /**
     * Every message of type "T-out" in the current sort order, and the source that filterList is
     * rebuilt from. callJobData.onPostExecute replaces this reference, so no code should hold on
     * to an older list.
     */
    List<GarminData> msgList = new ArrayList();
    /**
     * Bound to filterList in onCreateView. That list object stays the same for the fragment's
     * life, because every rebuild clears and refills it instead of assigning a new one.
     */
    MessageAdapter messageAdapter;
    AppCompatActivity activity;
    /**
     * Thread that starts callJobData. onPause sets it to null, and a new one is built when the old
     * one is null or no longer alive.
     */
    Thread thread;

    /**
     * Message chosen by the latest doOption call. The dialog callbacks and threads that doOption
     * starts read this field later, not a copy of it.
     */
    GarminData myData = null;
    List<GarminData> filterList = new ArrayList<>();
    /**
     * 0 shows all messages, 1 shows those whose status contains "Response", and 2 shows those
     * whose status does not. The radio group sets it, and every rebuild of filterList reads it.
     */
    int filterOpt = 0;
    ListView scanList;
    /**
     * When shouldFinish is true, the activity is finished after an action. newestFirst is the sort
     * order, kept in the "message_screen_newestfirst" preference.
     */
    boolean shouldFinish = false, newestFirst = false;

    /**
     * Menu item at index 2 of msg_menu, set in onCreateOptionsMenu. onRefresh and
     * NotificationReceiver use it, so the menu must be built before they run.
     */
    MenuItem refreshItem;
    View rootView;
    /**
     * True while a load or a reply is running. onCreateOptionsMenu shows a progress view in place
     * of the refresh item while it is set, which is why changes to it are followed by
     * invalidateOptionsMenu.
     */
    boolean isRefreshing;
    private NotificationReceiver jobNotificationReceiver;
    private SwipeRefreshLayout mListViewContainer;

    /**
     * Takes no arguments; the fragment gets its state from GlobalScope and the preferences.
     */
    public static Dispatch_Message_Fragment newInstance() {
        return new Dispatch_Message_Fragment();
    }

    /**
     * Builds the first list from GlobalScope.garminDataList before any reload: it keeps the
     * "T-out" messages, sorts them by ascending message ID and binds the adapter to filterList.
     * The broadcast receiver is registered outside the try, so registration runs even when setup
     * throws, and onDestroy unregisters it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dispatch_message_fragment, container, false);
        try {
            activity = (AppCompatActivity) getActivity();
            setHasOptionsMenu(true);
            // Read before the menu is built, because onCreateOptionsMenu chooses the sort icon
            // from this flag.
            newestFirst = GlobalScope.mApplication.myPrefs().getBoolean("message_screen_newestfirst", false);
            ((DrawerActivity) activity).navSpinner.setVisibility(View.GONE);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
                activity.getSupportActionBar().setTitle(getString(R.string.messages_label));
            }
            mListViewContainer = rootView.findViewById(R.id.swipeRefreshLayout_listView);
            SwipeRefreshLayout mEmptyViewContainer = rootView.findViewById(R.id.swipeRefreshLayout_emptyView);
            FloatingActionButton fab = rootView.findViewById(R.id.fab);
            if (fab != null) {
                fab.setOnLongClickListener(view -> {
                    Toast.makeText(activity, "New Message", Toast.LENGTH_SHORT).show();
                    return false;
                });
                fab.setOnClickListener(view -> {
                    // Clears the message ID slot that doOption fills before a reply, then opens
                    // Compose_Msg.
                    GlobalScope.garminDataStr[0] = "";
                    Intent intent = new Intent(activity, Compose_Msg.class);
                    activity.startActivity(intent);
                });
            }

            scanList = rootView.findViewById(R.id.scanList);
            noMsgFound = rootView.findViewById(R.id.no_msg_label);
            inner_content = rootView.findViewById(R.id.inner_content);
            RadioGroup radioGroup = rootView.findViewById(R.id.radioGroup1);
            if (radioGroup != null)
                radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
                    filterList.clear();
                    switch (i) {
                        case R.id.rdAll:
                            filterList.addAll(msgList);
                            filterOpt = 0;
                            break;
                        case R.id.rdReplied:
                            for (GarminData data : msgList) {
                                if (data.getjobStatus().contains("Response")) {
                                    filterList.add(data);
                                }
                            }
                            filterOpt = 1;
                            break;
                        case R.id.rdNotReplied:
                            for (GarminData data : msgList) {
                                if (!data.getjobStatus().contains("Response")) {
                                    filterList.add(data);
                                }
                            }
                            filterOpt = 2;
                            break;
                        // Any other checked id shows every message, the same as rdAll.
                        default:
                            filterOpt = 0;
                            filterList.addAll(msgList);
                            break;
                    }
                    messageAdapter.notifyDataSetChanged();
                });

            // msgList is a field that outlives the view, so it is cleared first to avoid duplicate
            // entries when the view is created again.
            msgList.clear();
            for (GarminData data : GlobalScope.garminDataList) {
                if (data.getmsgType().equals("T-out"))
                    msgList.add(data);
            }

            // Ascending by message ID; for example, IDs 9, 4 and 6 become 4, 6, 9. Newest-first
            // order is applied only by a reload in loadMessageIndex or by the sort menu item.
            Collections.sort(msgList, (o1, o2) -> (int) (o1.getMessageID() - o2.getMessageID()));
            onCreateSwipeToRefresh(mListViewContainer);

            // The filter starts with every message, which matches filterOpt 0.
            filterList.addAll(msgList);
            messageAdapter = new MessageAdapter(activity, filterList);
            scanList.setAdapter(messageAdapter);

        } catch (Exception e) {
            Log.e("SE -Error", e.getMessage());
        }
        // Clears the busy flag and rebuilds the menu, so the refresh item starts as a normal
        // button.
        isRefreshing = false;
        activity.invalidateOptionsMenu();
        jobNotificationReceiver = new NotificationReceiver();
        // Each broadcast with this action and the default category starts a reload through
        // NotificationReceiver.
        IntentFilter jfilter = new IntentFilter("mysay.intent.extra.SEND_ACTION");
        jfilter.addCategory(Intent.CATEGORY_DEFAULT);
        activity.registerReceiver(jobNotificationReceiver, jfilter);
        return rootView;
    }

    /**
     * Maps popup titles to doOption action codes: Reply is 0, Mark As Read is 1 and Delete is 2.
     * The index is the row's filterList position, read from the options button tag. Matching uses
     * the title text, so a title that matches none of the cases does nothing.
     */
    private void showMenu(View view, final int index) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        final MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.pref_msg_card, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getTitle().toString()) {
                case "Reply":
                    doOption(0, index);
                    break;
                case "Mark As Read":
                    doOption(1, index);
                    break;
                case "Delete":
                    doOption(2, index);
                    break;
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Runs one action on the message at filterList position index: 0 replies, 1 marks it read and
     * 2 deletes it. An index of -1 or an empty list returns at once. The finally block clears the
     * busy flag and redraws as soon as the background work has started, not when that work ends.
     */
    private void doOption(int action, int index) {
        try {
            if (filterList.size() < index || index == -1 || filterList.isEmpty())
                return;
            else
                myData = filterList.get(index);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            if (action == 0) {
                // With an empty response list, the user is offered a free-text message in
                // Compose_Msg instead.
                if (myData.getmsgResponse().equals("")) {
                    new MaterialDialog.Builder(activity)
                            .content("No responses available. Would you like to send a message back?")
                            .positiveText("YES")
                            .negativeText("NO")
                            .negativeColorRes(R.color.theme_color)
                            .autoDismiss(false)
                            .onAny((materialDialog, dialogAction) -> {
                                if (dialogAction.equals(DialogAction.POSITIVE)) {
                                    Intent intent = new Intent(activity, Compose_Msg.class);
                                    activity.startActivity(intent);
                                    materialDialog.dismiss();
                                    // Finishes the host activity after Compose_Msg has been
                                    // started.
                                    activity.finish();
                                } else if (dialogAction.equals(DialogAction.NEGATIVE)) {
                                    materialDialog.dismiss();
                                }
                            })
                            .show();
                    // Runs right after show() returns, before the user answers, so this message ID
                    // is already in slot 0 when Compose_Msg opens.
                    GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
                } else {
                    // Response choices arrive separated by commas. Y and N are shown as Yes and
                    // No, and any "Y/N" entry replaces the whole list with Yes and No. Example:
                    // "Y,N,Later" shows Yes, No, Later, while "Y/N,Maybe" shows only Yes and No.
                    String[] extra = myData.getmsgResponse().split(",");
                    boolean isYesNo = false;
                    for (int i = 0; i < extra.length; i++) {
                        switch (extra[i]) {
                            case "Y":
                                extra[i] = "Yes";
                                break;
                            case "N":
                                extra[i] = "No";
                                break;
                            case "Y/N":
                                isYesNo = true;
                                break;
                        }
                    }
                    if (isYesNo)
                        extra = new String[]{"Yes", "No"};
                    // A final copy for the lambda, needed because extra is reassigned above.
                    final String[] gchoices = extra;
                    new MaterialDialog.Builder(activity)
                            .title("Responses")
                            .items(extra)
                            .itemsCallback((dialog, itemView, which, text) -> {
                                // The web call runs on a new thread; the result toast and list
                                // redraw go back through runOnUiThread.
                                Thread thread = new Thread(() -> {
                                    // which is checked against the choices before any of them is
                                    // read.
                                    if (gchoices.length > which && which != -1) {
                                        isRefreshing = true;
                                        activity.invalidateOptionsMenu();
                                        // Maps the shown label back to the code that is sent: Yes
                                        // becomes Y and No becomes N. Any other choice is sent as
                                        // shown.
                                        String choice = gchoices[which];
                                        switch (choice) {
                                            case "Yes":
                                                choice = "Y";
                                                break;
                                            case "No":
                                                choice = "N";
                                                break;
                                        }
                                        // The choice and garminDataStr[0] are both set before
                                        // sendMsgResponse is invoked below.
                                        WebService.setExtra(choice);
                                        // Set before the call. If the reply contains
                                        // "Successfully", the status becomes "Response
                                        // Undelivered"; otherwise it stays "Response: " plus the
                                        // choice. Both values contain "Response", so the message
                                        // counts as replied in the filters either way.
                                        myData.setjobStatus("Response: " + gchoices[which]);
                                        GlobalScope.garminDataStr[0] = myData.getMessageID() + "";
                                        SoapObject response = WebService.InvokeMethod("sendMsgResponse");
                                        if (response != null) {
                                            String res = response.getProperty("sendMsgResponseResult").toString();
                                            int mIndex = msgList.indexOf(myData);
                                            if (res.contains("Successfully")) {
                                                myData.setjobStatus("Response Undelivered");
                                                msgList.get(mIndex).setjobStatus("Response Undelivered");
                                            }
                                            activity.runOnUiThread(() -> {
                                                Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
                                                isRefreshing = false;
                                                activity.invalidateOptionsMenu();
                                                // updateItems refills the adapter's list, which is
                                                // filterList, with every message in msgList,
                                                // whatever filterOpt is.
                                                messageAdapter.updateItems(msgList);
                                                messageAdapter.notifyDataSetChanged();
                                                if (shouldFinish)
                                                    activity.finish();
                                            });
                                        }
                                    }
                                });
                                thread.start();
                            })
                            .show();
                }
            }
            else {
                // Actions 1 (Mark As Read) and 2 (Delete) send the status "Read" or "Deleted" to
                // updateWorkStatus. Locally 1 sets the status text, while 2 removes the message
                // from the global list, msgList and filterList.
                // GlobalScope.currentLocation must be set before this thread runs.
                Thread thread = new Thread(() -> {
                    GlobalScope.garminDataStr[0] = "" + myData.getMessageID();
                    GlobalScope.garminDataStr[1] = action == 1 ? "Read" : "Deleted";
                    // Sends the message ID, the new status, the current UTC time and the device's
                    // latitude and longitude.
                    WebService.setExtra(GlobalScope.garminDataStr[0], GlobalScope.garminDataStr[1], GlobalScope.getCurrentUTC(), GlobalScope.currentLocation.getLatitude(), GlobalScope.currentLocation.getLongitude());
                    SoapObject response = WebService.InvokeMethod("updateWorkStatus");
                    if (response != null) {
                        String result = response.getProperty("updateWorkStatusResult").toString();
                        // The lists the adapter reads change only on the UI thread.
                        activity.runOnUiThread(() -> {
                            // Local data changes only when the reply starts with "Success"; any
                            // other reply leaves the lists as they are, and they are just redrawn.
                            if (result.startsWith("Success")) {
                                if (action == 1) {
                                    myData.setjobStatus(GlobalScope.garminDataStr[1]);
                                } else {
                                    GlobalScope.garminDataList.remove(myData);
                                    filterList.remove(myData);
                                    msgList.remove(myData);
                                }
                            }
                            // An empty msgList hides the list and shows the no-message label.
                            // Nothing here switches it back; that happens in onPostExecute.
                            if (msgList.size() == 0) {
                                noMsgFound.setVisibility(View.VISIBLE);
                                inner_content.setVisibility(View.GONE);
                            }
                            messageAdapter.notifyDataSetChanged();
                        });
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when the action above threw, so the busy flag never stays set because of
            // this method.
            isRefreshing = false;
            activity.invalidateOptionsMenu();
            messageAdapter.notifyDataSetChanged();
            if (shouldFinish)
                activity.finish();
        }
    }

    /**
     * All four colour slots use the same colour, so the spinner keeps one colour as it turns.
     */
    private void onCreateSwipeToRefresh(SwipeRefreshLayout refresh) {
        refresh.setOnRefreshListener(this);
        refresh.setColorSchemeResources(R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow);
    }

    /**
     * Works by position in msg_menu: item 0 is hidden, item 2 is the refresh item and item 3 is
     * the sort item. Reordering the menu resource changes which items these lines affect. While
     * isRefreshing is set, the refresh item shows a progress view and loses its click listener.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.msg_menu, menu);
        refreshItem = menu.getItem(2);
        menu.getItem(0).setVisible(false);
        if (isRefreshing) {
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
        }
        MenuItem sortItem = menu.getItem(3);
        // The icon shows the order now in use: descending for newest first, ascending otherwise.
        if (newestFirst) {
            sortItem.setIcon(ContextCompat.getDrawable(activity, R.drawable.sort_descending));
        } else {
            sortItem.setIcon(ContextCompat.getDrawable(activity, R.drawable.sort_ascending));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A reload starts only when the last thread has ended; if it is still alive, the busy
            // flag is cleared again. When thread is null, as after onPause, isAlive throws, and
            // the catch clears the flag without starting a reload.
            case R.id.menu_refresh:
                isRefreshing = true;
                refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
                refreshItem.setOnMenuItemClickListener(null);
                activity.invalidateOptionsMenu();
                try {
                    if (!thread.isAlive()) {
                        thread = null;
                        // This thread only calls execute on a new callJobData; "MagentoBackground"
                        // is the thread's name.
                        thread = new Thread(null, () -> {
                            try {
                                new callJobData().execute();
                            } catch (Exception e) {
                                isRefreshing = false;
                                activity.invalidateOptionsMenu();
                            }
                        }, "MagentoBackground");
                        thread.start();
                    } else {
                        isRefreshing = false;
                        activity.invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    isRefreshing = false;
                    activity.invalidateOptionsMenu();
                }

                break;
            // Asks UpdateDB to mark messages of type "T-out" as "Deleted". Locally it removes only
            // the messages whose status does not contain "Response", so replied messages stay
            // listed.
            case R.id.menu_delete: {
                if (msgList != null && msgList.size() > 0) {
                    new MaterialDialog.Builder(activity)
                            .content("Delete all messages? (Cannot be undone)")
                            .positiveText("DELETE")
                            .negativeText("CANCEL")
                            .negativeColorRes(R.color.theme_color)
                            .autoDismiss(false)
                            .onAny((materialDialog, dialogAction) -> {
                                if (dialogAction.equals(DialogAction.POSITIVE)) {
                                    ProgressDialog pDialog = null;
                                    try {
                                        pDialog = new ProgressDialog(activity);
                                        pDialog.setMessage("Deleting messages...");
                                        pDialog.show();
                                        Intent updateDataTable = new Intent(activity, UpdateDB.class);
                                        updateDataTable.putExtra("choice", "Deleted");
                                        updateDataTable.putExtra("type", "T-out");
                                        UpdateDB.enqueueWork(activity, updateDataTable);
                                        // The matches are collected first and removed afterwards
                                        // with removeAll, because removing items from msgList
                                        // inside its own for-each loop would throw
                                        // ConcurrentModificationException.
                                        List<GarminData> deleteList = new ArrayList<>();
                                        for (GarminData data : msgList) {
                                            if (!data.getjobStatus().contains("Response")) {
                                                deleteList.add(data);
                                            }
                                        }
                                        msgList.removeAll(deleteList);
                                        if (msgList.size() == 0) {
                                            noMsgFound.setVisibility(View.VISIBLE);
                                            inner_content.setVisibility(View.GONE);
                                        }
                                        // Rebuilds filterList with the current filterOpt, using
                                        // the same rules as the radio group.
                                        filterList.clear();
                                        if (filterOpt == 0) {
                                            filterList.addAll(msgList);
                                        } else if (filterOpt == 1) {
                                            for (GarminData data : msgList) {
                                                if (data.getjobStatus().contains("Response")) {
                                                    filterList.add(data);
                                                }
                                            }
                                        } else if (filterOpt == 2) {
                                            for (GarminData data : msgList) {
                                                if (!data.getjobStatus().contains("Response")) {
                                                    filterList.add(data);
                                                }
                                            }
                                        }
                                        deleteList.clear();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // The nested finally makes sure the confirm dialog closes
                                        // even when dismiss or notify throws; with
                                        // autoDismiss(false) it would otherwise stay open.
                                        try {
                                            if (pDialog != null)
                                                pDialog.dismiss();
                                            messageAdapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            materialDialog.dismiss();
                                        }
                                    }

                                } else if (dialogAction.equals(DialogAction.NEGATIVE)) {
                                    materialDialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // With no messages, an alert is shown and no confirm dialog opens.
                    GlobalScope.displayMsg(activity, getString(R.string.no_msg_alert));
                }
                break;
            }
            case R.id.menu_new: {
                // Opens Compose_Msg for a new message with the ID slot cleared, the same as the
                // floating button.
                GlobalScope.garminDataStr[0] = "";
                Intent intent = new Intent(activity, Compose_Msg.class);
                activity.startActivity(intent);
                break;
            }
            case R.id.menu_sort: {
                // Flips the order and saves it. msgList is then reversed in place, so 4, 6, 9
                // becomes 9, 6, 4, and filterList is rebuilt with filterOpt.
                newestFirst = !newestFirst;
                try {
                    GlobalScope.mApplication.myPrefs().edit().putBoolean("message_screen_newestfirst", newestFirst).apply();
                    Collections.reverse(msgList);
                    filterList.clear();
                    if (filterOpt == 0) {
                        filterList.addAll(msgList);
                    } else if (filterOpt == 1) {
                        for (GarminData data1 : msgList) {
                            if (data1.getjobStatus().contains("Response")) {
                                filterList.add(data1);
                            }
                        }
                    } else if (filterOpt == 2) {
                        for (GarminData data1 : msgList) {
                            if (!data1.getjobStatus().contains("Response")) {
                                filterList.add(data1);
                            }
                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rebuilds the menu so that the sort icon matches the new order.
                activity.invalidateOptionsMenu();
                break;
            }
        }
        // Each case falls through to the superclass, whose result is returned for every item.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads messages in doInBackground and publishes them to the fragment in onPostExecute on the
     * UI thread. An AsyncTask can be executed only once, so every reload creates a new instance.
     */
    private class callJobData extends AsyncTask<Void, String, Void> {

        /**
         * Tells onPostExecute whether to publish loaded and shown. It is true after a parsed reply
         * or a null reply, and false after "NO-DATA" or when the load throws.
         */
        boolean hasGarminData;
        // The load fills lists of its own, handed to the fragment on the UI thread in
        // onPostExecute. They start from the messages shown, for a null reply.
        List<GarminData> loaded = new ArrayList<>(msgList), shown = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Exceptions are only printed; onPostExecute still runs, and the busy flag and
                // spinner are reset there.
                loadMessageIndex();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Property 0 holds either "NO-DATA" or JSON GarminData records separated by "±". Any other
         * reply replaces the global list and the loaded messages. This runs off the UI thread;
         * msgList and filterList change only in onPostExecute.
         */
        private void loadMessageIndex() {
            SoapObject response = WebService.InvokeMethod("getGarminData2");
            hasGarminData = false;
            if (response != null) {
                // processing response
                String sResponse = response.getProperty(0).toString();
                if (!sResponse.equals("NO-DATA")) {
                    // Example: a reply of three JSON texts joined by "±" gives three records, and
                    // Gson parses each one into a GarminData.
                    String[] data = sResponse.split("±");
                    Gson gson = new Gson();
                    // The global list is cleared only when a real reply arrives. It is then
                    // refilled with records of every type, while loaded keeps only those whose
                    // type contains "T-out".
                    GlobalScope.garminDataList.clear();
                    loaded.clear();
                    for (String json : data) {
                        GarminData data1 = gson.fromJson(json, GarminData.class);
                        GlobalScope.garminDataList.add(data1);
                        if (data1.getmsgType().contains("T-out"))
                            loaded.add(data1);
                    }
                    hasGarminData = true;
                }
            } else {
                // A null reply still publishes. loaded is then the copy of msgList made when this
                // task was created, sorted and filtered again.
                hasGarminData = true;
            }
            if (hasGarminData) {
                // Sorted ascending by message ID and reversed for newest first; for example, 4, 6,
                // 9 becomes 9, 6, 4.
                Collections.sort(loaded, (o1, o2) -> (int) (o1.getMessageID() - o2.getMessageID()));
                if (newestFirst)
                    Collections.reverse(loaded);
                // shown is built from loaded with the same three filterOpt rules the fragment
                // uses.
                shown.clear();
                if (filterOpt == 0) {
                    shown.addAll(loaded);
                } else if (filterOpt == 1) {
                    for (GarminData data : loaded) {
                        if (data.getjobStatus().contains("Response")) {
                            shown.add(data);
                        }
                    }
                } else if (filterOpt == 2) {
                    for (GarminData data : loaded) {
                        if (!data.getjobStatus().contains("Response")) {
                            shown.add(data);
                        }
                    }
                }

                // After each load that will be published, UpdateDB is asked to mark messages of
                // type "T-out" as "Read".
                Intent updateDataTable = new Intent(activity, UpdateDB.class);
                updateDataTable.putExtra("choice", "Read");
                updateDataTable.putExtra("type", "T-out");
                UpdateDB.enqueueWork(activity, updateDataTable);
            }
        }


        /**
         * Runs on the UI thread, so the fragment's lists are changed here. msgList takes the
         * loaded list, while filterList keeps the same object because the adapter holds it.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (hasGarminData) {
                msgList = loaded;
                filterList.clear();
                filterList.addAll(shown);
            }
            if (messageAdapter != null)
                messageAdapter.notifyDataSetChanged();
            isRefreshing = false;
            activity.invalidateOptionsMenu();
            // Stops the swipe spinner whatever started the load.
            mListViewContainer.setRefreshing(false);
            if (!hasGarminData) {
                Toast.makeText(activity, "No new messages", Toast.LENGTH_LONG).show();
            }
            // The label depends on filterList, so a filter with no matches also shows the
            // no-message label.
            if (filterList != null && filterList.size() == 0) {
                inner_content.setVisibility(View.GONE);
                noMsgFound.setVisibility(View.VISIBLE);
            } else {
                inner_content.setVisibility(View.VISIBLE);
                noMsgFound.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the default action is "compose", Compose_Msg opens and the action is cleared so it runs
     * once. Otherwise a reload starts: onPause sets thread to null, so each resume builds a new
     * one, and the isAlive check keeps a running thread from being started a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GlobalScope.defaultAction.equalsIgnoreCase("compose")) {
            GlobalScope.garminDataStr[0] = "";
            Intent intent = new Intent(activity, Compose_Msg.class);
            GlobalScope.defaultAction = "";
            activity.startActivity(intent);
        } else {
            if (thread == null) {
                thread = new Thread(null, () -> {
                    try {
                        new callJobData().execute();
                    } catch (Exception e) {
                        isRefreshing = false;
                        activity.invalidateOptionsMenu();
                    }
                }, "MagentoBackground");
            }
            isRefreshing = true;
            activity.invalidateOptionsMenu();
            if (!thread.isAlive())
                thread.start();
            try {
                // Paired with activityPaused in onPause.
                AppState.getInstance().activityResumed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Drops only the reference; a thread that is still running keeps running.
        super.onPause();
        if (thread != null) {
            thread = null;
        }
        try {
            AppState.getInstance().activityPaused();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Swipe to refresh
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
                        } catch (Exception e) {
                            isRefreshing = false;
                            activity.invalidateOptionsMenu();
                        }
                    }, "MagentoBackground");
                    thread.start();
                } else {
                    isRefreshing = false;
                    activity.invalidateOptionsMenu();
                }
            } catch (Exception e) {
                isRefreshing = false;
                activity.invalidateOptionsMenu();
            }
            // Rebuilds the menu so that the refresh item's state matches isRefreshing.
            activity.invalidateOptionsMenu();
        }, 1000);
    }


    /**
     * Draws each GarminData in myList as a card with its sender, date, body, status, and reply,
     * options and delete buttons. myList is the list object passed in, filterList here, so the
     * fragment's changes to it show after notifyDataSetChanged.
     */
    public class MessageAdapter extends BaseAdapter {

        private List<GarminData> myList;
        private LayoutInflater mInflater = null;
        private ViewHolder mHolder = null;

        public MessageAdapter(Context context, List<GarminData> list) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myList = list;
        }

        /**
         * Copies items into myList in place instead of replacing it, so the fragment's filterList
         * keeps its identity. items must not be myList itself, because clearing would empty both.
         */
        public void updateItems(List<GarminData> items) {
            myList.clear();
            myList.addAll(items);
            notifyDataSetChanged();
        }

        public int getCount() {
            return myList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        /**
         * Replaces the list reference; afterwards the adapter no longer reads the list given to
         * the constructor.
         */
        public void setList(List<GarminData> list) {
            myList = list;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Reuses convertView and its ViewHolder when one is given, but looks up the views again on
         * every call. Buttons carry their row position as a tag that is read at click time, so a
         * recycled row acts on the position it was last drawn for.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.card_item_buttons, null);
                    mHolder = new ViewHolder();
                    convertView.setTag(mHolder);
                } else {
                    mHolder = (ViewHolder) convertView.getTag();
                }

                mHolder.cardTitle = convertView.findViewById(R.id.cardTitle);
                mHolder.cardDate = convertView.findViewById(R.id.cardDate);
                mHolder.cardBody = convertView.findViewById(R.id.cardBody);
                mHolder.cardStatus = convertView.findViewById(R.id.cardStatus);
                mHolder.cardOptions = convertView.findViewById(R.id.btnCardOptions);
                mHolder.cardBackground = convertView.findViewById(R.id.LinearLayout);
                // A local, so drawing rows leaves the message that doOption acts on alone.
                GarminData myData = null;
                // Only positions inside myList are drawn. Outside that range myData stays null,
                // the reply button lines below throw, and the catch logs the error and returns the
                // row unchanged.
                if (myList.size() > position && position != -1) {
                    myData = myList.get(position);

                    // The options button's position tag is read back by showMenu when the button
                    // is clicked.
                    mHolder.cardOptions.setTag(position);
                    mHolder.cardOptions.setOnClickListener(view -> showMenu(view, (int) view.getTag()));

                    String tmp = myData.getdateCreated();
                    Date newDate, newDate1;

                    // The server timestamp is read as New York time, daylight saving included.
                    // It is formatted and re-read in GMT (the same instant) and then shown in the
                    // device zone. For example, 1:00:00 PM in January is 6:00:00 PM GMT and shows
                    // as 6:00:00 PM on a device set to GMT. A parse failure shows the current time
                    // instead.
                    SimpleDateFormat originalFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
                    originalFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
                    try {
                        newDate = originalFormat.parse(tmp);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        newDate = new Date();
                    }
                    originalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    tmp = originalFormat.format(newDate);
                    try {
                        newDate1 = originalFormat.parse(tmp);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        newDate1 = new Date();
                    }
                    originalFormat.setTimeZone(TimeZone.getDefault());
                    tmp = originalFormat.format(newDate1);
                    // Messages of type "T-out" are titled "<--" plus the sender; any other type is
                    // titled "Me-->".
                    String mtitle = myData.getmsgType().equals("T-out") ? "<--" + myData.getsender() : "Me-->";
                    String mBody = myData.getmsgText();
                    mHolder.cardTitle.setText(mtitle);
                    mHolder.cardDate.setText(tmp);
                    // Each "¿" in the message text is shown as a line break.
                    mHolder.cardBody.setText(mBody.replace("¿", "\n"));
                    if (myData.getjobStatus() == null) {
                        mHolder.cardStatus.setText("Unread");
                    } else {
                        // An "Undelivered" status is rewritten to "Unread" on the message object
                        // itself, not just on the label.
                        if (myData.getjobStatus().equals("Undelivered")) {
                            myData.setjobStatus("Unread");
                        }
                        mHolder.cardStatus.setText(myData.getjobStatus());
                    }
                }

                // The test ignores case. Unread or undelivered rows get a bold title; other rows
                // get a transparent background.
                if (mHolder.cardStatus.getText().toString().toLowerCase().equals("unread") || mHolder.cardStatus.getText().toString().toLowerCase().equals("undelivered")) {
                    mHolder.cardTitle.setTypeface(mHolder.cardTitle.getTypeface(), Typeface.BOLD);

                } else {
                    mHolder.cardBackground.setBackgroundColor(ContextCompat.getColor(activity, com.telerik.widget.list.R.color.transparent));
                }

                Button replyBtn = (Button) convertView.findViewById(R.id.btnCenter);
                replyBtn.setText("Reply");
                // The reply button is disabled and greyed out when the response list is "NONE".
                if (myData.getmsgResponse().equals("NONE")) {
                    replyBtn.setEnabled(false);
                    replyBtn.setTextColor(getResources().getColor(com.telerik.widget.feedback.R.color.grey_text_color));
                } else {
                    replyBtn.setEnabled(true);
                    replyBtn.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.black));
                }
                // The listener reads the tag when clicked, so setting the tag after it still
                // works.
                replyBtn.setOnClickListener(view -> doOption(0, (int) view.getTag()));
                replyBtn.setTag(position);


                // INVISIBLE rather than GONE keeps the space of the side buttons in the card
                // layout.
                convertView.findViewById(R.id.btnLeft).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);

                Button deleteBtn = (Button) convertView.findViewById(R.id.btnDelete);
                // Delete asks for confirmation first, then calls doOption with action 2 for this
                // row's position.
                deleteBtn.setOnClickListener(view -> new MaterialDialog.Builder(activity)
                        .content(getString(R.string.delete_confirmation_msg))
                        .positiveText(getString(R.string.yes))
                        .negativeText(getString(R.string.no))
                        .negativeColorRes(R.color.theme_color)
                        .autoDismiss(false)
                        .onAny((materialDialog, dialogAction) -> {
                            if (dialogAction.equals(DialogAction.POSITIVE)) {
                                materialDialog.dismiss();
                                doOption(2, (int) view.getTag());
                            } else if (dialogAction.equals(DialogAction.NEGATIVE)) {
                                materialDialog.dismiss();
                            }
                        })
                        .show());
                deleteBtn.setTag(position);

            } catch (Exception e) {
                Log.i("SE-Error", e.getMessage());

            }
            return convertView;
        }

        /**
         * Its fields are filled again on every getView call.
         */
        private final class ViewHolder {
            TextView cardTitle = null;
            TextView cardDate = null;
            TextView cardBody = null;
            TextView cardStatus = null;
            Button cardOptions = null;
            LinearLayout cardBackground = null;
        }
    }

    /**
     * Marks the fragment busy and starts a load two seconds after each broadcast. refreshItem must
     * exist, so the menu must be built before a broadcast arrives. It does not call
     * invalidateOptionsMenu itself; callJobData.onPostExecute does.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isRefreshing = true;
            refreshItem.setActionView(R.layout.action_bar_indeterminate_progress);
            refreshItem.setOnMenuItemClickListener(null);
            new Handler().postDelayed(() -> {
                new callJobData().execute();
            }, 2000);

        }
    }

    /**
     * Unregisters the receiver that onCreateView registered on the same activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(jobNotificationReceiver);
    }
}
