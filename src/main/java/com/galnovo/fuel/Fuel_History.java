/*
 * Shows the driver's fuel purchases in a pull-to-refresh list. Each time the screen resumes, and
 * one second after a pull on either refresh layout, a new worker thread calls the web service,
 * splits the decompressed reply into rows and posts them to the UI thread. There the adapter's
 * list is replaced, both refresh spinners stop and the empty-state view is shown or hidden.
 * MyAdapter splits each row into fields, converts its time from GMT to the device's zone and fills
 * a row layout. The floating button opens the fuel logging screen, flagged as coming from history.
 */
package com.galnovo.fuel;

import android.content.Context;
import android.content.Intent;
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
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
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

/**
 * Registered as the refresh listener of both swipe layouts, so a pull on the list or on the empty
 * view runs the same onRefresh.
 */
public class Fuel_History extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the most recently started fetch thread; starting a new one only replaces this
     * reference, so earlier threads keep running and whichever posts last sets the list.
     */
    Thread thread;
    MyAdapter ad;
    @BindView(R.id.emptyState) LinearLayout emptyState;
    @BindView(R.id.scanList) ListView lvHist;
    /**
     * Starts empty and is replaced, not filled in place, by each fetch; the adapter keeps its own
     * reference, updated through setList.
     */
    List<String> historyList = new ArrayList<>();
    /**
     * Set to this in onCreate so the anonymous listeners and the worker's UI runnable can use the
     * activity as a Context.
     */
    AppCompatActivity me;
    private SwipeRefreshLayout mListViewContainer;
    /**
     * Parses each row's time as GMT; getView sets the zone before every parse, and only getView
     * uses it, on the UI thread.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
    /**
     * Same pattern as sdf, but getView sets it to the device's current zone before formatting, so
     * a purchase at 3:00 PM GMT shows as 10:00 AM on a device five hours behind GMT.
     */
    SimpleDateFormat outputFormat = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
    /**
     * Keeps at most two decimals and drops trailing zeros: 12.3456 shows as 12.35 and 40.0 as 40.
     */
    DecimalFormat df = new DecimalFormat("#.##");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fuel_history);

        me = this;
        // Binding must follow setContentView because it looks up lvHist and emptyState in the
        // inflated layout; the adapter set below relies on lvHist being bound.
        ButterKnife.bind(this);

        // Status bar coloring needs API 21, so older devices keep the default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Fuel Purchase History");
        }

        // SwipeRefreshLayout around the ListView
        this.mListViewContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_listView);

        // SwipeRefreshLayout around the empty state view
        SwipeRefreshLayout mViewContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_emptyView);

        // register this activity as refresh listener for both layouts
        onCreateSwipeToRefresh(this.mListViewContainer);
        onCreateSwipeToRefresh(mViewContainer);

        // initialize the ListView with a CustomAdapter
        ad = new MyAdapter(getBaseContext(), historyList);
        // The adapter starts with the empty historyList; rows appear only after the fetch started
        // in onResume posts its result.
        lvHist.setAdapter(ad);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The button may be absent from the layout, so both listeners are attached only when it
        // exists.
        if(fab != null) {
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(me,"Add Fuel Log", Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed after the hint toast.
                    return false;
                }
            });
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(me, Fuel_Logging.class);
                    // Tells Fuel_Logging it was opened from this list.
                    i.putExtra("fromHistory", true);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Runs on a worker thread: a blocking web-service call, then the result is handed to the UI
     * thread. A "FAIL|" reply, an unreadable one or no reply at all shows the empty state.
     */
    private void getFuelPurchases()
    {
        // The request is one pipe-separated command string carrying the customer and driver ids
        // from GlobalScope.userInfo; it and the compression flag are set on WebService before the
        // method is invoked.
        WebService.setExtra("FUEL|GET_FUEL_PURCHASES|1|" + GlobalScope.userInfo.custID + "|" + GlobalScope.userInfo.driverID);
        WebService.setCompressed(true);
        SoapObject fuelResults = WebService.InvokeMethod("getGenericMethod");
        // A new list is filled here and handed to the adapter on the UI thread, so a refresh
        // replaces the rows and the shown list changes only there.
        final List<String> found = new ArrayList<>();
        // Starts false so a null reply, which has no property to read, falls through to the empty
        // state.
        boolean hasFuelData = false;
        if(fuelResults != null)
        {
            // Only the first property of the reply is read; its text decides between the FAIL path
            // and the payload path.
            String response = fuelResults.getProperty(0).toString();
            if(response.startsWith("FAIL|"))
                hasFuelData = false;
            else
            {
                hasFuelData = true;
                // Rows are added only after the split and decompress both succeed, so if either
                // throws, found is still empty when the catch runs.
                try {
                    // payload follows the first '|'
                    response = response.split("[\\|]")[1];
                    // decompress
                    response = GlobalScope.decompress(response);
                    // Rows are separated by '±': a payload "a±b±c" gives [a, b, c], which the
                    // reverse below turns into [c, b, a], so the last row the server sends is
                    // shown first.
                    Collections.addAll(found, response.split("±"));
                    Collections.reverse(found);
                } catch (Exception e) {
                    // A reply without a readable payload shows the empty state, as no reply does.
                    hasFuelData = false;
                    e.printStackTrace();
                }
            }
        }
        // Copied into an effectively final local so the UI runnable can read it.
        final boolean finalHasFuelData = hasFuelData;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The activity field and the adapter are both pointed at the new list here, on the
                // UI thread, so the ListView never sees its list change from the worker.
                historyList = found;
                ad.setList(historyList);
                ad.notifyDataSetChanged();
                // Hide progress circles
                mListViewContainer.setRefreshing(false);
                ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_emptyView)).setRefreshing(false);
                // Whenever hasFuelData is false, including after a FAIL| reply, the list has just
                // been cleared and the empty state and a toast are shown.
                if(!finalHasFuelData)
                {
                    Toast.makeText(me,"No fuel purchases.", Toast.LENGTH_LONG).show();
                    emptyState.setVisibility(View.VISIBLE);
                }
                else
                    emptyState.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Handles the toolbar's up arrow; all other items go to the superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);

                // When this screen runs in another app's task, a fresh task is built from the
                // parent's back stack; otherwise the existing parent activity is brought back.
                if(NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed()
    {
        // Back simply finishes this activity rather than using up navigation, so the previous
        // screen in the task is shown.
        finish();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // Each resume starts a fresh fetch, so coming back from the logging screen reloads the
            // list.
            thread = null;
            thread = new Thread(null, new Runnable() {
                public void run()
                {
                    getFuelPurchases();
                }
            }, "MagentoBackground");
            thread.start();
        }
        catch (Exception e){Log.e("SE - Error", e.getMessage());}
        // Resume and pause are reported to AppState as a pair; failures there are printed and do
        // not stop the screen.
        try{AppState.getInstance().activityResumed();} catch (Exception e) {e.printStackTrace();}
    }
    @Override
    public void onPause()
    {
        super.onPause();
        try{AppState.getInstance().activityPaused();} catch (Exception e) {e.printStackTrace();}
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }

    // onCreate handle SwipeRefreshLayout
    private void onCreateSwipeToRefresh(SwipeRefreshLayout mSwipeRefreshLayout)
    {
        // this activity listens to the refresh events
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The same color is given for all four steps, so the spinner stays one color.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow, R.color.clr_dark_yellow);
    }
    // called when the user scroll the refresh view
    @Override
    public void onRefresh()
    {
        // Created on the UI thread, where onRefresh is called, so the delayed runnable also runs
        // there and starts the worker one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                thread = null;
                thread = new Thread(null, new Runnable() {
                    public void run()
                    {
                        getFuelPurchases();
                    }
                }, "MagentoBackground");

                // The spinner keeps turning until getFuelPurchases posts its result and stops it.
                thread.start();
            }
        }, 1000);
    }

    /**
     * Shows one history row per list entry; after setList swaps the list, notifyDataSetChanged
     * must follow so the ListView reads the new count.
     */
    public class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;
        /**
         * A single holder field reused across calls; getView points it at the holder of the view
         * being filled before touching any text view.
         */
        private ViewHolder mHolder = null;
        private List<String> myList;

        public MyAdapter(Context context, List<String> list)
        {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.myList = list;
        }
        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row string.
            return position;
        }
        public void setList(List<String> list)
        {
            myList = list;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view brings its holder through its tag, so only newly inflated views get
            // a new holder.
            if(convertView == null)
            {
                this.mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row, null);
                convertView.setTag(this.mHolder);
            }
            else
                this.mHolder = (ViewHolder) convertView.getTag();

            // The seven text views are looked up again on every call, whether or not the view was
            // recycled.
            this.mHolder.scanDate = (TextView) convertView.findViewById(R.id.rowDate);
            this.mHolder.scanAsset = (TextView) convertView.findViewById(R.id.rowAsset);
            this.mHolder.scanAddress = (TextView) convertView.findViewById(R.id.rowAddress);
            this.mHolder.scanGallon = (TextView) convertView.findViewById(R.id.rowGallon);
            this.mHolder.scanStatus = (TextView) convertView.findViewById(R.id.rowStatus);
            this.mHolder.scanMode = (TextView) convertView.findViewById(R.id.rowScanMode);
            this.mHolder.scanAction = (TextView) convertView.findViewById(R.id.rowAction);
            String historyItem = myList.get(position);

            this.mHolder.scanDate.setTextColor(Color.BLACK);
            // Fields are separated by '¿', and each row needs at least six: time, fuel type, total
            // cost, gallons, a fill-up marker and a vehicle.
            String[] split = historyItem.split("¿");
            Date date = new Date();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // If parsing fails, date keeps the current time set above, so the row shows the
            // present moment.
            try {
                date = sdf.parse(split[0]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Date recordTime = calendar.getTime();
            outputFormat.setTimeZone(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID()));

            this.mHolder.scanDate.setText(outputFormat.format(recordTime));
            this.mHolder.scanAsset.setText("Fuel type: " + split[1]);
            // Cost
            mHolder.scanAddress.setText("Total cost: $" + df.format(Double.parseDouble(split[2])));
            // Gallons
            mHolder.scanGallon.setText("Gallons: " + df.format(Double.parseDouble(split[3])));
            if(!split[4].equals("<none>"))
                this.mHolder.scanStatus.setText("Fill-up");
            else
                this.mHolder.scanStatus.setText("");
            // The vehicle line is shown only when a vehicle is given and hidden otherwise, so a
            // recycled row does not keep an earlier row's vehicle.
            if(!split[5].equals("<none>")) {
                mHolder.scanMode.setText("Vehicle: " + split[5]);
                mHolder.scanMode.setVisibility(View.VISIBLE);
            }
            else
                mHolder.scanMode.setVisibility(View.GONE);
            // The action column is always hidden in this list.
            mHolder.scanAction.setVisibility(View.GONE);

            return convertView;
        }

        private final class ViewHolder
        {
            TextView scanDate = null;
            TextView scanAsset = null;
            TextView scanAddress = null;
            TextView scanGallon = null;
            TextView scanStatus = null;
            TextView scanMode = null;
            TextView scanAction = null;
        }
    }
}
