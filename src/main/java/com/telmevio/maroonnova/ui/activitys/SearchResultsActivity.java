/*
 * Searches the local database for the query in the "query" extra and lists the matches, and
 * search() is how callers start it. onCreate builds an empty list, opens DOA, then runs
 * SearchTask. The task loads the users and items of the current sport on a background thread,
 * filters them by case-insensitive substring match, and passes the results to refineList on the UI
 * thread. Tapping a user or item result opens EditUserActivity or EditItemActivity for it, and the
 * results those screens return are only logged. SearchTask is a non-static inner class, so it uses
 * the activity's db, orientation calls and refineList directly.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.RecyclerViewAdapterInterface;
import com.telmevio.maroonnova.adapter.SearchResultRecyclerViewAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.SearchResult;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends BaseActivity implements
        RecyclerViewAdapterInterface {

    /**
     * Request codes that let onActivityResult tell which editor returned.
     */
    private static final int RC_EDIT_USER = 1;
    private static final int RC_EDIT_ITEM = 2;

    /**
     * Set to this activity in setupUI and given to the adapter, so taps reach onListItemClick.
     */
    private RecyclerViewAdapterInterface mListener;
    private DOA db;
    private SearchResultRecyclerViewAdapter adapter;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setupUI();

        Intent myIntent = getIntent();
        String query = myIntent.getStringExtra("query");

        // Must be open before executeQuery, because SearchTask reads db on its background thread.
        db = new DOA(mContext);
        db.open();

        executeQuery(query);

    }

    private void setupUI(){
        setContentView(R.layout.activity_search_results);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitle("");

        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Notepad.setupNotepad((DrawerLayout) findViewById(R.id.drawer_layout),
                (LinearLayout) findViewById(R.id.note_pad_drawer));

        // Set the adapter
        if (mContext instanceof RecyclerViewAdapterInterface) {
            mListener = (RecyclerViewAdapterInterface) mContext;

            RecyclerView recyclerView = findViewById(R.id.listview);

            Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter starts empty, and refineList fills it when the search finishes.
            adapter = new SearchResultRecyclerViewAdapter(new ArrayList<SearchResult>(),mListener);
            recyclerView.setAdapter(adapter);

        } else {
            throw new RuntimeException(mContext.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

    }

    @Override
    public void onBackPressed(){
        Log("--onBackPressed--");
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back closes an open start drawer first, then an open end drawer, and leaves the screen
        // only when both are closed.
        if(drawer.isDrawerOpen(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        }else if(drawer.isDrawerOpen(Gravity.END)){
            drawer.closeDrawer(Gravity.END);
        }else{
            finish();
            super.onBackPressed();
        }
    }

    public static void search(Context context, String query){
        Intent intent = new Intent(context, SearchResultsActivity.class);
        intent.putExtra("query", query);
        context.startActivity(intent);
    }

    @Override
    public boolean  onOptionsItemSelected(MenuItem menuItem){
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case RC_EDIT_USER:
                Log("RC_EDIT_USER");
                break;
            case RC_EDIT_ITEM:
                Log("RC_EDIT_ITEM");
                break;
        }
    }

    @Override
    public void onListItemClick(View view, Object object){
        SearchResult result = (SearchResult) object;
        // Result types 1 to 5 open a user by local database id, and types 11 to 13 open an item by
        // cloud id. Any other type is ignored.
        switch (result.getType()){
            // user results
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                launchEditUserActivity(result.getDbId());
                break;
            // item results
            case 11:
            case 12:
            case 13:
                launchEditItemActivity(result.getCloudId());
                break;
        }

    }

    public void executeQuery(String query){
        // Shows the progress dialog and fixes the sport at launch time.
        new SearchTask(mContext, true, Util.getCurrentSport(mContext)).execute(query);
    }

    public void refineList(List<SearchResult> results){
        if(adapter == null){return;}
        // Old results are cleared first, so a null result leaves the list empty.
        adapter.clear();
        if(results != null){
            adapter.add(results);
        }
    }

    /**
     * The user is identified by local database id, while items are identified by cloud id.
     */
    private void launchEditUserActivity(int userId){
        Intent intent = new Intent(mContext, EditUserActivity.class);
        Bundle bundleData = new Bundle();
        bundleData.putInt("com.telmevio.marronnova.UserId", userId);
        intent.putExtras(bundleData);
        startActivityForResult(intent, RC_EDIT_USER);
    }

    private void launchEditItemActivity(String itemId){
        Intent intent = new Intent(mContext, EditItemActivity.class);
        Bundle bundleData = new Bundle();
        bundleData.putString("com.telmevio.marronnova.ItemCloudId", itemId);
        // The current sport is passed along with the item id.
        bundleData.putString("com.telmevio.marronnova.currentSport", Util.getCurrentSport(mContext));
        intent.putExtras(bundleData);
        startActivityForResult(intent, RC_EDIT_ITEM);
    }

    public class SearchTask extends AsyncTask<String, String, List<SearchResult>> {
        /**
         * Saved only on API 18 and above, where SCREEN_ORIENTATION_LOCKED exists, and restored
         * under the same check.
         */
        private int mLastOrientation;
        /**
         * Shadows the activity's mContext and holds whatever context was passed in.
         */
        private Context mContext;
        private String mSport;
        private ProgressDialog progBar;
        private boolean mShowDialog;

        public SearchTask(Context context, boolean showDialog, String sport){
            mContext = context;
            mShowDialog = showDialog;
            mSport = sport;
        }

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mLastOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }

            setupProgBar();
        }

        @Override
        protected List<SearchResult> doInBackground(String... item) {
            String queryText = item[0];
            // The query is lowercased once here, and each candidate field is lowercased below, so
            // matching ignores case.
            queryText = queryText.toLowerCase();

            publishProgress("Loading...");

            List<User> users = db.getAllUsers(0, 0, null, mSport,
                    new String[] {"_id", "cloudId", "type", "status", "sports", "firstName", "lastName", "imageName", "jerseyNum"});
            List<Item> items = db.getAllItems(
                    new String[] { mSport },
                    null,
                    null,
                    null,
                    null,
                    false,
                    new String[] {"_id", "cloudId", "imageName", "name", "dispName", "model", "status", "type", "subType"});

            //TODO - See if SQL has a better way of doing lower case

            List<SearchResult> showItems = new ArrayList<>();
            for(User user : users){
                // skip inactive users
                if(user.getStatus() == 2){
                    continue;
                }

                String firstName = user.getFirstName().toLowerCase();
                String lastName = user.getLastName().toLowerCase();
                String number = user.getJerseyNum().toLowerCase();
                // A field matches if it contains the query or the query contains it. For example,
                // "smith" matches "smithson", and "john smith" matches a first name of "john".
                // Empty fields are skipped because every string contains "", and an empty query
                // matches anyone with a non-empty field. The else-if chain adds each user at most
                // once.
                if(!firstName.isEmpty() && (firstName.contains(queryText) || queryText.contains(firstName))){
                    showItems.add(new SearchResult(user));
                }else if(!lastName.isEmpty() && (lastName.contains(queryText) || queryText.contains(lastName))){
                    showItems.add(new SearchResult(user));
                }else if(!number.isEmpty() && (number.contains(queryText) || queryText.contains(number))){
                    showItems.add(new SearchResult(user));
                }

            }

            for(Item tempItem : items){
                // Items with subType above 10 are left out of the results.
                if(tempItem.getSubType() > 10){
                    continue;
                }

                String itemName = tempItem.getName().toLowerCase();
                String modelNumber = tempItem.getModel().toLowerCase();
                // Uses the same two-way containment rule on name, then on model, again adding each
                // item at most once.
                if(!itemName.isEmpty() && (itemName.contains(queryText) || queryText.contains(itemName))){
                    showItems.add(new SearchResult(tempItem));
                }else if(!modelNumber.isEmpty() && (modelNumber.contains(queryText) || queryText.contains(modelNumber))){
                    showItems.add(new SearchResult(tempItem));
                }

            }

            return showItems;
        }

        @Override
        protected void onProgressUpdate(String... values){
            // The dialog is shown on the first progress message, and only when mShowDialog is set.
            if(progBar != null && mShowDialog){
                progBar.setMessage(values[0]);
                if(!progBar.isShowing()){progBar.show();}
            }
        }

        @Override
        protected void onCancelled(List<SearchResult> result){
            // A cancelled search restores orientation and closes the dialog but leaves the list
            // unchanged.
            super.onCancelled(result);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                setRequestedOrientation(mLastOrientation);
            }
            if(progBar != null){progBar.dismiss();}
        }

        @Override
        protected void onPostExecute(List<SearchResult> result){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                setRequestedOrientation(mLastOrientation);
            }
            if(progBar != null){progBar.dismiss();}
            // The toast is only a notice; refineList still runs and clears the list.
            if(result == null || result.isEmpty()){
                Toast.makeText(mContext,"No results",Toast.LENGTH_SHORT).show();
            }
            refineList(result);
        }

        /**
         * The Cancel button and back-press dismissal both reach the cancel listener, because
         * setCancelable is true and cancel() fires it. That listener calls cancelTask.
         */
        private void setupProgBar(){
            progBar = new ProgressDialog(mContext);
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog , int which){
                    progBar.cancel();
                }
            });

            progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTask();
                }
            });

        }

        private void cancelTask(){
            // doInBackground never checks isCancelled, so the filtering still finishes, but its
            // result goes to onCancelled instead of onPostExecute.
            cancel(true);
        }

    }

    public interface OnSearchResultFragmentInteractionListener {
        void onSearchResultFragmentInteraction(int state, Object object);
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
        // Uses the activity's mContext, not the one held by SearchTask.
        Debug.Log(mContext, logLevel, msg, ex);
    }
}
