/*
 * Holds one launchable app as a row of the app list and draws it into a new or recycled row view.
 * AppLoader fills the public fields after construction. getView then copies the label, subtext and
 * icon into the row and picks the lock icon from whether packageName is in
 * AppLockSettings.lockedPackages, so that set must be loaded before any row is drawn.
 */
package com.solladex.applock.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.applock.AppListAdapter;
import com.solladex.applock.R;

public class AppInfoItem implements ListEntry {
    public Intent launchIntent;
    public CharSequence label;
    public CharSequence subtext;
    public Drawable icon;
    public Drawable lockIcon;
    public String packageName;

    /**
     * Builds a main/launcher intent aimed at this one activity, so launchIntent can start that app
     * directly.
     */
    public AppInfoItem(ComponentName component) {
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(component);
    }

    @Override
    public String toString() {
        return "AppInfoItem{" +
                "intent=" + launchIntent +
                ", label=" + label +
                ", subtext=" + subtext +
                ", icon=" + icon +
                ", lockIcon=" + lockIcon +
                ", packageName=" + packageName +
                '}';
    }

    @Override
    public int getViewType() {
        // The ordinal marks this as an app row rather than a section header, which lets the list
        // tell the two kinds apart when it recycles views.
        return AppListAdapter.ItemType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutResource) {
        Context context = inflater.getContext();

        ViewHolder holder;

        // A fresh view is inflated once and its child views are cached in a ViewHolder tag. A
        // recycled view reuses that tag, which is why every child is set again below: otherwise
        // values from the previous row would still show.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.item_text);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.item_subtext);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_image);
            holder.lockIconView = (ImageView) convertView.findViewById(R.id.lock_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(label);
        holder.titleView.setTextColor(Color.WHITE);
        holder.titleView.setTypeface(Typeface.SERIF);
        holder.iconView.setImageDrawable(icon);
        // This image is replaced just below, so the lock state decides what shows, not the
        // lockIcon field.
        holder.lockIconView.setImageDrawable(lockIcon);
        holder.subtitleView.setText(subtext);
        holder.subtitleView.setTextColor(Color.WHITE);
        holder.subtitleView.setTypeface(Typeface.SERIF);

        // The shared set is read on every draw, so locking or unlocking a package shows on the
        // next redraw without rebuilding the items.
        if (AppLockSettings.lockedPackages.contains(packageName)) {
            holder.lockIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.locked));
        } else {
            holder.lockIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.unlocked));
        }
        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        ImageView lockIconView;
    }
}
