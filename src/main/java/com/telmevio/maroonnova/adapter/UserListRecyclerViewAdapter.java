/*
 * Shows User rows in a RecyclerView with an avatar, full name and jersey number, and adds a
 * multi-select mode on top of plain taps. A long press starts the mode and selects the row. While
 * the mode is on, taps toggle rows; deselecting the last row ends it, and so does another long
 * press unless the mode is locked. The selection is kept twice: as adapter positions in
 * selectedViews for redrawing, and as User objects in selectedUsers for callers. Both are null
 * outside the mode, and the listener receives code 0 with a user for a plain tap, 1 when the mode
 * starts and 2 when it ends.
 */
package com.telmevio.maroonnova.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.ui.fragments.UserListFragment;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link User} and attaches listeners
 */
public class UserListRecyclerViewAdapter extends RecyclerView.Adapter<UserListRecyclerViewAdapter.ViewHolder> {

    private final List<User> mValues;
    private final UserListFragment.OnUserListFragmentInteractionListener mListener;
    boolean multiSelectMode;
    /**
     * Once lockMultiSelect sets it, nothing here clears it, and clearSelected restarts the mode
     * right after ending it.
     */
    boolean lockMultiSelect;
    /**
     * Positions of selected rows, used by onBindViewHolder to restore the highlight on recycled
     * views. Null outside multi-select.
     */
    List<Integer> selectedViews;
    List<User> selectedUsers;

    public UserListRecyclerViewAdapter(List<User> items, UserListFragment.OnUserListFragmentInteractionListener listener) {
        mValues = items;
        multiSelectMode = false;
        lockMultiSelect = false;
        selectedViews = null;
        selectedUsers = null;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_user_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Loads the avatar through ImageHelper, showing default_item_image as a placeholder until
        // the image arrives.
        holder.mUser = mValues.get(position);
        ((RequestBuilder) ImageHelper.loadImage(holder.mAvatarView.getContext(), holder.mUser.getImageName())
                .placeholder(R.drawable.default_item_image))
                .into(holder.mAvatarView);
        holder.mTitleView.setText(holder.mUser.getFullName());

        // An empty jersey number stays empty instead of becoming "Jersey: ". A number 23 becomes
        // "Jersey: 23".
        String line2 = holder.mUser.getJerseyNum();
        if (!line2.isEmpty())
            line2 = "Jersey: " + line2;
        String line3 = "";

        holder.mLine2.setText(line2);

        holder.mLine3.setText(line3);
        // line3 is always empty as bound here, so the third line is hidden.
        if (line3.isEmpty())
            holder.mLine3.setVisibility(View.GONE);
        else
            holder.mLine3.setVisibility(View.VISIBLE);


        // The highlight comes from the position set rather than from the recycled view's old
        // state.
        holder.mView.setSelected(selectedViewContains(position));
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(multiSelectMode) {
                    // The view's selected flag decides whether this tap adds or removes the row.
                    // The position and the User are updated together so the two lists stay in
                    // step.
                    if (v.isSelected()) {
                        selectedViewRemove(holder.getAdapterPosition());
                        selectedUsers.remove(holder.mUser);
                        v.setSelected(false);
                    } else {
                        selectedViewAdd(holder.getAdapterPosition());
                        selectedUsers.add(holder.mUser);
                        v.setSelected(true);
                    }

                    // Deselecting the last row ends the mode, which also sends code 2.
                    if(selectedViewIsEmpty()) {
                        clearSelected();
                    }
                } else {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onUserListFragmentInteraction(0, holder.mUser);
                    }
                }
            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press during the mode clears it unless the mode is locked. Outside the
                // mode, the press starts it and makes this row the first selection.
                if(multiSelectMode) {
                    if(!lockMultiSelect) {
                        clearSelected();
                    }
                } else {
                    startMultiSelect();
                    selectedViewAdd(holder.getAdapterPosition());
                    selectedUsers.add(holder.mUser);
                    v.setSelected(true);
                }

                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public int getType(int index) {
        return mValues.get(index).getType();
    }

    /**
     * Positions no longer match once the data changes, so the selection is dropped.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();

        clearSelected();
    }

    public void add(List<User> items) {
        mValues.addAll(items);
        notifyDataSetChanged();

        clearSelected();
    }

    public List<User> getSelectedUsers() {
        return selectedUsers;
    }

    /**
     * Enters the mode if it is off and pins it, so ending a selection only empties it.
     */
    public void lockMultiSelect() {
        if(!multiSelectMode) {
            startMultiSelect();
        }

        lockMultiSelect = true;
    }

    /**
     * Replaces both lists with empty ones, discarding any earlier selection.
     */
    public void startMultiSelect() {
        selectedViews = new ArrayList<Integer>();
        selectedUsers = new ArrayList<User>();
        multiSelectMode = true;

        if(null != mListener) {
            // Notify the listener that multi select mode has started.
            mListener.onUserListFragmentInteraction(1, null);
        }
    }

    /**
     * Nulls the lists, clears the flag and sends code 2. When locked, it starts again at once, so
     * the listener sees 2 then 1. The final notify redraws every row without a highlight.
     */
    public void clearSelected() {
        selectedViews = null;
        selectedUsers = null;
        multiSelectMode = false;

        if(null != mListener) {
            // Notify the listener that multi select mode has ended.
            mListener.onUserListFragmentInteraction(2, null);
        }

        // start selection if it was locked
        if(lockMultiSelect) {
            startMultiSelect();
        }


        notifyDataSetChanged();
    }

    private void selectedViewAdd(int index) {
        selectedViews.add(index);
    }

    /**
     * Takes an Integer, so List.remove(Object) drops the position value rather than the element at
     * that index. With [5, 2], removing 2 leaves [5].
     */
    private void selectedViewRemove(Integer index) {
        selectedViews.remove(index);
    }

    private boolean selectedViewContains(int index) {
        if(selectedViews == null) {
            return false;
        }

        if(selectedViews.isEmpty()) {
            return false;
        }

        return selectedViews.contains(index);
    }

    /**
     * A null list and an empty list both count as empty.
     */
    private boolean selectedViewIsEmpty() {
        if(selectedViews == null) {
            return true;
        }

        if(selectedViews.isEmpty()) {
            return true;
        }

        if(selectedViews.size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Caches the row's views and the user last bound to it, which the click listeners read.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mAvatarView;
        public final TextView mTitleView;
        private final TextView mLine2;
        private final TextView mLine3;
        public User mUser;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAvatarView = (ImageView) view.findViewById(R.id.image);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mLine2 = (TextView) view.findViewById(R.id.line2);
            mLine3 = (TextView) view.findViewById(R.id.line3);
        }

        public String getTitle() {
            return mTitleView.getText().toString();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
