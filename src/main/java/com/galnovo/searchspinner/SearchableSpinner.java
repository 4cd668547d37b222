/*
 * A TextView that acts as a searchable drop-down. The constructor makes the search box and list
 * once, and the first click builds one AlertDialog around them that is reused afterwards. Clicks
 * do nothing until setAdapter is called. Typing filters the adapter. A tap in the list, or
 * setSelectedItem, goes through select, which sets the text and calls the listener with a position
 * in the shown, filtered list.
 */
package com.galnovo.searchspinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A drop-down for long lists: it shows the chosen name; a click opens a dialog with a search box
 * over the list, and picking a name reports it to the OnItemSelectedListener.
 */
public class SearchableSpinner extends TextView implements View.OnClickListener {

    private final ListView listView;
    private final EditText searchBox;
    private AlertDialog dialog;
    private SearchSpinnerAdapter adapter;
    private AdapterView.OnItemSelectedListener listener;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view handles its own clicks to open the dialog.
        setClickable(true);
        setOnClickListener(this);

        searchBox = new EditText(context);
        searchBox.setHint("Search");
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setSingleLine(true);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before setAdapter is ignored.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is in the filtered list, and select reads from the same adapter, so
                // the text matches the tapped row.
                select(position, view);
                // The list is only visible inside the dialog, so the dialog already exists here.
                dialog.dismiss();
            }
        });
    }

    /**
     * The list the search dialog shows.
     */
    public ListView getListView() {
        return listView;
    }

    public void setAdapter(SearchSpinnerAdapter adapter) {
        this.adapter = adapter;
        // Filter results published by the adapter appear in this list.
        listView.setAdapter(adapter);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the name at the position and reports it as selected.
     */
    public void setSelectedItem(int position) {
        select(position, null);
    }

    private void select(int position, View view) {
        // Without an adapter, or with an out-of-range position, nothing happens; position 3 with
        // three names shown is ignored.
        if (adapter == null || position < 0 || position >= adapter.getCount())
            return;
        setText(String.valueOf(adapter.getItem(position)));
        if (listener != null)
            listener.onItemSelected(listView, view, position, adapter.getItemId(position));
    }

    @Override
    public void onClick(View v) {
        if (adapter == null)
            return;
        // The search box and list can have only one parent, so the layout and dialog are created
        // once and reused.
        if (dialog == null) {
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            content.addView(searchBox);
            content.addView(listView);
            dialog = new AlertDialog.Builder(getContext())
                    .setView(content)
                    .setNegativeButton("Close", null)
                    .create();
        }
        // Clearing the box goes through the text watcher and resets the filter, so each opening
        // starts with all names.
        searchBox.setText("");
        dialog.show();
    }
}
