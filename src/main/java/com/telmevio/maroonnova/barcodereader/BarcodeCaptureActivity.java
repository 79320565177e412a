/*
 * Collects codes from either the camera's barcode detector or NFC tags, looks each one up in the
 * local database on a background task, and shows a removable chip for every match or unknown code,
 * then hands the collected lists back to the caller as result extras. Detections flow through
 * onBarcodeDetected or processNfcMessage into addBarcode, which skips codes already in the
 * all-barcodes list before starting a BarcodeLookupTask. The task sorts hits into the user id,
 * item data and unknown lists, and onPostExecute builds chips from them. Those four lists are
 * shared between the background task and the UI thread through synchronized accessors. removeChip
 * and the archived-result path undo entries in all four lists. mTech selects the active input, and
 * changeTechMode, called from onResume, depends on the views that setupUI finds in onCreate.
 */
package com.telmevio.maroonnova.barcodereader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.barcodereader.ui.camera.CameraSource;
import com.telmevio.maroonnova.barcodereader.ui.camera.CameraSourcePreview;
import com.telmevio.maroonnova.barcodereader.ui.camera.GraphicOverlay;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.NfcTag;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.ui.activitys.EditUserActivity;
import com.telmevio.maroonnova.ui.activitys.IssueItemActivity;
import com.telmevio.maroonnova.utils.Analytics;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans barcodes with the camera or NFC tags, looks up the matching people and items
 * and shows each result as a chip.
 */
public final class BarcodeCaptureActivity extends BaseActivity implements BarcodeDetectedInterface {

    public void NFC(){}
    public void CAMERA(){}
    public void UI(){}
    private void Util(){}

    private static final String TAG = "Barcode-reader";

    /**
     * Input source codes. TECH_NONE in the launch extras means "use the last source saved under
     * scanLastTech". The FAB toggles only between TECH_CAMERA and TECH_NFC.
     */
    public static final int TECH_NONE = 0;
    public static final int TECH_CAMERA = 1;
    public static final int TECH_NFC = 2;
    public static final int TECH_EXT_SCANNER = 3;

    /**
     * Launch contexts. They choose the options menu, and CONTEXT_SINGLE_BARCODE makes the first
     * finished lookup return at once. CONTEXT_NFC_SCAN is set when the activity is started
     * directly by an NDEF-discovered intent.
     */
    public final static int CONTEXT_NONE = 0;
    public final static int CONTEXT_ISSUE = 1;
    public final static int CONTEXT_SINGLE_BARCODE = 2;
    public final static int CONTEXT_NFC_SCAN = 3;
    public final static int CONTEXT_RETURN = 4;

    /**
     * Keys read from the launch extras in onCreate; scanBarcode only fills BUNDLE_CONTEXT.
     */
    public final static String BUNDLE_TECH = "com.telmevio.barcode.TECH";
    public final static String BUNDLE_CONTEXT = "com.telmevio.barcode.CONTEXT";

    /**
     * Keys that returnResults writes into the result extras. ITEM_DATA holds a JSON array string
     * of ScannedItem objects, which getItemResult turns back into a list.
     */
    public final static String RETURN_BUNDLE_ALL_BARCODES = "com.telmevio.barcode.ALL_BARCODES";
    public final static String RETURN_BUNDLE_USER_IDS = "com.telmevio.barcode.USER_IDS";
    public final static String RETURN_BUNDLE_ITEM_DATA = "com.telmevio.barcode.ITEM_DATA";
    public final static String RETURN_BUNDLE_UNKNOWN_BARCODES = "com.telmevio.barcode.UNKNOWN_BARCODES";

    /**
     * Key for the saved barcode list. onCreate restores that list and looks every code up again to
     * rebuild the other lists and the chips.
     */
    public static final String STATE_ALL_BARCODES = "STATE_ALL_BARCODES";

    /**
     * Set by the enable-NFC dialog's OK button just before it opens the system NFC settings.
     * onResume then restarts NFC dispatch quietly instead of re-running changeTechMode, and clears
     * the flag.
     */
    private boolean sentToNfcSettings = false;

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Chip text limit per line for sub-items: a line longer than 17 is cut to 14 characters plus
     * "...". Twice this value (34) is the limit for size labels, which are cut to 28 characters
     * plus "...".
     */
    private static final int maxBarcodeChipTextLength = 17;

    /**
     * Kinds of chip result. They decide whether the result dialog offers an Open button and which
     * edit screen launchOpen starts.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Opened in onCreate before any lookup can start; it is queried both from BarcodeLookupTask's
     * background thread and from chip clicks on the UI thread.
     */
    private DOA db;

    /**
     * Launch context, one of the CONTEXT_ values; it defaults to CONTEXT_NONE when no extras are
     * given.
     */
    private int mAppContext;
    private Bundle mBundle;
    /**
     * mAllBarcodeList holds every accepted code and is the duplicate check in addBarcode.
     * mUserIdList holds cloud ids of matched people, mUnknownList holds codes with no database
     * match, and mItemDataList holds one entry per distinct item, size or sub-item. All four are
     * created lazily by their accessors.
     */
    private ArrayList<String> mAllBarcodeList;
    private List<String> mUserIdList;
    private List<String> mUnknownList;
    private List<ScannedItem> mItemDataList;

    /**
     * Running counter stamped on each ScannedItem as it is built in the background task. It is
     * never reset, so it records the order in which items were matched during this activity's
     * life.
     */
    private int scanIndex = 0;

    /**
     * Switches between camera and NFC; its icon shows the mode it will switch to.
     */
    FloatingActionButton mFab;

    // mPreview is the UI component that displays the camera feed.
    private CameraSourcePreview mPreview;
    /**
     * Overlay handed both to the preview and to the tracker factory so detected barcodes can be
     * drawn over the camera feed.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    /**
     * NFC foreground-dispatch parameters. startNfcForground creates them lazily and reuses them on
     * each restart.
     */
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private IntentFilter[] mNfcIntentFilters;
    private String[][] mNfcTechLists;

    private CameraSource mCameraSource;
    /**
     * Built once in initCamera and given to the tracker factory; it routes each detection back to
     * onBarcodeDetected on this activity.
     */
    private BarcodeDetectedCallback mCallback;
    private BarcodeCaptureActivity mContext;

    /**
     * Read when the camera source is built and flipped by toggleFocus and toggleTorch, so a
     * rebuilt source keeps the user's last focus and torch choice.
     */
    private boolean mAutoFocus = true;
    private boolean mUseFlash = false;
    private int mTech;

    /**
     * Starts the scanner with only a launch context; the input source falls back to the last one
     * used. Results arrive in the caller's onActivityResult under requestCode, and getItemResult
     * can decode their item data.
     */
    public static void scanBarcode(Activity activity, int requestCode, int appContext) {
        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_CONTEXT, appContext);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = this;
        Log(0, "--onCreate--");

        // The launch intent may be an NDEF intent from the system, so it is kept here and
        // processed again after the views and database are ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            mBundle = intent.getExtras();
        }
        SharedPreferences pref = Util.getSavePref(mContext);

        if(mBundle != null) {
            mAppContext = mBundle.getInt(BUNDLE_CONTEXT, CONTEXT_NONE);
            mTech = mBundle.getInt(BUNDLE_TECH,TECH_NONE);
        } else {
            mAppContext = CONTEXT_NONE;
            mTech = TECH_NONE;
        }
        // With no source chosen by the caller, the saved scanLastTech choice is used, and the
        // camera is used on first run.
        if(mTech == TECH_NONE) {
            mTech = pref.getInt("scanLastTech", TECH_CAMERA);
        }

        // If we get an NFC tag intent we automatically want to just do nfc and nothing else.
        if(mAppContext == CONTEXT_NONE && intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            mAppContext = CONTEXT_NFC_SCAN;
            mTech = TECH_NFC;
        }

        // Must run before initCamera and before onResume's changeTechMode, which use mFab,
        // mPreview, mGraphicOverlay and the camera and NFC layouts.
        setupUI();

        // Opened before reloadState and processNfcMessage, because both can start lookups that
        // query it.
        db = new DOA(mContext);
        db.open();

        // Only the barcode list is saved. Each restored code is looked up again, which refills the
        // user, item and unknown lists and re-creates the chips without adding the code to the
        // barcode list a second time.
        if (icicle != null) {
            ArrayList<String> bc = icicle.getStringArrayList(STATE_ALL_BARCODES);
            if(bc != null && bc.size() > 0) {
                setAllBarcodeList(bc);
                reloadState();
            }
        }

        // Now do NFC if we have an intent.
        processNfcMessage(intent);

        // Only builds the camera source here (false). Starting it is left to onResume, whose
        // changeTechMode calls initCamera(true).
        if(usingTech(TECH_CAMERA)) {
            initCamera(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Foreground dispatch uses a SINGLE_TOP PendingIntent, so tags read while this activity is
        // in front arrive here instead of starting a new instance.
        super.onNewIntent(intent);
        Log(0, "--onNewIntent--");
        processNfcMessage(intent);
    }

    private void setupUI() {
        setContentView(R.layout.activity_barcode_scanner);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        }

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the camera and NFC modes toggle; for any other mTech value a tap does
                // nothing.
                switch(mTech) {
                    case TECH_CAMERA:
                        changeTechMode(TECH_NFC);
                        break;
                    case TECH_NFC:
                        changeTechMode(TECH_CAMERA);
                        break;
                }
            }
        });

        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuRes = R.menu.menu_barcode_scanner;
        // CONTEXT_NONE and CONTEXT_NFC_SCAN keep the default scanner menu.
        switch(mAppContext) {
            case CONTEXT_ISSUE:
                menuRes = R.menu.menu_barcode_scanner_issue;
                break;
            case CONTEXT_SINGLE_BARCODE:
                menuRes = R.menu.menu_barcode_scanner_single;
                break;
            case CONTEXT_RETURN:
                menuRes = R.menu.menu_barcode_scanner_return;
                break;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuRes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button cancels the scan, so the caller receives RESULT_CANCELED and none of the
        // collected codes.
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            if (mBundle != null) {
                intent.putExtras(mBundle);
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        // Finishing from the menu returns the collected lists with RESULT_OK, just as the back key
        // does.
        if(id == R.id.action_finish) {
            returnResults();
            return true;
        }
        if(id == R.id.action_issue) {
            // Issuing needs the network, so offline mode stops here with a message and the scanner
            // stays open.
            if(NetworkRequest.isOfflineMode(mContext)) {
                Util.showBasicMessageDialog(mContext, "Offline Mode", "Unable to issue/return while in offline mode.");
                return true;
            }
            // Hands the scanned users and items straight to the issue screen, then closes with
            // RESULT_CANCELED so the caller does not act on the same scan a second time.
            launchIssueItem();
            Intent intent = new Intent();
            if (mBundle != null) {
                intent.putExtras(mBundle);
            }
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return true;
        }
        if(id == R.id.action_focus_toggle) {
            toggleFocus();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scanned barcodes so they can be restored after configuration changes.
     * @param savedInstanceState The state to save into.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the live list of codes; onCreate reads it back under the same key.
        savedInstanceState.putStringArrayList(STATE_ALL_BARCODES, getAllBarcodeList());
    }

    /**
     * Starts one lookup task per restored code, and chips appear as each task completes.
     * addToAllBarcodeList is not called, because the codes are already in the restored list.
     */
    private void reloadState() {
        for(String b : getAllBarcodeList()) {
            new BarcodeLookupTask().execute(b);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // When returning from the NFC settings screen, dispatch is restarted with errors
        // suppressed, so the dialog does not reappear if NFC is still off.
        if(sentToNfcSettings) {
            startNfcForground(true);
            sentToNfcSettings = false;
        } else {
            // Re-applies the current mode on every resume. This stops and restarts the camera and
            // NFC dispatch and saves the mode as the last one used.
            changeTechMode(mTech);
        }
    }

    /**
     * Stops the camera and the NFC foreground dispatch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log(0, "--onPause--");
        // The preview is stopped but mCameraSource is kept, so onResume can start it again without
        // rebuilding.
        stopCamera();

        // Foreground dispatch has to be disabled before the activity leaves the foreground, so it
        // is turned off on every pause and turned on again in onResume.
        stopNfcForground();
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode) {
            // Back returns the scanned data with RESULT_OK rather than cancelling; that is the
            // difference from the up button.
            case KeyEvent.KEYCODE_BACK:
                returnResults();
                return false;
            case KeyEvent.KEYCODE_CAMERA:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Creates the detection callback once. With camera permission granted it builds the source
     * once and starts it only when asked. Without permission it requests it, and a grant later
     * calls back here with true from onRequestPermissionsResult.
     */
    private void initCamera(boolean startImmediately) {
        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.

        if(mCallback == null) {
            mCallback = new BarcodeDetectedCallback((BarcodeDetectedInterface) mContext);
        }
        int rc = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);

        if (rc == PackageManager.PERMISSION_GRANTED) {
            if(mCameraSource == null) {
                mCameraSource = buildCameraSource();
            }
            if(startImmediately) {
                startCamera();
            }
        } else {
            requestCameraPermission();
        }
    }

    @NonNull
    private CameraSource buildCameraSource() {
        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        Context context = getApplicationContext();
        BarcodeDetector barcodeDetector;
        // The detector is built without a format restriction, so it looks for every barcode format
        // the vision library supports.
        barcodeDetector = new BarcodeDetector.Builder(context).build();

        // The multi-processor gives each tracked barcode its own tracker from this factory;
        // detections reach mCallback and then onBarcodeDetected.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, mCallback);

        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log(1,"Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky storage-low broadcast,
            // so a non-null result means storage is low right now and the detector libraries may
            // not download.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log(3, getString(R.string.low_storage_error));
            }
        }

        // Creates the camera source, requesting a preview size that matches the screen.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);

        // Requests a preview the size of the screen in pixels, for example 1080 by 2340, at 15
        // frames per second; the source is left to pick the nearest supported size.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        builder.setRequestedPreviewSize(w, h)//sets the camera resolution
                .setRequestedFps(15.0f);//fps

        // Continuous autofocus is the default. When the user turns it off with the focus menu
        // item, macro focus is used instead for close-up codes.
        builder.setFocusMode(mAutoFocus?Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:Camera.Parameters.FOCUS_MODE_MACRO);
        builder.setFlashMode(mUseFlash?Camera.Parameters.FLASH_MODE_TORCH:null);

        return builder.build();
    }

    /**
     * A Play services problem only shows the error dialog; the camera start is still tried.
     */
    private void startCamera() throws SecurityException {
        // Check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        try {
            // On IOException or NullPointerException, any existing source is released and cleared,
            // so the next initCamera call builds a new one.
            mPreview.start(mCameraSource, mGraphicOverlay);
        } catch (IOException | NullPointerException e) {
            Log(4,"Unable to start camera source.", e);
            if(mCameraSource != null) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }

    }

    private void stopCamera() {
        // Stops the preview only. The source object survives, so a pause and resume does not
        // rebuild the detector.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override
    public void onBarcodeDetected(int format, String r) {
        // The format name is used only in this log line.
        Debug.Log(null, 0, "Listener", "format: " + barcodeDisplayFormat(format) + " val: " + r, null);
        // Remove leading zeros
        while(r.startsWith("0")) {
            r = r.substring(1);
        }
        addBarcode(r);
        Analytics.basicLog(Analytics.EVENT_SCANNER_SCAN_BARCODE);
    }

    /**
     * Maps a vision-library format constant to a readable name for logging; any other value prints
     * as "Unknown: " followed by the number.
     */
    private String barcodeDisplayFormat(int i) {
        String s;
        switch(i) {
            case Barcode.CODABAR:   s = "CODABAR"; break;
            case Barcode.CODE_39:   s = "CODE_39"; break;
            case Barcode.CODE_93:   s = "CODE_93"; break;
            case Barcode.CODE_128:  s = "CODE_128"; break;
            case Barcode.DATA_MATRIX:  s = "DATA_MATRIX"; break;
            case Barcode.EAN_8:  s = "EAN_8"; break;
            case Barcode.EAN_13:  s = "EAN_13"; break;
            case Barcode.ITF:  s = "ITF"; break;
            case Barcode.ISBN:  s = "ISBN"; break;
            case Barcode.PDF417:  s = "PDF417"; break;
            case Barcode.UPC_A:  s = "UPC_A"; break;
            case Barcode.UPC_E:  s = "UPC_E"; break;
            case Barcode.AZTEC:  s = "AZTEC"; break;
            default: s = "Unknown: " + i; break;
        }
        return s;
    }

    /**
     * With bIgnoreErrors true (used when NFC is not the chosen mode) a missing or disabled adapter
     * is silent. With false, the user gets a toast or the enable dialog. When the adapter is
     * enabled, dispatch is turned on in either mode.
     */
    private void startNfcForground(boolean bIgnoreErrors) {
        Log(0, "--startNfcForground--");
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if(mNfcAdapter == null) {
            Log(3,"No NFC hardware.");
            if(!bIgnoreErrors) {
                Toast.makeText(mContext, "This device does not support NFC.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!mNfcAdapter.isEnabled()) {
            if(!bIgnoreErrors) {
                showEnableNfcDialog();
            }
        } else {
            if(mNfcPendingIntent == null) {
                // The PendingIntent re-targets this activity with SINGLE_TOP, so dispatched tags
                // reach onNewIntent. It is created once and reused.
                mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            }

            if(mNfcIntentFilters == null) mNfcIntentFilters = new IntentFilter[] {};

            // Each inner array lists technologies a tag must all have, and the outer array is an
            // OR, so a tag with either Ndef or NdefFormatable is dispatched here.
            if( mNfcTechLists == null) mNfcTechLists = new String[][] { new String[] { Ndef.class.getName() }, new String[] { NdefFormatable.class.getName() } };

            if (mNfcAdapter != null && mNfcPendingIntent != null) {
                mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mNfcIntentFilters, mNfcTechLists);
            } else {
                Log(3,"Unable to start foreground NFC service.");
            }
        }
    }

    private void stopNfcForground() {
        Log(0, "--stopNfcForground--");
        // Skipped when startNfcForground found no NFC hardware, because mNfcAdapter is then null.
        if(mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Handles the three NFC discovery actions and ignores all other intents. Nothing is added
     * unless the intent carries NDEF messages. For each message, records with the app's two MIME
     * types are parsed as NfcTag JSON and their id is added. If no such record parses, the tag's
     * hardware id in hex is added instead.
     */
    private void processNfcMessage(Intent intent) {
        Log(0, "--processNfcMessage--");

        if(intent == null) return;
        String action = intent.getAction();
        if(action == null) return;
        if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The hex form of the tag's hardware id is the fallback code, used when a message
            // holds no parsable app record.
            String tagNum = bytesToHexString(tag.getId());
            Log(0, "Tag number" + tagNum);
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    NdefRecord[] records = msgs[i].getRecords();

                    // Becomes true once a record has been parsed and passed to processNfcTag, even
                    // if processNfcTag then drops it for having an empty id.
                    boolean ourRecord = false;
                    for(NdefRecord r : records) {
                        String mime = r.toMimeType();
                        if(mime != null && (mime.equals("application/com.telmevio") || mime.equals("application/vnd.at-equipcheck+json"))) {
                            try {
                                byte[] payload = r.getPayload();
                                if (payload != null) {
                                    // The payload is read as US-ASCII JSON. A JSONException from
                                    // the NfcTag constructor is logged and that record skipped,
                                    // leaving ourRecord unchanged.
                                    NfcTag nfcTag = new NfcTag(new String(payload, Charset.forName("US-ASCII")));

                                    // Process the tag's json
                                    processNfcTag(nfcTag);
                                    ourRecord = true;
                                }
                            } catch(JSONException e) {
                                Log(3, "Unable to parse NFC record.", e);
                            }
                        }
                    }
                    // The hardware-id fallback is applied per message, so each message without an
                    // app record adds the same id. addBarcode ignores the repeats.
                    if(!ourRecord) {
                        addBarcode(tagNum);
                        Analytics.basicLog(Analytics.EVENT_SCANNER_SCAN_NFC);
                    }
                }
            }
        }
    }

    /**
     * Builds "0x" followed by two lowercase hex digits per byte; for bytes {0x04, 0xA1} the result
     * is "0x04a1". A null or empty array returns null, which addBarcode rejects.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The byte is sign-extended when promoted, so the 0x0F mask is needed. For 0xA1 (-95),
            // the shift gives 0x0FFFFFFA, masked to 0xA, written as 'a'.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    /**
     * A tag version newer than NfcTag.TAG_VERSION is only logged, and the id is still used. An
     * empty id ends processing without adding anything.
     */
    private void processNfcTag(NfcTag tag) {
        Log(0, "processNfcTag: " + tag.toString());

        int version = tag.getVersion();
        String id = tag.getId();

        if(version > NfcTag.TAG_VERSION) {
            Log(3,"Tag is a newer version than we have.");
        }
        if(id.isEmpty()) {
            Log(3,"No id number for this tag.");
            return;
        }

        addBarcode(id);
        Analytics.basicLog(Analytics.EVENT_SCANNER_SCAN_NFC);

    }

    /**
     * Shown when NFC mode is chosen and the adapter is switched off.
     */
    public void showEnableNfcDialog() {
        DialogFragment dialog = new enableNfcDialog();
        dialog.show(getSupportFragmentManager(), "enableNfcDialog");
    }
    /**
     * OK marks the host activity so onResume knows it is coming back from the settings screen,
     * then opens the NFC settings. Cancel only dismisses.
     */
    public static class enableNfcDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);
            builder.setTitle("Enable NFC")
                    .setMessage("In order to scan NFC tags you must enable NFC on this device.")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((BarcodeCaptureActivity)getActivity()).sentToNfcSettings = true;
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Writes the results into mBundle, the launch extras, so the caller gets back its own keys
     * along with the results. Barcode, user and unknown arrays are put only when Util.listToArray
     * returns non-null. Item data is always written, as "[]" when nothing was matched.
     */
    private void returnResults() {
        Log(0, "--returnResults--");

        Intent intent = new Intent();

        if (mBundle == null) {
            mBundle = new Bundle();
        }

        String[] allBarcodes = Util.listToArray(getAllBarcodeList());
        if (allBarcodes != null) {
            mBundle.putStringArray(RETURN_BUNDLE_ALL_BARCODES, allBarcodes);
        }

        String[] userIds = Util.listToArray(getUserIdList());
        if (userIds != null) {
            mBundle.putStringArray(RETURN_BUNDLE_USER_IDS, userIds);
        } else {
            Log(0, "no users to return");
        }

        List<ScannedItem> sItems = getItemDataList();
        JSONArray a = new JSONArray();
        for (ScannedItem si : sItems) {
            a.put(si.toJSON());
        }
        mBundle.putString(RETURN_BUNDLE_ITEM_DATA, a.toString());

        String[] unknownItems = Util.listToArray(getUnknownList());
        if (unknownItems != null) {
            mBundle.putStringArray(RETURN_BUNDLE_UNKNOWN_BARCODES, unknownItems);
        }

        if (mBundle != null) {
            intent.putExtras(mBundle);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The code goes into the barcode list before its lookup starts, so repeated detections of the
     * same code while a lookup is still pending are ignored.
     */
    private void addBarcode(String code) {
        if(code != null && !code.isEmpty() && !getAllBarcodeList().contains(code)) {
            addToAllBarcodeList(code);
            new BarcodeLookupTask().execute(code);
        }
    }

    /**
     * Data for one chip. For an unknown code, cloudId and text are the code itself and imageName
     * is null.
     */
    private class BarcodeResult {
        String cloudId;
        String barcode;
        String imageName;
        String text;

        private BarcodeResult(String cloudId, String barcode, String imageName, String text) {
            this.cloudId = cloudId;
            this.barcode = barcode;
            this.imageName = imageName;
            this.text = text;
        }

        private String getCloudId() {
            return cloudId;
        }
        private String getBarcode() {
            return barcode;
        }
        private String getImageName() {
            return imageName;
        }
        private String getText() {
            return text;
        }
    }

    /**
     * Looks up each code given to execute. Every database hit is sorted by trying a cast to User
     * and then to Item. Matches go into the shared lists straight from the background thread, and
     * chip data is returned to onPostExecute. A hit that is neither type is skipped.
     */
    private class BarcodeLookupTask extends AsyncTask<String, String, List<BarcodeResult>> {

        /**
         * Set when any hit is archived. onPostExecute then discards everything this task found and
         * shows the message.
         */
        private String archivedMsg = "";
        /**
         * Kept so onPostExecute can take the codes back out of the barcode list when the results
         * are discarded.
         */
        private String[] codes = new String[0];
        @Override
        protected List<BarcodeResult> doInBackground(String... strings) {
            codes = strings;
            List<BarcodeResult> res = new ArrayList<>();
            for(int i=0; i<strings.length;i++) {
                List<Object> objects = db.searchBarcode(strings[i]);
                // No hit at all makes the code an unknown result, shown on a chip with the code as
                // its text.
                if(objects.size() > 0) {
                    for(Object o : objects) {
                        // Test if we found a user
                        try {
                            // A ClassCastException here means the hit is not a person, and control
                            // falls through to the Item attempt.
                            User u = (User)o;
                            // status 2 means archived
                            if(u.getStatus() == 2) {
                                archivedMsg = "Person has been archived";
                                continue;
                            }
                            String name = u.getFirstName() + " " + u.getLastName();
                            res.add(new BarcodeResult(u.getCloudId(), strings[i], u.getImageName(), name));
                            addToUserIdList(u.getCloudId());
                            continue;
                        } catch(ClassCastException e) {}

                        // Test if we found an item
                        try {
                            Item it = (Item)o;
                            if(it.isArchived()) {
                                archivedMsg = "Item has been archived";
                                continue;
                            }


                            ItemSize is;
                            String subItemName;
                            ScannedItem siItem = new ScannedItem();
                            // The counter is shared with the UI thread's activity state, and this
                            // is its only increment.
                            siItem.setScanIndex(scanIndex++);
                            siItem.setItemId(it.getCloudId());
                            siItem.type = it.getType();
                            siItem.setBarcode(strings[i]);
                            switch(it.getType()) {
                                // Single-barcode items: a display name over 34 characters is cut
                                // to 28 plus "...", so a 40-character name becomes 31 characters.
                                case 1: // single barcode
                                    subItemName = it.getDisplayName();
                                    if(subItemName.length() > 34) subItemName = subItemName.substring(0,28) + "...";
                                    res.add(new BarcodeResult(it.getCloudId(), strings[i], it.getImageName(), subItemName));
                                    break;
                                case 2: // sizes
                                    // Finds the size whose barcode is the scanned code and labels
                                    // the chip "Name - Size". A label over 34 characters is cut to
                                    // 28 plus "...". If no size matches, there is no chip, but the
                                    // item entry is still recorded without a size id.
                                    Iterator isItr = it.getSizeList().iterator();
                                    while(isItr.hasNext()) {
                                        is = (ItemSize)isItr.next();
                                        if(is.getBarcode().equals(strings[i])) {
                                            String sizeId = is.getId();
                                            String sizeName = db.getSizeName(it.getSizeChartId(), sizeId);

                                            siItem.setSizeId(sizeId);
                                            siItem.sizeName = sizeName;


                                            subItemName = it.getDisplayName() + " - " + sizeName;
                                            if(subItemName.length() > maxBarcodeChipTextLength * 2) subItemName = subItemName.substring(0,maxBarcodeChipTextLength * 2 - 6) + "...";
                                            res.add(new BarcodeResult(it.getCloudId(), is.getBarcode(), it.getImageName(), subItemName));
                                            break;
                                        }
                                    }
                                    break;
                                case 3: // sub items
                                    // Finds the sub-item with the scanned barcode and shows the
                                    // item name and sub-item barcode on two lines, each over 17
                                    // characters cut to 14 plus "...". If nothing matches, there
                                    // is no chip, but the entry is still recorded.
                                    Iterator siItr = it.getSubItemList().iterator();
                                    while(siItr.hasNext()) {
                                        SubItem si = (SubItem)siItr.next();
                                        subItemName = si.getBarcode();
                                        if(subItemName.equals(strings[i])) {

                                            siItem.setSubId(si.getId());

                                            String n = it.getDisplayName();
                                            if(n.length() > maxBarcodeChipTextLength) n = n.substring(0,maxBarcodeChipTextLength-3) + "...";
                                            if(subItemName.length() > maxBarcodeChipTextLength) {
                                                n = n + "\n" + subItemName.substring(0,maxBarcodeChipTextLength-3) + "...";
                                            } else {
                                                n = n + "\n" + subItemName;
                                            }
                                            res.add(new BarcodeResult(it.getCloudId(), subItemName, it.getImageName(), n));
                                            break;
                                        }
                                    }
                                    break;
                                case 4: // inventory
                                    subItemName = it.getDisplayName();
                                    if(subItemName.length() > 34) subItemName = subItemName.substring(0,28) + "...";
                                    res.add(new BarcodeResult(it.getCloudId(), strings[i], it.getImageName(), subItemName));
                                    break;
                            }
                            // addToItemDataList drops the entry if the same item, size or sub-item
                            // is already recorded.
                            addToItemDataList(siItem);
                            continue;
                        } catch(ClassCastException e) {}
                    }
                } else {
                    String code = strings[i];
                    addToUnknownList(code);
                    res.add(new BarcodeResult(code, code, null, code));
                }
                // Cancellation is checked only after a whole code has been processed.
                if(isCancelled()) break;
            }
            return res;
        }

        protected void onProgressUpdate(String progress) {}

        @Override
        protected void onPostExecute(List<BarcodeResult> result) {
            LinearLayout ll = findViewById(R.id.scanned_results);
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(!TextUtils.isEmpty(archivedMsg)) {
                Toast.makeText(mContext, archivedMsg, Toast.LENGTH_SHORT).show();
                archivedMsg = "";
                for(String code : codes) {
                    removeFromAllBarcodeList(code);
                }
                for(BarcodeResult r : result) {
                    removeFromUserIdList(r.getCloudId());
                    removeFromItemDataList(r.getCloudId(), r.getBarcode());
                    removeFromUnknownList(r.getBarcode());
                }
                return;
            }

            // In single-barcode mode the first completed lookup ends the activity with its
            // results, unknown codes included, and no chips are drawn.
            if(mAppContext == CONTEXT_SINGLE_BARCODE) {
                returnResults();
                return;
            }

            for(BarcodeResult r : result) {
                if(inflater == null) break;
                final View v = inflater.inflate(R.layout.barcode_result_chip, ll, false);
                ImageView img = v.findViewById(R.id.image);
                TextView tv = v.findViewById(R.id.text);
                try {
                    // The chip's tag JSON holds the cloud id and barcode that chip clicks,
                    // findChip and removeChip read back. A chip whose tag cannot be built is
                    // skipped.
                    JSONObject tag = new JSONObject();
                    tag.put("cloudId", r.getCloudId());
                    tag.put("barcode", r.getBarcode());
                    v.setTag(tag);
                } catch (JSONException e) {
                    continue;
                }
                // Loads the result image with a corner radius of 8; a null image name is passed on
                // to ImageHelper as is.
                ImageHelper.loadImageWithRoundedCorners(BarcodeCaptureActivity.this, r.getImageName(), 8).into(img);
                tv.setText(r.getText());

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBarcodeChipClick(view);
                    }
                });
                v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeChip(v);
                    }
                });

                ll.addView(v);
            }
        }
    }

    /**
     * Resolves the chip's id first as a person and then as an item. An unknown code's id is the
     * code itself, so it usually matches neither, and the dialog shows just the title and line
     * fields left empty with type TYPE_UNKNOWN.
     */
    private void onBarcodeChipClick(View view) {
        JSONObject tag = (JSONObject)view.getTag();
        String id = tag.optString("cloudId");
        String barcode = tag.optString("barcode");

        // Try finding user with this id
        User u = db.getUserById(id);
        String title = "";
        String line1 = "";
        String line2 = "In Inventory";
        String imageName = null;
        int type = TYPE_UNKNOWN;
        // People show their own barcode on the first line and nothing on the second.
        if(u != null) {        // user found
            id = u.getCloudId();
            title = u.getFullName(null, null);
            imageName = u.getImageName();
            line1 = u.getBarcode();
            line2 = "";
            type = TYPE_USER;
        } else {               // couldn't find user, search for item
            Item it = db.getItemById(id);
            if(it != null) {   // item found
                // Every item branch clears both lines first, so for a single-barcode item only
                // line1 (the scanned code) is filled.
                id = it.getCloudId();
                title = it.getDisplayName();
                imageName = it.getImageName(null);
                line1 = "";
                line2 = "";
                int itemType = it.getType();
                switch(itemType) {
                    case 1: // single barcode
                        line1 = barcode;
                        break;
                    case 2: // sizes
                        // Size items show the size name first and the scanned barcode second; if
                        // no size matches, both lines stay empty.
                        Iterator<ItemSize> isItr = it.getSizeList().iterator();
                        ItemSize is;
                        while(isItr.hasNext()) {
                            is = isItr.next();
                            if(is.getBarcode().equals(barcode)) {
                                String sizeId = is.getId();
                                line1 = db.getSizeName(it.getSizeChartId(), sizeId);
                                line2 = barcode;
                                break;
                            }
                        }
                        break;
                    case 3: // sub items
                        Iterator<SubItem> siItr = it.getSubItemList().iterator();
                        while(siItr.hasNext()) {
                            SubItem si = siItr.next();
                            // Sub-items show their barcode and who they are issued to. A missing
                            // issued user shows "In Inventory".
                            if(si.getBarcode().equals(barcode)) {
                                line1 = si.getBarcode();
                                User issuedUser = db.getUserById(si.getIssuedTo());
                                line2 = (issuedUser != null)? "Issued to " + issuedUser.getFullName(): "In Inventory";
                                break;
                            }
                        }
                        break;
                    case 4: // inventory
                        // Inventory items show their own barcode, with "" as the fallback, and
                        // their issued-to status.
                        line1 = it.getBarcode("");
                        User user = db.getUserById(it.getIssuedTo());
                        line2 = (user != null)? "Issued to " + user.getFullName(): "In Inventory";
                        break;
                }
                type = TYPE_ITEM;
            } else {
                line2 = "";
            }
        }
        showResultViewDialog(id,barcode,type,title,imageName,line1,line2);
    }

    /**
     * Builds the dialog through newInstance so its data lives in the fragment arguments and
     * survives the fragment being re-created.
     */
    public void showResultViewDialog(String cloudId, String barcode, int type, String title, String imageName, String line1, String line2) {
        ResultViewDialog.newInstance(cloudId, barcode, type, title, imageName, line1, line2).show(getSupportFragmentManager(), "ResultViewDialog");
    }

    /**
     * Detail dialog for one chip. Close dismisses, Remove deletes the matching chip, and Open,
     * shown only for a known person or item, launches that record's edit screen.
     */
    public static class ResultViewDialog extends DialogFragment {
        public static ResultViewDialog newInstance(
                String cloudId,
                String barcode,
                int type,
                String title,
                String imageName,
                String line1,
                String line2) {
            ResultViewDialog frag = new ResultViewDialog();
            Bundle args = new Bundle();
            args.putString("cloudId", cloudId);
            args.putString("barcode", barcode);
            args.putInt("type", type);
            args.putString("title", title);
            // Null image and text values are left out of the arguments, so getString returns null
            // for them later and the dialog hides the image or keeps the layout's text.
            if(imageName != null) {
                args.putString("imageName", imageName);
            }
            if(line1 != null) {
                args.putString("text1", line1);
            }
            if(line2 != null) {
                args.putString("text2", line2);
            }
            frag.setArguments(args);
            return frag;
        }
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle a = getArguments();
            final String cloudId = a.getString("cloudId");
            final String barcode = a.getString("barcode");
            final int type = a.getInt("type");
            String imageName = a.getString("imageName");
            String title = a.getString("title");
            String line1 = a.getString("text1");
            String line2 = a.getString("text2");
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.barcode_result_dialog, null);

            ImageView img = view.findViewById(R.id.image);
            // With no image name the image view is hidden rather than left blank.
            if(imageName != null) {
                ImageHelper.loadImage(getContext(), imageName).into(img);
            } else {
                img.setVisibility(View.GONE);
            }

            TextView tv = view.findViewById(R.id.title);
            tv.setText(title);
            if(line1 != null) {
                tv = view.findViewById(R.id.text1);
                tv.setText(line1);
            }
            if(line2 != null) {
                tv = view.findViewById(R.id.text2);
                tv.setText(line2);
            }

            // Build the view
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);
            builder.setView(view)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setNegativeButton("Remove", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    BarcodeCaptureActivity activity = ((BarcodeCaptureActivity)getActivity());
                    // The chip is looked up by barcode, which findChip compares against both the
                    // cloud id and the barcode stored in each chip's tag.
                    View v = activity.findChip(barcode);
                    if(v != null) {
                        activity.removeChip(v);
                    }
                }
            });
            // An unknown result has no record to open, so it gets no Open button.
            if(type != TYPE_UNKNOWN) {
                builder.setNeutralButton("Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BarcodeCaptureActivity activity = ((BarcodeCaptureActivity)getActivity());
                        activity.launchOpen(cloudId, type);
                    }
                });
            }
            return builder.create();
        }
    }

    /**
     * Opens the edit screen for a person or an item using its cloud id under the key that screen
     * reads. TYPE_UNKNOWN opens nothing.
     */
    private void launchOpen(String id, int type) {
        if(type == TYPE_USER) {
            // launch edit user view
            Intent intent = new Intent(this, EditUserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("com.telmevio.marronnova.UserCloudId", id);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if(type == TYPE_ITEM) {
            // launch edit item view
            Intent intent = new Intent(this, EditItemActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("com.telmevio.marronnova.ItemCloudId", id);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Passes the scanned people as a user id array and the scanned items as BundledItem strings;
     * each key is left out when its list is empty. Size and sub-item ids are null for items that
     * have none.
     */
    private void launchIssueItem() {
        Intent intent = new Intent(this, IssueItemActivity.class);

        Bundle bundle = new Bundle();
        String[] userStrings = Util.listToArray(getUserIdList());
        if(userStrings != null && userStrings.length > 0) {
            bundle.putStringArray("com.telmevio.maroonnova.Users", userStrings);
        }

        List<ScannedItem> items = getItemDataList();
        if(items != null && items.size() > 0) {
            String[] itemStrings = new String[items.size()];
            for(int i=0; i<items.size(); i++) {
                ScannedItem item = items.get(i);
                IssueItemActivity.BundledItem bi = new IssueItemActivity.BundledItem();
                bi.setItemId(item.getItemId());
                bi.setSizeId(item.getSizeId(null));
                bi.setSubId(item.getSubId(null));
                itemStrings[i] = bi.toString();
            }
            bundle.putStringArray("com.telmevio.maroonnova.Items", itemStrings);
        }


        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * Does nothing until a camera source exists. Otherwise it switches between continuous and
     * macro focus and records the choice so a rebuilt source uses it.
     */
    private void toggleFocus() {
        if(mCameraSource == null) return;
        if(mAutoFocus) {
            mCameraSource.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            mAutoFocus = false;
        } else {
            mCameraSource.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mAutoFocus = true;
        }
    }

    /**
     * Does nothing until a camera source exists. Otherwise it switches the torch on or off and
     * records the state read by buildCameraSource.
     */
    private void toggleTorch() {
        if(mCameraSource == null) return;
        if(mUseFlash) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mUseFlash = false;
        } else {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mUseFlash = true;
        }
    }

    /**
     * Returns the first chip whose cloud id or barcode equals the given value, or null. An unknown
     * code's chip stores the code in both fields, so either way it matches.
     */
    private View findChip(String barcode) {
        LinearLayout ll = findViewById(R.id.scanned_results);
        View v;
        for(int i=0; i<ll.getChildCount(); i++) {
            v = ll.getChildAt(i);
            JSONObject o = (JSONObject)v.getTag();
            String cloudId = o.optString("cloudId");
            String barcode2 = o.optString("barcode");
            if(cloudId.equals(barcode) || barcode2.equals(barcode)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Undoes the chip's entries in all four lists before removing the view. Each list loses only
     * its first matching entry, and a scan of the same code is accepted again afterwards.
     */
    private void removeChip(View v) {

        JSONObject o = (JSONObject) v.getTag();
        String cloudId = o.optString("cloudId");
        String barcode = o.optString("barcode");

        removeFromAllBarcodeList(barcode);
        removeFromUserIdList(cloudId);
        removeFromItemDataList(cloudId, barcode);
        removeFromUnknownList(barcode);

        LinearLayout ll = findViewById(R.id.scanned_results);
        ll.removeView(v);
    }

    /**
     * Replaces the list with the one restored from saved state.
     */
    private synchronized void setAllBarcodeList(ArrayList<String> bc) {
        mAllBarcodeList = bc;
    }
    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    private synchronized ArrayList<String> getAllBarcodeList() {
        if(mAllBarcodeList == null) {
            mAllBarcodeList = new ArrayList<String>();
        }
        return mAllBarcodeList;
    }
    /**
     * Ignores a code already present, so the list never holds duplicates.
     */
    private synchronized void addToAllBarcodeList(String b) {
        if(mAllBarcodeList == null) {
            mAllBarcodeList = new ArrayList<String>();
        }
        if(!mAllBarcodeList.contains(b)) {
            mAllBarcodeList.add(b);
        }
    }
    /**
     * Removes only the first equal entry; a null list or a missing code changes nothing.
     */
    private synchronized void removeFromAllBarcodeList(String barcode) {
        if(mAllBarcodeList == null) return;
        for(int i=0; i<mAllBarcodeList.size(); i++) {
            if(mAllBarcodeList.get(i).equals(barcode)) {
                mAllBarcodeList.remove(i);
                break;
            }
        }
    }

    /**
     * Live list of cloud ids of matched people, created on first use.
     */
    private synchronized List<String> getUserIdList() {
        if(mUserIdList == null) {
            mUserIdList = new ArrayList<String>();
        }
        return mUserIdList;
    }
    /**
     * Ignores ids already present, so a person scanned through two codes is listed once.
     */
    private synchronized void addToUserIdList(String id) {
        if(mUserIdList == null) {
            mUserIdList = new ArrayList<String>();
        }
        if(!mUserIdList.contains(id)) {
            mUserIdList.add(id);
        }
    }
    /**
     * Removes the first entry equal to the given id. For an item or unknown chip no entry matches,
     * and nothing changes.
     */
    private synchronized void removeFromUserIdList(String cloudId) {
        if(mUserIdList == null) return;
        for(int i=0; i<mUserIdList.size(); i++) {
            if(mUserIdList.get(i).equals(cloudId)) {
                mUserIdList.remove(i);
                break;
            }
        }
    }

    /**
     * Live list of matched items, created on first use; returnResults and launchIssueItem read it.
     */
    private synchronized List<ScannedItem> getItemDataList() {
        if(mItemDataList == null) {
            mItemDataList = new ArrayList<ScannedItem>();
        }
        return mItemDataList;
    }
    /**
     * Keeps one entry per item for types 1 and 4, per sub-item for type 3 and per size for type 2.
     * Missing ids compare as "". For example, scanning item X size S and then size M keeps both,
     * while scanning S again is ignored. Any other type is always added.
     */
    private synchronized void addToItemDataList(ScannedItem si) {
        if(mItemDataList == null) {
            mItemDataList = new ArrayList<ScannedItem>();
        }

        for(ScannedItem temp : mItemDataList) {
            if(temp.getItemId().equals(si.getItemId())) {
                // found the item id
                // now check for single item ( only one barcode for item )
                switch(temp.type) {
                    case 1:
                    case 4:
                        // They both have only one item
                        return;
                    case 3:
                        if(temp.getSubId("").equals(si.getSubId(""))) return;
                        break;
                    case 2:
                        if(temp.getSizeId("").equals(si.getSizeId(""))) return;
                        break;
                }
            }
        }
        mItemDataList.add(si);
    }
    /**
     * Types 1 and 4 are matched by item id, and sizes and sub-items by their barcode. Only the
     * first match is removed, and the loop stops there.
     */
    private synchronized void removeFromItemDataList(String cloudId, String barcode) {
        if(mItemDataList == null) return;
        for(int i=0; i<mItemDataList.size(); i++) {
            ScannedItem si = mItemDataList.get(i);
            switch (si.type) {
                case 1:
                case 4:
                    if (si.itemId.equals(cloudId)) {
                        mItemDataList.remove(i);
                        return;
                    }
                    break;
                case 3:
                case 2:
                    if (si.barcode.equals(barcode)) {
                        mItemDataList.remove(i);
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * One scanned item as returned to the caller and passed to the issue screen, written to and
     * read from JSON with fixed keys. type holds the item's type, 1 to 4.
     */
    public static class ScannedItem {

        private static final String SCAN_INDEX = "scanIndex";
        private static final String ITEM_DATA_ITEM_ID = "itemId";
        private static final String ITEM_DATA_TYPE = "type";
        private static final String ITEM_DATA_SIZE_ID = "sizeId";
        private static final String ITEM_DATA_SIZE_NAME = "sizeName";
        private static final String ITEM_DATA_SUB_ID = "subId";
        private static final String ITEM_DATA_BARCODE = "barcode";
        int scannedIndex;
        String itemId;
        int type;
        String barcode;
        String sizeId;
        String sizeName;
        String subId;

        public ScannedItem() {}
        /**
         * Throws JSONException if the string is not a JSON object. Keys that are missing leave
         * their fields at their defaults.
         */
        public ScannedItem(String jsonData) throws JSONException {
            fromJSON(new JSONObject(jsonData));
        }
        public ScannedItem(JSONObject o) {
            fromJSON(o);
        }
        private void fromJSON(JSONObject item) {
            if(item.has(SCAN_INDEX)) {
                this.scannedIndex = item.optInt(SCAN_INDEX);
            }
            if(item.has(ITEM_DATA_ITEM_ID)) {
                this.itemId = item.optString(ITEM_DATA_ITEM_ID);
            }
            if(item.has(ITEM_DATA_TYPE)) {
                this.type = item.optInt(ITEM_DATA_TYPE);
            }
            if(item.has(ITEM_DATA_BARCODE)) {
                this.barcode = item.optString(ITEM_DATA_BARCODE);
            }
            if(item.has(ITEM_DATA_SIZE_ID)) {
                this.sizeId = item.optString(ITEM_DATA_SIZE_ID);
            }
            if(item.has(ITEM_DATA_SIZE_NAME)) {
                this.sizeName = item.optString(ITEM_DATA_SIZE_NAME);
            }
            if(item.has(ITEM_DATA_SUB_ID)) {
                this.subId = item.optString(ITEM_DATA_SUB_ID);
            }
        }
        public void setScanIndex(int i) { scannedIndex = i; }
        public void setItemId(String id) {
            itemId = id;
        }
        /**
         * Returns "" instead of null so addToItemDataList can compare ids without a null check.
         */
        public String getItemId() {
            if(itemId == null) return "";
            return itemId;
        }

        public void setSizeId(String s) { sizeId = s; }
        public String getSizeId() { return getSizeId(""); }
        /**
         * Returns the given fallback when no size is set. addToItemDataList passes "" and
         * launchIssueItem passes null.
         */
        public String getSizeId(String none) {
            if(sizeId == null) return none;
            return sizeId;
        }
        public void setSubId(String id) { subId = id; }
        public String getSubId(String none) {
            if(subId == null) return none;
            return subId;
        }
        public void setBarcode(String b) {
            barcode = b;
        }
        /**
         * A type of 0 and null fields are left out. A JSONException is swallowed, and the object
         * built so far is returned.
         */
        private JSONObject toJSON() {
            JSONObject item = new JSONObject();
            try {
                item.put(SCAN_INDEX,scannedIndex);
                if(itemId != null) {
                    item.put(ITEM_DATA_ITEM_ID, itemId);
                }
                if(type > 0) {
                    item.put(ITEM_DATA_TYPE, type);
                }
                if (barcode != null) {
                    item.put(ITEM_DATA_BARCODE, barcode);
                }
                if (sizeId != null) {
                    item.put(ITEM_DATA_SIZE_ID, sizeId);
                }
                if (sizeName != null) {
                    item.put(ITEM_DATA_SIZE_NAME, sizeName);
                }
                if (subId != null) {
                    item.put(ITEM_DATA_SUB_ID, subId);
                }
            } catch(JSONException e) {}
            return item;
        }
        @Override
        public String toString() {
            return toJSON().toString();
        }
    }

    /**
     * Live list of codes with no database match, created on first use.
     */
    private synchronized List<String> getUnknownList() {
        if(mUnknownList == null) {
            mUnknownList = new ArrayList<String>();
        }
        return mUnknownList;
    }
    /**
     * Ignores codes already present.
     */
    private synchronized void addToUnknownList(String barcode) {
        if(mUnknownList == null) {
            mUnknownList = new ArrayList<String>();
        }
        if(!mUnknownList.contains(barcode)) {
            mUnknownList.add(barcode);
        }
    }
    /**
     * Removes the first equal code. For chips of known results nothing matches, and nothing
     * changes.
     */
    private synchronized void removeFromUnknownList(String barcode) {
        if(mUnknownList == null) return;
        for(int i=0; i<mUnknownList.size(); i++) {
            if(mUnknownList.get(i).equals(barcode)) {
                mUnknownList.remove(i);
                break;
            }
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log(1, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When Android says no rationale is needed, the permission dialog is shown at once.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        // Otherwise a persistent snackbar explains the need, and either its OK action or a tap on
        // the root layout asks again.
        findViewById(R.id.root_layout).setOnClickListener(listener);
        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled here; other codes go to the superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log(3, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A grant builds and starts the camera at once. A denial or an empty result is only
        // logged, and the camera stays off until the next initCamera.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log(0, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            initCamera(true);
            return;
        }

        Log(3,"Permission not granted: "
                + "results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));
    }

    /**
     * Logging shortcuts; the message-only form logs at level 1 and all forms go through Debug.Log
     * with this activity.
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

    private boolean usingTech(int tech) {
        return mTech == tech;
    }
    /**
     * Saves the chosen source straight away, so the next launch without one uses it. It then stops
     * both inputs, updates the visible layout and restarts them. NFC dispatch is started in every
     * mode but reports errors only in NFC mode. Any value other than camera or NFC changes no
     * layout and starts no camera.
     */
    private void changeTechMode(int tech) {
        mTech = tech;

        SharedPreferences pref = Util.getSavePref(mContext);
        pref.edit().putInt("scanLastTech", tech).apply();

        stopCamera();
        stopNfcForground();

        switch(mTech) {
            case TECH_CAMERA:
                // In camera mode the FAB shows the NFC icon and the camera layout is visible; NFC
                // mode swaps both.
                mFab.setImageDrawable(getDrawable(R.drawable.ic_wifi));
                findViewById(R.id.camera_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.nfc_desc_textview).setVisibility(View.GONE);
                break;
            case TECH_NFC:
                mFab.setImageDrawable(getDrawable(R.drawable.barcode_icon));
                findViewById(R.id.camera_layout).setVisibility(View.GONE);
                findViewById(R.id.nfc_desc_textview).setVisibility(View.VISIBLE);
                break;
        }

        if(usingTech(TECH_CAMERA)) {
            initCamera(true);
        }
        if(usingTech(TECH_NFC)) {
            startNfcForground(false);
        } else {
            startNfcForground(true);
        }
    }

    /**
     * Decodes the item data from a result bundle. A null bundle, a missing key or an invalid array
     * gives an empty list, and unreadable entries are skipped one by one.
     */
    public static List<ScannedItem> getItemResult(Bundle bundle) {
        List<ScannedItem> sItems = new ArrayList<>();
        if(bundle != null) {
            String iData = bundle.getString(RETURN_BUNDLE_ITEM_DATA, null);
            if(iData != null) {
                try {
                    JSONArray itemArray = new JSONArray(iData);
                    for(int i=0; i<itemArray.length(); i++) {
                        try {
                            sItems.add(new ScannedItem(itemArray.getString(i)));
                        } catch(JSONException e) {}
                    }
                } catch(JSONException e){}
            }
        }
        return sItems;
    }
}
