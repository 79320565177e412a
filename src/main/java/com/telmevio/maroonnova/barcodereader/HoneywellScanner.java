/*
 * Connects the app to a handheld's built-in scanner service through broadcasts and turns scanned
 * codes into lookup results. startScanner registers a receiver for a private data action and
 * claims the internal imager with properties that redirect scans to that action. stopScanner
 * unregisters and releases, so the two are called as a pair with the same receiver. processData
 * pulls the code text out of a received intent. BarcodeLookupTask searches the local database for
 * codes on a worker thread and wraps each matching user or item in a ScannedObject, which
 * round-trips through a JSON string.
 */
package com.telmevio.maroonnova.barcodereader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HoneywellScanner {

    // The version of data that will be returned.
    public static final String DATA_VERSION = "version";

    // The actual barcode data.
    public static final String DATA_DATA = "data";

    // The new data intent that will be registered with Honeywell.
    public static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

    // The Honeywell's broadcast receiver package name.
    private static final String PACKAGE_NAME = "com.intermec.datacollectionservice";

    // The Honeywell's broadcast receiver for claiming the scanner.
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";

    // The Honeywell's broadcast receiver for releasing the scanner claim.
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";

    // The Honeywell's message key for passing in the scanner type.
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";

    // The Honeywell's message key for passing in the profile name.
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";

    // The Honeywell's message key for passing in CCL profile properties.
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    // The profile name passed when claiming the scanner.
    private static final String PROFILE_EQUIPCHECK = "Equipcheck";

    // The default scanner (internal imager) that will be used.
    private static final String SCANNER_INTERNAL = "dcs.scanner.imager";

    // The Honeywell's message key for notifying their Service that this is no longer using the default Data Intent.
    private static final String DPR_DATA_INTENT = "DPR_DATA_INTENT";

    // The Honeywell's message key for passing in the new data intent.
    private static final String DPR_DATA_INTENT_ACTION = "DPR_DATA_INTENT_ACTION";

    // BroadcastReceiver for receiving Honeywell's scanner data.
    private BroadcastReceiver honeywellBarcodeDataReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each broadcast matching a filter this receiver was
        // registered with, handing the intent to processData.
        @Override
        public void onReceive(Context context, Intent intent) {
            HoneywellScanner.processData(intent);
        }
    };

    /**
     * Registers the receiver for scan data and claims the Honeywell barcode scanner (Honeywell EDA50 only)
     *
     * @param activity The Activity that called this method
     * @param honeywellBarcodeDataReceiver The receiver that gets the scanned data
     */
    public static void startScanner(Activity activity, BroadcastReceiver honeywellBarcodeDataReceiver) {
        // Does nothing unless both arguments are non-null and the build reports the one supported
        // manufacturer and model, compared upper-cased so letter case in the reported strings does
        // not matter.
        if (activity != null && honeywellBarcodeDataReceiver != null && Build.MANUFACTURER.toUpperCase().equals("HONEYWELL") && Build.MODEL.toUpperCase().equals("EDA50")) {
            // The receiver is registered before the claim is sent, so it is already listening when
            // scans start arriving on the new action.
            activity.registerReceiver(honeywellBarcodeDataReceiver, new IntentFilter(HoneywellScanner.ACTION_BARCODE_DATA));
            // These properties tell the service to stop using its default data intent and
            // broadcast scans with ACTION_BARCODE_DATA, the action the receiver just registered
            // filters on.
            Bundle properties = new Bundle();
            properties.putBoolean(HoneywellScanner.DPR_DATA_INTENT, true);
            properties.putString(HoneywellScanner.DPR_DATA_INTENT_ACTION, HoneywellScanner.ACTION_BARCODE_DATA);
            // setPackage addresses the claim only to the scanner service's package.
            Intent i = new Intent(HoneywellScanner.ACTION_CLAIM_SCANNER).setPackage(HoneywellScanner.PACKAGE_NAME);
            i.putExtra(HoneywellScanner.EXTRA_SCANNER, HoneywellScanner.SCANNER_INTERNAL).putExtra(HoneywellScanner.EXTRA_PROFILE, HoneywellScanner.PROFILE_EQUIPCHECK).putExtra(HoneywellScanner.EXTRA_PROPERTIES, properties);
            activity.sendBroadcast(i);
        }
    }

    /**
     * Stops the Honeywell barcode scanner
     *
     * @param activity The activity that originally registered with the scanner
     * @param honeywellBarcodeDataReceiver The receiver that was registered in startScanner
     */
    public static void stopScanner(Activity activity, BroadcastReceiver honeywellBarcodeDataReceiver) {
        // Uses the same guard as startScanner; if this receiver was never registered with this
        // activity, unregisterReceiver throws IllegalArgumentException.
        if (activity != null && honeywellBarcodeDataReceiver != null && Build.MANUFACTURER.toUpperCase().equals("HONEYWELL") && Build.MODEL.toUpperCase().equals("EDA50")) {
            activity.unregisterReceiver(honeywellBarcodeDataReceiver);
            Intent i = new Intent(HoneywellScanner.ACTION_RELEASE_SCANNER).setPackage(HoneywellScanner.PACKAGE_NAME);
            activity.sendBroadcast(i);
        }
    }

    /**
     * Processes scanned data after a Honeywell scan
     *
     * @param dataIntent The intent the Honeywell device passed back after scanning
     * @return Returns the barcode value without leading zeros
     */
    public static String processData(Intent dataIntent) {
        // Starts empty, so an intent with another action or a version below 1 yields an empty
        // string.
        String barcode = "";
        if (HoneywellScanner.ACTION_BARCODE_DATA.equals(dataIntent.getAction())) {
            // A missing version extra defaults to 0 and is treated like an unsupported version.
            int version = dataIntent.getIntExtra(HoneywellScanner.DATA_VERSION, 0);
            if (version >= 1) {
                barcode = dataIntent.getStringExtra(HoneywellScanner.DATA_DATA);
            }
        }
        // Strips every leading zero: "000123" becomes "123", and "0000" becomes "".
        while (barcode.startsWith("0")) {
            barcode = barcode.substring(1);
        }
        return barcode;
    }

    /**
     * One lookup hit: a user (scan type 1) or an item (scan type 2), with the scanned code and,
     * for items, the matching size or sub item id; fields stay null until set and the getters
     * replace null with a default.
     */
    public static class ScannedObject {

        private static final String SCAN_INDEX = "scanIndex";
        private static final String SCAN_TYPE = "scanType";

        private static final String USER_DATA_USER_ID = "userId";

        private static final String ITEM_DATA_ITEM_ID = "itemId";
        private static final String ITEM_DATA_TYPE = "type";
        private static final String ITEM_DATA_BARCODE = "barcode";
        private static final String ITEM_DATA_SIZE_ID = "sizeId";
        private static final String ITEM_DATA_SUB_ID = "subId";

        public static final int SCAN_TYPE_USER = 1;
        public static final int SCAN_TYPE_ITEM = 2;

        /**
         * itemType stays 0 for user hits, which toJSON relies on to leave it out.
         */
        int scannedIndex, scannedType, itemType;
        String userId, itemId, sizeId, subId, barcode;

        public ScannedObject() {
        }

        /**
         * Records a user hit; the item fields stay null and so are left out of the JSON form.
         */
        public ScannedObject(User user, String scanValue) throws JSONException {
            setScanType(HoneywellScanner.ScannedObject.SCAN_TYPE_USER);
            userId = user.getCloudId();
            barcode = scanValue;
        }

        public ScannedObject(Item item, String scanValue) throws JSONException {
            setScanType(HoneywellScanner.ScannedObject.SCAN_TYPE_ITEM);
            barcode = scanValue;
            itemId = item.getCloudId();
            itemType = item.getType();
            // item type 2 has sizes, type 3 has sub items; find the one matching the scanned barcode
            switch (item.getType()) {
                // Item types other than 2 and 3 match no case and leave both sizeId and subId
                // null.
                case 2:
                    // Takes the first size whose barcode equals the scanned value exactly; with no
                    // match sizeId stays null and getSizeId returns its default.
                    for (ItemSize size : item.getSizeList()) {
                        if (size.getBarcode().equals(scanValue)) {
                            sizeId = size.getId();
                            // This break only leaves the for loop; the break after the loop leaves
                            // the switch.
                            break;
                        }
                    }
                    break;
                case 3:
                    // Same first-match rule for sub items, leaving subId null when none carries
                    // the code.
                    for (SubItem sub : item.getSubItemList()) {
                        if (sub.getBarcode().equals(scanValue)) {
                            subId = sub.getId();
                            break;
                        }
                    }
                    break;
            }
        }

        /**
         * Parses text produced by toString; malformed text throws JSONException.
         */
        public ScannedObject(String jsonStr) throws JSONException {
            fromJSON(new JSONObject(jsonStr));
        }

        public ScannedObject(JSONObject object) {
            fromJSON(object);
        }

        /**
         * Reads only keys that are present, so an absent key leaves the field at 0 or null on a
         * new object, mirroring toJSON, which omits unset ids and a non-positive type.
         */
        private void fromJSON(JSONObject object) {
            if (object.has(SCAN_INDEX)) {
                // optInt returns 0 instead of throwing when the value can't be read as a number.
                scannedIndex = object.optInt(SCAN_INDEX);
            }
            if (object.has(SCAN_TYPE)) {
                scannedType = object.optInt(SCAN_TYPE);
            }
            if (object.has(USER_DATA_USER_ID)) {
                userId = object.optString(USER_DATA_USER_ID);
            }
            if (object.has(ITEM_DATA_ITEM_ID)) {
                itemId = object.optString(ITEM_DATA_ITEM_ID);
            }
            if (object.has(ITEM_DATA_TYPE)) {
                itemType = object.optInt(ITEM_DATA_TYPE);
            }
            if (object.has(ITEM_DATA_BARCODE)) {
                barcode = object.optString(ITEM_DATA_BARCODE);
            }
            if (object.has(ITEM_DATA_SIZE_ID)) {
                sizeId = object.optString(ITEM_DATA_SIZE_ID);
            }
            if (object.has(ITEM_DATA_SUB_ID)) {
                subId = object.optString(ITEM_DATA_SUB_ID);
            }
        }

        public void setScanIndex(int index) {
            scannedIndex = index;
        }

        public int getScannedIndex() {
            return scannedIndex;
        }

        public void setScanType(int type) {
            scannedType = type;
        }

        public int getScanType() {
            return scannedType;
        }

        /**
         * Null becomes an empty string so callers can compare without a null check.
         */
        public String getUserId() {
            return userId == null ? "" : userId;
        }

        public void setItemId(String id) {
            itemId = id;
        }

        public String getItemId() {
            return itemId == null ? "" : itemId;
        }

        public void setSizeId(String id) {
            sizeId = id;
        }

        public String getSizeId() {
            return getSizeId("");
        }

        public String getSizeId(String def) {
            return sizeId == null ? def : sizeId;
        }

        public void setSubId(String id) {
            subId = id;
        }

        /**
         * Callers pass the value to use when no sub item matched.
         */
        public String getSubId(String def) {
            return subId == null ? def : subId;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        /**
         * Builds the form fromJSON reads back. Index and type are always written, other fields
         * only when set: a user hit with index 0 gives scanIndex 0, scanType 1, userId and
         * barcode, and no item keys.
         */
        private JSONObject toJSON() {
            JSONObject object = new JSONObject();
            try {
                object.put(SCAN_INDEX, scannedIndex);
                object.put(SCAN_TYPE, scannedType);
                if (userId != null) {
                    object.put(USER_DATA_USER_ID, userId);
                }
                if (itemId != null) {
                    object.put(ITEM_DATA_ITEM_ID, itemId);
                }
                // Only positive types are written; the user case of 0 is left out and fromJSON
                // then keeps it at 0.
                if (itemType > 0) {
                    object.put(ITEM_DATA_TYPE, itemType);
                }
                if (barcode != null) {
                    object.put(ITEM_DATA_BARCODE, barcode);
                }
                if (sizeId != null) {
                    object.put(ITEM_DATA_SIZE_ID, sizeId);
                }
                if (subId != null) {
                    object.put(ITEM_DATA_SUB_ID, subId);
                }
            } catch (JSONException e) {
                // should not ever get here
            }
            return object;
        }

        /**
         * The text is the JSON form, so passing it to the String constructor restores index, type,
         * ids, barcode and any positive item type.
         */
        public String toString() {
            return toJSON().toString();
        }

    }

    /**
     * Looks up scanned codes in the local database off the main thread behind a cancelable
     * progress dialog, then hands the list of hits to the listener on the main thread.
     */
    public static class BarcodeLookupTask extends AsyncTask<String, String, List<ScannedObject>> {

        private ProgressDialog progBar;
        private DOA db;

        /**
         * Held weakly so a task outliving its activity does not keep it alive; each step skips its
         * work when the activity is gone.
         */
        private WeakReference<Activity> weakReferenceContext;

        private OnTaskComplete mListener;

        public interface OnTaskComplete {
            void onBarcodeLookupComplete(List<ScannedObject> results);
        }

        public BarcodeLookupTask(Activity context, OnTaskComplete listener) {
            super();
            weakReferenceContext = new WeakReference<Activity>(context);
            mListener = listener;
        }

        /**
         * Runs on the main thread before doInBackground; with no live activity no dialog is made
         * and progBar stays null, which both finishing methods check.
         */
        @Override
        protected void onPreExecute() {
            Activity activity = weakReferenceContext.get();
            if (activity != null) {
                progBar = new ProgressDialog(activity);
                progBar.setMessage("Scanning...");
                progBar.setCancelable(true);
                // The Cancel button cancels the dialog, which fires the cancel listener set below,
                // so the button and the back key both reach cancelTask.
                progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progBar.cancel();
                    }
                });
                progBar.show();
                progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTask();
                    }
                });
            }
        }

        @Override
        protected List<ScannedObject> doInBackground(String... params) {
            List<ScannedObject> results = new ArrayList<>();
            Activity activity = weakReferenceContext.get();
            if (activity != null) {
                db = new DOA(activity);
                db.open();
                for (String param : params) {
                    for (Object o : db.searchBarcode(param)) {
                        try {
                            User user = (User) o;
                            results.add(new ScannedObject(user, param));
                        } catch (ClassCastException | JSONException e) {
                            // this is not a user object
                        }
                        try {
                            Item item = (Item) o;
                            results.add(new ScannedObject(item, param));
                        } catch (ClassCastException | JSONException e) {
                            // this is not an item object
                        }
                    }
                    // Cancellation is checked only between codes, so the code in progress is
                    // always finished first.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            // Every run waits a further 500 ms before returning, even with no activity;
            // cancel(true) interrupts the thread, cutting this wait short through the swallowed
            // InterruptedException.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            return results;
        }

        /**
         * Called on the main thread instead of onPostExecute after a cancel, so the listener gets
         * nothing then; only the dialog is closed.
         */
        @Override
        protected void onCancelled(List<ScannedObject> results) {
            super.onCancelled(results);
            if (progBar != null) {
                progBar.dismiss();
            }
        }

        @Override
        protected void onPostExecute(List<ScannedObject> results) {
            if (progBar != null) {
                progBar.dismiss();
            }
            // The listener is called even with an empty list, including when the activity was gone
            // and no lookup ran.
            mListener.onBarcodeLookupComplete(results);
        }

        /**
         * Cancel the running task
         */
        private void cancelTask() {
            // Passing true lets cancel interrupt the worker thread, which ends the final sleep in
            // doInBackground early.
            this.cancel(true);
        }
    }

}
