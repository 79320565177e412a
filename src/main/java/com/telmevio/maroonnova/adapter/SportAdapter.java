package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.Sport;

import java.util.List;

import org.json.JSONException;

/**
 * Adapter showing each sport's name in android.R.id.text1. Rows flagged by a chosen key can be
 * tinted or collapsed.
 */
public class SportAdapter extends ArrayAdapter<Sport> {

    public static final int HIDDEN_STYLE_COLOR = 0;
    public static final int HIDDEN_STYLE_GONE = 1;

    /**
     * Null turns off hidden-row handling.
     */
    private String mHiddenKey;
    private int mHiddenStyle;
    /**
     * Valid once captured. It is used to restore the colour on reused rows.
     */
    private int defaultTextColor = -1;
    private boolean mDefaultColorCaptured;
    private Context mContext;
    private int mLayout;
    private int mDropdownLayout;
    private List<Sport> mItems;

    public SportAdapter(Context context, int resource, int dropdownLayout, List<Sport> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayout = resource;
        mDropdownLayout = dropdownLayout;
        mItems = objects;
    }

    public SportAdapter(Context context, int resource, List<Sport> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayout = resource;
        mDropdownLayout = resource;
        mItems = objects;
    }

    /**
     * HIDDEN_STYLE_GONE collapses flagged rows; any other style tints them.
     */
    public void setHiddenActive(int style, String key) {
        mHiddenStyle = style;
        mHiddenKey = key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Sport sport = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        // Lookup view for data population
        TextView textView = convertView.findViewById(android.R.id.text1);
        // Populate the data into the template view using the data object
        textView.setText(sport.getName());

        if(!mDefaultColorCaptured) {
            defaultTextColor =  textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        // Show the hidden item if it's required
        if(mHiddenKey != null) {
            // A sport without the key counts as not hidden.
            if(sport.optBoolean(mHiddenKey, false)) {
                if(mHiddenStyle != HIDDEN_STYLE_GONE) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.list_hidden_item));
                } else {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                // Reset both because a reused view may come from a hidden row.
                convertView.setVisibility(View.VISIBLE);
                textView.setTextColor(defaultTextColor);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Sport sport = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mDropdownLayout, parent, false);
        }
        // Lookup view for data population
        TextView textView = convertView.findViewById(android.R.id.text1);
        // Populate the data into the template view using the data object
        textView.setText(sport.getName());

        if(!mDefaultColorCaptured) {
            defaultTextColor =  textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        // Show the hidden item if it's required
        if(mHiddenKey != null) {
            if(sport.optBoolean(mHiddenKey, false)) {
                if(mHiddenStyle != HIDDEN_STYLE_GONE) {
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
     * clear() must run before data is added, since it empties the adapter's backing list.
     * Later edits and lookups use mItems, which stays that backing list.
     */
    public void replaceAll(List<Sport> data) {
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    /**
     * The index must be in range, or the list throws.
     */
    public void updateItem(int index, Sport size) {
        mItems.remove(index);
        mItems.add(index, size);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        mItems.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Exact cloud id match on the first hit. Returns -1 when absent.
     */
    public int getItemIndex(String cloudId) {
        for(int i = 0; i < mItems.size(); i++) {
            if(mItems.get(i).getCloudId().equals(cloudId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A negative index or a missing column gives null.
     */
    public Object getItemObject(String column, int index) {
        if(index < 0){
            return null;
        }
        try {
            return mItems.get(index).get(column);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A negative position, such as -1 from a failed lookup, gives null.
     */
    public String getItemCloudId(int position) {
        if(position < 0){
            return null;
        }
        return mItems.get(position).getCloudId();
    }
}
