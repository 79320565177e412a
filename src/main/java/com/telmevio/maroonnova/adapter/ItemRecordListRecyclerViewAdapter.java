/*
 * Lists an item's history records, one row each with date, event description and comments, shown
 * newest first. The description comes from the record's type code. For issue, return and staging
 * types it names the user looked up in the DOA by the record's user id, and it stays blank when no
 * user is found. Records passed to add are merged in and the whole list is sorted again by created
 * date, newest first. Records given to the constructor keep their given order until the first add.
 * Row clicks pass the view and the record to the fragment listener.
 */
package com.telmevio.maroonnova.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.ItemRecord;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.ui.fragments.EditItemRecordsFragment;
import com.telmevio.maroonnova.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemRecordListRecyclerViewAdapter
        extends RecyclerView.Adapter<ItemRecordListRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list, or a new empty one when null is passed; clear and add change it in place.
     */
    private final List<ItemRecord> mValues;
    private final EditItemRecordsFragment.OnItemRecordFragmentInteractionListener mListener;
    /**
     * Used without a null check in binding, so it must be set whenever a record has a non-empty
     * user id.
     */
    private DOA db;

    public ItemRecordListRecyclerViewAdapter(List<ItemRecord> items,
                                             DOA db,
                                             EditItemRecordsFragment.OnItemRecordFragmentInteractionListener listener) {

        if (items != null) {
            mValues = items;
        } else {
            mValues = new ArrayList<>();
        }

        this.db = db;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mRecord = mValues.get(position);

        String date = Util.getDate(holder.mRecord.getCreatedDate(), 1);
        String comments = holder.mRecord.getComments();

        User user = null;
        // An empty user id skips the lookup, so user stays null and the person types below show a
        // blank description.
        if (!holder.mRecord.getUserId().isEmpty()) {
            user = db.getUserById(holder.mRecord.getUserId());
        }
        String type = "";
        // Codes 1, 4, 5 and 10 read as issued, 2 and 17 as returned, and 14–16 as staged; the
        // other listed codes have fixed labels, and any unlisted code shows "Unknown".
        switch (holder.mRecord.getType()) {
            case 1:
            case 4:
            case 5:
            case 10:
                // person
                if (user != null) {
                    type = "Issued to " + user.getFullName();
                }
                break;
            case 2:
            case 17:
                // person
                if (user != null) {
                    type = "Returned from " + user.getFullName();
                }
                break;
            case 14:
            case 15:
            case 16:
                // person
                if (user != null) {
                    type = "Staged to " + user.getFullName();
                }

                break;
            case 30:
                type = "Other";
                break;
            case 35:
                type = "Repair";
                break;
            case 36:
                type = "Sent for Recondition";
                break;
            case 37:
                type = "Return Recondition";
                break;
            case 44:
                type = "Purchased";
                break;
            case 45:
                type = "Scrapped";
                break;
            case 46:
                type = "Sold";
                break;
            case 47:
                type = "Gave Away";
                break;
            default:
                type = "Unknown";
                break;
        }

        // Example: "cracked lens" becomes "- cracked lens", so it reads as a trailer to the
        // description; empty comments stay empty.
        if (!comments.isEmpty()) {
            comments = "- " + comments;
        }

        holder.mDateView.setText(date);
        holder.mTypeView.setText(type);
        holder.mCommentsView.setText(comments);

        // The listener may be null; clicks are then ignored.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onItemRecordFragmentInteraction(v, holder.mRecord);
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

    public void add(List<ItemRecord> list) {
        mValues.addAll(list);

        // newest first
        Collections.sort(mValues, new Comparator<ItemRecord>() {
            @Override
            public int compare(ItemRecord o1, ItemRecord o2) {

                int comparison;
                if (o1.getCreatedDate() < o2.getCreatedDate()) {
                    comparison = 1;
                } else if (o1.getCreatedDate() > o2.getCreatedDate()) {
                    comparison = -1;
                } else {
                    comparison = 0;
                }

                return comparison;
            }
        });

        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mDateView;
        private final TextView mTypeView;
        private final TextView mCommentsView;
        private ItemRecord mRecord;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            mDateView = view.findViewById(R.id.date);
            mTypeView = view.findViewById(R.id.type);
            mCommentsView = view.findViewById(R.id.comments);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mRecord.toString() + "'";
        }
    }
}
