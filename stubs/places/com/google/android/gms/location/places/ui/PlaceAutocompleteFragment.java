// Stand-in for com.google.android.gms.location.places.ui.PlaceAutocompleteFragment (Google Places): a
// framework fragment showing a search field; when the user submits the typed text, the device's
// Geocoder turns it into a place for the listener, or the listener gets an error status.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {

    /** Status codes sent to onError (this stand-in's own). */
    private static final int NOT_FOUND = 1;
    private static final int LOOKUP_FAILED = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlaceSelectionListener listener;
    private CharSequence text;
    private EditText searchInput;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** Puts the text in the search field. */
    public void setText(CharSequence text) {
        this.text = text;
        if (searchInput != null) {
            searchInput.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchInput = new EditText(inflater.getContext());
        searchInput.setHint("Search");
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setText(text);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    return false;
                }
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search(v.getContext().getApplicationContext(), v.getText().toString().trim());
                }
                return true;
            }
        });
        return searchInput;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchInput = null;
    }

    /** Geocodes the query on a worker thread and answers the listener on the main thread. */
    private void search(final Context context, final String query) {
        text = query;
        if (query.isEmpty()) {
            return;
        }
        new Thread("PlaceLookup") {
            public void run() {
                Place place = null;
                Status error;
                try {
                    List<Address> found = new Geocoder(context).getFromLocationName(query, 1);
                    if (found != null && !found.isEmpty() && found.get(0).hasLatitude() && found.get(0).hasLongitude()) {
                        Address address = found.get(0);
                        String name = address.getAddressLine(0) != null ? address.getAddressLine(0) : query;
                        place = new Place(name, new LatLng(address.getLatitude(), address.getLongitude()));
                        error = null;
                    } else {
                        error = new Status(NOT_FOUND, "No place found for \"" + query + "\"");
                    }
                } catch (Exception e) {
                    error = new Status(LOOKUP_FAILED, "Place lookup failed: " + e.getMessage());
                }
                final Place result = place;
                final Status status = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            setText(result.getName());
                            if (listener != null) {
                                listener.onPlaceSelected(result);
                            }
                        } else if (listener != null) {
                            listener.onError(status);
                        }
                    }
                });
            }
        }.start();
    }
}
