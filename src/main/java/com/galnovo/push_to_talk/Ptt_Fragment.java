/*
 * Shows a pull-to-refresh list of push-to-talk users from a SOAP web service and starts a talk
 * intent when a row is tapped. onCreateView sets up the list, starts a background thread running
 * getAvailableUsers and sends an "online" status intent. getAvailableUsers fetches one delimited
 * string and then, on the UI thread, splits it into rows and fields. It prefixes each row with a
 * sort key, sorts the rows and refills userList. The adapter reads that same list instance.
 * Becoming visible or a swipe refresh starts another load the same way.
 */
package com.galnovo.push_to_talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Ptt_Fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    AppCompatActivity me;
    ListView myListview;
    /**
     * Shared by reference with the adapter and changed only inside the UI-thread runnable. Each
     * entry is the sort key, "±", then the original row.
     */
    List<String> userList = new ArrayList<String>();
    MyListAdapter ad;
    /**
     * Holds only the most recently started load. Assigning a new thread doesn't stop one already
     * running, so loads can overlap.
     */
    Thread myThread;
    /**
     * Stops its spinner when a non-empty result arrives, while mEmptyViewContainer stops its
     * spinner only on an empty result.
     */
    private SwipeRefreshLayout mListViewContainer;
    private SwipeRefreshLayout mEmptyViewContainer;
    AppState mApplication;

    public static Ptt_Fragment newInstance() {
        return new Ptt_Fragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ppt, container, false);

        // Any exception skips all later setup steps, but the inflated view is still returned.
        try {
            // Turn off the car/driver spinner
            me = (AppCompatActivity) GlobalScope.drawerAct;
            ((DrawerActivity)me).navSpinner.setVisibility(View.GONE);

            if (me.getSupportActionBar() != null) {
                me.getSupportActionBar().setDisplayShowTitleEnabled(true);
                me.getSupportActionBar().setTitle("InterComm");
            }

            mApplication = (AppState) me.getApplicationContext();

            mListViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
            mEmptyViewContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_emptyView);

            // Both layouts use this fragment as their listener, so a pull on either one runs
            // onRefresh.
            onCreateSwipeToRefresh(mListViewContainer);
            onCreateSwipeToRefresh(mEmptyViewContainer);

            myListview = (ListView) rootView.findViewById(R.id.userList);
            // Gets the very list that getAvailableUsers clears and refills, so
            // notifyDataSetChanged is enough to show new rows.
            ad = new MyListAdapter(me.getBaseContext(), userList);
            myListview.setAdapter(ad);
            myListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                    // Guards against a tap on a position that the list no longer holds.
                    if (userList.size() > pos) {
                        String userRow = userList.get(pos);
                        Intent callItt = new Intent("mysay.intent.action.TALK");
                        callItt.setPackage("com.mysay.streeteagle");
                        callItt.putExtra("mysay.intent.extra.USER_TOKEN", GlobalScope.userInfo.mySayToken);
                        // Stored index 2 is original field 1. For the stored row
                        // "Ann±12±u7±True±Ann±Available", "u7" is sent.
                        callItt.putExtra("mysay.intent.extra.BPARTY_USER_ID", userRow.split("±")[2]);
                        // Carries the signed-in user's name, not the tapped row's contact.
                        callItt.putExtra("mysay.intent.extra.BPARTY_USER_NAME", GlobalScope.userInfo.username);
                        startActivity(callItt);
                    }
                }
            });

            myThread = null;
            myThread = new Thread(null, new Runnable() {
                @Override
                public void run() {
                    getAvailableUsers();
                }
            }, "MagentoBackground");
            myThread.start();

            GlobalScope.defaultAction = "";

            // Set Presence as Online
            Intent intentStatus = new Intent("mysay.intent.action.SET_STATUS");
            // Has its own catch, so a failure sending the status is only logged.
            try {
                intentStatus.setPackage("com.mysay.streeteagle");
                intentStatus.putExtra("mysay.intent.extra.USER_TOKEN", GlobalScope.userInfo.mySayToken);
                intentStatus.putExtra("mysay.intent.extra.USER_STATUS", "online");
                me.startService(intentStatus);

            } catch (Exception ex) {
                Log.e("SE-UTILITY", ex.getMessage());
            }


        } catch (Exception ex) {
            Log.e("SE-UTILITY", ex.getMessage());
        }

        return rootView;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every visible transition, so along with onCreateView it can start two loads
        // close together.
        if (isVisibleToUser) {
            myThread = null;
            myThread = new Thread(null, new Runnable() {
                public void run() {
                    getAvailableUsers();
                }
            }, "MagentoBackground");
            myThread.start();

        }
    }


    private void getAvailableUsers() {

        // Called only from threads started in this class, so the web request never runs on the UI
        // thread.
        SoapObject response = WebService.InvokeMethod("getPushToTalkUsers");
        // With a null response the UI is left unchanged, and a running refresh spinner keeps
        // spinning.
        if (response != null) {
            final String myResult = response.getProperty(0).toString();
            // ****************************************
            // Update the UI within the main UI thread
            // ****************************************
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // ***********************
                    // Display the PTT users
                    // ***********************
                    if (myResult.startsWith("FAIL|")) {
                        GlobalScope.displayMsg(me, "Unable to retrieve PTT users");
                    } else if (myResult.equals("")) {
                        mEmptyViewContainer.setRefreshing(false);
                    } else {
                        mListViewContainer.setRefreshing(false);
                        userList.clear();

                        List<String> sortedList = new ArrayList<String>();

                        // Rows are separated by "¿" and fields within a row by "±".
                        String[] userArry = myResult.split("¿");

                        // Prefix each row with its fourth field so sorting groups by it
                        for (String user : userArry) {
                            // Needs at least four non-empty leading fields per row, since split
                            // drops trailing empties. A shorter row throws
                            // ArrayIndexOutOfBoundsException on the UI thread.
                            sortedList.add(user.split("±")[3] + "±" + user);
                        }

                        // Sort the result
                        Collections.sort(sortedList);

                        // Copy the sorted rows into the list
                        for (String user : sortedList) {
                            userList.add(user);
                        }

                        // Notify the adapter
                       ad.notifyDataSetChanged();
                    }
                }
            });
        }

    }


    public class MyListAdapter extends BaseAdapter {

        private List<String> myList;

        private LayoutInflater mInflater = null;

        /**
         * A single holder reference, reassigned on every getView call.
         */
        private ViewHolder mHolder = null;

        public MyListAdapter(Context context, List<String> list) {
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
        /**
         * Only swaps the reference. The rows change only after notifyDataSetChanged.
         */
        public void setList(List<String> list) {
            myList = list;
        }

        private final class ViewHolder {

            TextView contact = null;
            TextView availability = null;
            ImageView contactPic = null;
            TextView mySayID = null;
            TextView driverID = null;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row view gets a holder stored in its tag, and a recycled view reuses the
            // holder from its tag. Its views are looked up again below on every call either way.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.ptt_user, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.contact = (TextView) convertView.findViewById(R.id.txtContact);
            mHolder.availability = (TextView) convertView.findViewById(R.id.txtAvailable);
            mHolder.mySayID = (TextView) convertView.findViewById(R.id.txtMySayID);
            mHolder.driverID = (TextView) convertView.findViewById(R.id.txtDriverID);
            mHolder.contactPic = (ImageView) convertView.findViewById(R.id.contactPic);
            mHolder.availability = (TextView) convertView.findViewById(R.id.txtAvailable);

            if (myList.size() > position) {
                String aRow = myList.get(position);
                // Stored indexes are shifted by one from the original row: 4 is the original field
                // 3 (also the sort key), 5 is field 4, 2 is field 1, and 1 is field 0. The limit -1
                // keeps an empty last field (the status).
                mHolder.contact.setText(aRow.split("±")[4]);
                String status = aRow.split("±", -1)[5];
                mHolder.mySayID.setText(aRow.split("±")[2]);
                mHolder.driverID.setText(aRow.split("±")[1]);

                // The headset icon needs the exact, case-sensitive text "True" in stored field 3;
                // a recycled row loses the icon it showed before.
                if (aRow.split("±")[3].equals("True")) {
                    mHolder.contactPic.setImageResource(R.drawable.ic_action_headset);
                } else {
                    mHolder.contactPic.setImageDrawable(null);
                }

                mHolder.availability.setText(status);
                // Only the exact text "Available" turns green. Anything else, including an empty
                // status, is red.
                if (status.equals("Available")) {
                    mHolder.availability.setTextColor(Color.GREEN);
                } else {
                    mHolder.availability.setTextColor(Color.RED);
                }
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Registers this fragment as the refresh listener and gives the spinner four colour resources
     * to cycle through.
     */
    private void onCreateSwipeToRefresh(SwipeRefreshLayout swipeView) {
        swipeView.setOnRefreshListener(this);
        swipeView.setColorSchemeResources(
                R.color.clr_dark_yellow, R.color.grey, R.color.clr_dark_yellow, com.telerik.widget.list.R.color.white);
    }

    @Override
    public void onRefresh() {
        // onRefresh runs on the UI thread, so this Handler posts to the main looper. The load
        // thread starts one second later, and the spinner stays up at least that long.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                myThread = null;
                myThread = new Thread(null, new Runnable() {
                    public void run() {
                        getAvailableUsers();
                    }
                }, "MagentoBackground");
                myThread.start();
            }
        }, 1000L);
    }
}
