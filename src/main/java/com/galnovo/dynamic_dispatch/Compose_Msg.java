/*
 * Activity for writing and sending a text message of at most 500 characters. On each resume, a
 * background thread loads canned messages from the web service and shows them in a list, and
 * tapping one copies it into the editor. The first menu item sends the editor text through the
 * sendUtilityMsg call and shows the reply as a dialog title. The screen closes from that dialog
 * only when the reply contains "successfully". Resume and pause are also reported to AppState.
 */
package com.galnovo.dynamic_dispatch;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Compose_Msg extends AppCompatActivity {
	AppCompatActivity me;

	EditText myMsg;
	TextView myLimit;
	ListView canMsg;
	ArrayAdapter<String> adapter;
	Thread thread;
	/**
	 * Last reply from the send call, read later by the dialog's OK button.
	 */
	String status = "";
	/**
	 * Backing list of the adapter; getCannedMessages clears and refills this same object, so the
	 * adapter never needs a new list.
	 */
	List<String> cannedMsgList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose);
		me = this;

		//Change Status bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// finally change the color
			window.setStatusBarColor(ContextCompat.getColor(this,R.color.theme_color_dark));
		}

		Toolbar globalToolbar = (Toolbar) findViewById(R.id.toolbar);
		// Replaced by "New Message" below whenever the support action bar is available.
		globalToolbar.setTitle("Vehicle Assignment");

		setSupportActionBar(globalToolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("New Message");
		}

		myMsg = (EditText) findViewById(R.id.sendMsg);
		myLimit = (TextView) findViewById(R.id.charRemaining);

		canMsg = (ListView) findViewById(R.id.lvCannedMsg);

		myMsg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts down from 500, the same limit as the length filter; with 120 characters
				// typed this shows "380 Characters Remaining".
				int leftChar = 500 - s.length();
				myLimit.setText(leftChar + " Characters Remaining");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The filter caps the text at 500 characters, so the remaining count stays at zero or
		// above.
		myMsg.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });

		// Each row's text is forced to black, whatever colour the inflating context's theme would
		// give.
		adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, cannedMsgList){
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				// Get the Item from ListView
				View view = super.getView(position, convertView, parent);

				// Initialize a TextView for ListView each Item
				TextView tv = (TextView) view.findViewById(android.R.id.text1);

				// Set the text color of TextView (ListView Item)
				tv.setTextColor(Color.BLACK);

				return view;
			}
		};
		canMsg.setAdapter(adapter);
		canMsg.setScrollbarFadingEnabled(false);

		canMsg.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id){
				if(position >= 0) {
					// The clicked position indexes cannedMsgList directly, since the adapter shows
					// that list unchanged.
					String selMsg =cannedMsgList.get(position);
					myMsg.setText(selMsg);
					canMsg.clearChoices();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home){
			return super.onOptionsItemSelected(item);
		}

		finish();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first so repeated calls do not add a second copy of the send menu.
		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.send_msg, menu);
		// Only item 0 of the send_msg menu gets a handler; empty or whitespace-only text is
		// rejected before any call.
		menu.getItem(0).setOnMenuItemClickListener((menuItem -> {
			if (myMsg.getText().toString().trim().length() == 0) {
				GlobalScope.displayMsg(me, "Cannot send an empty message");
			} else {

				//Send the message
				WebService.setExtra(myMsg.getText().toString().replace("'","`"));
				SoapObject response = WebService.InvokeMethod("sendUtilityMsg");

				// A null response shows nothing and leaves the text in the editor.
				if (response != null) {
					status = response.getProperty(0).toString();

					new AlertDialog.Builder(me)
							.setTitle(status)
							.setPositiveButton("OK", (di, which) -> {
								// Success is judged only by the reply containing "successfully";
								// any other reply keeps the screen open with the text intact.
								if (status.contains("successfully")) {
									finish();
								} else {
									di.dismiss();
								}
							})
							.setNegativeButton("Cancel", (di, which) -> {
								// Cancel clears the editor whatever the reply was.
								myMsg.setText("");
								di.dismiss();
							})
							.show();
				}
			}

			return true;
		}));
		return true;
	}

	/**
	 * Runs on the thread started in onResume; the list is changed here, and only the adapter
	 * notification and visibility change are posted to the UI thread.
	 */
	private void getCannedMessages() {
		SoapObject response = WebService.InvokeMethod("getCannedMessages");

		if (response != null) {
			String cannedText = response.getProperty(0).toString();

			cannedMsgList.clear();
			// Messages are separated by "¿": a reply "A¿B" gives two rows, and a reply with no
			// separator gives one row holding the whole text.
			Collections.addAll(cannedMsgList, cannedText.split("¿"));

			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					canMsg.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		try{
			// Hidden until a reply arrives, so a null reply keeps the list hidden.
			canMsg.setVisibility(View.GONE);

			//Start thread to load canned messages
			thread = null;
			thread = new Thread(null, new Runnable() {
				@Override
				public void run() {

					getCannedMessages();
				}
			}, "MagentoBackground");
			thread.start();
		}catch(Exception e){
			Log.e("SE - Error", e.toString());
		}

		try {
			// Errors from the AppState bookkeeping are printed and do not stop the resume.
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
