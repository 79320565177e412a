/*
 * Keeps the local item store in step with the server. Three methods make asynchronous Retrofit
 * calls and answer through a GenericCallback: one fetches a single item and writes it to the
 * database before handing it back, and the other two read color and location suggestions from the
 * server's meta configuration without touching the database. downloadAllItems instead runs a
 * blocking search through NetworkRequest, inserts or replaces every returned item, and returns the
 * HTTP response, with the status changed to 604 when the body cannot be read.
 */
package com.telmevio.maroonnova.operations;

import android.content.Context;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.MetaConfig;
import com.telmevio.maroonnova.network.Api;
import com.telmevio.maroonnova.network.BaseCallback;
import com.telmevio.maroonnova.network.BaseResponse;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.network.RetrofitClient;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ItemOperations {

    /**
     * Sends the one cloud id as a one-element JSON array. On success the list is checked, cached
     * on a background thread, and only after caching finishes is the first item posted to the UI
     * thread, so the database already holds it when the callback runs.
     */
    public void fetchItem(final Context context, final DOA db, final String itemCloudId, final GenericCallback<Item> callback) {
        Api api = RetrofitClient.getRetrofitInstance(context).create(Api.class);
        JSONArray cloudIds = new JSONArray();
        cloudIds.put(itemCloudId);
        Call<BaseResponse<Item.ItemResponse>> call = api.getItems(cloudIds);
        call.enqueue(new BaseCallback<Item.ItemResponse>() {

            @Override
            protected void onSuccess(final Item.ItemResponse response) {
                if (response.items == null || response.items.isEmpty()) {
                    // An empty or missing list goes through this callback's own onFailure, so it
                    // is logged and reported to the caller like a network error.
                    this.onFailure("Failed to parse items");
                    return;
                }

                ThreadUtil.execute(() -> {
                    cacheItems(db, response.items);
                    if (callback != null)
                        ThreadUtil.runOnUiThread(() -> callback.onSuccess(response.items.get(0)));
                });
            }

            @Override
            protected void onFailure(String errorMessage) {
                Debug.error(errorMessage);
                if (callback != null) callback.onError(errorMessage);
            }
        });
    }

    /**
     * Upserts by cloud id: an item with no stored row is created, one that exists is updated. Any
     * exception ends the loop and is only logged, so items written before it stay in the database
     * and the rest are not written.
     */
    private static void cacheItems(DOA db, List<Item> serverItems)
    {
        try {
            for (Item item : serverItems) {
                if (db.getItemById(item.getCloudId()) == null)
                    db.createItem(item);
                else
                    db.updateItem(item);
            }
        } catch (Exception ex) {
            Debug.error("Error while caching items");
        }
    }

    public void fetchColorSuggestions(final Context context, final int itemType, final GenericCallback<List<MetaConfig.Config>> callback) {
        Api api = RetrofitClient.getRetrofitInstance(context).create(Api.class);
        // The key is JSON array text built by hand; for item type 3 it reads ["3-color"].
        String key = "[\"" + itemType + "-color\"]";
        String fields = "[\"name\",\"count\"]";
        Call<BaseResponse<MetaConfig>> call = api.getMetaConfig(key, fields);
        call.enqueue(new BaseCallback<MetaConfig>() {

            @Override
            protected void onSuccess(MetaConfig metaConfig) {
                    // A null callback also lands in the failure branch, which then only logs.
                    if (metaConfig.getColorSuggestions(itemType) != null && callback != null)
                        callback.onSuccess(metaConfig.getColorSuggestions(itemType));
                    else
                        this.onFailure("Failed to parse colors");
            }

            @Override
            protected void onFailure(String errorMessage) {
                Debug.error(errorMessage);
                if (callback != null) callback.onError(errorMessage);
            }
        });
    }

    public void fetchLocationSuggestions(final Context context, final GenericCallback<MetaConfig.LocationConfig> callback) {
        Api api = RetrofitClient.getRetrofitInstance(context).create(Api.class);
        // Requests the loc1 and loc2 entries with no field filter.
        Call<BaseResponse<MetaConfig>> call = api.getMetaConfig("[\"loc1\",\"loc2\"]", null);
        call.enqueue(new BaseCallback<MetaConfig>() {

            @Override
            protected void onSuccess(MetaConfig metaConfig) {
                MetaConfig.LocationConfig location = metaConfig.getLocationConfig();
                // As with colors, a missing location config and a null callback both take the
                // failure path.
                if (location == null || callback == null)
                    this.onFailure("Failed to parse location config");
                else
                    callback.onSuccess(location);
            }

            @Override
            protected void onFailure(String errorMessage) {
                Debug.error(errorMessage);
                if (callback != null) callback.onError(errorMessage);
            }
        });
    }

    /**
     * Blocking full sync of item types 1 through 4 with status -1, category "all" and, when given,
     * one sport id. On status 200 each returned item is written to the database and the image
     * names of new items, or of items whose image date moved forward, are gathered in
     * newImageFiles. Any other status is logged and the response returned unchanged.
     */
    public static HttpResponse downloadAllItems(Context context, DOA db, String sportId) {
        Debug.Log(context, 0, "--downloadItems--");

        JSONArray typesArray = new JSONArray();
        typesArray.put(1);
        typesArray.put(2);
        typesArray.put(3);
        typesArray.put(4);

        JSONArray sportIdArray = new JSONArray();
        // With a null sport id, the "sportIds" field is left out entirely rather than sent empty.
        if (sportId != null)
            sportIdArray.put(sportId);

        JSONObject data = new JSONObject();
        try {
            data.put("status", -1);
            data.put("categoryId", "all");
            data.put("types", typesArray);
            if (sportIdArray.length() > 0)
                data.put("sportIds", sportIdArray);
        } catch (JSONException ex) {
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/item");
        request.setMethod(0);
        request.setAction("search");
        request.setRequestData(data);
        request.setCacheable(false);
        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == 200) {
            JSONObject responseData = response.getServerResponse();
            if (responseData == null) {
                // 604 marks a 200 response with no readable body; it is also set below when the
                // items array is missing or not an array.
                response.setStatus(604);
                return response;
            }

            try {
                List<String> newImageFiles = new ArrayList<>();
                JSONArray items = responseData.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A parse error in one item is logged and skips only that item; the rest of
                    // the list is still processed.
                    try {
                        JSONObject jsonItem = items.optJSONObject(i);
                        if (jsonItem != null) {
                            // Items are matched on "_cloudId"; optString yields an empty string
                            // when that field is absent.
                            Item existingItem = db.getItemById(jsonItem.optString("_cloudId"));
                            // A new item always queues its image name when it has one.
                            if (existingItem == null) {
                                Item item = new Item(jsonItem);
                                String imageName = item.getImageName(null);
                                if (imageName != null)
                                    newImageFiles.add(imageName);
                                db.createItem(item);
                            } else {
                                // An existing item is replaced by a fresh Item built from the
                                // JSON, not merged. Its image is queued only when the server date
                                // is later: stored 1000 and server 1500 queues it, equal dates do
                                // not.
                                long imageDate = existingItem.getImageDate();
                                Item item = new Item(jsonItem);
                                if (item.getImageDate() > imageDate) {
                                    String imageName = item.getImageName(null);
                                    if (imageName != null)
                                        newImageFiles.add(imageName);
                                }
                                db.updateItem(item);
                            }
                        }
                    } catch (JSONException ex) {
                        Debug.Log(context, 4, "Item JSON parse error", ex);
                    }
                }

            } catch (JSONException ex) {
                Debug.Log(context, 4, "Items JSON parse error", ex);
                response.setStatus(604);
            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }

        return response;
    }
}
