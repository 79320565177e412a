/*
 * Lets the user look up items on a server by model text and/or barcode, lists the matches, and
 * hands the chosen one back to the activity that started it. Callers enter through
 * searchCrowdSource; onCreate then pre-fills the fields, runs a search at once, or opens the
 * camera scanner, depending on the auto-action extra. Every search runs a fresh SearchTask, which
 * sends the two values to the crowdsource search endpoint and passes the returned array to
 * fillResults for display. Barcodes can also arrive from the camera activity's result or from a
 * hardware-scanner broadcast receiver that is registered only between onResume and onPause.
 * Tapping a row returns RESULT_OK; backing out returns RESULT_CANCELED with the current field
 * text.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.barcodereader.HoneywellScanner;
import com.telmevio.maroonnova.model.RefinedItem;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Notepad;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrowdSearchActivity extends BaseActivity {

    private Context mContext;
    private EditText mModelEt;
    private EditText mBarcodeEt;
    private ListView resultListView;
    /**
     * Rebuilt on every fillResults call; the old one is cleared first, and it stays null until the
     * first successful search.
     */
    JsonAdapter listAdapter;

    /**
     * These keys are used for the launch extras, the saved instance state and the cancel result
     * built in onBackPressed, so a caller can read back what the user typed.
     */
    public static final String ARG_MODEL = "com.atech.MODEL";
    public static final String ARG_BARCODE = "com.atech.BARCODE";
    public static final String ARG_AUTO_ACTION = "com.atech.AUTO_ACTION";
    /**
     * A missing extra reads as 0; 0 or any unlisted value only pre-fills the fields and starts
     * nothing.
     */
    public static final int AUTO_ACTION_SEARCH = 1;
    public static final int AUTO_ACTION_BARCODE_SCAN = 2;
    /**
     * Matched in onActivityResult to tell a camera-scan result apart from any other result.
     */
    private static final int RC_BARCODE_SCAN = 1;

    /**
     * A null model or barcode is left out of the intent, so onCreate reads it back as null; the
     * auto action is always put. The chosen item comes back to the caller's onActivityResult under
     * the given requestCode.
     */
    public static void searchCrowdSource(Activity context, int requestCode,
                                         String model, String barcode, int autoAction) {
        Intent i = new Intent(context, CrowdSearchActivity.class);
        if (model != null) {
            i.putExtra(ARG_MODEL, model);
        }
        if (barcode != null) {
            i.putExtra(ARG_BARCODE, barcode);
        }
        i.putExtra(ARG_AUTO_ACTION, autoAction);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setupUI();
        // Stays 0 when restoring saved state, so after a recreation the search or scan is not
        // repeated and the default branch only refills the fields.
        int autoAction = 0;
        String model = null;
        String barcode = null;
        // Restore the user saved instance state.
        if (savedInstanceState != null) {
            model = savedInstanceState.getString(ARG_MODEL);
            barcode = savedInstanceState.getString(ARG_BARCODE);
        } else {
            // If no saved state, check if there are extras with Id data.
            Intent i = getIntent();
            if (i != null) {
                model = i.getStringExtra(ARG_MODEL);
                barcode = i.getStringExtra(ARG_BARCODE);
                autoAction = i.getIntExtra(ARG_AUTO_ACTION, 0);
            }
        }
        switch (autoAction) {
            case AUTO_ACTION_SEARCH:
                // If both values are null or empty, for example model "" and barcode null, nothing
                // happens here: no search, and the fields stay blank.
                if ((model != null && !model.isEmpty()) ||
                        (barcode != null && !barcode.isEmpty())) {
                    // The search uses the passed values directly, so it does not depend on the
                    // fields being filled first.
                    search(model, barcode);
                    if (model != null) {
                        mModelEt.setText(model);
                    }
                    if (barcode != null) {
                        mBarcodeEt.setText(barcode);
                    }
                }
                break;
            case AUTO_ACTION_BARCODE_SCAN:
                // The model and barcode extras are not copied into the fields on this path; a
                // scanned barcode later fills the barcode field and triggers a search.
                startBarcodeScan();
                break;
            default:
                if (model != null) {
                    mModelEt.setText(model);
                }
                if (barcode != null) {
                    mBarcodeEt.setText(barcode);
                }
                break;
        }
    }

    private void setupUI() {
        setContentView(R.layout.activity_crowd_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Relies on the toolbar just being set as the support action bar; the close icon fires
        // android.R.id.home, which onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBarcodeScan();
            }
        });

        mModelEt = (EditText)findViewById(R.id.model);
        mBarcodeEt = (EditText)findViewById(R.id.barcode);

        View searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        resultListView = (ListView)findViewById(R.id.result_listview);

        // The same drawer_layout is checked in onBackPressed, so back closes an open notepad
        // drawer before leaving the screen.
        Notepad.setupNotepad((DrawerLayout)findViewById(R.id.drawer_layout),
                (LinearLayout)findViewById(R.id.note_pad_drawer));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log(0, "--onResume--");
        // Paired with stopScanners in onPause, so hardware scans reach this screen only while it
        // is in the foreground.
        startScanners();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log("--onPause--");
        stopScanners();
    }

    @Override
    public void onBackPressed() {
        Log(0, "--onBackPressed--");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open start or end drawer first; only when both are closed does it set a
        // result and leave.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            Intent intent = new Intent();
            intent.putExtra(ARG_MODEL, mModelEt.getText().toString());
            intent.putExtra(ARG_BARCODE, mBarcodeEt.getText().toString());
            // The user canceled, but the intent still carries both field values, so the caller can
            // keep what was typed.
            setResult(RESULT_CANCELED, intent);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Finishing here without setResult gives the caller RESULT_CANCELED with no data,
            // unlike the back button, which attaches the field text.
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putString(ARG_MODEL, mModelEt.getText().toString());
        outState.putString(ARG_BARCODE, mBarcodeEt.getText().toString());
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.  The <var>resultCode</var>
     * will be {@link #RESULT_CANCELED} if the activity explicitly returned that, didn't
     * return any result, or crashed during its operation.
     * <p>
     * <p>You will receive this call immediately before onResume() when your activity is re-starting.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     * @param data        An Intent, which can return result data to the caller (various data can be
     *                    attached to Intent "extras").
     * @see #startActivityForResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_BARCODE_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String[] barcodes = extras.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                // Only the first barcode in the array is used; any others are ignored.
                if (barcodes != null && barcodes.length > 0) {
                    mBarcodeEt.setText(barcodes[0]);
                    // This search reads both fields, so any model text already typed goes with the
                    // scanned barcode.
                    search();
                }
            }
        }
    }

    private void search() {
        search(mModelEt.getText().toString(), mBarcodeEt.getText().toString());
    }

    private void search(String model, String barcode) {
        // A new task is made for every search because an AsyncTask instance can be executed only
        // once.
        SearchTask task = new SearchTask(mContext);
        task.execute(model, barcode);
    }

    /**
     * Its result string is either the JSON text of the server's result array or one of the two
     * sentinel strings below, which onPostExecute checks before parsing.
     */
    private class SearchTask extends AsyncTask<String,Integer,String> {

        private static final String RC_JSON_PARSE_RESULTS = "json";
        private static final String RC_UNKNOWN_ERROR = "error";

        private ProgressDialog progBar;
        private Context context;
        /**
         * Always true from the constructor, so the progress dialog is always set up in
         * onPreExecute.
         */
        private boolean showDialog;

        private SearchTask(Context context) {
            this.context = context;
            this.showDialog = true;
        }

        /**
         * Cancel chain: the Cancel button or a back press cancels the dialog, its cancel listener
         * calls cancelTask, and cancel(true) makes onCancelled run instead of onPostExecute, which
         * dismisses the dialog.
         */
        private void setupProgBar() {
            // Setup progress dialog
            progBar = new ProgressDialog(context);
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progBar.cancel();
                        }
                    });
            progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progBar.setMessage("Canceling...");
                    cancelTask();
                }
            });
        }

        /**
         * The dialog is built in onPreExecute but shown only here, on the first progress message.
         */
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
            if (showDialog) {
                setupProgBar();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Log(0, "doInBackground");
            // The parameter order matches search(model, barcode): index 0 is the model and index 1
            // is the barcode.
            String model = params[0];
            String barcode = params[1];
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int progressStatus = 0;
            // Progress value 0 is the only one published; onProgressUpdate maps it to the "Please
            // Wait..." message, which shows the dialog.
            publishProgress(progressStatus);

            JSONObject json = new JSONObject();
            try {
                // A null value is left out of the request body, but an empty string is still sent
                // as "", as it is when a search starts from the fields.
                if (model != null) {
                    json.put("model", model);
                }
                if (barcode != null) {
                    json.put("barcode", barcode);
                }
            } catch (JSONException e) {
                Log(4, "Unable to add request data.", e);
            }


            HttpRequest request = new HttpRequest();
            String url = Consts.hostAddress(mContext) + "/api/crowdsource/search";
            request.setUrl(url);
            request.setMethod(0);
            request.setAction("search");
            request.setRequestData(json);
            request.setCacheable(false);

            HttpResponse response = NetworkRequest.makeRequest(mContext, request);

            Log(0, response.toString());

            try {
                // A non-200 status skips this block and returns RC_UNKNOWN_ERROR. A 200 with no
                // body, or with no "refinedItems" array, raises JSONException and returns
                // RC_JSON_PARSE_RESULTS.
                if (response.getStatus() == 200) {
                    JSONObject serverResponse = response.getServerResponse();
                    if (serverResponse != null) {
                        JSONArray resultData = serverResponse.getJSONArray("refinedItems");
                        return resultData.toString();
                    } else {
                        throw new JSONException("No result");
                    }
                }
            } catch (JSONException e) {
                Log(4, "Failed to parse results.", e);
                return RC_JSON_PARSE_RESULTS;
            }

            return RC_UNKNOWN_ERROR;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log(0, "onProgressUpdate");
            int pstatus = values[0];
            if (pstatus == 0) {
                setProgBarMessage("Please Wait...");
            }
        }

        private void cancelTask() {
            // Passing true allows the worker thread to be interrupted as well as marking the task
            // canceled.
            cancel(true);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            if (progBar != null) {
                progBar.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progBar != null) {
                progBar.dismiss();
            }
            // Both error sentinels end here without a message, so the previous list and the
            // no-result header stay as they were.
            if (result.equals(RC_JSON_PARSE_RESULTS) || result.equals(RC_UNKNOWN_ERROR)) {
                return;
            }
            try {
                JSONArray jsonResult = new JSONArray(result);
                fillResults(jsonResult);
            } catch (JSONException e) {

            }
        }
    }

    private void fillResults(JSONArray result) {
        Log(0, "--fillResults--");
        Log(0, result.toString());

        // Clearing the old adapter empties the visible list before the new adapter replaces it.
        if (listAdapter != null) {
            listAdapter.clear();
        }

        // Hides the soft keyboard, which is usually still open from typing in a field, so the
        // results are not covered.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            try {
                // Each element is rebuilt through RefinedItem and its toJSON output. Entries that
                // fail are logged at level 3 and skipped, so an array of three with one bad entry
                // shows two rows.
                RefinedItem refinedItem = new RefinedItem(result.getJSONObject(i));
                items.add(refinedItem.toJSON());
            } catch (JSONException e) {
                Log(3, "Unable to parse refined object.", e);
            }
        }

        // These two keys are passed to JsonAdapter together with the single-line list item layout.
        String[] keys = {"dispModel", "dispManu"};

        // Show the empty header only when there are no results.
        if (items.size() == 0) {
            findViewById(R.id.no_result_header).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_result_header).setVisibility(View.GONE);
        }

        listAdapter = new JsonAdapter(mContext,
                android.R.layout.simple_list_item_1, items, keys);
        resultListView.setAdapter(listAdapter);

        // The listener is set again on every fill. The tapped row's JSON object goes back as a
        // string under "result" with RESULT_OK, and the screen closes.
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject result = (JSONObject)parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("result", result.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    ///
    /// Barcode processing
    ///

    private void startBarcodeScan() {
        // Asks the capture activity for a single barcode; its answer comes back through
        // onActivityResult under RC_BARCODE_SCAN.
        Intent i = new Intent(mContext, BarcodeCaptureActivity.class);
        Bundle args = new Bundle();
        args.putInt(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
        i.putExtras(args);
        startActivityForResult(i, RC_BARCODE_SCAN);
    }


    ///
    /// Utils
    ///

    private void startScanners() {
        // Registers the receiver below through HoneywellScanner; stopScanners passes the same
        // receiver instance so it can be unregistered.
        HoneywellScanner.startScanner(this, honeywellBarcodeDataReceiver);
    }

    private void stopScanners() {
        HoneywellScanner.stopScanner(this, honeywellBarcodeDataReceiver);
    }

    // Hardware Scanners

    public void HARDWARE_SCANNERS() {
    }


    /**
     * Each scan broadcast overwrites the barcode field and starts a new search that also includes
     * the current model text.
     */
    private BroadcastReceiver honeywellBarcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read the scanned barcode from the Intent
            String barcode = HoneywellScanner.processData(intent);
            // Put it in the barcode field and search.
            mBarcodeEt.setText(barcode);
            // Reads the field just set, so the search sends what the user now sees on screen.
            search();
        }
    };

    /**
     * Messages without a level are logged at level 1; the other overloads default the exception to
     * null.
     */
    private void Log(String message) {
        Log(1, message);
    }

    private void Log(int level, String message) {
        Log(level, message, null);
    }

    /**
     * All three overloads go through Debug.Log with mContext, which is set in onCreate before any
     * logging happens.
     */
    private void Log(int level, String message, Exception e) {
        Debug.Log(mContext, level, message, e);
    }
}
