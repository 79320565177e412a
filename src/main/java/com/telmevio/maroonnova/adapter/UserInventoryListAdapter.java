/*
 * Binds UserInventoryListObject rows into a RecyclerView, drawing header rows and item rows
 * differently and sending clicks to a RecyclerViewAdapterInterface. A tap on an item row reports
 * that row. Header rows ignore row taps, but a header whose location is LOC_STAGED shows a release
 * button that reports the header. forceClick lets outside code fire the same callback with a null
 * view, for the first row matching an item id and an optional size id.
 */
package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;

import java.util.List;

/**
 * Populates user's inventory list fragment
 *
 */
public class UserInventoryListAdapter extends RecyclerView.Adapter<UserInventoryListAdapter.ViewHolder> {
    private final List<UserInventoryListObject> mValues;
    private final RecyclerViewAdapterInterface mListener;
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first holder exists.
     * onBindViewHolder depends on that order to read colors and dimensions.
     */
    private Context mContext;

    public UserInventoryListAdapter(List<UserInventoryListObject> items, RecyclerViewAdapterInterface listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_user_inventory_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mObject = mValues.get(position);

        String name = holder.mObject.getItemName();
        String size = holder.mObject.getSizeName();
        String qty = null;

        // A barcode is appended to the name, so an item named Shirt with barcode 123 reads "Shirt:
        // 123".
        if(holder.mObject.hasBarcode())
            name += ": " + holder.mObject.getBarcode();

        if(size == null)
            size = "";

        // quantity is only shown for item types 1 and 2
        if(holder.mObject.getType() == 1 || holder.mObject.getType() == 2) {
            qty = String.valueOf(holder.mObject.getQty());
        } else {
            qty = "";
        }

        holder.mNameView.setText(name);
        holder.mSizeView.setText(size);
        holder.mQtyView.setText(qty);

        // Every styling property is set in both branches because holders are recycled between
        // header and item rows. Leaving one out would carry the previous row's look over.
        if(holder.mObject.isHeader()) {
            holder.mNameView.setTextColor(mContext.getResources().getColor(R.color.colorSecondary));
            holder.mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.edit_user_inventory_header_text_size));
            holder.mView.findViewById(R.id.release_all_button).setVisibility(View.INVISIBLE);
            // Clearing the row listener stops a recycled item holder from still reporting taps
            // once it shows a header.
            holder.mView.setOnClickListener(null);

            // The release button was set INVISIBLE above and is shown again only for staged
            // headers. Other headers keep its space but show nothing.
            if(holder.mObject.getLocation() == UserInventoryListObject.LOC_STAGED) {
                View releaseImage = holder.mView.findViewById(R.id.release_all_button);
                releaseImage.setVisibility(View.VISIBLE);
                releaseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(null != mListener) {
                            mListener.onListItemClick(view, holder.mObject);
                        }
                    }
                });
            }
        } else {
            holder.mNameView.setTextColor(mContext.getResources().getColor(R.color.textColor));
            holder.mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.edit_user_inventory_row_text_size));
            // GONE here, unlike INVISIBLE for headers, so item rows reserve no space for the
            // button.
            holder.mView.findViewById(R.id.release_all_button).setVisibility(View.GONE);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(null != mListener) {
                        mListener.onListItemClick(view, holder.mObject);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void add(List<UserInventoryListObject> objects) {
        mValues.addAll(objects);
        notifyDataSetChanged();
    }

    public void forceClick(String itemName, String itemId, String sizeId) {
        // Skips rows with a null item id, which includes headers built with setAsHeader. A null or
        // empty sizeId matches on item id alone; otherwise both ids must be equal. Only the first
        // match is reported.
        if(null != mListener && null != mValues && null != itemId) {
            for (UserInventoryListObject object :
                    mValues) {
                String objItemId = object.getItemId();
                if(null != objItemId && objItemId.equals(itemId)) {
                    if(null != sizeId && !sizeId.isEmpty()) {
                        String objSizeId = object.getSizeId();
                        if(null != objSizeId && objSizeId.equals(sizeId)) {
                            mListener.onListItemClick(null, object);
                            return;
                        }
                    } else {
                        mListener.onListItemClick(null, object);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Caches the row's views once per inflation and holds the object last bound to it, which the
     * click listeners read when a tap arrives.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private UserInventoryListObject mObject;
        private final View mView;
        private final TextView mNameView;
        private final TextView mSizeView;
        private final TextView mQtyView;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextView) view.findViewById(R.id.name);
            mSizeView = (TextView) view.findViewById(R.id.size);
            mQtyView = (TextView) view.findViewById(R.id.qty);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
