/*
 * Lists Order objects in a RecyclerView. Each row shows the vendor name, an invoice or PO label, a
 * status word, and the created date split into a day view and a second date view. A tap passes the
 * holder's order to the OrderListFragment listener, and long clicks are consumed. Selection
 * highlighting reads selectedViews, which starts null, so no row shows as selected. clear and add
 * change the list passed to the constructor and redraw every row.
 */
package com.telmevio.maroonnova.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.model.Vendor;
import com.telmevio.maroonnova.ui.fragments.OrderListFragment;
import com.telmevio.maroonnova.utils.Util;

import java.util.List;

import org.json.JSONException;

public class OrderListRecyclerViewAdapter extends RecyclerView.Adapter<OrderListRecyclerViewAdapter.ViewHolder> {

    private final List<Order> mValues;
    private final OrderListFragment.OnOrderListFragmentInteractionListener mListener;
    List<Integer> selectedViews;
    List<Order> selectedOrders;

    public OrderListRecyclerViewAdapter(List<Order> items, OrderListFragment.OnOrderListFragmentInteractionListener listener) {
        // The list is kept without copying; clear and add need it to be non-null and mutable.
        mValues = items;
        selectedViews = null;
        selectedOrders = null;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_order_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mOrder = mValues.get(position);

        String vendorName = null;
        // Building the Vendor from the order's vendor data may throw JSONException. That failure,
        // like an empty name, leaves vendorName null and shows "Unknown Vendor".
        try {
            Vendor vendor = new Vendor(mValues.get(position).getVendor());
            vendorName = vendor.getName();
            if (vendorName.isEmpty()) {
                vendorName = null;
            }
        } catch (JSONException e) { }
        if (vendorName != null) {
            holder.mLine1View.setText(vendorName);
        } else {
            holder.mLine1View.setText("Unknown Vendor");
        }

        // Falls back in order: display name, then the PO number with a "#" prefix, then "Unknown".
        // With an empty display name and PO "1042", the line shows "#1042".
        String vendorInvoice = mValues.get(position).getDisplayName();
        if (vendorInvoice != null && !vendorInvoice.isEmpty()) {
            holder.mLine2View.setText(vendorInvoice);
        } else if ((vendorInvoice = mValues.get(position).getPoNumber()) != null && !vendorInvoice.isEmpty()) {
            holder.mLine2View.setText("#" + vendorInvoice);
        } else {
            holder.mLine2View.setText("Unknown");
        }

        String statusText = null;
        // Only codes 1 to 4 get a label. Any other status leaves statusText null, and setting ""
        // clears text left on a recycled holder.
        switch (mValues.get(position).getStatus()) {
            case 1:
                statusText = "Ordered";
                break;
            case 2:
                statusText = "Partial Received";
                break;
            case 3:
                statusText = "Received";
                break;
            case 4:
                statusText = "Canceled";
                break;
        }
        if (statusText != null && !statusText.isEmpty()) {
            holder.mLine3View.setText(statusText);
        } else {
            holder.mLine3View.setText("");
        }

        // The day view and the second date view are both filled by Util.getDate from the same
        // createdDate; the second joins two results with a space.
        long createdDate = mValues.get(position).getCreatedDate();
        String day = Util.getDate(createdDate, 3);
        String rest = Util.getDate(createdDate, 4) + " " + Util.getDate(createdDate, 6);
        holder.mDateDayView.setText(day);
        holder.mDateMoYrView.setText(rest);

        // Set on every bind because holders are recycled across positions.
        holder.mView.setSelected(selectedViewContains(position));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify the listener that an order has been selected.
                if (null != mListener) {
                    // The first argument is always 0 here.
                    mListener.onOrderListFragmentInteraction(
                            0, holder.mOrder
                    );
                }
            }
        });

        // Returning true consumes the long press, so a tap's onClick does not also fire.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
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

    public void add(List<Order> items) {
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    private void selectedViewAdd(int position) {
        selectedViews.add(position);
    }

    /**
     * Taking Integer makes List.remove(Object) remove the value: remove(3) drops the entry equal
     * to 3, not the one at index 3.
     */
    private void selectedViewRemove(Integer position) {
        selectedViews.remove(position);
    }

    private boolean selectedViewContains(int position) {
        // A null list and an empty list both mean nothing is selected.
        if (selectedViews == null) {
            return false;
        }
        if (selectedViews.isEmpty()) {
            return false;
        }
        return selectedViews.contains(position);
    }

    private boolean selectedViewIsEmpty() {
        // Reports empty when the list is null or has no entries.
        if (selectedViews == null) {
            return true;
        }
        if (selectedViews.isEmpty()) {
            return true;
        }
        if (selectedViews.size() == 0) {
            return true;
        }
        return false;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLine1View;
        public final TextView mLine2View;
        public final TextView mLine3View;
        public final TextView mDateDayView;
        public final TextView mDateMoYrView;
        public Order mOrder;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLine1View = (TextView) view.findViewById(R.id.line1);
            mLine2View = (TextView) view.findViewById(R.id.line2);
            mLine3View = (TextView) view.findViewById(R.id.line3);
            mDateDayView = (TextView) view.findViewById(R.id.date_day);
            mDateMoYrView = (TextView) view.findViewById(R.id.date_mo_yr);
        }

        public String getName() {
            // Returns the vendor line as shown on screen.
            return mLine1View.getText().toString();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mLine1View.getText() + "'";
        }
    }

}
