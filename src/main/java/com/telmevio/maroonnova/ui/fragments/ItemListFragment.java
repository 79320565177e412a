/*
 * Shows the inventory items for the current sport in a pull-to-refresh list, with two tabs for the
 * main inventory and the recycle bin. Loading from the local database and syncing with the server
 * are separate paths. reloadList reads items from the local database on a background task and
 * passes them to refineList, which sorts and filters them into the adapter. refreshList asks
 * SyncService to sync all items, tagging the request with a random UID; the broadcast receiver,
 * registered only between onResume and onPause, acts only on responses with that UID and reloads
 * from the database on HTTP 200. The hosting activity must implement the listener interface or
 * onAttach throws.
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
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.ItemListRecyclerViewAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class ItemListFragment extends Fragment {
    private final static String className = "ItemListFragment";
    public final static int TYPE_ITEM_ON_CLICK = 0;
    public final static int TYPE_ITEM_ON_LONG_CLICK = 1;
    public final static int TYPE_ITEM_SELECT = 2;
    public final static int TYPE_ENTER_MULTISELECT = 3;
    public final static int TYPE_EXIT_MULTISELECT = 4;

    /**
     * Values of mInventoryLocation: onCreateView maps "main" to tab 0 and "rcy" to tab 1, and
     * refineList compares against them with equals.
     */
    public final static String LOCATION_MAIN = "main";
    public final static String LOCATION_RECYCLE_BIN = "rcy";

    private Context mContext;
    private SwipeRefreshLayout mSwipeRefreshView;
    private String mInventoryLocation = LOCATION_MAIN;
    private DOA db;
    /**
     * Zero or below means filter by category; above zero means filter by that subtype, and above
     * 10 also switches refineList to unique-item sorting and location filtering.
     */
    private int mSubType = 0;
    /**
     * With mSubType at zero or below, a null or empty category restricts the query to subtype 0
     * instead of filtering by category.
     */
    private String mCatId = null;
    private boolean mHideIssuedItems = false;
    /**
     * Set by forceMultiSelect and cleared nowhere in this class; reapplied whenever the adapter is
     * created or refilled.
     */
    private boolean lockMultiSelect = false;

    private ItemListRecyclerViewAdapter adapter;
    private ItemListFragment.OnItemListFragmentInteractionListener mListener;

    /**
     * Replaced by each refreshList call; the receiver drops broadcasts carrying any other UID, so
     * replies to earlier refreshes are ignored.
     */
    private long mRequestUID;

    public ItemListFragment() {
    }

    public static ItemListFragment newInstance() {
        return new ItemListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        Log("--onCreate--");
        // The opened database is shared by the adapter, LoadItemsTask and SearchTaskItems.
        db = new DOA(mContext);
        db.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        mSwipeRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // The pull gesture passes true because the layout already shows its spinner in that case.
        mSwipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList(true);
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // The tab is selected before the listener is attached, so this initial selection does not
        // trigger clearSelected or reloadList.
        switch (this.mInventoryLocation) {
            case LOCATION_RECYCLE_BIN:
                TabLayout.Tab tab = tabLayout.getTabAt(1);
                if (tab != null)
                    tab.select();
                break;
            case LOCATION_MAIN:
                tab = tabLayout.getTabAt(0);
                if (tab != null)
                    tab.select();
                break;
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions other than 0 and 1 leave the location unchanged but still clear the
                // selection and reload.
                switch (tab.getPosition()) {
                    case 0:
                        setLocation(LOCATION_MAIN);
                        break;
                    case 1:
                        setLocation(LOCATION_RECYCLE_BIN);
                        break;
                }
                // Selections made in the other tab's list are dropped before the list is refilled.
                clearSelected();
                reloadList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                reloadList();
            }
        });

        // Set the adapter
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
            Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter starts empty and is filled by refineList; mListener is already set
            // because onAttach runs before onCreateView.
            this.adapter = new ItemListRecyclerViewAdapter(new ArrayList<Item>(), db, mListener);
            recyclerView.setAdapter(this.adapter);
        // Applies a lock requested through forceMultiSelect before the adapter existed.
        if (lockMultiSelect == true) {
            forceMultiSelect();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log("--onResume--");
        try {
            // Registering here and unregistering in onPause limits sync responses to while the
            // fragment is resumed; failures are logged at level 4 instead of propagating.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRequestReceiver,
                    new IntentFilter("com.telmevio.syncService.RESPONSE_BROADCAST_EVENT"));
        } catch (Exception e) {
            Log(4,"Unable to start broadcast manager.",e);
        }
        // The list is re-read from the local database on every resume.
        reloadList();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log("--onPause--");
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRequestReceiver);
        } catch (Exception e) {
            Log(4,"Unable to stop broadcast manager.",e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log("--onAttach--");
        if (context instanceof ItemListFragment.OnItemListFragmentInteractionListener) {
            mListener = (ItemListFragment.OnItemListFragmentInteractionListener) context;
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

    public void setLocation(String loc) {
        mInventoryLocation = loc;
    }
    public String getLocation() {
        return mInventoryLocation;
    }
    public int getSubType() {
        return mSubType;
    }
    public void setSubType(int subType) {
        mSubType = subType;
    }
    public String getCatId() {
        return mCatId;
    }
    public void setCatId(String catId) {
        mCatId = catId;
    }
    public void setHideIssuedItems(boolean flag) {
        mHideIssuedItems = flag;
    }

    /**
     * A false argument turns the spinner on manually. Without a current sport no sync starts and
     * the spinner is stopped at once. Otherwise the receiver stops it on error, or the
     * LoadItemsTask started after a 200 response does.
     */
    public void refreshList(boolean forceRefresh) {
        if (!forceRefresh) {
            mSwipeRefreshView.setRefreshing(true);
        }
        // Responses carrying a different UID are ignored by the receiver
        mRequestUID = UUID.randomUUID().getMostSignificantBits();
        String sport = Util.getCurrentSport(mContext);
        if(sport != null) {
            SyncService.startSyncAllItems(mContext,sport, mRequestUID);
        } else {
            mSwipeRefreshView.setRefreshing(false);
        }
    }

    public void reloadList() {
        String sport = Util.getCurrentSport(mContext);
        // The literal "uni" is always queried, alongside the current sport when one is set: sport
        // "x" gives {"uni","x"}, no sport gives {"uni"}.
        String[] sports = (sport!=null) ? new String[]{"uni",sport} : new String[]{"uni"};
        // Argument order must match the casts in doInBackground: sports, category, boxed subtype,
        // includeRecycle (false here), hideIssued.
        new ItemListFragment.LoadItemsTask(this,true).execute(sports,mCatId,mSubType,false,mHideIssuedItems);
    }

    public void executeQuery(String queryString) {
        // Searches only the current sport, and the matches go through refineList like a normal
        // load.
        new ItemListFragment.SearchTaskItems(mContext,Util.getCurrentSport(mContext)).execute(queryString);
    }

    /**
     * Runs on the main thread from each task's onPostExecute. All items are first sorted with
     * ItemComparator. Only for subtypes above 10 is location 6 used to split the tabs; for other
     * subtypes the recycle bin tab keeps only items with a nonzero recycle bin quantity and the
     * main tab keeps everything. Example: subtype 0 on the rcy tab with rcyQty values 0 and 2
     * leaves only the second item.
     */
    private void refineList(List<Item> items, int selectedSubType) {
        if (adapter==null)  return;

        adapter.clear();
        adapter.setLocation(this.mInventoryLocation);
        if (items!=null && items.size()>0) {
            Collections.sort(items, new Util.ItemComparator());

            if (selectedSubType>10) {
                // Collections.sort is stable, so the type 2 sort keeps the type 1 order among
                // items it treats as equal.
                Util.UniqueItemComparator comparator = new Util.UniqueItemComparator();
                comparator.setType(1);
                Collections.sort(items,comparator);
                comparator = new Util.UniqueItemComparator();
                comparator.setType(2);
                Collections.sort(items,comparator);
                // Location 6 marks items that are in the recycle bin
                if(mInventoryLocation.equals(LOCATION_MAIN)) {
                    // Walking backwards lets remove(i) run without shifting the items still to be
                    // checked.
                    for(int i = items.size()-1; i >= 0; i--) {
                        Item itm = items.get(i);
                        if (itm!=null && itm.getLocation()==6) {
                            items.remove(i);
                        }
                    }
                } else if (mInventoryLocation.equals(LOCATION_RECYCLE_BIN)) {
                    for(int i = items.size()-1; i >= 0; i--) {
                        Item itm = items.get(i);
                        if (itm!=null && itm.getLocation()!=6) {
                            items.remove(i);
                        }
                    }
                }
            } else if (mInventoryLocation.equals(LOCATION_RECYCLE_BIN)) {
                for(int i = items.size()-1; i >= 0; i--) {
                    Item itm = items.get(i);
                    if (itm!=null && itm.getRecycleBinQty()==0) {
                        items.remove(i);
                    }
                }
            }
            // Add the list of items to the adapter
            adapter.add(items);
        } else {
            // Null or empty input still leaves the adapter cleared, with an empty list added.
            adapter.add(new ArrayList<Item>());
        }

        // The lock is reapplied after every refill of the adapter.
        if (lockMultiSelect == true) {
            forceMultiSelect();
        }
    }

    public List<Item> getSelectedItems() {
        // Returns null until onCreateView has built the adapter.
        if (adapter==null)  return null;

        return adapter.getSelectedItems();
    }

    public void startMultiSelect() {
        if (adapter!=null) {
            adapter.startMultiSelect();
        }
    }

    /**
     * The flag is set even without an adapter so that onCreateView applies the lock later.
     */
    public void forceMultiSelect() {
        lockMultiSelect = true;
        if (adapter!=null) {
            adapter.lockMultiSelect();
        }
    }

    public void clearSelected() {
        if (adapter!=null) {
            adapter.clearSelected();
        }
    }

    public String getSelectedLocation() {
        return mInventoryLocation;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnItemListFragmentInteractionListener {
        void onItemListFragmentInteraction(int type, Object obj);
    }

    /**
     * Static with a weak reference so a pending task does not hold the fragment. If the fragment
     * is gone, get() yields null and the resulting NullPointerException is caught, giving an empty
     * list in doInBackground and no effect in the callbacks.
     */
    public static class LoadItemsTask extends AsyncTask<Object, String, List<Item>> {
        private WeakReference<ItemListFragment> weakReferenceContext;
        private boolean mShowDialog;
        /**
         * Only item types 1 to 4 are queried.
         */
        private int[] mTypes = new int[]{1, 2, 3, 4};
        /**
         * Filled in doInBackground and passed to refineList in onPostExecute.
         */
        private int mSelectedSubType = -1;

        private LoadItemsTask(ItemListFragment context, boolean showDialog) {
            this.weakReferenceContext = new WeakReference<ItemListFragment>(context);
            mShowDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            try {
                if (mShowDialog) {
                    weakReferenceContext.get().mSwipeRefreshView.setRefreshing(true);
                }
            } catch (NullPointerException e) {
            }
        }

        @Override
        protected List<Item> doInBackground(Object... args) {
            String[] sports = (String[]) args[0];
            String category = (String)args[1];
            mSelectedSubType = (int)args[2];
            boolean includeRecycle = (boolean)args[3];
            boolean hideIssuedItems = (boolean)args[4];
            String tmpCategory = null;
            int[] tmpSubType = null;
            // Examples: subtype 0 with category null gives subtype filter {0} and no category;
            // subtype 0 with a non-empty category filters by that category only; subtype 12 gives
            // {12} and ignores the category.
            if(mSelectedSubType<=0) {
                tmpCategory = category;
                if(category==null || category.isEmpty()) {
                    tmpSubType = new int[]{0};
                }
            } else {
                tmpSubType = new int[]{mSelectedSubType};
            }
            List<Item> items;
            try {
                // The column list limits which fields are loaded for each item.
                items = weakReferenceContext.get().db.getAllItems(sports, mTypes, tmpSubType, tmpCategory, null, includeRecycle, new String[]{"_id", "cloudId", "imageName", "name", "dispName", "barcodes", "issuedTo", "location", "status", "type", "sizeChartId", "sizes", "subType", "qty", "rcyQty", "subItems"});
                // Issued items are removed backwards so indices of unchecked items stay valid.
                if(hideIssuedItems==true) {
                    for (int i = items.size()-1; i >=0; i--) {
                        Item itm = items.get(i);
                        if (itm.isIssued()) {
                            items.remove(i);
                        }
                    }
                }

            } catch (NullPointerException e) {
                items = new ArrayList<>();
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<Item> items) {
            try {
                if (mShowDialog) {
                    weakReferenceContext.get().mSwipeRefreshView.setRefreshing(false);
                }

                // mSelectedSubType decides whether refineList applies the unique-item sorting and
                // location 6 filtering.
                weakReferenceContext.get().refineList(items, mSelectedSubType);

            } catch (NullPointerException e) {
            }
        }

    }

    /**
     * Non-static inner class so it can use the fragment's db and refineList directly.
     */
    public class SearchTaskItems extends AsyncTask<String, String, List<Item>> {

        private Context mContext;
        private String mSport;

        public SearchTaskItems(Context context, String sport) {
            mContext = context;
            mSport = sport;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Item> doInBackground(String... args) {
            // Only the query is lowercased, so names and model numbers are compared as stored:
            // query "Ball" becomes "ball", which matches "Football" but not "BALL". A match also
            // occurs when the query contains the name, as "red helmet" does for "helmet".
            String query = args[0].toLowerCase();
            String[] sports = new String[]{mSport};
            List<Item> items = db.getAllItems(sports, null, null, null, null, false, null);
            List<Item> returnedItems = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Item itm = items.get(i);
                // Items with subtype above 10 are left out of search results.
                if (itm.getSubType()>10)    continue;

                // Check name and model
                String name = itm.getName();
                String modelNum = itm.getModel();
                // The empty checks matter because every query contains the empty string and would
                // otherwise match such items.
                if (!name.isEmpty() && (name.contains(query) || query.contains(name))) {
                    returnedItems.add(itm);
                    continue;
                } else if (!modelNum.isEmpty() && (modelNum.contains(query) || query.contains(modelNum))) {
                    returnedItems.add(itm);
                    continue;
                }
            }
            return returnedItems;
        }

        @Override
        protected void onPostExecute(List<Item> items) {
            // Passing -1 skips the unique-item branch; on the rcy tab the recycle-bin quantity
            // filter still applies.
            refineList(items,-1);
        }

    }

    /**
     * Handles SyncService replies for the request started by refreshList.
     */
    private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.Log(context, "--onReceive--");
            if (intent == null) {
                return;
            } else {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                // Bundle.getLong returns 0 when the UID extra is absent.
                long uid = bundle.getLong("com.telmevio.syncService.UID");
                if (mRequestUID != uid) {
                    Log(3,"Not for this activity.");
                    return;
                }
                // The RESPONSE2 extra holds an array of response strings, each parsed as an
                // HttpResponse.
                if (bundle.containsKey("com.telmevio.syncService.RESPONSE2")) {
                    String tmpArray[] = bundle.getStringArray("com.telmevio.syncService.RESPONSE2");
                    if (tmpArray==null) {
                        Toast.makeText(context, "error refreshing list. error 002", Toast.LENGTH_SHORT).show();
                        mSwipeRefreshView.setRefreshing(false);
                        return;
                    }
                    // Each element is handled on its own, so several 200 responses trigger several
                    // reloads and each failure shows its own toast.
                    for (int i = 0; i< tmpArray.length; i++) {

                        try {
                            // Check for NetworkError
                            HttpResponse response = new HttpResponse(tmpArray[i]);
                            // A network error shows a toast when offline mode is already on;
                            // otherwise it shows the enter-offline-mode dialog, tagged with the
                            // refresh-items request code.
                            if (response.isNetworkError()) {
                                if(NetworkRequest.isOfflineMode(mContext)) {
                                    Toast.makeText(context, "Unable to refresh while in offline mode.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Bundle bundle2 = new Bundle();
                                    bundle2.putInt("responseCode",MainMenu.RC_ENTER_OFFLINE_DIALOG_REFRESH_ITEMS);
                                    bundle2.putBoolean("showNutButton",true);
                                    bundle2.putString("posButtonText","OK");
                                    bundle2.putString("negButtonText","");
                                    NetworkRequest.showEnterOfflineModeDialog(ItemListFragment.this.getActivity(), bundle2);
                                }
                                mSwipeRefreshView.setRefreshing(false);
                            } else if (response.getStatus()==200) {
                                // The spinner is left on here; the LoadItemsTask started by
                                // reloadList turns it off in onPostExecute.
                                reloadList();
                            } else {
                                Toast.makeText(context, "error refreshing list. error "+response.getErrorCode(), Toast.LENGTH_SHORT).show();
                                mSwipeRefreshView.setRefreshing(false);
                            }
                        } catch (JSONException e) {
                            Log(4,"Unable to build HttpResponse.",e);
                            Toast.makeText(context, "error refreshing list. error 003", Toast.LENGTH_SHORT).show();
                            mSwipeRefreshView.setRefreshing(false);
                        }
                    }
                } else {
                    Toast.makeText(context, "error refreshing list. error 001", Toast.LENGTH_SHORT).show();
                    mSwipeRefreshView.setRefreshing(false);
                }
            }
        }
    };
    /**
     * Plain messages are logged at level 1; the code uses level 3 for ignored broadcasts and level
     * 4 for failures, all tagged with className.
     */
    private void Log(String message) {
        Log(1, message);
    }
    private void Log(int type, String message) {
        Log(type, message, null);
    }
    private void Log(int type, String message, Exception exception) {
        Debug.Log(mContext,type, className, message, exception);
    }

}
