/*
 * Downloads static JSON data files from the host. The manufacture list is stored whole in the
 * shared preferences, and helmet and shoulder-pad data are fetched in two stages. For each
 * equipment type, a manifest array of manufacturers is read first, then one detail file per
 * manufacturer id is requested in turn and saved through DOA as a SpecialItemConfig tagged with
 * its type. The public methods return the response of the first request, and detail failures are
 * only logged.
 */
package com.telmevio.maroonnova.operations;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.SpecialItemConfig;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class DataOperations {
    public static HttpResponse downloadManufactureData(Context context) {
        Debug.Log(context, 0, "--downloadManufactureData--");

        String requestUrl = Consts.hostAddress(context) + "/data/manufactures/all.json";
        HttpResponse response = NetworkRequest.makeBasicRequest(context, requestUrl);

        if (response.getStatus() == 200) {
            try {
                // Parsing the body before storing it means only a valid JSON object is saved; an
                // invalid body is logged and the stored value is kept.
                JSONObject jObj = new JSONObject(response.getBody());

                SharedPreferences sPref = Util.getSavePref(context);
                sPref.edit().putString("manufactureData", jObj.toString()).apply();
            } catch (JSONException e) {
                Debug.Log(context, 4, "Unable to parse manufacture data.", e);
            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }

        return response;
    }

    public static HttpResponse downloadHelmetData(Context context, DOA doa) {
        Debug.Log(context, 0, "--downloadHelmetData--");

        String requestUrl = Consts.hostAddress(context) + "/data/helmet/manufactures.json";
        HttpResponse response = NetworkRequest.makeBasicRequest(context, requestUrl);

        if (response.getStatus() == 200) {
            try {
                JSONArray jArray = new JSONArray(response.getBody());
                for (int i = 0; i < jArray.length(); i++) {
                    // optJSONObject returns null for entries that are not objects, so those are
                    // skipped instead of ending the loop.
                    JSONObject jObj = jArray.optJSONObject(i);
                    if (jObj != null) {
                        String manufactureId = jObj.optString("id");
                        // replace removes every "#", not just the leading one, so "#ab#1" becomes
                        // "ab1"; ids without a leading "#" are used as they are.
                        if (manufactureId.startsWith("#")) {
                            manufactureId = manufactureId.replace("#", "");
                        }
                        // Detail files are fetched one after another, one request per
                        // manufacturer, and their outcome does not change the response returned.
                        downloadHelmetDetailedData(context, doa, manufactureId);
                    }
                }
            } catch (JSONException e) {
                Debug.Log(context, 4, "Unable to parse helmet data.", e);
            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }

        return response;
    }

    /**
     * Fetches the helmet detail file for one manufacturer and stores it as a helmet
     * SpecialItemConfig; nothing is returned, so errors surface only in the log.
     */
    private static void downloadHelmetDetailedData(Context context, DOA doa,
                                                   String manufactureId) {
        Debug.Log(context, 0, "--downloadHelmetDetailedData--");

        String requestUrl = Consts.hostAddress(context) + "/data/helmet/" + manufactureId + ".json";
        HttpResponse response = NetworkRequest.makeBasicRequest(context, requestUrl);

        if (response.getStatus() == 200) {
            try {
                JSONObject jObj = new JSONObject(response.getBody());

                SpecialItemConfig config = new SpecialItemConfig(jObj);
                // The type is set after construction, so the same SpecialItemConfig model serves
                // both helmets and shoulder pads, told apart by "helmet" or "shldrpad".
                config.setType("helmet");

                // No table is reset before storing, unlike the table downloads in
                // ConfigOperations.
                doa.createSpecialItemConfig(config);
            } catch (JSONException e) {
                Debug.Log(context, 4, "Unable to parse helmet data.", e);
            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }
    }

    public static HttpResponse downloadShoulderPadData(Context context, DOA doa) {
        Debug.Log(context, 0, "--downloadShoulderPadData--");

        String requestUrl = Consts.hostAddress(context) + "/data/shoulder-pad/manufactures.json";
        HttpResponse response = NetworkRequest.makeBasicRequest(context, requestUrl);

        if (response.getStatus() == 200) {
            try {
                JSONArray jArray = new JSONArray(response.getBody());
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.optJSONObject(i);
                    if (jObj != null) {
                        String manufactureId = jObj.optString("id");
                        if (manufactureId.startsWith("#")) {
                            manufactureId = manufactureId.replace("#", "");
                        }
                        // Follows the same two-stage flow as helmets, against the shoulder-pad
                        // paths.
                        downloadShoulderPadDetailedData(context, doa, manufactureId);
                    }
                }
            } catch (JSONException e) {
                Debug.Log(context, 4, "Unable to parse shoulder pad data.", e);
            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }

        return response;
    }

    private static void downloadShoulderPadDetailedData(Context context, DOA doa,
                                                        String manufactureId) {
        Debug.Log(context, 0, "--downloadShoulderPadDetailedData--");

        String requestUrl = Consts.hostAddress(context) + "/data/shoulder-pad/" + manufactureId + ".json";
        HttpResponse response = NetworkRequest.makeBasicRequest(context, requestUrl);

        if (response.getStatus() == 200) {
            try {
                JSONObject jObj = new JSONObject(response.getBody());

                SpecialItemConfig config = new SpecialItemConfig(jObj);
                // Stored with type "shldrpad", which is the value that separates these rows from
                // helmet configs.
                config.setType("shldrpad");

                doa.createSpecialItemConfig(config);
            } catch (JSONException e) {
                Debug.Log(context, 4, "Unable to parse shoulder pad data.", e);
            }
        } else {
            Debug.Log(context, 4, "Request error: " + response.getErrorMessage());
        }
    }
}
