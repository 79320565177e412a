/*
 * Creates a new item through a wizard page, or edits an existing one across bottom navigation
 * pages for basic data, sizes, serial sub items, records and configuration. Two Item objects carry
 * the state. mOrigItem is the item as read from the local DOA database. mModItem is the working
 * copy that pages and dialogs change through the listener callbacks, and each change is marked
 * with setUpdated so saveItem only uploads when something differs. Saving, quantity adjustments,
 * sub item adds, returns and record adds run in AsyncTasks that post to the server, keep the
 * result locally when the response status is 605, and on a network error open the enter-offline
 * dialog, whose buttons call back with the bundled response code to retry. Barcodes from the
 * hardware scanner receiver or the camera scan activity go to whichever page or dialog is showing,
 * and reference data for manufacturers, helmets or shoulder pads is downloaded in onCreate when
 * its cached sync time has run out.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.SizeAdapter;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.barcodereader.HoneywellScanner;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.ItemRecord;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.RefinedItem;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SizeChartSize;
import com.telmevio.maroonnova.model.SubData;
import com.telmevio.maroonnova.model.SubDataV2;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.operations.DataOperations;
import com.telmevio.maroonnova.operations.ImageTransferService;
import com.telmevio.maroonnova.operations.ItemOperations;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.fragments.CreateItemWizardFragment;
import com.telmevio.maroonnova.ui.fragments.EditItemBasicFragment;
import com.telmevio.maroonnova.ui.fragments.EditItemConfigFragment;
import com.telmevio.maroonnova.ui.fragments.EditItemRecordsFragment;
import com.telmevio.maroonnova.ui.fragments.EditItemSerialFragment;
import com.telmevio.maroonnova.ui.fragments.EditItemSizeFragment;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every page and dialog. The implemented listener interfaces are how the wizard, basic,
 * size, serial and record fragments and the network and message dialogs report back. Each callback
 * below may run while a different page is current, so it checks currentFragment with instanceof
 * before touching it.
 */
public class EditItemActivity extends BaseActivity
        implements CreateItemWizardFragment.OnNewItemFragmentInteractionListener,
        EditItemBasicFragment.OnBasicFragmentInteractionListener,
        EditItemSizeFragment.OnItemSizeFragmentInteractionListener,
        EditItemSerialFragment.OnItemSerialFragmentInteractionListener,
        EditItemRecordsFragment.OnItemRecordFragmentInteractionListener,
        NetworkRequest.NetworkErrorDialog.OnFragmentListener,
        Util.BasicMessageDialog.OnFragmentListener {
    public static void NEW_ITEM() {}
    public static void SAVE_UPDATE_ITEM() {}
    public static void FRAG_BASIC_DATA() {}
    public void UNIQUE_ITEM() {}
    public static void SIZE_ITEM() {}
    public static void SUB_ITEM() {}
    public static void RETURN_SUB_ITEM() {}
    public void UTILS() {}
    /**
     * Response codes stored under "responseCode" in the bundle handed to the enter-offline dialog.
     * networkDialogPositiveButton, networkDialogNeutralButton and networkDialogNegativeButton read
     * them back to decide which request to repeat, using the other values saved in that bundle.
     */
    public static final int RC_ENTER_OFFLINE_DIALOG_CREATE_ITEM_NO_IDS = 29;
    public static final int RC_ENTER_OFFLINE_DIALOG_CREATE_ITEM = 29;
    public static final int RC_ENTER_OFFLINE_DIALOG_SAVE_ITEM = 30;
    public static final int RC_ENTER_OFFLINE_DIALOG_ADJ_QTY = 31;
    public static final int RC_ENTER_OFFLINE_DIALOG_ADJ_SUB = 32;
    public static final int RC_ENTER_OFFLINE_DIALOG_ADD_RECORD = 33;

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate when the
     * activity is recreated.
     */
    private static final String SAVE_STATE_IS_NEW_ITEM = "is_new_item";
    private static final String SAVE_STATE_FRAG_ID = "frag";
    private static final String SAVE_STATE_ITEM_ID = "item_id";
    private static final String SAVE_STATE_ITEM_CHANGES = "item_changes";
    private static final String SAVE_STATE_TMP_IMAGE = "tmp_image";
    private static final String SAVE_STATE_ITEM_UPDATED = "item_updated";
    private static final String SAVE_STATE_ORIG_IMAGE = "orig_image";

    /**
     * Request code for the camera and storage permission request; onRequestPermissionsResult
     * passes every other code to the base class.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 20;
    /**
     * Request codes for startActivityForResult, each matched by a case in onActivityResult; the
     * CropImage codes are handled there in the default branch instead.
     */
    private static final int RC_BARCODE_SCAN_EDIT_DIALOG = 1;
    private static final int RC_BARCODE_SCAN_ADD_SUB = 3;
    public static final int RC_CROWD_SOURCE_SEARCH = 6;
    private static final int RC_ISSUE_ITEM = 10;
    private static final int RC_RETURN_ITEM = 11;
    public static final int RC_NEW_ITEM_SCAN_BARCODE = 25;

    /**
     * Extra keys read from the launching intent in onCreate; BUNDLE_ITEM_CLOUD_ID is only read
     * when BUNDLE_NEW_ITEM is false.
     */
    public static final String BUNDLE_ITEM_SUB_TYPE = "com.telmevio.marronnova.ItemSubType";
    public static final String BUNDLE_ITEM_CLOUD_ID = "com.telmevio.marronnova.ItemCloudId";
    public static final String BUNDLE_NEW_ITEM = "com.telmevio.marronnova.NewItem";
    public static final String BUNDLE_CURRENT_SPORT = "com.telmevio.marronnova.currentSport";
    public static final String BUNDLE_CURRENT_CATEGORY = "com.telmevio.marronnova.currentCategory";

    private EditItemActivity mContext;
    BottomNavigationView mBottomNavigationView;
    /**
     * Decides whether the first onResume shows the wizard, which message the save dialog shows,
     * and how UpdateItemTask treats its result. It becomes false after the first successful save
     * of a new item.
     */
    private boolean isNewItem;
    /**
     * Timestamp sent with an issue as sync_finish_uid; the receiver registered in issueSubItem
     * ignores sync broadcasts that carry any other UID.
     */
    private long issueUID;
    /**
     * At most one issue receiver is kept here. It is replaced before a new one is registered,
     * unregisters itself after a matching broadcast, and is dropped in onDestroy.
     */
    private BroadcastReceiver mIssueReceiver;

    private String mCurrentSportId;
    private String mCurrentCategoryId;
    /**
     * -1 means no page is attached, so changeFragments adds rather than replaces. Otherwise it
     * holds FRAGMENT_WIZARD or an R.id.page_* navigation id, and it survives recreation through
     * saved state.
     */
    private int currentFragmentId = -1;
    /**
     * Page id for the wizard, passed to changeFragments in the same switch as the navigation ids.
     */
    public final static int FRAGMENT_WIZARD = 1;
    /**
     * 11 selects helmet data and size charts, 12 selects shoulder pad data, and any other value,
     * including the default 0, selects the manufacturer data download.
     */
    private int mItemSubType;

    Menu mMenu;
    int mMenuId;

    /**
     * Working copy edited by the pages. saveItem sends it only when isUpdated is true, and readers
     * fall back to mOrigItem whenever a list on it is empty or a field is unset.
     */
    private Item mModItem;
    /**
     * Baseline for change detection in fragBasicSaveData and fallback source for the pages; issue
     * and return results reload it from the database.
     */
    private Item mOrigItem;
    /**
     * Opened in onCreate and read synchronously by most methods, and also from background threads
     * by the AsyncTasks through their weak reference.
     */
    private DOA db;

    /**
     * The page currently attached to frame_layout; scanner input, activity results and task
     * callbacks dispatch on its class.
     */
    private Fragment currentFragment;
    private View rootView;

    // modal dialogs
    SizeBarcodeDialog mSizeBarcodeDialog;
    /**
     * Kept in fields so the hardware scanner and camera scan results can fill the barcode of the
     * dialog that is open.
     */
    AddItemDialog mAddItemDialog;
    EditSubItemDialog mEditSubItemDialg;

    // helper data
    private String mTmpImageName;

    /**
     * Spinner shown in place of the page by showProgressView while refreshItem runs.
     */
    private ProgressBar progressView;

    // handles barcodes read by a built-in hardware scanner
    private BroadcastReceiver honeywellBarcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The decoded barcode goes to exactly one place, chosen by the current page and by
            // whether a barcode dialog is open.
            String barcode = HoneywellScanner.processData(intent);
            if (currentFragment instanceof CreateItemWizardFragment) {
                CreateItemWizardFragment frag = (CreateItemWizardFragment) currentFragment;
                // Sub type 0 starts the crowd source search with the scanned code; other sub types
                // only fill the wizard's barcode field.
                if (frag.getSubType() == 0) {
                    frag.startCrowdSourceActivity(null, barcode);
                } else {
                    frag.setBarcodeEditText(barcode);
                }
            } else if (currentFragment instanceof EditItemBasicFragment) {
                EditItemBasicFragment frag = (EditItemBasicFragment) currentFragment;
                // On the basic page the scan only replaces the barcode input; nothing reaches the
                // item until fragBasicSaveData runs.
                frag.updateBarcodeInput(barcode);
            } else if (currentFragment instanceof EditItemSizeFragment) {
                EditItemSizeFragment frag = (EditItemSizeFragment) currentFragment;
                // Size matching happens while no size barcode dialog is open; an open one takes
                // the scan instead.
                if (mSizeBarcodeDialog == null || !mSizeBarcodeDialog.isAdded()) {
                    // select the size that uses this barcode
                    List<ItemSize> sizes = mModItem.getSizeList();
                    // The working list stays empty until something edits it, so in that case the
                    // original sizes are searched instead.
                    if (sizes.isEmpty())
                        sizes = mOrigItem.getSizeList();
                    for (ItemSize size : sizes) {
                        if (size.getBarcode().equals(barcode)) {
                            // forceClick selects the matching size as if it had been tapped; only
                            // the first size with that barcode is used.
                            frag.forceClick(size.getId());
                            return;
                        }
                    }
                    // A barcode that matches no size is dropped without a message.
                    return;
                }
                mSizeBarcodeDialog.updateBarcode(barcode);
            } else if (currentFragment instanceof EditItemSerialFragment) {
                // With no add dialog open, a scan either opens the edit dialog for the sub item
                // that has this barcode or, when none has it, opens the add dialog prefilled with
                // it.
                if (mAddItemDialog == null || !mAddItemDialog.isDialogIsOpen()) {
                    // edit the matching sub item or add a new one
                    List<SubItem> subItems = mModItem.getSubItemList();
                    if (subItems.isEmpty())
                        subItems = mOrigItem.getSubItemList();
                    boolean found = false;
                    for (SubItem subItem : subItems) {
                        if (subItem.getBarcode().equals(barcode)) {
                            showEditSubItemDialog(
                                    subItem.getId(),
                                    subItem.getBarcode(),
                                    subItem.getSizeId(),
                                    subItem.getIssuedTo());
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        String sizeChartId = mModItem.getSizeChartId();
                        if (sizeChartId == null)
                            sizeChartId = mOrigItem.getSizeChartId();
                        // The size chart id falls back to the original item, so the add dialog can
                        // list sizes even before any edit.
                        showAddItemDialog(db.getSizeChart(sizeChartId), barcode);
                    }
                    return;
                }
                // An open add dialog takes the scan as its barcode input.
                mAddItemDialog.updateBarcode(barcode);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupUI runs right after super.onCreate, so the views exist before any later step
        // touches them.
        super.onCreate(savedInstanceState);
        mContext = this;
        Log(0, "--onCreate--");
        setupUI();

        // The database stays open for the life of the activity; the background tasks reach it
        // through their weak reference to this activity.
        db = new DOA(mContext);
        db.open();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCurrentSportId     = bundle.getString(BUNDLE_CURRENT_SPORT);
            mCurrentCategoryId  = bundle.getString(BUNDLE_CURRENT_CATEGORY);
            mItemSubType        = bundle.getInt(BUNDLE_ITEM_SUB_TYPE, 0);
            isNewItem           = bundle.getBoolean(BUNDLE_NEW_ITEM, false);
        }
        // Reference data is chosen by sub type and requested before the item is loaded. The
        // download finishes asynchronously unless its cache is still fresh.
        if (mItemSubType == 11) {
            downloadHelmetData(this);
        } else if (mItemSubType == 12) {
            downloadShoulderPadData(this);
        } else {
            downloadManufactureData(this);
        }

        // A recreated activity takes the flag from saved state, which differs from the intent once
        // a new item has been saved.
        if(savedInstanceState != null) {
            isNewItem = savedInstanceState.getBoolean(SAVE_STATE_IS_NEW_ITEM, isNewItem);
        }

        mModItem = new Item();
        // For an existing item, the working copy is seeded with the original's identity fields and
        // then merged with its JSON form, so both start with the same values.
        if (!isNewItem) {
            if (bundle != null)
                mOrigItem = db.getItemById(bundle.getString(BUNDLE_ITEM_CLOUD_ID));

            // A missing id or unknown record leaves a blank Item, so later mOrigItem calls still
            // have an object to work on.
            if (mOrigItem == null) {
                mOrigItem = new Item();
            } else {
                // make a copy
                mModItem.setCloudId(mOrigItem.getCloudId());
                mModItem.setType(mOrigItem.getType());
                mModItem.setSubType(mOrigItem.getSubType());
                mModItem.setStatus(mOrigItem.getStatus());
                mModItem.setSportId(mOrigItem.getSportId());
                mModItem.setColor(mOrigItem.getColor());
                try {
                    mModItem.mergeJson(mOrigItem.toJSON(false));
                } catch (JSONException e) {
                    Debug.warn("Unable to parse json.", e);
                }
            }
        } else {
            mOrigItem = new Item();
        }
        Log(0, "Item: " + mOrigItem.toString());

        // restore state
        if (savedInstanceState != null) {
            // Restores the page id and the unsaved edits; the page itself is attached later, in
            // onResume.
            currentFragmentId   = savedInstanceState.getInt(SAVE_STATE_FRAG_ID);

            String id = savedInstanceState.getString(SAVE_STATE_ITEM_ID, null);
            if (id != null) {
                // The saved id is the working copy's cloud id, so a newly created item is reloaded
                // as the original as well.
                mOrigItem = db.getItemById(id);
            }

            // The string was written from mModItem.toString() in onSaveInstanceState and is merged
            // back into the freshly seeded working copy.
            String itemChanges = savedInstanceState.getString(SAVE_STATE_ITEM_CHANGES, null);
            if (itemChanges != null) {
                try {
                    mModItem.mergeJson(itemChanges);
                } catch (JSONException e) {
                    Log(4, "Unable to parse item changes.", e);
                }
            }

            // The updated flag is stored separately and reapplied here, so saving after recreation
            // still uploads the restored edits.
            if (savedInstanceState.getBoolean(SAVE_STATE_ITEM_UPDATED, false))
                mModItem.setUpdated();

            mTmpImageName = savedInstanceState.getString(SAVE_STATE_TMP_IMAGE, null);
        }
        // Fetches the item by mOrigItem's cloud id and replaces the working copy with the result,
        // unless restored state brought back unsaved edits.
        if (savedInstanceState == null || !mModItem.isUpdated())
            refreshItem();
    }

    /**
     * Shows the spinner instead of the page and navigation; hideProgressView brings the page back,
     * and the navigation only for the types 2, 3 and 4 that changeFragments shows it for.
     */
    private void showProgressView() {
        progressView.setVisibility(View.VISIBLE);
        mBottomNavigationView.setVisibility(View.GONE);
        rootView.setVisibility(View.GONE);
    }

    private void hideProgressView() {
        progressView.setVisibility(View.GONE);
        int type = mModItem.getType();
        mBottomNavigationView.setVisibility(type >= 2 && type <= 4 ? View.VISIBLE : View.GONE);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the item named by mOrigItem's cloud id. On success it replaces the working copy with
     * the result, which discards unsaved edits, and pushes the new data into the current page;
     * mOrigItem is left as it was.
     */
    private void refreshItem() {
        new ItemOperations().fetchItem(this, db, mOrigItem.getCloudId(), new GenericCallback<Item>() {
            @Override
            public void onSuccess(Item obj) {
                // The callback can arrive after the activity has been destroyed, when its views
                // must not be touched.
                if (isDestroyed())
                    return;
                hideProgressView();
                mModItem = obj;
                if (currentFragment instanceof EditItemBasicFragment) {
                    EditItemBasicFragment frag = (EditItemBasicFragment) currentFragment;
                    frag.populateUi(obj);
                } else if (currentFragment instanceof EditItemSizeFragment) {
                    EditItemSizeFragment frag = (EditItemSizeFragment) currentFragment;
                    frag.populateUi(obj.getSizeList(), db.getSizeChart(obj.getSizeChartId()));
                } else if (currentFragment instanceof EditItemConfigFragment) {
                    // only refresh fragment if subData has changed
                    if (!mOrigItem.getSubDataV2().equals(obj.getSubDataV2())) {
                        EditItemConfigFragment frag = (EditItemConfigFragment) currentFragment;
                        frag.refresh(obj);
                    }
                } else if (currentFragment instanceof EditItemSerialFragment) {
                    EditItemSerialFragment frag = (EditItemSerialFragment) currentFragment;
                    frag.populateUi(obj.getSizeChartId(), obj.getSubItemList());
                }
            }

            @Override
            public void onError(String error) {
                if (isDestroyed())
                    return;
                // On failure only the spinner is removed; the working copy keeps its current
                // values.
                hideProgressView();
            }
        });
    }

    /**
     * Must run before anything that uses rootView, progressView or mBottomNavigationView, which is
     * why onCreate calls it first.
     */
    private void setupUI(){
        setContentView(R.layout.activity_edit_item);

        // Setup top toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title starts blank; pages can set one later through setActivityTitle.
        toolbar.setTitle("");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        rootView = findViewById(R.id.frame_layout);
        progressView = findViewById(R.id.item_progress);

        // setup bottom navigation
        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The navigation item ids are the R.id.page_* values that changeFragments switches
                // on.
                changeFragments(item.getItemId());
                return true;
            }
        });

        // Setup notepad
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        LinearLayout notepadLayout = findViewById(R.id.note_pad_drawer);
        // The notepad lives in a drawer of the same DrawerLayout whose drawers onBackPressed
        // closes first.
        Notepad.setupNotepad(drawer, notepadLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log(0, "--onResume--");

        // On first display the page is the wizard for a new item and the basic page otherwise.
        // After that, the last page is rebuilt on each resume, replacing the attached fragment
        // with a new one built from mModItem.
        if (currentFragmentId == -1) {
            if (isNewItem) {
                changeFragments(FRAGMENT_WIZARD);
            } else {
                changeFragments(R.id.page_basic);
            }
        } else {
            changeFragments(currentFragmentId);
        }

        // Keeps the soft keyboard from opening over the page.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        /**
         * Certain Android devices have a built-in barcode scanner
         */
        startScanners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log("--onPause--");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Stopping here pairs with startScanners in onResume, so scans only reach the activity
        // while it is in the foreground.
        stopScanners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log(0, "--onStop--");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending issue receiver so the local broadcast manager no longer holds this
        // activity.
        if (mIssueReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mIssueReceiver);
            mIssueReceiver = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log(0, "--onSaveState--");

        // The saved edits are the working copy's JSON string, which onCreate merges back. The
        // cloud id is saved so the original can be reloaded from the database.
        outState.putInt(SAVE_STATE_FRAG_ID, currentFragmentId);
        outState.putBoolean(SAVE_STATE_IS_NEW_ITEM, isNewItem);
        outState.putBoolean(SAVE_STATE_ITEM_UPDATED, mModItem.isUpdated());

        if (mModItem != null) {
            String id = mModItem.getCloudId();
            if (id != null) {
                outState.putString(SAVE_STATE_ITEM_ID, id);
            }
            outState.putString(SAVE_STATE_ITEM_CHANGES, mModItem.toString());
        }
        if (mTmpImageName != null) {
            outState.putString(SAVE_STATE_TMP_IMAGE, mTmpImageName);
        }

        outState.putInt("curMenu", mMenuId);
    }

    @Override
    public void onBackPressed() {
        Log(0, "--onBackPressed--");

        DrawerLayout drawerParent = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back closes an open drawer first, leaves the wizard without saving, and on any other
        // page saves and finishes. saveItem finishes at once when nothing changed; otherwise, for
        // an existing item, it finishes only after a successful upload.
        if (drawerParent.isDrawerOpen(Gravity.START)) {
            drawerParent.closeDrawer(Gravity.START);
        } else if (drawerParent.isDrawerOpen(Gravity.END)) {
            drawerParent.closeDrawer(Gravity.END);
        } else if (currentFragmentId == FRAGMENT_WIZARD) {
            finish();
        } else {
            saveItem(true, true);
        }
    }



    //<editor-fold desc="Menu default">
    /**
     * Button Action Bar Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_edit_item, menu);
        return true;
    }

    /**
     * Runs again after every page change, because changeFragments calls invalidateOptionsMenu. The
     * wizard shows only Create; every other page shows issue, archive and undo.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if (currentFragmentId == FRAGMENT_WIZARD) {
            toggleMenuItemVis(menu.findItem(R.id.action_issue), false);
            toggleMenuItemVis(menu.findItem(R.id.action_return), false);
            toggleMenuItemVis(menu.findItem(R.id.action_archive), false);
            toggleMenuItemVis(menu.findItem(R.id.action_undo), false);
            toggleMenuItemVis(menu.findItem(R.id.action_create), true);
        } else {
            toggleMenuItemVis(menu.findItem(R.id.action_issue), true);
            toggleMenuItemVis(menu.findItem(R.id.action_return), false);
            toggleMenuItemVis(menu.findItem(R.id.action_archive), true);
            toggleMenuItemVis(menu.findItem(R.id.action_undo), true);
            toggleMenuItemVis(menu.findItem(R.id.action_create), false);

            // mMenu is non-null once onCreateOptionsMenu has run.
            if (mModItem != null && mMenu != null) {
                // Only type 4 items switch between Issue and Return by location. Location 1 or 6
                // shows Issue; 2, 3 or 4 shows Return; 5 shows neither; any other location keeps
                // Issue visible and Return hidden.
                if (mModItem.getType() == 4) {
                    switch (mModItem.getLocation()) {
                        case 1:
                        case 6:
                            toggleMenuItemVis(menu.findItem(R.id.action_return), false);
                            toggleMenuItemVis(menu.findItem(R.id.action_issue), true);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            toggleMenuItemVis(menu.findItem(R.id.action_issue), false);
                            toggleMenuItemVis(menu.findItem(R.id.action_return), true);
                            break;
                        case 5:
                            toggleMenuItemVis(menu.findItem(R.id.action_return), false);
                            toggleMenuItemVis(menu.findItem(R.id.action_issue), false);
                            break;
                    }
                } else {
                    toggleMenuItemVis(menu.findItem(R.id.action_return), false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_archive:
                // Toggles the archive status and saves; for an existing item this also closes the
                // activity on success.
                toggleArchiveItem();
                return true;
            case R.id.action_refresh:
                // The spinner hides the page until refreshItem's callback runs.
                showProgressView();
                refreshItem();
                return true;
            case R.id.action_issue:
                // Issue and return need the server, so offline mode stops here with a toast.
                if (NetworkRequest.isOfflineMode(mContext)) {
                    Toast.makeText(mContext, "Unable to issue/return in offline mode.",
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent iIssue = new Intent(mContext, IssueItemActivity.class);
                Bundle bIssue = new Bundle();
                // The item goes to the issue screen as a single serialized BundledItem in a string
                // array. This activity finishes right after, without saving pending edits.
                IssueItemActivity.BundledItem qItem = new IssueItemActivity.BundledItem();
                qItem.setItemId(mModItem.getCloudId());
                bIssue.putStringArray("com.telmevio.maroonnova.Items", new String[]{qItem.toString()});
                iIssue.putExtras(bIssue);
                startActivity(iIssue);
                finish();
                return true;
            case R.id.action_return:
                if (NetworkRequest.isOfflineMode(mContext)) {
                    Toast.makeText(mContext, "Unable to issue/return in offline mode.",
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent iReturn = new Intent(mContext, ReturnItemActivity.class);
                Bundle bReturn = new Bundle();
                ReturnItemActivity.BundledItem rItem = new ReturnItemActivity.BundledItem();
                rItem.setItemId(mModItem.getCloudId());
                bReturn.putStringArray("com.telmevio.maroonnova.Items", new String[]{rItem.toString()});
                iReturn.putExtras(bReturn);
                startActivity(iReturn);
                finish();
                return true;
            case R.id.action_undo:
                // Leaves without calling saveItem, so unsaved edits are lost.
                finish();
                return true;
            case R.id.action_create:
                if (currentFragment instanceof CreateItemWizardFragment) {
                    CreateItemWizardFragment frag = (CreateItemWizardFragment) currentFragment;
                    // The wizard does its own saving; the activity only forwards the menu click.
                    frag.saveNewItem();
                }
                return true;

            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Log("saveItem: home");
                // Up behaves like back, but without the drawer checks.
                if (currentFragmentId == FRAGMENT_WIZARD) {
                    finish();
                } else {
                    saveItem(true, true);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    /**
     * Activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log(0, "--onActivityResult--");
        Log(0, "requestCode: " + requestCode);
        Bundle bundle;
        // Results are matched by request code. Anything not matched below goes to the CropImage
        // handling or to the current page.
        switch (requestCode) {
            // The barcode checks run in order: nothing scanned, barcode owned by a user, barcode
            // owned by an item, then an unknown barcode. Only the first unknown one is used; for
            // example, a scan whose only result is an unknown code X puts X into the size barcode
            // dialog.
            case RC_BARCODE_SCAN_EDIT_DIALOG:
                Log("RC_BARCODE_SCAN_EDIT_DIALOG");
                if (resultCode == Activity.RESULT_OK && data != null) {
                    //get bundle of results
                    bundle = data.getExtras();
                    if (bundle != null) {
                        String[] allBarcodes = bundle.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                        String[] userIds = bundle.getStringArray("com.telmevio.barcode.USER_IDS");
                        List<BarcodeCaptureActivity.ScannedItem> scannedItems = BarcodeCaptureActivity.getItemResult(bundle);
                        String[] unknownBarcodes = bundle.getStringArray("com.telmevio.barcode.UNKNOWN_BARCODES");
                        if (allBarcodes == null || allBarcodes.length == 0) {
                            Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                        } else if (userIds != null && userIds.length > 0) {
                            Toast.makeText(mContext, "That barcode is already used by another user.", Toast.LENGTH_SHORT).show();
                        } else if (scannedItems.size() > 0) {
                            Toast.makeText(mContext, "That barcode is already used by another item.", Toast.LENGTH_SHORT).show();
                        } else if (unknownBarcodes != null && unknownBarcodes.length > 0) {
                            mSizeBarcodeDialog.updateBarcode(unknownBarcodes[0]);
                        } else {
                            Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // Same checks as the size case, but a free barcode goes to the add sub item dialog.
            case RC_BARCODE_SCAN_ADD_SUB:
                Log("RC_BARCODE_SCAN_ADD_SUB");
                if (resultCode == Activity.RESULT_OK && data != null) {
                    //get bundle of results
                    bundle = data.getExtras();
                    if (bundle != null) {
                        String[] allBarcodes = bundle.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                        String[] userIds = bundle.getStringArray("com.telmevio.barcode.USER_IDS");
                        List<BarcodeCaptureActivity.ScannedItem> scannedItems = BarcodeCaptureActivity.getItemResult(bundle);
                        String[] unknownBarcodes = bundle.getStringArray("com.telmevio.barcode.UNKNOWN_BARCODES");
                        if (allBarcodes == null || allBarcodes.length == 0) {
                            Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                        } else if (userIds != null && userIds.length > 0) {
                            Toast.makeText(mContext, "That barcode is already used by another user.", Toast.LENGTH_SHORT).show();
                        } else if (scannedItems.size() > 0) {
                            Toast.makeText(mContext, "That barcode is already used by another item.", Toast.LENGTH_SHORT).show();
                        } else if (unknownBarcodes != null && unknownBarcodes.length > 0) {
                            mAddItemDialog.updateBarcode(unknownBarcodes[0]);
                        } else {
                            Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;

            case RC_ISSUE_ITEM:
            case RC_RETURN_ITEM:
                // reload the original item after an issue or return
                mOrigItem = db.getItemById(mOrigItem.getCloudId());
                break;
            case RC_CROWD_SOURCE_SEARCH:
                Log("RC_CROWD_SOURCE_SEARCH");
                // Removing the wizard first resets currentFragmentId to -1, so changeFragments
                // below adds a new wizard built from the updated working copy.
                removeFragment();
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String jString = data.getStringExtra("result");

                        Log(0, "Result: " + jString);
                        try {
                            RefinedItem item = new RefinedItem(jString);
                            // fillFromRefinedItem replaces mModItem with a new item built from the
                            // search result.
                            fillFromRefinedItem(item);
                        } catch (JSONException e) {
                            Log(4, "Unable to parse result as refined item.", e);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled search can still return the model and barcode typed into it;
                    // non-empty values are kept on the working copy.
                    if (data != null) {
                        String model = data.getStringExtra("com.atech.MODEL");
                        String barcode = data.getStringExtra("com.atech.BARCODE");

                        if (model != null && !model.isEmpty()) mModItem.setModel(model);
                        if (barcode != null && !barcode.isEmpty()) mModItem.setBarcode(barcode);
                    }
                }
                changeFragments(FRAGMENT_WIZARD);
                break;

            case RC_NEW_ITEM_SCAN_BARCODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle bResult = data.getExtras();
                        if (bResult != null) {
                            String[] barcodesArray = bResult.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                            if (barcodesArray == null || barcodesArray.length <= 0)
                                break;

                            String barcode = barcodesArray[0];
                            if (barcode == null || barcode.isEmpty())
                                break;

                            // Only types 1 and 4 keep a single barcode, matching the barcode
                            // handling in fragBasicSaveData. For other types, or an empty scan,
                            // the result is dropped.
                            if(mModItem.getType() != 1 && mModItem.getType() != 4)
                                break;

                            mModItem.setBarcode(barcode);
                        }
                    }
                }
                break;

            default:
                // The image picker result starts the crop step, and the crop result updates the
                // item image. Crop errors are logged whatever the result code.
                if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE
                        || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                    if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                        if (resultCode == Activity.RESULT_OK) {
                            Uri imageUri = CropImage.getPickImageResultUri(mContext, data);
                            cropImage(imageUri);
                        }
                    } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                        CropImage.ActivityResult result = CropImage.getActivityResult(data);
                        if (resultCode == Activity.RESULT_OK) {
                            handleCropImageResponse(result);
                        }
                        if (result != null) {
                            Exception err = result.getError();
                            if (err != null) {
                                Debug.Log(mContext, 4, "Unable to crop", err);
                            }
                        }
                    }
                } else {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Fragment Logic
     */
    private void changeFragments(int pageId) {
        /*
         * Switches out the fragments
         * Also hides/shows the navigation tabs.
         */
        Log("--changeFragments--");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (mModItem == null) return;

        Fragment fragment = null;
        switch (pageId){
            case FRAGMENT_WIZARD:
                // For helmet and shoulder pad sub types, the size chart and category are preset
                // from the first size chart and category of the current sport whose lowercased
                // name starts with that word. With no match, the item keeps its chart and the
                // category from the intent.
                if (mItemSubType == 11) {
                    // find sizeChart slug called hemlet
                    List<SizeChart> sizeCharts = db.getAllSizeCharts(mCurrentSportId);
                    for (SizeChart sc : sizeCharts) {
                        if (sc.getName().toLowerCase().startsWith("helmet")) {
                            mModItem.setSizeChartId(sc.getCloudId());
                            break;
                        }
                    }
                    // find catgory slug called helmet
                    List<Category> categorys = db.getAllCategorys(mCurrentSportId);
                    for (Category c : categorys) {
                        if (c.getName().toLowerCase().startsWith("helmet")) {
                            mCurrentCategoryId = c.getCloudId();
                            break;
                        }
                    }
                } else if (mItemSubType == 12) {
                    // find sizeChart slug called shoulder pad
                    List<SizeChart> sizeCharts = db.getAllSizeCharts(mCurrentSportId);
                    for (SizeChart sc : sizeCharts) {
                        if (sc.getName().toLowerCase().startsWith("shoulder pad")) {
                            mModItem.setSizeChartId(sc.getCloudId());
                            break;
                        }
                    }
                    // find catgory slug called shoulder pad
                    List<Category> categorys = db.getAllCategorys(mCurrentSportId);
                    for (Category c : categorys) {
                        if (c.getName().toLowerCase().startsWith("shoulder pad")) {
                            mCurrentCategoryId = c.getCloudId();
                            break;
                        }
                    }
                }
                // The wizard is built from the working copy together with the preset sport,
                // category and sub type.
                fragment = CreateItemWizardFragment.newInstance(mCurrentSportId, mCurrentCategoryId,
                        mItemSubType, mModItem);
                break;

            case R.id.page_basic:
                // fix empty fields
                String[] barcodes = mModItem.getBarcodes();
                
                // Each value prefers the working copy and falls back to the original. For example,
                // getCost(-1) gives -1 when the working copy has no cost, so an original cost of
                // 1200 is shown; a category missing from both becomes "none".
                String barcode = "";
                if (barcodes != null && barcodes.length > 0) {
                    barcode = barcodes[0];
                } else {
                    barcodes = mOrigItem.getBarcodes();
                    if (barcodes != null && barcodes.length > 0)
                        barcode = barcodes[0];
                }
                
                String imageName = mModItem.getImageName(null);
                if (imageName == null) {
                    imageName = mOrigItem.getImageName(null);
                }

                String name = mModItem.getDisplayName();
                if (name.isEmpty()) {
                    name = mOrigItem.getDisplayName();
                }

                String categoryId = mModItem.getCategoryId("");
                if (categoryId.isEmpty()) {
                    categoryId = mOrigItem.getCategoryId("none");
                }

                String unit = mModItem.getUnit();
                if (unit == null) {
                    unit = mOrigItem.getUnit();
                }

                int cost = mModItem.getCost(-1);
                if (cost == -1) {
                    cost = mOrigItem.getCost(-1);
                }

                String manuName = mModItem.getManufacturer();
                if (manuName == null) {
                    manuName = mOrigItem.getManufacturer();
                }

                String model = mModItem.getDisplayModel();
                if (model.isEmpty()) {
                    model = mOrigItem.getDisplayModel();
                }
                
                // Quantity, color, issued-to, location, locations, type and sub type are read from
                // the working copy only, with no fallback.
                fragment = EditItemBasicFragment.newInstance(
                        mModItem.getCloudId(),
                        mModItem.getType(),
                        imageName, name,
                        mModItem.getSportId(), categoryId,
                        unit, mModItem.getMainQty(), cost, barcode,
                        manuName, model,
                        mModItem.getColor(), mModItem.getIssuedTo(),
                        mModItem.getLocation(),
                        mModItem.getSubType(), mModItem.getLocations());
                break;

            case R.id.page_config:
                fragment = EditItemConfigFragment.newInstance(mModItem);
                break;

            case R.id.page_item_record:
                fragment = EditItemRecordsFragment.newInstance(mModItem.getCloudId());
                break;

            case R.id.page_sizes:
                // An empty size list or a null chart id on the working copy means nothing was
                // edited, so the original's values are used.
                List<ItemSize> sizes = mModItem.getSizeList();
                if (sizes.isEmpty())
                    sizes = mOrigItem.getSizeList();

                String sizeChartId = mModItem.getSizeChartId();
                if (sizeChartId == null)
                    sizeChartId = mOrigItem.getSizeChartId();

                fragment = EditItemSizeFragment.newInstance(sizes, db.getSizeChart(sizeChartId));
                break;

            case R.id.page_serial_items:
                String sizeChartIdSub = mModItem.getSizeChartId();
                if (sizeChartIdSub == null)
                    sizeChartIdSub = mOrigItem.getSizeChartId();

                List<SubItem> subItems = mModItem.getSubItemList();
                if (subItems.isEmpty())
                    subItems = mOrigItem.getSubItemList();

                fragment = EditItemSerialFragment.newInstance(sizeChartIdSub, subItems);
                break;
        }

        // Tabs per type: 2 hides serial items and records; 3 hides sizes and records; 4 hides
        // sizes and serial items, and shows config when its sub type is above 10; any other type
        // hides the whole bar. Only the config tab is ever made visible here; the others keep the
        // visibility they already have.
        switch (mModItem.getType()) {
            case 2:
                mBottomNavigationView.setVisibility(View.VISIBLE);
                toggleBottomNavigationIcon(R.id.page_serial_items, false);
                toggleBottomNavigationIcon(R.id.page_item_record, false);
                break;
            case 4:
                mBottomNavigationView.setVisibility(View.VISIBLE);
                toggleBottomNavigationIcon(R.id.page_sizes, false);
                toggleBottomNavigationIcon(R.id.page_serial_items, false);
                if (mModItem.getSubType() > 10) {
                    toggleBottomNavigationIcon(R.id.page_config, true);
                }
                break;
            case 3:
                mBottomNavigationView.setVisibility(View.VISIBLE);
                toggleBottomNavigationIcon(R.id.page_sizes, false);
                toggleBottomNavigationIcon(R.id.page_item_record, false);
                break;
            default:
                mBottomNavigationView.setVisibility(View.GONE);
                break;
        }

        // currentFragmentId is -1 only before the first page and after removeFragment, when there
        // is nothing in frame_layout to replace.
        if (currentFragmentId >= 0) {
            // replace
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, fragment);
            transaction.commit();
        } else {
            // add
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.add(R.id.frame_layout, fragment);
            transaction.commit();
        }
        // Recorded after the commit so scanner input and task results reach the new page.
        currentFragmentId = pageId;
        currentFragment = fragment;

        if (pageId != FRAGMENT_WIZARD)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Reruns onPrepareOptionsMenu so the menu follows the wizard or edit state and the item's
        // location.
        invalidateOptionsMenu();
    }

    /**
     * Detaches the current page and resets the id to -1, so the next changeFragments adds instead
     * of replacing.
     */
    private void removeFragment() {
        if (currentFragment == null)
            return;
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.remove(currentFragment);
        transaction.commit();
        currentFragmentId = -1;
        currentFragment = null;
    }

    /**
     * Helper Functions
     */
    private void toggleArchiveItem() {
        if (mModItem.isArchived()) {
            mModItem.setStatus(2);
        } else {
            mModItem.setStatus(3);
        }
        mModItem.setUpdated();
        saveItem(true, true);
    }



    /**
     * Item Save Functions
     */
    public void saveItem(boolean showProgressDialog, boolean finish) {
        Debug.verbose("saveItem");
        if (currentFragment instanceof CreateItemWizardFragment) {
            // data refreshed with change listeners
            CreateItemWizardFragment frag = (CreateItemWizardFragment) currentFragment;
            frag.refreshData();
        } else if (currentFragment instanceof EditItemBasicFragment) {
            EditItemBasicFragment frag = (EditItemBasicFragment) currentFragment;
            frag.refreshData();
        }

        // With no changes and finish false, the method simply returns and the activity stays open.
        if (!mModItem.isUpdated()) {
            if (finish) {
                finish();
            }
            return;
        }

        // create id when offline
        if (mModItem.getCloudId() == null && NetworkRequest.isOfflineMode(mContext)) {
            // The id comes from a pool held by NetworkRequest. An empty pool ends the save with a
            // dialog whose OK closes the activity through basicDialogPositiveButton.
            String cloudId = NetworkRequest.getOfflineItemCloudId(mContext);
            if (cloudId != null) {
                mModItem.setCloudId(cloudId);
            } else {
                Bundle b = new Bundle();
                b.putInt("responseCode", CreateItemWizardFragment.RC_EMPTY_ITEM_ID_LIST);
                Util.showBasicMessageDialog(mContext, "Offline Mode", "Unable to create new item." +
                        " Please sync before creating more items.", b);
                return;
            }
        }

        // Only mModItem is sent; UpdateItemTask decides what happens to the activity from
        // isNewItem and finish.
        new UpdateItemTask(this, showProgressDialog, finish).execute(mModItem);
    }

    /**
     * Network dialog responses
     */
    @Override
    public void networkDialogPositiveButton(Bundle responseBundle) {
        // Repeats the failed request with the values the task stored in the bundle. For ADJ_QTY,
        // sizeId is null unless the item type was 2, because AdjustQtyTask only stores it for that
        // type.
        final int responseCode = responseBundle.getInt("responseCode");
        switch (responseCode) {
            case RC_ENTER_OFFLINE_DIALOG_SAVE_ITEM:
                saveItem(true, true);
                break;
            case RC_ENTER_OFFLINE_DIALOG_CREATE_ITEM:
                saveItem(true, false);
                break;
            case RC_ENTER_OFFLINE_DIALOG_ADJ_QTY:
                adjustQtyTransaction(
                        responseBundle.getInt("itemType"),
                        responseBundle.getInt("curQty"),
                        responseBundle.getInt("newQty"),
                        responseBundle.getString("sizeId"),
                        responseBundle.getString("comments")
                );
                break;
            case RC_ENTER_OFFLINE_DIALOG_ADJ_SUB:
                String subId = responseBundle.getString("subId");
                String barcode = responseBundle.getString("barcode");
                String sizeId = responseBundle.getString("sizeId");
                String sizeName = responseBundle.getString("sizeName");
                addSubItem(subId, barcode, sizeId, sizeName);
                break;
            case RC_ENTER_OFFLINE_DIALOG_ADD_RECORD:
                addItemRecord(
                        responseBundle.getLong("date"),
                        responseBundle.getInt("type"),
                        responseBundle.getString("comments")
                );
                break;
        }
    }

    @Override
    public void networkDialogNeutralButton(Bundle responseBundle) {
        // The neutral button repeats the same requests as the positive one.
        final int responseCode = responseBundle.getInt("responseCode");
        switch (responseCode) {
            case RC_ENTER_OFFLINE_DIALOG_SAVE_ITEM:
                saveItem(true, true);
                break;
            case RC_ENTER_OFFLINE_DIALOG_CREATE_ITEM:
                saveItem(true, false);
                break;
            case RC_ENTER_OFFLINE_DIALOG_ADJ_QTY:
                adjustQtyTransaction(
                        responseBundle.getInt("itemType"),
                        responseBundle.getInt("curQty"),
                        responseBundle.getInt("newQty"),
                        responseBundle.getString("sizeId"),
                        responseBundle.getString("comments")
                );
                break;
            case RC_ENTER_OFFLINE_DIALOG_ADJ_SUB:
                String subId = responseBundle.getString("subId");
                String barcode = responseBundle.getString("barcode");
                String sizeId = responseBundle.getString("sizeId");
                String sizeName = responseBundle.getString("sizeName");
                addSubItem(subId, barcode, sizeId, sizeName);
                break;
            case RC_ENTER_OFFLINE_DIALOG_ADD_RECORD:
                addItemRecord(
                        responseBundle.getLong("date"),
                        responseBundle.getInt("type"),
                        responseBundle.getString("comments")
                );
                break;
        }
    }

    @Override
    public void networkDialogNegativeButton(Bundle responseBundle) {
        final int responseCode = responseBundle.getInt("responseCode");
        // Declining a failed save or create closes the activity without saving; other failed
        // requests are just dropped.
        switch (responseCode) {
            case RC_ENTER_OFFLINE_DIALOG_SAVE_ITEM:
            case RC_ENTER_OFFLINE_DIALOG_CREATE_ITEM:
                finish();
                break;
        }
    }

    @Override
    public void basicDialogPositiveButton(Bundle responseBundle) {
        // Only the message about the empty offline id pool closes the activity.
        if (responseBundle.getInt("responseCode") == CreateItemWizardFragment.RC_EMPTY_ITEM_ID_LIST) {
            finish();
        }
    }

    /**
     * Item interaction interfaces
     */
    @Override
    public void fragCreateSaveItem() {
        // Saves without finishing; for a new item, UpdateItemTask then moves to the basic page on
        // success.
        saveItem(true, false);
    }

    /**
     * Update native lists and current item to save changes
     * @param item
     */
    @Override
    public void fragCreateUpdateItem(Item item) {
        // Copies the wizard's fields onto the working copy and marks it updated, so the next
        // saveItem sends it.
        Log(0, "--onNewItemFragmentInteraction--");

        if (item == null) return;

        try {
            mModItem.setStatus(          item.getStatus());
            mModItem.setType(            item.getType());
            mModItem.setSubType(         item.getSubType());
            mModItem.setSportId(         item.getSportId());
            String chartId = item.getSizeChartId();
            // An empty or "none" chart id from the wizard keeps the chart already set, for example
            // the helmet chart preset in changeFragments.
            if (chartId != null && !chartId.isEmpty() && !chartId.equals("none")) {
                mModItem.setSizeChartId(chartId);
            }

            // The barcode and sub data are only copied when present, so a wizard without them
            // leaves the earlier values.
            String bar = item.getBarcode(null);
            if (bar != null)
                mModItem.setBarcode(bar);

            SubData subData = item.getSubData();
            if (subData != null)
                mModItem.mergeSubData(subData);

            mModItem.setModel(           item.getDisplayModel());
            mModItem.setManufacturer(    item.getManufacturer());
            mModItem.setName(            item.getDisplayName());
            mModItem.setCategoryId(      item.getCategoryId(null));
            mModItem.setUnit(            item.getUnit());
        } catch (Exception e) {
            // A failure while copying is logged and the remaining fields are skipped, but the
            // sizes below are still copied and the item is still marked updated.
            Log(4, "Unable to save.", e);
        }

        JSONArray sizeArray = item.getSizeArray();
        // The size array replaces the sizes only when it has entries.
        if (sizeArray != null && sizeArray.length() > 0)
            mModItem.setSizeArray(sizeArray, true);

        mModItem.setUpdated();
    }

    /**
     * Basic Data
     */
    @Override
    public void fragBasicAdjustSingleQty(int curQty) {
        // Type 1 means a single quantity with no size, so no size id or name is passed.
        showAdjQtyDialog(1, curQty, null, null);
    }

    @Override
    public void showAdjQtyDialog(int itemType, int curQty, String sizeId, String sizeName) {
        if (sizeId != null && !sizeId.isEmpty() && (sizeName == null || sizeName.isEmpty())) {
            String sizeChartId = mModItem.getSizeChartId();
            if (sizeChartId == null)
                sizeChartId = mOrigItem.getSizeChartId();
            sizeName = db.getSizeName(sizeChartId, sizeId);
        }
        AdjQtyDialog dialog = AdjQtyDialog.newInstance(itemType, curQty, sizeId, sizeName);
        dialog.show(getSupportFragmentManager(), "AdjQtyDialog");
    }

    /**
     * Arguments go to AdjustQtyTask in the order its doInBackground reads them. The sport is taken
     * from the current sport setting, and null comments are sent as empty text.
     */
    private void adjustQtyTransaction(int itemType, int curQty, int newQty, String sizeId, String comments) {
        if (comments == null)
            comments = "";
        String sportId = Util.getCurrentSport(mContext);
        new AdjustQtyTask(this, true).execute(
                sportId,
                mModItem.getCloudId(),
                String.valueOf(itemType),
                sizeId,
                String.valueOf(curQty),
                String.valueOf(newQty),
                comments);
    }

    @Override
    public void fragBasicSaveData(String name, String categoryId, String unit, int cost, String barcode, String manuName, String model, String color, Item.Locations locations) {
        Log(0, "--fragBasicSaveData--");

        if (!mOrigItem.getDisplayModel().equals(model)) {
            Log("model changed");
            mModItem.setModel(model);
            mModItem.setUpdated();
        }

        if (!mOrigItem.getDisplayName().equals(name)) {
            // Type 4 items keep their name here even when the page reports a new one.
            if (mOrigItem.getType() != 4) {
                Log("name changed: " + name);
                mModItem.setName(name);
                mModItem.setUpdated();
            }
        }

        if (!mOrigItem.getCategoryId("none").equals(categoryId)) {
            Log("categoryId changed");
            mModItem.setCategoryId(categoryId);
            mModItem.setUpdated();
        }

        // A null unit means the page sent none, so the unit is left unchanged.
        if (unit != null) {
            if (!mOrigItem.getUnit("").equals(unit)) {
                Log("unit changed");
                mModItem.setUnit(unit);
                mModItem.setUpdated();
            }
        }

        // -1 is the value getCost returns here for no cost, so a page cost of -1 against an unset
        // original counts as no change.
        if (mOrigItem.getCost(-1) != cost) {
            Log("cost changed");
            mModItem.setCost(cost);
            mModItem.setUpdated();
        }

        if (!mOrigItem.getManufacturer("").equals(manuName)) {
            Log("manufacturer changed");
            mModItem.setManufacturer(manuName);
            mModItem.setUpdated();
        }

        if (!mOrigItem.getColor().equals(color)) {
            Log("color changed");
            mModItem.setColor(color);
            mModItem.setUpdated();
        }

        if (!mOrigItem.getLocations().equals(locations)) {
            Log("locations changed");
            mModItem.setLocations(locations);
            mModItem.setUpdated();
        }

        int type = mModItem.getType();
        // A working copy without a type, such as type 0, uses the original's type.
        if (type <= 0)
            type = mOrigItem.getType();
        switch (type) {
            // Only types 1 and 4 carry a single barcode. It is compared with the original's first
            // barcode, or with empty text when the original has none.
            case 1:
            case 4:
                String[] barcodes = mOrigItem.getBarcodes();
                String origBarcode = "";
                if (barcodes != null && barcodes.length > 0)
                    origBarcode = barcodes[0];
                if (!origBarcode.equals(barcode)) {
                    Log("barcode changed");
                    mModItem.setBarcode(barcode);
                    mModItem.setUpdated();
                }
                break;
        }
    }

    /**
     * Config page edits replace the sub data on the working copy as a whole.
     */
    public void onConfigUpdated(SubDataV2 newData) {
        mModItem.setSubDataV2(newData);
        mModItem.setUpdated();
    }

    /**
     * Basic Fragment image handlers
     */
    public void takePicture() {
        // Images are uploaded right after cropping, so the change is blocked in offline mode.
        if (NetworkRequest.isOfflineMode(mContext)) {
            Toast.makeText(mContext, "Unable to change image in offline mode.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A new file name is generated on every call, including the retry after permissions are
        // granted. cropImage writes to it and handleCropImageResponse stores it on the item.
        mTmpImageName = Util.generateImageFileName(mModItem.getCloudId());

        int cameraPerm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        int storagePerm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera and storage must both be granted before the picker opens; otherwise
        // onRequestPermissionsResult calls this method again once both are granted.
        if (cameraPerm == PackageManager.PERMISSION_GRANTED
                && storagePerm == PackageManager.PERMISSION_GRANTED) {
            CropImage.startPickImageActivity(this);
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Needs the file name from takePicture. The crop is square, at most 500 by 500 pixels fitted
     * inside, and saved into that file; the result returns through onActivityResult with the crop
     * request code.
     */
    public void cropImage(Uri imageUri) {
        Log(0, "--cropImage--");
        if (mTmpImageName == null) {
            Log(4, "No tmp image found.");
            return;
        }
        try {
            Uri tmpImgUri = Uri.fromFile(ImageHelper.getImageFile(mContext, mTmpImageName));
            CropImage.activity(imageUri)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setOutputUri(tmpImgUri)
                    .setCropMenuCropButtonTitle("Save")
                    .start(this);
        } catch (Exception e) {
            Log(4, "File not created! " + e.getMessage());
        }
    }

    private void handleCropImageResponse(CropImage.ActivityResult result) {
        // Skips when there is no temporary name or it equals the original's image name. Otherwise
        // the working copy takes the new name and the current time as image date, and is marked
        // updated before the upload starts.
        if (mTmpImageName == null || mOrigItem.getImageName("").equals(mTmpImageName))
            return;

        Log("image changed: " + mTmpImageName);
        mModItem.setImageName(mTmpImageName);
        mModItem.setImageDate(System.currentTimeMillis());
        mModItem.setUpdated();

        ImageTransferService.handleActionUpload(mContext, mTmpImageName, new ImageTransferService.ImageTransferCallback() {
            @Override
            public void onSuccess() {
                // The basic page shows the new image only after the upload succeeds, and only if
                // it is still the current page.
                if (currentFragment instanceof EditItemBasicFragment) {
                    ((EditItemBasicFragment) currentFragment).setImage(mModItem.getImageName());
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * Size Sub Dialog
     */
    @Override
    public void showSizeAlertQtyDialog(String sizeId, String name, int currentAlertQty) {
        // Same size name lookup as showAdjQtyDialog; the dialog answers through updateSizeItem
        // with only the alert quantity set.
        if (sizeId != null && !sizeId.isEmpty() && (name == null || name.isEmpty())) {
            String sizeChartId = mModItem.getSizeChartId();
            if (sizeChartId == null)
                sizeChartId = mOrigItem.getSizeChartId();
            name = db.getSizeName(sizeChartId, sizeId);
        }
        SizeAlertQtyDialog dialog = SizeAlertQtyDialog.newInstance(sizeId, name, currentAlertQty);
        dialog.show(getSupportFragmentManager(), "EditSizeDialog");
    }

    @Override
    public void showSizeBarcodeDialog(String sizeId, String name, String currentBarcode) {
        if (sizeId != null && !sizeId.isEmpty() && (name == null || name.isEmpty())) {
            String sizeChartId = mModItem.getSizeChartId();
            if (sizeChartId == null)
                sizeChartId = mOrigItem.getSizeChartId();
            name = db.getSizeName(sizeChartId, sizeId);
        }
        // The dialog is kept in a field so the hardware scanner and the camera scan result can put
        // a barcode into it.
        mSizeBarcodeDialog = SizeBarcodeDialog.newInstance(sizeId, name, currentBarcode);
        mSizeBarcodeDialog.show(getSupportFragmentManager(), "EditSizeDialog");
    }

    /**
     * Scan barcode when editing item size
     * Result handled in onActivityResult
     */
    private void scanBarcodeForEditDialog() {
        // Asks the scan activity for one barcode. The result comes back as
        // RC_BARCODE_SCAN_EDIT_DIALOG and is checked for reuse before it reaches the dialog.
        Intent data = new Intent(mContext, BarcodeCaptureActivity.class);
        Bundle bHelper = new Bundle();
        bHelper.putInt(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
        data.putExtras(bHelper);

        startActivityForResult(data, RC_BARCODE_SCAN_EDIT_DIALOG);
    }

    @Override
    public void updateSizeItem(String sizeId, String barcode, Integer alertQty) {
        Log(0, "--updateSize--");

        List<ItemSize> sizes = mModItem.getSizeList();
        if (sizes.isEmpty()) {
            sizes = mOrigItem.getSizeList();
        }
        boolean update = false;
        for (int i = 0; i < sizes.size(); i++) {
            ItemSize s = sizes.get(i);
            if (s.getId().equals(sizeId)) {
                if (barcode != null)
                    s.setBarcode(barcode);
                if (alertQty != null) {
                    if (alertQty < 0) {
                        s.remove("alrQty");
                    } else {
                        s.setAlertQty(alertQty);
                    }
                }
                // The changed entry is written back at the same index; no other entries move.
                sizes.set(i, s);
                update = true;
                break;
            }
        }
        if (!update) {
            ItemSize newSize = new ItemSize();
            newSize.setId(sizeId);
            // A new size only takes a non-empty barcode, while an existing size takes any non-null
            // barcode, including empty text.
            if (barcode != null && !barcode.isEmpty())
                newSize.setBarcode(barcode);
            if (alertQty != null) {
                if (alertQty < 0) {
                    newSize.remove("alrQty");
                } else {
                    newSize.setAlertQty(alertQty);
                }
            }
            sizes.add(newSize);
        }
        // The whole list is written back and the item marked updated; the size page is then
        // redrawn from the same list.
        mModItem.setSizeList(sizes, false);
        mModItem.setUpdated();

        if (currentFragment instanceof EditItemSizeFragment) {
            EditItemSizeFragment frag = (EditItemSizeFragment) currentFragment;
            frag.updateSizeData(sizes);
        }
    }

    /**
     * Serial Fragment
     */
    @Override
    public void onItemSerialFragmentInteraction(View item, SubItem subItem) {
        Log(0, "Clicked: " + subItem.toString());
        // The edit dialog leads to issue or return, which need the server.
        if (NetworkRequest.isOfflineMode(mContext)) {
            Toast.makeText(mContext, "Unable to issue/return in offline mode.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        showEditSubItemDialog(
                subItem.getId(),
                subItem.getBarcode(),
                subItem.getSizeId(),
                subItem.getIssuedTo());
    }

    public void showAddItemDialog(SizeChart sizeChart, String barcode) {
        // Uses the framework fragment manager because AddItemDialog extends the framework
        // DialogFragment, unlike the other dialogs here except the date picker.
        mAddItemDialog = AddItemDialog.newInstance(sizeChart, barcode);
        mAddItemDialog.show(getFragmentManager(), "AddItemDialog");
    }

    private void addSubItemScanBarcode() {
        Intent data = new Intent(mContext, BarcodeCaptureActivity.class);
        Bundle bHelper = new Bundle();
        bHelper.putInt(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
        data.putExtras(bHelper);

        // The result arrives as RC_BARCODE_SCAN_ADD_SUB and goes into the open add dialog.
        startActivityForResult(data, RC_BARCODE_SCAN_ADD_SUB);
    }

    /**
     * Rejects a barcode already used by a sub item of this item, then resolves the size name and
     * adds the sub item with no sub id.
     */
    private void handleAddDialogResult(String barcode, String sizeId) {

        // check for dupes
        for (SubItem subItem : mModItem.getSubItemList().isEmpty()
                ? mOrigItem.getSubItemList() : mModItem.getSubItemList()) {
            if (subItem.getBarcode().equals(barcode)) {
                Toast.makeText(mContext, "ID/Barcode already in use.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String sizeChartId = mModItem.getSizeChartId();
        if (sizeChartId == null)
            sizeChartId = mOrigItem.getSizeChartId();
        String sizeName = db.getSizeName(sizeChartId, sizeId);

        addSubItem(null, barcode, sizeId, sizeName);
    }

    private void addSubItem(String subId, String barcode, String sizeId, String sizeName) {
        // Parameters follow the index order documented on AddSubItemTask.doInBackground; comments
        // are always null from here.
        new AddSubItemTask(this).execute(
                mModItem.getSportId(),
                mModItem.getCloudId(),
                subId,
                barcode,
                sizeId,
                sizeName,
                null);
    }
    
    /**
     * Resolves the size name and the issued user's full name for display. An unknown user leaves
     * the name null, and the dialog then offers Issue.
     */
    public void showEditSubItemDialog(String subId, String subBarcode, String sizeId, String issuedToId) {
        String itemId = mModItem.getCloudId();
        String sizeChartId = mModItem.getSizeChartId();
        if (sizeChartId == null)
            sizeChartId = mOrigItem.getSizeChartId();
        String sizeName = db.getSizeName(sizeChartId, sizeId);
        User issuedTo = db.getUserById(issuedToId);
        String issuedToName = null;
        if (issuedTo != null) {
            issuedToName = issuedTo.getFullName();
        }

        mEditSubItemDialg = EditSubItemDialog.newInstance(itemId, sizeId, sizeName, subId, subBarcode, issuedToId, issuedToName);
        mEditSubItemDialg.show(getSupportFragmentManager(), "EditSubItemDialog");
    }

    /**
     * Starts the issue screen for one sub item and waits for the sync broadcast that carries the
     * same UID. It then reloads the item's sub items from the database and rebuilds the current
     * page.
     */
    private void issueSubItem(String itemId, String subId) {
        if (mEditSubItemDialg != null) {
            mEditSubItemDialg.dismiss();
        }

        Intent data = new Intent(mContext, IssueItemActivity.class);
        Bundle bIssue = new Bundle();
        IssueItemActivity.BundledItem qItem = new IssueItemActivity.BundledItem();
        qItem.setItemId(itemId);
        qItem.setSubId(subId);
        bIssue.putStringArray("com.telmevio.maroonnova.Items", new String[]{qItem.toString()});
        // The timestamp links this issue to its sync broadcast.
        issueUID = System.currentTimeMillis();
        bIssue.putLong("sync_finish_uid", issueUID);
        data.putExtras(bIssue);
        startActivity(data);

        // A pending receiver from an earlier issue is replaced, so at most one is registered.
        if (mIssueReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mIssueReceiver);
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mIssueReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Debug.Log(context, "--onReceive--");
                        try {
                            Bundle bundle = intent.getExtras();
                            if (bundle == null) {
                                return;
                            }
                            // Broadcasts for other sync runs are ignored, and the receiver stays
                            // registered.
                            if (issueUID != bundle.getLong("com.telmevio.syncService.UID")) {
                                return;
                            }
                            if (bundle.containsKey("com.telmevio.syncService.RESPONSE")
                                    && bundle.containsKey("com.telmevio.syncService.RESPONSE")) {
                                // The item is reloaded by the original's local database id, and
                                // only its sub item list replaces the working copy's.
                                Item item = db.getItem(mOrigItem.getDbId());
                                mModItem.setSubItemList(item.getSubItemList());
                                changeFragments(currentFragmentId);
                            }
                            // The receiver unregisters itself after its matching broadcast,
                            // whether or not it carried a response.
                            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
                        } catch (Exception e) {
                            Log(4, "LocalBroadcastManager", e);
                        }
                    }
                },
                new IntentFilter("com.telmevio.syncService.RESPONSE_BROADCAST_EVENT")
        );
    }

    /**
     * A sub item is returned as quantity 1 with no size, location or comments, and the request is
     * committed rather than sent as a dry run.
     */
    private void returnSubItem(String userId, String itemId, String subId) {
        commitReturnItem(
                mModItem.getSportId(),
                userId,
                itemId,
                1,
                null,
                subId,
                null,
                null);
    }

    /**
     * Same request as commitReturnItem, but sent as a dry run.
     */
    public void testReturnItem(
            String sportId,
            String userId,
            String itemId,
            int qty,
            String sizeId,
            String subId,
            String location,
            String comments) {
        ReturnItemTask task = new ReturnItemTask(
                this,
                sportId,
                userId,
                itemId,
                qty,
                sizeId,
                subId,
                location,
                comments,
                true);
        task.execute();
    }

    public void commitReturnItem(
            String sportId,
            String userId,
            String itemId,
            int qty,
            String sizeId,
            String subId,
            String location,
            String comments) {
        ReturnItemTask task = new ReturnItemTask(
                this,
                sportId,
                userId,
                itemId,
                qty,
                sizeId,
                subId,
                location,
                comments,
                false);
        task.execute();
    }

    /**
     * The return counts as failed when there is no transferTransaction or when any entry's err is
     * not 1; for example, entries with err values 1 and 0 fail as a whole. On success, a sync for
     * the returned user and item ids starts with a fresh UID, and the page is rebuilt when its
     * broadcast arrives.
     */
    private void handleReturnItemResponse(JSONObject result) {
        Log(0, "Result: " + result.toString());
        JSONObject transData = result.optJSONObject("transferTransaction");
        final JSONObject user = result.optJSONObject("user");
        result.optBoolean("dryRun", false);

        boolean error = transData == null;
        List<String> itemIds = new ArrayList<>();
        JSONArray transItems = transData == null ? null : transData.optJSONArray("items");
        if (transItems != null) {
            for (int i = 0; i < transItems.length(); i++) {
                JSONObject transItem = transItems.optJSONObject(i);
                if (transItem != null) {
                    itemIds.add(transItem.optString("itemId"));
                    if (transItem.optInt("err") != 1) {
                        error = true;
                    }
                }
            }
        }
        if (error) {
            Toast.makeText(mContext, "Unable to return item.", Toast.LENGTH_SHORT).show();
        } else {
            String[] users = new String[1];
            users[0] = user.optString("_cloudId");
            String[] items = new String[itemIds.size()];
            for (int i = 0; i < itemIds.size(); i++) {
                items[i] = itemIds.get(i);
            }
            // This local UID is what the receiver below compares against; the issueUID field is
            // not involved.
            final long issueUID = System.currentTimeMillis();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Debug.Log(context, "--onReceive--");
                            try {
                                Bundle bundle = intent.getExtras();
                                if (bundle == null) {
                                    return;
                                }
                                if (issueUID != bundle.getLong("com.telmevio.syncService.UID")) {
                                    return;
                                }
                                if (bundle.containsKey("com.telmevio.syncService.RESPONSE")
                                        && bundle.containsKey("com.telmevio.syncService.RESPONSE")) {
                                    Item item = db.getItem(mOrigItem.getDbId());
                                    mModItem.setSubItemList(item.getSubItemList());
                                    changeFragments(currentFragmentId);
                                }
                                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
                            } catch (Exception e) {
                                Log(4, "LocalBroadcastManager", e);
                            }
                        }
                    },
                    new IntentFilter("com.telmevio.syncService.RESPONSE_BROADCAST_EVENT")
            );
            SyncService.startSync(mContext, users, items, issueUID);
        }
        // The edit dialog is closed whether the return succeeded or not.
        mEditSubItemDialg.dismiss();
    }

    /**
     * Records Fragment
     */
    @Override
    public void onItemRecordFragmentInteraction(View item, ItemRecord itemRecord) {
        // Record taps are only logged.
        Log(0, "Clicked record: " + itemRecord.getCloudId());
    }

    public void showDatePickerDialog() {
        // The picked date reaches handleDatePickerResult through DatePickerDialog.onDateSet.
        android.app.DialogFragment dialog = new DatePickerDialog();
        dialog.show(getFragmentManager(), "EditItemDialog");
    }

    public void handleDatePickerResult(int year, int month, int dayOfMonth) {
        // The month comes from the framework date picker and is zero-based, so March arrives as 2;
        // it is passed on unchanged.
        if (currentFragment instanceof EditItemRecordsFragment) {
            EditItemRecordsFragment frag = (EditItemRecordsFragment) currentFragment;
            frag.handleDatePickerResponse(year, month, dayOfMonth);
        }
    }

    public void addItemRecord(long timestamp, int type, String comments) {
        // The timestamp and type are sent as strings, in the order AddRecordTask.doInBackground
        // reads them.
        AddRecordTask task = new AddRecordTask(this, true);
        task.execute(
                mModItem.getCloudId(),
                String.valueOf(timestamp),
                String.valueOf(type),
                comments);
    }

    /**
     * Posts the addItemRecord action for one item. It returns the record to add to the records
     * page, or null when nothing should change.
     */
    private static class AddRecordTask extends AsyncTask<String, String, ItemRecord> {
        private ProgressDialog progBar;
        private WeakReference<EditItemActivity> weakReferenceContext;
        /**
         * Checked in onProgressUpdate before the dialog is shown.
         */
        private boolean mShowDialog;

        private AddRecordTask(EditItemActivity context, boolean showProgress) {
            weakReferenceContext = new WeakReference<>(context);
            mShowDialog = showProgress;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is only built here; it is shown the first time progress is published.
            setupProgBar();
        }

        /**
         * doInBackground
         * @param params 0: itemId
         *               1: timstamp
         *               2: type
         *               3: comments
         */
        @Override
        protected ItemRecord doInBackground(String... params) {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return null;
            }

            JSONObject request = new JSONObject();
            try {
                request.put("itemId",       params[0]);
                request.put("date",         params[1]);
                request.put("type",         params[2]);
                request.put("comments",     params[3]);
            } catch (JSONException e) {
                Debug.warn("Add record: Unable to create request.");
            }
            HttpRequest req = new HttpRequest();
            req.setUrl(Consts.hostAddress(context) + "/api/item");
            req.setMethod(1);
            req.setAction("addItemRecord");
            req.setRequestData(request);
            req.setCacheable(true);
            req.setTimeout(10000);

            HttpResponse response = NetworkRequest.makeRequest(context, req);
            Debug.Log("Adjust qty response: " + response.toString());

            // For status 605 a local record is built from the request: the item id is stored as
            // its cloud id, and unparsable numbers become 0.
            if (response.getStatus() == 605) {
                // offline mode
                ItemRecord record = new ItemRecord();
                record.setCloudId(params[0]);
                record.setCreatedDate(Util.parseLong(params[1], 0));
                record.setType(Util.parseInt(params[2], 0));
                record.setComments(params[3]);
                return record;
            } else if (response.isNetworkError()) {
                // unable to connect to server
                Bundle b = new Bundle();
                // The bundle keeps the request so the enter-offline dialog can repeat it through
                // addItemRecord.
                b.putInt("responseCode", RC_ENTER_OFFLINE_DIALOG_ADD_RECORD);
                b.putBoolean("showNutButton", true);
                b.putLong("date", Util.parseLong(params[1], 0));
                b.putInt("type", Util.parseInt(params[2], 0));
                b.putString("comments", params[3]);
                NetworkRequest.showEnterOfflineModeDialog(context, b);
                return null;
            } else if (response.getStatus() == 200) {
                JSONObject jResp = response.getServerResponse();
                if (jResp == null)
                    return null;

                try {
                    // A response without itemRecord returns null, and a record with an empty cloud
                    // id is also dropped.
                    JSONObject jRecord = jResp.getJSONObject("itemRecord");
                    try {
                        ItemRecord newRecord = new ItemRecord(jRecord);
                        if (!newRecord.getCloudId().isEmpty())
                            return newRecord;
                    } catch (JSONException e) {
                        Debug.error("Add record: Item JSON parse error", e);
                    }
                } catch (JSONException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Showing is skipped when the task was created without a dialog.
            if (progBar == null || !mShowDialog)
                return;
            progBar.setMessage(values[0]);
            if (!progBar.isShowing()) {
                progBar.show();
            }
        }

        @Override
        protected void onCancelled(ItemRecord result) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // dialog has to be dismissed here too.
            super.onCancelled(result);
            if (progBar != null)
                progBar.dismiss();
        }

        @Override
        protected void onPostExecute(ItemRecord result) {
            if (progBar != null)
                progBar.dismiss();
            // Nothing is added when the activity is gone or the request produced no record.
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            } else if (result == null) {
                return;
            }
            if (context.currentFragment instanceof EditItemRecordsFragment) {
                EditItemRecordsFragment frag = (EditItemRecordsFragment) context.currentFragment;
                frag.addRecordToList(result);
            }
        }

        /**
         * The Cancel button cancels the dialog. The cancel listener, reached from that button or
         * from back because the dialog is cancelable, cancels the task with interruption.
         */
        private void setupProgBar() {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }

            progBar = new ProgressDialog(context);
            progBar.setMessage("Please Wait...");
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    progBar.cancel();
                }
            });
            progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelTask();
                }
            });
        }

        private void cancelTask() {
            cancel(true);
        }
    }

    /**
     * Download Data
     */
    private void downloadManufactureData(final EditItemActivity context) {
        Log("--downloadManufactureData--");
        /*
         * download manufacture data vai rest api
         * then populate the item view
         */
        long lastUpdateDate = Util.getSavePref(context)
                .getLong("manufactureDataLastSync", 0);
        if (System.currentTimeMillis() > lastUpdateDate + Consts.manufactureDataCacheAge) {
            // THREAD_POOL_EXECUTOR lets the download run beside the other tasks, which execute()
            // runs one at a time on the serial executor.
            new downloadManufactureDataTask(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onDownloadManufactureDataComplete();
        }
    }

    /**
     * Holds the activity weakly so a slow download does not keep it alive; the activity's context
     * is used inside doInBackground.
     */
    public static class downloadManufactureDataTask extends AsyncTask<Void, Integer, HttpResponse> {
        private WeakReference<EditItemActivity> weakReferenceContext;

        private downloadManufactureDataTask(EditItemActivity context) {
            weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                return DataOperations.downloadManufactureData(context.mContext);
            }
            return null;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                // only record time when success response is received
                if (response.getStatus() == 200) {
                    Util.getSavePref(context.mContext).edit()
                            .putLong("manufactureDataLastSync", System.currentTimeMillis())
                            .apply();
                }
                // The wizard's manufacturer autocomplete is refreshed after every finished
                // download, successful or not.
                context.onDownloadManufactureDataComplete();
            }
        }
    }

    /**
     * Only the wizard uses the downloaded data, so the completion has no effect on other pages.
     */
    private void onDownloadManufactureDataComplete() {
        if (currentFragment instanceof CreateItemWizardFragment) {
            CreateItemWizardFragment wizFrag = (CreateItemWizardFragment) currentFragment;
            wizFrag.initManuAutoComplete();
        }
    }

    /**
     * Same cache check as the manufacturer data, with its own preference key and cache age.
     */
    private void downloadHelmetData(final EditItemActivity context) {
        Log("--downloadHelmetData--");
        /*
         * download helmet data vai rest api
         * then populate the item view
         */
        long lastUpdateDate = Util.getSavePref(context)
                .getLong("helmetDataLastSync", 0);
        if (System.currentTimeMillis() > lastUpdateDate + Consts.helmetDataCacheAge) {
            new downloadHelmetDataTask(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onDownloadHelmetDataComplete();
        }
    }

    /**
     * Helmet variant of downloadManufactureDataTask; it also passes the database to the download.
     */
    public static class downloadHelmetDataTask extends AsyncTask<Void, Integer, HttpResponse> {
        private WeakReference<EditItemActivity> weakReferenceContext;

        private downloadHelmetDataTask(EditItemActivity context) {
            weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                return DataOperations.downloadHelmetData(context.mContext, context.db);
            }
            return null;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                // only record time when success response is received
                if (response.getStatus() == 200) {
                    Util.getSavePref(context.mContext).edit()
                            .putLong("helmetDataLastSync", System.currentTimeMillis())
                            .apply();
                }
                context.onDownloadHelmetDataComplete();
            }
        }
    }

    /**
     * Like the other completion handlers, refreshes the wizard's manufacturer autocomplete.
     */
    private void onDownloadHelmetDataComplete() {
        if (currentFragment instanceof CreateItemWizardFragment) {
            CreateItemWizardFragment wizFrag = (CreateItemWizardFragment) currentFragment;
            wizFrag.initManuAutoComplete();
        }
    }

    /**
     * Shoulder pad variant of the same cache check and download.
     */
    private void downloadShoulderPadData(final EditItemActivity context) {
        Log("--downloadShoulderPadData--");
        /*
         * download shoulder pad data vai rest api
         * then populate the item view
         */
        long lastUpdateDate = Util.getSavePref(context)
                .getLong("shoulderPadDataLastSync", 0);
        if (System.currentTimeMillis() > lastUpdateDate + Consts.shoulderPadDataCacheAge) {
            new downloadShoulderPadDataTask(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onDownloadShoulderPadDataComplete();
        }
    }

    /**
     * Shoulder pad variant of downloadHelmetDataTask.
     */
    public static class downloadShoulderPadDataTask extends AsyncTask<Void, Integer, HttpResponse> {
        private WeakReference<EditItemActivity> weakReferenceContext;

        private downloadShoulderPadDataTask(EditItemActivity context) {
            weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                return DataOperations.downloadShoulderPadData(context.mContext, context.db);
            }
            return null;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                // only record time when success response is received
                if (response.getStatus() == 200) {
                    Util.getSavePref(context.mContext).edit()
                            .putLong("shoulderPadDataLastSync", System.currentTimeMillis())
                            .apply();
                }
                context.onDownloadShoulderPadDataComplete();
            }
        }
    }

    /**
     * Same wizard refresh as the other completion handlers.
     */
    private void onDownloadShoulderPadDataComplete() {
        if (currentFragment instanceof CreateItemWizardFragment) {
            CreateItemWizardFragment wizFrag = (CreateItemWizardFragment) currentFragment;
            wizFrag.initManuAutoComplete();
        }
    }

    /**
     * Populate modItem with downloaded data object
     * @param newItem
     */
    private void fillFromRefinedItem(RefinedItem newItem) {
        mModItem = new Item();
        try {
            mModItem.setCrowdSourced(true);
            mModItem.setStatus(2);
            mModItem.setType(newItem.getType());
            mModItem.setModel(newItem.getDisplayModel());
            String manu = newItem.getDisplayManufacture();
            if (!manu.isEmpty())
                mModItem.setManufacturer(manu);
            mModItem.setName(newItem.getName());
            mModItem.setUPC(newItem.getUPC());
            mModItem.setBarcodes(newItem.getBarcodes());
            mModItem.setUnit(newItem.getUnit());
            mModItem.setCost(newItem.getCost());
        } catch (Exception e) {
            // A failure while copying is logged and the later fields are left unset, but the size
            // chart and sizes below are still processed.
            Debug.error("fillCrowdSource:", e);
        }
        // Types 2 and 3 use size charts. The result's chart is matched by cloud id first, among
        // the charts for the "uni" id and the current sport.
        if (newItem.getType() == 2 || newItem.getType() == 3) {
            String[] sportIds = {"uni", Util.getCurrentSport(mContext)};
            String matchingChartId = null;
            List<SizeChart> charts = db.getAllSizeCharts(sportIds, sportIds, null);
            for (SizeChart chart : charts) {
                if (chart.getCloudId().equals(newItem.getSizeChartId())) {
                    matchingChartId = chart.getCloudId();
                    break;
                }
            }
            // The label on the if lets break chartLoop leave the name search at the first chart
            // whose lowercased name equals the result's chart name.
            chartLoop:
            if (matchingChartId == null) {
                // find sizeChart by name
                String sizeChartName = newItem.getSizeChartName();
                if (sizeChartName != null && !sizeChartName.isEmpty()) {
                    sizeChartName = sizeChartName.toLowerCase();
                    for (SizeChart chart : charts) {
                        if (chart.getName().toLowerCase().equals(sizeChartName)) {
                            matchingChartId = chart.getCloudId();
                            break chartLoop;
                        }
                    }
                }
            }
            // With no match, the item is left without a size chart.
            if (matchingChartId != null && !matchingChartId.isEmpty()) {
                mModItem.setSizeChartId(matchingChartId);
            }
        }

        JSONArray sizeArray = newItem.getSizeArray();
        // Sizes are only set when the result has any.
        if (sizeArray != null && sizeArray.length() > 0)
            mModItem.setSizeArray(sizeArray, false);
    }

    /**
     * Dynamic Permissions
     */

    private void requestCameraPermission() {
        // Requests camera and storage directly unless both permissions need a rationale. Only then
        // does a persistent snackbar explain why, and its OK button makes the request.
        Log(3, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // shouldShowRequestPermissionRationale is false on the first request and after the user
        // chose not to be asked again, so both cases go straight to the system request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final EditItemActivity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(rootView, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are logged and passed to the base class.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log(3, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Every requested permission must be granted before takePicture runs again.
        boolean allGranted = grantResults.length != 0;
        // allGranted starts false for an empty result array, so an interrupted request counts as
        // denied; any single denial also clears it.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        }
        if (allGranted) {
            Log( "Camera permission granted - initialize the camera source");
            Toast.makeText(mContext, "Camera is ready.", Toast.LENGTH_SHORT).show();
            // Restarts the picture flow, which now passes the permission check.
            takePicture();
            return;
        }

        Log(3, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
        Toast.makeText(mContext, "Can't open camera without permission.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Utils
     */
    public void setActivityTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * findItem returns null for ids missing from the inflated menu, so null is skipped.
     */
    private void toggleMenuItemVis(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Changes only the tab with this id; an id not in the menu changes nothing.
     */
    private void toggleBottomNavigationIcon(int itemId, boolean visible) {
        Menu menu = mBottomNavigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == itemId) {
                item.setVisible(visible);
            }
        }
    }

    public void HARDWARE_SCANNERS() {}

    private void startScanners() {
        // The same receiver instance is passed to stopScanners, so start and stop stay paired
        // through onResume and onPause.
        HoneywellScanner.startScanner(this, honeywellBarcodeDataReceiver);
    }

    private void stopScanners() {
        HoneywellScanner.stopScanner(this, honeywellBarcodeDataReceiver);
    }

    /**
     * Default log level is 1; the other overloads pass the level and an optional exception to
     * Debug.
     */
    private void Log(String msg) {
        Log(1, msg);
    }

    private void Log(int level, String msg) {
        Log(level, msg, null);
    }

    private void Log(int level, String msg, Exception e) {
        Debug.Log(mContext, level, msg, e);
    }

    /**
     * Dialogs
     */
    public static class DatePickerDialog extends android.app.DialogFragment
            implements android.app.DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new android.app.DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            ((EditItemActivity) getActivity()).handleDatePickerResult(year, month, day);
        }
    }

    /**
     * Add sub item dialog with a barcode field, a camera scan button and, when a size chart was
     * given, a spinner of its non-archived sizes. Add hands the barcode and chosen size id to
     * handleAddDialogResult.
     */
    public static class AddItemDialog extends android.app.DialogFragment {
        /**
         * Set in onCreateDialog and cleared in onDismiss. The scanner receiver reads it to decide
         * whether a scan fills this dialog or opens a new one.
         */
        boolean dialogIsOpen = false;
        EditText barcodeEt;

        public static AddItemDialog newInstance(SizeChart sizeChart, String barcode) {
            AddItemDialog frag = new AddItemDialog();
            Bundle args = new Bundle();
            if (sizeChart != null) {
                // The chart travels as its JSON string and is parsed back in onCreateDialog; an
                // unparsable string leaves the dialog without sizes.
                args.putString("sizeChart", sizeChart.toString());
            }
            if (barcode != null) {
                args.putString("barcode", barcode);
            }
            frag.setArguments(args);
            return frag;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialogIsOpen = true;
            SizeChart sizeChart = null;
            String jString = getArguments().getString("sizeChart", null);
            String barcode = getArguments().getString("barcode", "");
            if (jString != null) {
                try {
                    sizeChart = new SizeChart(jString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_item_add_sub_item, null);

            barcodeEt = view.findViewById(R.id.barcode_input);
            Button getBarcodeBtn = view.findViewById(R.id.barcode_button);
            getBarcodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditItemActivity) getActivity()).addSubItemScanBarcode();
                }
            });
            barcodeEt.setText(barcode);

            TextView sizeSpinnerLabel = view.findViewById(R.id.size_label);
            final Spinner sizesSpinner = view.findViewById(R.id.size_spinner);

            if (sizeChart != null) {
                List<SizeChartSize> sizes = new ArrayList<>();
                try {
                    // Archived sizes are left out of the spinner.
                    for (SizeChartSize scs : sizeChart.getSizeList()) {
                        if (!scs.isArchived())
                            sizes.add(scs);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                SizeAdapter tileAdapter = new SizeAdapter(
                        getActivity().getApplicationContext(),
                        android.R.layout.simple_spinner_item,
                        android.R.layout.simple_spinner_dropdown_item,
                        sizes);
                sizesSpinner.setAdapter(tileAdapter);
                sizeSpinnerLabel.setVisibility(View.VISIBLE);
                sizesSpinner.setVisibility(View.VISIBLE);
            } else {
                sizeSpinnerLabel.setVisibility(View.GONE);
                sizesSpinner.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);
            final SizeChart finalSizeChart = sizeChart;
            builder.setView(view)
                    .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String barcode = barcodeEt.getText().toString();
                            // An empty barcode shows a toast and sends nothing.
                            if (barcode.isEmpty()) {
                                Toast.makeText(getActivity(), "Must have unique ID number." +
                                        " Try a barcode or serial number.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Without a size chart the size id is null; with one, the spinner
                            // selection is used, or null when nothing is selected.
                            if (finalSizeChart == null) {
                                sendResult(barcode, null);
                            } else {
                                SizeChartSize selectedSize = (SizeChartSize) sizesSpinner.getSelectedItem();
                                sendResult(barcode, selectedSize != null ? selectedSize.getId() : null);
                            }
                            dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                        }
                    });

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            dialogIsOpen = false;
        }

        /**
         * Send the new sub item info back to the activity
         */
        private void sendResult(String barcode, String sizeId) {
            EditItemActivity context = (EditItemActivity) getActivity();
            context.handleAddDialogResult(barcode, sizeId);
        }

        /**
         * Used by the scanner receiver and the scan result; barcodeEt exists once onCreateDialog
         * has run.
         */
        public void updateBarcode(String barcode) {
            barcodeEt.setText(barcode);
            barcodeEt.invalidate();
        }

        public boolean isDialogIsOpen() {
            return dialogIsOpen;
        }
    }

    /**
     * Shows one sub item's barcode, size and issue state. Its single button issues the sub item,
     * or returns it from the user it is issued to.
     */
    public static class EditSubItemDialog extends DialogFragment {

        public static EditSubItemDialog newInstance(
                String itemId,
                String sizeId, String sizeName,
                String subId, String barcode,
                String issuedToId, String issuedToName) {
            EditSubItemDialog frag = new EditSubItemDialog();
            Bundle args = new Bundle();
            args.putString("itemId", itemId);
            args.putString("sizeId", sizeId);
            args.putString("sizeName", sizeName);
            args.putString("subId", subId);
            args.putString("subBarcode", barcode);
            if (issuedToId != null)
                args.putString("issuedToId", issuedToId);
            if (issuedToName != null)
                args.putString("issuedToName", issuedToName);
            frag.setArguments(args);
            return frag;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.PrimaryDialog);
            Bundle bundle = getArguments();
            if (activity != null && bundle != null) {
                final String itemId = bundle.getString("itemId");
                bundle.getString("sizeId");
                String sizeName = bundle.getString("sizeName");
                final String subId = bundle.getString("subId");
                String barcode = bundle.getString("subBarcode");
                final String issuedToId = bundle.getString("issuedToId");
                String issuedToName = bundle.getString("issuedToName");
                View view = activity.getLayoutInflater().inflate(
                        R.layout.dialog_item_edit_sub_item, null);
                TextView barcodeTv = view.findViewById(R.id.id_barcode);
                barcodeTv.setText(barcode);
                TextView sizeNameTv = view.findViewById(R.id.size_name);
                // A missing size name shows "No Size".
                if (sizeName != null && !sizeName.isEmpty()) {
                    sizeNameTv.setText("Size: " + sizeName);
                } else {
                    sizeNameTv.setText("Size: No Size");
                }
                TextView issuedToTv = view.findViewById(R.id.issued_textview);
                final Button issueBtn = view.findViewById(R.id.issue_button);
                // Return is offered only when a user name was resolved. The button tag carries the
                // user id, and an empty tag means Issue.
                if (issuedToName != null && !issuedToName.isEmpty()) {
                    issuedToTv.setText(issuedToName);
                    issueBtn.setText("Return");
                    issueBtn.setTag(issuedToId);
                } else {
                    issuedToTv.setText("Not Issued");
                    issueBtn.setText("Issue");
                    issueBtn.setTag("");
                }
                issueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String issuedToId = (String) view.getTag();
                        if (issuedToId != null && !issuedToId.isEmpty()) {
                            ((EditItemActivity) activity).returnSubItem(issuedToId, itemId, subId);
                        } else {
                            ((EditItemActivity) activity).issueSubItem(itemId, subId);
                        }
                    }
                });
                builder.setView(view)
                        .setPositiveButton("Close", null);
            }
            return builder.create();
        }
    }

    /**
     * Quantity adjust dialog, prefilled with the current quantity; Adjust sends the typed value
     * through adjustQtyTransaction.
     */
    public static class AdjQtyDialog extends DialogFragment {
        public static AdjQtyDialog newInstance(int itemType, int curQty, String sizeId, String sizeName) {
            AdjQtyDialog frag = new AdjQtyDialog();
            Bundle args = new Bundle();
            args.putInt("itemType", itemType);
            args.putInt("curQty", curQty);
            if (sizeId != null)
                args.putString("sizeId", sizeId);
            if (sizeName != null)
                args.putString("sizeName", sizeName);
            frag.setArguments(args);
            return frag;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity tmpActivity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(tmpActivity,
                    R.style.PrimaryDialog);
            Bundle bundle = getArguments();
            if (tmpActivity != null && bundle != null) {
                final Activity activity = tmpActivity;
                final int itemType = bundle.getInt("itemType");
                final int curQty = bundle.getInt("curQty");
                // An absent size id or name reads as empty text, and an empty name hides the size
                // label.
                final String sizeId = bundle.getString("sizeId", "");
                String sizeName = bundle.getString("sizeName", "");
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_item_adj_qty, null);
                TextView sizeNameTv = view.findViewById(R.id.size_name);
                if (sizeName.isEmpty()) {
                    sizeNameTv.setVisibility(View.GONE);
                } else {
                    sizeNameTv.setText("Size: " + sizeName);
                }
                final EditText qtyEt = view.findViewById(R.id.qty_input);
                final EditText commentET = view.findViewById(R.id.comment_input);
                qtyEt.setText(String.valueOf(curQty));
                // Any touch on the quantity field clears it, so the prefilled value is replaced
                // rather than edited; returning false lets the field handle the touch as usual.
                qtyEt.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        ((EditText) view).setText("");
                        return false;
                    }
                });
                builder.setView(view)
                        .setPositiveButton("Adjust", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Text that is not a number, including an empty field, is sent as
                                // a new quantity of 0.
                                int newQty = Util.parseInt(qtyEt.getText().toString(), 0);
                                ((EditItemActivity) activity).adjustQtyTransaction(
                                        itemType,
                                        curQty,
                                        newQty,
                                        sizeId,
                                        commentET.getText().toString());
                                dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                            }
                        });
            }
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }

    /**
     * Posts the adjust action for the whole item or for one size, then applies the new quantity to
     * the stored item. The fields keep the parsed request for onPostExecute.
     */
    private static class AdjustQtyTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialog progBar;
        private WeakReference<EditItemActivity> weakReferenceContext;
        private boolean mShowDialg;

        String itemId;
        int itemType;
        String sizeId;
        int curQty;
        int newQty;

        private AdjustQtyTask(EditItemActivity context, boolean showProgressDialog) {
            weakReferenceContext = new WeakReference<>(context);
            mShowDialg = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            // Without a dialog, setProgBarMessage does nothing because progBar stays null.
            if (mShowDialg) {
                setupProgBar();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return null;
            }

            String sportId      = params[0];
            itemId              = params[1];
            itemType            = Util.parseInt(params[2], 0);
            sizeId              = params[3];
            curQty              = Util.parseInt(params[4], 0);
            newQty              = Util.parseInt(params[5], 0);
            String comments     = params[6];
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Progress 1 shows the dialog with "Adjusting Quantity...".
            publishProgress(1);

            JSONObject req = new JSONObject();
            try {
                req.put("sportId",       sportId);
                req.put("itemId",       itemId);
                // Only sized items (type 2) send a size id.
                if (itemType == 2)
                    req.put("sizeId",   sizeId);
                req.put("curQty",       curQty);
                req.put("newQty",       newQty);
                req.put("comments",     comments);
            } catch (JSONException e) {
                Debug.warn("Adjust qty: Unable to add request data.", e);
            }
            HttpRequest request = new HttpRequest();
            request.setUrl(Consts.hostAddress(context) + "/api/transfer");
            request.setMethod(1);
            request.setAction("adjust");
            request.setRequestData(req);
            request.setCacheable(true);
            request.setTimeout(10000);

            HttpResponse response = NetworkRequest.makeRequest(context, request);
            Debug.Log("Adjust qty response: " + response.toString());

            // Statuses 605 and 200 both fall through to the local update below. A network error
            // offers a retry through the enter-offline dialog, and any other status changes
            // nothing.
            if (response.getStatus() == 605) {
                Debug.Log("In offline mode");
            } else if (response.isNetworkError()) {
                Bundle b = new Bundle();
                b.putInt("responseCode", RC_ENTER_OFFLINE_DIALOG_ADJ_QTY);
                b.putBoolean("showNutButton", true);
                b.putInt("itemType", itemType);
                b.putInt("curQty", curQty);
                b.putInt("newQty", newQty);
                if (itemType == 2) {
                    b.putString("sizeId", sizeId);
                }
                b.putString("comments", comments);
                NetworkRequest.showEnterOfflineModeDialog(context, b);
                return null;
            } else if (response.getStatus() == 200) {
                Debug.Log( "Adjust qty success");
            } else { // error
                return null;
            }

            // Type 1 sets the item's main quantity. Type 2 sets the quantity of the size with
            // sizeId, if one matches, and writes the size list back. The stored item is then
            // updated and the new quantity returned.
            Item item = context.db.getItemById(itemId);
            if (itemType == 1) {
                item.setMainQty(newQty);
            } else if (itemType == 2) {
                if (sizeId != null) {
                    List<ItemSize> sizeList = item.getSizeList();
                    for (ItemSize size : sizeList) {
                        if (size.getId().equals(sizeId)) {
                            size.setMainQty(newQty);
                            break;
                        }
                    }
                    item.setSizeList(sizeList, true);
                }
            }
            context.db.updateItem(item);

            return newQty;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 0:
                    setProgBarMessage("Please Wait...");
                    break;
                case 1:
                    setProgBarMessage("Adjusting Quantity...");
                    break;
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Integer newQtyUI) {
            if (progBar != null) {
                progBar.dismiss();
            }
            EditItemActivity context = weakReferenceContext.get();
            // A null result means the request failed or was not applied, so the UI is left alone.
            if (context == null || newQtyUI == null) {
                return;
            }

            // Type 1 updates the working copy and the basic page. Type 2 reloads the sizes from
            // the database, since only the stored item has the new size quantity, and applies them
            // only while the size page is current.
            if (itemType == 1) {
                context.mModItem.setMainQty(newQtyUI);
                if (context.currentFragment instanceof EditItemBasicFragment) {
                    EditItemBasicFragment frag = (EditItemBasicFragment) context.currentFragment;
                    frag.updateQtyInput(newQtyUI);
                }
            } else if (itemType == 2) {
                if (context.currentFragment instanceof EditItemSizeFragment) {
                    EditItemSizeFragment frag = (EditItemSizeFragment) context.currentFragment;
                    Item updatedItem = context.db.getItemById(itemId);

                    context.mModItem.setSizeList(updatedItem.getSizeList(), true);
                    frag.updateSizeData(updatedItem.getSizeList());
                }
            }
            Toast.makeText(context, "Adjustment success.", Toast.LENGTH_SHORT).show();
        }

        private void setupProgBar() {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }

            progBar = new ProgressDialog(context);
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    progBar.cancel();
                }
            });
            progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    progBar.setMessage("Canceling...");
                    cancelTask();
                }
            });
        }

        private void setProgBarMessage(String message) {
            if (progBar != null) {
                progBar.setMessage(message);
                if (!progBar.isShowing()) {
                    progBar.show();
                }
            }
        }
        
        private void cancelTask() {
            cancel(true);
        }
    }

    /**
     * Edits the barcode of one size. Save sends the barcode text with a null alert quantity, so
     * updateSizeItem leaves the alert unchanged.
     */
    public static class SizeBarcodeDialog extends DialogFragment {
        private EditItemSizeFragment.OnItemSizeFragmentInteractionListener mListener;
        EditText barcodeEt;

        public static SizeBarcodeDialog newInstance(String id, String itemName, String barcode) {
            SizeBarcodeDialog frag = new SizeBarcodeDialog();
            Bundle args = new Bundle();
            args.putString("sizeId", id);
            args.putString("sizeName", itemName);
            if (barcode != null) {
                args.putString("barcode", barcode);
            }
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The hosting activity must implement the size listener, or attaching throws.
            if (context instanceof EditItemSizeFragment.OnItemSizeFragmentInteractionListener) {
                mListener = (EditItemSizeFragment.OnItemSizeFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentListener");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared on detach so the dialog stops holding the activity.
            mListener = null;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.PrimaryDialog);
            Bundle bundle = getArguments();
            if (activity != null && bundle != null) {
                final String id = bundle.getString("sizeId");
                String itemName = bundle.getString("sizeName");
                String barcode = bundle.getString("barcode");

                View view = activity.getLayoutInflater().inflate(R.layout.dialog_item_edit_size_barcode, null);
                TextView sizeNameTv = view.findViewById(R.id.size_name);
                sizeNameTv.setText("Size: " + itemName);

                barcodeEt = view.findViewById(R.id.barcode_input);
                if (barcode != null) {
                    barcodeEt.setText(barcode);
                }
                Button barcodeBtn = view.findViewById(R.id.barcode_button);
                // The scan result comes back to the activity, which checks it and then calls
                // updateBarcode on this dialog.
                barcodeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((EditItemActivity) activity).scanBarcodeForEditDialog();
                    }
                });

                builder.setView(view)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty text is sent as is, which gives an existing size an empty
                                // barcode.
                                String barcode = barcodeEt.getText().toString();
                                mListener.updateSizeItem(id, barcode, null);
                            }
                        })
                        .setNegativeButton("Cancel", null);
            }


            return builder.create();
        }

        public void updateBarcode(String barcode) {
            barcodeEt.setText(barcode);
            barcodeEt.invalidate();
        }
    }

    /**
     * Edits the alert quantity of one size and reports it through updateSizeItem.
     */
    public static class SizeAlertQtyDialog extends DialogFragment {
        private EditItemSizeFragment.OnItemSizeFragmentInteractionListener mListener;

        public static SizeAlertQtyDialog newInstance(String id, String itemName, int alertQty) {
            SizeAlertQtyDialog frag = new SizeAlertQtyDialog();
            Bundle args = new Bundle();
            args.putString("sizeId", id);
            args.putString("sizeName", itemName);
            args.putInt("alrQty", alertQty);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof EditItemSizeFragment.OnItemSizeFragmentInteractionListener) {
                mListener = (EditItemSizeFragment.OnItemSizeFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentListener");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mListener = null;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity tmpActivity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(tmpActivity,
                    R.style.PrimaryDialog);
            Bundle bundle = getArguments();
            if (tmpActivity != null && bundle != null) {
                final Activity activity = tmpActivity;
                final String id = bundle.getString("sizeId");
                String itemName = bundle.getString("sizeName");
                final int currentAlertQty = bundle.getInt("alrQty");

                View view = activity.getLayoutInflater().inflate(R.layout.dialog_item_edit_size_alert_qty, null);
                TextView sizeNameTv = view.findViewById(R.id.size_name);
                sizeNameTv.setText("Size: " + itemName);
                final EditText alertQtyEt = view.findViewById(R.id.alert_qty_input);
                alertQtyEt.setText(String.valueOf(currentAlertQty));
                builder.setView(view)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Blank or non-numeric text parses as -1. An unchanged value sends
                                // null, so the size is left alone; any other value is sent. For
                                // example, a current 5 with a cleared field sends -1, which
                                // removes the alert.
                                int alertQty = Util.parseInt(alertQtyEt.getText().toString(), -1);
                                Integer newAlertQty = null;
                                if (currentAlertQty != alertQty) {
                                    newAlertQty = alertQty;
                                }
                                mListener.updateSizeItem(id, null, newAlertQty);
                            }
                        })
                        .setNegativeButton("Cancel", null);
            }


            return builder.create();
        }
    }

    /**
     * Posts the add sub item request. The result is a SubItem when offline, the updated Item from
     * the server on success, or null otherwise; onPostExecute tells them apart by casting.
     */
    private static class AddSubItemTask extends AsyncTask<String, Void, Object> {
        private WeakReference<EditItemActivity> weakReferenceContext;
        private int mLastOrientation;

        private AddSubItemTask(EditItemActivity context) {
            weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // The orientation in force before the task is saved here and restored in
            // onPostExecute.
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                // lock screen orientation while the task runs
                mLastOrientation = context.getRequestedOrientation();
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        /**
         * doInBackground
         * @param params 0: sportId
         *               1: itemId
         *               2: subId
         *               3: barcode
         *               4: sizeId
         *               5: sizeName
         *               6: comments
         */
        @Override
        protected Object doInBackground(String... params) {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return null;
            }

            String sportId      = params[0];
            String itemId       = params[1];
            String subId        = params[2];
            String barcode      = params[3];
            String sizeId       = params[4];
            String sizeName     = params[5];
            String comments     = params[6];

            // returned as is when in offline mode
            SubItem subItem = new SubItem();
            // The local sub item carries only the barcode and a non-empty size id and name.
            subItem.setBarcode(barcode);
            if (sizeId != null && !sizeId.isEmpty())
                subItem.setSizeId(sizeId);
            if (sizeName != null && !sizeName.isEmpty())
                subItem.setSizeName(sizeName);

            JSONObject req = new JSONObject();
            try {
                req.put("subAction",     "add");
                req.put("sportId",       sportId);
                req.put("itemId",       itemId);
                // Optional fields are left out of the request when they are null.
                if (subId != null)
                    req.put("subId",    subId);
                if (barcode != null)
                    req.put("barcode",  barcode);
                if (sizeId != null)
                    req.put("sizeId",   sizeId);
                if (sizeName != null)
                    req.put("sizeName", sizeName);
                if (comments != null)
                    req.put("comments",  comments);
                req.put("dryRun", false);
            } catch (JSONException e) {
                Debug.Log(context, 4, "Unable to create request data.", e);
            }
            HttpRequest request = new HttpRequest();
            request.setUrl(Consts.hostAddress(context) + "/api/transfer");
            request.setMethod(1);
            request.setAction("adjustSubItem");
            request.setRequestData(req);
            request.setCacheable(true);
            request.setTimeout(10000);

            HttpResponse response = NetworkRequest.makeRequest(context, request);
            Debug.Log("Adjust sub item response: " + response.toString());

            // Status 605 returns the local sub item. A network error offers a retry through
            // RC_ENTER_OFFLINE_DIALOG_ADJ_SUB with the same values, and any other non-200 status
            // returns null.
            if (response.getStatus() == 605) {
                Debug.Log("In offline mode");
                return subItem;
            } else if (response.isNetworkError()) {
                Bundle b = new Bundle();
                b.putInt("responseCode", RC_ENTER_OFFLINE_DIALOG_ADJ_SUB);
                b.putString("dialogTitle", "Unable to add item.");
                b.putBoolean("showNutButton", true);
                b.putString("subId", subId);
                b.putString("barcode", barcode);
                if (sizeId != null && !sizeId.isEmpty())
                    b.putString("sizeId", sizeId);
                if (sizeName != null && !sizeName.isEmpty())
                    b.putString("sizeName", sizeName);
                NetworkRequest.showEnterOfflineModeDialog(context, b);
                return null;
            } else if (response.getStatus() != 200) {
                // item not added correctly
                return null;
            }

            JSONObject jResp = response.getServerResponse();
            if (jResp != null) {
                try {
                    // The server answers with the whole item, which is stored locally and
                    // returned.
                    JSONObject jSub = jResp.getJSONObject("item");
                    Debug.Log(context, 0, "Refreshing item: " + jSub.toString());
                    Item newItem = new Item(jSub);
                    return context.db.createUpdateItem(newItem);
                } catch (JSONException e) {
                    Debug.Log(context, 4, "Unable to parse results.", e);
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }
            // set to original request
            context.setRequestedOrientation(mLastOrientation);
            try {
                // A null result passes this cast and returns; a SubItem fails it and moves on to
                // the next block.
                Item item = (Item) result;
                if (item == null) return;
                // The server item's sub items replace the list on the page and on the working
                // copy, but only while the serial page is current.
                if (context.currentFragment instanceof EditItemSerialFragment) {
                    EditItemSerialFragment frag = (EditItemSerialFragment) context.currentFragment;
                    List<SubItem> subItems = item.getSubItemList();
                    frag.addAllSubItems(subItems);
                    context.mModItem.setSubItemList(subItems);
                }
                return;
            } catch (ClassCastException e) {
            }
            try {
                SubItem item = (SubItem) result;
                if (item == null) return;
                if (context.currentFragment instanceof EditItemSerialFragment) {
                    EditItemSerialFragment frag = (EditItemSerialFragment) context.currentFragment;
                    frag.addSubItem(item);
                }
                // An offline sub item is appended to the working copy whatever page is current.
                List<SubItem> subItems = context.mModItem.getSubItemList();
                subItems.add(item);
                context.mModItem.setSubItemList(subItems);
                return;
            } catch (ClassCastException e) {
            }
        }
    }

    /**
     * Posts a return and hands the server's JSON answer, whatever its status, to
     * handleReturnItemResponse, which decides success from its content.
     */
    private static class ReturnItemTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog progBar;
        private int mLastOrientation;
        private WeakReference<EditItemActivity> weakReferenceContext;
        private String sportId;
        private String userId;
        private String itemId;
        private int qty;
        private String sizeId;
        private String subId;
        private String location;
        private String comments;
        /**
         * Sent as dryRun in the request; testReturnItem sets it and commitReturnItem clears it.
         */
        private boolean dryRun;

        private ReturnItemTask(
                EditItemActivity context,
                String sportId,
                String userId,
                String itemId,
                int qty,
                String sizeId,
                String subId,
                String location,
                String comments,
                boolean dryRun) {
            weakReferenceContext = new WeakReference<>(context);
            this.sportId = sportId;
            this.userId = userId;
            this.itemId = itemId;
            this.qty = qty;
            this.sizeId = sizeId;
            this.subId = subId;
            this.location = location;
            this.comments = comments;
            this.dryRun = dryRun;
        }

        private void setupProgBar() {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }

            progBar = new ProgressDialog(context);
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    progBar.cancel();
                }
            });
            progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    progBar.setMessage("Canceling...");
                    cancelTask();
                }
            });
        }

        private void setProgBarMessage(String message) {
            if (progBar != null) {
                progBar.setMessage(message);
                if (!progBar.isShowing()) {
                    progBar.show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                // lock screen orientation while the task runs
                mLastOrientation = context.getRequestedOrientation();
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            // The dialog is built here and shown by the first progress update.
            setupProgBar();
        }

        @Override
        protected String doInBackground(Void... params) {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Progress 0 shows the dialog with "Please Wait...".
            publishProgress(0);

            JSONObject transData = new JSONObject();
            try {
                transData.put("sportId", sportId);
                transData.put("userId", userId);
                transData.put("itemId", itemId);
                transData.put("qty", qty);
                transData.put("sizeId", sizeId);
                transData.put("subId", subId);
                transData.put("location", location);
                transData.put("comments", comments);
                transData.put("dryRun", dryRun);
            } catch (JSONException e) {
                Debug.warn("Unable to add request data.", e);
            }

            HttpResponse response = NetworkRequest.makeRequest(
                    context,
                    Consts.hostAddress(context) + "/api/transfer",
                    1,
                    "return",
                    transData
            );

            Debug.Log(null, 0, response.toString());
            try {
                JSONObject serverResponse = response.getServerResponse();
                // A response without a JSON body becomes null, which onPostExecute reports as a
                // failed return.
                if (serverResponse == null) {
                    throw new JSONException("No result");
                }

                if (response.getStatus() == 200) {
                    return serverResponse.toString();
                } else {
                    return serverResponse.toString();
                }
            } catch (JSONException e) {
                Debug.error("Return item: Failed to parse results.", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 0:
                    setProgBarMessage("Please Wait...");
                    break;
                case 1:
                    setProgBarMessage("Validating...");
                    break;
            }
        }

        private void cancelTask() {
            cancel(true);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            if (progBar != null)
                progBar.dismiss();

            // A cancelled task still restores the orientation it locked.
            EditItemActivity context = weakReferenceContext.get();
            if (context != null) {
                // set to original request
                context.setRequestedOrientation(mLastOrientation);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progBar != null) {
                progBar.dismiss();
            }
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }

            JSONObject resultJson;
            try {
                // A null or unparsable result is reported with a toast, and the orientation is
                // restored on this path too.
                if (result == null)
                    throw new JSONException("No result");
                resultJson = new JSONObject(result);
            } catch (JSONException e) {
                Toast.makeText(context, "Unable to return item.", Toast.LENGTH_SHORT).show();
                context.setRequestedOrientation(mLastOrientation);
                return;
            }

            context.handleReturnItemResponse(resultJson);

            // set to original request
            context.setRequestedOrientation(mLastOrientation);
        }
    }

    public void CROWD_SOURCE() {}

    public void DOWNLOAD_DATA() {}

    /**
     * Uploads the updated items through the save action and returns the stored item, or null when
     * nothing was saved.
     */
    private static class UpdateItemTask extends AsyncTask<Item, Integer, Item> {
        private ProgressDialog progBar;
        private WeakReference<EditItemActivity> weakReferenceContext;
        private boolean mShowDialg;
        private boolean mCloseActivityOnSuccess;

        private UpdateItemTask(EditItemActivity context, boolean showProgressDialog, boolean closeActivityOnSuccess) {
            weakReferenceContext = new WeakReference<>(context);
            mShowDialg = showProgressDialog;
            mCloseActivityOnSuccess = closeActivityOnSuccess;
        }

        @Override
        protected void onPreExecute() {
            if (mShowDialg) {
                setupProgBar();
            }
        }

        @Override
        protected Item doInBackground(Item... items) {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return null;
            }

            publishProgress(1);

            JSONArray jItems = new JSONArray();
            for (Item item : items) {
                // Items not marked updated are skipped, and a request with none left returns null
                // at once.
                if (item.isUpdated()) {
                    try {
                        jItems.put(item.toJSON(true));
                    } catch (JSONException e) {
                        Debug.error("Unable to convert item to JSON.", e);
                    }
                }
            }
            if (jItems.length() == 0) {
                return null;
            }

            JSONObject req = new JSONObject();
            try {
                req.put("items", jItems);
            } catch (JSONException e) {
                Debug.error("Unable to add request data.", e);
            }
            HttpRequest request = new HttpRequest();
            request.setUrl(Consts.hostAddress(context) + "/api/item");
            request.setMethod(1);
            request.setAction("save");
            request.setRequestData(req);
            request.setCacheable(true);
            request.setTimeout(10000);

            HttpResponse response = NetworkRequest.makeRequest(context, request);
            Debug.Log("Update item response: " + response.toString());

            // In offline mode the first item is stored locally and returned as saved. A network
            // error opens the enter-offline dialog, whose retry calls saveItem(true, true), and
            // null is returned.
            if (response.getStatus() == 605) {
                // offline mode
                return context.db.createUpdateItem(items[0]);
            } else if (response.isNetworkError()) {
                // unable to connect to server
                Bundle b = new Bundle();
                b.putInt("responseCode", RC_ENTER_OFFLINE_DIALOG_SAVE_ITEM);
                b.putBoolean("showNutButton", true);
                NetworkRequest.showEnterOfflineModeDialog(context, b);
            } else if (response.getStatus() == 200) {
                try {
                    // The first entry of the server's items array is stored locally and returned.
                    JSONArray jResults = response.getServerResponse().getJSONArray("items");
                    try {
                        return context.db.createUpdateItem(new Item(jResults.getJSONObject(0)));
                    } catch (JSONException e) {
                        Debug.error("Unable to update item.", e);
                        return null;
                    }
                } catch (JSONException e) {
                    Debug.error("Failed to parse results.", e);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            EditItemActivity context = weakReferenceContext.get();
            switch (values[0]) {
                case 0:
                    setProgBarMessage("Please Wait...");
                    break;
                case 1:
                    if (context != null) {
                        // The message follows isNewItem, which onPostExecute clears after a new
                        // item is saved.
                        if (context.isNewItem) {
                            setProgBarMessage("Creating Item...");
                        } else {
                            setProgBarMessage("Updating Item...");
                        }
                    }
                    break;
            }
        }

        @Override
        protected void onCancelled(Item result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Item result) {
            if (progBar != null) {
                progBar.dismiss();
            }
            if (result != null) {
                Debug.verbose("Result: " + result.toString());
            }
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }

            // A saved new item becomes both original and working copy, and the basic page opens,
            // whatever the close flag. With the close flag, an existing item closes the activity
            // only on success. Otherwise the current page is rebuilt, from the saved item when
            // there is one.
            if (context.isNewItem) {
                if (result != null) {
                    context.isNewItem = false;
                    context.mOrigItem = result;
                    context.mModItem = result;
                    context.changeFragments(R.id.page_basic);
                }
            } else if (mCloseActivityOnSuccess) {
                if (result != null) {
                    context.finish();
                }
            } else {
                if (result != null) {
                    context.mOrigItem = result;
                    context.mModItem = result;
                }
                context.changeFragments(context.currentFragmentId);
            }
        }

        private void setupProgBar() {
            EditItemActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }

            progBar = new ProgressDialog(context);
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    progBar.cancel();
                }
            });
            progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    progBar.setMessage("Canceling...");
                    cancelTask();
                }
            });
        }

        private void setProgBarMessage(String message) {
            if (progBar != null) {
                progBar.setMessage(message);
                if (!progBar.isShowing()) {
                    progBar.show();
                }
            }
        }

        private void cancelTask() {
            cancel(true);
        }
    }

}
