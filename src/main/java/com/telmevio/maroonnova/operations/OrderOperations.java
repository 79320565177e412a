/*
 * Synchronizes orders with the server through blocking NetworkRequest calls and the local DOA
 * database. downloadAllOrders searches for the orders of one sport or of every stored sport and
 * upserts each result, merging server data into orders already stored. receiveItems posts a
 * receive transfer for a set of items on an order, optionally as a dry run, and on a real run
 * writes back the order the server returns. Both return only after the network call completes.
 */
package com.telmevio.maroonnova.operations;

import android.content.Context;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.utils.Debug;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOperations {

    /**
     * Returns the raw HTTP response, with a 200 that has no readable body turned into 604. Unlike
     * the item download, a missing orders array is ignored and leaves the status at 200.
     */
    public static HttpResponse downloadAllOrders(Context context, DOA db, String sportId) {
        Debug.Log(context, 0, "--downloadOrders--");

        JSONArray sportIdArray = new JSONArray();
        // With no sport id, every locally stored sport is requested. If there are none, an empty
        // sportIds array is sent.
        if (sportId == null) {
            List<Sport> sports = db.getAllSports();
            for (Sport sport : sports) {
                sportIdArray.put(sport.getCloudId());
            }
        } else
            sportIdArray.put(sportId);

        JSONObject data = new JSONObject();
        try {
            data.put("sportIds", sportIdArray);
        } catch (JSONException ex) {
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/order");
        request.setMethod(0);
        request.setAction("search");
        request.setRequestData(data);
        request.setCacheable(false);
        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == 200) {
            JSONObject responseData = response.getServerResponse();
            if (responseData == null) {
                response.setStatus(604);
                return response;
            }

            try {
                JSONArray orders = responseData.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    try {
                        JSONObject jsonOrder = orders.optJSONObject(i);
                        if (jsonOrder != null) {
                            // Orders are matched on "_cloudId". A new order is built from the
                            // JSON, while for an existing one the JSON is merged into the stored
                            // object, so the stored copy is the base rather than being replaced.
                            Order existingOrder = db.getOrderById(jsonOrder.optString("_cloudId"));
                            if (existingOrder == null) {
                                Order order = new Order(jsonOrder);
                                db.createOrder(order);
                            } else {
                                existingOrder.mergeJson(jsonOrder);
                                db.updateOrder(existingOrder);
                            }
                        }
                    } catch (JSONException ex) {
                        Debug.Log(context, 4, "Order JSON parse error", ex);
                    }
                }
            } catch (JSONException ex) {

            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }

        return response;
    }

    /**
     * Opens its own DOA on the given context and sends isTest as dryRun; the server's order is
     * written locally only when isTest is false. Returns true when the status is 200 and the body
     * holds an "order" object, even for a dry run with nothing written; any other status, a
     * missing body or a parse error returns false.
     */
    public static boolean receiveItems(Context context, String sportId, String orderId, JSONArray itemsArray, boolean isTest) {
        DOA db = new DOA(context);
        db.open();

        JSONObject data = new JSONObject();
        try {
            data.put("sportId", sportId);
            data.put("orderId", orderId);
            data.put("items", itemsArray);
            data.put("dryRun", isTest);
        } catch (JSONException ex) {
            Debug.Log(context, 4, "Unable to create request data.", ex);
        }

        HttpResponse response = NetworkRequest.makeRequest(context, Consts.hostAddress(context) + "/api/transfer", 1,
                "receive", data);

        Debug.Log(context, 0, response.toString());

        if (response.getStatus() == 200) {
            JSONObject jsonResult = response.getServerResponse();
            if (jsonResult != null) {
                try {

                    // getJSONObject throws when "order" is missing, which lands in the catch below
                    // and yields false.
                    JSONObject jsonOrder = jsonResult.getJSONObject("order");
                    Debug.Log(context, 0, "Refreshing order: " + jsonOrder.toString());
                    if (!isTest) {
                        // Same upsert rule as downloadAllOrders: create when unknown, otherwise
                        // merge into the stored order and update.
                        Order existingOrder = db.getOrderById(jsonOrder.optString("_cloudId"));
                        if (existingOrder == null) {
                            Order order = new Order(jsonOrder);
                            db.createOrder(order);
                        } else {
                            existingOrder.mergeJson(jsonOrder);
                            db.updateOrder(existingOrder);
                        }
                    }
                    return true;
                } catch (JSONException ex) {
                    Debug.Log(context, 4, "Unable to parse results.", ex);
                }

            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }

        return false;
    }
}
