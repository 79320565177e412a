/*
 * Lets the user choose users from a group and returns their cloud ids to the caller under
 * RETURN_USER_LIST. The caller can pass ARG_MULTI_SELECT as false; then no menu is inflated and a
 * tapped user is returned at once through onUserListFragmentInteraction. In multi-select mode,
 * each group switch and the Done action merge the fragment's selected users into mSelected, and
 * returnResults refuses more than 200. User lists for a chosen group are read on a background
 * thread by LoadUsersTask, which shows a cancellable progress dialog and then hands the results to
 * UserListFragment.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.telmevio.maroonnova.adapter.UserGroupAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.ui.fragments.UserListFragment;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class SelectUsersActivity extends BaseActivity implements UserListFragment.OnUserListFragmentInteractionListener {

    /**
     * Result extra key holding a String array of user cloud ids; ARG_MULTI_SELECT is the boolean
     * Intent extra read in onCreate.
     */
    public static final String RETURN_USER_LIST = "com.telmevio.maroonnova.UserList";
    public static final String ARG_MULTI_SELECT = "com.telmevio.maroonnova.UserList.multiselect";

    private Context mContext;
    UserListFragment userListFragment;

    List<User> mSelected;

    Spinner mToolbarSpinner;

    SearchView mSearchView;

    private String mCurrentSportId;

    private DOA db;

    /**
     * Replaced in onCreate by the Intent extra, which also defaults to true when absent.
     */
    private boolean mMultiSelect = true;

    /**
     * Columns requested from db.getAllUsers for each list load.
     */
    private String[] userProjection = new String[]{
            "_id",
            "cloudId",
            "firstName",
            "lastName",
            "imageName",
            "jerseyNum"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_select_users);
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

        // Read in onCreate so it is set before the options menu is built and before any list load
        // reapplies multi-select.
        mMultiSelect = getIntent().getBooleanExtra(ARG_MULTI_SELECT, true);
        // Starts as an empty list, so getSelected's first pass takes the fragment's list.
        mSelected = new ArrayList<>();
        // The database is opened before setupUI because the group spinner's adapter is filled from
        // it.
        db = new DOA(mContext);
        db.open();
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
        // In single-select mode this activity adds no menu items, so there is neither a search
        // view nor a Done action.
        if (mMultiSelect)
            getMenuInflater().inflate(R.menu.menu_select_users, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search);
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
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setFocusable(true);
            mSearchView.setFocusableInTouchMode(true);
            mSearchView.setQueryHint("Search");
            mSearchView.setIconified(false);
            mSearchView.requestFocus();

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    userListFragment.executeQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    userListFragment.executeQuery(newText);
                    return true;
                }
            });
            return true;
        }
        // cancel() finishes with RESULT_CANCELED; unlike the Done branch, this one then falls
        // through to the superclass handler.
        if (id == android.R.id.home) {
            cancel();
        } else if (id == R.id.action_done) {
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
        // The fragment is added without setup; multi-select is forced on it after each list load
        // instead.
        userListFragment = new UserListFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.content, userListFragment)
                .commit();

        setupUserTypeSpinner();
    }

    private void setupUserTypeSpinner() {
        mToolbarSpinner = (Spinner) findViewById(R.id.toolbar_spinner);
        mToolbarSpinner.setVisibility(View.VISIBLE);

        final UserGroupAdapter adapter = new UserGroupAdapter(
                mContext, R.layout.toolbar_spinner_item, R.layout.toolbar_spinner_dropdown_item,
                db.getAllGroups(1, mCurrentSportId));
        mToolbarSpinner.setAdapter(adapter);
        mToolbarSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        //Save any selections
                        getSelected();

                        //Check if group is valid
                        if (!adapter.isValidSelection(position)) {
                            // An invalid group row sends the spinner back to the "Player" group,
                            // which fires this listener again for that row.
                            mToolbarSpinner.setSelection(adapter.getGroupIndex("Player"));
                            return;
                        }

                        int user_type = adapter.getUserType(position);
                        String user_group = adapter.getUserGroup(position);
                        // Always loads status 1 for the chosen group's user type and name.
                        refreshUserList(1, user_type, user_group, mCurrentSportId);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );

        // Selecting "Player" fires the listener, which performs the first user list load.
        mToolbarSpinner.setSelection(adapter.getGroupIndex("Player"));
    }

    private void refreshUserList(int status, int userType, String groupName, String sportId) {
        // Each call starts a new task with its progress dialog enabled.
        new LoadUsersTask(mContext, true).execute(status, userType, groupName, sportId);
    }

    /**
     * Its parameters must be, in order: Integer status, Integer user type, String group name, String
     * sport id. Other types make the casts in doInBackground throw.
     */
    private class LoadUsersTask extends AsyncTask<Object, String, List<User>> {

        /**
         * The context given at construction is used for the progress dialog and the "No results"
         * toast.
         */
        private Context mContext;
        private ProgressDialog progBar;
        private boolean mShowDialog;

        private LoadUsersTask(Context context, boolean showDialog) {
            mContext = context;
            mShowDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is only built here; it is first shown when doInBackground publishes
            // progress.
            setupProgBar();
        }

        @Override
        protected List<User> doInBackground(Object... params) {
            int status;
            int user_type;
            String group;
            String sportId;

            status = (Integer) params[0];
            user_type = (Integer) params[1];
            group = (String) params[2];
            sportId = (String) params[3];

            // publishProgress is delivered to onProgressUpdate on the UI thread, which shows the
            // dialog with this message.
            publishProgress("Loading...");

            // The query runs on the background thread using the activity's open DOA and
            // userProjection.
            return db.getAllUsers(status, user_type, group, sportId, userProjection);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The dialog is shown only when the task was created with showDialog true, and only
            // once even if progress is published again.
            if (progBar != null && mShowDialog) {
                progBar.setMessage(values[0]);
                if (!progBar.isShowing()) {
                    progBar.show();
                }
            }
        }

        @Override
        protected void onCancelled(List<User> baseUser) {
            super.onCancelled(baseUser);
            if (progBar != null)
                progBar.dismiss();
        }

        @Override
        protected void onPostExecute(List<User> users) {

            if (progBar != null)
                progBar.dismiss();

            // An empty or null result shows a toast but is still passed to refineList.
            if (users == null || users.isEmpty())
                Toast.makeText(mContext, "No results", Toast.LENGTH_SHORT).show();

            userListFragment.refineList(users);

            // Multi-select is applied again after every refresh of the list.
            if (mMultiSelect)
                userListFragment.forceMultiSelect();
        }

        private void setupProgBar() {
            progBar = new ProgressDialog(mContext);
            // Both the back key on the dialog and its Cancel button lead to the OnCancelListener,
            // because progBar.cancel() fires that listener too, and from there to cancelTask.
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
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
            // cancel(true) also requests an interrupt of the background thread running the query.
            cancel(true);
        }
    }

    @Override
    public void onUserListFragmentInteraction(int action, User user) {
        // In single-select mode a tapped user replaces the whole selection and is returned
        // immediately; in multi-select mode taps are not handled here.
        if (!mMultiSelect && user != null) {
            mSelected.clear();
            mSelected.add(user);
            returnResults();
        }
    }

    public Spinner getToolbarSpinner() {
        return mToolbarSpinner;
    }

    private void getSelected() {
        // While the selection is null or empty it takes the fragment's list as a whole; afterwards
        // it appends, and nothing here removes a user picked in two passes.
        if (mSelected == null || mSelected.isEmpty()) { //initial selection
            List<User> users = userListFragment.getSelectedUsers();
            if (users != null)
                mSelected = users;
        } else { //Adding to previous selection
            List<User> users = userListFragment.getSelectedUsers();
            if (users != null)
                mSelected.addAll(users);
        }
    }

    /**
     * 201 or more users show a toast, set mSelected to null and keep the screen open; the next
     * getSelected then takes the fragment's list afresh. An empty selection finishes with
     * RESULT_OK and an Intent with no extras from this method.
     */
    private void returnResults() {
        Bundle args = new Bundle();

        if (mSelected != null) {
            if (mSelected.size() > 0) {
                String[] ids = new String[mSelected.size()];
                for (int ii = 0; ii < mSelected.size(); ii++) {
                    ids[ii] = mSelected.get(ii).getCloudId();
                }
                args.putStringArray(RETURN_USER_LIST, ids);
            }

            //Maximum selection limit
            if (mSelected.size() > 200) {
                mSelected = null;
                Toast.makeText(mContext, "Please select no more than 200 people at once.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent data = new Intent();
        data.putExtras(args);

        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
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
