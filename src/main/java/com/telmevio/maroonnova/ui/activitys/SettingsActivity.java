/*
 * Runs the settings screen, which has a toolbar with an up arrow, a notepad drawer and one button
 * that controls offline mode. Tapping the button opens a shared confirm dialog and passes it a
 * Bundle tagged with a response code. The dialog answers through confirmDialogPositiveButton or
 * confirmDialogNegativeButton. These store the "offlineModeEnabledAllowed" preference and relabel
 * the button from it. Only a yes also starts a background task that downloads reserved ids.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.operations.ConfigOperations;
import com.telmevio.maroonnova.utils.Notepad;
import com.telmevio.maroonnova.utils.Util;

import java.lang.ref.WeakReference;

public class SettingsActivity extends AppCompatActivity implements
        Util.ConfirmDialog.OnFragmentListener {

    /**
     * Tag that lets the shared confirm callbacks tell this dialog's answer apart; both callbacks
     * ignore any other code.
     */
    private final static int RC_OFFLINE_MODE_DIALOG = 1;

    /**
     * Set in onCreate before setupUI runs, because the click listener and the preference reads use
     * it.
     */
    private SettingsActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setupUI();
    }

    private void setupUI() {
        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the toolbar's title text so the default activity label is not shown.
        toolbar.setTitle("");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Notepad.setupNotepad((DrawerLayout) findViewById(R.id.drawer_layout),
                (LinearLayout) findViewById(R.id.note_pad_drawer));

        findViewById(R.id.offline_mode_enable_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Uses the same "responseCode" key that both confirm callbacks read back.
                bundle.putInt("responseCode", RC_OFFLINE_MODE_DIALOG);
                Util.showConfirmDialog(mContext, "Allow Offline Mode?", "Would you liked " +
                        "to allow offline mode on this device? This will allow you to use the app " +
                        "without an internet connection, but may take up more storage on this " +
                        "device.", bundle);
            }
        });

        // Gives the button its first label from the stored preference, before the user has
        // answered anything.
        refreshOfflineModeText();
    }

    private void refreshOfflineModeText() {
        // A missing key counts as false, so a device that has never answered shows "(Disabled)".
        if (Util.getSavePref(mContext).getBoolean("offlineModeEnabledAllowed", false)) {
            ((TextView)findViewById(R.id.offline_mode_enable_button)).setText("Offline Mode " +
                    "(Allowed)");
        } else {
            ((TextView)findViewById(R.id.offline_mode_enable_button)).setText("Offline Mode " +
                    "(Disabled)");
        }
    }

    @Override
    public void confirmDialogPositiveButton(Bundle bundle) {
        int responseCode = bundle.getInt("responseCode");

        if (responseCode == RC_OFFLINE_MODE_DIALOG) {
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // refresh on the next line already sees true.
            Util.getSavePref(mContext).edit().putBoolean("offlineModeEnabledAllowed", true)
                    .apply();
            refreshOfflineModeText();
            // Runs on the thread pool executor instead of the default serial one, so it does not
            // queue behind other AsyncTasks.
            new downloadReservedIdTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void confirmDialogNegativeButton(Bundle bundle) {
        int responseCode = bundle.getInt("responseCode");

        if (responseCode == RC_OFFLINE_MODE_DIALOG) {
            // Declining stores an explicit false rather than leaving the old value.
            Util.getSavePref(mContext).edit().putBoolean("offlineModeEnabledAllowed", false)
                    .apply();
            refreshOfflineModeText();
        }
    }

    /**
     * Static, holding only a weak reference, so a running download does not keep a closed activity
     * in memory.
     */
    public static class downloadReservedIdTask extends AsyncTask<Void, Integer, HttpResponse> {
        private WeakReference<Activity> weakReferenceContext;

        private downloadReservedIdTask(Activity context) {
            this.weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            Activity context = weakReferenceContext.get();
            // If the activity has already been collected, no download happens and the result is
            // null.
            if (context != null) {
                return ConfigOperations.downloadReservedIds(context);
            }
            return null;
        }

        /**
         * The response, or null, is ignored once the task finishes.
         */
        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
        }
    }
}
