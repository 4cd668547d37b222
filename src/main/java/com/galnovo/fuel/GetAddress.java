/*
 * Looks up a street address for a latitude and longitude with a reverse-geocoding request, started
 * as soon as the object is built. The background step fetches the JSON reply as one string. On the
 * UI thread, onPostExecute turns the first result's address components into a map keyed by
 * component type, then builds a short street line from street number, route and sublocality and
 * logs it. Network and parse failures are printed or ignored, and nothing is returned to the
 * caller.
 */
package com.galnovo.fuel;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddress extends AsyncTask<Void, Void, String> {
    private double longitude;
    private double latitiude;

    /**
     * Calling execute in the constructor means each instance runs once, and it must be built where
     * an AsyncTask may be started, normally the UI thread.
     */
    public GetAddress(double lat, double lng) {
        this.longitude = lng;
        this.latitiude = lat;
        execute();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        // Coordinates go into the query as latitude then longitude, separated by a comma.
        String stringUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitiude + "," + longitude + "&key=" + "YOUR_API_KEY\n";
        Log.d("GetAddress", "In getAddress doInBackground: " + latitiude + "," + longitude);
        StringBuilder response;
        try {
            URL url = new URL(stringUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream in = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader strBuff = new BufferedReader(reader);

            response = new StringBuilder();

            String line;

            // Lines are appended without separators, which JSON parsing does not need.
            while ((line = strBuff.readLine()) != null) {
                response.append(line);
            }

            return response.toString();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an HTTP error status that makes getInputStream throw, hands
            // null to onPostExecute.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try{
            String streetNumber ;
            String route ;
            String locality ;
            String adminArea ;
            String country;
            String postalCode;
            String address1;
            String full_address;
            // With a null or unreadable result, getResponse either throws or returns an empty map,
            // and both cases end in the catch below without logging.
            Map<String, String> response = getResponse(result);
            if (response.get("locality") != null)
                locality = response.get("locality");
            if (response.get("administrative_area_level_1") != null)
                adminArea = response.get("administrative_area_level_1");
            if (response.get("country") != null)
                country = response.get("country");
            if (response.get("postal_code") != null)
                postalCode = response.get("postal_code");
            if (response.get("street_number") == null || response.get("street_number").equalsIgnoreCase("") == true)
                streetNumber = "";
            else
                streetNumber = response.get("street_number");
            if (response.get("route") == null || response.get("route").equalsIgnoreCase("") == true)
                route = "";
            else
                route = response.get("route") + ",";
            String sublocality;
            if (response.get("sublocality") == null || response.get("sublocality").equalsIgnoreCase("") == true)
                sublocality = "";
            else
                sublocality = response.get("sublocality") + ",";
            String addressNew = streetNumber + route + sublocality;
            // Drops the last character, which is the trailing comma when route or sublocality is
            // set: number 12, route Main St and no sublocality give "12Main St," trimmed to
            // "12Main St". When all three parts are empty, substring throws and the catch ends the
            // method.
            address1 = addressNew.substring(0, addressNew.length() - 1);

            if (response.get("full_address") != null)
                full_address = response.get("full_address");

            Log.i("info","streetNumber :"+streetNumber);
            Log.i("info","route :"+route);
            Log.i("info","sublocality :"+sublocality);
            Log.i("info","address1 :"+address1);
        }
        catch (Exception e) {
            // address lookup is best-effort; failures are ignored
        }
    }
    /**
     * Reads only the first entry of results; a reply with no results raises a JSONException, which
     * is printed and leaves the map empty.
     */
    private Map<String, String> getResponse(String searchStr) throws Exception {

        Map<String, String> returnMap = new HashMap<>();
        try {
            JSONObject response = new JSONObject(searchStr);

            JSONArray results = response.getJSONArray("results");

            JSONObject allAddressInformation = results.getJSONObject(0);
            JSONArray address_components = allAddressInformation.getJSONArray("address_components");

            // Each component is stored under the first of its types with its long name, so a
            // component typed route named Main St becomes route to Main St; when two components
            // share a first type, the later one wins.
            for (int i = 0; i < address_components.length(); i++)
                returnMap.put(address_components.getJSONObject(i).getJSONArray("types").getString(0), address_components.getJSONObject(i).getString("long_name"));

            // The same first result's formatted_address is stored under full_address, after the
            // components.
            returnMap.put("full_address", results.getJSONObject(0).getString("formatted_address"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnMap;
    }
}
