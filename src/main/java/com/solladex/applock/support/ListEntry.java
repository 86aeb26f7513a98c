/*
 * A row of the app list that reports its view type and builds or refills its own view.
 */
package com.solladex.applock.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ListEntry {
    public abstract int getViewType();

    public abstract View getView(LayoutInflater inflater, View convertView,
                                 ViewGroup parent, int layoutResource);
}
