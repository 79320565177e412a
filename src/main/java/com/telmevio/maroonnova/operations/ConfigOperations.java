/*
 * Downloads account configuration, sports, categories, size charts, groups and reserved item ids
 * from the server, and stores them either in the shared preferences or through DOA. Every download
 * method builds an HttpRequest against an /api path, sends it with NetworkRequest.makeRequest and
 * returns the HttpResponse to the caller. A 200 response with no parsed JSON body has its status
 * changed to 604, while other non-200 responses are only logged. The table-backed downloads clear
 * their table only after the expected array is found, then insert each entry and skip any that
 * fail to parse.
 */
package com.telmevio.maroonnova.operations;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.AccountConfig;
import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Group;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ConfigOperations {

    /**
     * Download account data from server and save it to the shared preferences.
     *
     * @param context Context, must not be null.
     */
    public static HttpResponse downloadAccountData(Context context) {
        Debug.Log(context, 0, "--downloadAccountData--");

        // If building the body fails, the error is only logged and the request is still sent with
        // whatever the object holds.
        JSONObject postData = new JSONObject();
        try {
            postData.put("accountId", "0");
        } catch (JSONException e) {
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/account");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(postData);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        // Only a 200 is parsed; any other status is logged and the response is returned unchanged,
        // so the caller can read the error code and message.
        if (response.getStatus() == 200) {
            JSONObject jObj = response.getServerResponse();
            if (jObj != null) {
                try {
                    // If the "accounts" array is missing, the JSONException is swallowed below,
                    // nothing is saved and the caller still sees status 200.
                    JSONArray accounts = jObj.getJSONArray("accounts");
                    for (int i = 0; i < accounts.length(); i++) {
                        try {
                            JSONObject jAccount = accounts.getJSONObject(i);

                            // Every account writes to the same preference keys, so later entries
                            // overwrite earlier ones. For example, if the first account has siloId
                            // "a" and the second has none, "a" stays stored.
                            SharedPreferences.Editor editor = Util.getSavePref(context).edit();
                            String value = jAccount.optString("accountId");
                            // optString yields an empty string for a missing key, and empty values
                            // are skipped, so a previously stored value is kept.
                            if (!value.isEmpty()) {
                                editor.putString("auAccountId", value);
                            }
                            value = jAccount.optString("displayName");
                            if (!value.isEmpty()) {
                                editor.putString("auAccountName", value);
                            }
                            value = jAccount.optString("siloId");
                            if (!value.isEmpty()) {
                                editor.putString("auSiloId", value);
                            }
                            // Unlike the three fields above, the config is always written, even
                            // when the account has no "config" value.
                            AccountConfig accountConfig = new AccountConfig(jAccount.optString("config"));
                            // Stored as the string produced by AccountConfig.toString rather than
                            // the raw server value.
                            editor.putString("accountConfig", accountConfig.toString());
                            // Each account applies its own editor, so the edits land in loop
                            // order.
                            editor.apply();
                        } catch (JSONException e) {
                            Debug.Log(context, 3, "Failed to parse a account config.", e);
                        }
                    }
                } catch (JSONException ignored) {}
            } else {
                // A 200 without a parsed JSON body is reported to the caller as status 604
                // instead.
                response.setStatus(604);
            }
        } else {
            Debug.Log(context, 4, "Request code: " +
                    response.getErrorCode() + " message: " + response.getErrorMessage());
        }

        return response;
    }

    /**
     * Retrieve all sports for current account and save to database.
     *
     * @param context Context, must not be null.
     * @param doa     DOA, must not be null.
     */
    public static HttpResponse downloadAllSports(Context context, DOA doa) {
        Debug.Log(context, 0, "--downloadAllSports--");

        JSONObject postData = new JSONObject();
        try {
            postData.put("sportId", "all");
        } catch (JSONException e) {
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/sport");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(postData);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == 200) {
            JSONObject jObj = response.getServerResponse();
            if (jObj != null) {
                try {
                    JSONArray sports = jObj.getJSONArray("sports");

                    // The table is cleared only after the "sports" array is found, so a malformed
                    // response keeps the existing rows; once cleared, the table holds just this
                    // download.
                    doa.resetTable("sports");

                    for (int i = 0; i < sports.length(); i++) {
                        try {
                            Sport myItem = new Sport(sports.getJSONObject(i));
                            // A sport that fails to parse is logged and skipped; the remaining
                            // sports are still stored.
                            doa.createUpdateSport(myItem);
                        } catch (JSONException e) {
                            Debug.Log(context, 3, "Failed to parse a sport.", e);
                        }
                    }
                } catch (JSONException ignored) {}
            } else {
                response.setStatus(604);
            }
        } else {
            Debug.Log(context, 4, "Request error: " +
                    response.getErrorMessage());
        }

        return response;
    }

    /**
     * Retrieve all categories for current account and save to database.
     *
     * @param context Context, must not be null.
     * @param doa     DOA, must not be null.
     */
    public static HttpResponse downloadAllCategories(Context context, DOA doa) {
        Debug.Log(context, 0, "--downloadAllCategories--");

        JSONObject postData = new JSONObject();
        try {
            postData.put("categoryId", "all");
        } catch (JSONException e) {
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/category");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(postData);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == 200) {
            JSONObject jObj = response.getServerResponse();
            if (jObj != null) {
                try {
                    JSONArray categories = jObj.getJSONArray("categories");

                    // Uses the same reset-then-insert order as sports, here on the itemCategories
                    // table.
                    doa.resetTable("itemCategories");

                    for (int i = 0; i < categories.length(); i++) {
                        try {
                            Category category = new Category(categories.getJSONObject(i));
                            // Categories are inserted one at a time, and a failure to parse one
                            // does not stop the rest.
                            doa.createCategory(category);
                        } catch (JSONException e) {
                            Debug.Log(context, 3, "Failed to parse a category.", e);
                        }
                    }
                } catch (JSONException ignored) {}
            } else {
                response.setStatus(604);
            }
        } else {
            Debug.Log(context, 4, "Request error: " +
                    response.getErrorMessage());
        }

        return response;
    }

    /**
     * Retrieve all size charts for current account and any applicable sports
     * and save them to database.
     *
     * @param context Context, must not be null.
     * @param doa     DOA, must not be null.
     * @param sports  String[], may be null
     */
    public static HttpResponse downloadAllSizeCharts(Context context, DOA doa, String[] sports) {
        Debug.Log(context, 0, "--downloadSizeCharts--");

        // A null sports array keeps the plain "get" action; any non-null array, even an empty one,
        // switches to "query" and sends sportIds.
        String action = "get";
        if (sports != null) {
            action = "query";
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("chartId", "all");
            if (sports != null) {
                JSONArray jsonArray = new JSONArray();
                for (String strSport : sports) {
                    // Null and empty ids are dropped, so {"12", "", null, "7"} is sent as
                    // ["12","7"]; an array holding only such ids still sends an empty sportIds
                    // list.
                    if (strSport != null && !strSport.isEmpty()) {
                        jsonArray.put(strSport);
                    }
                }
                postData.put("sportIds", jsonArray);
            }
        } catch (JSONException e) {
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/size_chart");
        request.setMethod(0);
        request.setAction(action);
        request.setRequestData(postData);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == 200) {
            JSONObject jObj = response.getServerResponse();
            if (jObj != null) {
                try {
                    JSONArray sizeCharts = jObj.getJSONArray("sizeCharts");

                    // The table is cleared whatever the sport filter, so after a filtered query it
                    // holds only the charts the server returned for it.
                    doa.resetTable("sizeCharts");

                    for (int i = 0; i < sizeCharts.length(); i++) {
                        try {
                            SizeChart sizeChart = new SizeChart(sizeCharts.getJSONObject(i));
                            doa.createSizeChart(sizeChart);
                        } catch (JSONException e) {
                            Debug.Log(context, 3, "Failed to parse a size chart.", e);
                        }
                    }
                } catch (JSONException ignored) {}
            } else {
                response.setStatus(604);
            }
        } else {
            Debug.Log(context, 4, "Request error: " +
                    response.getErrorMessage());
        }

        return response;
    }

    /**
     * Retrieve all groups for current account and save to database.
     *
     * @param context Context, must not be null.
     * @param doa     DOA, must not be null.
     */
    public static HttpResponse downloadAllGroups(Context context, DOA doa) {
        Debug.Log(context, 0, "--downloadAllGroups--");

        // Unlike the other downloads here, this request carries no request data.
        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/group");
        request.setMethod(0);
        request.setAction("get");
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == 200) {
            JSONObject jObj = response.getServerResponse();
            if (jObj != null) {
                try {
                    JSONArray groups = jObj.getJSONArray("groups");

                    // The table is reset only after the "groups" array is found, as with the other
                    // table downloads.
                    doa.resetTable("groups");

                    for (int i = 0; i < groups.length(); i++) {
                        try {
                            Group group = new Group(groups.getJSONObject(i));
                            doa.createGroup(group);
                        } catch (JSONException e) {
                            Debug.Log(context, 3, "Failed to parse a group.", e);
                        }
                    }
                } catch (JSONException ignored) {}
            } else {
                response.setStatus(604);
            }
        } else {
            Debug.Log(context, 4, "Request error: " +
                    response.getErrorMessage());
        }

        return response;
    }

    /**
     * Retrieve all reserved ids for the current account and store them in the
     * shared preferences.
     *
     * @param context Context, must not be null.
     */
    public static HttpResponse downloadReservedIds(Context context) {
        Debug.Log(context, 0, "--downloadReservedIds--");

        // retrieve reserved item ids and return if they already set
        SharedPreferences sPref = Util.getSavePref(context);
        // Ids are kept as one comma-separated preference string; a null result from
        // stringToCommaList counts as none stored.
        String value = sPref.getString("reservedItemIds", null);
        List<String> lstIds = Util.stringToCommaList(value);
        // The method tops the stock up to 25 ids: with 18 stored, count is 7; with 25 or more, no
        // request is sent.
        int count = 25 - (lstIds != null ? lstIds.size() : 0);
        if (count <= 0) {
            // don't need anymore ids so return
            HttpResponse dummyResponse = new HttpResponse();
            dummyResponse.setStatus(200);
            return dummyResponse;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("count", count);
        } catch (JSONException e) {
            Debug.error("Unable to add request data.", e);
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/item");
        request.setMethod(0);
        request.setAction("getItemIds");
        request.setRequestData(postData);
        request.setCacheable(false);
        request.setTimeout(15000); // set timeout to 15 seconds

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        // On failure the stored list is left untouched, so the next call asks for the same
        // shortfall again.
        if (response.getStatus() == 200) {
            JSONObject jObj = response.getServerResponse();
            if (jObj != null) {
                try {
                    JSONArray items = jObj.getJSONArray("items");
                    if (lstIds == null) {
                        lstIds = new ArrayList<>();
                    }
                    // New ids are appended after the ones already stored, so existing reserved ids
                    // are kept.
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject jItem = items.getJSONObject(i);
                            // optString yields an empty string when an item lacks _cloudId, and
                            // that empty string is still added to the list.
                            lstIds.add(jItem.optString("_cloudId"));
                        } catch (JSONException e) {
                            Debug.Log(context, 3, "Failed to parse a group.", e);
                        }
                    }
                    value = Util.listToCommaString(lstIds);
                    // The preference is rewritten only when listToCommaString returns a value; a
                    // null result leaves the previous string in place.
                    if (value != null) {
                        sPref.edit().putString("reservedItemIds", value).apply();
                    }
                } catch (JSONException ignored) {}
            } else {
                response.setStatus(604);
            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }

        return response;
    }
}
