/*
 * Draws a header row with fixed text, used to title the sections of the app list.
 */
package com.solladex.applock.support;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solladex.applock.AppListAdapter;
import com.solladex.applock.R;

public class SectionHeaderItem implements ListEntry {
    private final String headerText;

    public SectionHeaderItem(String headerText) {
        this.headerText = headerText;
    }

    @Override
    public int getViewType() {
        return AppListAdapter.ItemType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutResource) {
        View view;
        if (convertView == null) {
            // layoutResource is ignored here. The header layout is inflated without a parent, so
            // the parent's layout params are not applied, and a recycled view is reused as it is.
            view = inflater.inflate(R.layout.header, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.separator);

        // If the view has no view with this id, its text is left unset.
        if (text != null) {
            text.setText(headerText);
            text.setTextColor(Color.WHITE);
        }

        return view;
    }
}
