/*
 * Downloads server data into the local database in the background and reports back through a local
 * broadcast. The static start methods only pack ids, flags and an optional request uid into the
 * intent extras and start the service. IntentService then runs onHandleIntent for one intent at a
 * time on its worker thread; it reads the extras into instance fields and calls the downloads in a
 * fixed order: config, users, items, orders. Each download sends a request through NetworkRequest,
 * writes the parsed records through the DOA handle opened for that intent, and queues image names
 * in imagesToDownload for new or re-imaged users and items. At the end the queued images go to
 * ImageTransferService, and the collected responses are broadcast under BROADCAST_EVENT, but only
 * when a non-zero uid was given.
 */
package com.telmevio.maroonnova.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.operations.ImageTransferService;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.EventBus;
import com.telmevio.maroonnova.utils.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SyncService extends IntentService
{
    /**
     * Extra key for the request uid in the result broadcast. It holds the same string as
     * BUNDLE_UID, so the broadcast writes the uid back under the key it arrived with.
     */
    public static final String BROADCAST_UID = "com.telmevio.syncService.UID";
    /**
     * sendBroadcast fills this extra with the literal "none" on every broadcast; the real results
     * travel under BROADCAST_RESPONSE2.
     */
    public static final String BROADCAST_RESPONSE = "com.telmevio.syncService.RESPONSE";
    /**
     * Broadcast extra holding one toString() per non-null HttpResponse, in the order the downloads
     * ran.
     */
    public static final String BROADCAST_RESPONSE2 = "com.telmevio.syncService.RESPONSE2";
    /**
     * Extra keys read by onHandleIntent. The start methods never write a uid of 0, and an absent
     * uid means no result broadcast is sent.
     */
    public static final String BUNDLE_UID = "com.telmevio.syncService.UID";
    public static final String BUNDLE_CONFIG = "com.telmevio.syncService.CONFIG";
    /**
     * When this key is absent, onHandleIntent uses the cloud ids of every sport stored locally.
     */
    public static final String BUNDLE_SPORT_IDS = "com.telmevio.syncService.SPORT_IDS";
    public static final String BUNDLE_USER_IDS = "com.telmevio.syncService.USER_IDS";
    public static final String BUNDLE_ITEM_IDS = "com.telmevio.syncService.ITEM_IDS";
    /**
     * The three ALL_ flags and CONFIG are booleans, and an absent flag is read as false.
     */
    public static final String BUNDLE_ALL_USER = "com.telmevio.syncService.ALL_USER";
    public static final String BUNDLE_ALL_ITEM = "com.telmevio.syncService.ALL_ITEM";
    public static final String BUNDLE_ALL_ORDERS = "com.telmevio.syncService.ALL_ORDERS";


    /**
     * Intent action of the local broadcast sent after a sync that carried a non-zero uid;
     * receivers can match the reply to their request through BROADCAST_UID.
     */
    public static final String BROADCAST_EVENT = "com.telmevio.syncService.RESPONSE_BROADCAST_EVENT";

    private static final String className = SyncService.class.getSimpleName();
    private boolean classDebug = true;
    private boolean logChecked = false;
    private boolean loggingEnabled = false;

    /**
     * A new handle is created and opened at the start of each intent, and every download and
     * handler method uses it.
     */
    private DOA db;
    private Context mContext;

    /**
     * Per-intent state that onHandleIntent overwrites before any download starts. IntentService
     * reuses the instance for queued intents, so these fields describe only the intent being
     * handled.
     */
    private long mRequestUID;
    /**
     * Holds the incoming extras and is reused as the extras of the result broadcast, so receivers
     * also see the original request keys.
     */
    private Bundle bundle;
    private String[] mSportIds;
    private String[] mUserIds;
    private String[] mItemIds;

    public SyncService()
    {
        super("SyncService");
    }

    /**
     * Syncs specific users and items without a uid, so no broadcast is sent when it finishes.
     */
    public static void startSync(Context context, String[] userIds, String[] itemIds)
    {
        startSync(context, userIds, itemIds, 0);
    }

    /**
     * A null array is left out of the extras, and the service then skips that kind of download
     * entirely. A uid of 0 is left out too, which suppresses the result broadcast.
     */
    public static void startSync(Context context, String[] userIds, String[] itemIds, long uid)
    {
        Intent msgIntent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();

        if (userIds != null)
            bundle.putStringArray(BUNDLE_USER_IDS, userIds);

        if (itemIds != null)
            bundle.putStringArray(BUNDLE_ITEM_IDS, itemIds);

        if (uid != 0)
            bundle.putLong(BUNDLE_UID, uid);

        msgIntent.putExtras(bundle);
        context.startService(msgIntent);
    }

    /**
     * A null sportId becomes a null array, so the service falls back to every locally stored
     * sport.
     */
    public static void startSyncAllUsers(Context context, String sportId, long uid)
    {
        startSyncAllUsers(context, sportId != null ? new String[] {sportId} : null, uid);
    }

    /**
     * Sets only the all-users flag, so the service sends one user search per sport id and nothing
     * else.
     */
    public static void startSyncAllUsers(Context context, String[] sportIds, long uid)
    {
        Intent msgIntent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();

        if (sportIds != null)
            bundle.putStringArray(BUNDLE_SPORT_IDS, sportIds);

        bundle.putBoolean(BUNDLE_ALL_USER,true);

        if (uid != 0)
            bundle.putLong(BUNDLE_UID, uid);

        msgIntent.putExtras(bundle);
        context.startService(msgIntent);
    }

    /**
     * Unlike the other start methods, this one returns quietly on a null context instead of
     * passing it to the Intent constructor.
     */
    public static void startSyncAllItems(Context context, String sportId, long uid)
    {
        if (context==null)
            return;
        startSyncAllItems(context, sportId != null ? new String[] {sportId} : null, uid);
    }

    /**
     * The service sends a single item search covering all the given sport ids, not one request per
     * sport.
     */
    public static void startSyncAllItems(Context context, String[] sportIds, long uid)
    {
        Intent msgIntent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();

        if (sportIds != null)
            bundle.putStringArray(BUNDLE_SPORT_IDS, sportIds);

        bundle.putBoolean(BUNDLE_ALL_ITEM,true);

        if (uid != 0)
            bundle.putLong(BUNDLE_UID, uid);

        msgIntent.putExtras(bundle);
        context.startService(msgIntent);
    }

    public static void startSyncAllOrders(Context context, String sportId, long uid)
    {
        startSyncAllOrders(context, sportId != null ? new String[] {sportId} : null, uid);
    }

    /**
     * All sport ids go into one order search, including any null entries, because
     * downloadAllOrders does not filter them.
     */
    public static void startSyncAllOrders(Context context, String[] sportIds, long uid)
    {
        Intent msgIntent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();

        if (sportIds != null)
            bundle.putStringArray(BUNDLE_SPORT_IDS, sportIds);

        bundle.putBoolean(BUNDLE_ALL_ORDERS,true);

        if (uid != 0)
            bundle.putLong(BUNDLE_UID, uid);

        msgIntent.putExtras(bundle);
        context.startService(msgIntent);
    }

    /**
     * Config sync downloads sports, categories and size charts. No sport ids are passed, so
     * onHandleIntent still fills mSportIds from the locally stored sports.
     */
    public static void startSyncConfig(Context context, long uid)
    {
        Intent msgIntent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_CONFIG,true);

        if (uid != 0)
            bundle.putLong(BUNDLE_UID, uid);

        msgIntent.putExtras(bundle);
        context.startService(msgIntent);
    }

    /**
     * Writes all four flags explicitly, so false values are present in the extras but behave like
     * absent ones. Example: config=true, users=false, items=true, orders=false with sportIds
     * {"a","b"} gives the sports, categories and size-chart downloads, then one item search for
     * both sports.
     */
    public static void startSyncAllInSport(Context context, String[] sportIds, boolean config, boolean users, boolean items, boolean orders, long uid)
    {
        Debug.info("startSyncAllInSport");
        Intent msgIntent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();

        if (sportIds != null)
            bundle.putStringArray(BUNDLE_SPORT_IDS, sportIds);

        bundle.putBoolean(BUNDLE_CONFIG,config);
        bundle.putBoolean(BUNDLE_ALL_USER,users);
        bundle.putBoolean(BUNDLE_ALL_ITEM,items);
        bundle.putBoolean(BUNDLE_ALL_ORDERS,orders);

        if (uid != 0)
            bundle.putLong(BUNDLE_UID, uid);

        msgIntent.putExtras(bundle);
        context.startService(msgIntent);
    }


    /**
     * Each intent gets a fresh DOA handle and fresh uid, sport, user and item state before any
     * network call. The downloads run one after another on the worker thread, so a later step sees
     * what earlier steps wrote. Responses are collected in order and handed to sendBroadcast after
     * the images are queued.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        Debug.verbose("--onHandleIntent--");

        mContext = this;
        db = new DOA(mContext);
        db.open();

        // A null intent, or one without extras, gives an empty bundle: no data requests and no
        // broadcast, though the sport ids are still read from the database.
        bundle = new Bundle();

        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
        }

        if (bundle.containsKey(BUNDLE_UID))
            mRequestUID = bundle.getLong(BUNDLE_UID);
        else
            mRequestUID = 0;

        // This fallback list is built before the config download, so sports stored by a config
        // step in this same intent are not included in the user, item or order requests. With no
        // stored sports the array is empty: the user loop sends nothing, the item search omits
        // sportIds, and the order search sends an empty array.
        if (bundle.containsKey(BUNDLE_SPORT_IDS))
            mSportIds = bundle.getStringArray(BUNDLE_SPORT_IDS);
        else {
            List<Sport> sports = db.getAllSports();
            mSportIds = new String[sports.size()];
            for (int i = 0; i < sports.size(); i++) {
                mSportIds[i] = sports.get(i).getCloudId();
            }
        }

        // mRequestUID, mUserIds and mItemIds are reset when their key is absent, so an intent
        // never keeps what an earlier intent handled by this instance set.
        if (bundle.containsKey(BUNDLE_USER_IDS))
            mUserIds = bundle.getStringArray(BUNDLE_USER_IDS);
        else
            mUserIds = null;

        if (bundle.containsKey(BUNDLE_ITEM_IDS))
            mItemIds = bundle.getStringArray(BUNDLE_ITEM_IDS);
        else
            mItemIds = null;

        // Defaulting to false makes a missing key and an explicit false behave alike.
        boolean config = false;
        boolean allUser = false;
        boolean allItem = false;
        boolean allOrders = false;

        if (bundle.containsKey(BUNDLE_CONFIG))
            config = bundle.getBoolean(BUNDLE_CONFIG);
        if (bundle.containsKey(BUNDLE_ALL_USER))
            allUser = bundle.getBoolean(BUNDLE_ALL_USER);
        if (bundle.containsKey(BUNDLE_ALL_ITEM))
            allItem = bundle.getBoolean(BUNDLE_ALL_ITEM);
        if (bundle.containsKey(BUNDLE_ALL_ORDERS))
            allOrders = bundle.getBoolean(BUNDLE_ALL_ORDERS);

        List<HttpResponse> httpResponses = new ArrayList<>();

        // The three config downloads share one try block. A JSONException from sports therefore
        // skips categories and size charts, and one from categories skips size charts.
        if (config)
        {
            try {
                httpResponses.add(downloadSports());
                httpResponses.add(downloadItemCategories());
                httpResponses.add(downloadSizeCharts());
            } catch (JSONException e) {
                Debug.error("Unable to download config.", e);
            }
        }

        // A JSONException from any per-sport user search ends the loop, and the remaining sports
        // get no request. The specific-id path through mUserIds runs only when the all-users flag
        // is off.
        try {
            if (allUser)
            {
                for (String id : mSportIds) {
                    // A null id (no current sport yet, as on the first launch) asks for every
                    // sport's users; the literal "all" gets no request of its own here, whereas the
                    // item and order downloads receive the whole mSportIds array.
                    if (id == null || !id.equals("all"))
                        httpResponses.add(downloadAllUsers(id));
                }
            } else if (mUserIds != null) {
                httpResponses.add(downloadUsers(mUserIds));
            }
        } catch (JSONException e) {
            Debug.error("Unable to download users.", e);
        }

        // Neither item download declares a JSONException, so no try block is needed here. As with
        // users, the explicit id list is used only when the all-items flag is off.
        if (allItem) {
            httpResponses.add(downloadAllItems(mSportIds));
        } else if (mItemIds != null) {
            httpResponses.add(downloadItems(mItemIds));
        }

        // Orders are fetched only as a whole for the sport ids; there is no per-id order path.
        if (allOrders) {
            try {
                httpResponses.add(downloadAllOrders(mSportIds));
            } catch (JSONException e) {
                Debug.error("Unable to download users.", e);
            }
        }

        // Queued images are handed off before the broadcast is sent, and the broadcast carries no
        // image results.
        onSyncComplete();
        sendBroadcast(httpResponses);
    }


    /**
     * Fetches every sport and creates or updates each one locally. A non-OK status is only logged,
     * and the response is still returned. A null body throws, and so does a body without a
     * "sports" array, because getJSONArray throws on a missing key. A single malformed entry is
     * logged and skipped.
     */
    private HttpResponse downloadSports() throws JSONException {
        Debug.verbose("--downloadSports--");

        JSONObject data = new JSONObject();
        data.put("sportId", "all");

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/sport");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonObject = response.getServerResponse();
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("sports");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Sport sport = new Sport(jsonArray.getJSONObject(i));
                            db.createUpdateSport(sport);

                        } catch (JSONException e) {
                            Debug.warn("Failed to parse a sport.", e);
                        }
                    }
                }
            } else {
                throw new JSONException("No result");
            }

        } else {
            Debug.error("Request error: " + response.getErrorMessage());
        }
        return response;
    }

    /**
     * Follows the same request and parse pattern as downloadSports against the category endpoint.
     * Each entry goes through createCategory, and bad entries are skipped with a warning.
     */
    private HttpResponse downloadItemCategories() throws JSONException {
        Debug.verbose("--downloadItemCategories--");

        JSONObject data = new JSONObject();
        data.put("categoryId", "all");

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/category");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonObject = response.getServerResponse();
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("categories");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Category category = new Category(jsonArray.getJSONObject(i));
                            db.createCategory(category);

                        } catch (JSONException e) {
                            Debug.warn("Failed to parse a category.", e);
                        }
                    }
                }
            } else {
                throw new JSONException("No result");
            }

        } else {
            Debug.error("Request error: " + response.getErrorMessage());
        }
        return response;
    }

    /**
     * Size charts are replaced rather than merged; every stored chart is dropped before the new
     * ones are inserted.
     */
    private HttpResponse downloadSizeCharts() throws JSONException {
        Debug.verbose("--downloadSizeCharts--");

        JSONObject data = new JSONObject();
        data.put("chartId", "all");

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/size_chart");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonObject = response.getServerResponse();
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("sizeCharts");
                // This reset runs only after getJSONArray succeeds, so a missing key leaves the
                // old charts in place, while an empty array leaves the table empty.
                db.resetTable("sizeCharts");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            SizeChart sizeChart = new SizeChart(jsonArray.getJSONObject(i));
                            db.createSizeChart(sizeChart);

                        } catch (JSONException e) {
                            Debug.warn("Failed to parse a category.", e);
                        }
                    }
                }
            } else {
                throw new JSONException("No result");
            }

        } else {
            Debug.error("Request error: " + response.getErrorMessage());
        }
        return response;
    }

    /**
     * Returns null without a request when the array is null or holds only null or empty ids, and
     * the caller adds that null to the response list. Example: {"", null, "u1"} sends a request
     * for just ["u1"].
     */
    private HttpResponse downloadUsers(String[] userIds) throws JSONException {
        if (userIds == null)
            return null;

        Debug.verbose("--downloadUsers--");

        JSONArray jsonArray = new JSONArray();
        for (String userId : userIds) {
            if (userId != null && !userId.isEmpty())
                jsonArray.put(userId);
        }

        if (jsonArray.length() == 0)
            return null;

        JSONObject data = new JSONObject();
        data.put("userIds", jsonArray);

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/user");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = response.getServerResponse();

            if (jsonResponse != null) {
                handleDownloadUsersResponse(jsonResponse.getJSONArray("users"));
            } else {
                throw new JSONException("No result");
            }
        } else {

            Debug.error("Request error: " + response.getErrorMessage());
        }

        return response;
    }

    /**
     * Searches the users of one sport, or of all sports when sportId is null, because the sportId
     * key is then omitted. Status and type are sent as -1 on every call.
     */
    private HttpResponse downloadAllUsers(String sportId) throws JSONException {
        Debug.verbose("--downloadAllUsers--");

        JSONObject data = new JSONObject();
        data.put("status", -1);
        data.put("type", -1);

        if (sportId != null)
            data.put("sportId", sportId);

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/user");
        request.setMethod(0);
        request.setAction("search");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = response.getServerResponse();

            if (jsonResponse != null) {
                handleDownloadUsersResponse(jsonResponse.getJSONArray("users"));
            } else {
                throw new JSONException("No result");
            }
        } else {

            Debug.error("Request error: " + response.getErrorMessage());
        }

        return response;
    }

    /**
     * Stores each user object, creating or updating it by its "_cloudId" field. A new user's image
     * name is queued. For an existing user the name is queued only when the incoming image date is
     * later than the stored one: stored 100 and incoming 150 queue it, incoming 100 does not.
     * Existing users are rebuilt from the JSON, not merged. Entries that are not objects are
     * skipped, and a parse failure skips only that entry.
     */
    private void handleDownloadUsersResponse(JSONArray usersJson) {

        if (usersJson != null && usersJson.length() > 0) {

            for (int i = 0; i < usersJson.length(); i++) {
                try {
                    JSONObject userJson = usersJson.optJSONObject(i);
                    if (userJson != null) {
                        String cloudId = userJson.optString("_cloudId");
                        User user = db.getUserById(cloudId);
                        if (user == null) {
                            user = new User(userJson);
                            String imageName = user.getImageName();
                            if (imageName != null) {
                                imagesToDownload.add(imageName);
                            }

                            db.createUser(user);
                        } else {
                            long oldImageDate = user.getImageDate();
                            user = new User(userJson);
                            if (user.getImageDate() > oldImageDate) {
                                String imageName = user.getImageName();
                                if (imageName != null) {
                                    imagesToDownload.add(imageName);
                                }
                            }

                            db.updateUser(user);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike downloadUsers, this sends the request even when no id survives the filter, with an
     * empty itemIds array. A null body sets the status to 604 instead of throwing, so the response
     * still reaches the broadcast list and the caller needs no try block.
     */
    private HttpResponse downloadItems(String[] itemIds) {
        Debug.verbose("--downloadItems--");

        JSONArray jsonArray = new JSONArray();
        for (String itemId : itemIds) {
            if (itemId != null && !itemId.isEmpty())
                jsonArray.put(itemId);
        }

        JSONObject data = new JSONObject();
        try {
            data.put("itemIds", jsonArray);
        } catch (JSONException ignored) {
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/item");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = response.getServerResponse();
            if (jsonResponse != null) {
                // optJSONArray gives null for a missing "items" key, and the handler treats that
                // as nothing to store.
                handleDownloadItemsResponse(jsonResponse.optJSONArray("items"));
            } else {
                response.setStatus(604);
            }
        } else {

            Debug.error("Request error: " + response.getErrorMessage());
        }

        return response;
    }

    /**
     * Sends one search for the given sports. Null and empty ids are dropped, and if none remain
     * the sportIds key is omitted altogether. The body also repeats the search action as an
     * "action" field.
     */
    private HttpResponse downloadAllItems(String[] sportIds) {
        Debug.verbose("--downloadAllItems--");

        JSONArray jsonArray = new JSONArray();

        if (sportIds != null) {
            for (String sportId : sportIds) {
                if (sportId != null && !sportId.isEmpty())
                    jsonArray.put(sportId);
            }
        }

        JSONObject data = new JSONObject();
        try {
            data.put("action", "search");
            if (jsonArray.length() > 0) {
                data.put("sportIds", jsonArray);
            }

        } catch (JSONException ignored) {
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/item");
        request.setMethod(0);
        request.setAction("search");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = response.getServerResponse();
            if (jsonResponse != null) {
                handleDownloadItemsResponse(jsonResponse.optJSONArray("items"));
            } else {
                response.setStatus(604);
            }
        } else {

            Debug.error("Request error: " + response.getErrorMessage());
        }

        return response;
    }

    /**
     * Applies the same create-or-update rule and image-date check as the user handler, keyed on
     * "_cloudId". getImageName is called with null, and a null name is never queued.
     */
    private void handleDownloadItemsResponse(JSONArray itemsJson) {

        if (itemsJson != null && itemsJson.length() > 0) {

            for (int i = 0; i < itemsJson.length(); i++) {
                try {
                    JSONObject itemJson = itemsJson.optJSONObject(i);
                    if (itemJson != null) {
                        String cloudId = itemJson.optString("_cloudId");
                        Item item = db.getItemById(cloudId);
                        if (item == null) {
                            item = new Item(itemJson);
                            String imageName = item.getImageName(null);
                            if (imageName != null) {
                                imagesToDownload.add(imageName);
                            }

                            db.createItem(item);
                        } else {
                            long oldImageDate = item.getImageDate();
                            item = new Item(itemJson);
                            if (item.getImageDate() > oldImageDate) {
                                String imageName = item.getImageName(null);
                                if (imageName != null) {
                                    imagesToDownload.add(imageName);
                                }
                            }

                            db.updateItem(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends all sport ids in one search, unfiltered. The ORDERS_SYNC event fires after the request
     * whether or not the status was OK, but not when a null body or a missing "orders" array
     * throws first.
     */
    private HttpResponse downloadAllOrders(String[] sportIds) throws JSONException {
        Debug.verbose("--downloadAllOrders--");

        JSONArray jsonArray = new JSONArray();
        if (sportIds != null) {
            for (String id : sportIds) {
                jsonArray.put(id);
            }
        }

        JSONObject data = new JSONObject();
        data.put("sportIds", jsonArray);

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(mContext) + "/api/order");
        request.setMethod(0);
        request.setAction("search");
        request.setRequestData(data);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(mContext, request);
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = response.getServerResponse();

            if (jsonResponse != null) {
                handelDownloadOrdersResponse(jsonResponse.getJSONArray("orders"));
            } else {
                throw new JSONException("No result");
            }
        } else {
            Debug.error("Request error: " + response.getErrorMessage());
        }
        EventBus.updateAll(EventBus.Observer.Event.ORDERS_SYNC);
        return response;
    }

    /**
     * Unlike users and items, a stored order keeps its object, and the JSON is merged into it
     * before the update. New orders are built from the JSON and created.
     */
    private void handelDownloadOrdersResponse(JSONArray ordersJson) {

        if (ordersJson != null && ordersJson.length() > 0) {

            for (int i = 0; i < ordersJson.length(); i++) {
                try {
                    JSONObject orderJson = ordersJson.optJSONObject(i);
                    if (orderJson != null) {
                        String cloudId = orderJson.optString("_cloudId");
                        Order order = db.getOrderById(cloudId);
                        if (order == null) {
                            order = new Order(orderJson);
                            db.createOrder(order);
                        } else {
                            order.mergeJson(orderJson);
                            db.updateOrder(order);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------IMAGES
    List<String> imagesToDownload = new ArrayList<>();

    /**
     * Passes the image names that the user and item handlers queued to the image downloader.
     */
    private void onSyncComplete() {
        downloadImages(imagesToDownload);
    }


    /**
     * An empty list starts nothing. Otherwise the names are copied, in order, into an array, and
     * one ImageTransferService download is started for all of them.
     */
    private void downloadImages(List<String> imagesToDownload) {
        if (imagesToDownload.isEmpty()) {
            return;
        }

        Debug.verbose("--downloadImages--");

        String[] imageNames = new String[imagesToDownload.size()];
        for (int i = 0; i < imagesToDownload.size(); i++) {
            imageNames[i] = imagesToDownload.get(i);
        }
        ImageTransferService.startDownloadService(mContext, imageNames);
    }

    /**
     * Only a non-zero uid produces a broadcast, so syncs started without one finish silently.
     * LocalBroadcastManager delivers it only to receivers registered in this app's process.
     */
    private void sendBroadcast(List<HttpResponse> httpResponses) {
        Debug.verbose("--sendBroadcast--");

        if (mRequestUID != 0) {
            Intent broadcastIntent = new Intent(BROADCAST_EVENT);
            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putLong(BROADCAST_UID, mRequestUID);

            List<String> list = new ArrayList<>();
            for (HttpResponse  resp : httpResponses)
                {
                    // downloadUsers returns null when there was nothing to request
                    if (resp != null)
                        list.add(resp.toString());
                }
            bundle.putStringArray(BROADCAST_RESPONSE2, Util.listToArray(list));
            bundle.putString(BROADCAST_RESPONSE,"none");
            broadcastIntent.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);


        }
    }

    /**
     * Only logs after the base class teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Debug.verbose("--onDestroy--");
    }
}
