/*
 * Builds the working person from the launch extras, or from saved state after a recreation, and
 * shows one of three pages chosen in the bottom bar. The leaving page always reports its values
 * before another page is built or a save runs. Saving runs SaveUserTask, and failures come back
 * through dialogs whose bundles carry the finish flag. Inventory actions build transfer legs that
 * TransferTask posts in order. The person returned by the last successful leg then updates the
 * database and the inventory arrays of the working copy. A photo goes through permission, picker,
 * crop and an immediate upload.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.model.UserInventory;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.operations.ImageTransferService;
import com.telmevio.maroonnova.operations.UserOperations;
import com.telmevio.maroonnova.services.SyncService;
import com.telmevio.maroonnova.ui.fragments.EditUserBasicFragment;
import com.telmevio.maroonnova.ui.fragments.EditUserInventoryFragment;
import com.telmevio.maroonnova.ui.fragments.EditUserSizeChartFragment;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates or edits one person. mUser is the working copy: the pages report their values through
 * the listener interfaces, and only values that differ from mUser are written into it and mark it
 * updated. Back, Up and the save action send an updated person to /api/user; inventory actions go
 * straight to /api/transfer.
 */
public class EditUserActivity extends BaseActivity
        implements EditUserBasicFragment.OnFragmentInteractionListener,
        EditUserInventoryFragment.OnFragmentInteractionListener,
        EditUserSizeChartFragment.OnFragmentInteractionListener,
        NetworkRequest.NetworkErrorDialog.OnFragmentListener,
        Util.BasicMessageDialog.OnFragmentListener {

    /**
     * Extra keys, spelled as MainMenu, SearchResultsActivity and BarcodeCaptureActivity write them.
     */
    public static final String BUNDLE_USER_ID = "com.telmevio.marronnova.UserId";
    public static final String BUNDLE_USER_CLOUD_ID = "com.telmevio.marronnova.UserCloudId";
    public static final String BUNDLE_NEW_USER = "com.telmevio.marronnova.NewUser";
    /**
     * A value of 0 or less, or a missing one, makes the new person a player in loadUser.
     */
    public static final String BUNDLE_NEW_USER_TYPE = "com.telmevio.marronnova.NewUserType";

    /**
     * Actions posted to /api/transfer. All carry the fields of ReturnItemActivity's "return";
     * "exchange" carries a "return" and an "issue" leg, moved together or not at all.
     */
    public static final String TRANSFER_RETURN = "return";
    public static final String TRANSFER_ISSUE = "issue";
    public static final String TRANSFER_EXCHANGE = "exchange";
    public static final String TRANSFER_RELEASE = "release";
    public static final String TRANSFER_LOST = "lost";
    public static final String TRANSFER_FOUND = "found";

    private static final int RC_HANDLE_CAMERA_PERM = 20;
    /**
     * Both dialog codes travel in the dialog's response bundle together with BUNDLE_FINISH, so the
     * listeners know which save to retry and whether to close.
     */
    private static final int RC_ENTER_OFFLINE_DIALOG_SAVE_USER = 40;
    private static final int RC_OFFLINE_SAVE_REFUSED = 41;

    private static final String SAVE_STATE_USER = "user";
    /**
     * The updated flag is saved apart from the person's JSON and reapplied with setUpdated after
     * the rebuild.
     */
    private static final String SAVE_STATE_USER_UPDATED = "user_updated";
    private static final String SAVE_STATE_IS_NEW_USER = "is_new_user";
    private static final String SAVE_STATE_FRAG_ID = "frag";
    private static final String SAVE_STATE_TMP_IMAGE = "tmp_image";
    /**
     * Carries saveUser's finish argument through the offline and error dialogs.
     */
    private static final String BUNDLE_FINISH = "finish";

    /**
     * The activity itself, used as the Context, including from the inner task classes.
     */
    private EditUserActivity mContext;
    private DOA db;
    private User mUser;
    private boolean isNewUser;

    private BottomNavigationView mBottomNavigationView;
    private View rootView;
    private Fragment currentFragment;
    /**
     * -1 means no page is shown yet.
     */
    private int currentFragmentId = -1;

    /**
     * Name chosen in takePicture for the cropped image file. It is kept across recreation so the
     * crop result still finds it.
     */
    private String mTmpImageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Log(0, "--onCreate--");
        setupUI();

        // Opened before loadUser, which reads the person from it.
        db = new DOA(mContext);
        db.open();

        if (savedInstanceState != null) {
            // The framework restores the page itself; only the working copy is rebuilt here.
            isNewUser = savedInstanceState.getBoolean(SAVE_STATE_IS_NEW_USER, false);
            currentFragmentId = savedInstanceState.getInt(SAVE_STATE_FRAG_ID, -1);
            mTmpImageName = savedInstanceState.getString(SAVE_STATE_TMP_IMAGE, null);
            try {
                // If the JSON cannot be parsed, mUser stays null and is loaded from the intent
                // extras below.
                mUser = new User(savedInstanceState.getString(SAVE_STATE_USER));
            } catch (JSONException e) {
                Log(4, "Unable to restore user.", e);
            }
            if (mUser != null && savedInstanceState.getBoolean(SAVE_STATE_USER_UPDATED, false)) {
                mUser.setUpdated();
            }
            // The fragment manager has recreated the page, so it is looked up in its container.
            currentFragment = getFragmentManager().findFragmentById(R.id.frame_layout);
        }

        if (mUser == null) {
            mUser = loadUser(getIntent().getExtras());
        }
        // loadUser returns null when the id is not in the database.
        if (mUser == null) {
            Toast.makeText(mContext, "Person not found.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        updateTitle();
        // A person not yet saved has no inventory.
        mBottomNavigationView.getMenu().findItem(R.id.page_user_inventory).setVisible(!isNewUser);

        // No restored page, so the screen starts on the basic page.
        if (currentFragment == null) {
            currentFragmentId = -1;
            changeFragments(R.id.page_user_basic);
        } else {
            // A restored page keeps its id; only the bottom bar's check mark is set to match it.
            checkNavigationItem(currentFragmentId);
        }

        // Only on a fresh start. After a recreation the restored working copy, which may hold
        // edits, is kept.
        if (savedInstanceState == null && !isNewUser) {
            refreshUser();
        }
    }

    /**
     * Reads the launch extras: a new person (with a default type), a local database id, or a
     * cloud id. Returns null when the person is not in the database.
     */
    private User loadUser(Bundle bundle) {
        if (bundle == null) {
            // An empty bundle lets a launch without extras fall through to getUserById(null).
            bundle = new Bundle();
        }

        isNewUser = bundle.getBoolean(BUNDLE_NEW_USER, false);
        if (isNewUser) {
            User user = new User();
            int type = bundle.getInt(BUNDLE_NEW_USER_TYPE, 0);
            // Example: a type of 0 (also the default when missing) becomes User.TYPE_PLAYER, while
            // 2 stays 2.
            user.setType(type > 0 ? type : User.TYPE_PLAYER);
            user.setStatus(User.STATUS_ACTIVE);
            String sportId = Util.getCurrentSport(mContext);
            // When a current sport is set, it becomes the new person's only sport.
            if (sportId != null) {
                user.setSports(new String[]{sportId});
            }
            return user;
        }

        // The local id wins when both ids are present.
        if (bundle.containsKey(BUNDLE_USER_ID)) {
            return db.getUser(bundle.getInt(BUNDLE_USER_ID));
        }

        return db.getUserById(bundle.getString(BUNDLE_USER_CLOUD_ID));
    }

    private void setupUI() {
        setContentView(R.layout.activity_edit_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        rootView = findViewById(R.id.frame_layout);

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
        mBottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Reselecting the shown page does nothing, so the page is not rebuilt. Returning
                // true shows the item as selected.
                if (item.getItemId() != currentFragmentId) {
                    changeFragments(item.getItemId());
                }
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing to save when onCreate finished for lack of a person.
        if (mUser == null) {
            return;
        }
        outState.putString(SAVE_STATE_USER, mUser.toString());
        outState.putBoolean(SAVE_STATE_USER_UPDATED, mUser.isUpdated());
        outState.putBoolean(SAVE_STATE_IS_NEW_USER, isNewUser);
        outState.putInt(SAVE_STATE_FRAG_ID, currentFragmentId);
        if (mTmpImageName != null) {
            outState.putString(SAVE_STATE_TMP_IMAGE, mTmpImageName);
        }
    }

    @Override
    public void onBackPressed() {
        Log(0, "--onBackPressed--");
        // Back does not close directly; saveUser closes once the save has gone through, or at once
        // when nothing changed.
        saveUser(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Saves and stays on screen; on success the page is rebuilt from the saved person.
                saveUser(false);
                return true;
            case R.id.action_undo:
                // Leaves without saving, which drops the edits.
                finish();
                return true;
            case android.R.id.home:
                saveUser(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log(0, "--onActivityResult-- " + requestCode);

        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked image (camera or gallery) becomes the crop source.
                cropImage(CropImage.getPickImageResultUri(mContext, data));
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The crop was written to the file named by mTmpImageName, so the result's own URI
                // is not needed.
                handleCropImageResponse();
            }
            // Crop errors are logged whatever the result code.
            if (result != null && result.getError() != null) {
                Log(4, "Unable to crop", result.getError());
            }
        }
    }

    //region Pages

    private void changeFragments(int pageId) {
        Log("--changeFragments--");
        // The leaving page hands over its values before the next page is built from mUser.
        pushFragmentData();

        Fragment fragment;
        if (pageId == R.id.page_user_inventory) {
            fragment = EditUserInventoryFragment.newInstance(mUser.getCloudId());
        } else if (pageId == R.id.page_user_size_chart) {
            fragment = EditUserSizeChartFragment.newInstance(mUser.getSizeChart(), mUser.getSports());
        } else {
            // Any other id, including -1, shows the basic page, and pageId is reset so
            // currentFragmentId always names a real item.
            pageId = R.id.page_user_basic;
            fragment = EditUserBasicFragment.newInstance(mUser);
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, fragment);
        // commit is asynchronous, so the new page's view does not exist yet; pushFragmentData
        // checks for that.
        transaction.commit();

        currentFragmentId = pageId;
        currentFragment = fragment;
        checkNavigationItem(pageId);
    }

    private void checkNavigationItem(int pageId) {
        MenuItem item = mBottomNavigationView.getMenu().findItem(pageId);
        if (item != null) {
            item.setChecked(true);
        }
    }

    /**
     * Asks the page on screen to report its current values. Pages whose views are not built yet
     * have nothing to report.
     */
    private void pushFragmentData() {
        if (currentFragment == null || currentFragment.getView() == null) {
            return;
        }
        if (currentFragment instanceof EditUserBasicFragment) {
            ((EditUserBasicFragment) currentFragment).refreshData();
        } else if (currentFragment instanceof EditUserSizeChartFragment) {
            ((EditUserSizeChartFragment) currentFragment).refreshData();
        }
    }

    private void refreshInventoryPage() {
        // Only acts while the inventory page is shown: it reloads the inventory, then redraws the
        // list.
        if (currentFragment instanceof EditUserInventoryFragment) {
            EditUserInventoryFragment frag = (EditUserInventoryFragment) currentFragment;
            frag.loadInventory();
            frag.refreshList();
        }
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mUser.getFullName(isNewUser ? "New Person" : "", null));
        }
    }

    /**
     * Fetches the person from the server (which also caches it). The new copy replaces mUser only
     * while nothing has been edited; the inventory is taken either way.
     */
    private void refreshUser() {
        final String cloudId = mUser.getCloudId();
        // A person without a cloud id (not yet saved) has nothing to fetch.
        if (cloudId == null || cloudId.isEmpty()) {
            return;
        }
        new UserOperations().fetchUser(this, db, cloudId, new GenericCallback<User>() {
            @Override
            public void onSuccess(User fetched) {
                // The reply can arrive after the activity is gone.
                if (isDestroyed()) {
                    return;
                }
                // The database row is preferred, and the fetched object is used when no row is
                // found.
                User stored = db.getUserById(cloudId);
                if (stored == null) {
                    stored = fetched;
                }
                if (!mUser.isUpdated()) {
                    mUser = stored;
                    updateTitle();
                    // The basic page is refilled only when its view exists; otherwise it is built
                    // from the new mUser on the next page change.
                    if (currentFragment instanceof EditUserBasicFragment && currentFragment.getView() != null) {
                        ((EditUserBasicFragment) currentFragment).populateUser(mUser);
                    }
                } else {
                    // Edits made meanwhile survive; only the inventory arrays are copied over.
                    takeInventory(stored);
                }
                refreshInventoryPage();
            }

            @Override
            public void onError(String error) {
                Log(3, "Unable to refresh user: " + error);
            }
        });
    }

    //endregion

    //region Page listeners

    @Override
    public void onFragmentInteraction(int status, int type, String firstName, String lastName,
                                      String barcode, String classYear, String jerseyNumber,
                                      String lockerNum, String lockerCombo, String jobTitle,
                                      String position, String[] sports) {
        Log(0, "--onFragmentInteraction basic--");
        // Collects whether any field differs, so setUpdated and the title update run once.
        boolean changed = false;

        if (mUser.getStatus() != status) {
            mUser.setStatus(status);
            changed = true;
        }
        if (mUser.getType() != type) {
            mUser.setType(type);
            changed = true;
        }
        // same treats null and "" alike, so clearing an empty field is no change.
        if (!same(mUser.getFirstName(), firstName)) {
            mUser.setFirstName(firstName);
            changed = true;
        }
        if (!same(mUser.getLastName(), lastName)) {
            mUser.setLastName(lastName);
            changed = true;
        }
        if (!same(mUser.getBarcode(), barcode)) {
            mUser.setBarcode(barcode);
            changed = true;
        }
        if (!same(mUser.getClassYear(), classYear)) {
            mUser.setClassYear(classYear);
            changed = true;
        }
        if (!same(mUser.getJerseyNum(), jerseyNumber)) {
            mUser.setJerseyNum(jerseyNumber);
            changed = true;
        }

        // The position field is shown only for players, so other types keep their stored value.
        boolean positionChanged = type == User.TYPE_PLAYER && !same(mUser.getPosition(), position);
        // When any of these four differs, the meta is rewritten with all three locker and job
        // values. "pos" is written only for players.
        if (positionChanged
                || !same(mUser.getLockerNumber(), lockerNum)
                || !same(mUser.getLockerCombo(), lockerCombo)
                || !same(mUser.getJobTitle(), jobTitle)) {
            // Writing into a copy keeps meta keys other than these four and leaves the stored
            // object untouched until setMeta.
            JSONObject meta = copyMeta();
            try {
                meta.put("lockerNum", lockerNum);
                meta.put("lockerCombo", lockerCombo);
                meta.put("jobTitle", jobTitle);
                if (type == User.TYPE_PLAYER) {
                    meta.put("pos", position);
                }
            } catch (JSONException e) {
                Log(4, "Unable to update meta.", e);
            }
            mUser.setMeta(meta);
            changed = true;
        }

        // Order matters: {"a","b"} against {"b","a"} counts as a change. A null array and an empty
        // one both become an empty list.
        List<String> oldSports = mUser.getSports() == null
                ? new ArrayList<String>() : Arrays.asList(mUser.getSports());
        List<String> newSports = sports == null
                ? new ArrayList<String>() : Arrays.asList(sports);
        if (!oldSports.equals(newSports)) {
            // Stores the page's array as given, which may be null.
            mUser.setSports(sports);
            changed = true;
        }

        if (changed) {
            mUser.setUpdated();
            updateTitle();
        }
    }

    @Override
    public void onFragmentInteraction() {
        // Inventory changes are sent to the server as they are made; nothing to take here.
        Log(0, "--onFragmentInteraction inventory--");
    }

    /**
     * The page sends every chart it shows, "none" for a chart left at "Not Set". Entries replace
     * those with the same chart id; a "none" for a chart the person never had is skipped.
     */
    @Override
    public void onFragmentInteraction(JSONArray userSizeCharts) {
        Log(0, "--onFragmentInteraction size chart--");
        // The map keeps the existing order, and new charts are appended. Entries without "cht"
        // share the key "".
        Map<String, JSONObject> charts = new LinkedHashMap<>();
        JSONArray current = mUser.getSizeChart();
        if (current != null) {
            for (int i = 0; i < current.length(); i++) {
                JSONObject entry = current.optJSONObject(i);
                if (entry != null) {
                    charts.put(entry.optString("cht"), entry);
                }
            }
        }

        boolean changed = false;
        for (int i = 0; i < userSizeCharts.length(); i++) {
            JSONObject entry = userSizeCharts.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String chartId = entry.optString("cht");
            String sizeId = entry.optString("sz");
            JSONObject old = charts.get(chartId);
            if (old == null) {
                // Example: the person has no chart "c1". A "none" for it is skipped, while sz "7"
                // adds it.
                if (sizeId.isEmpty() || sizeId.equals("none")) {
                    continue;
                }
            } else if (old.optString("sz").equals(sizeId)) {
                continue;
            }
            // A known chart set to "none" is stored as a "none" entry, not removed.
            charts.put(chartId, entry);
            changed = true;
        }

        if (changed) {
            JSONArray merged = new JSONArray();
            for (JSONObject entry : charts.values()) {
                merged.put(entry);
            }
            // Rebuilt in map order, replacing the whole array.
            mUser.setSizeChart(merged);
            mUser.setUpdated();
        }
    }

    //endregion

    //region Save

    /**
     * Sends the person when something changed. With finish set, the activity closes afterwards
     * (or at once when nothing changed).
     */
    public void saveUser(boolean finish) {
        // Pulls the shown page's values first, so fields typed but not yet reported are counted.
        pushFragmentData();

        if (!mUser.isUpdated()) {
            if (finish) {
                finish();
            }
            return;
        }

        // A new person that is closing leaves unsaved. An existing person stays on screen even
        // when finish was asked for.
        if (!mUser.isValid()) {
            Toast.makeText(mContext, finish && isNewUser ? "Person not saved: a name is required."
                    : "A first or last name is required.", Toast.LENGTH_SHORT).show();
            if (finish && isNewUser) {
                finish();
            }
            return;
        }

        // The message dialog carries finish; basicDialogPositiveButton then closes the screen if
        // it was set.
        if (NetworkRequest.isOfflineMode(mContext)) {
            Bundle b = new Bundle();
            b.putInt("responseCode", RC_OFFLINE_SAVE_REFUSED);
            b.putBoolean(BUNDLE_FINISH, finish);
            Util.showBasicMessageDialog(mContext, "Offline Mode",
                    "Unable to save people while in offline mode.", b);
            return;
        }

        // The task sends only the first person it is given.
        new SaveUserTask(this, finish).execute(mUser);
    }

    @Override
    public void networkDialogPositiveButton(Bundle responseBundle) {
        if (responseBundle.getInt("responseCode") == RC_ENTER_OFFLINE_DIALOG_SAVE_USER) {
            // Retries the save with the same finish flag it had.
            saveUser(responseBundle.getBoolean(BUNDLE_FINISH, false));
        }
    }

    @Override
    public void networkDialogNeutralButton(Bundle responseBundle) {
        // The neutral button acts as the negative one.
        networkDialogNegativeButton(responseBundle);
    }

    @Override
    public void networkDialogNegativeButton(Bundle responseBundle) {
        // Giving up on a save that was meant to close the screen closes it unsaved.
        if (responseBundle.getInt("responseCode") == RC_ENTER_OFFLINE_DIALOG_SAVE_USER
                && responseBundle.getBoolean(BUNDLE_FINISH, false)) {
            finish();
        }
    }

    @Override
    public void basicDialogPositiveButton(Bundle responseBundle) {
        // Closes only when the refused save was meant to close the screen.
        if (responseBundle.getInt("responseCode") == RC_OFFLINE_SAVE_REFUSED
                && responseBundle.getBoolean(BUNDLE_FINISH, false)) {
            finish();
        }
    }

    /**
     * POST /api/user "save" {users:[user]} (inventory left out: it changes only through
     * /api/transfer). The returned person is written to the database.
     */
    private static class SaveUserTask extends AsyncTask<User, Integer, HttpResponse> {
        /**
         * A task that outlives the activity does not keep it in memory; each step checks for null.
         */
        private final WeakReference<EditUserActivity> weakReferenceContext;
        private final boolean mFinish;
        private ProgressDialog progBar;
        /**
         * Set only when the reply was parsed and stored, and used in onPostExecute as the sign of
         * success.
         */
        private User mSavedUser;

        private SaveUserTask(EditUserActivity context, boolean finish) {
            weakReferenceContext = new WeakReference<>(context);
            mFinish = finish;
        }

        @Override
        protected void onPreExecute() {
            EditUserActivity context = weakReferenceContext.get();
            if (context == null) {
                return;
            }
            progBar = new ProgressDialog(context);
            progBar.setCancelable(false);
            progBar.setMessage(context.isNewUser ? "Creating Person..." : "Updating Person...");
            progBar.show();
        }

        @Override
        protected HttpResponse doInBackground(User... users) {
            EditUserActivity context = weakReferenceContext.get();
            if (context == null) {
                // Returning null makes onPostExecute stop right after closing the progress dialog.
                return null;
            }

            JSONObject req = new JSONObject();
            try {
                JSONArray jUsers = new JSONArray();
                jUsers.put(users[0].toJSON(true));
                req.put("users", jUsers);
            } catch (JSONException e) {
                Debug.error("Unable to convert user to JSON.", e);
            }

            HttpRequest request = new HttpRequest();
            request.setUrl(Consts.hostAddress(context) + "/api/user");
            request.setMethod(1);
            request.setAction("save");
            request.setRequestData(req);
            request.setCacheable(false);
            request.setTimeout(10000);

            HttpResponse response = NetworkRequest.makeRequest(context, request);
            Debug.Log("Save user response: " + response.toString());

            // Only a 200 with a body is parsed, and only the first entry of "users" is read.
            if (response.getStatus() == 200 && response.getServerResponse() != null) {
                try {
                    JSONArray jResults = response.getServerResponse().getJSONArray("users");
                    User saved = new User(jResults.getJSONObject(0));
                    // Creates the row for a newly created person and updates it for an existing
                    // one, matched by cloud id.
                    if (context.db.getUserById(saved.getCloudId()) == null) {
                        context.db.createUser(saved);
                    } else {
                        context.db.updateUser(saved);
                    }
                    User stored = context.db.getUserById(saved.getCloudId());
                    // The database form is read back, and the parsed object is used when the read
                    // finds nothing.
                    mSavedUser = stored != null ? stored : saved;
                } catch (JSONException e) {
                    Debug.error("Failed to parse saved user.", e);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            if (progBar != null) {
                progBar.dismiss();
            }
            EditUserActivity context = weakReferenceContext.get();
            // A closing or gone activity, or a task that never ran, gets no result handling.
            if (context == null || context.isFinishing() || response == null) {
                return;
            }

            if (mSavedUser != null) {
                // Set before both branches, so the caller sees RESULT_OK whether the screen closes
                // now or later.
                context.setResult(Activity.RESULT_OK);
                if (mFinish) {
                    context.finish();
                    return;
                }
                Toast.makeText(context, "Saved.", Toast.LENGTH_SHORT).show();
                // The working copy becomes the saved person, which now has a cloud id.
                context.mUser = mSavedUser;
                context.isNewUser = false;
                context.updateTitle();
                // A saved person can have inventory, so its page becomes reachable.
                context.mBottomNavigationView.getMenu().findItem(R.id.page_user_inventory).setVisible(true);
                // Rebuilds the shown page from the new working copy.
                context.changeFragments(context.currentFragmentId);
            } else if (response.isNetworkError()) {
                // Offers offline mode; its positive button retries through
                // networkDialogPositiveButton.
                Bundle b = new Bundle();
                b.putInt("responseCode", RC_ENTER_OFFLINE_DIALOG_SAVE_USER);
                b.putBoolean(BUNDLE_FINISH, mFinish);
                // Hides the dialog's neutral button.
                b.putBoolean(NetworkRequest.NETWORK_ERROR_DIALOG_SHOW_NUT_BUTTON, false);
                NetworkRequest.showEnterOfflineModeDialog(context, b);
            } else {
                String msg = "Unable to save this person.";
                // Other error codes keep the generic message.
                switch (response.getErrorCode()) {
                    case HttpResponse.ErrCode.BARCODE_IN_USE:
                        msg = "That barcode is already in use.";
                        break;
                    case HttpResponse.ErrCode.EMAIL_TAKEN:
                        msg = "That email is already in use.";
                        break;
                }
                Util.showBasicMessageDialog(context, "Unable to Save", msg);
            }
        }
    }

    //endregion

    //region Inventory actions (called by EditUserInventoryFragment)

    /**
     * Releases every staged item of the season (0 = all seasons) to the person.
     */
    public void releaseAllItems(int seasonId) {
        // Takes the staged list from the database copy when there is one, else from the working
        // copy.
        User stored = db.getUserById(mUser.getCloudId());
        List<UserInventory> staged = stored != null ? stored.getStagedList() : mUser.getStagedList();

        final List<JSONObject> legs = new ArrayList<>();
        if (staged != null) {
            for (UserInventory inv : staged) {
                // Example: seasonId 3 skips a staged item of season 2, while seasonId 0 keeps
                // every item.
                if (seasonId > 0 && inv.getSeason() != seasonId) {
                    continue;
                }
                legs.add(releaseLeg(inv));
            }
        }

        if (legs.isEmpty()) {
            Toast.makeText(mContext, "No staged items to release.", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(mContext, R.style.PrimaryDialog)
                .setMessage("Release " + legs.size() + " staged item(s) to this person?")
                .setPositiveButton("Release", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each item is its own leg, sent one by one. A failure stops the rest, but
                        // releases already sent stay done.
                        new TransferTask(legs, "Releasing Items...", "Items released.",
                                "Unable to release items.").execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Releases one staged item to the person (staged to primary).
     */
    public void releaseItem(UserInventory inv) {
        if (inv == null) {
            Toast.makeText(mContext, "Item not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        List<JSONObject> legs = new ArrayList<>();
        legs.add(releaseLeg(inv));
        new TransferTask(legs, "Releasing Item...", "Item released.", "Unable to release item.").execute();
    }

    private JSONObject releaseLeg(UserInventory inv) {
        // Uses the app's current sport and an empty comment, and moves the item from staging to
        // primary.
        return transferLeg(TRANSFER_RELEASE, Util.getCurrentSport(mContext), mUser.getCloudId(),
                inv.getId(), inv.getItemId(), inv.getQty(), inv.getSeason(), inv.getSizeId(null),
                inv.getSubId(null), EditUserInventoryFragment.LOCATION_STAGING,
                EditUserInventoryFragment.LOCATION_PRIMARY, "");
    }

    /**
     * Returns an item from the person's primary or staged inventory to main stock, staging or the
     * recycle bin.
     */
    public void commitReturnItem(String sportId, String userId, int invId, String itemId, int qty,
                                 int seasonId, String sizeId, String subId, String origLoc,
                                 String destLoc, String comments) {
        List<JSONObject> legs = new ArrayList<>();
        legs.add(transferLeg(TRANSFER_RETURN, sportId, userId, invId, itemId, qty, seasonId,
                sizeId, subId, origLoc, destLoc, comments));
        // A single leg, so success or failure covers the whole return.
        new TransferTask(legs, "Returning Item...", "Item returned.", "Unable to return item.").execute();
    }

    /**
     * Exchanges one item in one request: a return leg (to main, recycle bin or lost, by reason) and
     * an issue leg for the replacement, out of main stock into the location the old one came from.
     * Sent apart, a refused issue would leave the person with neither item.
     */
    public void commitExchangeItem(String sportId, String userId, int invId, String itemId,
                                   int seasonId, String sizeId, String subId, String origLoc,
                                   String destLoc, int newInvId, String newItemId, int newSeasonId,
                                   String newSizeId, String newSubId, String newOrigLoc,
                                   String newDestLoc, String comments) {
        JSONObject exchange = new JSONObject();
        try {
            exchange.put("action", TRANSFER_EXCHANGE);
            // The two legs' "data" objects are nested under "return" and "issue", each with qty 1.
            // TransferTask sends them as one request with action "exchange".
            exchange.put("data", new JSONObject().put("sportId", sportId).put("userId", userId)
                    .put("return", transferLeg(TRANSFER_RETURN, sportId, userId, invId, itemId, 1,
                            seasonId, sizeId, subId, origLoc, destLoc, comments).getJSONObject("data"))
                    .put("issue", transferLeg(TRANSFER_ISSUE, sportId, userId, newInvId, newItemId, 1,
                            newSeasonId, newSizeId, newSubId, newOrigLoc, newDestLoc, comments).getJSONObject("data"))
                    .put("dryRun", false));
        } catch (JSONException e) {
            Log(4, "Unable to add request data.", e);
        }
        List<JSONObject> legs = new ArrayList<>();
        legs.add(exchange);
        new TransferTask(legs, "Exchanging Item...", "Item exchanged.", "Unable to exchange item.").execute();
    }

    /**
     * Marks an item lost (primary to lost) or found (lost to primary).
     */
    public void commitMoveLostItem(String sportId, String userId, int invId, String itemId, int qty,
                                   int seasonId, String sizeId, String subId, String origLoc,
                                   String destLoc, String comments) {
        // Only a LOCATION_LOST destination counts as lost; any other destination is sent as
        // "found".
        boolean lost = EditUserInventoryFragment.LOCATION_LOST.equals(destLoc);
        List<JSONObject> legs = new ArrayList<>();
        legs.add(transferLeg(lost ? TRANSFER_LOST : TRANSFER_FOUND, sportId, userId, invId, itemId,
                qty, seasonId, sizeId, subId, origLoc, destLoc, comments));
        new TransferTask(legs,
                lost ? "Marking Item Lost..." : "Marking Item Found...",
                lost ? "Item marked lost." : "Item marked found.",
                "Unable to update item.").execute();
    }

    /**
     * One /api/transfer request: {"action": ..., "data": {the "return" fields}}. seasonId is sent
     * only when positive; empty size and sub ids are left out.
     */
    private JSONObject transferLeg(String action, String sportId, String userId, int invId,
                                   String itemId, int qty, int seasonId, String sizeId,
                                   String subId, String origLoc, String destLoc, String comments) {
        JSONObject data = new JSONObject();
        JSONObject leg = new JSONObject();
        try {
            data.put("sportId", sportId);
            data.put("userId", userId);
            data.put("invId", invId);
            data.put("itemId", itemId);
            data.put("qty", qty);
            // Example: seasonId 0 or -1 leaves "seasonId" out of the request.
            if (seasonId > 0) {
                data.put("seasonId", seasonId);
            }
            if (sizeId != null && !sizeId.isEmpty()) {
                data.put("sizeId", sizeId);
            }
            if (subId != null && !subId.isEmpty()) {
                data.put("subId", subId);
            }
            data.put("origLoc", origLoc);
            // Without destLoc the key is left out. origLoc is always put, and org.json drops a key
            // put with null.
            if (destLoc != null) {
                data.put("destLoc", destLoc);
            }
            // A null comment is sent as "".
            data.put("comments", comments == null ? "" : comments);
            // Sent with dryRun false so the server carries out the move.
            data.put("dryRun", false);

            leg.put("action", action);
            leg.put("data", data);
        } catch (JSONException e) {
            Log(4, "Unable to add request data.", e);
        }
        return leg;
    }

    /**
     * Takes the person the server sent back after a transfer: written to the database, its
     * inventory copied into the working copy, the items synced and the inventory page redrawn.
     */
    private void handleTransferUser(JSONObject jUser, List<String> itemIds) {
        try {
            User user = new User(jUser);
            if (user.getCloudId() == null) {
                // A reply without a cloud id takes the working copy's, so the database write and
                // working copy stay on the same person.
                user.setCloudId(mUser.getCloudId());
            }
            db.updateUser(user);
            // Only the inventory arrays go into mUser, so unsaved edits on the other pages stay.
            takeInventory(user);
        } catch (JSONException e) {
            Log(4, "Unable to merge user data.", e);
        }

        // Syncs the items the transfer touched, even when the person could not be parsed.
        SyncService.startSync(mContext, null, itemIds.toArray(new String[0]));
        refreshInventoryPage();
    }

    private void takeInventory(User user) {
        // An array missing from the source leaves the working copy's array as it is.
        if (user.getPrimaryInventoryArray() != null) {
            mUser.setPrimaryInventoryArray(user.getPrimaryInventoryArray());
        }
        if (user.getStagedArray() != null) {
            mUser.setStagedArray(user.getStagedArray());
        }
        if (user.getLostInventoryArray() != null) {
            mUser.setLostInventoryArray(user.getLostInventoryArray());
        }
    }

    /**
     * Posts the legs to /api/transfer one after another, stopping at the first that fails. A leg
     * succeeds on HTTP 200 with every transferTransaction item at err 1. The person from the last
     * successful leg is taken.
     */
    private class TransferTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * An inner class, so it uses the activity's fields and methods directly.
         */
        private final List<JSONObject> legs;
        private final String progressMsg;
        private final String successMsg;
        private final String failMsg;
        /**
         * Item ids from every successful item of every leg, each listed once in first-seen order.
         */
        private final List<String> itemIds = new ArrayList<>();
        /**
         * Each leg that returns a person overwrites the last one.
         */
        private JSONObject lastUser;
        private ProgressDialog progBar;
        private int mLastOrientation;

        private TransferTask(List<JSONObject> legs, String progressMsg, String successMsg, String failMsg) {
            this.legs = legs;
            this.progressMsg = progressMsg;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        protected void onPreExecute() {
            // A rotation must not recreate the activity under the running task.
            mLastOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            progBar = new ProgressDialog(mContext);
            progBar.setCancelable(false);
            progBar.setMessage(progressMsg);
            progBar.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = Consts.hostAddress(mContext) + "/api/transfer";
            for (JSONObject leg : legs) {
                String action = leg.optString("action");
                // Each leg is posted with its own action name and its "data" object.
                HttpResponse resp = NetworkRequest.makeRequest(mContext, url, 1, action, leg.optJSONObject("data"));
                Log(0, resp.toString());

                JSONObject json = resp.getServerResponse();
                // A non-200 reply or a missing body stops here, and later legs are not sent.
                if (resp.getStatus() != 200 || json == null) {
                    return false;
                }

                JSONObject jTransferTxn = json.optJSONObject("transferTransaction");
                JSONArray jItems = jTransferTxn != null ? jTransferTxn.optJSONArray("items") : null;
                if (jItems != null) {
                    for (int i = 0; i < jItems.length(); i++) {
                        JSONObject jItem = jItems.optJSONObject(i);
                        if (jItem == null) {
                            continue;
                        }
                        // Example: items with err 1, 1, 0 fail at the third. A reply without an
                        // items array counts as success.
                        if (jItem.optInt("err") != 1) {
                            return false;
                        }
                        String itemId = jItem.optString("itemId");
                        if (!itemId.isEmpty() && !itemIds.contains(itemId)) {
                            itemIds.add(itemId);
                        }
                    }
                }

                JSONObject jUser = json.optJSONObject("user");
                if (jUser != null) {
                    // Taken from each leg that returns a person, so the last successful leg's
                    // person wins.
                    lastUser = jUser;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progBar != null) {
                progBar.dismiss();
            }
            // Unlocks rotation before the destroyed check, so the lock never outlives the task.
            setRequestedOrientation(mLastOrientation);
            if (isDestroyed()) {
                return;
            }

            // Example: with two legs where the first succeeds with a person and the second fails,
            // that person is taken and the fail message shown.
            if (lastUser != null) {
                handleTransferUser(lastUser, itemIds);
            }
            Toast.makeText(mContext, success ? successMsg : failMsg, Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Photo (called by EditUserBasicFragment)

    public void takePicture() {
        // The image is uploaded right after cropping, which needs a connection.
        if (NetworkRequest.isOfflineMode(mContext)) {
            Toast.makeText(mContext, "Unable to change image in offline mode.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A person without a cloud id gets a name built from "".
        mTmpImageName = Util.generateImageFileName(mUser.getCloudId() == null ? "" : mUser.getCloudId());

        // The cropped file goes to the app's own pictures folder, so only the camera is asked for.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            CropImage.startPickImageActivity(this);
        } else {
            // The answer comes to onRequestPermissionsResult, which calls takePicture again on a
            // grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result (a cancelled request) counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Running takePicture again also makes a new image name.
            takePicture();
        } else {
            Toast.makeText(mContext, "Can't open camera without permission.", Toast.LENGTH_SHORT).show();
        }
    }

    private void cropImage(Uri imageUri) {
        // Without a target name there is nowhere to write the crop.
        if (mTmpImageName == null) {
            Log(4, "No tmp image found.");
            return;
        }
        try {
            Uri tmpImgUri = Uri.fromFile(ImageHelper.getImageFile(mContext, mTmpImageName));
            // A square crop, resized to fit within 500x500 and written over the target file.
            CropImage.activity(imageUri)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setOutputUri(tmpImgUri)
                    .setCropMenuCropButtonTitle("Save")
                    .start(this);
        } catch (Exception e) {
            // When the file cannot be made, the crop is skipped and only logged.
            Log(4, "File not created! " + e.getMessage());
        }
    }

    private void handleCropImageResponse() {
        // Nothing changes when the cropped name is already the person's image.
        if (mTmpImageName == null || mTmpImageName.equals(mUser.getImageName())) {
            return;
        }

        final String imageName = mTmpImageName;
        Log("image changed: " + imageName);
        mUser.setImageName(imageName);
        mUser.setImageDate(System.currentTimeMillis());
        // Marked updated so the next save sends the new name; the upload itself runs now, apart
        // from the save.
        mUser.setUpdated();

        ImageTransferService.handleActionUpload(mContext, imageName, new ImageTransferService.ImageTransferCallback() {
            @Override
            public void onSuccess() {
                // Moved to the UI thread because the callback touches the page.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page may have been replaced while uploading.
                        if (currentFragment instanceof EditUserBasicFragment && currentFragment.getView() != null) {
                            ((EditUserBasicFragment) currentFragment).setImage(imageName);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                // A failed upload is only logged; mUser still names the new image.
                Log(4, "Unable to upload image.", e);
            }
        });
    }

    //endregion

    //region Utils

    private static boolean same(String a, String b) {
        // Example: same(null, "") is true, while same("a", "A") is false.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /**
     * A copy of the person's meta, so the stored object is changed only through setMeta.
     */
    private JSONObject copyMeta() {
        JSONObject meta = mUser.getMeta(null);
        if (meta == null) {
            return new JSONObject();
        }
        try {
            // Round-tripping through the string gives an independent copy. A parse failure gives
            // an empty object, which drops the other keys.
            return new JSONObject(meta.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void Log(String msg) {
        // Messages without a level are logged at level 1.
        Log(1, msg);
    }

    private void Log(int level, String msg) {
        Log(level, msg, null);
    }

    private void Log(int level, String msg, Exception e) {
        Debug.Log(mContext, level, msg, e);
    }

    //endregion
}
