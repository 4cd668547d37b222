/*
 * Lists the driver's fuel purchases, fetched from the web service on a background thread and shown
 * in reverse of the reply's order. onResume shows a progress dialog and starts a fetch; a swipe on
 * either the list or the empty view starts another after a one second delay. getFuelPurchases
 * builds a new row list off the UI thread and hands it to MyAdapter on the UI thread, where the
 * spinners and progress dialog are also stopped. Each row is one "¿"-separated record that
 * MyAdapter.getView turns into date, fuel type, cost, gallons, fill-up flag and vehicle. A pending
 * "fuel log" default action opens the logging screen once, a second after the view is created.
 */
package com.galnovo.fuel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.CustomProgressDialog;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

public class FuelHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    ListView lvHist;

    SwipeRefreshLayout mListViewContainer;
    SwipeRefreshLayout mEmptyViewContainer;
    LinearLayout emptyState;

    private List<String> historyList = new ArrayList<>();
    private CustomProgressDialog customProgressDialog;

    private AppCompatActivity me;
    private View view;
    private MyAdapter ad;
    /**
     * Parses the first field of each row, read as GMT in getView.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
    /**
     * Formats the parsed time in the device's default zone, with the same pattern as sdf.
     */
    SimpleDateFormat outputFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
    /**
     * Two decimals with at least one integer digit, e.g. 3.5 gives "3.50" and 0.256 gives "0.26".
     */
    DecimalFormat df = new DecimalFormat("#0.00");

    /**
     * Holds the latest fetch thread; each new fetch replaces it without stopping an earlier one,
     * so overlapping fetches each post their own list and the last to finish is shown.
     */
    private Thread thread;

    public static FuelHistoryFragment newInstance() {
        return new FuelHistoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_fuel_history, container, false);
        // The host is cast to AppCompatActivity here and to DrawerActivity below, so this fragment
        // must sit in a DrawerActivity.
        me = (AppCompatActivity) getActivity();

        setHasOptionsMenu(true);

        ((DrawerActivity)me).navSpinner.setVisibility(View.GONE);

        if (me.getSupportActionBar() != null) {
            me.getSupportActionBar().setDisplayShowTitleEnabled(true);
            //Set generic title in the action bar.
            me.getSupportActionBar().setTitle(getString(R.string.fuel_history));
        }
        /////////ButterKnife setup/////////////
        ButterKnife.bind(me);
        /////////////////////////////////////////////////////////////////////
        mListViewContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_listView);
        mEmptyViewContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
        lvHist = (ListView) view.findViewById(R.id.scanList);
        emptyState = (LinearLayout) view.findViewById(R.id.emptyState);

        // Both containers get the same listener, so pulling on the list or on the empty state
        // triggers onRefresh.
        onCreateSwipeToRefresh(mListViewContainer);
        onCreateSwipeToRefresh(mEmptyViewContainer);

        //////////////set up list view//////////////////
        ad = new MyAdapter(me, historyList);
        // The adapter starts on the empty historyList; each fetch later swaps in a new list.
        lvHist.setAdapter(ad);
        customProgressDialog = new CustomProgressDialog();

        FloatingActionButton myFab = (FloatingActionButton) view.findViewById(R.id.fab);

        if (myFab != null) {
            // A long press shows a hint toast; returning false leaves the event unconsumed.
            myFab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(me, "Add Fuel Log", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            myFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(me, Fuel_Logging.class);
                    // The extra "fromHistory" is set to true for Fuel_Logging to read.
                    in.putExtra("fromHistory", true);
                    startActivity(in);
                }
            });
        }

        // After one second, a pending "fuel log" default action opens the logging screen; the
        // action is cleared in every case, so it fires once and other values are simply dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (GlobalScope.defaultAction) {
                    case "fuel log":
                        Intent intent = new Intent(me, Fuel_Logging.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        break;
                }
                GlobalScope.defaultAction = "";
            }
        }, 1000);

        return view;
    }

    /**
     * Links a refresh container to onRefresh and gives its spinner the same colour four times.
     */
    private void onCreateSwipeToRefresh(SwipeRefreshLayout mSwipeRefreshLayout) {
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.clr_dark_yellow,
                R.color.clr_dark_yellow,
                R.color.clr_dark_yellow,
                R.color.clr_dark_yellow);
    }

    private void getFuelPurchases() {
        boolean hasFuelData = false;
        // The request is one "|"-joined string: FUEL, GET_FUEL_PURCHASES, the constant 1, the
        // customer id and the driver id.
        WebService.setExtra("FUEL|GET_FUEL_PURCHASES|1|" + GlobalScope.userInfo.custID + "|" + GlobalScope.userInfo.driverID);
        // The reply is asked for in compressed form; its payload is decompressed below.
        WebService.setCompressed(true);
        SoapObject result = WebService.InvokeMethod("getGenericMethod");

        // A new list is filled here and handed to the adapter on the UI thread, so the shown list
        // changes only there. A null reply leaves it empty and shows the empty state.
        final List<String> found = new ArrayList<>();

        if (result != null) {
            String response = result.getProperty(0).toString();
            // A reply starting "FAIL|" counts as no purchases.
            if (response.startsWith("FAIL|")) {
                hasFuelData = false;
            } else {
                hasFuelData = true;

                try {
                    // The payload is the second "|" field, e.g. "X|abc" gives "abc", which is
                    // decompressed and split into rows on "±"; a reply with no "|" throws here and
                    // is caught below.
                    response = response.split("[\\|]")[1];
                    response = GlobalScope.decompress(response);
                    Collections.addAll(found, response.split("±"));
                    // Reversed so the last row in the reply is shown first.
                    Collections.reverse(found);
                } catch (Exception e) {
                    // A reply without a readable payload shows the empty state, as no reply does.
                    hasFuelData = false;
                    e.printStackTrace();
                }
            }
        }

        // Copied to a final local so the UI-thread Runnable can read it.
        final boolean finalHasFuelData = hasFuelData;

        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                historyList = found;
                ad.setList(historyList);
                ad.notifyDataSetChanged();

                // Both spinners are stopped, since either container may have started the refresh.
                mListViewContainer.setRefreshing(false);
                mEmptyViewContainer.setRefreshing(false);
                customProgressDialog.hideProgDialog();

                // A null reply, a "FAIL|" reply or an unreadable payload each show the toast and
                // the empty state.
                if (!finalHasFuelData) {
                    Toast.makeText(me, "No fuel purchases.", Toast.LENGTH_LONG).show();
                    emptyState.setVisibility(View.VISIBLE);
                } else {
                    emptyState.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The delay runs on the UI thread; the network call then goes to a new background thread
        // so the UI thread never waits on it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                thread = null;
                thread = new Thread(null, new Runnable() {
                    public void run() {
                        getFuelPurchases();
                    }
                }, "MagentoBackground");
                thread.start();
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog is hidden again when the fetch posts its result or when the fragment pauses.
        customProgressDialog.showProgDialog(me, getString(R.string.please_wait));

        try {
            thread = null;
            thread = new Thread(null, new Runnable() {
                public void run() {
                    getFuelPurchases();
                }
            }, "MagentoBackground");
            thread.start();
        } catch (Exception e) {
            Log.e("SE - Error", e.getMessage());
        }

		/*
		 * Mark the app state as active whenever this page resumes.
		 */
        try {
            // Paired with activityPaused in onPause.
            AppState.getInstance().activityResumed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            customProgressDialog.hideProgDialog();
        	/*
    		 * Mark the app state as paused whenever this page pauses.
    		 */
            AppState.getInstance().activityPaused();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows each row string as one list item; the list is swapped whole through setList, and the
     * caller must call notifyDataSetChanged afterwards.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private ViewHolder mHolder = null;
        private List<String> myList;

        public MyAdapter(Context context, List<String> myList) {
            this.mInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);;
            this.myList = myList;
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setList(List<String> list) {
            myList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view gets a holder in its tag; a recycled one reuses the holder already
            // stored there.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row, null);
                convertView.setTag(mHolder);
            }
            else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            // The views are looked up on every call, recycled or not.
            mHolder.scanDate = (TextView) convertView.findViewById(R.id.rowDate);
            mHolder.scanAsset = (TextView) convertView.findViewById(R.id.rowAsset);
            mHolder.scanAddress = (TextView) convertView.findViewById(R.id.rowAddress);
            mHolder.scanGallon = (TextView) convertView.findViewById(R.id.rowGallon);
            mHolder.scanStatus = (TextView) convertView.findViewById(R.id.rowStatus);
            mHolder.scanMode = (TextView) convertView.findViewById(R.id.rowScanMode);
            mHolder.scanAction = (TextView) convertView.findViewById(R.id.rowAction);

            String tmpRow = myList.get(position);

            mHolder.scanDate.setTextColor(Color.BLACK);

            // Fields in order: GMT date, fuel type, total cost, gallons, fill-up marker, vehicle;
            // a row needs at least six.
            String[] tokens = tmpRow.split("¿");

            // If parsing fails, d keeps the current time, so the row shows the time of drawing.
            Date d = new Date();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                d = sdf.parse(tokens[0]);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            Date date = cal.getTime();

            // Converts the GMT time to the device zone for display.
            outputFormat.setTimeZone(TimeZone.getDefault());
            mHolder.scanDate.setText(outputFormat.format(date));
            mHolder.scanAsset.setText("Fuel type: " + tokens[1]);
            // The scanAddress view shows the total cost and scanAsset the fuel type; e.g. a cost
            // field "12.5" shows "Total cost: $12.50".
            mHolder.scanAddress.setText("Total cost: $" + df.format(Double.parseDouble(tokens[2])));
            mHolder.scanGallon.setText("Gallons: " + df.format(Double.parseDouble(tokens[3])));

            if (!tokens[4].equals("<none>")) {
                mHolder.scanStatus.setText("Fill-up");
            }
            else {
                mHolder.scanStatus.setText("");
            }

            if (!tokens[5].equals("<none>")) {
                mHolder.scanMode.setText("Vehicle: " + tokens[5]);
                mHolder.scanMode.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.scanMode.setVisibility(View.GONE);
            }

            // The action view is hidden for every fuel row.
            mHolder.scanAction.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Row views kept in a row view's tag for reuse.
         */
        private final class ViewHolder {
            TextView scanDate;
            TextView scanAsset;
            TextView scanAddress;
            TextView scanGallon;
            TextView scanStatus;
            TextView scanMode;
            TextView scanAction;
        }
    }
}
