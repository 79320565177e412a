package com.telmevio.maroonnova.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.rollbar.android.Rollbar;
import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.AccountConfig;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.SportInvModule;
import com.telmevio.maroonnova.model.SportSeason;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.NetworkRequest;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: saved settings and session, simple dialogs, fonts,
 * parsing and formatting, list and JSON conversions, files and intents, and sort orders.
 */
public class Util {
    private static final String PREF_FILE_NAME = "Settings";
    private static final String PREF_DEVICE_ID = "deviceId";
    private static final String PREF_RESERVED_ITEM_IDS = "reservedItemIds";

    /**
     * The values LoginActivity saves for a session. The first five are also sent as request
     * headers, so all of them must be present for the session to count.
     */
    private static final String[] SESSION_KEYS = {
            Consts.auAccountId,
            Consts.auEncodedId,
            Consts.auSiloId,
            Consts.auAuth,
            Consts.auToken,
            Consts.auAccountName,
            Consts.auUserId,
            Consts.auUsername,
            Consts.auFirstName,
            Consts.auLastName,
            Consts.auImageName
    };
    private static final int SESSION_HEADER_KEY_COUNT = 5;

    //region Preferences and session

    /**
     * All settings go to one private preferences file named "Settings", the same file
     * Notepad.getSavePref opens.
     */
    public static SharedPreferences getSavePref(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The cloud id of the current sport, or null when none has been chosen yet.
     */
    public static String getCurrentSport(Context context) {
        return getSavePref(context).getString(Consts.prefCurrentSport, null);
    }

    public static void setCurrentSport(Context context, String sportId) {
        getSavePref(context).edit().putString(Consts.prefCurrentSport, sportId).apply();
    }

    /**
     * Never null: a missing or unreadable stored config gives an empty one, which reads every flag
     * as its default.
     */
    public static AccountConfig getAccountConfig(Context context) {
        String value = getSavePref(context).getString(Consts.prefAccountConfig, null);
        try {
            return new AccountConfig(value);
        } catch (JSONException e) {
            Debug.warn("Unable to read the account config.", e);
            return new AccountConfig();
        }
    }

    /**
     * The first non-archived season of the sport whose start and end dates hold today; the end
     * date counts as a whole day. Null when the sport or such a season is missing.
     */
    public static SportSeason getCurrentSeason(DOA db, String sportId) {
        if (db == null || sportId == null) {
            return null;
        }
        Sport sport = db.getSport(sportId);
        if (sport == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (SportSeason season : sport.getSeasons()) {
            if (season.isArchived()) {
                continue;
            }
            long start = season.getStartDateMilli();
            long end = season.getEndDateMilli();
            if (start < 0 || end < 0) {
                continue;
            }
            if (now >= start && now < end + TimeUnit.DAYS.toMillis(1)) {
                return season;
            }
        }
        return null;
    }

    /**
     * True when the values sent as session headers are all stored.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = getSavePref(context);
        for (int i = 0; i < SESSION_HEADER_KEY_COUNT; i++) {
            if (prefs.getString(SESSION_KEYS[i], null) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Forgets the session and everything that belongs to it: the current sport, the account
     * config, reserved item ids, requests queued while offline and offline mode itself. The
     * "offline mode allowed" setting stays. The local database is cleared when one is given.
     */
    public static void logout(Context context, DOA db) {
        SharedPreferences prefs = getSavePref(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.remove(Consts.prefCurrentSport);
        editor.remove(Consts.prefAccountConfig);
        editor.remove(PREF_RESERVED_ITEM_IDS);
        int pendingCount = prefs.getInt(Consts.pendingHttpRequestsIndex, 0);
        for (int i = 1; i <= pendingCount; i++) {
            editor.remove(Consts.pendingHttpRequest + i);
        }
        editor.remove(Consts.pendingHttpRequestsIndex);
        editor.remove(Consts.offlineModeEnabled);
        // commit, not apply: the caller restarts the app right after and must find no session.
        editor.commit();
        NetworkRequest.hideOfflineNotification(context);

        if (db != null) {
            db.clear();
        }
        Debug.info("Logged out.");
    }

    /**
     * Starts error reporting. The library keeps one shared instance, so the second call (after a
     * login) reuses it; until this has run, Debug sends nothing to Rollbar.
     */
    public static void initRollbar(Context context) {
        Rollbar.init(context.getApplicationContext());
    }

    /**
     * The app's version code, sent as AT-Version; 0 when the package can't be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.error("Unable to read the app version.", e);
            return 0;
        }
    }

    /**
     * ANDROID_ID when the system has one; otherwise a random id made once and kept in the
     * settings, so the same device always sends the same value.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }
        SharedPreferences prefs = getSavePref(context);
        deviceId = prefs.getString(PREF_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    //endregion

    //region Dialogs

    private static final String DIALOG_TITLE = "dialogTitle";
    private static final String DIALOG_MESSAGE = "dialogMessage";
    private static final String DIALOG_MESSAGE_FONT = "dialogMessageFont";
    private static final String DIALOG_RESPONSE_BUNDLE = "responseBundle";

    public static void showBasicMessageDialog(Activity activity, String title, String message) {
        showBasicMessageDialog(activity, title, message, null);
    }

    /**
     * An OK dialog. The bundle (may be null) comes back unchanged to the host's
     * BasicMessageDialog.OnFragmentListener; its "dialogMessageFont" entry, a font family such as
     * "monospace", sets the message font.
     */
    public static void showBasicMessageDialog(Activity activity, String title, String message, Bundle bundle) {
        BasicMessageDialog dialog = new BasicMessageDialog();
        dialog.setArguments(dialogArguments(title, message, bundle));
        showDialog(activity, dialog, "BasicMessageDialog");
    }

    /**
     * A Yes / No dialog. The bundle (may be null) comes back unchanged to the host's
     * ConfirmDialog.OnFragmentListener for either answer.
     */
    public static void showConfirmDialog(Activity activity, String title, String message, Bundle bundle) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(dialogArguments(title, message, bundle));
        showDialog(activity, dialog, "ConfirmDialog");
    }

    /**
     * Tells the user this version is no longer accepted by the server; "Update" opens the app's
     * store page.
     */
    public static void showUpdateDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        UpdateDialog dialog = new UpdateDialog();
        dialog.setArguments(dialogArguments("Update Required",
                "This version of the app is no longer supported. Please update to continue.", null));
        fragmentManager.beginTransaction().add(dialog, "UpdateDialog").commitAllowingStateLoss();
    }

    private static Bundle dialogArguments(String title, String message, Bundle bundle) {
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        args.putString(DIALOG_MESSAGE, message);
        args.putBundle(DIALOG_RESPONSE_BUNDLE, bundle != null ? bundle : new Bundle());
        return args;
    }

    /**
     * Allows state loss so a dialog asked for by a background task after the activity has saved
     * its state doesn't crash; a finishing activity shows nothing.
     */
    private static void showDialog(Activity activity, DialogFragment dialog, String tag) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.getFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * The caller's bundle from the dialog arguments, never null.
     */
    private static Bundle responseBundle(DialogFragment dialog) {
        Bundle args = dialog.getArguments();
        Bundle bundle = args != null ? args.getBundle(DIALOG_RESPONSE_BUNDLE) : null;
        return bundle != null ? bundle : new Bundle();
    }

    /**
     * Builds the dialog around the dialog_basic_message layout with the PrimaryDialog style, like
     * NetworkRequest.NetworkErrorDialog. An empty or missing title leaves the title row out.
     */
    private static AlertDialog.Builder dialogBuilder(DialogFragment dialog) {
        Bundle args = dialog.getArguments() != null ? dialog.getArguments() : new Bundle();
        Activity activity = dialog.getActivity();

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_basic_message, null);
        TextView messageText = (TextView) view.findViewById(R.id.text);
        messageText.setText(args.getString(DIALOG_MESSAGE, ""));
        String font = responseBundle(dialog).getString(DIALOG_MESSAGE_FONT);
        if (font != null && !font.isEmpty()) {
            messageText.setTypeface(Typeface.create(font, Typeface.NORMAL));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.PrimaryDialog);
        builder.setView(view);
        String title = args.getString(DIALOG_TITLE);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        return builder;
    }

    /**
     * Message dialog with one OK button, shown by showBasicMessageDialog.
     */
    public static class BasicMessageDialog extends DialogFragment {
        // use interface to communicate with activity
        public interface OnFragmentListener {
            void basicDialogPositiveButton(Bundle dialogData);
        }

        private OnFragmentListener mListener;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // check if context implements interface
            if (context instanceof OnFragmentListener) {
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
            return dialogBuilder(this)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) mListener.basicDialogPositiveButton(responseBundle(BasicMessageDialog.this));
                        }
                    })
                    .create();
        }
    }

    /**
     * Question dialog with Yes and No buttons, shown by showConfirmDialog.
     */
    public static class ConfirmDialog extends DialogFragment {
        // use interface to communicate with activity
        public interface OnFragmentListener {
            void confirmDialogPositiveButton(Bundle dialogData);

            void confirmDialogNegativeButton(Bundle dialogData);
        }

        private OnFragmentListener mListener;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // check if context implements interface
            if (context instanceof OnFragmentListener) {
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
            return dialogBuilder(this)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) mListener.confirmDialogPositiveButton(responseBundle(ConfirmDialog.this));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) mListener.confirmDialogNegativeButton(responseBundle(ConfirmDialog.this));
                        }
                    })
                    .create();
        }
    }

    /**
     * Shown by showUpdateDialog. "Update" opens the store page of this package, on the web when no
     * store app is installed; "Close" only dismisses.
     */
    public static class UpdateDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialogBuilder(this)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = getActivity();
                            if (activity == null) return;
                            String packageName = activity.getPackageName();
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException e) {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                } catch (ActivityNotFoundException e2) {
                                    Debug.warn("No app to open the store page.", e2);
                                }
                            }
                        }
                    })
                    .setNegativeButton("Close", null)
                    .create();
        }
    }

    //endregion

    //region Fonts

    /**
     * Typefaces from the app's assets, each loaded once.
     */
    public static class FontManager {
        private static final Map<String, Typeface> sCache = new HashMap<>();

        /**
         * A font missing from the assets gives the default typeface instead of throwing.
         */
        public static Typeface getTypeface(Context context, String asset) {
            synchronized (sCache) {
                Typeface typeface = sCache.get(asset);
                if (typeface == null) {
                    try {
                        typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), asset);
                    } catch (RuntimeException e) {
                        Debug.warn("Unable to load font " + asset, e);
                        return Typeface.DEFAULT;
                    }
                    sCache.put(asset, typeface);
                }
                return typeface;
            }
        }
    }

    //endregion

    //region Parsing and formatting

    /**
     * Surrounding blanks are ignored; null, blank or non-numeric text gives def.
     */
    public static int parseInt(CharSequence value, int def) {
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Same rules as parseInt.
     */
    public static long parseLong(String value, long def) {
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Local midnight of a "M/d/yyyy" date, e.g. "1/5/2024"; 0 when the text doesn't parse.
     */
    public static long dateToLong(String date) {
        if (date == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        try {
            return format.parse(date.trim()).getTime();
        } catch (ParseException e) {
            Debug.warn("Unable to parse date " + date, e);
            return 0;
        }
    }

    /**
     * Local time text for a date in milliseconds: format 1 the full date ("Jan 5, 2024"), 3 the
     * day of the month ("5"), 4 the short month ("Jan"), 6 the year ("2024"); any other format
     * gives "1/5/2024".
     */
    public static String getDate(long millis, int format) {
        String pattern;
        switch (format) {
            case 1:
                pattern = "MMM d, yyyy";
                break;
            case 3:
                pattern = "d";
                break;
            case 4:
                pattern = "MMM";
                break;
            case 6:
                pattern = "yyyy";
                break;
            default:
                pattern = "M/d/yyyy";
                break;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Cents as a plain amount with two decimals, e.g. 1234 gives "12.34".
     */
    public static String formatCurrency(int cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * The reverse of formatCurrency: an amount such as "12.34", "$1,234.5" or "12" gives cents,
     * rounded to the nearest cent. Empty or unreadable text gives -1.
     */
    public static int unformatCurrency(String amount) {
        if (amount == null) {
            return -1;
        }
        String plain = amount.replace("$", "").replace(",", "").trim();
        if (plain.isEmpty()) {
            return -1;
        }
        try {
            return new BigDecimal(plain).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return -1;
        }
    }

    /**
     * The form of a name that searches compare against: lowercase, like the search query. Null
     * stays null.
     */
    public static String searchableString(String value) {
        if (value == null) {
            return null;
        }
        return value.toLowerCase();
    }

    /**
     * The wording for a term the screens show ("Sport", "Sports", "sport", "sports"). No account
     * here renames these terms, so the word comes back as given.
     */
    public static String getDynamicText(Context context, String word) {
        return word;
    }

    //endregion

    //region Lists, strings and JSON

    /**
     * Null gives null and an empty list an empty array.
     */
    public static String[] listToArray(List<String> list) {
        if (list == null) {
            return null;
        }
        return list.toArray(new String[0]);
    }

    /**
     * Splits comma separated text into a list that may be changed. Blanks around entries are
     * dropped, and so are empty entries. Null gives null.
     */
    public static List<String> stringToCommaList(String value) {
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String part : value.split(",")) {
            String entry = part.trim();
            if (!entry.isEmpty()) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Joins with commas, the reverse of stringToCommaList. Null gives null.
     */
    public static String listToCommaString(List<String> list) {
        if (list == null) {
            return null;
        }
        return TextUtils.join(",", list);
    }

    /**
     * A new object with the keys of base and overlay; overlay wins, and objects found under the
     * same key in both are merged the same way. Neither argument is changed. Null when both are
     * null.
     */
    public static JSONObject mergerJson(JSONObject base, JSONObject overlay) {
        if (base == null && overlay == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            if (base != null) {
                for (Iterator<String> keys = base.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(key, base.opt(key));
                }
            }
            if (overlay != null) {
                for (Iterator<String> keys = overlay.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = overlay.opt(key);
                    Object current = result.opt(key);
                    if (value instanceof JSONObject && current instanceof JSONObject) {
                        value = mergerJson((JSONObject) current, (JSONObject) value);
                    }
                    result.put(key, value);
                }
            }
        } catch (JSONException e) {
            Debug.warn("Unable to merge JSON.", e);
        }
        return result;
    }

    //endregion

    //region Files and intents

    /**
     * A file-name safe form of the text (URL-safe Base64 without padding or line breaks). The same
     * text always gives the same name; text too long for a file name is hashed first.
     */
    public static String encodeBase64(Context context, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        if (encoded.length() > 200) {
            try {
                bytes = MessageDigest.getInstance("SHA-256").digest(bytes);
                encoded = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            } catch (NoSuchAlgorithmException e) {
                Debug.error("Unable to shorten a file name.", e);
            }
        }
        return encoded;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A new image name on every call, e.g. "&lt;cloudId&gt;-&lt;random uuid&gt;.jpg"; an item
     * without a cloud id yet uses "new".
     */
    public static String generateImageFileName(String cloudId) {
        String prefix = (cloudId == null || cloudId.isEmpty()) ? "new" : cloudId;
        return prefix + "-" + UUID.randomUUID().toString() + ".jpg";
    }

    /**
     * Opens an email app addressed to all the given addresses. Nothing happens for no addresses.
     */
    public static void sendEmail(Context context, String[] emails) {
        if (emails == null || emails.length == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        startIntent(context, intent, "No email app found.");
    }

    /**
     * Opens a messaging app addressed to all the given numbers. Nothing happens for no numbers.
     */
    public static void sendSms(Context context, String[] phones) {
        if (phones == null || phones.length == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", phones)));
        startIntent(context, intent, "No messaging app found.");
    }

    private static void startIntent(Context context, Intent intent, String failMessage) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Debug.warn(failMessage, e);
            Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Comparators

    /**
     * Null sorts first; otherwise case is ignored, with the exact text breaking ties.
     */
    private static int compareText(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int result = a.compareToIgnoreCase(b);
        return result != 0 ? result : a.compareTo(b);
    }

    /**
     * Orders JSON objects by the text under the key given to setKey, ignoring case. A missing key
     * reads as "".
     */
    public static class JSONComparator implements Comparator<JSONObject> {
        private String key;

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            if (key == null) {
                return 0;
            }
            return compareText(o1.optString(key), o2.optString(key));
        }
    }

    /**
     * Orders sizes by the name under the key given to setKey: numbers by value and before other
     * names, common clothing sizes from smallest to largest, anything else by text ignoring case.
     */
    public static class SizeChartComparator implements Comparator<JSONObject> {
        private static final String[] CLOTHING_SIZES = {
                "XXXS", "XXS", "XS", "S", "M", "L", "XL", "XXL", "XXXL", "XXXXL"
        };
        private String key;

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            if (key == null) {
                return 0;
            }
            String a = o1.optString(key).trim();
            String b = o2.optString(key).trim();

            Double numA = toNumber(a);
            Double numB = toNumber(b);
            if (numA != null && numB != null) {
                int result = Double.compare(numA, numB);
                return result != 0 ? result : compareText(a, b);
            }
            if (numA != null || numB != null) {
                return numA != null ? -1 : 1;
            }

            int rankA = clothingRank(a);
            int rankB = clothingRank(b);
            if (rankA >= 0 && rankB >= 0) {
                return Integer.compare(rankA, rankB);
            }
            if (rankA >= 0 || rankB >= 0) {
                return rankA >= 0 ? -1 : 1;
            }
            return compareText(a, b);
        }

        private static Double toNumber(String value) {
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * "2XL" is read as "XXL"; -1 for a name that is not a clothing size.
         */
        private static int clothingRank(String value) {
            String size = value.toUpperCase(Locale.US);
            if (size.length() == 3 && Character.isDigit(size.charAt(0)) && size.endsWith("XL")) {
                int count = size.charAt(0) - '0';
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    builder.append('X');
                }
                size = builder.append('L').toString();
            }
            for (int i = 0; i < CLOTHING_SIZES.length; i++) {
                if (CLOTHING_SIZES[i].equals(size)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Orders inventory modules by their sort index.
     */
    public static class ModuleComparator implements Comparator<SportInvModule> {
        @Override
        public int compare(SportInvModule m1, SportInvModule m2) {
            return Integer.compare(m1.getSortIndex(), m2.getSortIndex());
        }
    }

    /**
     * Orders items by display name, then model, ignoring case.
     */
    public static class ItemComparator implements Comparator<Item> {
        @Override
        public int compare(Item i1, Item i2) {
            int result = compareText(i1.getDisplayName(), i2.getDisplayName());
            return result != 0 ? result : compareText(i1.getDisplayModel(), i2.getDisplayModel());
        }
    }

    /**
     * Orders unique items. Type 1 compares the first barcode (numbers by value); type 2 compares
     * the location (in inventory, issued, staged, lost, on order, recycle bin). Sorting with type
     * 1 and then type 2 gives items by location, and by barcode within one location.
     */
    public static class UniqueItemComparator implements Comparator<Item> {
        private int type = 1;

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public int compare(Item i1, Item i2) {
            if (type == 2) {
                return Integer.compare(i1.getLocation(), i2.getLocation());
            }
            String b1 = i1.getFirstBarcode();
            String b2 = i2.getFirstBarcode();
            b1 = b1 != null ? b1 : "";
            b2 = b2 != null ? b2 : "";
            boolean d1 = !b1.isEmpty() && TextUtils.isDigitsOnly(b1);
            boolean d2 = !b2.isEmpty() && TextUtils.isDigitsOnly(b2);
            if (d1 && d2) {
                int result = new BigInteger(b1).compareTo(new BigInteger(b2));
                if (result != 0) {
                    return result;
                }
            } else if (d1 || d2) {
                return d1 ? -1 : 1;
            }
            return compareText(b1, b2);
        }
    }

    /**
     * Orders people by name, ignoring case. Type 1 puts the first name first; any other type (the
     * roster uses 3) the last name.
     */
    public static class UserComparator implements Comparator<User> {
        private int type = 3;

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public int compare(User u1, User u2) {
            int result;
            if (type == 1) {
                result = compareText(u1.getFirstName(), u2.getFirstName());
                return result != 0 ? result : compareText(u1.getLastName(), u2.getLastName());
            }
            result = compareText(u1.getLastName(), u2.getLastName());
            return result != 0 ? result : compareText(u1.getFirstName(), u2.getFirstName());
        }
    }

    //endregion
}
