/*
 * Presents a login screen that checks the account, username and password fields, adding a security
 * code once the server asks for one. It posts them to the login endpoint on a background task and
 * finishes with RESULT_OK when the server answers with status 200. A single LoginState field
 * decides which of three views is visible: the main form, the security-code form or the progress
 * spinner. changeState is the only caller of the show and hide animations. attemptLogin starts at
 * most one UserLoginTask at a time. The task stores the returned session and user details in
 * shared preferences, and its onPostExecute sends the result to success, to handleMfaResponse for
 * the security-code flow, or to field errors and back to the main form.
 */
package com.telmevio.maroonnova.ui.activitys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via account/username/password.
 */
public class LoginActivity extends Activity {

    /**
     * Fade duration in milliseconds, passed to setDuration for both the show and the hide
     * animation.
     */
    private static final int animateViewTime = 200;

    // UI references.
    private AutoCompleteTextView mAccountView;
    private AutoCompleteTextView mUsernameView;
    private EditText mPasswordView;
    private EditText mMfaCodeView;
    private TextView mMfaCodeLabelTextView;
    private View mProgressView;
    private View mLoginFormView;
    private View mMfaLoginFormView;

    private Context mContext;
    /**
     * Non-null while a login request is in flight, so attemptLogin returns early; onPostExecute
     * and onCancelled clear it so a new attempt can start.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Starts as INIT so the first changeState(LOGIN_SCREEN) in onCreate has no previous view to
     * hide and only shows the main form.
     */
    private LoginState mCurrentState = LoginState.INIT;

    /**
     * Each state shows one view. The two progress states share the spinner and differ only in
     * recording whether the security-code form was active, which isMfaContainerShown reads while
     * the request runs.
     */
    enum LoginState { INIT, LOGIN_SCREEN, LOGIN_PROGRESS_BAR, MFA_SCREEN, MFA_PROGRESS_BAR }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Set up the login form.
        setContentView(R.layout.activity_login);
        mLoginFormView = findViewById(R.id.login_form);
        mMfaLoginFormView = findViewById(R.id.mfa_login_form);

        mAccountView = (AutoCompleteTextView) findViewById(R.id.account);
        mUsernameView = (AutoCompleteTextView) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);
        mMfaCodeView = (EditText) findViewById(R.id.mfa_code);
        mMfaCodeLabelTextView = (TextView) findViewById(R.id.mfa_code_label);

        mProgressView = findViewById(R.id.login_progress);

        // Lets the keyboard action on the password field submit the form; returning true consumes
        // the action, and any other action id falls through to default handling.
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == 5656 || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });

        findViewById(R.id.sign_in_button).setOnClickListener((view) -> { attemptLogin(); });
        // Both submit buttons run the same attemptLogin; which flow applies comes from
        // mCurrentState, not from the button pressed.
        findViewById(R.id.mfa_sign_in_button).setOnClickListener((view) -> { attemptLogin(); });

        // Runs after the views are found, since it sets adapters on the account and username
        // fields.
        populateAutoComplete();

        changeState(LoginState.LOGIN_SCREEN);
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields), the errors are presented
     * and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Guards against double submission, for example a button tap and a keyboard action in
        // quick succession.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mAccountView.setError(null);
        mUsernameView.setError(null);
        mPasswordView.setError(null);
        mMfaCodeView.setError(null);

        // Store values at the time of the login attempt.
        final String accountId = mAccountView.getText().toString();
        final String username = mUsernameView.getText().toString();
        final String password = mPasswordView.getText().toString();
        final String mfaCode = mMfaCodeView.getText().toString();

        // Every blank field gets its own error. Each check overwrites focusView, so focus lands on
        // the last failing check in the order password, username, account, security code; blank
        // username and password, for example, put focus on the username.
        boolean cancel = false;
        View focusView = null;

        // Check for a blank password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.login__error_password_blank));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a blank username.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.login__error_username_blank));
            focusView = mUsernameView;
            cancel = true;
        }

        if (TextUtils.isEmpty(accountId)) {
            mAccountView.setError(getString(R.string.login__error_account_blank));
            focusView = mAccountView;
            cancel = true;
        }

        // The security code is only required while the code form or its spinner is active; on the
        // main form an empty code passes and is later left out of the request.
        if (isMfaContainerShown() && TextUtils.isEmpty(mfaCode)) {
            mMfaCodeView.setError(getString(R.string.login__error_mfa_blank));
            focusView = mMfaCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // checked form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            if (!isMfaContainerShown()) {
                // The progress state chosen here records which form the request came from, and the
                // result handlers read it back through isMfaContainerShown.
                changeState(LoginState.LOGIN_PROGRESS_BAR);
            } else {
                changeState(LoginState.MFA_PROGRESS_BAR);
            }
            // All four values are captured as strings now, so edits to the fields while the
            // request runs do not change it; the account text is stored by the task as its system
            // name.
            mAuthTask = new UserLoginTask(accountId, username, password, mfaCode);
            mAuthTask.execute((Void) null);
        }
    }

    private void loginSuccess() {
        // Hands RESULT_OK to the caller that started this screen for a result, then closes the
        // screen.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * On API 13 and later the alpha animates to 0 and the end listener sets GONE; older versions
     * set GONE directly.
     */
    private void animateHideView(final View view) {
        if (Build.VERSION.SDK_INT >= 13) {
            // for API 13 and above, fade in and out
            view.setVisibility(View.GONE);
            view.animate().setDuration(animateViewTime).alpha(0.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Animating alpha back to 1 matters because a view hidden earlier was left at alpha 0.
     */
    private void animateShowView(final View view) {
        if (Build.VERSION.SDK_INT >= 13) {
            // for API 13 and above, fade in and out
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(animateViewTime).alpha(1.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }
            });
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the view of the current state, shows the view of the new state, then records it.
     * Moving between the two progress states hides and reshows the same spinner, and INIT has no
     * view to hide.
     */
    private void changeState(LoginState newState) {
        // No change if new state is the current state
        if (mCurrentState == newState) {
            // Returning early keeps a repeated call, such as showMfaContainer while the code form
            // is already up, from restarting the animations.
            return;
        }

        // Hide old state
        if (mCurrentState == LoginState.LOGIN_SCREEN) {
            animateHideView(mLoginFormView);
        }
        else if (mCurrentState == LoginState.MFA_SCREEN) {
            animateHideView(mMfaLoginFormView);
        }
        else if (mCurrentState == LoginState.LOGIN_PROGRESS_BAR ||
                mCurrentState == LoginState.MFA_PROGRESS_BAR) {
            animateHideView(mProgressView);
        }

        // Show new state
        if (newState == LoginState.LOGIN_SCREEN) {
            animateShowView(mLoginFormView);
        }
        else if (newState == LoginState.MFA_SCREEN) {
            animateShowView(mMfaLoginFormView);
        }
        else if (newState == LoginState.LOGIN_PROGRESS_BAR ||
                newState == LoginState.MFA_PROGRESS_BAR) {
            animateShowView(mProgressView);
        }

        // Recorded only after the hide step, which needs the old value.
        mCurrentState = newState;
    }

    /**
     * Called from onPostExecute only for error codes 218, 219, 221, 222 and 223. Each of those
     * branches ends in a non-progress state, which removes the spinner started by attemptLogin.
     */
    private void handleMfaResponse(final HttpResponse resp) {
        final int errorCode = resp.getErrorCode();
        String sentTo = "";
        // optString returns an empty string when "sentTo" is absent, and showMfaContainer then
        // leaves the label text as it was.
        if (resp.getServerResponse() != null) {
            sentTo = resp.getServerResponse().optString("sentTo");
        }

        switch (errorCode) {
            case 218: {
                showMfaContainer(sentTo);
                // If we send a new code
                if (resp.getServerResponse().optBoolean("resendMfaCode",false)) {
                    showMessage("New security code sent.");
                }
                break;
            }
            case 222: {
                showMfaContainer(sentTo);
                // Alert that security code has expired
                mMfaCodeView.setError(getString(R.string.login__error_mfa_expired));
                mMfaCodeView.requestFocus();
                showMessage(resp.getErrorMessage());
                break;
            }
            case 219: {
                // If the code form was already active (MFA_PROGRESS_BAR from attemptLogin), the
                // submitted code is marked wrong and the form comes back. Otherwise the code form
                // is simply shown after a password-only attempt.
                if (isMfaContainerShown()) {
                    // Indicate security code is incorrect
                    mMfaCodeView.setError(getString(R.string.login__error_mfa_incorrect));
                    mMfaCodeView.requestFocus();
                    changeState(LoginState.MFA_SCREEN);
                } else {
                    showMfaContainer(sentTo);
                }
                break;
            }
            case 223: {
                showMessage(resp.getErrorMessage());
                changeState(LoginState.MFA_SCREEN);
                break;
            }
            case 221: {
                // Goes back to the main form rather than the code form before showing the dialog.
                changeState(LoginState.LOGIN_SCREEN);
                Util.showBasicMessageDialog(this,
                        "MFA Required",
                    "Please contact your account administrator to enable Multi-Factor Authentication on your account.",
                    null);
                break;
            }
            default: {
                // "No Operation"
                break;
            }
        }
    }

    /**
     * Switches to the code form and, when sentTo is non-empty, formats it into the label resource
     * as its argument.
     */
    private void showMfaContainer(String sentTo) {
        changeState(LoginState.MFA_SCREEN);

        // Update MFA text
        if (sentTo != null && !sentTo.isEmpty()) {
            mMfaCodeLabelTextView.setText(String.format(getString(R.string.login__mfa_code_label), sentTo));
        }
    }

    /**
     * Also true during MFA_PROGRESS_BAR, so the result of a code submission is handled as coming
     * from the code form.
     */
    private boolean isMfaContainerShown() {
        return mCurrentState == LoginState.MFA_SCREEN ||
                mCurrentState == LoginState.MFA_PROGRESS_BAR;
    }

    /**
     * Null or empty text, such as a missing server error message, shows nothing.
     */
    private void showMessage(String text) {
        if (text != null && !text.isEmpty()) {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the comma-separated lists stored under "accountList" and "userList" and feeds them to
     * the field suggestions; a missing key leaves that field without an adapter. For example "a,b"
     * yields ["a","b"] and "a" yields ["a"], and String.split drops trailing empty entries, so
     * "a,b," also yields ["a","b"].
     */
    private void populateAutoComplete() {
        final SharedPreferences pref = Util.getSavePref(mContext);

        final String accountList = pref.getString("accountList", null);
        if (accountList != null) {
            List<String> accounts = new ArrayList<>();
            if (accountList.contains(",")) {
                accounts.addAll(Arrays.asList(accountList.split(",")));
            }
            else {
                accounts.add(accountList);
            }
            addAccountsToAutoComplete(accounts);
        }

        final String userList = pref.getString("userList", null);
        if (userList != null) {
            List<String> users = new ArrayList<>();
            if (userList.contains(",")) {
                users.addAll(Arrays.asList(userList.split(",")));
            }
            else {
                users.add(userList);
            }
            addUsernameToAutoComplete(users);
        }
    }

    /**
     * Each call replaces the field's adapter with a new one backed by the given list.
     */
    private void addAccountsToAutoComplete(List<String> accountsCollection) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, accountsCollection);

        mAccountView.setAdapter(adapter);
    }

    private void addUsernameToAutoComplete(List<String> usernameCollection) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, usernameCollection);

        mUsernameView.setAdapter(adapter);
    }


    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, HttpResponse> {

        private final String mAccountId;
        private final String mSystemName;
        private final String mUsername;
        private final String mPassword;
        private final String mMfaCode;
        /**
         * Orientation requested before the task locked it, restored in onPostExecute; set only on
         * API 18 and later.
         */
        private int mLastOrientation;

        UserLoginTask(String systemName, String username, String password, String mfaCode) {
            mAccountId = null;
            mSystemName = systemName;
            mUsername = username;
            mPassword = password;
            mMfaCode = mfaCode;
        }

        @Override
        protected void onPreExecute() {
            // SCREEN_ORIENTATION_LOCKED exists from API 18. Locking keeps a rotation from
            // recreating the activity while the request runs, so onPostExecute updates the same
            // views.
            if (Build.VERSION.SDK_INT >= 18) {
                mLastOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            // Builds the request body: null values are skipped and an empty security code is left
            // out, so a main-form login carries no mfaCode key.
            JSONObject jsonData = new JSONObject();
            try {
                if (mAccountId != null) {
                    jsonData.put("accountId", mAccountId);
                }
                if (mSystemName != null) {
                    jsonData.put("systemName", mSystemName);
                }
                if (mUsername != null) {
                    jsonData.put("username", mUsername);
                }
                if (mPassword != null) {
                    jsonData.put("password", mPassword);
                }
                if (mMfaCode != null && !mMfaCode.isEmpty()) {
                    jsonData.put("mfaCode", mMfaCode);
                }
                jsonData.put("deviceId", Util.getDeviceId(mContext));
            } catch (JSONException e) {
                // A JSONException from any put is logged and the partly built body is still sent.
                Debug.error("Unable to add request data.", e);
            }

            HttpRequest request = new HttpRequest();
            request.setUrl(Consts.hostAddress(mContext) + "/api/login");
            request.setMethod(0);
            request.setAction("login");
            request.setRequestData(jsonData);
            // Caching is turned off so every login attempt reaches the server.
            request.setCacheable(false);

            // Runs on the background thread; the response goes to onPostExecute on the UI thread.
            HttpResponse response = NetworkRequest.makeRequest(mContext, request);
            Debug.verbose(response.toString());

            try {
                // Only status 200 is parsed; any other status passes through unchanged, and
                // onPostExecute reads its error code.
                if (response.getStatus() == 200) {
                    JSONObject jsonResponse = response.getServerResponse();
                    if (jsonResponse == null) {
                        // Setting 604 keeps onPostExecute from calling loginSuccess for a 200 that
                        // carries no JSON body.
                        response.setStatus(604);
                        return response;
                    }

                    // Fields read with getString or getJSONObject are required and throw
                    // JSONException when missing, which jumps to the catch below; fields read with
                    // optString default to an empty string.
                    final String accountId   = jsonResponse.getString("accountId");
                    final String accountName = jsonResponse.optString("accountDisplayName");
                    final String auId        = jsonResponse.getString("auId");
                    final String auSiloId    = jsonResponse.getString("auSiloId");
                    final String auToken     = jsonResponse.getString("auToken");
                    final String auAuth      = jsonResponse.getString("auAuth");

                    final JSONObject userObj = jsonResponse.getJSONObject("user");
                    final String userId     = userObj.optString("_cloudId");
                    final String username   = userObj.getString("username");
                    final String firstName  = userObj.optString("firstName");
                    final String lastName   = userObj.optString("lastName");
                    final String imageName  = userObj.optString("imageName");

                    // All reads finish before this edit starts, so a missing required field leaves
                    // the stored session untouched; apply writes to disk asynchronously.
                    Util.getSavePref(mContext).edit()
                            .putString("auAccountId", accountId)
                            .putString("auAccountName", accountName)
                            .putString("auEncodedId", auId)
                            .putString("auSiloId", auSiloId)
                            .putString("auToken", auToken)
                            .putString("auAuth", auAuth)
                            .putString("auUserId", userId)
                            .putString("auUsername", username)
                            .putString("auFirstName", firstName)
                            .putString("auLastName", lastName)
                            .putString("auImageName", imageName)
                            .apply();
                }
            } catch (JSONException e) {
                Debug.error("Failed to parse results.", e);
                // The same downgrade as the missing-body case, so a 200 with incomplete data is
                // not treated as success.
                response.setStatus(604);
            }

            return response;
        }

        @Override
        protected void onPostExecute(final HttpResponse response) {
            if (Build.VERSION.SDK_INT >= 18) {
                setRequestedOrientation(mLastOrientation);
            }

            // Cleared before any branch so the user can retry from whichever screen follows.
            mAuthTask = null;

            final int errorCode = response.getErrorCode();

            // Success depends on the status alone; the error code is consulted only for other
            // statuses.
            if (response.getStatus() == 200) {
                loginSuccess();
            }
            else if (errorCode == 218 ||
                    errorCode == 222 ||
                    errorCode == 219 ||
                    errorCode == 221 ||
                    errorCode == 223) {
                handleMfaResponse(response);
            }
            else {
                // A code not listed below shows a toast with its number, so code 500 gives
                // "Network error 500. Please try again." Every branch here then returns to the
                // main form, which also leaves the code form if it was active.
                if (errorCode == 140) {
                    Util.showUpdateDialog(getFragmentManager());
                }
                else if ( errorCode == 211 ||
                        errorCode == 213 ||
                        errorCode == 214 ) {
                    // Both fields get an error, and focus goes to the password.
                    mUsernameView.setError(getString(R.string.login__error_username_incorrect));
                    mPasswordView.setError(getString(R.string.login__error_password_incorrect));
                    mPasswordView.requestFocus();
                }
                else if (errorCode == 216 ||
                        errorCode == 217) {
                    mAccountView.setError(getString(R.string.login__error_account_incorrect));
                    mAccountView.requestFocus();
                }
                else {
                    Toast.makeText(mContext,
                            "Network error " + String.valueOf(errorCode) + ". Please try again.",
                            Toast.LENGTH_LONG).show();
                }

                changeState(LoginState.LOGIN_SCREEN);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and returns to the main form so a cancelled request does not leave
            // the spinner showing.
            mAuthTask = null;
            changeState(LoginState.LOGIN_SCREEN);
        }
    }
}
