/*
 * Declares the Retrofit endpoints, each a GET whose JSON reply is unwrapped into a BaseResponse
 * carrying the typed payload. Every call sends an AT-Action header, and the user and item lookups
 * also send an AT-Request-Id header.
 */
package com.telmevio.maroonnova.network;

import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.MetaConfig;
import com.telmevio.maroonnova.model.Note;
import com.telmevio.maroonnova.model.User;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * Api requests
 */

public interface Api {

    String HEADER_ACTION = "AT-Action: ";
    String HEADER_REQUEST_ID = "AT-Request-Id: ";

    String HEADER_ACTION_GET = HEADER_ACTION + "get";
    String HEADER_ACTION_SEARCH = HEADER_ACTION + "search";

    @Headers({HEADER_ACTION_SEARCH})
    @GET("/api/note")
    Call<BaseResponse<Note.NotesResponseModel>> getNotes();

    @Headers({HEADER_ACTION_GET, HEADER_REQUEST_ID + "load_user"})
    @GET("/api/user")
    Call<BaseResponse<User.UserResponse>> getUsers(@Query("userIds") JSONArray ids);

    @Headers({HEADER_ACTION_GET, HEADER_REQUEST_ID + "load_item"})
    @GET("/api/item")
    Call<BaseResponse<Item.ItemResponse>> getItems(@Query("itemIds") JSONArray ids);

    @Headers({HEADER_ACTION_GET})
    @GET("/api/meta_config")
    Call<BaseResponse<MetaConfig>> getMetaConfig(@Query("types") String types, @Query("fields") String fields);
}
