/*
 * Fetches job route records from a web service on a background AsyncTask and publishes them
 * through LiveData. Each getAllJobs call starts a new task and returns the same data object, which
 * later receives the sorted list. Every parsed record is stored in GlobalScope.garminDataList, and
 * only type "W" records are kept as jobs.
 */
package com.lannolin.repository;

import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.galnovo.object.GarminData;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.GlobalScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class JobRouteRepository {
    private static final String TAG = JobRouteRepository.class.getSimpleName();
    /**
     * Lives as long as the repository and is cleared at the start of each parsed reply.
     */
    List<GarminData> jobListData = new ArrayList<>();
    final MutableLiveData<List<GarminData>> data = new MutableLiveData<>();
    public LiveData<List<GarminData>> getAllJobs() {
        // The list arrives later through data; the value returned here is the same object on every
        // call.
        new callJobData().execute();
        return data;
    }

    private class callJobData extends AsyncTask<Void, String, Void> {
        boolean hasGarminData;
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "callJobData");
            loadJobIndex();
            return null;
        }

        private void loadJobIndex() {
            SoapObject result = WebService.InvokeMethod("getGarminData2");
            // Starts true, so a null result still posts whatever jobListData holds from an earlier
            // reply.
            hasGarminData = true;
            if (result != null) {
                String s = result.getProperty(0).toString();
                Log.i(TAG, s);
                if (s.equals("NO-DATA"))
                    hasGarminData = false;
                else {
                    // The reply is a series of JSON objects separated by "±", one per record.
                    String[] splitStr = s.split("±");
                    Gson gson = new Gson();
                    // Cleared before refilling so the global list and jobListData hold only this
                    // reply's records.
                    GlobalScope.garminDataList.clear();
                    jobListData.clear();
                    for (String aSplitStr : splitStr) {
                        GarminData msg;
                        try {
                            msg = gson.fromJson(aSplitStr, GarminData.class);
                            if (msg.getmsgType().equals("W")) {
                                // The job name is the text before the first "¿", trimmed, with one
                                // leading "-" removed; for example, "- Main St ¿ details" becomes
                                // "Main St".
                                String partialJobName = msg.getmsgText().split("¿")[0].trim();
                                if (partialJobName.startsWith("-"))
                                    partialJobName = partialJobName.substring(1).trim();
                                msg.setjobName(partialJobName);
                            }

                            GlobalScope.garminDataList.add(msg);
                            if (msg.getmsgType().equals("W"))
                                jobListData.add(msg);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            if (hasGarminData) {
                try {
                    // Orders jobs by ascending message ID.
                    Collections.sort(jobListData, (a, b) -> (int) (a.getMessageID() - b.getMessageID()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                GarminData[] msgArray = jobListData.toArray(new GarminData[jobListData.size()]);
                // postValue is needed off the main thread; observers receive the list on the main
                // thread.
                data.postValue(Arrays.asList(msgArray));
            }
        }
    }
}
