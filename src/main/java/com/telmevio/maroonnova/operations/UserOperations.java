/*
 * Fetches user records from the server and stores them in the local database, inserting users it
 * has not seen and updating the rest by cloud id. The two static download methods block while they
 * build a JSON request, send it through NetworkRequest and, on HTTP 200 with a parsed body, pass
 * that body to the JSON form of cacheUsers. fetchUser instead runs asynchronously through
 * Retrofit, caches the returned list on a background thread and then hands the first user to the
 * callback on the UI thread.
 */
package com.telmevio.maroonnova.operations;

import android.content.Context;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.Api;
import com.telmevio.maroonnova.network.BaseCallback;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.network.RetrofitClient;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ThreadUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOperations {
    /**
     * Returns the response in every case so the caller can check its status; the database changes
     * only on a 200 whose body parsed.
     */
    public static HttpResponse downloadAllUsers(Context context, DOA db, String sportId) {
        Debug.Log(context, 0, "--downloadUsers--");

        JSONObject requestData  = new JSONObject();
        try {
            requestData.put("status", -1);
            requestData.put("type", -1);
            // The sportId key is left out completely when it is null, not sent as a JSON null.
            if (sportId != null)
                requestData.put("sportId", sportId);
        } catch (JSONException e) {
            // If building the JSON fails, the request is still sent with whatever keys were added
            // before the exception.
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/user");
        request.setMethod(0);
        request.setAction("search");
        request.setRequestData(requestData);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject server_response = response.getServerResponse();
            if(server_response == null) {
                // A 200 with no parsed body is reported as status 604, so callers that test for
                // 200 treat it as a failure, and nothing is cached.
                response.setStatus(604);
                return response;
            }
            cacheUsers(context, db, server_response);
        }
        else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }
        return response;
    }

    /**
     * Works like downloadAllUsers but uses the "get" action and wraps the single id in a
     * one-element "userIds" array.
     */
    public static HttpResponse downloadUser(Context context, DOA db, String userId) {
        Debug.Log(context, 0, "--downloadUser--");

        JSONObject requestData  = new JSONObject();
        try {
            JSONArray userList = new JSONArray();
            userList.put(userId);
            requestData.put("userIds", userList);
        } catch (JSONException e) {
            Debug.Log(context, 4, "Unable to create request.");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(Consts.hostAddress(context) + "/api/user");
        request.setMethod(0);
        request.setAction("get");
        request.setRequestData(requestData);
        request.setCacheable(false);

        HttpResponse response = NetworkRequest.makeRequest(context, request);

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            JSONObject server_response = response.getServerResponse();
            if(server_response == null) {
                response.setStatus(604);
                return response;
            }
            cacheUsers(context, db, server_response);
        }
        else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }
        return response;
    }

    /**
     * Unlike the download methods this is an instance method and does not block; the result
     * arrives only through the callback, which may be null.
     */
    public void fetchUser(Context context, DOA db, String userId, GenericCallback<User> callback) {
        Api api = RetrofitClient.getRetrofitInstance(context).create(Api.class);
        JSONArray userList = new JSONArray();
        userList.put(userId);
        api.getUsers(userList).enqueue(new BaseCallback<User.UserResponse>() {
            @Override
            protected void onSuccess(User.UserResponse response) {
                // A missing or empty list goes down the failure path, so the callback gets onError
                // and get(0) below cannot throw.
                if(response.users == null || response.users.isEmpty()) {
                    onFailure("Failed to parse users");
                    return;
                }

                // Database writes stay off the main thread, and the UI-thread callback is posted
                // only after every user has been cached.
                ThreadUtil.execute(() -> {
                    UserOperations.cacheUsers(db, response.users);
                    if(callback != null) {
                        ThreadUtil.runOnUiThread(() -> callback.onSuccess(response.users.get(0)));
                    }
                });
            }

            @Override
            protected void onFailure(String message) {
                Debug.error(message);
                if(callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    /**
     * Performs an upsert keyed on getCloudId; because the catch wraps the whole loop, an exception
     * on one user skips all users after it.
     */
    private static void cacheUsers(DOA db, List<User> users) {
        try {
            for(User user : users) {
                if(db.getUserById(user.getCloudId()) == null) {
                    db.createUser(user);
                }
                else {
                    db.updateUser(user);
                }
            }
        }
        catch (Exception e) {
            Debug.error("Error while caching users");
        }
    }

    //DO NOT RUN ON UI THREAD
    private static void cacheUsers(Context context, DOA db, JSONObject response) {
        // Reads the "users" array and performs an upsert for each entry, looking it up by the
        // "_cloudId" field of the raw JSON.
        try {
            List<String> images = new ArrayList<>();
            JSONArray usersArray = response.getJSONArray("users");
            for(int i = 0; i < usersArray.length(); i++) {
                JSONObject jsonUser = null;
                try {
                    jsonUser = usersArray.optJSONObject(i);
                    if(jsonUser == null) {
                        // Entries that are not JSON objects are skipped rather than ending the
                        // loop.
                        continue;
                    }

                    User cachedUser;
                    if((cachedUser = db.getUserById(jsonUser.optString("_cloudId"))) == null) {
                        User user = new User(jsonUser);
                        String imageName = user.getImageName();
                        if(imageName != null) {
                            images.add(imageName);
                        }
                        db.createUser(user);
                    }
                    else {
                        long cachedUserImageDate = cachedUser.getImageDate();
                        User user = new User(jsonUser);
                        String imageName;
                        // An existing user's image is queued only when its image date is newer.
                        // For example, a cached date of 100 and an incoming 150 queue it, while an
                        // incoming 100 does not. The row is updated either way.
                        if(user.getImageDate() > cachedUserImageDate
                                && (imageName = user.getImageName()) != null) {
                            images.add(imageName);
                        }
                        db.updateUser(user);
                    }
                }
                catch (JSONException e) {
                    Debug.Log(context, 4, "User JSON parse error", e);
                    // A parse error affects only this entry, and the loop moves on to the next
                    // user.
                    continue;
                }
            }
        } catch (JSONException e) {
            // If "users" is missing or is not an array, the method returns without touching the
            // database.
            return;
        }
    }
}
