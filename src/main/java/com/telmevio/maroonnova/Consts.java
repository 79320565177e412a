/*
 * Gathers constants shared across the app: the backend host lookup, an activity request code,
 * string key names for scan, offline-mode, account, sport and sync state, and cache lifetimes for
 * synced data.
 */
package com.telmevio.maroonnova;

import android.content.Context;

public class Consts {
	private static final String hostAddress = "https://backend.example";
	private static final String hostAddressDebug = "https://dev.backend.example";

	/**
	 * Returns the system property "maroonnova.host" when set, else hostAddress; the context
	 * argument does not change the result.
	 */
	public static String hostAddress(Context context) {
		return System.getProperty("maroonnova.host", hostAddress);
	}

	/**
	 * Request code for the barcode capture screen; an activity must not reuse it for another
	 * request it handles.
	 */
	public static final int RC_BARCODE_CAPTURE = 19846;
	public static final String scanLastTech = "scanLastTech";
	public static final String scanCameraTechAllowed = "scanCameraTechAllowed";
	public static final String scanNfcTechAllowed = "scanNfcTechAllowed";

	/**
	 * Main reads offlineModeEnabledAllowed as a boolean from the saved preferences, with false as
	 * the default, to decide whether reserved ids are downloaded.
	 */
	public static final String offlineModeEnabled = "offlineModeEnabled";
	public static final String offlineModeEnabledAllowed = "offlineModeEnabledAllowed";
	public static final String pendingHttpRequest = "pendingHttpRequest";
	public static final String pendingHttpRequestsIndex = "pendingHttpRequestsIndex";

	public static final String prefAccountConfig = "accountConfig";

	//data stored by account info
	public static final String auAuth = "auAuth";
	public static final String auToken = "auToken";
	public static final String auAccountId = "auAccountId";
	public static final String auAccountName = "auAccountName";

	public static final String auUserId = "auUserId";
	public static final String auSiloId = "auSiloId";
	/**
	 * Unlike its neighbours, auSiloIdDefault holds a value rather than a key name.
	 */
	public static final String auSiloIdDefault = "none";
	public static final String auFirstName = "auFirstName";
	public static final String auLastName = "auLastName";
	public static final String auImageName = "auImageName";
	public static final String auEncodedId = "auEncodedId";
	public static final String auUsername = "auUsername";

	public static final String prefCurrentSport = "currentSport";
	public static final String helmetDataLastSync = "helmetDataLastSync";
	/**
	 * Each cache age is seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000. The L
	 * suffix makes the whole product long arithmetic. Each ...LastSync key is listed directly
	 * above the ...CacheAge of the same data set.
	 */
	public static final long helmetDataCacheAge = 7L * 24 * 60 * 60 * 1000;
	public static final String manufactureDataLastSync = "manufactureDataLastSync";
	public static final long manufactureDataCacheAge = 7L * 24 * 60 * 60 * 1000;
	public static final String shoulderPadDataLastSync = "shoulderPadDataLastSync";
	public static final long shoulderPadDataCacheAge = 7L * 24 * 60 * 60 * 1000;

	public static final String accountList = "accountList";
	public static final String userList = "userList";
	public static final String manufactureData = "manufactureData";


}
