/*
 * Replays HTTP requests that were queued in shared preferences while offline, then re-downloads
 * config, roster, inventory and orders, and finally calls enterOfflineMode with false. Queued
 * requests sit under the 1-based keys "pendingHttpRequest1" to "pendingHttpRequestN", and
 * "pendingHttpRequestsIndex" holds N. A single sync button calls startSync or stopSync depending
 * on mSyncIsRunning, which SyncTask sets and clears from its UI-thread callbacks. SyncTask reaches
 * the activity through a weak reference and locks orientation while it runs. On the first non-200
 * reply it stops and hands the response to onPostExecute to route. The cancel button opens a
 * dialog whose Yes answer discards the whole queue in networkDialogPositiveButton.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.operations.ConfigOperations;
import com.telmevio.maroonnova.operations.ItemOperations;
import com.telmevio.maroonnova.operations.OrderOperations;
import com.telmevio.maroonnova.operations.UserOperations;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class OfflineSyncActivity extends BaseActivity implements NetworkRequest.NetworkErrorDialog.OnFragmentListener {

    /**
     * Set to this in onCreate and used wherever a Context is needed.
     */
    private OfflineSyncActivity mContext;
    private SyncTask mSyncTask;
    /**
     * Set true only in SyncTask.onPreExecute, and set false in onPostExecute or onCancelled. The
     * sync button reads it to decide between starting and stopping.
     */
    private boolean mSyncIsRunning = false;
    /**
     * Opened in onCreate and passed by SyncTask to the download operations, so it must stay open
     * for as long as a sync can run.
     */
    private DOA db;
    private ProgressBar progressBar;
    private TextView progressDescTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;

        setupUI();

        db = new DOA(mContext);
        db.open();

    }

    private void setupUI(){
        setContentView(R.layout.activity_offline_sync);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitle("");

        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close);
        }

        Notepad.setupNotepad((DrawerLayout) findViewById(R.id.drawer_layout),
                (LinearLayout) findViewById(R.id.note_pad_drawer));

        // One button serves both roles, and setSyncButtonState switches its label between "Start
        // Sync" and "Stop Sync" to match.
        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mSyncIsRunning){
                    startSync();
                }else{
                    stopSync();
                }
            }
        };
        findViewById(R.id.sync_button).setOnClickListener(btnClick);

        View.OnClickListener btnClick1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButtonClick();
            }
        };
        findViewById(R.id.cancel_button).setOnClickListener(btnClick1);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressDescTextView = (TextView) findViewById(R.id.progressDesc);

        // The count shown is the stored index, not the number of remaining slots. Only a sync that
        // runs to the end removes the index, so after a stopped sync this number still includes
        // slots that were already replayed.
        SharedPreferences savedValues = Util.getSavePref(mContext);
        int requestCount = savedValues.getInt("pendingHttpRequestsIndex", 0);
        progressDescTextView.setText(requestCount + " pending actions.");
        // With nothing queued there is nothing to replay, so sync stays disabled and only the
        // cancel button remains useful.
        if(requestCount == 0){
            setSyncButtonEnabled(false);
        }

    }

    @Override
    public boolean  onOptionsItemSelected(MenuItem menuItem){
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                // Returns RESULT_OK to the caller whichever way the screen is closed through the
                // Up button.
                setResult(RESULT_OK);
                finish();

                return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the dialog arguments. The activity passes itself, and its networkDialog*Button
     * methods implement the dialog's listener, so Yes leads to networkDialogPositiveButton.
     */
    private void cancelButtonClick(){
        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", "Disable Offline Mode");
        bundle.putString("dialogMessage", "Are you sure you want to exit offline mode. " +
                "This will erase all changes you have made without syncing.");
        bundle.putBoolean("showNutButton", false);
        bundle.putString("posButtonText", "Yes");
        bundle.putString("negButtonText", "No");
        NetworkRequest.showEnterOfflineModeDialog(this, bundle);
    }

    private void startSync(){

        // execute() runs onPreExecute on this UI thread before returning, so mSyncIsRunning is
        // already true once execute returns.
        if(!mSyncIsRunning){
            mSyncTask = new SyncTask(this);
            mSyncTask.execute();
        }

        // Cancel is disabled during a sync so the queue cannot be wiped while it is being
        // replayed.
        setSyncButtonState(true);
        setCancelButtonEnabled(false);
    }

    private void stopSync(){
        if(mSyncTask != null && mSyncIsRunning){
            // doInBackground checks isCancelled only between requests and between downloads. The
            // step in progress may therefore finish first, and then onCancelled runs instead of
            // onPostExecute.
            mSyncTask.cancel(true);
        }

        // The buttons are reset here straight away; onCancelled only restores orientation and the
        // running flag.
        setSyncButtonState(false);
        setCancelButtonEnabled(true);

    }

    /**
     * Static and holding only a weak reference, so a pending task does not keep a finished
     * activity alive. Every callback returns early once the activity is gone.
     */
    public static class SyncTask extends AsyncTask<Void, Integer, HttpResponse>{

        private WeakReference<OfflineSyncActivity> weakReferenceContext;
        private int mTotalRequestCount;
        /**
         * Saved in onPreExecute and restored in both onPostExecute and onCancelled.
         */
        private int mLastOrientation;

        private SyncTask(OfflineSyncActivity context) {
            weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute(){
            OfflineSyncActivity activity = weakReferenceContext.get();
            if(activity == null){ return; }
            mLastOrientation = activity.getRequestedOrientation();
            // Locking orientation stops a rotation from recreating the activity in the middle of a
            // sync.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            activity.mSyncIsRunning = true;

        }

        @Override
        protected HttpResponse doInBackground(Void... params){

            OfflineSyncActivity activity = weakReferenceContext.get();
            if(activity == null){ return null; }

            SharedPreferences savedValues = Util.getSavePref(activity);
            SharedPreferences.Editor editor = savedValues.edit();

            mTotalRequestCount = savedValues.getInt("pendingHttpRequestsIndex", 0);
            // The max is twice the request count because the replay phase publishes only i+1. With
            // 5 requests the max is 10 and the last replay reaches 5, so the bar stops at half.
            activity.setProgressBarMax(mTotalRequestCount * 2);

            for(int i = 0; i < mTotalRequestCount; i++){
                // Type 0 shows "Action k of N", with k being the 1-based slot.
                publishProgress(0, (i+1), mTotalRequestCount);
                // A slot that is missing or empty is skipped without any request being made.
                String storedRequest = savedValues.getString("pendingHttpRequest" + (i+1), "");
                if(!storedRequest.isEmpty()){
                    try {
                        HttpRequest request =  new HttpRequest(storedRequest);
                        HttpResponse response = NetworkRequest.makeRequest(activity, request);
                        // Removals are staged only for successful replays.
                        if(response.getStatus() == 200){
                            // Removals are only staged in the editor. They are written by apply()
                            // on failure, on cancel or after the replay loop.
                            editor.remove("pendingHttpRequest" + (i + 1));
                        }else{
                            // The request is attached so that onSyncError can read its URL and
                            // action. Applying here saves the removals staged so far, so finished
                            // requests are not replayed on the next sync, while this slot and all
                            // later ones stay queued.
                            response.setRequest(request);
                            editor.apply();
                            return response;
                        }

                    } catch (JSONException e) {
                        // A slot that cannot be parsed is logged and left in storage, and the loop
                        // moves on to the next one.
                        Debug.warn("Unable to parse pending request. ", e);
                    }
                }
                if(isCancelled()){ editor.apply(); return null; }
            }
            editor.apply();

            // The second phase rescales the bar to 17 and starts it at 8, so it continues from
            // about half and ends full at 17.
            activity.setProgressBarMax(17);
            publishProgress(1, 8, 17);
            String currentSport = Util.getCurrentSport(activity);
            publishProgress(1, 9, 17);
            // After the replay, cancelling leaves the sent slots removed but the index still
            // stored.
            if(isCancelled()){ return null; }

            ConfigOperations.downloadAccountData(activity);
            publishProgress(1, 10, 17);
            if(isCancelled()){ return null; }

            ConfigOperations.downloadAllSports(activity, activity.db);
            publishProgress(1, 11, 17);
            if(isCancelled()){ return null; }

            ConfigOperations.downloadAllCategories(activity, activity.db);
            publishProgress(1, 12, 17);
            if(isCancelled()){ return null; }

            // Size charts are fetched for the fixed id "uni" as well as the current sport.
            String[] sportIds = new String[]{"uni", currentSport};
            ConfigOperations.downloadAllSizeCharts(activity, activity.db, sportIds);
            publishProgress(1, 13, 17);
            if(isCancelled()){ return null; }

            ConfigOperations.downloadAllGroups(activity, activity.db);
            publishProgress(1, 14, 17);
            if(isCancelled()){ return null; }

            ConfigOperations.downloadReservedIds(activity);
            publishProgress(2, 15, 17);
            if(isCancelled()){ return null; }

            UserOperations.downloadAllUsers(activity, activity.db, currentSport);
            publishProgress(3, 16, 17);
            if(isCancelled()){ return null; }

            ItemOperations.downloadAllItems(activity, activity.db, currentSport);
            publishProgress(4, 17, 17);
            if(isCancelled()){ return null; }

            OrderOperations.downloadAllOrders(activity, activity.db, currentSport);
            // The index is removed only after every download has run, and this marks the queue as
            // empty.
            editor.remove("pendingHttpRequestsIndex");
            editor.apply();

            // A null result is what onPostExecute treats as full success.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... items){
            OfflineSyncActivity activity = weakReferenceContext.get();
            if(activity == null){ return; }

            // items[1] drives the bar, items[0] picks the label, and items[2] is used only by type
            // 0.
            activity.updateProgressBar(items[1]);

            switch (items[0]){
                case 0:
                    activity.setProgressDescTextView("Action " + items[1] + " of " + items[2]);
                    break;
                case 1:
                    activity.setProgressDescTextView("Syncing Config...");
                    break;
                case 2:
                    activity.setProgressDescTextView("Syncing Roster...");
                    break;
                case 3:
                    activity.setProgressDescTextView("Syncing Inventory...");
                    break;
                case 4:
                    activity.setProgressDescTextView("Syncing Orders...");
                    break;
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response){
            OfflineSyncActivity activity = weakReferenceContext.get();
            if(activity == null){ return; }

            activity.setRequestedOrientation(mLastOrientation);

            // Success disables sync, because nothing is left to replay, and turns offline mode
            // off.
            if(response == null){
                activity.setProgressDescTextView("All actions made successfully.");
                activity.setSyncButtonEnabled(false);
                NetworkRequest.enterOfflineMode(activity, false);
            }else if(response.isNetworkError()){
                activity.onNetworkError("No network connection.");
            }else if(response.getStatus() != 200){
                activity.onSyncError(response);
            }

            // Reached on every completed run, so the buttons always return to their idle state.
            activity.mSyncIsRunning = false;
            activity.setSyncButtonState(false);
            activity.setCancelButtonEnabled(true);
        }

        @Override
        protected void onCancelled(){
            OfflineSyncActivity activity = weakReferenceContext.get();
            if(activity == null){ return; }

            activity.setRequestedOrientation(mLastOrientation);
            activity.mSyncIsRunning = false;
        }

    }

    private void onSyncError(HttpResponse response){

        try {
            HttpRequest request = response.getRequest();
            String endpoint = request.getUrl();
            String action = request.getAction();

            if(endpoint.endsWith("/api/item")){
                if (action.equals("save")){
                    // TODO - Show user what the error was
                }else if(action.equals("addItemRecord")){
                    // TODO - Show user what the error was
                }

            }else if(endpoint.endsWith("/api/transfer")){
                if (action.equals("adjust")){}
                else if(action.equals("adjustSubItem")){}

            }else if(endpoint.endsWith("/api/note")){
                if (action.equals("save")){}
            }

        } catch (JSONException e) {
            Debug.warn("Unable to get request from the response.", e);
        }

    }

    /**
     * Resets the button label and the bar, shows the stored pending count again, and reports the
     * message in a dialog.
     */
    private void onNetworkError(String message){
        setSyncButtonState(false);
        updateProgressBar(0);

        SharedPreferences savedValues = Util.getSavePref(mContext);
        int requestCount = savedValues.getInt("pendingHttpRequestsIndex", 0);
        progressDescTextView.setText(requestCount + " pending actions.");
        Util.showBasicMessageDialog(mContext, "Network error", message);
    }

    private void setSyncButtonEnabled(boolean state){
        Button button = (Button) findViewById(R.id.sync_button);
        button.setEnabled(state);
    }

    private void setCancelButtonEnabled(boolean state){
        Button button = (Button) findViewById(R.id.cancel_button);
        button.setEnabled(state);
    }

    private void setSyncButtonState(boolean state){
        if(state){
            Button button = (Button) findViewById(R.id.sync_button);
            button.setText("Stop Sync");
        }else{
            Button button = (Button) findViewById(R.id.sync_button);
            button.setText("Start Sync");
        }
    }

    private void setProgressBarMax(int max){
        if(progressBar != null){
            progressBar.setMax(max);
        }
    }

    private void updateProgressBar(int progress){
        if(progressBar != null){
            progressBar.setProgress(progress);
        }
    }

    private void setProgressDescTextView(String text){
        if(progressDescTextView != null){
            progressDescTextView.setText(text);
        }
    }

    /**
     * Removes slots 1 to N and the index itself. For example, with an index of 3 it removes
     * pendingHttpRequest1, 2 and 3. It then calls enterOfflineMode with false and closes the
     * screen.
     */
    @Override
    public void networkDialogPositiveButton(Bundle argData) {
        setSyncButtonEnabled(false);
        // Reset everything
        SharedPreferences savedValues = Util.getSavePref(mContext);
        SharedPreferences.Editor editor = savedValues.edit();
        int requestCount = savedValues.getInt("pendingHttpRequestsIndex", 0);
        for (int i = 0; i < requestCount; i++) {
            editor.remove("pendingHttpRequest" + (i + 1));
        }
        editor.remove("pendingHttpRequestsIndex");
        editor.apply();

        NetworkRequest.enterOfflineMode(this, false);
        finish();
    }

    @Override
    public void networkDialogNegativeButton(Bundle argData){

    }

    @Override
    public void networkDialogNeutralButton(Bundle argData){

    }

    // ########## Logging ##########

    /**	Simplified version of Debug.Log that accepts only a message.
     *	@param msg 	the log message
     */
    private void Log(String msg) {
        // Messages logged without a level use level 1.
        Log(1, msg);
    }

    /**	Simplified version of Debug.Log that accepts an int log level and a message.
     *	@param logLevel 	the log level
     *	@param msg 			the log message
     */
    private void Log(int logLevel, String msg) { Log(logLevel, msg, null); }

    /**	Log a message and Exception with a given log level.
     *
     *	@param logLevel 	the log level
     *	@param msg 			the log message
     *	@param ex 			the Exception
     */
    private void Log(int logLevel, String msg, Exception ex) {
        Debug.Log(mContext, logLevel, msg, ex);
    }
}
