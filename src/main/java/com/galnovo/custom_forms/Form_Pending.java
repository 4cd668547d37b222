/*
 * Lists the forms saved in the "custom_form_list" shared preferences and lets the user send, edit
 * or delete each one. loadSharedPreferences copies the stored entries into formMap.
 * loadPendingForms then turns formMap into the rows behind the list and fills four lookup maps
 * that tie each row's first line back to its formMap key. onCreate loads formMap and sets up the
 * list and its click dialog, onResume starts the first build of the rows, and each send or delete
 * rewrites the preferences before both loaders run again. Stored values are "±"-separated: field 0
 * holds the form text, field 4 its saved time and field 5 a required-field mark.
 */
package com.galnovo.custom_forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.ksoap2.serialization.SoapObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Form_Pending extends AppCompatActivity {
    /**
     * Rows for the list, each with a "date" entry (the two-line title) and a "form_info" entry.
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    List<Map<String,String>> PendingData = new ArrayList<>();
    ListView formListView;
    LinearLayout pendingView;

    AppCompatActivity me;
    /**
     * Maps each form key, which is the preference key with every "±" turned into a line break, to
     * the raw stored value.
     */
    Map<String,String> formMap = new HashMap<>();
    /**
     * Maps a formatted row time to its form key. It is also used to drop later forms whose time
     * formats to a row time already present.
     */
    Map<String,String> lookup = new HashMap<>();
    /**
     * Maps a row title to its form key. The click handler reads this map.
     */
    Map<String,String> reverseLookup = new HashMap<>();
    /**
     * Maps a form key to its time with the raw offset added. That text is cut out of the key to
     * build the title's first line.
     */
    Map<String,String> dateLookup = new HashMap<>();
    /**
     * Maps the time held in dateLookup to the row time, which becomes the title's second line.
     */
    Map<String,String> localDateLookup = new HashMap<>();

    /**
     * The first onResume load clears this, so later resumes of the same instance don't rebuild the
     * list.
     */
    boolean doLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.form_hist_list);

        me = this;

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.theme_color_dark));
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Pending Forms");
        }

        pendingView = findViewById(R.id.PendingLayout);
        // formMap must be filled before the emptiness check below. The rows themselves are built
        // later, by loadPendingForms from onResume.
        loadSharedPreferences();
        if(formMap.size() == 0) {
            pendingView.setVisibility(View.GONE);
            GlobalScope.displayMsg(me, "There are no pending forms");
        } else {
            pendingLv = findViewById(R.id.lvPending);
            // The adapter is created only once and stays bound to PendingData, so refreshing means
            // changing PendingData and notifying.
            if(PendingAdapter == null) {
                PendingAdapter = new SimpleAdapter(this, PendingData, android.R.layout.simple_list_item_2,
                        new String[]{"date", "form_info"},
                        new int[]{android.R.id.text1, android.R.id.text2}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);

                        TextView tv = row.findViewById(android.R.id.text1);
                        // Sets the title line (text1) to 14 scaled pixels; the form details in
                        // text2 keep their default size.
                        tv.setTextSize(14);

                        return row;
                    }
                };
            }
            pendingLv.setAdapter(PendingAdapter);
            // The click handler works back from the visible first line: its text has to equal a
            // key that loadPendingForms put in reverseLookup, or formKey and formInfo come back
            // null.
            pendingLv.setOnItemClickListener((parent, v, position, id) -> {
                TextView tv = v.findViewById(android.R.id.text1);
                final String listText = tv.getText().toString();
                final String formKey = reverseLookup.get(listText);
                final String formInfo = formMap.get(formKey);

                AlertDialog.Builder builder = new AlertDialog.Builder(me);
                builder.setTitle("What would you like to do with this saved form?");
                builder.setItems(new CharSequence[]
                                {"Send", "Edit", "Remove", "Cancel"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        //Send

                                        String reqField = formInfo.split("±")[5];
                                        // Only a value whose field 5 is exactly "-1" is sent. Any
                                        // other mark leaves the form stored and tells the user to
                                        // edit it.
                                        if(reqField.equals("-1")) {
                                            // The whole raw stored value goes to the web service
                                            // as the extra for the "saveSavedCustomForm" call.
                                            WebService.setExtra(formInfo);
                                            SoapObject rslt = WebService.InvokeMethod("saveSavedCustomForm");
                                            // A null result leaves the form, the file and the list
                                            // unchanged, with no message.
                                            if(rslt != null) {
                                                final String res = rslt.getProperty(0).toString();
                                                // Any reply containing "Successfully" counts as
                                                // sent. Any other reply text is shown to the user as
                                                // it stands.
                                                if(res.contains("Successfully")) {
                                                    me.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            GlobalScope.displayMsg(me, "Form sent sucessfully!");
                                                        }
                                                    });

                                                    // After the sent form is dropped, the preference
                                                    // file is rewritten from formMap: it is cleared,
                                                    // then each remaining entry is stored with its line
                                                    // breaks turned back into "±", the key form
                                                    // loadSharedPreferences reads.
                                                    formMap.remove(formKey);
                                                    SharedPreferences prefs =
                                                            me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.clear();
                                                    for(Map.Entry<String,String> ent : formMap.entrySet()) {
                                                        if(ent != null) {
                                                            editor.putString(ent.getKey().replace("\n", "±"),
                                                                    ent.getValue());
                                                        }
                                                    }
                                                    editor.apply();

                                                    // formMap is rebuilt from the file just written, so
                                                    // the maps match what is stored.
                                                    loadSharedPreferences();

                                                    me.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // When formMap is now empty, loadPendingForms leaves
                                                            // the old rows in PendingData, so the layout is
                                                            // hidden instead.
                                                            loadPendingForms();
                                                            PendingAdapter.notifyDataSetChanged();
                                                            if(formMap.size() == 0) {
                                                                pendingView.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    me.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            GlobalScope.displayMsg(me, res);
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            GlobalScope.displayMsg(me, "This form contains required fields that have not been entered. Please edit the form to continue.");
                                        }
                                        // Closes the options dialog in every send outcome,
                                        // including a failed required-field check.
                                        dialog.cancel();
                                        break;
                                    case 1:
                                        //Edit
                                        Intent myIntent = new Intent(me, Custom_Form.class);
                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // The raw stored value is handed to Custom_Form as
                                        // "savedForm". This activity then finishes, so the list is
                                        // loaded afresh on the next visit.
                                        myIntent.putExtra("savedForm", formInfo);
                                        startActivity(myIntent);
                                        me.finish();
                                        break;
                                    case 2:
                                        //Remove
                                        AlertDialog.Builder remBuilder = new AlertDialog.Builder(me);
                                        // Deletion asks for confirmation first. Only "Yes" changes
                                        // formMap and the file.
                                        remBuilder.setTitle("Confirm");
                                        remBuilder.setMessage("Are you sure you want to delete this saved form (cannot be undone)?");
                                        remBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Removes the form and rewrites the whole preference
                                                // file from the remaining entries. It then reloads
                                                // formMap and rebuilds the rows on this UI thread.
                                                formMap.remove(formKey);
                                                SharedPreferences prefs =
                                                        me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.clear();
                                                for(Map.Entry<String,String> ent : formMap.entrySet()) {
                                                    if(ent != null) {
                                                        editor.putString(ent.getKey(), ent.getValue());
                                                    }
                                                }
                                                editor.apply();

                                                loadSharedPreferences();
                                                loadPendingForms();
                                                PendingAdapter.notifyDataSetChanged();
                                                // The layout is hidden once the last form is
                                                // deleted, because the old rows stay in PendingData.
                                                if(formMap.size() == 0) {
                                                    pendingView.setVisibility(View.GONE);
                                                }

                                                dialog.dismiss();
                                            }
                                        });
                                        remBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        AlertDialog delDialog = remBuilder.create();
                                        delDialog.show();
                                        // Closes the options list; the confirmation dialog shown
                                        // just before stays open.
                                        dialog.cancel();
                                        break;
                                    case 3:
                                        //Cancel
                                        dialog.cancel();
                                        break;
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        }

        formListView = findViewById(R.id.formHist);
        formListView.setVisibility(View.GONE);
    }

    ListView pendingLv;
    SimpleAdapter PendingAdapter;

    /**
     * Rebuilds PendingData and the four lookup maps from formMap, with the newest rows first by
     * text order. When formMap is empty, the rows and maps are left as they were and only the
     * adapter is notified.
     */
    final void loadPendingForms() {
        if(formMap.size() != 0) {
            PendingData.clear();

            List<String> keys = new ArrayList<>();

            // sdfRcv reads "MMM d, yyyy h:mm:ss a" times as UTC, while sdfRcv2 and sdf use the
            // device's default time zone.
            SimpleDateFormat sdfRcv = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US);
            SimpleDateFormat sdfRcv2 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);
            sdfRcv.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);

            // One Calendar is reused for every entry. When neither format parses a time, that
            // entry keeps the time left by the previous entry, or the current time for the first
            // one.
            Calendar cal = Calendar.getInstance();

            lookup.clear();
            dateLookup.clear();
            reverseLookup.clear();
            localDateLookup.clear();
            for(Map.Entry<String,String> ent : formMap.entrySet()) {
                try {
                    // Field 4 is the saved time. A value with fewer than five fields throws here
                    // and is skipped by the outer catch.
                    String dt = ent.getValue().split("±")[4];
                    Date date = null;
                    boolean formatFound;
                    try {
                        date = sdfRcv.parse(dt);
                        formatFound = true;
                    } catch(ParseException pe) {
                        formatFound = false;
                    }
                    if(!formatFound) {
                        try {
                            date = sdfRcv2.parse(dt);
                        } catch (ParseException pe) {
                            pe.printStackTrace();
                        }
                    }

                    if(date != null) {
                        cal.setTime(date);
                    }

                    // The second format is local time, so shift it back to UTC
                    if(!formatFound) {
                        // getRawOffset is in milliseconds and leaves out daylight saving. At -5
                        // hours it is -18000000, which gives -18000 seconds, negated to +18000, so
                        // a stored 10:00:00 AM becomes 03:00:00 PM.
                        cal.add(Calendar.SECOND, (TimeZone.getDefault().getRawOffset() / 1000) * -1);
                    }
                    // dateLocal is the row time: the lookup key, the sort key and the title's
                    // second line.
                    String dateLocal = sdf.format(cal.getTime());

                    // Rows are keyed by their formatted time, to the second as Custom_Form stores
                    // it, so when two forms format to the same second only the first one met is
                    // listed.
                    if (!lookup.containsKey(dateLocal)) {
                        keys.add(dateLocal);
                        lookup.put(dateLocal, ent.getKey());

                        // Adding the raw offset undoes the earlier shift for second-format times,
                        // so in the example dateCst returns to 10:00:00 AM. For first-format times
                        // it moves the local time by the offset.
                        cal.add(Calendar.SECOND, TimeZone.getDefault().getRawOffset() / 1000);

                        String dateCst = sdf.format(cal.getTime());
                        if (!dateLookup.containsKey(ent.getKey())) {
                            dateLookup.put(ent.getKey(), dateCst);
                        }

                        if (!localDateLookup.containsKey(dateCst)) {
                            localDateLookup.put(dateCst, dateLocal);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // The keys are "MM/dd/yyyy hh:mm:ss aaa" strings, so this orders them as text, then
            // reverses that order.
            Collections.sort(keys);
            Collections.reverse(keys);

            for(String key : keys) {
                String oldKey = lookup.get(key);
                String origFormString = formMap.get(oldKey);
                Map<String,String> datum = new HashMap<>(2);

                // Field 0 stores lines joined by "|" and label/value pairs split by "¿". For
                // example, "Job¿12|Site¿North" becomes "Job: 12" and "Site: North" on two lines.
                String fullForm = origFormString.split("±")[0].replace("|", "\n").replace("¿", ": ");
                String firstLine = fullForm.split("\n")[0] + "\n";
                // Drops the first line from the subtitle. Pattern.quote keeps characters such as
                // "." or "(" from acting as regex. With no line break in fullForm, the appended
                // "\n" is not found and the whole text stays.
                String formInfo = fullForm.replaceFirst(Pattern.quote(firstLine), "");
                // Cutting dateCst out of the form key leaves the rest of the key, trimmed, as the
                // title's first line.
                String dateOnly = oldKey.replace(dateLookup.get(oldKey), "");
                String title = dateOnly.trim() + "\n" + localDateLookup.get(dateLookup.get(oldKey));
                // The click handler finds the form only through this title. If two rows share a
                // title, the later row overwrites the earlier mapping.
                reverseLookup.put(title, oldKey);

                datum.put("date", title);
                // The two trailing line breaks add blank space below each row's details.
                datum.put("form_info", formInfo + "\n\n");

                PendingData.add(datum);
            }
        }
        // Callers run this on the UI thread (onResume's thread posts it there), so the refresh
        // below runs at once.
        me.runOnUiThread(() -> {
            // The adapter is null when formMap was empty at onCreate, since the list was never set
            // up then.
            if(PendingAdapter != null) {
                PendingAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Refills formMap from every entry in "custom_form_list", turning each "±" in a key into a
     * line break. A value with fewer than six "±"-separated fields makes split(...)[5] throw and
     * is left out, so every kept value has the field 5 that the send check reads.
     */
    final void loadSharedPreferences() {
        try {
            formMap.clear();
            SharedPreferences prefs = me.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry != null) {
                    if(!formMap.containsKey(entry.getKey())) {
                        String rawForm = entry.getValue().toString();
                        try {
                            String req = rawForm.split("±")[5];
                            System.out.println(req);
                            String entKey = entry.getKey().replace("±", "\n");
                            formMap.put(entKey, entry.getValue().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's up arrow goes to the parent activity, building a fresh back stack when
            // the task has to be recreated.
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

    @Override
    public void onBackPressed() {
        // Back closes this screen directly rather than going through the default handling.
        finish();
    }

    Thread thread;

    @Override
    public void onResume() {
        super.onResume();
        try {
            // activityResumed here and activityPaused in onPause are the only AppState calls this
            // activity makes.
            AppState.getInstance().activityResumed();
            thread = null;
            // doLoad lets this instance load the list only once. onStop finishes the activity, so
            // each new visit starts with doLoad set to true again.
            // The list is rebuilt on the UI thread, as the adapter's rows and the lookup maps the
            // click handler reads are changed there only.
            thread = new Thread(null, () -> {
                if(doLoad) {
                    doLoad = false;
                    runOnUiThread(this::loadPendingForms);
                }
            }, "MagentoBackground");
            thread.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Paired with activityResumed in onResume. A failure is only printed, so pausing goes
            // on.
            AppState.getInstance().activityPaused();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing on every stop means a return to this screen creates a new instance, which
        // reloads formMap from the preferences.
        finish();
    }
}
