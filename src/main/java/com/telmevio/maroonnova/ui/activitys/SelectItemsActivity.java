/*
 * Lets the user pick several inventory items and returns their cloud ids to the calling activity
 * as a result. onCreate opens the DOA, reads the current sport and builds the screen: an
 * ItemListFragment in forced multi-select mode that hides issued items, and a toolbar spinner of
 * categories grouped under a header for each sport. Each category switch and the Done action first
 * merge the fragment's current picks into mSelected through getSelected; Done then calls
 * returnResults, which packs the ids and the fragment's selected location into the result Intent
 * or refuses when there are more than 5. Back and the close icon both end with RESULT_CANCELED.
 * The nested dialog lists unissued, unarchived sub items labelled by barcode and size name and
 * reports the tapped row back to this activity.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SizeChartSize;
import com.telmevio.maroonnova.model.SportInvModule;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.ui.fragments.ItemListFragment;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectItemsActivity extends BaseActivity implements ItemListFragment.OnItemListFragmentInteractionListener {
    /**
     * Result extra keys for the caller: RES_ORIG_LOC holds the fragment's selected location string
     * and RES_ITEMS a String array of item cloud ids.
     */
    public static final String RES_ORIG_LOC = "com.telmevio.maroonnova.OrigLoc";
    public static final String RES_ITEMS = "com.telmevio.maroonnova.ItemList";

    private Context mContext;
    private ItemListFragment itemListFragment;

    private Spinner mToolbarSpinner;

    SearchView mSearchView;

    private String mCurrentSportId;

    private DOA db;

    /**
     * Columns requested from db.getAllCategorys when the category spinner is filled.
     */
    private String[] categoryProjection = new String[]{
            "_id",
            "cloudId",
            "displayName",
            "sport",
            "special",
            "arch"
    };

    /**
     * Picks collected across category switches; null until the first getSelected call, and set
     * back to null when returnResults rejects an oversized selection.
     */
    List<Item> mSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // The database must be open before setupUI, which queries inventory modules, categories
        // and sport names.
        db = new DOA(mContext);
        db.open();

        // Must run before setupUI because the category spinner and the default inventory module
        // both depend on mCurrentSportId.
        loadSettings();
        setupUI();
    }

    /**
     * Captures hardware keypresses
     *
     * @param keyCode The keycode of the hardware pressed key
     * @param event   The details of the event
     * @retun True if the event WAS handled,  otherwise pass to the next receiver
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the screen through cancel(), which sets RESULT_CANCELED, and the key event is
        // still passed on to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancel();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Initialise the contents of the activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_items, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search);
        // With no search item in the menu, mSearchView stays unset; it is only used when the
        // action_search item itself is selected.
        if (item != null) {
            mSearchView =
                    (SearchView) item.getActionView();
            // assumes current activity is the searchable activity
            if (mSearchView != null) {
                mSearchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getComponentName()));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // The search view is expanded and focused on each tap, and the listener re-runs the
            // fragment's query on every keystroke as well as on submit.
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setFocusable(true);
            mSearchView.setFocusableInTouchMode(true);
            mSearchView.setQueryHint("Search");
            mSearchView.setIconified(false);
            mSearchView.requestFocus();

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    itemListFragment.executeQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    itemListFragment.executeQuery(newText);
                    return true;
                }
            });
            return true;
        }
        // The close icon set in setupUI behaves the same as the back key.
        if (id == android.R.id.home) {
            cancel();
            return true;
        }
        //Done button triggers return to parent function
        else if (id == R.id.action_done) {
            // Merging the picks from the category now shown must happen before returnResults reads
            // mSelected.
            getSelected();
            returnResults();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadSettings() {
        mCurrentSportId = Util.getCurrentSport(mContext);
    }

    private void setupUI() {
        setContentView(R.layout.activity_select_items);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The default inventory module's sub type becomes the fragment's location filter; with no
        // module the filter is 0.
        SportInvModule invModule = db.getDefaultInventoryModule(Util.getCurrentSport(mContext), null);
        int defaultLocationFilter = 0;
        if (invModule != null)
            defaultLocationFilter = invModule.getSubType();
        // The fragment is configured before the transaction adds it, so its first load already
        // uses these settings.
        itemListFragment = ItemListFragment.newInstance();
        itemListFragment.setSubType(defaultLocationFilter);
        itemListFragment.setHideIssuedItems(true);
        itemListFragment.forceMultiSelect();
        getFragmentManager().beginTransaction()
                .add(R.id.content, itemListFragment)
                .commit();

        setupItemCategorySpinner();
    }

    private void setupItemCategorySpinner() {
        mToolbarSpinner = (Spinner) findViewById(R.id.toolbar_spinner);
        mToolbarSpinner.setVisibility(View.VISIBLE);

        List<Category> categories;

        // Categories are loaded for both "uni" and the current sport, and the same two ids, in
        // this order, decide the header groups.
        String[] sports = new String[]{"uni", mCurrentSportId};
        categories = db.getAllCategorys(sports, categoryProjection);

        // Spinner rows are built as JSON objects; row 0 is always "All". For example, with sports
        // {"uni", "s1"}, category A in uni and B in s1, the rows are All, --uni name--, A, --s1
        // name--, B.
        List<JSONObject> items = new ArrayList<>();
        Category category = new Category();
        category.setName("All");
        items.add(0, category.toJSON());

        for (String sport : sports) {
            category = new Category();
            String sportName = db.getSportName(sport, "___");

            // Header entry for each sport, marked with a leading '#'
            category.setCloudId("#" + sport);
            category.setName("--" + sportName + "--");
            items.add(category.toJSON());
            for (Category cat : categories) {
                // A category is listed only under the header whose sport id equals its own; one
                // matching neither id does not appear.
                if (cat.getSportId().equals(sport)) {
                    items.add(cat.toJSON());
                }
            }
        }

        final JsonAdapter adapter = new JsonAdapter(
                mContext, R.layout.toolbar_spinner_item, R.layout.toolbar_spinner_dropdown_item, items, "displayName");
        mToolbarSpinner.setAdapter(adapter);
        mToolbarSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        String catId = (String) adapter.getItemObject("_cloudId", position);

                        // Sport headers are not selectable
                        if (catId != null && catId.startsWith("#")) {
                            // Choosing a header jumps back to "All" at position 0, which fires
                            // this listener again for that row.
                            mToolbarSpinner.setSelection(0);
                        } else {
                            //Save any selections
                            getSelected();
                            itemListFragment.setCatId(catId);
                            itemListFragment.reloadList();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );

        // Starting on "All" fires onItemSelected, which sets the fragment's category and loads the
        // list.
        mToolbarSpinner.setSelection(0);
    }

    @Override
    public void onItemListFragmentInteraction(int action, Object data) {

        // Only action 0 on an item of type 3 leads to the size step; other actions and item types
        // are ignored.
        if (action == 0) {
            Item item = (Item) data;
            if (item.getType() == 3) {
                showSelectSizeDialog(item);
            }
        }

    }

    private void showSelectSizeDialog(Item item) {
        item.getSubItemArray();
        db.getSizeChart(item.getSizeChartId());
    }

    private void handleSelectSubItemDialog(String itemId, int which, String selectedText) {
        String subCloudId;

        // The dialog passes null for rows that received no label, so those taps end here.
        if (selectedText == null || selectedText.isEmpty())
            return;

        // Labels read "barcode - Size: name", so the text up to one character before the first '-'
        // is the barcode: "B123 - Size: M" has '-' at index 5 and gives substring(0, 4) = "B123".
        // A barcode that itself contains '-' is cut at that dash.
        subCloudId = selectedText.substring(0, selectedText.indexOf('-') - 1);
    }

    /**
     * Item id, sub item list and size chart travel as strings in the fragment arguments and are
     * parsed again in onCreateDialog.
     */
    public static class SelectSubItemDialog extends DialogFragment {

        private Context mContext;

        public static SelectSubItemDialog newInstance(
                Context context, String itemId, JSONArray items, SizeChart chart) {
            SelectSubItemDialog frag = new SelectSubItemDialog();
            // mContext belongs to this instance and holds the context passed to newInstance.
            frag.mContext = context;
            Bundle args = new Bundle();
            args.putString("itemId", itemId);
            args.putString("list", items.toString());
            // Without a chart the key is left out, and onCreateDialog then treats the size list as
            // empty.
            if (chart != null)
                args.putString("sizeChart", chart.toString());
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String itemId = getArguments().getString("itemId");
            String list = getArguments().getString("list");
            final CharSequence[] mItems;
            JSONArray object;

            // If the list JSON cannot be parsed, no dialog is returned.
            try {
                object = new JSONArray(list);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            SizeChart chart;
            String sizeJson = getArguments().getString("sizeChart");
            List<SizeChartSize> sizes;
            // When the chart is missing or fails to parse, sizes is empty, so no row can get a
            // size label.
            try {
                if (sizeJson != null)
                    chart = new SizeChart(sizeJson);
                else
                    chart = null;
                if (chart != null)
                    sizes = chart.getSizeList();
                else
                    sizes = new ArrayList<>();
            } catch (JSONException e1) {
                e1.printStackTrace();
                sizes = new ArrayList<>();
            }

            // The array has one slot per JSON entry so that index i here equals the 'which' index
            // of a tapped row; skipped sub items leave their slot null.
            mItems = new CharSequence[object.length()];
            for (int i = 0; i < object.length(); i++) {
                SubItem subItem;
                try {
                    subItem = new SubItem(object.getJSONObject(i));
                } catch (JSONException e) {
                    continue;
                }

                String subSize = null;

                //skip if archived
                if (subItem.isArchived())
                    continue;

                //Skip if item is issued or claimed
                if (subItem.getIssuedTo(null) != null)
                    continue;

                //Get String name from sizeId
                for (SizeChartSize s : sizes) {
                    // When several sizes share the id, the last match supplies the name.
                    if (subItem.getSizeId().equals(s.getId()))
                        subSize = s.getName(null);
                }

                //If we found the string, add to the mItmes
                if (subSize != null)
                    mItems[i] =
                            subItem.getBarcode()
                                    + " - Size: " + subSize; //Barcode - Size
            }

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select sub item")
                    .setItems(mItems, new DialogInterface.OnClickListener() {
                        // The cast requires the host activity to be a SelectItemsActivity.
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            String selectedText = mItems[which] != null ? mItems[which].toString() : null;
                            ((SelectItemsActivity) getActivity()).handleSelectSubItemDialog(itemId, which, selectedText);
                        }
                    })
                    .setNeutralButton("Cancel", null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public Spinner getToolbarSpinner() {
        return mToolbarSpinner;
    }

    /**
     * The first call stores whatever list the fragment returns; later calls append to it, and
     * nothing here removes an item picked in two passes. A null result on the first call leaves
     * mSelected null, so the next call tries again from the fragment.
     */
    private void getSelected() {
        if (mSelected == null) { //initial selection
            mSelected = itemListFragment.getSelectedItems();
        } else { //Adding to previous selection
            List<Item> items = itemListFragment.getSelectedItems();
            if (items != null) {
                mSelected.addAll(items);
            }
        }
    }

    /**
     * A null or empty selection still finishes with RESULT_OK and an Intent with no extras from
     * this method. More than 5 picks, for example 6, shows a toast, discards the whole selection
     * and keeps the screen open, so the next Done or category switch starts again from the
     * fragment's current picks.
     */
    private void returnResults() {
        Bundle args = new Bundle();

        if (mSelected != null) {
            if (mSelected.size() > 0) {
                String[] ids = new String[mSelected.size()];
                for (int ii = 0; ii < mSelected.size(); ii++) {
                    ids[ii] = mSelected.get(ii).getCloudId();
                }
                args.putStringArray(RES_ITEMS, ids);
                args.putString(RES_ORIG_LOC, itemListFragment.getSelectedLocation());
            }

            //Maximum selection limit
            if (mSelected.size() > 5) {
                mSelected = null;
                Toast.makeText(mContext, "Please select no more than 5 items at a time.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent data = new Intent();
        data.putExtras(args);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Logging helpers: the message defaults to level 1 with no exception and is passed to
     * Debug.Log with this activity as context.
     */
    private void Log(String message) {
        Log(1, message);
    }

    private void Log(int level, String message) {
        Log(level, message, null);
    }

    private void Log(int level, String message, Exception exception) {
        Debug.Log(mContext, level, message, exception);
    }
}
