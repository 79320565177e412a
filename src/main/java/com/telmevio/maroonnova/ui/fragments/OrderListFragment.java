/*
 * Shows a swipe-refreshable list of orders from the local database and keeps it in step with the
 * server through SyncService. refreshList tags a sync request with a fresh random id. The
 * receiver, registered only between onResume and onPause, drops broadcasts with any other id; on a
 * 200 response it calls refineList, which reads the toolbar spinner and starts LoadOrdersTask.
 * That task queries DOA off the main thread and hands the rows to refineList(List), which replaces
 * the adapter contents while the task turns the refresh indicator off. The database is opened in
 * onCreate, so db exists before any load runs.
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
import com.telmevio.maroonnova.adapter.OrderListRecyclerViewAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * A fragment representing a list of orders.
 */
public class OrderListFragment extends Fragment {

    private static final String className = "OrderListFragment";

    /**
     * Mandatory constructor for the fragment manager to recreate fragments.
     */
    public OrderListFragment() {
    }

    public static final int TYPE_ORDER_SELECT = 0;

    /**
     * Set in onAttach, which runs before onCreateView, so the adapter built there receives the
     * host activity as its listener; cleared again in onDetach.
     */
    private OnOrderListFragmentInteractionListener mListener;

    private DOA db;
    private Context mContext;

    SwipeRefreshLayout mSwipeRefreshView;

    private OrderListRecyclerViewAdapter adapter;

    /**
     * Id of the latest sync request; each refreshList overwrites it, so replies to earlier
     * requests no longer match and are dropped by the receiver.
     */
    private long mRequestUID;

    public interface OnOrderListFragmentInteractionListener {
        void onOrderListFragmentInteraction(int type, Object object);
    }

    public static OrderListFragment newInstance() {
        OrderListFragment fragment = new OrderListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        db = new DOA(mContext);
        db.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);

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
        // The adapter starts empty; rows arrive only through refineList(List) once a load
        // finishes.
        adapter = new OrderListRecyclerViewAdapter(new ArrayList<Order>(), mListener);
        recyclerView.setAdapter(adapter);

        // Starts a server sync on first display and switches the indicator on by hand, since no
        // swipe gesture triggered it.
        refreshList(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so sync replies that arrive while paused are
        // missed; the empty-list check below reloads from the database on return.
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRequestReceiver,
                    new IntentFilter("com.telmevio.syncService.RESPONSE_BROADCAST_EVENT"));
        } catch (Exception e) {
            Log(4, "Unable to start broadcast manager.", e);
        }

        // An empty adapter after resuming means nothing has been loaded yet or the last load found
        // no rows, so the local database is queried again without contacting the server.
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                refineList();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this.mRequestReceiver);
        } catch (Exception e) {
            Log(4, "Unable to stop broadcast manager.", e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other host fails with a
        // RuntimeException during attach.
        if (context instanceof OnOrderListFragmentInteractionListener) {
            mListener = (OnOrderListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.Log(context, "--onReceive--");
            if (intent == null)
                return;

            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;

            // Compares the broadcast's id with the one stored by the latest refreshList; a
            // mismatch means the reply belongs to another request.
            if (mRequestUID != bundle.getLong("com.telmevio.syncService.UID")) { //sync request
                Log(3, "Not for this activity.");
                return;
            }

            // The error codes shown: 001 when the response array extra is missing, 002 when it is
            // present but null, 003 when an element cannot be parsed as JSON.
            if (bundle.containsKey("com.telmevio.syncService.RESPONSE2")) {
                String list[] = bundle.getStringArray("com.telmevio.syncService.RESPONSE2");
                if (list != null) {
                    // Each element is handled separately, so an array with two 200 responses
                    // starts two database reloads, and any failing element stops the indicator.
                    for (String responseString : list) {
                        try {
                            HttpResponse response = new HttpResponse(responseString);
                            if (response.getStatus() == 200) {
                                // A successful sync only updates the database; the displayed rows
                                // come from a fresh local query, whose task turns the indicator
                                // off.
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
     * fromSwipe is true when SwipeRefreshLayout already shows its indicator; other callers pass
     * false, so the indicator is switched on here. It stays on until the load task finishes or an
     * error branch of the receiver clears it.
     */
    public void refreshList(boolean fromSwipe) {
        if (!fromSwipe) {
            mSwipeRefreshView.setRefreshing(true);
        }

        // Only the upper 64 bits of a random UUID are kept as the id the receiver checks.
        mRequestUID = UUID.randomUUID().getMostSignificantBits();

        SyncService.startSyncAllOrders(mContext, Util.getCurrentSport(mContext), mRequestUID);
    }

    public void refineList() {
        // Hosts other than MainMenu throw ClassCastException, which leaves spinner null, so the
        // query falls back to status 0.
        Spinner spinner = null;
        try {
            spinner = ((MainMenu) getActivity()).getToolbarSpinner();
        } catch (ClassCastException e) {
        }

        // The spinner position is used directly as the order status for the database query.
        refineList(spinner != null ? spinner.getSelectedItemPosition() : 0, Util.getCurrentSport(mContext));
    }

    public void refineList(int status, String sport) {
        new OrderListFragment.LoadOrdersTask(this, true).execute(status, sport);
    }

    public void refineList(List<Order> list) {
        Log("--refineList--");

        if (adapter == null)
            return;

        // Clearing first means a null list shows an empty view instead of leaving the previous
        // rows.
        adapter.clear();
        if (list != null)
            adapter.add(list);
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
     * Static and holding the fragment only weakly, so a running query does not keep a destroyed
     * fragment reachable; when the reference is cleared, get() returns null and the resulting
     * NullPointerException is caught, skipping the UI work.
     */
    public static class LoadOrdersTask extends AsyncTask<Object, String, List<Order>> {

        private WeakReference<OrderListFragment> weakReferenceContext;
        private boolean mShowDialog;

        private LoadOrdersTask(OrderListFragment context, boolean showDialog) {
            weakReferenceContext = new WeakReference<>(context);
            mShowDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            if (mShowDialog) {
                try {
                    // A cleared reference throws here and is swallowed, leaving the indicator
                    // untouched.
                    OrderListFragment c = weakReferenceContext.get();
                    c.mSwipeRefreshView.setRefreshing(true);
                } catch (NullPointerException e) {
                }
            }
        }

        @Override
        protected List<Order> doInBackground(Object... args) {
            // Arguments must be passed as (status, sport), matching the execute call in refineList.
            int status = (int) args[0];
            String sport = (String) args[1];

            publishProgress("Loading...");
            try {
                OrderListFragment c = weakReferenceContext.get();
                // Runs on a background thread; if the fragment is gone or db is null, the caught
                // exception falls through to an empty list.
                return c.db.getAllOrders(status, sport);
            } catch (NullPointerException e) {
            }

            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<Order> list) {
            try {
                OrderListFragment c = weakReferenceContext.get();
                // Only tasks created with showDialog true switch the indicator off, matching
                // onPreExecute; refineList always passes true.
                if (mShowDialog) {
                    c.mSwipeRefreshView.setRefreshing(false);
                }

                // Runs on the main thread, so the adapter can be changed directly.
                c.refineList(list);
            } catch (NullPointerException e) {
            }
        }

    }
}
