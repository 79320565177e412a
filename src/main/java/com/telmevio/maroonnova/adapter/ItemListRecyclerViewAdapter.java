/*
 * Binds inventory Items to list rows that show an image, a title and up to two detail lines, and
 * tracks a multi-select mode. The detail text depends on the item type. Types 1 and 2 show a
 * quantity for the current location ("main" or "rcy"). Type 4 shows its first barcode and a
 * location line that may name a person looked up in the DOA. Clicks and long clicks change the
 * selection state and report to the fragment listener with a numeric code: 0 after every click, 2
 * first for a click outside multi-select, 1 for a long click, 3 when multi-select starts and 4
 * when the selection is cleared. selectedViews and selectedItems are null outside multi-select and
 * are created by startMultiSelect; lockMultiSelect makes clearSelected restart the mode at once.
 */
package com.telmevio.maroonnova.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.ui.fragments.ItemListFragment;
import com.telmevio.maroonnova.utils.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemListRecyclerViewAdapter extends RecyclerView.Adapter<ItemListRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list; clear and add change it in place.
     */
    private final List<Item> mValues;
    private final ItemListFragment.OnItemListFragmentInteractionListener mListener;
    /**
     * Adapter positions of the selected rows, kept alongside selectedItems; both are null whenever
     * multi-select is off.
     */
    private List<Integer> selectedViews;
    private List<Item> selectedItems;
    private boolean multiSelectMode;
    /**
     * When true, clearing the selection drops straight back into multi-select with an empty
     * selection.
     */
    private boolean lockMultiSelect;
    private DOA db;
    /**
     * "main" or "rcy" picks which quantity types 1 and 2 show; any other value leaves their
     * quantity line blank.
     */
    private String mLocation = "main";

    public ItemListRecyclerViewAdapter(List<Item> items, DOA db, ItemListFragment.OnItemListFragmentInteractionListener listener) {
        mValues = items;
        multiSelectMode = false;
        lockMultiSelect = false;
        selectedViews = null;
        selectedItems = null;
        this.db = db;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);

        ImageHelper.loadImage(holder.itemView.getContext(),
                holder.mItem.getImageName())
                .placeholder(R.drawable.default_item_image)
                .into(holder.mImageView);

        holder.mTitleView.setText(holder.mItem.getDisplayName());

        int type = holder.mItem.getType();
        // loc1 ends up in the third text line and loc2 in the second; loc3 is only a holding value
        // for the location text.
        String loc1 = "";

        String loc2 = "";
        String loc3 = "";

        if ((type == 1) || (type == 2)) {
            if (mLocation.equals("main")) {
                loc2 = "Qty: " + holder.mItem.getMainQty();
            } else if (mLocation.equals("rcy")) {
                loc2 = "Qty: " + holder.mItem.getRecycleBinQty();
            }


        } else if (type == 4) {

            // loc2 = barcode
            String[] barcodes = holder.mItem.getBarcodes();
            // Only the first barcode is shown, and only if the array exists, is non-empty and its
            // first entry is non-blank.
            if (barcodes != null && barcodes.length > 0 && !barcodes[0].isEmpty()) {
                loc2 = "Barcode: " + barcodes[0];
            }

            // loc3 = location and person

            // get the associated person
            String email = holder.mItem.getIssuedTo();
            String fullName = "Unknown";

            // The lookup needs a non-blank email and an open database; if either is missing the
            // name is blank, giving e.g. "Issued to: " with nothing after it. If no user is found
            // the name stays "Unknown".
            if (!email.isEmpty() && db != null && db.isOpen()){
                User user = db.getUserById(email);
                if (user != null){
                    fullName = user.getFullName();

                    if (fullName.isEmpty()){
                        fullName = "Unknown";
                    }
                }

            } else {
                fullName = "";
            }



            // Location codes 1–6 map to fixed labels; only codes 2, 3 and 4 include the person's
            // name.
            switch (holder.mItem.getLocation()) {
                case 1:
                    loc3 = "In Inventory";
                    break;
                case 2:
                    loc3 = "Issued to: " + fullName;
                    break;
                case 3:
                    loc3 = "Staged to: " + fullName;
                    break;
                case 4:
                    loc3 = "Lost by: " + fullName;
                    break;
                case 5:
                    loc3 = "On Order";
                    break;
                case 6:
                    loc3 = "In Recycle Bin";
                    break;
                default:
                    loc3 = "Unknown Location";
                    break;
            }
        }

        // slide up the line 2 and line 3 if no text is set for line 2
        if (loc2.isEmpty() && !loc3.isEmpty()) {
            loc2 = loc3;
        } else {
            loc1 = loc3;
        }

        holder.mLine2.setText(loc2);

        holder.mLine3.setText(loc1);
        // GONE rather than INVISIBLE, so the empty line takes no space in the row.
        if (loc1.isEmpty()) {
            holder.mLine3.setVisibility(View.GONE);
        } else {
            holder.mLine3.setVisibility(View.VISIBLE);
        }


        // Recycled views keep their old selected state, so it is set again from the saved
        // positions on every bind.
        holder.mView.setSelected(selectedViewContains(position));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (multiSelectMode) { // multi select mode
                    // The view's own selected flag decides whether this click adds or removes the
                    // row.
                    if (v.isSelected()) {
                        // remove also
                        selectedViewRemove(holder.getAdapterPosition());
                        selectedItems.remove(holder.mItem);
                        v.setSelected(false);
                    } else {
                        selectedViewAdd(holder.getAdapterPosition());
                        selectedItems.add(holder.mItem);
                        v.setSelected(true);
                    }

                    // Deselecting the last row leaves multi-select, and also sends code 4.
                    if (selectedViewIsEmpty()) {
                        clearSelected();
                    }

                } else { // normal mode

                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onItemListFragmentInteraction(2, holder.mItem);
                    }
                }

                // Sent after every click, in either mode, after any code 2.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onItemListFragmentInteraction(0, holder.mItem);
                }


            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long click in multi-select cancels the whole selection unless it is locked;
                // otherwise it starts the mode with this row selected. Code 3 from
                // startMultiSelect fires before the row is added.
                if (multiSelectMode) {
                    if (!lockMultiSelect) {
                        clearSelected();
                    }
                } else {
                    // start the multi select mode
                    startMultiSelect();
                    selectedViewAdd(holder.getAdapterPosition());
                    selectedItems.add(holder.mItem);
                    v.setSelected(true);
                }

                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onItemListFragmentInteraction(1, holder.mItem);
                }

                // Returning true consumes the long click, so the click handler does not also run.
                return true;
            }
        });


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    /**
     * Both clear and add reset the selection, since stored positions no longer match the rows;
     * clearSelected then refreshes the list a second time.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
        clearSelected();
    }

    public void add(List<Item> list) {
        mValues.addAll(list);
        notifyDataSetChanged();
        clearSelected();
    }

    /**
     * Null outside multi-select; this is the live list, so callers see later changes.
     */
    public List<Item> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Starts multi-select if needed; after this, long clicks and clearing can't leave the mode.
     */
    public void lockMultiSelect() {
        if (!multiSelectMode) {
            startMultiSelect();
        }
        lockMultiSelect = true;
    }

    /**
     * Always creates fresh lists, so any earlier selection is dropped.
     */
    public void startMultiSelect() {
        selectedViews = new ArrayList<>();
        selectedItems = new ArrayList<>();
        multiSelectMode = true;
        if (null != mListener) {
            mListener.onItemListFragmentInteraction(3, null);
        }
    }

    /**
     * With the lock set, this sends code 4 and then code 3 and starts a new empty selection. The
     * full refresh removes highlights from every row.
     */
    public void clearSelected() {
        selectedViews = null;
        selectedItems = null;
        multiSelectMode = false;
        if (null != mListener) {
            mListener.onItemListFragmentInteraction(4, null);
        }
        if (lockMultiSelect) {
            startMultiSelect();
        }
        notifyDataSetChanged();
    }

    /**
     * Only valid in multi-select mode; selectedViews is null otherwise.
     */
    private void selectedViewAdd(int position) {
        selectedViews.add(position);
    }

    /**
     * The parameter is an Integer, so List.remove(Object) removes the stored position value, not
     * the element at that index. With selections [5, 2], removing 2 leaves [5].
     */
    private void selectedViewRemove(Integer position) {
        selectedViews.remove(position);
    }

    private boolean selectedViewContains(int position) {
        if (selectedViews == null) {
            return false;
        }

        if (selectedViews.isEmpty()) {
            return false;
        }

        return selectedViews.contains(position);
    }

    /**
     * Null and empty both count as nothing selected.
     */
    private boolean selectedViewIsEmpty() {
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
        private final View mView;
        private final TextView mTitleView;
        private final TextView mLine2;
        private final TextView mLine3;
        private final ImageView mImageView;
        private Item mItem;

        private ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.image);
            mTitleView = view.findViewById(R.id.title);
            mLine2 = view.findViewById(R.id.line2);
            mLine3 = view.findViewById(R.id.line3);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
