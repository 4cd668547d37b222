/*
 * Builds the forms menu inside the drawer activity held in GlobalScope.drawerAct. It hides that
 * activity's navigation spinner, titles its action bar "Forms", and wires three buttons that open
 * Custom_Form, Form_History and Form_Pending without animation. GlobalScope.defaultAction can make
 * the fragment jump straight to a new form or to the history while the view is created; the value
 * is then reset to empty. Any exception during setup is only logged, and the inflated view is
 * still returned.
 */
package com.galnovo.custom_forms;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Form_Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Form_Fragment extends Fragment {

	/**
	 * The drawer activity taken from GlobalScope; it is set only in onCreateView and serves as the
	 * Intent context inside the click listeners.
	 */
	AppCompatActivity me;
    AppState mApplication;
    
    public Form_Fragment() {
        // Required empty public constructor
    }

    public static Form_Fragment newInstance() {
        return new Form_Fragment();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
    	final View rootView = inflater.inflate(R.layout.fragment_form, container, false);
    	
    	try{
	    	// The cast needs GlobalScope.drawerAct to be a DrawerActivity. Any other type, or
	    	// null, throws, and the catch below then leaves every button without a listener.
	    	me = GlobalScope.drawerAct;
			((DrawerActivity)me).navSpinner.setVisibility(View.GONE);
				
			if(me.getSupportActionBar() != null){
				me.getSupportActionBar().setDisplayShowTitleEnabled(true);
				me.getSupportActionBar().setTitle("Forms");
			}
			
			TableLayout layout = rootView.findViewById(R.id.TableLayout1);
			
			if(GlobalScope.offlineMode) {
				Snackbar.make(layout, "Offline Mode", Snackbar.LENGTH_SHORT).show();
			}
			
			mApplication = (AppState)me.getApplicationContext();
			
			Button btnNewForm=(Button) rootView.findViewById(R.id.btnNewForm);
			btnNewForm.setOnClickListener(new View.OnClickListener() {
	       	   public void onClick(View v) {
	       		Intent formIntent = new Intent(me, Custom_Form.class);
	       		formIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       		// "-1" as currentJobID opens the form with no job attached, the same value the
	       		// default-action path below sends.
	       		formIntent.putExtra("currentJobID", "-1");
					Form_Fragment.this.startActivity(formIntent);
	            }
	        });
	        
	        
	        
	        View btnHistory=rootView.findViewById(R.id.btnHistory);
	        btnHistory.setOnClickListener(new View.OnClickListener() {
	       	   public void onClick(View v) {
	       		Intent histIntent = new Intent(me, Form_History.class);
	       		histIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					Form_Fragment.this.startActivity(histIntent);
	            }
	        });
	        
	        View btnPending=rootView.findViewById(R.id.btnPending);
	        btnPending.setOnClickListener(new View.OnClickListener() {
	       	   public void onClick(View v) {
	       		Intent pendIntent = new Intent(me, Form_Pending.class);
	       		pendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					Form_Fragment.this.startActivity(pendIntent);
	            }
	        });
	        
	        //check the default action
	        if(GlobalScope.defaultAction.equals("new form")) {
	        	// This runs while the view is being created, so the chosen screen opens on top of
	        	// the menu at once. Any other value, including empty, opens nothing.
	        	Intent formIntent = new Intent(me, Custom_Form.class);
	       		formIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       		formIntent.putExtra("currentJobID", "-1");
	       		startActivity(formIntent);
	        }
	        else if(GlobalScope.defaultAction.equals("history")) {
	        	Intent histIntent = new Intent(me, Form_History.class);
	       		histIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       		startActivity(histIntent);
	        }
	        
	        // Clearing the action means a later recreation of this view shows the menu instead of
	        // reopening the same screen.
	        GlobalScope.defaultAction = "";
    	}
    	catch(Exception e){
    		Log.e("SE-UTILITY", e.getMessage());
    	}
        
        return rootView;
    }
}
