/*
 * Lists search results with an image, a name and a type label taken from a numeric type code.
 * Tapping a row passes its result to the listener. clear() and add() change the shared list in
 * place and redraw all rows.
 */
package com.telmevio.maroonnova.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.SearchResult;
import com.telmevio.maroonnova.utils.ImageHelper;

import java.util.List;

public class SearchResultRecyclerViewAdapter
        extends RecyclerView.Adapter<SearchResultRecyclerViewAdapter.ViewHolder> {

    /**
     * Stored by reference, so clear() and add() change the caller's list.
     */
    private final List<SearchResult> mValues;
    private final RecyclerViewAdapterInterface mListener;

    public SearchResultRecyclerViewAdapter(List<SearchResult> items, RecyclerViewAdapterInterface listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mResult = mValues.get(position);

        // Loads the image named by the result into the avatar, showing the default item image as
        // the placeholder.
        ImageHelper.loadImage(holder.mAvatarView.getContext(), holder.mResult.getImageName())
                .placeholder(R.drawable.default_item_image)
                .into(holder.mAvatarView);
        holder.mNameView.setText(holder.mResult.getName());

        // Codes 1 to 5 map to their own labels, and 11, 12 and 13 all read "Item", so type 12
        // shows "Item". Any other code gets an empty label so a recycled row does not keep an old
        // one.
        String type;
        switch (holder.mResult.getType()) {
            case 1:
                type = "Player";
                break;
            case 2:
                type = "Staff";
                break;
            case 3:
                type = "Coach";
                break;
            case 4:
                type = "Donor";
                break;
            case 5:
                type = "Other";
                break;
            case 11:
            case 12:
            case 13:
                type = "Item";
                break;
            case 20:
                type = "Order";
                break;
            default:
                type = "";
        }
        holder.mTypeView.setText(type);

        // holder.mResult is read at tap time, so the listener receives the most recently bound
        // result.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; taps are then ignored.
                if (null != mListener) {
                    mListener.onListItemClick(v, holder.mResult);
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

    public void add(List<SearchResult> list) {
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mAvatarView;
        public final TextView mNameView;
        public final TextView mTypeView;
        public SearchResult mResult;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAvatarView = view.findViewById(R.id.image);
            mNameView = view.findViewById(R.id.name);
            mTypeView = view.findViewById(R.id.type);
        }

        /**
         * Returns the name as currently displayed, not the one read from the bound result.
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
