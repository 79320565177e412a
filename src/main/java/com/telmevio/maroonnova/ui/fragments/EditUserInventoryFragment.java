/*
 * Shows one user's inventory from the local database as a sectioned list of current, staged and
 * lost items, optionally filtered by a season spinner. Taps on list rows open a popup menu, and
 * its actions launch one of three nested dialog fragments for returning, exchanging or marking
 * items lost or found. onCreate opens the database and loads the three inventory lists, which
 * onCreateView, refreshList and the dialog launchers all read, so it must run first. Each dialog
 * carries its values in a Bundle and, on confirm, hands them to a commit method of the hosting
 * EditUserActivity. The host must implement OnFragmentInteractionListener, which is notified
 * whenever the fragment pauses.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.adapter.RecyclerViewAdapterInterface;
import com.telmevio.maroonnova.adapter.UserInventoryListAdapter;
import com.telmevio.maroonnova.adapter.UserInventoryListObject;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SizeChartSize;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.SportSeason;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.model.UserInventory;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.EditUserActivity;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInventoryFragment extends Fragment implements RecyclerViewAdapterInterface
{
    /**
     * Short location codes passed to the dialogs and on to the host activity. The primary, staging
     * and lost codes also choose which in-memory list findInvItem searches.
     */
    public final static String LOCATION_PRIMARY = "pri";
    public final static String LOCATION_STAGING = "stg";
    public final static String LOCATION_LOST = "lst";
    /**
     * The recycle-bin and main codes are used only as destinations in the return and exchange
     * dialogs. findInvItem treats them like any unknown code and searches all three lists.
     */
    public final static String LOCATION_RECYCLE_BIN = "rcy";
    public final static String LOCATION_MAIN = "main";

    /**
     * Bundle key shared by newInstance and onCreate; both must use the same string.
     */
    private static final String ARG_USER_ID = "userId";

    /**
     * Set in onCreate. It becomes "" when the arguments have no user id, because getString falls
     * back to its default.
     */
    private String mUserId;
    private Context mContext;
    /**
     * The three lists are replaced as a whole by loadInventory, and addInventoryToList sorts each
     * one in place before building rows from it.
     */
    private List<UserInventory> mPrimaryInventory;
    private List<UserInventory> mStagedInventory;
    private List<UserInventory> mLostInventory;
    /**
     * Stays null when the current sport can't be loaded, and getSelectedSeason then reports 0,
     * meaning all seasons.
     */
    private Spinner mSeasonSpinner;
    /**
     * Null until initItemList finds a RecyclerView; refreshList does nothing while it is null.
     */
    private UserInventoryListAdapter mListAdapter;
    /**
     * Opened in onCreate and then used by onCreateView, the list builders, the comparator and the
     * dialog launchers, so it must be open before any of them run.
     */
    private DOA db;
    /**
     * Set in onAttach and cleared in onDetach, so refreshData is a no-op while the fragment is
     * detached.
     */
    private OnFragmentInteractionListener mListener;

    public EditUserInventoryFragment()
    {
        // Required empty public constructor
    }


    /**
     * Builds the fragment with its arguments Bundle. The framework keeps the arguments when it
     * recreates the fragment, so the user id survives that recreation.
     */
    public static EditUserInventoryFragment newInstance(String userId)
    {
        EditUserInventoryFragment fragment = new EditUserInventoryFragment();
        Bundle args = new Bundle();

        // A null id leaves the key absent, so onCreate reads "" for it.
        if (userId != null) {
            args.putString(ARG_USER_ID, userId);
        }

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The order matters: the context and user id must be set and the database opened before
     * loadInventory can look up the user.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        Bundle arguments = getArguments();
        if(arguments != null) {
            mUserId = arguments.getString(ARG_USER_ID, "");
        }

        // The DOA instance is built from the activity context obtained just above.
        db = new DOA(mContext);
        db.open();
        // Loading here, before onCreateView, means the first refreshList already has data to show.
        loadInventory();
    }


    /**
     * Builds the season filter spinner first and then the list, because the list's first refresh
     * reads the spinner's selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_user_inventory, container, false);

        mSeasonSpinner = (Spinner) view.findViewById(R.id.season_spinner);
        // When the current sport can't be found, the spinner gets no adapter and no listener, and
        // the list shows every season.
        Sport sport = db.getSport(Util.getCurrentSport(mContext));
        if(sport != null) {
            List<JSONObject> seasonJsons = new ArrayList<>();

            // Archived seasons are left out of the filter.
            for(SportSeason season : sport.getSeasons()) {
                if(season.isArchived()) {
                    continue;
                }

                seasonJsons.add(season.toJSON());
            }

            // With no active seasons, the header is made invisible, which keeps its space, and the
            // spinner is removed from the layout.
            if(seasonJsons.isEmpty()) {
                view.findViewById(R.id.season_spinner_header).setVisibility(View.INVISIBLE);
                mSeasonSpinner.setVisibility(View.GONE);
            }
            else {
                view.findViewById(R.id.season_spinner_header).setVisibility(View.VISIBLE);
                mSeasonSpinner.setVisibility(View.VISIBLE);

                // Add the "All" season at the top of the list.
                SportSeason season = new SportSeason();
                // Id 0 is the "All" marker: getSelectedSeason returns it, and addInventoryToList
                // treats 0 as no filter and prefixes row names with their season.
                season.setId(0);
                season.setName("All");
                seasonJsons.add(0, season.toJSON());

                // The spinner shows each season JSON's "dn" value.
                JsonAdapter seasonAdapter = new JsonAdapter(
                        mContext,
                        android.R.layout.simple_list_item_1,
                        seasonJsons,
                        "dn"
                );

                mSeasonSpinner.setAdapter(seasonAdapter);

                // Select the current season... if there is one.
                SportSeason currentSeason = Util.getCurrentSeason(db, Util.getCurrentSport(mContext));
                if(currentSeason != null) {
                    mSeasonSpinner.setSelection(seasonAdapter.getDisplayItemIndex(currentSeason.getName()));
                }

                // Any change of selection rebuilds the whole list, and refreshList reads the new
                // season back from the spinner.
                mSeasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        refreshList();
                    }


                    @Override
                    public void onNothingSelected(AdapterView<?> parent){}
                });
            }
        }

        // Called after the spinner is set up, so the first refreshList already filters by the
        // preselected season.
        initItemList(view.findViewById(R.id.listview));

        return view;
    }


    /**
     * Fails fast with a RuntimeException when the host doesn't implement the listener, so
     * refreshData can rely on the cast.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Tells the host on every pause, including when the fragment is only leaving the screen.
        refreshData();
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }


    /**
     * Forwards to the host's onFragmentInteraction while the fragment is attached.
     */
    public void refreshData()
    {
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }


    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction();
    }



    /**
     * Does the setup only when the inflated view is a RecyclerView; otherwise mListAdapter stays
     * null and every later refreshList returns at once.
     */
    private void initItemList(View view)
    {
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);

            //
            // Add initial item list to listAdapter
            //
            mListAdapter = new UserInventoryListAdapter(new ArrayList<>(), this);
            recyclerView.setAdapter(mListAdapter);

            //
            // Refresh list.
            //
            refreshList();
        }
    }


    /**
     * Clears the adapter and rebuilds three sections from the in-memory lists, using location
     * numbers 1, 2 and 3 for current, staged and lost. Each section's list is empty or begins with
     * its own header.
     */
    public void refreshList()
    {
        if(mListAdapter == null) {
            return;
        }

        mListAdapter.clear();

        // Read once, so all three sections are filtered by the same season.
        int selectedSeason = getSelectedSeason();

        // The location number stored on each row is what onListItemClick later uses to decide
        // which menu actions to keep.
        List<UserInventoryListObject> primaryList = addInventoryToList(mPrimaryInventory, 1, selectedSeason);

        List<UserInventoryListObject> stagingList = new ArrayList<>();
        // Accounts without staging never show the staged section. The empty default list keeps it
        // from affecting the "No Items" check below.
        if(Util.getAccountConfig(mContext).hasStaging()) {
            stagingList = addInventoryToList(mStagedInventory, 2, selectedSeason);
        }

        List<UserInventoryListObject> lostList = addInventoryToList(mLostInventory, 3, selectedSeason);

        //
        // Display message when none of the lists contain any items.
        //
        if(primaryList.isEmpty() && stagingList.isEmpty() && lostList.isEmpty()) {
            UserInventoryListObject noItemsObject = new UserInventoryListObject();
            // Location 0 marks this as a header outside the three sections, so tapping it does
            // nothing.
            noItemsObject.setAsHeader("No Items", 0);

            List<UserInventoryListObject> noItemsList = new ArrayList<>();
            noItemsList.add(noItemsObject);

            mListAdapter.add(noItemsList);
        }
        else {
            // The sections are added in a fixed order: current, staged, lost. An empty section has
            // no header because addInventoryToList adds one only when there are rows.
            mListAdapter.add(primaryList);
            mListAdapter.add(stagingList);
            mListAdapter.add(lostList);
        }
    }


    /**
     * Handles taps on both header rows and item rows. Header taps release all staged items or do
     * nothing; item taps open a popup menu whose choices lead to the dialogs below.
     */
    @Override
    public void onListItemClick(View view, Object listItem)
    {
        // No action is allowed offline. The user gets a message and the tap is ignored.
        if(NetworkRequest.isOfflineMode(mContext)) {
            Util.showBasicMessageDialog(getActivity(), "Offline Mode", "Unable to issue/return while in offline mode.");
            return;
        }

        UserInventoryListObject userInvObj = (UserInventoryListObject) listItem;
        boolean handled = false;

        // Tapping the staged-section header releases every staged item in the selected season;
        // with "All" selected, 0 is passed.
        if(userInvObj.isHeader() && userInvObj.getLocation() == 2) {
            int seasonId = getSelectedSeason();

            ((EditUserActivity)getActivity()).releaseAllItems(seasonId);

            handled = true;
        }
        else if(userInvObj.isHeader()) {
            // Other headers carry no inventory id, so there is nothing to act on.
            handled = true;
        }

        if(!handled) {
            // The popup is anchored to the row's quantity view.
            View popupView = view.findViewById(R.id.qty);

            // final to access within onMenuItemClick
            final int invId = userInvObj.getInvId();

            PopupMenu headerMenu = new PopupMenu(mContext, popupView);

            headerMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Return and exchange look in the primary list and then the staged list.
                    // Release looks only in the staged list, Lost starts from the primary list and
                    // Found starts from the lost list. Unknown ids return false so the menu
                    // doesn't consume the click.
                    switch(item.getItemId()) {
                        case R.id.action_return:
                            showReturnItemDialog(invId);

                            break;

                        case R.id.action_exchange:
                            showExchangeItemDialog(invId);

                            break;

                        case R.id.action_release:
                            ((EditUserActivity)getActivity()).releaseItem(
                                    findInvItem(invId, LOCATION_STAGING)
                            );

                            break;

                        case R.id.action_lost:
                            showLostItemDialog(invId, LOCATION_PRIMARY);

                            break;

                        case R.id.action_found:
                            showLostItemDialog(invId, LOCATION_LOST);

                            break;

                        default:
                            return false;
                    }

                    return true;
                }
            });

            // inflate the menu
            MenuInflater inflater = headerMenu.getMenuInflater();
            Menu menu = headerMenu.getMenu();
            inflater.inflate(R.menu.menu_user_inv_popup, menu);

            //
            // Remove the actions that are not appropriate for this item.
            //
            // Primary Inventory
            if(userInvObj.getLocation() == 1) {
                // Only item types 1 and 2 can be exchanged.
                if(!(userInvObj.getType() == 1 || userInvObj.getType() == 2)) {
                    menu.removeItem(menu.findItem(R.id.action_exchange).getItemId());
                }

                // Staged item must be released from stage section.
                menu.removeItem(menu.findItem(R.id.action_release).getItemId());

                // No lost items allowed in this section.
                menu.removeItem(menu.findItem(R.id.action_found).getItemId());
            }
            // Stage Inventory
            else if(userInvObj.getLocation() == 2) {
                menu.removeItem(menu.findItem(R.id.action_exchange).getItemId());
                menu.removeItem(menu.findItem(R.id.action_lost).getItemId());
                menu.removeItem(menu.findItem(R.id.action_found).getItemId());
            }
            // Lost Inventory
            else if(userInvObj.getLocation() == 3) {
                menu.removeItem(menu.findItem(R.id.action_exchange).getItemId());
                menu.removeItem(menu.findItem(R.id.action_release).getItemId());
                menu.removeItem(menu.findItem(R.id.action_return).getItemId());

                // You should only be able to return it to where it came from.
                menu.removeItem(menu.findItem(R.id.action_lost).getItemId());
            }

            headerMenu.show();
        }
    }


    /**
     * Show the dialog to return items so the details can be filled out.
     *
     * @param invId
     */
    private void showReturnItemDialog(int invId)
    {
        // Searches the primary list first and then staging. origLoc records where the item was
        // found and goes to the dialog, which uses it to leave Stage out of the destinations for
        // items already staged.
        String origLoc = LOCATION_PRIMARY;

        UserInventory invItem = findInvItem(invId, LOCATION_PRIMARY);

        if(invItem == null) {
            invItem = findInvItem(invId, LOCATION_STAGING);
            origLoc = LOCATION_STAGING;
        }

        if(invItem == null) {
            // This should never happen.
            Toast.makeText(mContext, "Item not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        String sportId = Util.getCurrentSport(mContext);
        String userId = mUserId;
        String itemId = invItem.getItemId();
        String sizeChartId;
        String sizeName = null;
        String subId = invItem.getSubId();
        String barcode = null;

        // Looked up by the inventory row's local item id; the dialog is given the item's cloud id
        // instead.
        Item item = db.getItemById(itemId);
        if(item == null) {
            // This should never happen.
            Toast.makeText(mContext, "Item not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        String itemName = item.getDisplayName();
        int itemType = item.getType();
        int qty = invItem.getQty();

        sizeChartId = item.getSizeChartId();

        // A size name is looked up only when the item has a size chart; otherwise it stays null
        // and the dialog shows no size.
        if(sizeChartId != null) {
            sizeName = db.getSizeName(sizeChartId, invItem.getSizeId());
        }

        // Type 3 items take the barcode of the sub-item whose id matches the row's subId, and type
        // 4 items take the item-level barcode. Other types get none, so the dialog shows no
        // barcode.
        if(itemType == 3) {
            for(SubItem subItem : item.getSubItemList()) {
                if(subItem.getId().equals(subId)) {
                    barcode = subItem.getBarcode();
                    break;
                }
            }
        }
        else if(itemType == 4) {
            barcode = item.getBarcode(null);
        }

        DialogFragment dialog = ReturnItemDialog.newInstance(
                sportId,
                userId,
                invItem.getId(),
                item.getCloudId(),
                itemName,
                itemType,
                qty,
                invItem.getSeason(),
                invItem.getSizeId(null),   // Can be null.
                sizeName,
                subId,
                barcode,
                origLoc
        );

        // Uses the same tag as the exchange dialog.
        dialog.show(getFragmentManager(), "EditItemDialog");
    }


    /**
     * Show the dialog to exchange items so the details can be filled out.
     *
     * @param invId
     */
    private void showExchangeItemDialog(int invId)
    {
        // Uses the same primary-then-staging search as the return dialog.
        String origLoc = LOCATION_PRIMARY;

        UserInventory invItem = findInvItem(invId, LOCATION_PRIMARY);

        if(invItem == null) {
            invItem = findInvItem(invId, LOCATION_STAGING);
            origLoc = LOCATION_STAGING;
        }

        if(invItem == null) {
            // This should never happen.
            Toast.makeText(mContext, "Item not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        String sportId = Util.getCurrentSport(mContext);
        String userId = mUserId;
        String itemId = invItem.getItemId();

        Item item = db.getItemById(itemId);

        if(item == null) {
            // This should never happen.
            Toast.makeText(mContext, "Item not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        String sizeChartId = item.getSizeChartId();
        String itemName = item.getDisplayName();
        String sizeName = null;
        String subId = invItem.getSubId();

        if(sizeChartId != null) {
            sizeName = db.getSizeName(sizeChartId, invItem.getSizeId());
        }

        // When no size chart is found, sizes stays null. The dialog then hides its size controls
        // and leaves out the "Wrong Size" reason.
        SizeChart sizeChart = db.getSizeChart(sizeChartId);
        List<SizeChartSize> sizes = null;
        if(sizeChart != null) {
            sizes = sizeChart.getSizeList();
        }

        DialogFragment dialog = ExchangeItemDialog.newInstance(
                sportId,
                userId,
                invItem.getId(),
                item.getCloudId(),
                itemName,
                invItem.getSeason(),
                invItem.getSizeId(null), // Can be null.
                sizeName,
                subId,
                origLoc,
                sizes
        );

        // Uses the same tag as the return dialog.
        dialog.show(getFragmentManager(), "EditItemDialog");
    }


    /**
     * Show the dialog to mark items lost or found.
     *
     * @param invId
     * @param origLoc
     */
    private void showLostItemDialog(int invId, String origLoc)
    {
        // Searches only the list named by origLoc: primary when marking lost, lost when marking
        // found.
        UserInventory invItem = findInvItem(invId, origLoc);

        // When recovering an item the user should be able to return it to a different location.
        String destLoc = null;
        if(origLoc.equals(LOCATION_PRIMARY)) {
            destLoc = LOCATION_LOST;
        }
        else if(origLoc.equals(LOCATION_LOST)) {
            destLoc = LOCATION_PRIMARY;
        }

        if(invItem == null) {
            // This should never happen.
            Toast.makeText(mContext, "Item not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        String sportId = Util.getCurrentSport(mContext);
        String userId = mUserId;
        String itemId = invItem.getItemId();
        String sizeChartId;
        String sizeName = null;
        String subId = invItem.getSubId();
        String barcode = null;

        Item item = db.getItemById(itemId);
        if(item == null) {
            // This should never happen.
            Toast.makeText(mContext, "Item not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        String itemName = item.getDisplayName();
        int itemType = item.getType();
        int qty = invItem.getQty();

        sizeChartId = item.getSizeChartId();

        if(sizeChartId != null) {
            sizeName = db.getSizeName(sizeChartId, invItem.getSizeId());
        }

        // The barcode comes from the matching sub-item for type 3 and from the item for type 4,
        // the same as in showReturnItemDialog.
        if(itemType == 3) {
            for(SubItem subItem : item.getSubItemList()) {
                if(subItem.getId().equals(subId)) {
                    barcode = subItem.getBarcode();
                    break;
                }
            }
        }
        else if(itemType == 4) {
            barcode = item.getBarcode(null);
        }

        DialogFragment dialog = LostItemDialog.newInstance(
                sportId,
                userId,
                invItem.getId(),
                item.getCloudId(),
                itemName,
                itemType,
                qty,
                invItem.getSeason(),
                invItem.getSizeId(null),   // Can be null.
                sizeName,
                subId,
                barcode,
                origLoc,
                destLoc
        );

        // Uses its own tag, separate from the one shared by the return and exchange dialogs.
        dialog.show(getFragmentManager(), "LostItemDialog");
    }



    //
    // Load
    //
    public void loadInventory()
    {
        User user = db.getUserById(mUserId);

        if(user != null) {
            mPrimaryInventory = user.getPrimaryInventoryList();
            mStagedInventory = user.getStagedList();
            mLostInventory = user.getLostList();
        }
        else {
            mPrimaryInventory = new ArrayList<>();
            mStagedInventory = new ArrayList<>();
            mLostInventory = new ArrayList<>();
        }
    }


    //
    // Data Setup
    //
    private void sortInventory(List<UserInventory> inventoryList)
    {
        Collections.sort(inventoryList, new Comparator<UserInventory>() {
            @Override
            public int compare(UserInventory inv, UserInventory inv2) {
                // Each comparison runs two database lookups, restricted to the listed columns
                // because only the display name is needed.
                Item item1 = db.getItemById(inv.getItemId(), new String[]{"_id","cloudId","name","dispName"});
                Item item2 = db.getItemById(inv2.getItemId(), new String[]{"_id","cloudId","name","dispName"});

                String itemName1 = "";
                String itemName2 = "";

                if(item1 != null) {
                    itemName1 = item1.getDisplayName();
                }

                if(item2 != null) {
                    itemName2 = item2.getDisplayName();
                }

                return itemName1.compareTo(itemName2);
            }
        });
    }



    /**
     * Returns the section's rows, filtered by season and preceded by a header, or an empty list
     * when nothing passes the filter. selectedSeason 0 means all seasons; for example, with 5
     * selected, rows in seasons 5 and 7 yield only the season-5 rows.
     */
    private List<UserInventoryListObject> addInventoryToList(List<UserInventory> inventoryList, int location, int selectedSeason)
    {
        List<UserInventoryListObject> list = new ArrayList<>();

        if(inventoryList != null && inventoryList.size() > 0) {
            int invId;
            String itemId;
            String itemName = "";
            String sizeId;
            String sizeName;
            String barcode;
            int type;
            int qty;

            // Sorting changes the order of the fragment's own list, not of a copy made here.
            sortInventory(inventoryList);

            for(UserInventory inventory : inventoryList) {
                if(selectedSeason > 0 && inventory.getSeason() != selectedSeason) {
                    continue;   // Disregard items that are not in the selected season.
                }

                invId = inventory.getId();
                itemId = inventory.getItemId();

                sizeId = inventory.getSizeId();
                qty = inventory.getQty();
                sizeName = null;
                barcode = null;
                // These are reset on each pass so a row whose item fails to load can't inherit the
                // previous row's size, barcode or type.
                type = 0;

                Item item = db.getItemById(itemId);
                if(item != null) {
                    itemName = item.getDisplayName();

                    // With "All" selected, rows tied to a season get a prefix. For example, a
                    // season named Fall turns "Jersey" into "(Fall) Jersey". A season id of 0, or
                    // an empty season name, leaves the name unchanged.
                    if(selectedSeason == 0 && inventory.getSeason() > 0) {
                        //
                        // Prepend the name of the season if "All" is selected.
                        //
                        String seasonName = db.getSeasonName(item.getSportId(), inventory.getSeason(), "");
                        if(!seasonName.isEmpty()) {
                            itemName = "(" + seasonName + ") " + itemName;
                        }
                    }

                    type = item.getType();
                    // The chart size name is the default. Type 3 rows replace it with the
                    // sub-item's own size name and also take the sub-item's barcode.
                    sizeName = db.getSizeName(item.getSizeChartId(), inventory.getSizeId());

                    if(type == 3) {
                        SubItem subItem = db.getSubItem(item, inventory.getSubId());
                        barcode = subItem.getBarcode();
                        sizeName = subItem.getSizeName();
                    }
                    else if(type == 4) {
                        // Type 4 items carry one item-level barcode.
                        barcode = item.getBarcode(null);
                    }
                }
                else {
                    // The row is still added, with type 0 and no size or barcode, so the user can
                    // still see the entry and its quantity.
                    itemName = "Unable to load item.";
                }

                UserInventoryListObject userInvObj = new UserInventoryListObject(
                        invId,
                        itemId,
                        type,
                        sizeId,
                        itemName,
                        sizeName,
                        qty,
                        location
                );

                // The barcode is set only when one was found.
                if(barcode != null) {
                    userInvObj.setBarcode(barcode);
                }

                list.add(userInvObj);
            }
        }

        // The header is added only when rows survived the filter, and it is inserted at index 0
        // after the rows are built. A location outside 1 to 3 gets a header object that
        // setAsHeader never configured.
        if(list.size() > 0) {
            UserInventoryListObject headerObject = new UserInventoryListObject();

            if(location == 1) {
                headerObject.setAsHeader("Current Items", location);
            }
            else if(location == 2) {
                headerObject.setAsHeader("Staged Items", location);
            }
            else if(location == 3) {
                headerObject.setAsHeader("Lost Items", location);
            }

            list.add(0, headerObject);
        }

        return list;
    }



    /**
     * Does a linear search by inventory id and returns the first match, or null. A recognised code
     * limits the search to one list; null or any other code searches primary, then staged, then
     * lost.
     */
    private UserInventory findInvItem(int invId, String origLoc)
    {
        UserInventory invItem;

        if(origLoc != null && origLoc.equals(LOCATION_PRIMARY)) {
            Iterator<UserInventory> iterator = mPrimaryInventory.iterator();

            while(iterator.hasNext()) {
                invItem = iterator.next();

                if(invItem.getId() == invId) {
                    return invItem;
                }
            }
        }
        else if(origLoc != null && origLoc.equals(LOCATION_STAGING)) {
            Iterator<UserInventory> iterator = mStagedInventory.iterator();

            while(iterator.hasNext()) {
                invItem = iterator.next();

                if(invItem.getId() == invId) {
                    return invItem;
                }
            }
        }
        else if(origLoc != null && origLoc.equals(LOCATION_LOST)) {
            Iterator<UserInventory> iterator = mLostInventory.iterator();

            while(iterator.hasNext()) {
                invItem = iterator.next();

                if(invItem.getId() == invId) {
                    return invItem;
                }
            }
        }
        else {
            Iterator<UserInventory> iterator = mPrimaryInventory.iterator();

            while(iterator.hasNext()) {
                invItem = iterator.next();

                if(invItem.getId() == invId) {
                    return invItem;
                }
            }

            iterator = mStagedInventory.iterator();

            while(iterator.hasNext()) {
                invItem = iterator.next();

                if(invItem.getId() == invId) {
                    return invItem;
                }
            }

            iterator = mLostInventory.iterator();

            while(iterator.hasNext()) {
                invItem = iterator.next();

                if(invItem.getId() == invId) {
                    return invItem;
                }
            }
        }

        return null;
    }



    //
    // Utils
    //
    public int getSelectedSeason()
    {
        int seasonId = 0;

        try {
            if(mSeasonSpinner != null) {
                JSONObject seasonJson = (JSONObject) mSeasonSpinner.getSelectedItem();

                SportSeason season = new SportSeason(seasonJson);
                seasonId = season.getId();
            }
        }
        catch(JSONException e) {
            // Fall back to all seasons.
        }

        return seasonId;
    }


    //
    // Dialog
    //

    public static class ReturnItemDialog extends DialogFragment
    {
        /**
         * Optional strings are stored only when non-null, so onCreateDialog reads them back as
         * null. For origLoc, the reader supplies "" instead.
         */
        public static ReturnItemDialog newInstance(String sportId, String userId, int invId, String itemId, String itemName, int itemType, int qty, int season, String sizeId, String sizeName, String subId, String barcode, String origLoc)
        {
            ReturnItemDialog dialog = new ReturnItemDialog();

            Bundle bundle = new Bundle();
            bundle.putString("sportId", sportId);
            bundle.putString("userId", userId);
            bundle.putInt("invId", invId);
            bundle.putString("itemId", itemId);
            bundle.putString("itemName", itemName);
            bundle.putInt("itemType", itemType);
            bundle.putInt("qty", qty);
            // Stored under "seasonId" even though the parameter is called season; onCreateDialog
            // reads the same key.
            bundle.putInt("seasonId", season);

            if(sizeId != null) {
                bundle.putString("sizeId", sizeId);
            }

            if(sizeName != null) {
                bundle.putString("sizeName", sizeName);
            }

            if(subId != null) {
                bundle.putString("subId", subId);
            }

            if(barcode != null) {
                bundle.putString("barcode", barcode);
            }

            if(origLoc != null) {
                bundle.putString("origLoc", origLoc);
            }

            dialog.setArguments(bundle);

            return dialog;
        }


        /**
         * Builds the return form: quantity, destination and comments. The confirm button forwards
         * them to EditUserActivity.commitReturnItem.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle bundle = getArguments();

            //
            // Get values from bundle.
            //
            final String sportId = bundle.getString("sportId");
            final String userId = bundle.getString("userId");
            final int invId = bundle.getInt("invId");
            final String itemId = bundle.getString("itemId");

            String itemName = bundle.getString("itemName");
            final int itemType = bundle.getInt("itemType");
            final int qty = bundle.getInt("qty");
            final int seasonId = bundle.getInt("seasonId");
            final String sizeId = bundle.getString("sizeId");
            String sizeName = bundle.getString("sizeName");
            final String subId = bundle.getString("subId");

            String barcode = bundle.getString("barcode");

            // Defaults to "" so the equals check on destinations below works when no origin was
            // stored.
            final String origLoc = bundle.getString("origLoc", "");

            //
            // Dialog will read from layout file.
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View view = inflater.inflate(R.layout.dialog_return_item, null);

            TextView itemNameTv = (TextView) view.findViewById(R.id.item_name);
            // The title line is built from its parts, for example "Jersey - L : 12345" when both a
            // size name and a barcode exist.
            itemNameTv.setText(itemName);

            if(sizeName != null && !sizeName.isEmpty()) {
                itemNameTv.setText(itemNameTv.getText().toString() + " - " + sizeName);
            }

            if(barcode != null && !barcode.isEmpty()) {
                itemNameTv.setText(itemNameTv.getText().toString() + " : " + barcode);
            }

            final EditText qtyEt = (EditText) view.findViewById(R.id.qty);

            // Defaults to 1. Every touch clears the field so the user types a fresh number;
            // returning false lets the EditText still handle the touch itself.
            qtyEt.setText("1");
            qtyEt.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    ((EditText) v).setText("");
                    return false;
                }
            });

            // Type 3 items are returned one at a time: the field is fixed at 1 and disabled.
            if(itemType == 3) {
                qtyEt.setEnabled(false);
                qtyEt.setText("1");
            }
            else {
                qtyEt.setEnabled(true);
            }

            // Inventory and Recycle Bin are always offered, and Stage only when the item didn't
            // come from staging. For example, a staged item offers Inventory and Recycle Bin.
            List<JSONObject> locationJsons = new ArrayList<>();

            try {
                JSONObject jsonLocation = new JSONObject();
                jsonLocation.put("locationId", LOCATION_MAIN);
                jsonLocation.put("locationName", "Inventory");
                locationJsons.add(jsonLocation);
            }
            catch(JSONException|NullPointerException e) {
            }

            if(!origLoc.equals(LOCATION_STAGING)) {
                try {
                    JSONObject jsonLocation = new JSONObject();
                    jsonLocation.put("locationId", LOCATION_STAGING);
                    jsonLocation.put("locationName", "Stage");
                    locationJsons.add(jsonLocation);
                }
                catch(JSONException|NullPointerException e) {
                }
            }

            try {
                JSONObject jsonLocation = new JSONObject();
                jsonLocation.put("locationId", LOCATION_RECYCLE_BIN);
                jsonLocation.put("locationName", "Recycle Bin");
                locationJsons.add(jsonLocation);
            }
            catch(JSONException|NullPointerException e) {
            }

            final Spinner locationSpinner = (Spinner) view.findViewById(R.id.location_spinner);
            // The spinner shows each destination's "locationName" and the confirm handler reads
            // its "locationId".
            JsonAdapter adapter = new JsonAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    locationJsons,
                    "locationName"
            );
            locationSpinner.setAdapter(adapter);

            final EditText commentsEt = (EditText) view.findViewById(R.id.comments_input);

            builder.setView(view)
                    // Add action buttons
                    .setPositiveButton("Return", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Unparseable text becomes -1. For types other than 3, a quantity
                            // outside 1 to qty ends the click without committing; for example,
                            // with qty 3, entering 4 commits nothing, but the dialog still closes.
                            int returnQty = Util.parseInt(qtyEt.getText().toString(), -1);

                            if(itemType != 3) {
                                if (returnQty <= 0 || returnQty > qty) {
                                    return;
                                }
                            }

                            // Falls back to main when the selected destination can't be read.
                            String location = LOCATION_MAIN;

                            try {
                                JSONObject jsonLocation = (JSONObject) locationSpinner.getSelectedItem();

                                location = jsonLocation.getString("locationId");
                            }
                            catch(JSONException|ClassCastException e) {
                                Debug.warn("Unable to get exchange reason.", e);
                            }

                            String comments = commentsEt.getText().toString();

                            ((EditUserActivity)getActivity()).commitReturnItem(sportId, userId, invId, itemId, returnQty, seasonId, sizeId, subId, origLoc, location, comments);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            return builder.create();
        }
    }



    //
    // Dialog
    //

    public static class ExchangeItemDialog extends DialogFragment
    {
        /**
         * Sizes are serialised to JSON strings because the Bundle has no type for SizeChartSize.
         * The origin location is stored under "location", not "origLoc" as in the other two
         * dialogs.
         */
        public static ExchangeItemDialog newInstance(String sportId, String userId, int invId, String itemId, String itemName, int seasonId, String sizeId, String sizeName, String subId, String origLoc, List<SizeChartSize> sizes)
        {
            ExchangeItemDialog dialog = new ExchangeItemDialog();

            Bundle args = new Bundle();
            args.putString("sportId", sportId);
            args.putString("userId", userId);
            args.putInt("invId", invId);
            args.putString("itemId", itemId);
            args.putString("itemName", itemName);
            args.putInt("seasonId", seasonId);

            if(sizeId != null) {
                args.putString("sizeId", sizeId);
            }

            if(sizeName != null) {
                args.putString("sizeName", sizeName);
            }

            if(subId != null) {
                args.putString("subId", subId);
            }

            if(origLoc != null) {
                args.putString("location", origLoc);
            }

            if(sizes != null && sizes.size() > 0) {
                String[] sizeStrings = new String[sizes.size()];

                for(int s = 0; s < sizes.size(); s++) {
                    try {
                        SizeChartSize size = sizes.get(s);

                        JSONObject jsonSize = size.toJSON();

                        // A size that throws NullPointerException is stored as "". That entry
                        // later fails to parse and is skipped with a warning.
                        sizeStrings[s] = jsonSize.toString();
                    }
                    catch(NullPointerException e) {
                        sizeStrings[s] = "";
                    }
                }

                // Stored only when there is at least one size; otherwise onCreateDialog reads null
                // and hides the size controls.
                args.putStringArray("newSizes", sizeStrings);
            }

            dialog.setArguments(args);

            return dialog;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle bundle = getArguments();

            //
            // Get values from bundle.
            //
            final String sportId = bundle.getString("sportId");
            final String userId = bundle.getString("userId");
            final int invId = bundle.getInt("invId");
            final String itemId = bundle.getString("itemId");

            String itemName = bundle.getString("itemName");
            final int seasonId = bundle.getInt("seasonId");
            final String curSizeId = bundle.getString("sizeId");
            String sizeName = bundle.getString("sizeName");
            final String subId = bundle.getString("subId");
            final String returnFromLocation = bundle.getString("location");

            final String[] newSizes = bundle.getStringArray("newSizes");

            //
            // Dialog will read from layout file.
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View view = inflater.inflate(R.layout.dialog_exchange_item, null);

            ((TextView)view.findViewById(R.id.item_name)).setText(itemName);

            TextView currentSize = (TextView) view.findViewById(R.id.current_size);

            if(sizeName != null && !sizeName.isEmpty()) {
                currentSize.setText(sizeName);
            }

            List<JSONObject> reasonJsons = new ArrayList<>();


            // "Wrong Size" is offered only when there are sizes to pick from; "Worn Out" and
            // "Lost" are always offered.
            if(newSizes != null && newSizes.length > 0) {
                try {
                    JSONObject jsonReason = new JSONObject();
                    jsonReason.put("reasonId", "size");
                    jsonReason.put("reasonName", "Wrong Size");
                    reasonJsons.add(jsonReason);
                }
                catch(JSONException | NullPointerException e) {
                }
            }

            try {
                JSONObject jsonReason = new JSONObject();
                jsonReason.put("reasonId", "worn");
                jsonReason.put("reasonName", "Worn Out");
                reasonJsons.add(jsonReason);
            }
            catch(JSONException | NullPointerException e) {
            }

            try {
                JSONObject jsonReason = new JSONObject();
                jsonReason.put("reasonId", "lost");
                jsonReason.put("reasonName", "Lost");
                reasonJsons.add(jsonReason);
            }
            catch(JSONException | NullPointerException e) {
            }

            final Spinner reasonSpinner = (Spinner) view.findViewById(R.id.reason_spinner);
            JsonAdapter adapter = new JsonAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    reasonJsons,
                    "reasonName"
            );
            reasonSpinner.setAdapter(adapter);

            final Spinner sizeSpinner = (Spinner) view.findViewById(R.id.new_size_spinner);
            List<JSONObject> sizeJsons = new ArrayList<>();

            // Parses the size strings back into JSON and sorts them by their "dn" field with
            // Util.SizeChartComparator.
            if(newSizes != null && newSizes.length > 0) {
                for(String aSize : newSizes) {
                    try {
                        JSONObject jsonSize = new JSONObject(aSize);

                        sizeJsons.add(jsonSize);
                    }
                    catch(JSONException | NullPointerException e) {
                        Debug.warn("Unable to add size to spinner.", e);
                    }
                }

                Util.SizeChartComparator sizeComparator = new Util.SizeChartComparator();
                sizeComparator.setKey("dn");
                Collections.sort(sizeJsons, sizeComparator);
            }
            else {
                // With no sizes, the size rows are hidden and the comments label is re-anchored
                // below the reason label so the form doesn't keep the empty space.
                view.findViewById(R.id.current_size_label).setVisibility(View.GONE);
                view.findViewById(R.id.current_size).setVisibility(View.GONE);
                view.findViewById(R.id.new_size_label).setVisibility(View.GONE);
                view.findViewById(R.id.new_size_spinner).setVisibility(View.GONE);

                View commentsLabel = view.findViewById(R.id.comments_label);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commentsLabel.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.reason_label);
                commentsLabel.setLayoutParams(params);

                JSONObject jsonSize;

                try {
                    // A "none" placeholder gives the hidden spinner an entry. The confirm handler
                    // doesn't read it, because it checks sizes only when newSizes exists.
                    jsonSize = new JSONObject();
                    jsonSize.put("id", "none");
                    jsonSize.put("dn", "No Sizes");
                    sizeJsons.add(jsonSize);
                }
                catch(JSONException e) {
                }
            }

            adapter = new JsonAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    sizeJsons,
                    "dn"
            );

            adapter.setHiddenActive(JsonAdapter.HIDDEN_STYLE_COLOR, "arch");
            sizeSpinner.setAdapter(adapter);

            // Preselects the item's current size by matching "id". When no entry matches, the
            // spinner keeps its default first entry.
            int itemIndex = adapter.getItemIndex("id", curSizeId);
            if(itemIndex >= 0) {
                sizeSpinner.setSelection(itemIndex);
            }

            final EditText commentsEt = (EditText) view.findViewById(R.id.comments_input);

            builder.setView(view)
                    // Add action buttons
                    .setPositiveButton("Exchange", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The reason decides where the old item goes: wrong size back to main,
                            // worn out to the recycle bin, lost to the lost list. The literals
                            // equal LOCATION_MAIN, LOCATION_RECYCLE_BIN and LOCATION_LOST, and
                            // main is kept when the reason can't be read.
                            String location = "main";
                            try {
                                JSONObject jsonReason = (JSONObject) reasonSpinner.getSelectedItem();

                                String reason = jsonReason.getString("reasonId");

                                switch(reason) {
                                    case "size":
                                        location = "main";
                                        break;

                                    case "worn":
                                        location = "rcy";
                                        break;

                                    case "lost":
                                        location = "lst";
                                        break;
                                }
                            }
                            catch(JSONException|ClassCastException e) {
                                Debug.warn("Unable to get exchange reason.", e);
                            }

                            // The replacement goes back to the location the exchanged item came
                            // from.
                            String returnToLocation = returnFromLocation;

                            String newSizeId = null;
                            // When sizes exist, a real new size is required. An unreadable
                            // selection, an empty id or the "none" placeholder shows a toast and
                            // commits nothing. Without sizes, newSizeId stays null and the
                            // exchange proceeds.
                            if(newSizes != null && newSizes.length > 0) {
                                try {
                                    JSONObject jsonSize = (JSONObject) sizeSpinner.getSelectedItem();

                                    SizeChartSize size = new SizeChartSize(jsonSize);

                                    newSizeId = size.getId();
                                }
                                catch(JSONException|ClassCastException e) {
                                    Debug.warn("Invalid size selection.", e);
                                }

                                if(newSizeId == null || newSizeId.isEmpty() || newSizeId.equals("none")) {
                                    Toast.makeText(getActivity(), "Invalid size selection.", Toast.LENGTH_SHORT).show();

                                    return;
                                }
                            }

                            String comments = commentsEt.getText().toString();

                            ((EditUserActivity)getActivity()).commitExchangeItem(
                                    sportId, userId, invId, itemId, seasonId,
                                    curSizeId, subId, returnFromLocation, location,
                                    0, itemId, seasonId, newSizeId, null, "main", returnToLocation,
                                    comments
                            );
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            return builder.create();
        }

    }



    //
    // Dialog
    //

    public static class LostItemDialog extends DialogFragment
    {
        /**
         * Optional strings are stored only when non-null. A null destLoc therefore reaches
         * commitMoveLostItem as null.
         */
        public static LostItemDialog newInstance(String sportId, String userId, int invId, String itemId, String itemName, int itemType, int qty, int seasonId, String sizeId, String sizeName, String subId, String barcode, String origLoc, String destLoc)
        {
            LostItemDialog dialog = new LostItemDialog();

            Bundle args = new Bundle();
            args.putString("sportId", sportId);
            args.putString("userId", userId);
            args.putInt("invId", invId);
            args.putString("itemId", itemId);
            args.putString("itemName", itemName);
            args.putInt("itemType", itemType);
            args.putInt("qty", qty);
            args.putInt("seasonId", seasonId);

            if(sizeId != null) {
                args.putString("sizeId", sizeId);
            }

            if(sizeName != null) {
                args.putString("sizeName", sizeName);
            }

            if(subId != null) {
                args.putString("subId", subId);
            }

            if(barcode != null) {
                args.putString("barcode", barcode);
            }

            if(origLoc != null) {
                args.putString("origLoc", origLoc);
            }

            if(destLoc != null) {
                args.putString("destLoc", destLoc);
            }

            dialog.setArguments(args);

            return dialog;
        }


        /**
         * Builds the lost/found form. origLoc decides the wording: primary means the item is being
         * marked lost, and anything else means it is being marked found.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle bundle = getArguments();

            //
            // Get values from bundle.
            //
            final String sportId = bundle.getString("sportId");
            final String userId = bundle.getString("userId");
            final int invId = bundle.getInt("invId");
            final String itemId = bundle.getString("itemId");
            final String itemName = bundle.getString("itemName");
            final int itemType = bundle.getInt("itemType");
            final int qty = bundle.getInt("qty");
            final int seasonId = bundle.getInt("seasonId");
            final String sizeId = bundle.getString("sizeId");
            String sizeName = bundle.getString("sizeName");
            final String subId = bundle.getString("subId");
            String barcode = bundle.getString("barcode");
            // Defaults to "" so the equals checks below don't fail; an empty origin shows the
            // "found" wording.
            final String origLoc = bundle.getString("origLoc", "");
            final String destLoc = bundle.getString("destLoc");

            //
            // Dialog will read from layout file.
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View view = inflater.inflate(R.layout.dialog_lost_item, null);

            TextView title = (TextView) view.findViewById(R.id.title);

            // For example, an item from primary shows "Mark as Lost", and one from lost shows
            // "Mark as Found".
            String msg = "Mark as Lost";

            if(!origLoc.equals(LOCATION_PRIMARY)) {
                msg = "Mark as Found";
            }

            title.setText(msg);


            TextView itemNameTv = (TextView) view.findViewById(R.id.item_name);
            // The size name and barcode are appended the same way as in the return dialog.
            itemNameTv.setText(itemName);

            if(sizeName != null && !sizeName.isEmpty()) {
                itemNameTv.setText(itemNameTv.getText().toString() + " - " + sizeName);
            }

            if(barcode != null && !barcode.isEmpty()) {
                itemNameTv.setText(itemNameTv.getText().toString() + " : " + barcode);
            }


            final EditText qtyEt = (EditText) view.findViewById(R.id.qty);
            // Defaults to 1, and every touch clears the field, as in the return dialog.
            qtyEt.setText("1");
            qtyEt.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    ((EditText) v).setText("");
                    return false;
                }
            });

            // Type 3 items move one at a time: the field is fixed at 1 and disabled.
            if(itemType == 3) {
                qtyEt.setEnabled(false);
                qtyEt.setText("1");
            }
            else {
                qtyEt.setEnabled(true);
            }


            final EditText commentsEt = (EditText) view.findViewById(R.id.comments_input);

            // The button label follows the same primary-versus-other rule as the title.
            msg = "Mark Lost";
            if(!origLoc.equals(LOCATION_PRIMARY)) {
                msg = "Mark Found";
            }

            builder.setView(view)
                    // Add action buttons
                    .setPositiveButton(msg, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Unparseable text becomes -1. For types other than 3, a quantity
                            // outside 1 to qty commits nothing; for example, with qty 2, entering
                            // "abc" gives -1 and the dialog closes without a move.
                            int moveQty = Util.parseInt(qtyEt.getText().toString(), -1);

                            if(itemType != 3) {
                                if (moveQty <= 0 || moveQty > qty) {
                                    return;
                                }
                            }

                            String comments = commentsEt.getText().toString();

                            ((EditUserActivity)getActivity()).commitMoveLostItem(sportId, userId, invId, itemId, moveQty, seasonId, sizeId, subId, origLoc, destLoc, comments);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            return builder.create();
        }

    }


    //
    // Utilities
    //
    private void Log(String msg)
    {
        Log(1, msg);
    }


    private void Log(int logLevel, String msg)
    {
        Log(logLevel, msg, null);
    }


    private void Log(int logLevel, String msg, Exception e)
    {
        // mContext is set in onCreate, so before that this passes null.
        Debug.Log(mContext, logLevel, msg, e);
    }
}
