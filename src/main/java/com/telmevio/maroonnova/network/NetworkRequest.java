/*
 * Sends HTTP GET and POST requests synchronously over HttpURLConnection and turns every outcome
 * into an HttpResponse with a status code. Codes 600 to 605 mark outcomes that produced no HTTP
 * status. Offline mode is a boolean in the shared preferences from Util.getSavePref. While it is
 * on, cacheable requests are stored as numbered preference entries instead of being sent, and an
 * ongoing notification that opens OfflineSyncActivity is kept in step with the flag. A
 * non-cancelable DialogFragment reports network errors to its host activity through a listener and
 * can switch the app into offline mode. The request methods block the calling thread until the
 * exchange ends, and makeBasicRequests spreads plain GETs over worker threads and waits for all of
 * them.
 */
package com.telmevio.maroonnova.network;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telmevio.maroonnova.BaseActivity;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.ui.activitys.OfflineSyncActivity;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ThreadUtil;
import com.telmevio.maroonnova.utils.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest {
    /**
     * A single fixed id lets showOfflineNotification detect an existing notification, lets a
     * repeat notify replace it, and lets hideOfflineNotification cancel it.
     */
    private static final int OFFLINE_MODE_NOTIFICATION_ID = 657484;
    /**
     * Used as the notification's channel id on Android O and later, where a notification must name
     * a channel.
     */
    public static final String OFFLINE_MODE_NOTIFICATION_CHANNEL = "OFFLINE_MODE_NOTIFICATION_CHANNEL";

    /**
     * Any method value other than this one is sent as a GET with the form-encoded data in the
     * query string.
     */
    public static final int METHOD_POST = 1;

    /**
     * Gets item Id from offline items and removes item from pool
     *
     * @param context Application context
     * @return Cloud id
     */
    public static String getOfflineItemCloudId(Context context) {
        // Stays null when the pool key is absent or holds no ids, so callers get null rather than
        // an exception when the pool is exhausted.
        String itemId = null;
        SharedPreferences preferences = Util.getSavePref(context);
        List<String> reservedIds = Util.stringToCommaList(preferences.getString("reservedItemIds", null));
        if (reservedIds != null && !reservedIds.isEmpty()) {
            // Takes the ids first in first out. For a stored "a,b,c" it returns "a" and the code
            // below saves the remaining two ids back to the pool.
            itemId = reservedIds.remove(0);
            // save the remaining ids back to the pool
            Util.getSavePref(context).edit()
                    .putString("reservedItemIds", Util.listToCommaString(reservedIds))
                    .apply();
        }
        return itemId;
    }

    public static void showOfflineNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Below Android M there is no getActiveNotifications, so the flag stays false and the
            // notification is always posted. Reposting under the same id replaces the old one
            // instead of stacking a second.
            boolean foundNotification = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Skipping the post when the notification is already showing keeps the frequent
                // calls from isOfflineMode from re-alerting the user.
                for (StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
                    if (statusBarNotification.getId() == OFFLINE_MODE_NOTIFICATION_ID) {
                        foundNotification = true;
                        break;
                    }
                }
            }

            if (!foundNotification) {
                // setOngoing keeps the user from swiping the notification away. Only
                // hideOfflineNotification removes it, so it stays up as long as the offline flag
                // is set.
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle("Offline Mode")
                        .setContentText("EquipCheck is in offline mode. Tap to sync.")
                        .setSmallIcon(R.drawable.logo)
                        .setCategory(Notification.CATEGORY_PROGRESS)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setOngoing(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(OFFLINE_MODE_NOTIFICATION_CHANNEL);
                }

                //Create intent
                Intent intent = new Intent(context, OfflineSyncActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent slot, and the
                // NEW_TASK and CLEAR_TASK flags on the intent open the sync screen as the only
                // activity of a fresh task.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                notificationManager.notify(OFFLINE_MODE_NOTIFICATION_ID, builder.build());
            }
        }
    }

    public static void hideOfflineNotification(Context context) {
        // Returns early on a null context, which lets isOfflineMode call this with a null context.
        if (context == null) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(OFFLINE_MODE_NOTIFICATION_ID);
        }
    }

    //region Offline Mode

    public static boolean isOfflineModeAllowed(Context context) {
        // A null context or a missing key both count as not allowed.
        if (context == null) return false;
        return Util.getSavePref(context).getBoolean("offlineModeEnabledAllowed", false);
    }


    public static void showEnterOfflineModeDialog(Activity activity, Bundle extras) {
        // This writes into the caller's Bundle, so the caller's extras also lose the offline
        // button when offline mode is not permitted.
        if (!isOfflineModeAllowed(activity)) {
            extras.putBoolean(NetworkRequest.NETWORK_ERROR_DIALOG_SHOW_NUT_BUTTON, false);
        }
        NetworkErrorDialog dialog = NetworkErrorDialog.newInstance(extras);
        // Back and outside taps cannot dismiss the dialog, so the user has to pick one of its
        // buttons. That guarantees one listener callback when the host implements the interface.
        dialog.setCancelable(false);
        dialog.show(activity.getFragmentManager(), "NetworkErrorDialog");
    }

    public static void enterOfflineMode(Activity activity, boolean isOfflineMode) {
        // The flag is persisted before the UI changes, so any code that reads isOfflineMode during
        // the UI switch already sees the new state.
        Util.getSavePref(activity).edit()
                .putBoolean("offlineModeEnabled", isOfflineMode)
                .apply();

        if (isOfflineMode) {
            BaseActivity.setupUIforOfflineMode(activity);
            showOfflineNotification(activity);
        } else {
            BaseActivity.setupUIforNormalMode(activity);
            hideOfflineNotification(activity);
        }
    }

    /**
     * Besides reading the flag, every call shows or hides the offline notification to match it. A
     * null context reads as online, and the hide call then returns early.
     */
    public static boolean isOfflineMode(Context context) {
        boolean isOffline = false;
        if (context != null) {
            isOffline = Util.getSavePref(context).getBoolean("offlineModeEnabled", false);
        }

        if (isOffline) {
            showOfflineNotification(context);
        } else {
            hideOfflineNotification(context);
        }

        return isOffline;
    }

    /**
     * Bundle keys read by NetworkErrorDialog. Absent keys fall back to the defaults in
     * onCreateDialog, and the show-neutral key defaults to false, so the offline button appears
     * only when a caller sets it.
     */
    public static final String NETWORK_ERROR_DIALOG_TITLE = "dialogTitle";
    public static final String NETWORK_ERROR_DIALOG_MESSAGE = "dialogMessage";
    public static final String NETWORK_ERROR_DIALOG_POS_BUTTON_TEXT = "posButtonText";
    public static final String NETWORK_ERROR_DIALOG_NEG_BUTTON_TEXT = "negButtonText";
    public static final String NETWORK_ERROR_DIALOG_NUT_BUTTON_TEXT = "nutButtonText";
    public static final String NETWORK_ERROR_DIALOG_SHOW_NUT_BUTTON = "showNutButton";
    public static final String NETWORK_ERROR_DIALOG_RESPONSE_CODE = "responseCode";

    /**
     * Error dialog whose button texts and message come from its arguments Bundle. That same Bundle
     * is passed back unchanged to whichever listener callback matches the button pressed.
     */
    public static class NetworkErrorDialog extends DialogFragment {
        // use interface to communicate with activity
        public interface OnFragmentListener {
            void networkDialogNegativeButton(Bundle dialogData);

            void networkDialogPositiveButton(Bundle dialogData);

            void networkDialogNeutralButton(Bundle dialogData);
        }

        /**
         * Holds the host activity only while this fragment is attached. onDetach clears it, so
         * clicks during teardown skip the callback instead of reaching a finished activity.
         */
        private OnFragmentListener mListener;

        public static NetworkErrorDialog newInstance(Bundle dialogData) {
            NetworkErrorDialog dialog = new NetworkErrorDialog();
            dialog.setArguments(dialogData);
            return dialog;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // check if context implements interface
            if (context instanceof OnFragmentListener) {
                // Only the hosting Context is checked. A parent fragment that implements the
                // interface gets no callbacks.
                mListener = (OnFragmentListener) context;
            } else {
                mListener = null;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mListener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle extras;

            // get dialog data
            if (getArguments() == null) {
                // An empty Bundle makes every getString and getBoolean below return its default,
                // so a dialog built without arguments still shows the generic sync error text.
                extras = new Bundle();
            } else {
                extras = getArguments();
            }

            String dialogTitle = extras.getString(NETWORK_ERROR_DIALOG_TITLE, "Unable to sync.");
            String dialogMessage = extras.getString(NETWORK_ERROR_DIALOG_MESSAGE,
                    "Please check your data connection and try again.");
            String posButtonText = extras.getString(NETWORK_ERROR_DIALOG_POS_BUTTON_TEXT, "Try Again");
            String negButtonText = extras.getString(NETWORK_ERROR_DIALOG_NEG_BUTTON_TEXT, "Cancel");
            String nutButtonText = extras.getString(NETWORK_ERROR_DIALOG_NUT_BUTTON_TEXT, "Offline Mode");
            boolean showNutButton = extras.getBoolean(NETWORK_ERROR_DIALOG_SHOW_NUT_BUTTON, false);

            // inflate dialog layout
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_basic_message, null);
            TextView messageText = (TextView) view.findViewById(R.id.text);
            messageText.setText(dialogMessage);

            // build dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);
            builder.setView(view)
                    .setPositiveButton(posButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // AlertDialog buttons dismiss the dialog on their own after this
                            // callback returns, so listeners do not need to dismiss it.
                            if (mListener != null) mListener.networkDialogPositiveButton(extras);
                        }
                    }).setNegativeButton(negButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) mListener.networkDialogNegativeButton(extras);
                }
            });

            if (showNutButton) {
                builder.setNeutralButton(nutButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Offline mode is switched on and persisted before the listener runs, so
                        // the listener's handler already sees isOfflineMode return true.
                        enterOfflineMode(getActivity(), true);
                        if (mListener != null) mListener.networkDialogNeutralButton(extras);
                    }
                });
            }

            // Passing an empty title string in the arguments suppresses the title row. An absent
            // key gives the default title.
            if (dialogTitle != null && !dialogTitle.isEmpty()) {
                builder.setTitle(dialogTitle);
            }

            return builder.create();
        }

    }

    //endregion

    //region Make Requests

    public static HttpResponse makeRequest(Context context, String url, int method, String action, JSONObject requestData) {
        // Chains through the overloads with a null request id and caching off.
        return makeRequest(context, url, method, null, action, requestData);
    }

    /**
     * @param context   Context
     * @param url       Complete URL
     * @param method    Request method
     * @param requestId Request id
     * @param action    Type of action
     * @param request   Data sent with request
     * @return HttpResponse with data from server
     */
    public static HttpResponse makeRequest(Context context, String url, int method, String requestId, String action, JSONObject request) {
        return makeRequest(context, url, method, requestId, action, request, false);
    }

    /**
     * @param context   Context
     * @param url       Complete URL
     * @param method    Request method
     * @param requestId Request id
     * @param action    Type of action
     * @param request   Data sent with request
     * @param cacheThis If this request should be cached
     * @return HttpResponse with data from server
     */
    public static HttpResponse makeRequest(Context context, String url, int method, String requestId, String action, JSONObject request, boolean cacheThis) {
        // Wraps the loose arguments in an HttpRequest so every overload ends in the same code
        // path.
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);
        httpRequest.setMethod(method);
        httpRequest.setRequestId(requestId);
        httpRequest.setAction(action);
        httpRequest.setRequestData(request);
        httpRequest.setCacheable(cacheThis);
        return makeRequest(context, httpRequest);
    }

    /**
     * @param context     Context
     * @param requestData HttpRequest.class object with request data
     * @return HttpResponse with data from server
     */
    public static HttpResponse makeRequest(Context context, HttpRequest requestData) {
        Log(context, "--HttpResponse--");
        HttpResponse httpResponse = new HttpResponse();

        // Only cacheable requests are held back in offline mode. A non-cacheable request still
        // goes to the network even while the flag is on.
        if (isOfflineMode(context) && requestData.isCacheable()) {
            // In offline mode;cache request if wanted
            cacheRequest(context, requestData);
            // Status 605 means "stored for later" and carries no body or server response.
            httpResponse.setStatus(605);
            return httpResponse;
        }

        HttpURLConnection conn = null;
        SharedPreferences prefs = Util.getSavePref(context);
        String url = requestData.getUrl(null);
        Log(context, 0, "Url: " + url);

        if (url == null) {
            httpResponse.setStatus(601);
            httpResponse.setBody("Null URL");
            return httpResponse;
        }

        // The data is encoded as a form query string. For {"a":1,"b":"x"} it becomes "a=1&b=x",
        // and values are stringified with String.valueOf, so a nested object is sent as its JSON
        // text. Only GET uses this string. POST writes the JSON itself below.
        JSONObject request = requestData.getRequestData();
        String requestBody = null;
        if (request != null) {
            // Encode URL request
            Uri.Builder builder = new Uri.Builder();
            Iterator iterator = request.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                String val = String.valueOf(request.opt(key));
                builder.appendQueryParameter(key, val);
            }
            Uri uri = builder.build();
            requestBody = uri.getEncodedQuery();
        }

        StringBuilder responseBuilder;
        try {
            try {
                URL u;
                responseBuilder = new StringBuilder();
                if (requestData.getMethod() != METHOD_POST) {
                    // Encode Url if not POST request
                    u = parseURL(url, requestBody);
                    if (url.startsWith("https:")) {
                        conn = (HttpsURLConnection) u.openConnection();
                    } else {
                        conn = (HttpURLConnection) u.openConnection();
                    }
                } else {
                    // Otherwise request url is the complete url
                    u = parseURL(url);
                    if (url.startsWith("https:")) {
                        conn = (HttpsURLConnection) u.openConnection();
                    } else {
                        conn = (HttpURLConnection) u.openConnection();
                    }
                }

                int timeout = requestData.getTimeout();
                // A zero or negative timeout falls back to 30000 ms. The same value is applied
                // separately to the connect phase and the read phase.
                if (timeout <= 0)
                    timeout = 30000;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);

                int myVersion = Util.getAppVersion(context);
                conn.setRequestProperty("AT-Version", String.valueOf(myVersion));
                conn.setRequestProperty("AT-Platform", "android");
                // Each header is set on the connection before the body is written or the response
                // code read, because request properties cannot be changed once the connection is
                // open.
                conn.setRequestProperty("AT-Timestamp", String.valueOf(System.currentTimeMillis()));
                String requestId = requestData.getRequestId();
                if (!requestId.isEmpty()) {
                    conn.setRequestProperty("AT-Request-Id", requestId);
                }
                String action = requestData.getAction();
                if (!action.isEmpty()) {
                    conn.setRequestProperty("AT-Action", action);
                }
                conn.setRequestProperty("AT-Account-Id", prefs.getString("auAccountId", null));
                conn.setRequestProperty("AT-AU-Id", prefs.getString("auEncodedId", null));
                conn.setRequestProperty("AT-Silo-Id", prefs.getString("auSiloId", null));
                conn.setRequestProperty("AT-AU-Auth", prefs.getString("auAuth", null));
                conn.setRequestProperty("AT-AU-Token", prefs.getString("auToken", null));
                // The JSON content type is sent for GET as well, though a GET carries its data in
                // the query string.
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                if (requestData.getMethod() != METHOD_POST) {
                    // HTTP Get method
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");
                } else {
                    // HTTP POST method
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Chunk length 0 selects the default chunk size. The body is streamed in
                    // chunks instead of being buffered to compute a Content-Length.
                    conn.setChunkedStreamingMode(0);
                    conn.setRequestMethod("POST");
                    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                    if (request != null) {
                        writer.write(request.toString());
                    } else {
                        // A POST without data still opens and closes the output stream, so the
                        // request is sent with an empty body.
                        writer.write("");
                    }
                    writer.flush();
                    writer.close();
                    out.close();
                }
                // The response code is read only after the output stream is closed. Reading it
                // earlier would send the request before the body is written.
                int rc = conn.getResponseCode();
                BufferedReader bufferedReader;
                // Success and redirect codes from 200 to 399 read the input stream, and codes from
                // 400 up read the error stream. readLine drops line breaks, so the lines are
                // joined with no separators.
                if (rc == 200) {
                    bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null)
                        responseBuilder.append(tmp);
                } else if (rc >= 200 && rc < 400) {
                    bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null)
                        responseBuilder.append(tmp);
                } else if (rc >= 400 && rc < 500) {
                    // getErrorStream can return null when the server sends no error body, and the
                    // resulting NullPointerException lands in the 602 branch.
                    bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null)
                        responseBuilder.append(tmp);
                } else if (rc >= 500) {
                    bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null) {
                        responseBuilder.append(tmp);
                    }
                }
                try {
                    // this will parse out the response object
                    JSONObject response = new JSONObject(responseBuilder.toString()).optJSONObject("response");
                    httpResponse.setStatus(rc);
                    httpResponse.setBody(responseBuilder.toString());
                    httpResponse.setServerResponse(response);
                } catch (JSONException e) {
                    Log(context, 4, "Couldn't parse response from server.", e);
                    // On a parse failure the real HTTP code is replaced by 604, but the raw body
                    // is kept so callers can still inspect what the server sent.
                    httpResponse.setStatus(604);
                    httpResponse.setBody(responseBuilder.toString());
                    httpResponse.setErrorMessage("Unable to parse server response");
                }
            } catch (SocketTimeoutException e) {
                Log(context, 4, "Connection timeout", e);
                httpResponse.setStatus(603);
                httpResponse.setErrorMessage(Debug.getError(e));
            } catch (NullPointerException | IOException e) {
                Log(context, 4, "Can't read or write to stream.", e);
                httpResponse.setStatus(602);
                httpResponse.setErrorMessage(Debug.getError(e));
            } finally {
                if (conn != null) {
                    // The connection is released on every path, and the finally block runs before
                    // the outer IllegalArgumentException handler.
                    conn.disconnect();
                }
            }
        } catch (IllegalArgumentException e) {
            // Status 600 covers any IllegalArgumentException raised while building or running the
            // request. The finally block above has already disconnected.
            httpResponse.setStatus(600);
            httpResponse.setErrorMessage(Debug.getError(e));
        }
        return httpResponse;
    }

    /**
     * Make basic request to url, note that calls are blocking.
     *
     * @param url Url of request
     * @return httpResponse with error status if the request failed
     */
    public static HttpResponse makeBasicRequest(Context context, String url) {
        // Unlike makeRequest, this ignores offline mode and sends no app headers, no body and no
        // timeout. It also returns the HTTP code as is without JSON parsing.
        Log(context, "--HttpResponse--");
        HttpResponse httpResponse = new HttpResponse();
        HttpURLConnection urlConnection = null;

        if (url == null) {
            httpResponse.setStatus(601);
            httpResponse.setBody("Null URL");
            return httpResponse;
        }

        // A Builder with no parameters yields no query, so parseURL below uses the URL unchanged.
        String requestBody = new Uri.Builder().build().getEncodedQuery();

        StringBuilder responseBuilder;
        try {
            int rc;
            try {
                responseBuilder = new StringBuilder();
                URL u = parseURL(url, requestBody);
                // Here the scheme must be at the start of the url, as in makeRequest.
                if (url.startsWith("https:")) {
                    urlConnection = (HttpsURLConnection) u.openConnection();
                } else {
                    urlConnection = (HttpURLConnection) u.openConnection();
                }
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");

                rc = urlConnection.getResponseCode();
                BufferedReader bufferedReader;
                if (rc == 200) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null)
                        responseBuilder.append(tmp);
                } else if (rc >= 200 && rc < 400) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null)
                        responseBuilder.append(tmp);
                } else if (rc >= 400 && rc < 500) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null)
                        responseBuilder.append(tmp);
                } else if (rc >= 500) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String tmp;
                    while ((tmp = bufferedReader.readLine()) != null) {
                        responseBuilder.append(tmp);
                    }
                }

                // Logged at the default level of the Debug utility, not through this class's level
                // 1 helper.
                Debug.Log(context, "HttpResponse: " + responseBuilder.toString());
            } catch (NullPointerException | IOException e) {
                Log(context, 4, "Can't read or write to stream.", e);
                httpResponse.setStatus(602);
                httpResponse.setErrorMessage(Debug.getError(e));
                // Returns before the status assignment below, so the response keeps 602 and no
                // body. The finally block still disconnects first.
                return httpResponse;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Any HTTP code, including 4xx and 5xx, is returned as the status together with the
            // body read from the matching stream.
            httpResponse.setStatus(rc);
            httpResponse.setBody(responseBuilder.toString());
        } catch (IllegalArgumentException e) {
            httpResponse.setStatus(600);
            httpResponse.setErrorMessage(Debug.getError(e));
        }

        return httpResponse;
    }

    /**
     * Make basic requests. this function will wait for request to finish before returning. Uses thread for calls.
     *
     * @param urls List of urls to make request to.
     * @return list of responses
     */
    public static List<HttpResponse> makeBasicRequests(Context context, String... urls) {
        // The list is pre-filled with one null per URL so each worker can set its own index.
        // Results therefore keep the order of the urls arguments whatever order the threads finish
        // in.
        final List<HttpResponse> responseList = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < urls.length; i++) {
            responseList.add(null);
        }
        // Counts the workers still running. The worker that brings it to zero wakes the waiting
        // caller.
        final AtomicInteger atomicInteger = new AtomicInteger(urls.length);
        for (int i = 0; i < urls.length; i++) {
            final int index = i;
            ThreadUtil.execute(() -> {
                responseList.set(index, makeBasicRequest(context, urls[index]));
                // The decrement and notify happen under the same lock the caller holds while it
                // checks the counter and waits. The last worker therefore cannot notify in the gap
                // between that check and the wait.
                synchronized (responseList) {
                    // decrement atomic integer and notify responseList if it has reached 0
                    if (atomicInteger.decrementAndGet() == 0) {
                        responseList.notify();
                    }
                }
            });
        }

        boolean interrupted = false;
        synchronized (responseList) {
            // The loop re-checks the counter after every wake-up, which guards against spurious
            // wake-ups. With no URLs the counter starts at zero, the loop never waits, and an
            // empty list is returned.
            while (atomicInteger.get() != 0) {
                try {
                    responseList.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                    Debug.Log(context, 4, "Requests failed");
                    // After an interrupt every slot still unset gets an empty HttpResponse, but the
                    // loop keeps waiting. Workers that finish later overwrite their slot with the
                    // real result.
                    for (int i = 0; i < responseList.size(); i++) {
                        if (responseList.get(i) == null) responseList.set(i, new HttpResponse());
                    }
                }
            }
        }
        // The interrupt is re-raised only after all workers have finished, so the caller's thread
        // ends up with its interrupt status set.
        if (interrupted) Thread.currentThread().interrupt();

        // Returns the synchronized wrapper itself, so callers that iterate it while other threads
        // use it must lock it by hand.
        return responseList;
    }

    //endregion

    /**
     * Caches request for later use.
     */
    private static void cacheRequest(Context context, HttpRequest requestData) {
        // The flags are changed before toString so the stored text carries them when the request
        // is read back later.
        requestData.setCacheable(false);
        requestData.setCache(true);                           // make sure it cache for later
        SharedPreferences savePrefs = Util.getSavePref(context);
        // The counter stores the last index used, starting from 0. With a stored 2 the request is
        // saved under "pendingHttpRequest3" and the counter becomes 3, so each new entry gets a
        // fresh key.
        int index = savePrefs.getInt("pendingHttpRequestsIndex", 0) + 1;
        savePrefs.edit()
                .putString("pendingHttpRequest" + index, requestData.toString())
                .putInt("pendingHttpRequestsIndex", index)
                .apply();
    }

    /**
     * Public entry for a URL with no query, returning null when the text is not a valid URL.
     */
    public static URL parseURL(String request) {
        return parseURL(request, null);
    }

    /**
     * Returns null for a null or malformed address instead of throwing. A non-empty body is joined
     * with "?", so "U" and "a=1" give "U?a=1".
     */
    private static URL parseURL(String request, String requestBody) {
        URL u;
        if (request == null) return null;
        try {
            if (requestBody != null && !requestBody.isEmpty()) {
                u = new URL(request + "?" + requestBody);
            } else {
                u = new URL(request);
            }
        } catch (MalformedURLException e) {
            return null;
        }
        return u;
    }

    private static void Log(Context context, String message) {
        // Messages logged without a level use level 1.
        Log(context, 1, message);
    }

    private static void Log(Context context, int i, String message) {
        Log(context, i, message, null);
    }

    private static void Log(Context context, int i, String message, Exception e) {
        // Every private Log overload ends here, passing level, message and optional exception
        // straight to Debug.Log.
        Debug.Log(context, i, message, e);
    }
}
