/*
 * Shows a scrolling list of order lines, each with model, name, size, ordered quantity and a
 * received quantity that includes a pending adjustment. Each row's background comes from comparing
 * the adjusted received quantity with the ordered one, in alternating even and odd shades. The
 * model column has one fixed width for all rows: the widest model text, measured whenever a view
 * holder is created. Row taps and forceClick both hand the matching row object to the listener.
 */
package com.telmevio.maroonnova.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.ReceiveOrderListObject;

import java.util.List;

public class ReceiveOrderItemListAdapter extends RecyclerView.Adapter<ReceiveOrderItemListAdapter.ViewHolder> {

    /**
     * Stored by reference, so clear() and add() change the caller's list in place.
     */
    private final List<ReceiveOrderListObject> mValues;
    /**
     * May be null; each call site checks it before use.
     */
    private final RecyclerViewAdapterInterface mListener;

    /**
     * Captured in onCreateViewHolder and used by onBindViewHolder for colours, which works because
     * a holder is always created before it is bound.
     */
    private Context mContext;

    /**
     * Width in pixels of the widest model text. It stays 0 until a holder is created, and is 0 for
     * an empty list.
     */
    private int maxModelTextViewWidth = 0;

    public ReceiveOrderItemListAdapter(List<ReceiveOrderListObject> items, DOA database, RecyclerViewAdapterInterface listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_receive_order_list, parent, false);

        // Measures every current item each time a holder is created. Rows bound to existing
        // holders keep the last computed width until a new holder is made.
        String[] data = new String[mValues.size()];
        for (int i = 0; i < mValues.size(); i++) {
            data[i] = mValues.get(i).getModel();
        }
        maxModelTextViewWidth = getMaxWidth(mContext, data);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mObject = mValues.get(position);

        String model = holder.mObject.getModel();
        String name = holder.mObject.getItemName();
        String size = holder.mObject.getSizeName();
        // Added to the stored received quantity for both the text and the colour; recQty 3 with
        // adjQty 2 shows 5.
        final int modifier = holder.mObject.getAdjQty();

        // Every row gets the same width so the model column lines up down the list.
        ViewGroup.LayoutParams layoutParams = holder.mModelView.getLayoutParams();
        layoutParams.width = maxModelTextViewWidth;
        holder.mModelView.setLayoutParams(layoutParams);

        holder.mModelView.setText(model);
        holder.mNameView.setText(name);
        // A null size is cleared explicitly so a recycled holder does not keep the previous row's
        // size.
        if (size != null) {
            holder.mSizeView.setText(size);
        } else {
            holder.mSizeView.setText("");
        }
        holder.mOriQtyView.setText(String.valueOf(holder.mObject.getOriQty()));
        if (modifier != 0) {
            holder.mRecQtyView.setText(String.valueOf(holder.mObject.getRecQty() + modifier));
        } else {
            holder.mRecQtyView.setText(String.valueOf(holder.mObject.getRecQty()));
        }

        // Both branches set a colour so a reused holder does not keep the accent colour.
        if (holder.mObject.isModified()) {
            holder.mRecQtyView.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        } else {
            holder.mRecQtyView.setTextColor(mContext.getResources().getColor(R.color.textColor));
        }

        // Worked case: oriQty 10, recQty 4, modifier 3 gives 7, which is not 0, not negative, not
        // over 10 and not equal to 10, so it is part received; at position 3 it takes the odd
        // shade. A total of 0 keeps the single none colour with no even or odd variant.
        int resId = R.color.order_rec_none_background;
        if (holder.mObject.getRecQty() + modifier == 0) {
            // Nothing has been received, set the color to default
        } else if (holder.mObject.getRecQty() + modifier < 0) {
            // Receiving less than received previously, set the color to under receive color
            resId = position % 2 == 0 ? R.color.order_rec_under_even_background : R.color.order_rec_under_odd_background;
        } else if (holder.mObject.getRecQty() + modifier > holder.mObject.getOriQty()) {
            // Receiving more than expected, set the color to over receive color
            resId = position % 2 == 0 ? R.color.order_rec_over_even_background : R.color.order_rec_over_odd_background;
        } else if (holder.mObject.getRecQty() + modifier == holder.mObject.getOriQty()) {
            // Receive exactly expected, set the color to full receive color
            resId = position % 2 == 0 ? R.color.order_rec_full_even_background : R.color.order_rec_full_odd_background;
        } else if (holder.mObject.getRecQty() + modifier < holder.mObject.getOriQty()) {
            // Receiving less than expected but more than received previously, set the color to part receive color
            resId = position % 2 == 0 ? R.color.order_rec_part_even_background : R.color.order_rec_part_odd_background;
        } else {
            // This should never happen, leave the color to default
        }
        holder.mView.setBackgroundColor(mContext.getResources().getColor(resId));

        // holder.mObject is read when the tap happens, so the listener gets whatever item the
        // holder was last bound to.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListItemClick(v, holder.mObject);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Empties the shared list and redraws the whole list.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the shared list and redraws all rows.
     */
    public void add(List<ReceiveOrderListObject> list) {
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Simulates a tap with a null view on the first row whose item id matches; a non-empty size id
     * must also match. With two rows for one item sized S and M, forceClick(id, "M") skips S and
     * fires for M. If nothing matches, nothing happens.
     */
    public void forceClick(String itemCloudId, String sizeCloudId) {
        if (null != mListener && null != mValues && null != itemCloudId) {
            for (ReceiveOrderListObject o : mValues) {
                String id = o.getItemId();
                if (null != id && id.equals(itemCloudId)) {
                    if (null != sizeCloudId && !sizeCloudId.isEmpty()) {
                        if (null != o.getSizeId() && o.getSizeId().equals(sizeCloudId)) {
                            // Item and size both matched, call the click action
                            mListener.onListItemClick(null, o);
                            return;
                        }
                    } else {
                        // only need to match the item id, call the click action
                        mListener.onListItemClick(null, o);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Looks up the five text views once per inflated row so binding avoids repeated findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mModelView;
        private final TextView mNameView;
        private final TextView mSizeView;
        private final TextView mOriQtyView;
        private final TextView mRecQtyView;
        /**
         * The item currently bound to this holder; it is replaced on each bind.
         */
        private ReceiveOrderListObject mObject;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            mModelView = view.findViewById(R.id.model);
            mNameView = view.findViewById(R.id.name);
            mSizeView = view.findViewById(R.id.size);
            mOriQtyView = view.findViewById(R.id.qty_ordered);
            mRecQtyView = view.findViewById(R.id.qty_received);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }

    /**
     * Measures each string in an off-screen TextView, unconstrained and at the row text size, and
     * returns the largest width in pixels. An empty array returns 0.
     */
    private int getMaxWidth(Context context, String[] data) {
        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.order_row_text_size));

        int maxValue = 0;
        for (String string : data) {
            textView.setText(string);
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = textView.getMeasuredWidth();
            if (width > maxValue) {
                maxValue = width;
            }
        }
        return maxValue;
    }

}
