package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.SizeChartSize;

import java.util.List;

import org.json.JSONException;

/**
 * Spinner/list adapter showing each size's name in android.R.id.text1. Rows flagged by a chosen
 * key can be tinted or collapsed.
 */
public class SizeAdapter extends ArrayAdapter<SizeChartSize> {

    public static final int HIDDEN_STYLE_COLOR = 0;
    public static final int HIDDEN_STYLE_GONE = 1;

    /**
     * Null turns off hidden-row handling.
     */
    private String mHiddenKey;
    private int mHiddenStyle;
    /**
     * mDefaultColorCaptured tells whether it has been captured yet. The colour is taken from the
     * first view seen so hidden rows can be restored on reuse.
     */
    private int defaultTextColor = -1;
    private boolean mDefaultColorCaptured;
    private Context mContext;
    private int mLayout;
    private int mDropdownLayout;
    private List<SizeChartSize> mItems;

    /**
     * The third argument is used as the dropdown layout, not as a text view id.
     */
    public SizeAdapter(Context context, int resource, int textViewResourceId, List<SizeChartSize> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayout = resource;
        mDropdownLayout = textViewResourceId;
        mItems = objects;
    }

    public SizeAdapter(Context context, int resource, List<SizeChartSize> objects) {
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
        SizeChartSize size = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        // Lookup view for data population
        TextView textView = convertView.findViewById(android.R.id.text1);
        // Populate the data into the template view using the data object
        textView.setText(size.getName());

        if(!mDefaultColorCaptured) {
            defaultTextColor =  textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        // Show the hidden item if it's required
        if(mHiddenKey != null) {
            // A row without the key counts as not hidden.
            if(size.optBoolean(mHiddenKey, false)) {
                if(mHiddenStyle != HIDDEN_STYLE_GONE) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.list_hidden_item));
                } else {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                // Both visibility and colour are reset because a reused view may come from a
                // hidden row.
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
        SizeChartSize size = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mDropdownLayout, parent, false);
        }
        // Lookup view for data population
        TextView textView = convertView.findViewById(android.R.id.text1);
        // Populate the data into the template view using the data object
        textView.setText(size.getName());

        if(!mDefaultColorCaptured) {
            defaultTextColor =  textView.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }

        // Show the hidden item if it's required
        if(mHiddenKey != null) {
            if(size.optBoolean(mHiddenKey, false)) {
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
     * clear() runs first and empties the adapter's backing list. After this, the backing list,
     * which updateItem, remove and the lookups use, holds the entries of data.
     */
    public void replaceAll(List<SizeChartSize> data) {
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    /**
     * The index must be within 0..size-1, or the list throws.
     */
    public void updateItem(int index, SizeChartSize size) {
        mItems.remove(index);
        mItems.add(index, size);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        mItems.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Compares against the decimal text of id, so 42 matches "42" but not "042". Returns -1 when
     * absent.
     */
    public int getItemIndex(int id) {
        for(int i = 0; i < mItems.size(); i++) {
            if(mItems.get(i).getId().equals(String.valueOf(id))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A negative index, such as -1 from a failed lookup, gives null. A missing column also gives
     * null.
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
     * A negative position gives null instead of throwing.
     */
    public String getSizeId(int position) {
        if(position < 0){
            return null;
        }
        return mItems.get(position).getId();
    }
}
