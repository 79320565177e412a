/*
 * Lists an item's serialised sub-items, one row per SubItem showing its barcode, optionally
 * followed by a size name, and who holds it. The list is kept in ascending barcode order: the
 * constructor, refresh, add and addAll all sort again before rows are redrawn. A size is looked up
 * in the DOA only when showSizes is on and a size chart id is set. Holders are looked up by user
 * id with a reduced set of columns. Row clicks hand the view and the SubItem to the fragment
 * listener.
 */
package com.telmevio.maroonnova.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.ui.fragments.EditItemSerialFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemSerialListRecyclerViewAdapter
        extends RecyclerView.Adapter<ItemSerialListRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list, which refresh replaces; sorting and adding change it in place.
     */
    private List<SubItem> mValues;
    private final EditItemSerialFragment.OnItemSerialFragmentInteractionListener mListener;
    private DOA db;
    /**
     * Columns requested when loading a holder; they are enough to build the full name shown in the
     * row.
     */
    private String[] basicUserProj = {
            "_id",
            "cloudId",
            "firstName",
            "lastName"
    };
    private boolean mShowSizes;
    private String mSizeChartId;

    public ItemSerialListRecyclerViewAdapter(List<SubItem> items,
                                             String sizeChartId,
                                             boolean showSizes,
                                             DOA db,
                                             EditItemSerialFragment.OnItemSerialFragmentInteractionListener listener) {

        mValues = items;
        mSizeChartId = sizeChartId;
        mShowSizes = showSizes;
        mListener = listener;
        this.db = db;

        sort();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item_serial, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mSubItem = mValues.get(position);

        // idbarcode
        String id = holder.mSubItem.getBarcode();

        // Example: barcode "A100" with size "M" shows "A100 - M"; with sizes off it shows just
        // "A100".
        if (mShowSizes && mSizeChartId != null) {
            String size = db.getSizeName(mSizeChartId, holder.mSubItem.getSizeId());
            id += " - " + size;

        }

        holder.mIdBarcodeView.setText(id);

        // issuedTo
        if (holder.mSubItem.isIssued()) {
            // "rcy" in the issued-to field marks the recycle bin rather than a user id, so no user
            // lookup is made.
            if (holder.mSubItem.getIssuedTo().equals("rcy")) {
                holder.mIssuedView.setText("Recycle Bin");
            } else {
                // A user id with no matching row falls back to "Unknown Person".
                User u = db.getUserById(holder.mSubItem.getIssuedTo(), basicUserProj);
                if (u != null) {
                    holder.mIssuedView.setText(u.getFullName());
                } else {
                    holder.mIssuedView.setText("Unknown Person");
                }
            }

        } else {
            // Cleared explicitly because recycled rows would otherwise still show the previous
            // holder.
            holder.mIssuedView.setText("");
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onItemSerialFragmentInteraction(v, holder.mSubItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns the live, sorted list, not a copy.
     */
    public List<SubItem> getSubItems() {
        return mValues;
    }

    public void refresh(List<SubItem> items, String sizeChartId, boolean showSizes) {
        mValues = items;
        mSizeChartId = sizeChartId;
        mShowSizes = showSizes;

        sort();

        notifyDataSetChanged();
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void add(SubItem item) {
        mValues.add(item);

        sort();

        notifyDataSetChanged();
    }

    public void addAll(List<SubItem> list) {
        mValues.addAll(list);

        sort();

        notifyDataSetChanged();
    }

    /**
     * A null or empty list is left as it is; the comparator is only built when there is something
     * to sort.
     */
    private void sort(){
        if (mValues != null && !mValues.isEmpty()) {
            ItemSerialListRecyclerViewAdapter.SubItemComparator comparator = new ItemSerialListRecyclerViewAdapter.SubItemComparator();
            // Set to ascending here, so rows run from the lowest to the highest barcode.
            comparator.sortAscending(true);

            Collections.sort(mValues, comparator);
        }
    }

    public static class SubItemComparator implements Comparator<SubItem> {
        boolean sortAsc = true;

        private void sortAscending(boolean asc) {
            sortAsc = asc;
        }

        @Override
        public int compare(SubItem o1, SubItem o2) {
            // sort by barcode

            String id1 = o1.getBarcode();
            String id2 = o2.getBarcode();

            int comparison;
            if (sortAsc) {
                // String.compareTo compares character by character, so "A10" sorts before "A9".
                comparison = id1.compareTo(id2);
            } else {
                comparison = id2.compareTo(id1);
            }

            return comparison;
        }
    }

    /**
     * Keeps the bound SubItem so the click handler reports the row's current entry.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mIdBarcodeView;
        private final TextView mIssuedView;
        private SubItem mSubItem;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            mIdBarcodeView = view.findViewById(R.id.id_barcode);
            mIssuedView = view.findViewById(R.id.issued);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mIdBarcodeView.getText() + "'";
        }
    }
}
