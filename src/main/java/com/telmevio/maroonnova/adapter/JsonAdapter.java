/*
 * An ArrayAdapter over JSONObject items that shows, in each layout's android.R.id.text1, either
 * the string under one display key or several keys' values joined by " - ". Once setHiddenActive
 * supplies a key, items whose boolean under that key is true are either tinted with
 * list_hidden_item or set GONE. Items that are not hidden go back to VISIBLE and to the text
 * colour captured from the first bound view. mItems is the same list handed to the superclass, so
 * updateItem, remove and the lookup helpers work directly on the list the adapter displays.
 */
package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmevio.maroonnova.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Any style other than HIDDEN_STYLE_GONE, including the default 0, marks hidden items by
     * colour.
     */
    public static final int HIDDEN_STYLE_COLOR = 0;
    public static final int HIDDEN_STYLE_GONE = 1;

    private Context mContext;
    private int mLayout;
    private int mDropdownLayout;
    private List<JSONObject> mItems;
    /**
     * Each constructor sets only one of these. A non-empty mDisplayKey takes precedence wherever
     * both are checked.
     */
    private String mDisplayKey;
    private String[] mDisplayKeys;

    /**
     * Set once, from the first view bound; mDefaultColorCaptured tells whether that happened.
     */
    private int defaultTextColor = -1;
    private boolean mDefaultColorCaptured;

    /**
     * mHiddenKey stays null until setHiddenActive is called, and while it is null the hidden logic
     * is skipped.
     */
    private int mHiddenStyle;
    private String mHiddenKey;

    /**
     * Uses separate layouts for the closed view and the dropdown rows; the other constructors use
     * one layout for both.
     */
    public JsonAdapter(
            Context context, int spinnerLayout, int dropdownLayout, List<JSONObject> items, String displayKey
    ) {
        super(context, spinnerLayout, items);
        mContext = context;
        mLayout = spinnerLayout;
        mDropdownLayout = dropdownLayout;
        mItems = items;
        mDisplayKey = displayKey;
    }

    public JsonAdapter(
            Context context, int spinnerLayout, List<JSONObject> items, String displayKey
    ) {
        super(context, spinnerLayout, items);
        mContext = context;
        mLayout = spinnerLayout;
        mDropdownLayout = spinnerLayout;
        mItems = items;
        mDisplayKey = displayKey;
    }

    public JsonAdapter(
            Context context, int spinnerLayout, List<JSONObject> items, String[] displayKeys
    ) {
        super(context, spinnerLayout, items);
        mContext = context;
        mLayout = spinnerLayout;
        mDropdownLayout = spinnerLayout;
        mItems = items;
        mDisplayKeys = displayKeys;
    }

    /**
     * A null key turns hidden handling off in getView and getDropDownView.
     */
    public void setHiddenActive(int style, String key) {
        mHiddenStyle = style;
        mHiddenKey = key;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject object = getItem(position);
        TextView view;

        // A recycled view is reused, so the layout must hold a TextView with id text1 and each
        // step below must overwrite any state left from the row it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }

        view = (TextView)convertView.findViewById(android.R.id.text1);

        // When neither a display key nor display keys are set, the text is left unchanged.
        if (mDisplayKey != null && !mDisplayKey.isEmpty()) {
            view.setText(object.optString(mDisplayKey));
        } else if (mDisplayKeys != null && mDisplayKeys.length > 0) {
            String text = "";
            // optString yields "" for a missing key, and the separator is added only after
            // non-empty text. With keys {"code","name"}, {"code":"A1","name":"Box"} gives "A1 -
            // Box", while {"name":"Box"} gives "Box".
            for (String displayKey : mDisplayKeys) {
                if (text.length() > 0) {
                    text += " - ";
                }
                text += object.optString(displayKey);
            }
            view.setText(text);
        }

        // The colour is captured before any hidden tint is applied, and it is shared with
        // getDropDownView, so whichever method binds first sets the colour both restore to.
        if (!mDefaultColorCaptured) {
            defaultTextColor = view.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }
        if (mHiddenKey != null) {
            // A missing key reads as false, so the item counts as not hidden.
            if (object.optBoolean(mHiddenKey, false)) {
                if (mHiddenStyle != HIDDEN_STYLE_GONE) {
                    view.setTextColor(mContext.getResources().getColor(R.color.list_hidden_item));
                } else {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                // Both resets are needed because convertView may come from a row that was hidden.
                convertView.setVisibility(View.VISIBLE);
                view.setTextColor(defaultTextColor);
            }
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Same binding as getView, but fresh views are inflated from mDropdownLayout.
        JSONObject object = getItem(position);
        TextView view;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mDropdownLayout, parent, false);
        }

        view = (TextView)convertView.findViewById(android.R.id.text1);
        if (mDisplayKey != null && !mDisplayKey.isEmpty()) {
            view.setText(object.optString(mDisplayKey));
        } else if (mDisplayKeys != null && mDisplayKeys.length > 0) {
            String text = "";
            for (String displayKey : mDisplayKeys) {
                if (text.length() > 0) {
                    text += " - ";
                }
                text += object.optString(displayKey);
            }
            view.setText(text);
        }
        if (!mDefaultColorCaptured) {
            defaultTextColor = view.getCurrentTextColor();
            mDefaultColorCaptured = true;
        }
        if (mHiddenKey != null) {
            if (object.optBoolean(mHiddenKey, false)) {
                if (mHiddenStyle != HIDDEN_STYLE_GONE) {
                    view.setTextColor(mContext.getResources().getColor(R.color.list_hidden_item));
                } else {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                convertView.setVisibility(View.VISIBLE);
                view.setTextColor(defaultTextColor);
            }
        }

        return convertView;
    }

    /**
     * Empties the adapter's backing list, then copies the new items into it. mItems still points
     * at the backing list afterwards.
     */
    public void replaceAll(List<JSONObject> items) {
        // Without the copy, passing getAllItems() would empty the source at clear() before addAll
        // could read it, leaving the adapter empty.
        List<JSONObject> copy = new ArrayList<>(items);
        this.clear();
        this.addAll(copy);
        this.notifyDataSetChanged();
    }

    public void updateItem(int position, JSONObject item) {
        // An out-of-range position throws from remove before anything changes.
        mItems.remove(position);
        mItems.add(position, item);
        this.notifyDataSetChanged();
    }

    /**
     * An index-based overload, separate from ArrayAdapter's remove(Object).
     */
    public void remove(int position) {
        mItems.remove(position);
        this.notifyDataSetChanged();
    }

    public int getDisplayItemIndex(String displayValue) {
        // Returns the first index whose string under mDisplayKey equals displayValue, or -1. An
        // entry lacking the key throws JSONException, which is printed, and the scan moves on.
        for(int i = 0; i < mItems.size(); i++) {
            JSONObject item = mItems.get(i);
            try {
                if (mDisplayKey != null && !mDisplayKey.isEmpty()) {
                    if(item.getString(mDisplayKey).equals(displayValue)) {
                        return i;
                    }
                } else if (mDisplayKeys != null && mDisplayKeys.length > 0) {

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int getItemIndex(String key, Object value) {
        // A null key or value returns -1 without scanning.
        if (key == null || value == null) {
            return -1;
        }

        for(int i = 0; i < mItems.size(); i++) {
            JSONObject item = mItems.get(i);

            try {
                // Three checks are tried in turn, and each one's failure is swallowed: reference
                // identity, then string equality, then int equality. For value Integer 5 and item
                // {"id":5}, the (String) cast throws ClassCastException, which is caught, and
                // getInt then matches 5.
                if ( item.get(key) == value ) {
                    return i;
                }
            } catch (ClassCastException | JSONException e) {
            }
            try {
                if (item.getString(key).equals((String)value)) {
                    return i;
                }
            } catch (ClassCastException | JSONException e) {
            }
            try {
                if (item.getInt(key) == (Integer)value) {
                    return i;
                }
            } catch (ClassCastException | JSONException e) {
            }

        }
        return -1;
    }

    public String getDisplayItem(int index) {
        try {
            // getString, unlike getView's optString, throws for a missing key, so the method
            // returns null instead of a blank. An index outside the list throws, since that is not
            // caught. Null also results when no display key is set.
            if (mDisplayKey != null && !mDisplayKey.isEmpty()) {
                return mItems.get(index).getString(mDisplayKey);
            } else if (mDisplayKeys != null && mDisplayKeys.length > 0) {
                String text = "";
                for (String displayKey : mDisplayKeys) {
                    if (text.length() > 0) {
                        text += " - ";
                    }
                    text += mItems.get(index).getString(displayKey);
                }
                return text;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    public Object getItemObject(String key, int index) {
        // Returns null for a negative index or a missing key; an index past the end still throws.
        if (index < 0) {
            return null;
        }
        try {
            return mItems.get(index).get(key);
        } catch (JSONException e) {
        }
        return null;
    }

    public List<JSONObject> getAllItems() {
        // Returns the live backing list; changing it directly skips notifyDataSetChanged.
        return mItems;
    }
}
