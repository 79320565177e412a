/*
 * Lets a user receive the items of one order. It loads the order from the local database, shows
 * its vendor, number, status and creator, and lists one row per order item with ordered, received
 * and pending quantities. Edits come from the receive dialogs, camera scans and a hardware
 * scanner, and none is written at once. They collect in an in-memory list of pending operations,
 * keyed by item id and then by size id, which is saved across recreation and merged into the rows
 * on every refresh. Leaving by back or up sends the whole list in a background task, first as a
 * dry run and then for real; on success it starts a sync of the touched items and finishes with
 * RESULT_OK. An order-sync event reloads the order and keeps the pending edits.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.ReceiveOrderItemListAdapter;
import com.telmevio.maroonnova.adapter.RecyclerViewAdapterInterface;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.barcodereader.HoneywellScanner;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.model.OrderItem;
import com.telmevio.maroonnova.model.ReceiveOrderListObject;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.model.Vendor;
import com.telmevio.maroonnova.operations.OrderOperations;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.EventBus;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click callback, the hardware-scan lookup callback and the event-bus
 * observer, so list clicks, scans and sync events all end up in the same pending-operation state
 * held here.
 */
public class ReceiveOrderActivity extends BaseActivity implements RecyclerViewAdapterInterface, HoneywellScanner.BarcodeLookupTask.OnTaskComplete, EventBus.Observer {
    /********************************************************************************************
     *
     *
     * LIFECYCLE METHODS
     *
     *
     *******************************************************************************************/
    public static final String BUNDLE_ORDER_ID = "com.telmevio.ReceiveOrder.ORDER_ID";

    /**
     * Optional extras naming an item and a size. On a fresh start, onCreate passes them to the
     * adapter's forceClick.
     */
    public static final String BUNDLE_AUTO_ITEM_ID = "com.telmevio.ReceiveOrder.AUTO_ITEM_ID";
    public static final String BUNDLE_AUTO_SIZE_ID = "com.telmevio.ReceiveOrder.AUTO_SIZE_ID";

    public static final int RC_RECEIVE_ORDER = 814;

    /**
     * Request codes that tell onActivityResult which scan returned: barcodes for the add-barcodes
     * dialog, one barcode for the unique-item dialog, or an item lookup started from the floating
     * button.
     */
    private static final int RC_BARCODE_SCAN_ADD_SUB = 1;
    private static final int RC_BARCODE_SCAN_ADD_UNIQUE = 2;
    private static final int RC_BARCODE_SCAN = 3;

    /**
     * Bundle keys for the pending operations and the two dialog fragment ids. onSaveInstanceState
     * writes them and onCreate reads them back.
     */
    private static final String STATE_PENDING_OPS = "STATE_PENDING_OPS";
    private static final String ADD_BARCODE_DIALOG_ID = "ADD_BARCODE_DIALOG_ID";
    private static final String RECEIVE_ITEM_DIALOG_ID = "RECEIVE_ITEM_DIALOG_ID";

    /**
     * Shape of one pending operation: {itemId, meta:[{sizeId, barcodes, qty}, ...]}. There is one
     * object per item id and one meta entry per size of that item.
     */
    private static final String PO_ITEM_ID = "itemId";

    private static final String PO_ITEM_META = "meta";
    private static final String PO_ITEM_META_SIZE_ID = "sizeId";
    private static final String PO_ITEM_META_BARCODES = "barcodes";
    private static final String PO_ITEM_META_QTY = "qty";

    FloatingActionButton mFab;

    /**
     * Database handle opened in onCreate and also given to the list adapter. Every order, item,
     * size and user lookup in this class goes through it.
     */
    private DOA db;
    private ReceiveOrderActivity mContext;
    private ReceiveOrderItemListAdapter mItemListAdapter;
    /**
     * Click target given to the adapter; onCreate sets it to this activity.
     */
    private RecyclerViewAdapterInterface mListener;

    private Menu mMenu;
    /**
     * Order being received, loaded by the id in the intent. While it is null, the details card and
     * the list stay empty, scans are ignored and receive all queues nothing.
     */
    private Order mOrder;
    /**
     * Pending edits; null means there are none. Undo and receive all clear it, onCreate rebuilds
     * it from the saved state, and commitPendingOperations sends it whole.
     */
    private List<JSONObject> mPendingOps;

    /**
     * Fragment ids of the open dialogs. Scan results returning through onActivityResult use them
     * with findFragmentById to reach the dialog, and they are saved across recreation.
     */
    private int mAddBarcodeDialogId;
    private int mReceiveItemDialogId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        if(this instanceof RecyclerViewAdapterInterface) {
            mListener = this;
        } else {
            throw new RuntimeException(
                    mContext.toString() + " must implement RecyclerViewAdapterInterface");
        }

        // The content view has to be set first, because the details card and the list look up
        // their views in it.
        setupUI();

        // The database is opened before the order lookup and before initItemList hands it to the
        // adapter.
        db = new DOA(mContext);
        db.open();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String orderId = bundle.getString(BUNDLE_ORDER_ID);
            if(orderId != null) {
                // The extra holds the order's cloud id, the same id onEvent later uses to reload
                // it.
                mOrder = db.getOrderById(orderId);
            }
        }

        initDetailsCard();
        initItemList();

        // The requested row is opened only on a fresh start. After recreation the fragment manager
        // restores any open dialog fragment from the saved state.
        if(bundle != null && savedInstanceState == null) {
            String itemId = bundle.getString(BUNDLE_AUTO_ITEM_ID);
            String sizeId = bundle.getString(BUNDLE_AUTO_SIZE_ID);

            mItemListAdapter.forceClick(itemId, sizeId);
        }

        // Start with no pending edits, then rebuild them from the saved strings when the activity
        // is being recreated.
        clearPendingOps();

        if(savedInstanceState != null) {
            // Both ids read as -1 when none was saved.
            mReceiveItemDialogId = savedInstanceState.getInt(RECEIVE_ITEM_DIALOG_ID, -1);
            mAddBarcodeDialogId = savedInstanceState.getInt(ADD_BARCODE_DIALOG_ID, -1);

            String[] ops = savedInstanceState.getStringArray(STATE_PENDING_OPS);
            if(ops != null) {
                for (String op : ops) {
                    Log(op);
                    try {
                        // Each saved string is parsed back into an operation and goes through the
                        // same per-item merge as a new edit.
                        addToPendingOps(new JSONObject(op));

                    } catch (JSONException e) {
                        // A string that no longer parses is logged and dropped, and the rest are
                        // kept.
                        Log(Log.INFO, op, e);
                    }
                }
            }
        }

        // Redraw after the restore so restored quantities and barcodes show in the rows, then
        // request a fresh copy of the orders.
        refreshItemList();
        refreshOrder();
    }

    /**
     * Registers with the event bus before the sync starts, so an ORDERS_SYNC event can reach
     * onEvent.
     */
    private void refreshOrder() {
        EventBus.addObserver(this);
        SyncService.startSyncAllOrders(mContext, Util.getCurrentSport(mContext), 0);
    }

    @Override
    public void onEvent(Event event) {
        if(event == Event.ORDERS_SYNC) {
            if(mOrder != null) {
                mOrder = db.getOrderById(mOrder.getCloudId());
                refreshItemList();
            }
        }
    }

    /**
     * Item found by a camera scan from the floating button. onActivityResult sets it, onResume
     * consumes it, and handleItemBarcodeScan sets it back to null.
     */
    private BarcodeCaptureActivity.ScannedItem mScannedItem = null;

    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResult is delivered before onResume, so a scan result stored there is acted on
        // here, once the activity is back in front.
        if(mScannedItem != null) {
            handleItemBarcodeScan(mScannedItem.getItemId(), mScannedItem.getSizeId());
        }

        // The hardware scanner is listened to only while the activity is resumed; onPause stops
        // it.
        startScanners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScanners();
    }

    /********************************************************************************************
     *
     *
     * UI METHODS
     *
     *
     *******************************************************************************************/
    private void setupUI() {
        setContentView(R.layout.activity_receive_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is blank; the order's name goes into the details card.
        toolbar.setTitle("");

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        LinearLayout container = findViewById(R.id.note_pad_drawer);
        // The notepad lives in the drawer layout; onBackPressed closes an open drawer before it
        // commits.
        Notepad.setupNotepad(drawer, container);

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear any earlier result so a cancelled scan doesn't make onResume act on an old
                // item.
                mScannedItem = null;

                Intent scanIntent = new Intent(mContext, BarcodeCaptureActivity.class);
                scanIntent.putExtra(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
                startActivityForResult(scanIntent, RC_BARCODE_SCAN);
            }
        });
    }

    private void initDetailsCard() {
        // Without an order the card keeps whatever its layout shows.
        if(mOrder == null) return;

        TextView vendorTextView = findViewById(R.id.vendor_textview);
        TextView poTextView     = findViewById(R.id.po_textview);
        TextView statusTextView = findViewById(R.id.status_textview);
        TextView createdByTextview = findViewById(R.id.created_by_textview);

        String vendorValue = null;
        String poValue     = null;
        String statusValue = null;

        try {
            // The vendor is parsed from the order's vendor data. A JSONException or an empty name
            // shows Unknown.
            Vendor v = new Vendor(mOrder.getVendor());
            vendorValue = v.getName();

            if(vendorValue.isEmpty()) {
                vendorValue = null;
            }
        } catch (JSONException e) {
            vendorValue = null;
        }

        if(vendorValue != null && !vendorValue.isEmpty()) {
            vendorTextView.setText("Vendor: " + vendorValue);
        } else {
            vendorTextView.setText("Vendor: Unknown");
        }

        // The display name comes first. Without it the PO number is shown as "#" plus the number,
        // for example "#1042", and with neither the order is Unknown.
        poValue = mOrder.getDisplayName();

        if(poValue != null && !poValue.isEmpty()) {
            poTextView.setText("Order: " + poValue);
        } else {
            poValue = mOrder.getPoNumber();
            if(poValue != null) {
                poTextView.setText("#" + poValue);
            } else {
                poTextView.setText("Order: Unknown");
            }
        }

        // Status codes 1 to 4 map to labels. Any other value leaves statusValue null and shows
        // Unknown.
        switch(mOrder.getStatus()) {
            case 1:
                statusValue = "Ordered";
                break;

            case 4:
                statusValue = "Canceled";
                break;

            case 2:
                statusValue = "Partial Received";
                break;

            case 3:
                statusValue = "Received";
                break;
        }

        if(statusValue != null && !statusValue.isEmpty()) {
            statusTextView.setText("Status: " + statusValue);
        } else {
            statusTextView.setText("Status: Unknown");
        }

        // The creator is resolved through the local users table; an id not found there shows
        // Unknown.
        User user = db.getUserById(mOrder.getCreatedBy());
        if(user != null) {
            createdByTextview.setText("Ordered By: " + user.getFullName());
        } else {
            createdByTextview.setText("Ordered By: Unknown");
        }
    }

    private void initItemList() {
        // Setup runs only if the listview id holds a RecyclerView. Otherwise mItemListAdapter
        // stays null and refreshItemList returns at once.
        View view = findViewById(R.id.listview);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new DividerItemDecoration(mContext,  DividerItemDecoration.VERTICAL));
            // The adapter starts empty; refreshItemList fills it, and row clicks come back to
            // onListItemClick through mListener.
            mItemListAdapter = new ReceiveOrderItemListAdapter(new ArrayList<ReceiveOrderListObject>(), db, mListener);

            recyclerView.setAdapter(mItemListAdapter);

            // mOrder is already loaded at this point in onCreate, so the first fill shows the
            // order's rows.
            refreshItemList();
        }
    }

    @Override
    public void onListItemClick(View v, Object item) {
        // The row's values were already merged with pending edits by refreshItemList. adjQty is
        // the pending quantity for that item and size, and the barcode may be a pending one.
        ReceiveOrderListObject obj = (ReceiveOrderListObject) item;
        String itemId = obj.getItemId();
        String sizeId = obj.getSizeId();
        int oriQty = obj.getOriQty();
        int recQty = obj.getRecQty();
        int adjQty = obj.getAdjQty();
        String existingBarcode = obj.getBarcode();

        showReceiveDialog(itemId, sizeId, oriQty, recQty, adjQty, existingBarcode);
    }

    @Override
    public void onBackPressed() {
        Log("--onBackPressed--");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back first closes whichever side drawer is open. Only with both closed does it commit,
        // which finishes at once when nothing is pending, or after a successful server call.
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            commitPendingOperations();
        }
    }

    /********************************************************************************************
     *
     *
     * MENU METHODS
     *
     *
     *******************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receive_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Up behaves like back: pending edits are sent before the screen closes.
        if(itemId == android.R.id.home) {
            commitPendingOperations();
            return true;

        } else if(itemId == R.id.action_undo) {
            // Undo drops every pending edit at once, not only the last one, and redraws the rows
            // from the order's own quantities.
            clearPendingOps();
            refreshItemList();
            return true;

        } else if(itemId == R.id.action_receive_all) {
            // Receive all replaces the current pending edits rather than adding to them.
            receiveAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /********************************************************************************************
     *
     *
     * ACTIVITY HANDLER METHODS
     *
     *
     *******************************************************************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(RECEIVE_ITEM_DIALOG_ID, mReceiveItemDialogId);
        outState.putInt(ADD_BARCODE_DIALOG_ID, mAddBarcodeDialogId);

        // Pending ops are saved as JSON strings only when there are some. With none, no array is
        // stored, and onCreate treats a missing array as no edits.
        if(mPendingOps != null && mPendingOps.size() > 0) {
            List<String> a = new ArrayList<>();
            for (JSONObject o : mPendingOps) {
                a.add(o.toString());
            }

            outState.putStringArray(STATE_PENDING_OPS, Util.listToArray(a));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Scan started from AddBarcodeDialog. Barcodes already tied to a user or to another
            // item only raise toasts, and only the unknown ones go to the dialog.
            case RC_BARCODE_SCAN_ADD_SUB:
                Log("RC_BARCODE_SCAN_ADD_SUB");
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        Bundle extras = data.getExtras();

                        if(extras != null) {
                            String[] barcodes = extras.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                            String[] usedBarcodes = extras.getStringArray("com.telmevio.barcode.USER_IDS");
                            List<BarcodeCaptureActivity.ScannedItem> items = BarcodeCaptureActivity.getItemResult(extras);
                            String[] unknownBarcodes = extras.getStringArray("com.telmevio.barcode.UNKNOWN_BARCODES");

                            if(barcodes != null && barcodes.length > 0) {

                                if (usedBarcodes != null && usedBarcodes.length > 0) {
                                    Toast.makeText(mContext, "Some barcodes already used by another user.", Toast.LENGTH_SHORT).show();
                                }

                                if (items.size() > 0) {
                                    Toast.makeText(mContext, "Some barcodes already used by another item.", Toast.LENGTH_SHORT).show();
                                }

                                if (unknownBarcodes != null && unknownBarcodes.length > 0) {
                                    // The dialog is found by the fragment id saved when it was
                                    // shown. If it can't be found, the scanned barcodes are
                                    // dropped and a toast asks for a retry.
                                    AddBarcodeDialog dialogFragment = (AddBarcodeDialog) getSupportFragmentManager().findFragmentById(mAddBarcodeDialogId);
                                    if (dialogFragment == null) {
                                        Toast.makeText(mContext, "Problem adding barcodes. Please try again.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The dialog puts each unknown barcode into its first
                                        // empty field.
                                        dialogFragment.addBarcode(unknownBarcodes);
                                    }

                                } else {
                                    Toast.makeText(mContext, "No new barcode scanned.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;

            // Same checks for the unique-item dialog. Only the first unknown barcode is passed on,
            // since that dialog holds a single barcode.
            case RC_BARCODE_SCAN_ADD_UNIQUE:
                Log("RC_BARCODE_SCAN_ADD_UNIQUE");
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        Bundle extras = data.getExtras();

                        if(extras != null) {
                            String[] barcodes = extras.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                            String[] usedBarcodes = extras.getStringArray("com.telmevio.barcode.USER_IDS");
                            List<BarcodeCaptureActivity.ScannedItem> items = BarcodeCaptureActivity.getItemResult(extras);
                            String[] unknownBarcodes = extras.getStringArray("com.telmevio.barcode.UNKNOWN_BARCODES");

                            if(barcodes != null && barcodes.length > 0) {

                                if (usedBarcodes != null && usedBarcodes.length > 0) {
                                    Toast.makeText(mContext, "Some barcodes already used by another user.", Toast.LENGTH_SHORT).show();
                                }

                                if (items.size() > 0) {
                                    Toast.makeText(mContext, "Some barcodes already used by another item.", Toast.LENGTH_SHORT).show();
                                }

                                if (unknownBarcodes != null && unknownBarcodes.length > 0) {
                                    ReceiveItemDialog dialogFragment = (ReceiveItemDialog) getSupportFragmentManager().findFragmentById(mReceiveItemDialogId);
                                    if (dialogFragment == null) {
                                        Toast.makeText(mContext, "Problem adding barcodes. Please try again.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        dialogFragment.addBarcode(unknownBarcodes[0]);
                                    }

                                } else {
                                    Toast.makeText(mContext, "No new barcode scanned.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;

            // Scan from the floating button. The first matched item is stored for onResume; a
            // missing intent or a result other than OK only shows a toast.
            case RC_BARCODE_SCAN:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Bundle extras = data.getExtras();

                        if(extras != null) {
                            List<BarcodeCaptureActivity.ScannedItem> items = BarcodeCaptureActivity.getItemResult(extras);
                            // A null or empty item list leaves mScannedItem null, so onResume does
                            // nothing.
                            if(items != null && items.size() != 0)
                                if(items.size() > 0) {
                                    mScannedItem = items.get(0);
                                }
                        }
                    } else {
                        Toast.makeText(mContext, R.string.barcode_failure, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, R.string.barcode_error, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
        }
    }

    /**
     * Rebuilds every row from the order's items and overlays the pending edits. It needs both the
     * adapter and the order and returns silently without either.
     */
    private void refreshItemList() {
        if(mItemListAdapter == null || mOrder == null) { return; }

        // The old rows are cleared before the new list is added, so rows are never duplicated.
        mItemListAdapter.clear();
        List<ReceiveOrderListObject> items = new ArrayList<>();

        List<OrderItem> orderItemList = mOrder.getItemList();

        for (OrderItem orderItem : orderItemList) {
            String itemId = orderItem.getItemId();
            String sizeId = orderItem.getSizeId();

            int oriQty = orderItem.getOriginalQty();
            int recQty = orderItem.getReceivedQty();
            String barcode = "";

            // An item missing from the database keeps brand and name as Unknown, no size name and
            // type 0.
            Item itm = db.getItemById(itemId);

            String brand    = "Unknown";
            String itemName = "Unknown";
            String sizeName = null;

            int itemType = 0;

            if(itm != null) {
                itemType = itm.getType();
                brand = itm.getDisplayModel();
                itemName = itm.getDisplayName();

                // unique items take their size from their own sub data
                if(itm.getType() == 4) {
                    sizeId = itm.getSubData().getSizeId();
                }

                // The size name is looked up in the item's size chart using the size id, which may
                // have just been replaced for type 4.
                sizeName = db.getSizeName(itm.getSizeChartId(), sizeId);
            }

            // For type 4 the row shows the item's own barcode and a blank brand.
            if(itemType == 4) {
                barcode = itm.getBarcode("");
                brand = " ";
            }

            // Base row before pending edits are applied; its adjusted quantity is not set here.
            ReceiveOrderListObject obj = new ReceiveOrderListObject(itemId, sizeId, brand, itemName, sizeName, oriQty, recQty, barcode);

            // The lookup uses the same sizeId the row carries. The row's dialog passes that sizeId
            // back, so an edit made there is found again on the next refresh.
            JSONObject pendingOps = getPendingOpMeta(itemId, sizeId);

            if(pendingOps != null) {
                // The pending qty becomes the row's adjusted quantity; a meta entry without qty
                // reads as 0.
                obj.setAdjQty(pendingOps.optInt(PO_ITEM_META_QTY));

                JSONArray barcodes = pendingOps.optJSONArray(PO_ITEM_META_BARCODES);
                // The first pending barcode replaces the row's barcode. For type 4 with no pending
                // barcodes, the item's stored barcode is kept if it is not empty.
                if (barcodes != null && barcodes.length() >= 1) {
                    obj.setBarcode(barcodes.optString(0));

                } else if(itemType == 4) {
                    if(!barcode.isEmpty()) {
                        obj.setBarcode(barcode);
                    }
                }
            }

            items.add(obj);
        }

        mItemListAdapter.add(items);
    }

    /**
     * Builds the title "brand - name - size", for example "Brand - Jacket - L". Type 4 drops the
     * brand, and an empty or missing size name is left off.
     */
    private void showReceiveDialog(String itemId, String sizeId, int oriQty, int recQty, int adjQty, String existingBarcode) {
        Item item = db.getItemById(itemId);
        // An item that isn't in the database opens no dialog.
        if(item == null) return;
        String itemName  = item.getDisplayName();
        String brandName = item.getDisplayModel();

        if(item.getType() == 4) {
            brandName = "";
        }

        if(!brandName.isEmpty()) {
            itemName = brandName + " - " + itemName;
        }

        String selSizeName = db.getSizeName(item.getSizeChartId(), sizeId);

        if(selSizeName != null && !selSizeName.isEmpty()) {
            itemName += " - " + selSizeName;
        }

        ReceiveItemDialog dialog = ReceiveItemDialog.newInstance(itemName, itemId, item.getType(), sizeId,
            oriQty, recQty, adjQty, existingBarcode);

        dialog.show(getSupportFragmentManager(), "ReceiveItemDialog");

        // The id is kept so a later unique-item scan can push its barcode into this dialog.
        mReceiveItemDialogId = dialog.getId();
    }

    /**
     * Routes the dialog's answer by item type; a type outside 1 to 4 records nothing.
     */
    private void handleReceiveItemDialogResults(String itemId, int itemType, String sizeId, int nQuantity, String barcode) {
        switch (itemType) {
            case 1:
            case 2:
                // quantity only, no barcodes
                addToPendingOperation(itemId, sizeId, null, nQuantity);
                // Each recorded edit is redrawn at once so the row shows the new adjusted
                // quantity.
                refreshItemList();
                break;

            case 3:
                // each received unit needs its own barcode
                showAddBarcodesDialog(itemId, sizeId, nQuantity);
                break;

            case 4:
                // unique item with a single barcode
                JSONArray barcodeArray = new JSONArray();
                // An empty barcode gives an empty array, so the op still carries the dialog's
                // quantity: 1 to receive, -1 to return or 0 to reset.
                if(barcode != null && !barcode.isEmpty()) {
                    barcodeArray.put(barcode);
                }
                addToPendingOperation(itemId, sizeId, barcodeArray, nQuantity);
                refreshItemList();
                break;
        }
    }

    /**
     * Opens one barcode field per unit to receive; for example, qty 3 gives three fields.
     */
    private void showAddBarcodesDialog(String itemId, String sizeId, int qty) {
        AddBarcodeDialog dialog = AddBarcodeDialog.newInstance(itemId, sizeId, qty);
        dialog.show(getSupportFragmentManager(), "AddBarcodeDialog");

        // The id is kept so onActivityResult can route sub-item scans to this dialog.
        mAddBarcodeDialogId = dialog.getId();
    }

    /**
     * Starts a camera scan for the add-barcodes dialog; its result comes back under
     * RC_BARCODE_SCAN_ADD_SUB.
     */
    private void addSubItemScanBarcode() {
        Intent scanIntent = new Intent(mContext, BarcodeCaptureActivity.class);
        scanIntent.putExtra(
            "com.telmevio.barcode.CONTEXT",
            4);
        startActivityForResult(scanIntent, RC_BARCODE_SCAN_ADD_SUB);
    }

    /**
     * Starts a camera scan for the unique-item dialog; its result comes back under
     * RC_BARCODE_SCAN_ADD_UNIQUE.
     */
    private void addUniqueItemScanBarcode() {
        Intent scanIntent = new Intent(mContext, BarcodeCaptureActivity.class);
        scanIntent.putExtra(
            "com.telmevio.barcode.CONTEXT",
            2);
        startActivityForResult(scanIntent, RC_BARCODE_SCAN_ADD_UNIQUE);
    }

    /**
     * The quantity here is the dialog's field count, so it always equals barcodes.length().
     */
    private void handleAddBarcodeDialogResults(String itemId, String sizeId, JSONArray barcodes, int quantity) {
        addToPendingOperation(itemId, sizeId, barcodes, quantity);
        refreshItemList();
    }

    // Section marker.
    public void PENDING_OPS() {}

    /**
     * Records qty and barcodes for one item and size, replacing any earlier entry for that size
     * rather than adding to it. For example, receiving 2 and then 5 of size M leaves qty 5.
     */
    private void addToPendingOperation(String itemId, String sizeId, JSONArray barcodes, int qty) {
        // An existing op for the item is reused and edited in place, so the other sizes of the
        // same item are kept.
        JSONObject poItem = getPendingOps(itemId);

        if(poItem == null) {
            try {
                poItem = new JSONObject();
                poItem.put(PO_ITEM_ID, itemId);
            } catch (JSONException e) {
                Log(Log.DEBUG, "Unable to create poItem.", e);
                // Without an op object there is nothing to store, so the edit is dropped.
                return;
            }
        }

        JSONArray meta = poItem.optJSONArray(PO_ITEM_META);
        if(meta == null) {
            meta = new JSONArray();
        }

        boolean found = false;
        if(meta != null) {
            for (int i = 0; i < meta.length(); i++) {
                JSONObject obj = meta.optJSONObject(i);

                if(obj == null) {
                    continue;
                }

                // The size match is an exact string comparison against the stored sizeId.
                String id = obj.optString(PO_ITEM_META_SIZE_ID);

                if(!id.equals(sizeId)) {
                    continue;
                }

                try {
                    // Overwrites the entry at its own index, which keeps the order of the meta
                    // array.
                    meta.put(i, createItemMeta(sizeId, barcodes, qty));
                    found = true;
                    break;

                } catch (JSONException e) {
                    Log(Log.DEBUG, "Unable to add new meta item to array.", e);
                    break;
                }
            }
        }

        // A new size is appended only for a nonzero qty. A qty of 0 on a size that already has an
        // entry still replaces it, and refreshItemList then shows 0 as the adjusted quantity.
        if(!found && qty != 0) {
            meta.put(createItemMeta(sizeId, barcodes, qty));
        }

        try {
            poItem.put(PO_ITEM_META, meta);
        } catch (JSONException e) {
            Log(Log.DEBUG, "Unable to add put meta array into object.", e);
        }

        // The op is stored even when its meta array is empty, for example when an item's first
        // edit has qty 0.
        addToPendingOps(poItem);
    }

    /**
     * Keeps at most one op per item id: an op with a known id replaces the old one at the same
     * position, and any other op is appended.
     */
    private void addToPendingOps(JSONObject po) {
        if(po == null) return;

        String itemId = po.optString(PO_ITEM_ID);
        // Ops without an itemId are ignored, which also drops restored strings that lack one.
        if(itemId.isEmpty()) return;

        // The list is created lazily, because null stands for no pending edits.
        if(mPendingOps == null) {
            mPendingOps = new ArrayList<>();
        }

        boolean found = false;
        for(int i = 0; i < mPendingOps.size(); i++) {
            JSONObject poi = mPendingOps.get(i);
            if(poi == null) {
                continue;
            }

            String obj = poi.optString(PO_ITEM_ID);

            if(obj.equals(itemId)) {
                mPendingOps.set(i, po);
                found = true;
                break;
            }
        }

        if(!found) {
            mPendingOps.add(po);
        }
    }

    /**
     * Returns the live op object for the item, so changes the caller makes to it also change
     * mPendingOps.
     */
    private JSONObject getPendingOps(String itemId) {
        if(itemId == null) return null;
        if(mPendingOps == null) return null;

        for(JSONObject po : mPendingOps) {
            String poItemId = po.optString(PO_ITEM_ID);

            if(poItemId.equals(itemId)) {
                return po;
            }
        }
        return null;
    }

    /**
     * Finds the meta entry for an item and size, or null when either has no pending edit. With a
     * null sizeId the item's first entry is returned.
     */
    private JSONObject getPendingOpMeta(String itemId, String sizeId) {
        if(mPendingOps == null) return null;

        for(JSONObject po : mPendingOps) {
            String poItemId = po.optString(PO_ITEM_ID);

            if(poItemId.equals(itemId)) {
                JSONArray ja = po.optJSONArray(PO_ITEM_META);
                if(sizeId == null) {
                    return ja.optJSONObject(0);
                }

                ja = po.optJSONArray(PO_ITEM_META);
                for(int ii = 0; ii < ja.length(); ii++) {
                    JSONObject meta = ja.optJSONObject(ii);
                    if(meta == null) continue;

                    String size = meta.optString(PO_ITEM_META_SIZE_ID);

                    if(size.equals(sizeId)) {
                        return meta;
                    }
                }
            }
        }

        return null;
    }

    private void clearPendingOps() {
        mPendingOps = null;
    }

    /**
     * Replaces all pending edits with the outstanding quantity of every line: qty = ordered -
     * received. For example, 12 ordered and 5 received queues 7.
     */
    private void receiveAll() {
        clearPendingOps();

        boolean bError = false;
        if(mOrder != null) {
            List<OrderItem> orderItems = mOrder.getItemList();

            for (OrderItem orderItem : orderItems) {
                String itemId = orderItem.getItemId();

                // Order lines with an empty item id are skipped.
                if(itemId.isEmpty()) continue;

                String sizeId = orderItem.getSizeId();

                // items that need barcodes can't be received in bulk
                Item item = db.getItemById(itemId);
                // Types 3 and 4 are skipped and flagged for the toast. An item not found in the
                // database is still queued, since the check needs a loaded item.
                if(item != null && (item.getType() == 4 || item.getType() == 3)) {
                    bError = true;
                    continue;
                }

                int qty = orderItem.getOriginalQty() - orderItem.getReceivedQty();

                // Lines already fully or over received (qty <= 0) get no op.
                if(qty > 0) {
                    addToPendingOperation(itemId, sizeId, null, qty);
                }
            }
        }

        if(bError) {
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(mContext, "This order contains some items that need barcodes. Those must be received individually.", duration);
            toast.show();
        }

        // Redraw so the queued quantities show as adjustments before anything is sent.
        refreshItemList();
    }

    private void commitPendingOperations() {
        // With nothing pending, the activity finishes without setting a result.
        if(mPendingOps == null || mPendingOps.size() == 0) {
            finish();

        } else {
            // The sport and order id travel with the whole set of ops, sent as one JSON array.
            String sport = getOrderPrimarySportId();
            String orderId = mOrder.getCloudId();

            JSONArray items = new JSONArray();
            for(JSONObject po : mPendingOps) {
                items.put(po);
            }

            CommitPendingOpsTask task = new CommitPendingOpsTask(mContext, sport, orderId, items);
            // The task finishes the activity on success; on failure the edits stay pending.
            task.execute();
        }
    }

    /**
     * Picks the sport sent with the commit. With several sports it takes the current sport if the
     * order has it, otherwise the first; for example, sports [A, B] with current B gives B, and
     * current C gives A. One sport returns that sport, and none returns null.
     */
    private String getOrderPrimarySportId() {
        String[] sports = mOrder.getSports();
        if(sports.length > 1) {
            String currentSport = Util.getCurrentSport(mContext);
            if(currentSport != null) {
                for (String sport : sports) {
                    if (sport.equals(currentSport)) {
                        return sport;
                    }
                }

                return sports[0];

            } else {
                return sports[0];
            }
        } else if(sports.length == 1) {
            return sports[0];
        }

        return null;
    }

    /**
     * Sends the pending ops off the main thread and reports back to the activity. It is static and
     * holds the activity weakly, so a running request doesn't keep a closed activity in memory.
     */
    private static class CommitPendingOpsTask extends AsyncTask<Void, String, Boolean> {
        private WeakReference<ReceiveOrderActivity> weakReferenceContext;
        private ProgressDialog progBar;
        /**
         * The orientation requested before the task starts; it is restored when the task ends.
         */
        private int mLastOrientation;

        private String mSportId;
        private String mOrderId;
        private JSONArray mItems;

        private CommitPendingOpsTask(ReceiveOrderActivity context, String sportId, String orderId, JSONArray items) {
            this.weakReferenceContext = new WeakReference<>(context);
            this.mSportId = sportId;
            this.mOrderId = orderId;
            this.mItems   = items;
        }

        @Override
        protected void onPreExecute() {
            // Rotation is locked while the request runs so the activity isn't recreated under the
            // progress dialog. SCREEN_ORIENTATION_LOCKED exists from API 18 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final ReceiveOrderActivity activity = weakReferenceContext.get();
                if(activity != null) {
                    mLastOrientation = activity.getRequestedOrientation();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            }

            setupProgBar();
            progBar.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The real request runs only if the dry run with the same data succeeds. If the
            // activity is gone or the dry run fails, the result is false.
            final ReceiveOrderActivity activity = weakReferenceContext.get();

            // dry run first, then the real request
            if(activity != null && OrderOperations.receiveItems(activity, mSportId, mOrderId, mItems, true)) {
                boolean bResult = OrderOperations.receiveItems(activity, mSportId, mOrderId, mItems, false);

                if(bResult) {
                    // Item ids of the sent ops, one per array entry, with an empty string for an
                    // entry that isn't an object. They limit the follow-up sync to those items.
                    String[] itemIds = new String[mItems.length()];

                    for(int i = 0; i < mItems.length(); i++) {
                        JSONObject item = mItems.optJSONObject(i);
                        if(item == null) {
                            itemIds[i] = "";
                            continue;
                        }

                        itemIds[i] = item.optString(PO_ITEM_ID);
                    }

                    SyncService.startSync(activity, null, itemIds);
                }

                // The sync is started only after a successful real request, and its outcome
                // doesn't change the result.
                return bResult;
            }

            return false;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final ReceiveOrderActivity activity = weakReferenceContext.get();
                if(activity != null) {
                    activity.setRequestedOrientation(mLastOrientation);
                    activity.finish();
                }
            }

            if (progBar != null) { progBar.dismiss(); }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            final ReceiveOrderActivity activity = weakReferenceContext.get();
            if(activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    activity.setRequestedOrientation(mLastOrientation);
                }

                // The dialog is dismissed only when the activity still exists, because this whole
                // block needs it.
                if(progBar != null) { progBar.dismiss(); }

                if(result) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    Toast.makeText(activity, "Unable to process request.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * The Cancel button and back both cancel the progress dialog. Its cancel listener calls
         * cancel(true) on the task, which may interrupt the worker thread and sends completion to
         * onCancelled.
         */
        private void setupProgBar() {
            final ReceiveOrderActivity activity = weakReferenceContext.get();

            if(activity != null) {
                progBar = new ProgressDialog(activity);
                progBar.setMessage("Please Wait...");
                progBar.setCancelable(true);
                progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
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
        }

        private void cancelTask() {
            cancel(true);
        }
    }

    /**
     * Builds one meta entry. sizeId and barcodes are left out when null, and qty is always set;
     * for example, ("M", null, 3) gives {"sizeId":"M","qty":3}.
     */
    private JSONObject createItemMeta(String sizeId, JSONArray barcodes, int qty) {
        JSONObject o = new JSONObject();

        try {
            if(sizeId != null) {
                o.put(PO_ITEM_META_SIZE_ID, sizeId);
            }

            if(barcodes != null) {
                o.put(PO_ITEM_META_BARCODES, barcodes);
            }

            o.put(PO_ITEM_META_QTY, qty);

        } catch (JSONException e) {
            // On failure the entry is returned partly filled rather than null.
            Log(Log.DEBUG, "Unable to create item meta.", e);
        }

        return o;
    }


    /********************************************************************************************
     *
     *
     * UTILS METHODS
     *
     *
     *******************************************************************************************/
    // Section marker.
    public void UTILS() {}

    /********************************************************************************************
     *
     *
     * HARDWARE SCANNER METHODS
     *
     *
     *******************************************************************************************/
    // Section marker.
    public void HARDWARE_SCANNER() {}

    /**
     * Opens the row for a scanned item. code is matched against each order line's item id and
     * userId against its size id. An empty userId clicks the matching lines with no size, and
     * every matching line gets a click.
     */
    private void handleItemBarcodeScan(String code, String userId) {
        if(code == null || mOrder == null) return;

        if(userId == null) {
            userId = "";
        }

        List<OrderItem> orderItems = mOrder.getItemList();
        if(orderItems.size() != 0) {
            for(OrderItem orderItem : orderItems) {
                if(code.equals(orderItem.getItemId())) {
                    if(userId.isEmpty()) {
                        mItemListAdapter.forceClick(orderItem.getItemId(), null);
                    } else if(userId.equals(orderItem.getSizeId())) {
                        mItemListAdapter.forceClick(orderItem.getItemId(), orderItem.getSizeId());
                    }
                }
            }
        }

        // Cleared so the next onResume doesn't repeat this scan.
        mScannedItem = null;
    }

    private void startScanners() {
        // The receiver is registered through HoneywellScanner with this activity; stopScanners
        // undoes it in onPause.
        HoneywellScanner.startScanner(this, honeywellBarcodeDataReceiver);
     }

    private void stopScanners() {
        HoneywellScanner.stopScanner(this, honeywellBarcodeDataReceiver);
    }

    /**
     * Receives hardware scans. The raw data becomes a code, which a background task looks up; the
     * task reports to onBarcodeLookupComplete, since this activity is both its context and its
     * callback.
     */
    private BroadcastReceiver honeywellBarcodeDataReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = HoneywellScanner.processData(intent);

            HoneywellScanner.BarcodeLookupTask task =
                new HoneywellScanner.BarcodeLookupTask(mContext, mContext);
            task.execute(code);
        }
    };

    @Override
    public void onBarcodeLookupComplete(List<HoneywellScanner.ScannedObject> items) {
        boolean found = false;

        for(HoneywellScanner.ScannedObject scannedObject : items) {
            if(scannedObject.getScanType() == 2) {
                found = true;
                handleItemBarcodeScan(scannedObject.getItemId(), scannedObject.getSizeId());
                break;
            }
        }

        if(!found) {
            Toast.makeText(mContext, "Barcode not found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logging helpers that all end in Debug.Log with this activity. The one-argument form uses
     * level 1 and passes no exception.
     */
    private void Log(String message) {
        Log(1, message);
    }

    private void Log(int level, String message) {
        Log(level, message, null);
    }

    private void Log(int level, String message, Exception e) {
        Debug.Log(mContext, level, message, e);
    }

    /*******************************************************************************************
     *
     *
     * INNER CLASSES
     *
     *
     ******************************************************************************************/

    /* ******************************************************************************************
    * PURPOSE: To prompt the user to receive an item by qty or barcode.
    * RETURNS: The result is passed back to the hosting ReceiveOrderActivity.
    *******************************************************************************************/
    public static class ReceiveItemDialog extends DialogFragment {
        /**
         * Values from the row: ordered quantity, already received quantity and pending adjustment.
         */
        private int oriQty = 0;
        private int recQty = 0;
        private int adjQty = 0;

        private String itemId;
        private String sizeId;
        private int itemType;

        private EditText barcodeInput;
        private EditText recQtyInput;

        /**
         * Counts taps on the positive button; a second tap lets a unique item be received without
         * a barcode.
         */
        private int posButtonTapCount = 0;

        /**
         * All values go into the arguments bundle rather than fields, so the fragment manager
         * restores them when the dialog is recreated.
         */
        public static ReceiveItemDialog newInstance(String title, String itemId, int itemType, String sizeId, int oriQty, int recQty, int adjQty, String existingBarcode) {
            ReceiveItemDialog frag = new ReceiveItemDialog();
            Bundle args = new Bundle();

            args.putString("title", title);
            args.putString("itemId", itemId);
            args.putInt("itemType", itemType);
            // A null sizeId is left out. getString then returns null in onCreateDialog, so null
            // comes back unchanged.
            if(sizeId != null) {
                args.putString("sizeId", sizeId);
            }
            args.putInt("oriQty", oriQty);
            args.putInt("recQty", recQty);
            args.putInt("adjQty", adjQty);
            args.putString("existingBarcode", existingBarcode);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            String title  = bundle.getString("title");
            itemId        = bundle.getString("itemId");
            itemType      = bundle.getInt("itemType");
            sizeId        = bundle.getString("sizeId");
            oriQty        = bundle.getInt("oriQty");
            recQty        = bundle.getInt("recQty");
            adjQty        = bundle.getInt("adjQty");
            String ebc    = bundle.getString("existingBarcode");

            LayoutInflater inflater = getActivity().getLayoutInflater();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);

            View rimDialog;

            // The label becomes Return Item for a unique item that is already received or pending.
            String posButtonText = "Receive Item";
            // Every type except 4 gets the quantity layout; type 4 gets the barcode layout.
            if(itemType != 4) {
                rimDialog = inflater.inflate(R.layout.dialog_receive_item, null);

                TextView titleTV    = rimDialog.findViewById(R.id.title);
                TextView qtyOrdTV   = rimDialog.findViewById(R.id.qty_ordered_textview);
                TextView qtyRecTV   = rimDialog.findViewById(R.id.qty_received_textview);
                recQtyInput         = rimDialog.findViewById(R.id.rec_qty_input);

                titleTV.setText(title);
                qtyOrdTV.setText("Ordered: " + String.valueOf(oriQty));
                qtyRecTV.setText("Received: " + String.valueOf(recQty));

                // A pending quantity is shown as text. Otherwise the remaining amount is only a
                // hint: 10 ordered and 4 received hints 6, and over-received lines hint 0.
                if(adjQty > 0) {
                    recQtyInput.setText(String.valueOf(adjQty));
                } else {

                    int qty = oriQty - recQty;
                    if (qty < 0) {
                        qty = 0;
                    }

                    recQtyInput.setHint(String.valueOf(qty));
                }
                // Touching the field clears it, so new input never mixes with the shown value.
                // Returning false keeps normal touch handling, such as focus and the keyboard.
                recQtyInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ((EditText) v).setText("");
                        return false;
                    }
                });

                // The positive handler set here is replaced in onResume so the dialog can stay
                // open.
                builder.setView(rimDialog)
                    .setPositiveButton(posButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onPositiveClick();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            } else {
                rimDialog = inflater.inflate(R.layout.dialog_receive_item_unique, null);

                TextView titleTV    = rimDialog.findViewById(R.id.title);

                titleTV.setText(title);

                // The scan goes through the activity, and its result comes back to addBarcode
                // through RC_BARCODE_SCAN_ADD_UNIQUE.
                rimDialog.findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ReceiveOrderActivity) getActivity()).addUniqueItemScanBarcode();
                    }
                });

                barcodeInput = rimDialog.findViewById(R.id.rec_barcode_input);
                // Prefilled with the row's current barcode, which may be a pending one.
                barcodeInput.setText(ebc);
                barcodeInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ((EditText) v).setText("");
                        return false;
                    }
                });

                // When the item is already received or pending, barcode entry is hidden and the
                // dialog offers a return instead.
                int nTmp = adjQty + recQty;
                if(nTmp > 0) {
                    barcodeInput.setVisibility(View.INVISIBLE);
                    rimDialog.findViewById(R.id.scan_button).setVisibility(View.INVISIBLE);

                    if(ebc == null || ebc.isEmpty()) {
                        ((TextView) rimDialog.findViewById(R.id.barcode_label)).setText("No Barcode");
                    } else {
                        ((TextView) rimDialog.findViewById(R.id.barcode_label)).setText("Barcode: " + ebc);
                    }

                    posButtonText = "Return Item";
                }

                builder.setView(rimDialog)
                    .setPositiveButton(posButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onPositiveClick();
                        }
                    }).
                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            }

            Dialog dialog = builder.create();
            Window window = dialog.getWindow();
            if(window != null) {
                // Asks for the soft keyboard to be visible when the dialog opens.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();
            // replace the default handler so the dialog can stay open after a tap
            final AlertDialog dialog = ((AlertDialog) getDialog());
            // getButton returns the button only once the dialog is shown, and it is shown by the
            // time the fragment resumes.
            final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPositiveClick();
                }
            });
        }

        /**
         * Turns the input into a quantity and hands it to the activity, then closes the dialog
         * unless it returned early.
         */
        private void onPositiveClick() {
            int qty = 0;
            String bc = null;

            posButtonTapCount++;

            if(itemType != 4) {
                if (recQtyInput.getText().length() == 0) {
                    // An empty field uses the hint, so tapping at once receives the remaining
                    // amount. Text that doesn't parse falls back to 0.
                    qty = Util.parseInt(recQtyInput.getHint(), 0);
                } else {
                    qty = Util.parseInt(recQtyInput.getText().toString(), 0);
                }

            } else {
                if (barcodeInput != null) {
                    // barcodeInput is set only in the unique layout, which is the layout this
                    // branch serves.
                    bc = barcodeInput.getText().toString();
                }

                if(recQty > 0) {      // item has been received already
                    qty = -1;
                } else if(adjQty > 0){          // adjusting an already adjusted item
                    qty = 0;
                } else {
                    // A first tap with no barcode only warns. The counter lets the second tap go
                    // through with qty 1 and an empty barcode.
                    if(posButtonTapCount > 1 || (bc != null && !bc.isEmpty())) {
                        qty = 1;
                    } else {
                        Toast.makeText(
                            getActivity(),
                            "Please enter a barcode for this item. Tap again to skip.",
                            Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            ((ReceiveOrderActivity) getActivity()).handleReceiveItemDialogResults(itemId, itemType, sizeId, qty, bc);
            this.dismiss();
        }

        /**
         * Called from onActivityResult with the first unknown scanned barcode. In the quantity
         * layout barcodeInput is null and this does nothing.
         */
        public void addBarcode(String barcode) {
            if(barcodeInput != null) {
                barcodeInput.setText(barcode);
            }
        }
    }


    /* ******************************************************************************************
    * PURPOSE: To prompt the user to add barcodes to and receive an item with x number of qty.
    * RETURNS: The result is passed back to the hosting ReceiveOrderActivity.
    *******************************************************************************************/
    public static class AddBarcodeDialog extends DialogFragment {
        private String itemId;
        private String sizeId;
        /**
         * One field per unit, in layout order; their count is the quantity reported back.
         */
        private List<EditText> barcodeEtList;

        public static AddBarcodeDialog newInstance(String itemId, String sizeId, int quantity) {
            AddBarcodeDialog frag = new AddBarcodeDialog();
            Bundle args = new Bundle();

            args.putString("itemId", itemId);
            if(sizeId != null) {
                args.putString("sizeId", sizeId);
            }
            args.putInt("qty", quantity);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            itemId        = bundle.getString("itemId");
            sizeId        = bundle.getString("sizeId");
            int qty       = bundle.getInt("qty");
            String[] barcodes = null;

            // Barcodes typed before the dialog was recreated are restored into the new fields.
            if(savedInstanceState != null) {
                barcodes = savedInstanceState.getStringArray("barcodes");
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view               = inflater.inflate(R.layout.dialog_receive_add_barcodes, null);
            LinearLayout layout     = view.findViewById(R.id.barcode_list_container);

            view.findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ReceiveOrderActivity) getActivity()).addSubItemScanBarcode();
                }
            });

            barcodeEtList = new ArrayList<>();
            // A qty of 0 or less creates no fields, and the dialog then returns an empty array
            // with quantity 0.
            for(int i = 0; i < qty; i++) {
                // Fields are built in code, not from the layout, so their number always matches
                // the qty argument.
                EditText et = new EditText(getActivity().getApplicationContext());
                layout.addView(et);
                barcodeEtList.add(et);
            }

            if(barcodes != null) {
                addBarcode(barcodes);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);

            builder.setView(view)
                .setPositiveButton("Receive Item", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onPositiveClick();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            // replace the default handler so the dialog can stay open after a tap
            final AlertDialog dialog = ((AlertDialog) getDialog());
            final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPositiveClick();
                }
            });
        }

        /**
         * Empty fields don't block the receipt: each becomes "Not Set" and a warning toast is
         * shown. For example, 3 fields with one left empty send 3 barcodes, one of them "Not Set".
         */
        private void onPositiveClick() {
            String barcode;
            JSONArray sa = new JSONArray();
            for(EditText et : barcodeEtList) {
                barcode = et.getText().toString();
                if(barcode.isEmpty()) {
                    Toast.makeText(
                        getActivity(),
                        "Not all barcodes were entered. Please add barcodes before attempting to issue the item.",
                        Toast.LENGTH_LONG).show();
                    barcode = "Not Set";
                }

                sa.put(barcode);
            }

            ((ReceiveOrderActivity) getActivity()).handleAddBarcodeDialogResults(itemId, sizeId, sa, sa.length());
            this.dismiss();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Only filled fields are saved, and restoring packs them into the first fields, so
            // gaps close: A, empty, C comes back as A, C, empty.
            super.onSaveInstanceState(outState);

            List<String> barcodes = new ArrayList<>();
            for (EditText et : barcodeEtList) {
                String s = et.getText().toString();
                if(!s.isEmpty()) {
                    barcodes.add(s);
                }
            }

            String[] barcodeArray = new String[barcodes.size()];
            for(int i=0; i < barcodes.size(); i++) {
                String bc = barcodes.get(i);
                if(bc == null) {
                    bc = "";
                }

                barcodeArray[i] = bc;
            }

            outState.putStringArray("barcodes", barcodeArray);
        }

        /**
         * Each barcode goes into the first empty field. Once all fields are filled, further
         * barcodes are dropped; 3 fields with 1 filled and 3 scanned keep only the first 2 scans.
         */
        public void addBarcode(String[] barcodes) {
            for(String barcode : barcodes) {
                for (EditText et : barcodeEtList) {
                    String s = et.getText().toString();
                    if(s.isEmpty()) {
                        et.setText(barcode);
                        break;
                    }
                }
            }
        }
    }
}
