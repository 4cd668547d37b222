/*
 * Shows a two-tab list of custom forms: sent history fetched from a SOAP web service, and pending
 * forms saved locally under the "custom_form_list" SharedPreferences. On each resume,
 * loadSharedPreferences fills formMap, then loadPendingForms turns formMap into PendingData rows
 * and lookup tables, and a new FormHistoryData task fetches the history off the main thread and
 * binds it in onPostExecute. Tapping a pending row maps its displayed title back to a formMap key
 * through reverseLookup and offers send, edit or remove; send and remove rewrite the preferences
 * from formMap and run the same two loaders again. GlobalScope.defaultAction and
 * GlobalScope.isEditForm carry which tab or action to open across screens, and each is reset once
 * it has been acted on.
 */
package com.galnovo.custom_forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.CustomProgressDialog;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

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

import org.ksoap2.serialization.SoapObject;

/**
 * onClick handles the floating action button and both tab buttons, since this fragment registers
 * itself as their click listener.
 */
public class FormHistoryFragment extends Fragment implements View.OnClickListener {

    private Thread thread;
    private AppCompatActivity activity;

    private CustomProgressDialog customProgressDialog;
    private View rootView;
    private TextView backToFormsList;

    TextView txtNoFormHistory, txtNoPendingForm;
    ListView sentFormListView, pendingFormListView;
    Button sentBtnTab, pendingBtnTab;
    FloatingActionButton floatingActionButton;

    /**
     * The outer containers are swapped by the tabs; the inner layouts are hidden when their list
     * is empty, and the matching "no form" label is shown instead.
     */
    RelativeLayout sentContainer, pendingContainer;
    RelativeLayout pendingContainerLayout, sentContainerLayout;

    public static Fragment newInstance() {
        return new FormHistoryFragment();
    }

    /**
     * Filled with the numeric second field of each history record, in record order, and cleared
     * before each successful parse.
     */
    List<Integer> formHistIndex = new ArrayList<>();
    /**
     * Rows shown by historyFormAdapter, each with "date" and "form_info". Only onPostExecute
     * replaces its contents, and it does so in place so the adapter keeps the same list.
     */
    List<Map<String, String>> data = new ArrayList<>();
    /**
     * Rows shown by PendingFormAdapter. The "date" value is the title built in loadPendingForms,
     * which the item click handler later reads back from text1.
     */
    List<Map<String, String>> PendingData = new ArrayList<>();
    /**
     * Saved forms keyed by their preference key with "±" turned into "\n"; each value is the raw
     * "±"-separated form string as stored.
     */
    Map<String, String> formMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.custom_form_layout, container, false);
        // The activity comes from GlobalScope rather than getActivity(), and the cast requires it
        // to be a DrawerActivity, otherwise a ClassCastException is thrown here.
        activity = (GlobalScope.drawerAct);
        ((DrawerActivity) activity).navSpinner.setVisibility(View.GONE);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.getSupportActionBar().setTitle(getString(R.string.lbl_form));
        }

        sentContainer = rootView.findViewById(R.id.sent_form_container);
        pendingContainer = rootView.findViewById(R.id.pending_form_container);
        pendingContainerLayout = rootView.findViewById(R.id.pending_container);
        sentContainerLayout = rootView.findViewById(R.id.sent_container);

        pendingFormListView = rootView.findViewById(R.id.lvPending);
        sentFormListView = rootView.findViewById(R.id.formHist);
        txtNoFormHistory = rootView.findViewById(R.id.no_form_label);
        txtNoPendingForm = rootView.findViewById(R.id.no_pending_form_label);
        floatingActionButton = rootView.findViewById(R.id.fab);
        sentBtnTab = rootView.findViewById(R.id.sent_form_tab);
        pendingBtnTab = rootView.findViewById(R.id.pending_form_tab);
        // The sent tab is the starting view; onResume may switch to the pending tab straight
        // after.
        pendingContainer.setVisibility(View.GONE);
        sentContainer.setVisibility(View.VISIBLE);
        sentBtnTab.setOnClickListener(this);
        pendingBtnTab.setOnClickListener(this);

        floatingActionButton.setOnClickListener(this);

        customProgressDialog = new CustomProgressDialog();

        // The tapped row's first line holds the title, which reverseLookup maps to the formMap key
        // and formMap maps to the raw saved string. A title missing from reverseLookup leaves both
        // formName and formData null.
        pendingFormListView.setOnItemClickListener((parent, view, position, id) -> {
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            String tvDate = tv.getText().toString();
            String formName = reverseLookup.get(tvDate);
            String formData = formMap.get(formName);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("What would you like to do with this saved form?");
            builder.setItems(new CharSequence[]
                            {"Send", "Edit", "Remove", "Cancel"},
                    (dialog, which) -> {
                        // The "which" argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:  // send to server
                                // Index 5 of the "±"-split saved string is the required-field
                                // marker; only "-1" lets the form be sent, and any other value
                                // shows the required-fields message. A string with fewer than six
                                // parts throws here.
                                String reqField = formData.split("±")[5];
                                if (reqField.equals("-1")) {
                                    WebService.setExtra(formData);
                                    // The raw saved string is handed over through setExtra before
                                    // the call. A null response skips every branch below, so only
                                    // the dialog is cancelled.
                                    SoapObject response = WebService.InvokeMethod("saveSavedCustomForm");

                                    if (response != null) {
                                        String responseString = response.getProperty(0).toString();
                                        // Success is judged by the substring "Successfully" in the
                                        // first response property; any other text is shown to the
                                        // user as is.
                                        if (responseString.contains("Successfully")) {
                                            activity.runOnUiThread(() -> {
                                                // Stuff that updates the UI
                                                GlobalScope.displayMsg(activity, "Form sent sucessfully!");
                                            });
                                            // The sent form is dropped from memory first, then the
                                            // preference file is cleared and rewritten from what
                                            // remains, so the stored set always equals formMap.
                                            // Keys get "\n" turned back into "±", reversing the
                                            // change made in loadSharedPreferences.
                                            formMap.remove(formName);
                                            //rewrite the saved forms and then reload them
                                            SharedPreferences saveForm = activity.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = saveForm.edit();
                                            editor.clear();
                                            for (Map.Entry<String, String> entry : formMap.entrySet()) {
                                                if (entry != null)
                                                    editor.putString(entry.getKey().replace("\n", "±"), entry.getValue());
                                            }

                                            editor.apply();
                                            // Reloading from the preferences and rebuilding the
                                            // rows keeps formMap, PendingData and the lookup
                                            // tables in step with what was just written; apply()
                                            // updates the in-memory preferences at once, so getAll
                                            // sees the new set.
                                            loadSharedPreferences();
                                            loadPendingForms();

                                            // The adapter is still null when onResume found no
                                            // saved forms.
                                            if (PendingFormAdapter != null) {
                                                PendingFormAdapter.notifyDataSetChanged();
                                            }

                                            // When the last pending form is gone, the list is
                                            // hidden and the empty label is shown.
                                            if (formMap.size() == 0) {
                                                txtNoPendingForm.setVisibility(View.VISIBLE);
                                                pendingContainerLayout.setVisibility(View.GONE);
                                            }
                                        }
                                        else {
                                            activity.runOnUiThread(() -> {
                                                // Stuff that updates the UI
                                                GlobalScope.displayMsg(activity, responseString);
                                            });
                                        }

                                    }
                                } else {
                                    GlobalScope.displayMsg(activity, "This form contains required fields that have not been entered. Please edit the form to continue.");
                                }
                                dialog.cancel();
                                break;
                            case 1:  // edit
                                // Setting isEditForm makes onResume open the pending tab when the
                                // user returns from the editor.
                                GlobalScope.isEditForm = true;
                                Intent intentEdit = new Intent(activity, Custom_Form.class);
                                intentEdit.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // The editor receives both the raw saved string and its formMap
                                // key.
                                intentEdit.putExtra("savedForm", formData);
                                intentEdit.putExtra("form_name", formName);
                                startActivity(intentEdit);
                                break;
                            // Removal asks for confirmation in a second dialog; the first dialog
                            // is cancelled right after the second is shown, and the removal itself
                            // only runs on "Yes".
                            case 2:  // remove
                                AlertDialog.Builder builderDelete = new AlertDialog.Builder(activity);
                                builderDelete.setTitle("Confirm");
                                builderDelete.setMessage("Are you sure you want to delete this saved form (cannot be undone)?");

                                builderDelete.setPositiveButton("Yes", (dialog1, id1) -> {
                                    // Same clear-and-rewrite and reload steps as the send path, so
                                    // the preference file again equals formMap.
                                    formMap.remove(formName);

                                    SharedPreferences saveForm = activity.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = saveForm.edit();
                                    editor.clear();
                                    for (Map.Entry<String, String> entry : formMap.entrySet()) {
                                        if (entry != null)
                                            editor.putString(entry.getKey(), entry.getValue());
                                    }

                                    editor.apply();
                                    loadSharedPreferences();
                                    loadPendingForms();

                                    PendingFormAdapter.notifyDataSetChanged();

                                    if (formMap.size() == 0) {
                                        txtNoPendingForm.setVisibility(View.VISIBLE);
                                        pendingContainerLayout.setVisibility(View.GONE);
                                    }
                                    dialog1.dismiss();
                                });

                                builderDelete.setNegativeButton("No", (dialog2, id2) -> {
                                    // user cancelled
                                    dialog2.dismiss();
                                });

                                AlertDialog deleteDialog = builderDelete.create();
                                deleteDialog.show();

                                dialog.cancel();
                                break;

                            case 3:
                                // cancel
                                dialog.cancel();
                                break;
                        }
                    });
            builder.create().show();
        });

        // One second after the view is built, a pending "new form" default action opens a blank
        // form with job ID "-1". defaultAction is cleared before starting, so the action happens
        // once.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (GlobalScope.defaultAction.equals("new form")) {
                Intent intentDefault = new Intent(activity, Custom_Form.class);
                intentDefault.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intentDefault.putExtra("currentJobID", "-1");
                GlobalScope.defaultAction = "";
                startActivity(intentDefault);
            }
        }, 1000);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The loaders run in this order because loadPendingForms reads the formMap that
            // loadSharedPreferences has just filled.
            loadSharedPreferences();
            loadPendingForms();
            // A new pending adapter is made on each resume only when forms exist. Otherwise the
            // field keeps its earlier value, which is null on the first resume, so setAdapter may
            // receive null.
            if (formMap.size() != 0)
                PendingFormAdapter = new SimpleAdapter(activity, PendingData, android.R.layout.simple_list_item_2, new String[]{"date", "form_info"},
                        new int[]{android.R.id.text1, android.R.id.text2}) {
                    // The override returns the row view from the base class unchanged.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        return view;
                    }
                };
            pendingFormListView.setAdapter(PendingFormAdapter);

            // The pending tab opens when asked by defaultAction or when returning from the editor.
            // Both flags are reset, so the next resume falls back to the sent tab.
            if (GlobalScope.defaultAction.equals("pending") || GlobalScope.isEditForm) {
                GlobalScope.defaultAction = "";
                GlobalScope.isEditForm = false;
                sentContainer.setVisibility(View.GONE);
                pendingContainer.setVisibility(View.VISIBLE);
                pendingBtnTab.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                sentBtnTab.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));

                if (formMap.size() == 0) {
                    txtNoPendingForm.setVisibility(View.VISIBLE);
                    pendingContainerLayout.setVisibility(View.GONE);
                } else {
                    txtNoPendingForm.setVisibility(View.GONE);
                    pendingContainerLayout.setVisibility(View.VISIBLE);
                    if (PendingFormAdapter != null) {
                        PendingFormAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // The progress dialog appears only on the sent-tab path; onPostExecute or onPause
                // hides it.
                CustomProgressDialog.showProgDialog(activity, getString(R.string.please_wait));
                pendingContainer.setVisibility(View.GONE);
                sentContainer.setVisibility(View.VISIBLE);
                sentBtnTab.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                pendingBtnTab.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
            }

            // History is refetched on every resume, whichever tab is showing. A fresh task is
            // needed each time because an AsyncTask instance can only be executed once.
            FormHistoryData formHistoryData = new FormHistoryData();
            formHistoryData.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the dialog in case the history task has not finished before the fragment pauses.
        CustomProgressDialog.hideProgDialog();
    }

    /**
     * RecyclerView adapter that binds each map's "date" and "form_info" into the lbl_date and
     * lbl_form views of an inflated form_row_view.
     */
    public class HistoryFormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<Map<String, String>> historyFormList;
        Context context;

        HistoryFormAdapter(Context context, List<Map<String, String>> list) {
            this.context = context;
            // The list is kept by reference, so changes made to it by the caller show after a
            // notify call.
            this.historyFormList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.form_row_view, parent, false);
            return new ContainerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContainerViewHolder containerViewHolder = (ContainerViewHolder) holder;
            containerViewHolder.formDate.setText(historyFormList.get(position).get("date"));
            containerViewHolder.formData.setText(historyFormList.get(position).get("form_info"));
        }

        @Override
        public int getItemCount() {
            return historyFormList.size();
        }

        private class ContainerViewHolder extends RecyclerView.ViewHolder {

            TextView formDate;
            TextView formData;

            ContainerViewHolder(View itemView) {
                super(itemView);
                formDate = itemView.findViewById(R.id.lbl_date);
                formData = itemView.findViewById(R.id.lbl_form);
            }
        }
    }

    /**
     * Fetches sent-form history. doInBackground fills a copy of data (rows) off the main thread,
     * and onPostExecute hands it to data, the list the adapter shows, and updates the views on the
     * UI thread.
     */
    private class FormHistoryData extends AsyncTask<Void, Boolean, Boolean> {
        /**
         * The snapshot is taken on the main thread when the task is constructed; the background
         * work changes only rows, and data is replaced only in onPostExecute.
         */
        final List<Map<String, String>> rows = new ArrayList<>(data);

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccess = false;
            SoapObject response = WebService.InvokeMethod("getCustomFormsHist");
            if (response != null) {
                try {
                    // The "anyType{}" empty reply leaves isSuccess false and rows unchanged.
                    if (!response.toString().equals("anyType{}")) {
                        String result = response.getProperty(0).toString();
                        Log.i("HISTORY: ", result);

                        // A "FAIL" reply empties rows, so onPostExecute ends up showing the empty
                        // label.
                        if (result.startsWith("FAIL")) {
                            rows.clear();
                            isSuccess = false;
                        } else {
                            rows.clear();
                            formHistIndex.clear();
                            // Records are split on "±" and fields on "¿": name, index, job ID
                            // ("-1" means none), type ("NULL" or empty is left out), GMT
                            // timestamp, then "|"-separated labels and matching "|"-separated
                            // values.
                            String[] formInfo = result.split("±");

                            for (String records : formInfo) {
                                String[] formFields = records.split("¿");
                                // A non-numeric index or a record with too few fields throws to
                                // the outer catch. That ends parsing with isSuccess false, and
                                // records added so far stay in rows.
                                formHistIndex.add(Integer.parseInt(formFields[1]));
                                String formText = "Form Name: " + formFields[0];

                                if (!formFields[2].equals("-1"))
                                    formText += "\nJob ID: " + formFields[2];
                                if (!formFields[3].equals("NULL") && !formFields[3].equals("")) {
                                    formText += "\nForm Type: " + formFields[3];
                                }
                                String stringDate = formFields[4];
                                Date date = null;
                                // The timestamp is read as GMT with seconds and written in the
                                // device zone without seconds; for example 2:07:09 PM GMT shows as
                                // 9:07 AM on a device at GMT-5.
                                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
                                SimpleDateFormat sdf2 = new SimpleDateFormat("M/d/yyyy h:mm aaa", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                try {
                                    date = sdf.parse(stringDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // An unreadable timestamp falls back to the current time, so
                                    // the record still gets a row.
                                    date = new Date();
                                }
                                sdf2.setTimeZone(TimeZone.getDefault());
                                String stringDate2 = sdf2.format(date);
                                // The "|" sits in a character class because a bare "|" in a regex
                                // is alternation and would split between every character.
                                String[] fields = formFields[5].split("[\\|]");

                                String[] entries = formFields[6].split("[\\|]");
                                // A value list shorter than the labels throws part way and keeps
                                // what was built: labels "A|B" with values "x" give "\nA: x\nB: "
                                // before entries[1] fails. A "NULL" value leaves its label with
                                // nothing after it.
                                try {
                                    for (int i = 0; i < fields.length; i++) {
                                        formText += "\n" + fields[i] + ": ";
                                        if (!entries[i].equals("NULL")) {
                                            formText += entries[i];
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                Map<String, String> dataMap = new HashMap<>(2);
                                dataMap.put("date", stringDate2);
                                dataMap.put("form_info", formText);
                                rows.add(dataMap);
                            }
                            isSuccess = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // Runs on the UI thread. data is refilled from rows even on failure, so it holds
            // cleared rows, partly parsed rows or the old snapshot depending on where parsing
            // stopped.
            data.clear();
            data.addAll(rows);
            customProgressDialog.hideProgDialog();
            if (isSuccess) {
                if (data.size() == 0) {
                    txtNoFormHistory.setVisibility(View.VISIBLE);
                    sentContainerLayout.setVisibility(View.GONE);
                } else {
                    txtNoFormHistory.setVisibility(View.GONE);
                    sentContainerLayout.setVisibility(View.VISIBLE);
                    // The adapter is made once, over the same data list, and reused by later
                    // tasks; setAdapter is still called every time.
                    if (historyFormAdapter == null) {
                        historyFormAdapter = new SimpleAdapter(activity, data, android.R.layout.simple_list_item_2, new String[]{"date", "form_info"},
                                new int[]{android.R.id.text1, android.R.id.text2}) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                return view;
                            }
                        };
                    }

                    sentFormListView.setAdapter(historyFormAdapter);
                }
            } else {
                // A failed fetch hides the list even when data holds rows.
                txtNoFormHistory.setVisibility(View.VISIBLE);
                sentContainerLayout.setVisibility(View.GONE);
            }
        }
    }

    SimpleAdapter PendingFormAdapter;
    SimpleAdapter historyFormAdapter;
    LinearLayoutManager pendingLinearLayoutManager, sentLinearLayoutManager;
    /**
     * lookup maps each formatted timestamp to its formMap key; reverseLookup maps row titles to
     * keys; dateLookup maps keys to the shifted timestamp; localDateLookup maps that shifted
     * timestamp back to the formatted one. loadPendingForms rebuilds all four.
     */
    Map<String, String> lookup = new HashMap<>();
    Map<String, String> reverseLookup = new HashMap<>();
    Map<String, String> dateLookup = new HashMap<>();
    Map<String, String> localDateLookup = new HashMap<>();

    private void loadPendingForms() {
        // With no saved forms, nothing is rebuilt, so PendingData and the lookup tables keep their
        // earlier contents.
        if (formMap.size() == 0)
            return;

        List<String> set = new ArrayList<String>();

        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);
        // The first format is read as UTC. The fallback and output formats have no zone set, so
        // they use the device zone.
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        SimpleDateFormat sdf3 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);
        Calendar cal = Calendar.getInstance();
        lookup.clear();
        dateLookup.clear();
        reverseLookup.clear();
        localDateLookup.clear();
        for (Map.Entry<String, String> entry : formMap.entrySet()) {
            try {

                String[] saved_info = entry.getValue().split("±");
                String stringDate = saved_info[4];
                Date date = null;
                boolean error = false;
                try {
                    date = sdf.parse(stringDate);
                } catch (ParseException e) {
                    error = true;
                }

                if (error) {
                    try {
                        date = sdf2.parse(stringDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // cal is shared across entries, so a timestamp that fits neither format takes the
                // time cal still holds from the entry before, or the current time for the first
                // entry.
                if (date != null) {
                    cal.setTime(date);
                }
                if (error) {
                    //the fallback format is parsed as local time; shift it back by the raw UTC offset
                    cal.add(Calendar.SECOND, (TimeZone.getDefault().getRawOffset() / 1000) * -1);
                }

                // Rows are keyed by this string, so forms whose timestamps format to the same
                // second keep only the first one seen, and the rest get no row.
                String formattedDate = sdf3.format(cal.getTime());
                if (!lookup.containsKey(formattedDate)) {
                    set.add(formattedDate);
                    lookup.put(formattedDate, entry.getKey());

                    // The raw zone offset is added again and the result formatted as the second,
                    // shifted string; at GMT-5 a value of 09:00:00 AM becomes 04:00:00 AM.
                    cal.add(Calendar.SECOND, TimeZone.getDefault().getRawOffset() / 1000);
                    String localDate = sdf3.format(cal.getTime());
                    if (!dateLookup.containsKey(entry.getKey()))
                        dateLookup.put(entry.getKey(), localDate);

                    if (!localDateLookup.containsKey(localDate))
                        localDateLookup.put(localDate, formattedDate);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Sorting then reversing gives descending order of the timestamp strings as text.
        Collections.sort(set);
        Collections.reverse(set);
        PendingData.clear();
        for (String date : set) {
            String key = lookup.get(date);
            String value = formMap.get(key);
            Map<String, String> dataMap = new HashMap<>(2);
            // Index 0 of the saved string is the header, with "|" between fields and "¿" between
            // label and value. "Name¿A|Site¿B" becomes "Name: A\nSite: B"; the first line is taken
            // as formName and dropped from the text shown.
            String[] saved_form_header_split = value.split("±");
            String formData = saved_form_header_split[0].replace("|", "\n").replace("¿", ": ");
            String formName = formData.split("\n")[0];
            formData = formData.replaceFirst(formName + "\n", "");

            //Process form title
            String title = key.replace(dateLookup.get(key), "").trim() + "\n" + localDateLookup.get(dateLookup.get(key));
            reverseLookup.put(title, key);

            dataMap.put("date", title);
            dataMap.put("form_info", formData + "\n\n");
            Log.i("PENDING : ", title);
            Log.i("PENDING VALUE : ", formData);
            PendingData.add(dataMap);
        }

    }

    private void loadSharedPreferences() {
        try {
            // formMap is rebuilt from scratch on every load, so forms removed from the preferences
            // also leave memory.
            formMap.clear();
            SharedPreferences savedForms = activity.getSharedPreferences("custom_form_list", Context.MODE_PRIVATE);
            Map<String, ?> savedFormMap = savedForms.getAll();
            for (Map.Entry<String, ?> entry : savedFormMap.entrySet()) {
                if (entry != null && !formMap.containsKey(entry.getKey())) {
                    String rawForm = entry.getValue().toString();
                    try {
                        // Only values with at least six "±" parts are kept; a shorter value throws
                        // here and that entry is skipped. Values are turned into strings, and "±"
                        // in keys becomes "\n".
                        String reqField = rawForm.split("±")[5];
                        System.out.println(reqField);
                        formMap.put(entry.getKey().replace("±", "\n"), entry.getValue().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fab:
                // Same new-form start as the delayed default action, with job ID "-1".
                Intent intent = new Intent(activity, Custom_Form.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("currentJobID", "-1");
                startActivity(intent);
                break;

            case R.id.sent_form_tab:
                // Switching to the sent tab only changes visibility and colours; it does not
                // refetch history.
                pendingContainer.setVisibility(View.GONE);
                sentContainer.setVisibility(View.VISIBLE);
                sentBtnTab.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                pendingBtnTab.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
                break;

            case R.id.pending_form_tab:

                pendingContainer.setVisibility(View.VISIBLE);
                sentContainer.setVisibility(View.GONE);

                // The pending view reflects formMap as it was last loaded, in onResume or after a
                // send or remove.
                if (formMap.size() == 0) {
                    txtNoPendingForm.setVisibility(View.VISIBLE);
                    pendingContainerLayout.setVisibility(View.GONE);
                } else {
                    txtNoPendingForm.setVisibility(View.GONE);
                    pendingContainerLayout.setVisibility(View.VISIBLE);
                    if (PendingFormAdapter != null) {
                        PendingFormAdapter.notifyDataSetChanged();
                    }
                }

                pendingBtnTab.setTextColor(getResources().getColor(R.color.clr_dark_yellow));
                sentBtnTab.setTextColor(getResources().getColor(com.telerik.widget.list.R.color.white));
                break;
        }
    }
}
