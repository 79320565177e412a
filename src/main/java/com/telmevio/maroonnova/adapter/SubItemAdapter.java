package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.SubItem;

import java.util.List;

import org.json.JSONException;

/**
 * Adapter showing each sub item's barcode in android.R.id.text1. Rows flagged by a chosen key can
 * be tinted or collapsed.
 */
public class SubItemAdapter extends ArrayAdapter<SubItem> {

    public static final int HIDDEN_STYLE_COLOR = 0;
    public static final int HIDDEN_STYLE_GONE = 1;

    /**
     * Null turns off hidden-row handling.
     */
    private String mHiddenKey;
    private int mHiddenStyle;
    /**
     * mDefaultColorCaptured tells whether it has been captured yet. The colour is taken from the
     * first view seen to restore unflagged rows.
     */
    private int defaultTextColor = -1;
    private boolean mDefaultColorCaptured;
    private Context mContext;
    private int mLayout;
    private int mDropdownLayout;
    private List<SubItem> mItems;

    /**
     * The third argument is used as the dropdown layout, not as a text view id.
     */
    public SubItemAdapter(Context context, int resource, int textViewResourceId, List<SubItem> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayout = resource;
        mDropdownLayout = textViewResourceId;
        mItems = objects;
    }

    public SubItemAdapter(Context context, int resource, List<SubItem> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayout = resource;
        mDropdownLayout = resource;
        mItems = objects;
    }

    /**
     * HIDDEN_STYLE_GONE collapses flagged rows; any other style tints them. A null key turns the
     * feature off.
     */
    public void setHiddenActive(int style, String key) {
        mHiddenStyle = style;
        mHiddenKey = key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        SubItem subItem = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        // Lookup view for data population
        TextView textView = convertView.findViewById(android.R.id.text1);
        // Populate the data into the template view using the data object
        textView.setText(subItem.getBarcode());

        if(!mDefaultColorCaptured) {
            defaultTextColor =  textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        // Show the hidden item if it's required
        if(mHiddenKey != null) {
            // A sub item without the key counts as not hidden.
            if(subItem.optBoolean(mHiddenKey, false)) {
                if(mHiddenStyle != HIDDEN_STYLE_GONE) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.list_hidden_item));
                } else {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                // Reset both because a reused view may have been collapsed or tinted before.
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
        SubItem subItem = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mDropdownLayout, parent, false);
        }
        // Lookup view for data population
        TextView textView = convertView.findViewById(android.R.id.text1);
        // Populate the data into the template view using the data object
        textView.setText(subItem.getBarcode());

        if(!mDefaultColorCaptured) {
            defaultTextColor =  textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        // Show the hidden item if it's required
        if(mHiddenKey != null) {
            if(subItem.optBoolean(mHiddenKey, false)) {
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
     * clear() empties the adapter's backing list, which mItems shares, before data is copied into it.
     * Later edits and lookups go through that list.
     */
    public void replaceAll(List<SubItem> data) {
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Replaces the entry in place. The index must be in range, or the list throws.
     */
    public void updateItem(int index, SubItem subItem) {
        mItems.remove(index);
        mItems.add(index, subItem);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        mItems.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Returns the first index with an exactly equal id, or -1.
     */
    public int getItemIndexById(String id) {
        for(int i = 0; i < mItems.size(); i++) {
            if(mItems.get(i).getId().equals(id)) {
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
     * A negative position gives null, so a -1 lookup result can be passed straight in.
     */
    public String getItemSubId(int position) {
        if(position < 0){
            return null;
        }
        return mItems.get(position).getId();
    }
    /**
     * A negative position gives null; otherwise this is the same barcode shown in the row.
     */
    public String getItemBarcode(int position) {
        if(position < 0){
            return null;
        }
        return mItems.get(position).getBarcode();
    }
}
