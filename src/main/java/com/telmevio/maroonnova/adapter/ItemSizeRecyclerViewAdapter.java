/*
 * Shows ItemSize entries in a RecyclerView, one inflated row per entry with its name, its main
 * quantity and a barcode icon that appears only when the entry has a barcode. Rows are bound from
 * mValues, which is either the list passed in or a new empty one. Tapping a row hands that row's
 * ItemSize to the listener. clear and add change that same list and then redraw every row, and add
 * first strips archived entries from the list it is given.
 */
package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ItemSizeRecyclerViewAdapter extends RecyclerView.Adapter<ItemSizeRecyclerViewAdapter.ViewHolder> {

    private final List<ItemSize> mValues;
    private final RecyclerViewAdapterInterface mListener;

    public ItemSizeRecyclerViewAdapter(List<ItemSize> items, RecyclerViewAdapterInterface listener) {
        // The caller's list is kept as is rather than copied, so clear and add also change the
        // list the caller holds.
        mValues = items == null ? new ArrayList<ItemSize>() : items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item_size, parent, false);
        return new ViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder remembers its bound item, so the click handler reports whatever item the
        // holder shows now, even after it has been recycled to another position.
        holder.mItemSize = mValues.get(position);
        holder.mNameView.setText(mValues.get(position).getName());
        holder.mQtyView.setText(String.valueOf(mValues.get(position).getMainQty()));

        // Expects getBarcode to return a non-null string. GONE, unlike INVISIBLE, frees the icon's
        // space when there is no barcode.
        if (!mValues.get(position).getBarcode().isEmpty()) {
            holder.mBarcodeView.setVisibility(View.VISIBLE);
        } else {
            holder.mBarcodeView.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing.
                if (null != mListener) {
                    mListener.onListItemClick(v,
                            holder.mItemSize
                    );
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void add(List<ItemSize> items) {
        // Remove Archived ones from display
        for(int i = items.size() - 1; i >= 0; i--) {
            ItemSize item = items.get(i);
            if(item != null) {
                if(item.isArchived()) {
                    items.remove(i);
                }
            }
        }
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mNameView;
        private final TextView mBarcodeView;
        private final TextView mQtyView;
        private ItemSize mItemSize;

        private ViewHolder(Context context, View view) {
            super(view);
            mView = view;
            mNameView = (TextView) view.findViewById(R.id.name);
            mBarcodeView = (TextView) view.findViewById(R.id.barcode_icon);
            // The barcode view draws its text with the typeface loaded from
            // fontawesome-webfont.ttf through Util.FontManager.
            mBarcodeView.setTypeface(Util.FontManager.getTypeface(context, "fontawesome-webfont.ttf"));
            mQtyView = (TextView) view.findViewById(R.id.qty);
        }

        /**
         * Reads the text shown on screen, not the bound model.
         */
        public String getName() {
            return mNameView.getText().toString();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
