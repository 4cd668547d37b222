/*
 * Shows the maintenance history of a vehicle that a web service returns. Each onResume, and each
 * swipe-to-refresh after a one-second delay, starts a background thread running
 * getMaintenanceHistory. That method calls "getVehMaintenanceHist", decompresses the reply and
 * parses it as JSON into MaintHist records. It then posts to the UI thread, which swaps the
 * adapter's list, stops the refresh spinner and switches between the empty state and the vehicle
 * label. MyAdapter draws each record as a row, converting its GMT timestamp to the device time
 * zone.
 */
package com.galnovo.maintenance;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galnovo.object.MaintHist;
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

public class Maintenance_History extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    AppCompatActivity me;
    List<MaintHist> historyList = new ArrayList<>();
    MyAdapter ad;
    Thread thread;
    ListView lvHist;
    LinearLayout emptyState;
    TextView vehicleName;

    /**
     * Both formatters use the same pattern: sdf reads server times as GMT, and outputFormat writes
     * them in the device zone. For example, 2:05 PM GMT shows as 9:05 AM on a device at GMT-5.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
    SimpleDateFormat outputFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
    /**
     * Formats with at most one decimal and no trailing zero, so 1234.56 becomes "1234.6" and 50.0
     * becomes "50".
     */
    DecimalFormat df = new DecimalFormat("#.#");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.maint_hist_list);
        me = this;

        // Status bar colouring exists only from API 21 on, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        Toolbar mToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle("Maintenance History");
        }

        // The list container is kept in a field because the fetch's UI callback has to stop its
        // refresh indicator.
        mListViewContainer = findViewById(R.id.swipeRefreshLayout_listView);
        SwipeRefreshLayout emptyViewContainer = findViewById(R.id.swipeRefreshLayout_emptyView);

        // Both containers send their pull gestures to this activity's onRefresh, so a pull on the
        // empty view also reloads.
        onCreateSwipeToRefresh(mListViewContainer);
        onCreateSwipeToRefresh(emptyViewContainer);

        lvHist = findViewById(R.id.scanList);
        emptyState = findViewById(R.id.emptyState);
        vehicleName = findViewById(R.id.lblVehName);

        // The adapter starts with the same list instance. Each fetch replaces historyList with a
        // new list on the UI thread, which setList then hands to the adapter.
        ad = new MyAdapter(getBaseContext(), historyList);
        lvHist.setAdapter(ad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes, which returns to whatever screen launched this one.
        finish();
    }

    private void getMaintenanceHistory() {
        // Runs on a background thread started by onResume or onRefresh. A null response counts as
        // no data and still updates the UI below.
        SoapObject response = WebService.InvokeMethod("getVehMaintenanceHist");

        // A new list is filled here and handed to the adapter on the UI thread, so the shown list
        // changes only there.
        final List<MaintHist> found = new ArrayList<>();

        boolean hasMaintData = false;

        if (response != null) {

            // The reply is the first property's string; a reply starting with "FAIL|" is treated
            // as no data and is not parsed.
            String responseStr = response.getProperty(0).toString();

            if (!responseStr.startsWith("FAIL|")) {

                // If decompression fails, the error is printed and the unchanged string is passed
                // to the JSON parser.
                try {
                    responseStr = GlobalScope.decompress(responseStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Gson gson = new GsonBuilder().create();
                // The TypeToken carries the generic list type to Gson, which would otherwise not
                // know the element class.
                List<MaintHist> records = gson.fromJson(responseStr, new TypeToken<ArrayList<MaintHist>>() {
                }.getType());

                // The flag is set only when the reply holds at least one record; a reply that
                // parses to nothing or to an empty array counts as no data.
                hasMaintData = records != null && !records.isEmpty();
                if (hasMaintData)
                    found.addAll(records);
            }
        }

        // The anonymous Runnable can only capture effectively final locals, so the flag is copied
        // here.
        final boolean finalHasMaintData = hasMaintData;
        runOnUiThread(new Runnable() {
            public void run() {

                historyList = found;
                ad.setList(historyList);
                ad.notifyDataSetChanged();

                //Close the list's SwipeRefreshLayout
                mListViewContainer.setRefreshing(false);

                //Show a toast if there are no items in the list.
                if (!finalHasMaintData) {
                    // The toast, the empty state and the placeholder label are all shown together
                    // whenever the fetch produced no records.
                    Toast.makeText(me, "No maintenance items.", Toast.LENGTH_LONG).show();
                    emptyState.setVisibility(View.VISIBLE);
                    vehicleName.setText("No vehicle selected.");
                } else {
                    // Index 0 exists because this branch runs only when the flag proved the list
                    // non-empty; the label uses the first record's vehicle name.
                    String vName = "Vehicle: " + historyList.get(0).getvehicleName();
                    vehicleName.setText(vName);
                    emptyState.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        //Go get the maintenance history from our web service.
        try {
            // Each resume starts a new fetch thread. The earlier reference is simply replaced, not
            // stopped.
            thread = null;
            thread = new Thread(null, new Runnable() {
                public void run() {
                    getMaintenanceHistory();
                }
            }, "MagentoBackground");
            thread.start();
        } catch (Exception e) {
            Log.e("SE - Error", e.getMessage());
        }

        try {
            // Reports this activity's resume to the AppState singleton and pairs with
            // activityPaused in onPause. A failure there is only printed.
            AppState.getInstance().activityResumed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AppState.getInstance().activityPaused();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity finishes whenever it stops, so leaving the screen, even to the home screen,
        // ends it, and coming back needs a new launch.
        finish();
    }

    /* change to handle swipe refresh widget */

    private SwipeRefreshLayout mListViewContainer;

    /**
     * Registers this activity as the listener and gives all four colour slots the same colour, so
     * the spinner stays one colour.
     */
    private void onCreateSwipeToRefresh(SwipeRefreshLayout sp_refresh) {

        sp_refresh.setOnRefreshListener(this);
        sp_refresh.setColorSchemeResources(
                R.color.clr_dark_yellow,
                R.color.clr_dark_yellow,
                R.color.clr_dark_yellow,
                R.color.clr_dark_yellow);
    }

    @Override
    public void onRefresh() {

        // onRefresh runs on the UI thread, so this Handler posts to the main looper. After 1000 ms
        // it starts the same background fetch that onResume uses.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Go get the maintenance history from our web service.
                thread = null;
                thread = new Thread(null, new Runnable() {
                    public void run() {
                        getMaintenanceHistory();
                    }
                }, "MagentoBackground");
                thread.start();
            }
        }, 1000);
    }

    /**
     * Serves rows from whatever list setList last supplied; getItem and getItemId both return the
     * position itself, not the record.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private ViewHolder mHolder = null;
        private List<MaintHist> myList;

        public MyAdapter(Context context, List<MaintHist> scanList) {
            super();
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            myList = scanList;
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * This only replaces the reference, so the caller must then call notifyDataSetChanged, as
         * getMaintenanceHistory does.
         */
        public void setList(List<MaintHist> sList) {
            myList = sList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new row is inflated only when there is no recycled view to reuse; its holder
            // travels with it through the view tag.
            if (null == v) {
                mHolder = new ViewHolder();
                v = mInflater.inflate(R.layout.row, null);
                v.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) v.getTag();
            }

            // The six views are looked up again on every call, including for recycled rows.
            mHolder.scanDate = v.findViewById(R.id.rowDate);
            mHolder.scanAsset = v.findViewById(R.id.rowAsset);
            mHolder.scanAddress = v.findViewById(R.id.rowAddress);
            mHolder.scanStatus = v.findViewById(R.id.rowStatus);
            mHolder.scanMode = v.findViewById(R.id.rowScanMode);
            mHolder.scanAction = v.findViewById(R.id.rowAction);

            final MaintHist rRecord = myList.get(position);

            mHolder.scanDate.setTextColor(Color.BLACK);

            //Need to change time to user timezone.
            Date parseDate = new Date();
            // If parsing fails, parseDate keeps its initial value, the current time, and that time
            // is shown for the row.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                parseDate = sdf.parse(rRecord.getgmtDateTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The Calendar round trip yields the same instant; only the formatter's zone changes
            // how it is displayed.
            Calendar c = Calendar.getInstance();
            c.setTime(parseDate);
            Date myDate = c.getTime();
            outputFormat.setTimeZone(TimeZone.getDefault());

            mHolder.scanDate.setText(outputFormat.format(myDate));
            mHolder.scanAsset.setText(rRecord.getitem());
            // For example, a mileage of 1234.56 with operating time 80 shows "Odometer:
            // 1234.6|Engine OT: 80".
            mHolder.scanAddress.setText("Odometer: " + df.format(rRecord.getmileage()) + "|Engine OT: " + rRecord.getoperatingTime());

            // Only a positive cost is shown, so 45.0 prints "Cost: $45", while zero or a negative
            // value prints "Cost: n/a".
            if (rRecord.getserviceCost() > 0)
                mHolder.scanStatus.setText("Cost: $" + df.format(rRecord.getserviceCost()));
            else
                mHolder.scanStatus.setText("Cost: n/a");

            // An empty issuedBy hides the line completely instead of showing an empty label.
            if (!rRecord.getissuedBy().equals("")) {
                mHolder.scanMode.setText("Entered by: " + rRecord.getissuedBy());
                mHolder.scanMode.setVisibility(View.VISIBLE);
            } else {
                mHolder.scanMode.setVisibility(View.GONE);
            }

            // The action view in the shared row layout is always hidden in this list.
            mHolder.scanAction.setVisibility(View.GONE);

            return v;
        }

        /**
         * Holds a row's six text views; it is stored in the row's tag so a recycled row can be
         * matched with its holder.
         */
        private final class ViewHolder {
            TextView scanDate = null;
            TextView scanAsset = null;
            TextView scanAddress = null;
            TextView scanStatus = null;
            TextView scanMode = null;
            TextView scanAction = null;
        }
    }

}
