/*
 * Feeds a ListView or Spinner with group rows. The constructor sorts the groups it is given by
 * name, puts a "--Groups--" label row ahead of them when there are any, and then adds six fixed
 * rows in front: All, Player, Staff, Coach, Donor and Other. getView and getDropDownView bind rows
 * the same way: they write the "name" value into android.R.id.text1, and they can grey out or hide
 * rows flagged by the key passed to setHiddenActive. The index helpers read mItems, which is the
 * same list object given to ArrayAdapter. They turn a selected position into a group id or a user
 * type number.
 */
package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.Group;
import com.telmevio.maroonnova.utils.Util;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is used to display User Groups in a View. It can be used in a ListView, Spinner, or other ui elements that
 * use an Adapter/ArrayAdapter
 *
 */
public class UserGroupAdapter extends ArrayAdapter<Group> {
    /**
     * Styles for rows whose hidden key is true. Any value other than HIDDEN_STYLE_GONE, including
     * the default 0, recolors the row rather than removing it.
     */
    private static final int HIDDEN_STYLE_COLOR = 0;
    private static final int HIDDEN_STYLE_GONE = 1;
    /**
     * The constructor's list after the fixed rows were inserted into it, so positions here match
     * adapter positions.
     */
    private List<Group> mItems;
    private int mLayout;
    private int mDropdownLayout;
    private String mDisplayKey;
    private String[] mDisplayKeys;
    private String mHiddenKey;
    private int mHiddenStyle;
    /**
     * Text color of the first bound row. It is put back on visible rows, so a recycled view that
     * was greyed earlier gets its normal color again.
     */
    private int defaultTextColor = -1;
    private boolean mDefaultColorCaptured;
    private Context mContext;

    public UserGroupAdapter(Context context, int layout, int dropdownLayout, List<Group> items) {
        super(context, layout, items);

        // Sorting and the label happen only for a non-empty list; the six fixed rows are added
        // either way. With groups [B, A] the list ends as the six fixed rows, the label row, then
        // A and B.
        if(items.size() > 0) {
            Util.JSONComparator comparator = new Util.JSONComparator();
            comparator.setKey("name");
            Collections.sort(items, comparator);
            items.add(0, new Group("#label", 0, "--Groups--", null));
        }

        // Each insert goes to index 0, so the rows end up in the reverse of this listing, with All
        // first and Other sixth. The caller's list is changed in place.
        items.add(0, new Group("Other", 0, "Other", null));
        items.add(0, new Group("Donor", 0, "Donor", null));
        items.add(0, new Group("Coach", 0, "Coach", null));
        items.add(0, new Group("Staff", 0, "Staff", null));
        items.add(0, new Group("Player", 0, "Player", null));
        items.add(0, new Group("All", 0, "All", null));

        mContext = context;
        mLayout = layout;
        mDropdownLayout = dropdownLayout;
        mItems = items;

        mDisplayKey = "name";
    }

    /**
     * Turns on hidden-row handling. Rows whose value at hiddenKey is true get the list_hidden_item
     * color, or GONE visibility when hiddenStyle is HIDDEN_STYLE_GONE. Until this is called
     * mHiddenKey is null and no row is restyled.
     */
    public void setHiddenActive(int hiddenStyle, String hiddenKey) {
        mHiddenStyle = hiddenStyle;
        mHiddenKey = hiddenKey;
    }

    /**
     * getItem returns a Group, and assigning it to a JSONObject means Group is a JSONObject
     * subtype, so optString and optBoolean read its fields.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final JSONObject item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }

        // ignore error
        if(item == null)
            return convertView;

        // Lookup view for data population
        TextView textView = convertView.findViewById(android.R.id.text1);

        // Populate the data into the template view using the data object
        if(mDisplayKey != null && !mDisplayKey.isEmpty()) {
            textView.setText(item.optString(mDisplayKey));
        } else if(mDisplayKeys != null && mDisplayKeys.length > 0) {
            String data = "";
            for (String key :
                    mDisplayKeys) {
                if(data.length() > 0) {
                    data += " - ";
                }
                data += item.optString(key);
            }
            textView.setText(data);
        }

        // save default text color
        if(!mDefaultColorCaptured) {
            // Only the first rendered row's color is stored.
            defaultTextColor = textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        // convertView may be recycled from a row that was styled differently. For that reason a
        // row that is not hidden gets VISIBLE and the default color back explicitly.
        if(mHiddenKey != null) {
            if (item.optBoolean(mHiddenKey, false)) {
                if (mHiddenStyle != HIDDEN_STYLE_GONE) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.list_hidden_item));
                } else {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                // make sure it is not hidden
                convertView.setVisibility(View.VISIBLE);
                textView.setTextColor(defaultTextColor);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Binds the same way as getView but inflates mDropdownLayout. The captured default color is
     * shared, so whichever of the two methods binds first sets it.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final JSONObject item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mDropdownLayout, parent, false);
        }

        // ignore error
        if(item == null)
            return convertView;

        // Lookup view for data population
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

        // Populate the data into the template view using the data object
        if(mDisplayKey != null && !mDisplayKey.isEmpty()) {
            textView.setText(item.optString(mDisplayKey));
        } else if(mDisplayKeys != null && mDisplayKeys.length > 0) {
            String data = "";
            for (String key :
                    mDisplayKeys) {
                if(data.length() > 0) {
                    data += " - ";
                }
                data += item.optString(key);
            }
            textView.setText(data);
        }

        // save default text color
        if(!mDefaultColorCaptured) {
            defaultTextColor = textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        if(mHiddenKey != null) {
            if (item.optBoolean(mHiddenKey, false)) {
                if (mHiddenStyle != HIDDEN_STYLE_GONE) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.list_hidden_item));
                } else {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                convertView.setVisibility(View.VISIBLE);
                textView.setTextColor(defaultTextColor);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Fixed rows and the label are not re-added here. From now on, index lookups see the passed
     * list's rows.
     */
    public void replaceAll(List<Group> items) {
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replaces the row at index in mItems. Index counts the fixed and label rows, so right after
     * construction the first real group of a non-empty list is at 7.
     */
    public void updateItem(int index, Group item) {
        mItems.remove(index);
        mItems.add(index, item);
        notifyDataSetChanged();
    }

    /**
     * Removes by position, not by object, and counts indexes the same way as updateItem.
     */
    public void remove(int index) {
        mItems.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Linear search comparing getName with groupName. It returns the first matching position, or
     * -1 for a null name or no match.
     */
    public int getGroupIndex(String groupName) {
        if(groupName == null) {
            return -1;
        }

        for (int index = 0; index < mItems.size(); index++) {
            if(mItems.get(index).getName().equals(groupName)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Negative positions, such as a Spinner's -1 for nothing selected, give null. A position past
     * the end makes List.get throw IndexOutOfBoundsException.
     */
    private Group getGroup(int index) {
        if (index < 0)
            return null;

        return mItems.get(index);
    }

    public List<Group> getAllItems() {
        return mItems;
    }

    /**
     * A selection counts only when its cloud id is non-empty and does not start with '#'.
     */
    public boolean isValidSelection(int index) {
        Group group = getGroup(index);

        if(group == null || group.getCloudId().isEmpty() || group.getCloudId().startsWith("#"))
            return false;

        return true;
    }

    /**
     * Returns the cloud id only for real groups. The six fixed ids and any id starting with '#'
     * give null; getUserType handles the fixed ids instead.
     */
    public String getUserGroup(int index) {
        Group group = getGroup(index);

        if(group == null)
            return null;

        // if not user group return null
        String groupName = group.getCloudId();
        if(groupName == null || groupName.startsWith("#") || groupName.equals("All") || groupName.equals("Player") || groupName.equals("Staff") || groupName.equals("Coach") || groupName.equals("Donor") || groupName.equals("Other")) {
            return null;
        }

        return groupName;
    }

    /**
     * Maps the fixed ids to numbers: Player 1, Staff 2, Coach 3, Donor 4, Other 5. All, ids
     * starting with '#', real groups, null groups and null ids all give 0.
     */
    public int getUserType(int index) {
        Group group = getGroup(index);

        if(group == null)
            return 0;

        String groupName = group.getCloudId();

        if(groupName == null)
            return 0;

        switch(groupName) {
            case "Player":
                return 1;
            case "Staff":
                return 2;
            case "Coach":
                return 3;
            case "Donor":
                return 4;
            case "Other":
                return 5;
        }

        return 0;
    }
}
