package com.rentavel.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

/**
 * Shows one row per station, with its title.
 */
public class StationsListAdapter extends ArrayAdapter<StationListXmlParser.Item> {

    /** Throws NullPointerException for a null list (no feed loaded), before any list can show it. */
    public StationsListAdapter(Context context, List<StationListXmlParser.Item> stations) {
        super(context, android.R.layout.simple_list_item_1, Objects.requireNonNull(stations));
    }

    /**
     * Uses the same layout as the constructor, so every recycled convertView is a TextView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with the list's own context so the row takes the activity's theme.
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        // An item without a title gives a null title here.
        row.setText(getItem(position).title);
        return row;
    }
}
