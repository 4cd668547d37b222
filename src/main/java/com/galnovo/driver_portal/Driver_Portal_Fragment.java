/*
 * Shows a driver portal page inside a WebView. A background thread asks the web service for the
 * portal URL using the global customer and driver IDs. It runs once when the view is created and
 * again each time the fragment becomes visible to the user. On success, the second pipe-separated
 * field of the reply is shown as text and loaded into the WebView on the UI thread. A reply
 * starting with "FAIL|" shows an error message instead.
 */
package com.galnovo.driver_portal;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import org.ksoap2.serialization.SoapObject;

public class Driver_Portal_Fragment extends Fragment {
	/**
	 * Hosting drawer activity, taken from GlobalScope rather than from the fragment itself; it is
	 * used for the action bar, the application context and for posting results to the UI thread.
	 */
	AppCompatActivity me;

	AppState mApplication;
	Thread myThread;

	WebView wbView;
	TextView txtLink;

	public static Driver_Portal_Fragment newInstance() {

		return new Driver_Portal_Fragment();
	}

	public Driver_Portal_Fragment() {
		// The fragment object survives activity recreation, which is why onDestroyView detaches
		// the WebView from its old parent.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_driver_portal, container, false);

		try {
			me = GlobalScope.drawerAct;
			((DrawerActivity)me).navSpinner.setVisibility(View.GONE);

			if (me.getSupportActionBar() != null) {
				me.getSupportActionBar().setDisplayShowTitleEnabled(true);
				me.getSupportActionBar().setTitle(getString(R.string.my_score));
			}


			txtLink = (TextView)rootView.findViewById(R.id.txtURL);

			wbView = (WebView)rootView.findViewById(R.id.wbViewer);
			// Stays hidden until getDriverPortalInfo has a URL to load, so a failed or null reply
			// leaves it hidden.
			wbView.setVisibility(View.GONE);

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				wbView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				wbView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} 

			wbView.getSettings().setJavaScriptEnabled(true);
			// Cached content is used whenever present, whatever its age, so a page loaded before
			// can show without the network.
			wbView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			wbView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			wbView.getSettings().setDomStorageEnabled(true);
			wbView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			wbView.getSettings().setUseWideViewPort(true);
			wbView.getSettings().setSaveFormData(true);

			wbView.getSettings().setLoadWithOverviewMode(true);
			wbView.getSettings().setBuiltInZoomControls(true);

			// The client only defers to the default behaviour, but having any client set makes
			// links open inside this WebView rather than in another app.
			wbView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
					return super.shouldOverrideUrlLoading(view, request);
				}
			});

			mApplication = ((AppState) me.getApplicationContext());

			myThread = null;
			// The lookup is a blocking SOAP call, so it runs off the UI thread and hands its
			// result back through runOnUiThread.
			myThread = new Thread(null, new Runnable() {
				@Override
				public void run() {
					getDriverPortalInfo();
				}
			}, "MagentoBackground");
			myThread.start();
		} catch (Exception e) {
			Log.e("SE-UTILITY", e.getMessage());
		}

		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// A new fetch starts each time the fragment becomes visible; the old thread is only
			// dropped from the field, not stopped, so two fetches can run at once.
			myThread = null;
			myThread = new Thread(null, new Runnable() {
				@Override
				public void run() {
					getDriverPortalInfo();
				}
			}, "MagentoBackground");
			myThread.start();
		}
	}

	@Override
	public void onDestroyView() {
		// Because the instance is retained, the WebView is removed from its parent before the view
		// hierarchy is torn down.
		if((getRetainInstance())&&(wbView.getParent() instanceof ViewGroup))
		{
			((ViewGroup) wbView.getParent()).removeView(wbView);
		}
		super.onDestroyView();
	}

	private void getDriverPortalInfo() {
		WebService.setCompressed(false);
		// The request is a pipe-separated string of fixed tokens followed by the customer and
		// driver IDs from GlobalScope.userInfo, set on WebService right before the call.
		WebService.setExtra("DRIVER_PORTAL|GET_PORTAL_URL|1|" + GlobalScope.userInfo.custID + "|" + GlobalScope.userInfo.driverID + "|driver");
		SoapObject response = WebService.InvokeMethod("getGenericMethod");

		// A null response is ignored: no message is shown and the WebView stays hidden.
		if (response != null) {
			final String myResult = response.getProperty(0).toString();
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (myResult.startsWith("FAIL|")) {
						GlobalScope.displayMsg(me, "Unable to retrieve Driver Portal Info");
					} else {
						wbView.setVisibility(View.VISIBLE);
						// The regex splits on a literal pipe, so a reply "OK|X" gives "X" at index
						// 1.
						String URL = myResult.split("[\\|]")[1];
						txtLink.setText(URL);
						wbView.loadUrl(URL);
					}
				}
			});
		}
	}

}
