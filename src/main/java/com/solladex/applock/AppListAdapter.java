package com.solladex.applock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solladex.applock.support.AppInfoItem;
import com.solladex.applock.support.AppLockSettings;
import com.solladex.applock.support.ListEntry;

import java.util.ArrayList;

/**
 * Adapter mixing app rows and header rows. Each ListEntry builds its own row view and reports its
 * own view type.
 */
public class AppListAdapter extends ArrayAdapter<ListEntry>
{
    private Context context;
    private ArrayList<ListEntry> items = new ArrayList<ListEntry>();
    private int layoutResId;

    public AppListAdapter(Context context, int layoutResourceId,
                          ArrayList<ListEntry> items)
    {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.items = items;
    }


    @Override
    public int getViewTypeCount()
    {
        // Android requires getItemViewType to return 0 to count-1, so every row kind needs its own
        // ItemType constant.
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).getViewType();
    }


    @Override
    public View getView(int pos, View view, ViewGroup parent)
    {
        // The context passed to the constructor must be an Activity, otherwise this cast throws
        // ClassCastException.
        Activity activity = (Activity) this.context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // The recycled view and layout resource go to the entry, so each entry does its own
        // inflation and reuse.
        return getItem(pos).getView(inflater, view, parent, layoutResId);
    }

    public enum ItemType
    {
        LIST_ITEM, HEADER_ITEM
    }


    /**
     * Invoked to mark an item in the list as selected/unselected (toggled) depending on its
     * previous state. When an item is marked as selected, its package name is added to the
     * locked packages. Notifies all observers that the data set has changed.
     *
     * @param position The position of the item in the list to toggle as selected/unselected.
     */
    public void toggleSelection(int position)
    {
        if (items != null)
        {
            // position must be a valid index into items. Header rows change nothing and trigger no
            // notify.
            ListEntry entry = items.get(position);

            if (entry instanceof AppInfoItem)
            {
                AppInfoItem appInfoItem = (AppInfoItem) entry;

                // Toggle is "off"
                if (AppLockSettings.lockedPackages.contains(appInfoItem.packageName))
                {
                    // Remove the item's package from locked packages list.
                    AppLockSettings.lockedPackages.remove(appInfoItem.packageName);
                }
                else // Toggle is "on"
                {
                    // If usage access still has to be granted, prompt the user instead.
                    if (AppLockSettings.needsUsageAccessPrompt(context))
                    {
                        // The package is not added here, so the row stays unlocked until a later
                        // tap after access is granted.
                        AppLockSettings.showUsageAccessDialog(context);
                    }
                    else
                    {
                        // Add the item's package to locked packages list.
                        AppLockSettings.lockedPackages.add(appInfoItem.packageName);
                    }
                }

                // Runs after a remove, an add or a prompt, so rows redraw with the current lock
                // state.
                notifyDataSetChanged(); // Update all registered observers.
            }

        }
    }


    /**
     * Retrieve the position of an AppInfoItem by supplying a package name as an argument.
     *
     * @param packageName The package name of the AppInfoItem to be matched.
     * @return An int of the position of the item in the list, or 0 if the matching item does not
     * exists.
     */
    public int getPositionOfPackage(String packageName)
    {
        // 0 is also the first row's position, so a caller cannot tell a miss from a match at the
        // top.
        int position = 0;
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                ListEntry entry = items.get(i);

                if (entry instanceof AppInfoItem)
                {
                    AppInfoItem appInfoItem = (AppInfoItem) entry;

                    // A null packageName on either side never matches.
                    if (appInfoItem.packageName != null
                            && appInfoItem.packageName.equals(packageName))
                    {
                        // getPosition returns the index of the first entry in the adapter's data
                        // that equals this one.
                        return getPosition(entry);
                    }
                }

            }
        }

        return position;
    }


}
