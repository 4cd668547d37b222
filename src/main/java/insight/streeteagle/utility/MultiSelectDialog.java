/*
 * Shows a dialog whose option list, selected list and title come from its fragment arguments. The
 * options are listed in a list view that a search box filters as the user types. Both buttons only
 * dismiss the dialog.
 */
package insight.streeteagle.utility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;

public class MultiSelectDialog extends DialogFragment {
	ArrayAdapter<String> adapter;
	String[] fullList;
	String[] selectedList;
	
	public MultiSelectDialog(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The arguments must be set before the dialog is shown. Without them getArguments()
		// returns null and this line throws.
		fullList =  getArguments().getStringArray("optionList");
		selectedList = getArguments().getStringArray("selectedList");
		String title = getArguments().getString("title");

		View view = inflater.inflate(R.layout.multi_select_dialog, null);
		getDialog().setTitle(title);
		
	    ListView searchList = (ListView) view.findViewById(R.id.listView1);
	    SearchView searchView = (SearchView) view.findViewById(R.id.searchView1);

	    // set search list
	    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, fullList);   
		searchList.setAdapter(adapter);
		// when the search text changes, filter the full list and display the filtered items only
		searchView.setQueryHint("Search...");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextChange(String newText) {
				// ArrayAdapter's built-in filter runs asynchronously and keeps the items that
				// start with the typed text, or that have a space-separated word starting with it,
				// ignoring case. An empty query restores the full list.
				MultiSelectDialog.this.adapter.getFilter().filter(newText);
				// Returning false leaves the SearchView to run its own default handling as well.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}
		});
	    
	    view.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	    view.findViewById(R.id.btnAssign).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
	}
	
}
