/*
 * Wraps Amplitude event logging. It holds event and property name constants, a setup step that
 * ties the session to the saved user and account, and helpers that send an event alone or with a
 * JSON property map. initAmplitude reads the user id and account from the app's saved preferences,
 * so they must be stored before it runs for the identity to carry them. The log helpers go through
 * the same shared Amplitude instance that initAmplitude configures.
 */
package com.telmevio.maroonnova.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.telmevio.maroonnova.R;
import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    public static String EVENT_SCANNER_SCAN_BARCODE = "Scanned Barcode";
    public static String EVENT_SCANNER_SCAN_NFC = "Scanned NFC";
    public static String EVENT_NOTEPAD_OPENED = "Open Notepad";
    public static String EVENT_NOTEPAD_SAVED = "Notepad Note Saved";

    public static String EVENT_MAIN_SYNC = "Main Sync";
    public static String EVENT_MAIN_MENU = "Main Menu Opened";

    public static String EVENT_MAIN_MENU_ROSTER = "Open User List";
    public static String EVENT_MAIN_MENU_INVENTORY = "Open Item List";
    public static String EVENT_MAIN_MENU_ISSUE = "Open Issue Item";
    public static String EVENT_MAIN_MENU_RECEIVE = "Open Order List";

    public static String PROP_MAIN_SYNC_LOAD_TIME = "Load time";

    public static String EVENT_PERSON_EDIT_OPENED = "Open User Edit";
    public static String PROP_PERSON_EDIT_OPENED_TYPE = "Type";
    public static String EVENT_PERSON_EDIT_TAB_BASIC = "Open User Basic Tab";
    public static String EVENT_PERSON_EDIT_TAB_CONTACT = "Open User Contact Tab";
    public static String EVENT_PERSON_EDIT_TAB_INVENTORY = "Open User Inventory Tab";
    public static String EVENT_PERSON_EDIT_TAB_SIZE_CHART = "Open User Size Chart Tab";

    public static String IDENTIFY_PROP_ACCOUNT = "Account";
    public static String IDENTIFY_PROP_USER_ID = "UserId";

    public static void initAmplitude(Activity activity) {
        SharedPreferences pref = Util.getSavePref(activity);
        // Both values default to null when absent, so a fresh install identifies with no user id
        // and no account.
        String uid = pref.getString("auUserId",null);
        String account = pref.getString("auAccountName",null);
        pref.getString("auLastName","None");
        // Account and UserId are also attached as user properties, besides the setUserId call
        // below.
        Identify identify = new Identify().set(IDENTIFY_PROP_ACCOUNT, account).set(IDENTIFY_PROP_USER_ID, uid);
        // Initializes with the API key from string resources and turns on foreground session
        // tracking for the app. It then applies the user id and the identify in that chained
        // order.
        Amplitude.getInstance()
                .initialize(activity, activity.getResources().getString(R.string.amplitudeAnalyticsKey))
                .enableForegroundTracking(activity.getApplication())
                .setUserId(uid)
                .identify(identify);
    }

    public static void basicLog(String event) {
        Amplitude.getInstance().logEvent(event);
    }

    /**
     * Convenience for a single property: wraps the pair in a Properties object and delegates to
     * the map overload.
     */
    public static void basicLogWithProperties(String event, String property, String value) {
        Properties props = new Properties();
        props.add(property, value);
        basicLogWithProperties(event, props);
    }

    public static void basicLogWithProperties(String event, Properties properties) {
        Amplitude.getInstance().logEvent(event, properties.getValues());
    }

    /**
     * Builder for event properties; add returns this so calls can chain, e.g. new
     * Properties().add("Type", "New").add("Tab", "Basic").
     */
    public static class Properties {
        private JSONObject values = new JSONObject();

        /**
         * A JSONException from put is printed and swallowed, so that key is simply missing rather
         * than breaking the chain. Putting an existing key replaces its value.
         */
        public Properties add(String key, Object value) {
            try {
                this.values.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Returns the live object rather than a copy, so later add calls change what a caller
         * already holds.
         */
        public JSONObject getValues() {
            return values;
        }
    }
}
