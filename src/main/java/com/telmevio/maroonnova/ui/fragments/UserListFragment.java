/*
 * Shows a swipe-refreshable, sorted list of users from the local database, with multi-select and a
 * local text search. refreshList asks SyncService to sync users under a fresh random request id.
 * The broadcast receiver, active only between onResume and onPause, accepts replies with that id
 * and on success calls refineList, which derives user type and group from the host's toolbar
 * spinner and runs LoadUsersTask against DOA. Both that task and SearchUsers end in
 * refineList(List), which sorts the rows and replaces the adapter contents. onCreateView starts no
 * load, so the list fills only when refreshList, a refineList overload or executeQuery runs.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.UserGroupAdapter;
import com.telmevio.maroonnova.adapter.UserListRecyclerViewAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.SelectUsersActivity;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class UserListFragment extends Fragment {

    private static final String className = "UserListFragment";

    /**
     * Mandatory constructor for the fragment manager to recreate fragments.
     */
    public UserListFragment() {
    }

    public static final int TYPE_USER_SELECT = 0;
    public static final int TYPE_ENTER_MULTISELECT = 1;
    public static final int TYPE_EXIT_MULTISELECT = 2;

    /**
     * Assigned in onAttach, which precedes onCreateView, so the adapter built there receives the
     * host activity as its listener.
     */
    private OnUserListFragmentInteractionListener mListener;

    private DOA db;
    private Context mContext;

    private SwipeRefreshLayout mSwipeRefreshView;

    private UserListRecyclerViewAdapter adapter;

    /**
     * Id of the latest sync request; it stays 0 until refreshList first runs, and each call
     * replaces it so replies to older requests are ignored.
     */
    private long mRequestUID;

    public interface OnUserListFragmentInteractionListener {
        void onUserListFragmentInteraction(int type, User user);
    }

    public static UserListFragment newInstance() {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Log("--onCreate--");

        db = new DOA(mContext);
        db.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        mSwipeRefreshView = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshList(true);
                    }
                }
        );

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Built empty; rows arrive only through refineList(List).
        adapter = new UserListRecyclerViewAdapter(new ArrayList<User>(), mListener);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log("--onResume--");

        try {
            // Registered here and unregistered in onPause, so sync replies that arrive while
            // paused are missed, and nothing reloads the list on resume.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRequestReceiver,
                    new IntentFilter("com.telmevio.syncService.RESPONSE_BROADCAST_EVENT"));
        } catch (Exception e) {
            Log(4, "Unable to start broadcast manager.", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log("--onPause--");

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mRequestReceiver);
        } catch (Exception e) {
            Log(4, "Unable to stop broadcast manager.", e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log("--onAttach--");

        if (context instanceof OnUserListFragmentInteractionListener) {
            mListener = (OnUserListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log("--onDetach--");

        mListener = null;
    }

    private final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.Log(context, "--onReceive--");
            if (intent == null)
                return;

            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;

            // A reply carrying a different id belongs to another request and is dropped; a missing
            // id extra reads as 0.
            if (mRequestUID != bundle.getLong("com.telmevio.syncService.UID")) { //sync request
                Log(3, "Not for this activity.");
                return;
            }

            // Error codes: 001 for a missing response array, 002 for a null array, 003 for an
            // element that is not valid JSON.
            if (bundle.containsKey("com.telmevio.syncService.RESPONSE2")) {
                String list[] = bundle.getStringArray("com.telmevio.syncService.RESPONSE2");
                if (list != null) {
                    for (String responseString : list) {
                        try {
                            HttpResponse response = new HttpResponse(responseString);
                            // Network failures are checked before the status code. In offline mode
                            // only a toast appears; otherwise a dialog offering offline mode
                            // opens. Either way the indicator stops here, because no load task
                            // follows.
                            if (response.isNetworkError()) {
                                if (NetworkRequest.isOfflineMode(mContext))
                                    Toast.makeText(context, "Unable to refresh while in offline mode.", Toast.LENGTH_SHORT).show();
                                else {
                                    Bundle b = new Bundle();

                                    b.putInt("responseCode", 20);
                                    b.putBoolean("showNutButton", true);
                                    b.putString("posButtonText", "OK");
                                    b.putString("negButtonText", "");

                                    NetworkRequest.showEnterOfflineModeDialog(getActivity(), b);
                                }
                                mSwipeRefreshView.setRefreshing(false);
                            } else if (response.getStatus() == 200) {
                                // Success only refreshes the database; the list is reread locally
                                // and the load task stops the indicator.
                                refineList();
                            } else {
                                Toast.makeText(context, "error refreshing list. error " + response.getErrorCode(), Toast.LENGTH_SHORT).show();
                                mSwipeRefreshView.setRefreshing(false);
                            }
                        } catch (JSONException e) {
                            Log(4, "Unable to build HttpResponse.", e);
                            Toast.makeText(context, "error refreshing list. error 003", Toast.LENGTH_SHORT).show();
                            mSwipeRefreshView.setRefreshing(false);
                        }
                    }
                } else {
                    Toast.makeText(context, "error refreshing list. error 002", Toast.LENGTH_SHORT).show();
                    mSwipeRefreshView.setRefreshing(false);
                }
            } else {
                Toast.makeText(context, "error refreshing list. error 001", Toast.LENGTH_SHORT).show();
                mSwipeRefreshView.setRefreshing(false);
            }
        }
    };

    /**
     * When called from the swipe gesture the indicator is already visible; other callers pass
     * false and it is turned on here. It stays on until a load finishes or an error branch of the
     * receiver clears it.
     */
    public void refreshList(boolean fromSwipe) {
        if (!fromSwipe) {
            mSwipeRefreshView.setRefreshing(true);
        }

        // Keeps the high 64 bits of a random UUID as the request id the receiver checks.
        mRequestUID = UUID.randomUUID().getMostSignificantBits();

        SyncService.startSyncAllUsers(mContext, Util.getCurrentSport(mContext), mRequestUID);
    }

    public void refineList() {
        // The spinner is looked up on MainMenu first, then on SelectUsersActivity; any other host
        // leaves it null, and the query then uses type 0 and group null.
        Spinner spinner;
        try {
            spinner = ((MainMenu) getActivity()).getToolbarSpinner();
        } catch (ClassCastException e) {
            try {
                spinner = ((SelectUsersActivity) getActivity()).getToolbarSpinner();
            } catch (ClassCastException e1) {
                spinner = null;
            }
        }

        int type = 0;
        String group = null;
        if (spinner != null) {
            try {
                // The spinner's adapter maps the selected position to a user type and group; a
                // missing or different adapter is logged and the defaults are kept.
                UserGroupAdapter adapter = (UserGroupAdapter) spinner.getAdapter();
                type = adapter.getUserType(spinner.getSelectedItemPosition());
                group = adapter.getUserGroup(spinner.getSelectedItemPosition());
            } catch (NullPointerException | ClassCastException e) {
                Log(3, "Unable to get UserGroupAdapter.", e);
            }
        }

        // The status is always 1 here; only user type, group and sport vary.
        refineList(1, type, group, Util.getCurrentSport(mContext));
    }

    public void refineList(int status, int userType, String group, String sport) {
        // Arguments go in the order status, userType, group, sport, which doInBackground unpacks
        // by position; a value of the wrong boxed type there throws ClassCastException.
        new UserListFragment.LoadUsersTask(this, true).execute(status, userType, group, sport);
    }

    /**
     * Filters users locally by name or jersey number; no server request is made.
     */
    public void executeQuery(String query) {
        new SearchUsers(mContext, Util.getCurrentSport(mContext)).execute(query);
    }

    /**
     * Sorts the caller's list in place before handing it to the adapter. A null or empty result
     * still clears the old rows and shows a "No results" toast.
     */
    public void refineList(List<User> list) {
        if (adapter == null)
            return;

        adapter.clear();
        if (list != null && list.size() > 0) {
            Util.UserComparator comparator = new Util.UserComparator();
            comparator.setType(3);
            Collections.sort(list, comparator);
            adapter.add(list);
        } else {
            adapter.add(new ArrayList<User>());
            Toast.makeText(mContext, "No results", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null before onCreateView has created the adapter, so callers must handle null as
     * well as an empty selection.
     */
    public List<User> getSelectedUsers() {
        if (adapter == null)
            return null;

        return adapter.getSelectedUsers();
    }

    /**
     * This and the next two methods delegate to the adapter and do nothing before onCreateView.
     */
    public void startMultiSelect() {
        if (adapter != null)
            adapter.startMultiSelect();
    }

    public void forceMultiSelect() {
        if (adapter != null)
            adapter.lockMultiSelect();
    }

    public void clearSelected() {
        if (adapter != null)
            adapter.clearSelected();
    }

    private void Log(String msg) {
        Log(1, msg);
    }

    private void Log(int type, String msg) {
        Log(type, msg, null);
    }

    private void Log(int type, String msg, Exception e) {
        Debug.Log(mContext, type, className, msg, e);
    }

    /**
     * Static and holding only a weak reference, so a pending query does not keep a destroyed
     * fragment reachable; a cleared reference leads to a caught NullPointerException and the
     * result is dropped.
     */
    public static class LoadUsersTask extends AsyncTask<Object, String, List<User>> {

        private WeakReference<UserListFragment> weakReferenceContext;
        private boolean mShowDialog;

        private LoadUsersTask(UserListFragment context, boolean showDialog) {
            weakReferenceContext = new WeakReference<>(context);
            mShowDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            if (mShowDialog) {
                try {
                    UserListFragment c = weakReferenceContext.get();
                    c.mSwipeRefreshView.setRefreshing(true);
                } catch (NullPointerException e) {
                }
            }
        }

        @Override
        protected List<User> doInBackground(Object... args) {
            int status = (int) args[0];
            int userType = (int) args[1];
            String group = (String) args[2];
            String sport = (String) args[3];

            try {
                UserListFragment c = weakReferenceContext.get();
                // The projection names the columns to load, including groups; SearchUsers requests
                // the same list without groups.
                return c.db.getAllUsers(status, userType, group, sport, new String[]{"_id", "cloudId", "type", "status", "groups", "sports", "firstName", "lastName", "imageName", "jerseyNum"});
            } catch (NullPointerException e) {}

            // Reached when the fragment reference is cleared or db is null; in the latter case
            // onPostExecute still shows an empty list with the "No results" toast.
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<User> list) {
            try {
                UserListFragment c = weakReferenceContext.get();
                if (mShowDialog) {
                    c.mSwipeRefreshView.setRefreshing(false);
                }

                c.refineList(list);
            } catch (NullPointerException e) {}
        }
    }

    /**
     * Non-static inner task that reads the fragment's db directly and posts its matches back
     * through refineList(List), so it keeps the fragment reachable while it runs.
     */
    public class SearchUsers extends AsyncTask<String, String, List<User>> {

        private String mSport;

        /**
         * Stores the given context in the fragment's mContext field, which the toasts in
         * onPostExecute and refineList(List) use.
         */
        public SearchUsers(Context context, String sport) {
            mContext = context;
            mSport = sport;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<User> doInBackground(String... queryArray) {
            List<User> list = new ArrayList<>();
            String query = queryArray[0];
            // Matching ignores case because the query and each compared field are lowercased.
            query = query.toLowerCase();

            // Passes 0, 0 and null as status, user type and group; the loop below skips users
            // whose status is 2.
            List<User> users = db.getAllUsers(0, 0, null, mSport,
                    new String[]{"_id", "cloudId", "type", "status", "sports", "firstName", "lastName", "imageName", "jerseyNum"});
            for (User user : users) {
                if (user.getStatus() == 2)
                    continue;

                // toLowerCase is called on each name and jersey number, so these getters must not
                // return null for any stored user.
                String firstName = user.getFirstName().toLowerCase();
                String lastName = user.getLastName().toLowerCase();
                String jerseyNum = user.getJerseyNum().toLowerCase();
                // Matching works both ways: the field contains the query, or the query contains
                // the field. Query "jo" matches first name "john"; query "johnson" matches first
                // name "john" too. Empty fields are skipped, otherwise every query would contain
                // them. An empty query matches any user with a non-empty field, since every string
                // contains "".
                if (!firstName.isEmpty()) {
                    if (firstName.contains(query) || query.contains(firstName)) {
                        list.add(user);
                        // continue stops a user from being added twice when several fields match.
                        continue;
                    }
                }
                if (!lastName.isEmpty()) {
                    if (lastName.contains(query) || query.contains(lastName)) {
                        list.add(user);
                        continue;
                    }
                }
                if (!jerseyNum.isEmpty()) {
                    if (jerseyNum.contains(query) || query.contains(jerseyNum)) {
                        list.add(user);
                    }
                }
            }

            return list;
        }

        @Override
        protected void onCancelled(List<User> list) {
            super.onCancelled(list);
        }

        @Override
        protected void onPostExecute(List<User> list) {
            // Shows a toast when nothing matched, then replaces the list even when it is empty,
            // which clears the previous rows.
            if (list == null || list.isEmpty()) {
                Toast.makeText(mContext, "No results", Toast.LENGTH_SHORT).show();
            }
            refineList(list);
        }
    }
}
