/*
 * List adapter for SearchableSpinner that keeps a private copy of all names and a second list of
 * the names now shown. getFilter's performFiltering builds a fresh list from the full copy on the
 * filter's worker thread. publishResults then swaps that list in on the UI thread, refreshes the
 * list and scrolls to the top. Count, items, ids and rows all read the shown list, so a position
 * means something different after each filter.
 */
package com.galnovo.searchspinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The names of a SearchableSpinner's list. Its filter keeps the names that contain the typed text
 * (any case); positions and getItem refer to the names shown.
 */
public class SearchSpinnerAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<String> allItems;
    private List<String> shownItems;
    private final ListView listView;

    public SearchSpinnerAdapter(Context context, List<String> items, ListView listView) {
        this.context = context;
        // The copy keeps later changes to the caller's list out of the adapter, and every filter
        // starts from it.
        this.allItems = new ArrayList<>(items);
        // Both fields point to the same list until the first filter; neither list is ever changed
        // in place.
        this.shownItems = this.allItems;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the shown list, so it is not stable across filters.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only its text is replaced.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(shownItems.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or blank constraint becomes "", which every name contains, so all names
                // come back; " tru " matches "Truck 7".
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<String> found = new ArrayList<>();
                for (String item : allItems) {
                    if (item.toLowerCase(Locale.getDefault()).contains(text))
                        found.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A new list is assigned rather than filled in, so a filter running at the same
                // time only reads allItems.
                shownItems = (List<String>) results.values;
                notifyDataSetChanged();
                listView.setSelection(0);
            }
        };
    }
}
