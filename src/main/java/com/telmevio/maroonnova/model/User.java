/*
 * Holds one user record (type, status, names, groups, sports, size charts, three inventory lists,
 * meta, permissions, config and audit stamps) in two shapes. Gson fills the typed V2 fields
 * through their @SerializedName keys, while mergeJson and the setters fill org.json fields under
 * the same key names. Getters bridge the two by converting a V2 value to JSON when the JSON field
 * is empty, and toJSON builds the outgoing object from those getters, so both sources serialize
 * alike. mergeJson applies a partial update in which absent keys leave state untouched and size
 * charts are merged by chart id.
 */
package com.telmevio.maroonnova.model;

import com.telmevio.maroonnova.utils.Debug;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * Type codes kept in type and turned into labels by getTypeName; mergeJson only accepts a type
	 * above 0, so 0 reads as unset and falls to "Unknown".
	 */
	public static final int TYPE_PLAYER = 1;
	public static final int TYPE_STAFF = 2;
	public static final int TYPE_COACH = 3;
	public static final int TYPE_DONOR = 4;
	public static final int TYPE_OTHER = 5;
	public static final int TYPE_NINJA = 9;

	/**
	 * Status codes; mergeJson accepts any status of 0 or more, not only these two values.
	 */
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_INACTIVE = 2;

	public static final String DB_ID = "dbId";
	public static final String CLOUD_ID = "_cloudId";

    /**
     * Keys shared by mergeJson and toJSON; renaming one changes the wire format in both directions
     * at once.
     */
    public static final String propUsername = "username";
    public static final String propPassword = "password";
    public static final String propBarcode = "barcode";
    public static final String propEmail = "email";
    public static final String propGroups = "groups";
    public static final String propSports = "sports";
    public static final String propImageName = "imageName";
    public static final String propImageDate = "imageDate";
    public static final String propFirstName = "firstName";
    public static final String propLastName = "lastName";
    public static final String propClassYear = "classYear";
    public static final String propJerseyNum = "jerseyNum";
    public static final String propSizeChart = "sizeChart";
    public static final String propInvIndex = "invIndex";
    private static final String propInvPrimary = "invPrimary";
    private static final String propInvStaged = "invStaged";
    private static final String propInvLost = "invLost";
    public static final String propMeta = "meta";
    public static final String propPermissions = "permissions";
    public static final String propAuth = "auth";
    public static final String propConfig = "config";
	public static final String propType = "type";
	public static final String propStatus = "status";
	public static final String propCreatedDate = "createdDate";
	public static final String propCreatedBy = "createdBy";
	public static final String propModifiedDate = "modifiedDate";
	public static final String propModifiedBy = "modifiedBy";

	/**
	 * Only setUpdated changes this flag; nothing in this class clears it, and toJSON does not
	 * write it.
	 */
	private boolean updated = false;

	/**
	 * Stays 0 unless a constructor or mergeJson supplies it; toJSON writes it on every call.
	 */
	private int dbId;

	@SerializedName("_cloudId")
	private String cloudId;

	private int type;
	private int status;
	private String username;
	private String barcode;
	private String email;
	private String[] groups;
	private String[] sports;
	private String imageName;
	private long imageDate;
	private String firstName;
	private String lastName;
	private String classYear;
	private String jerseyNum;

	/**
	 * Gson fills sizeChartV2, while mergeJson and setSizeChart fill jSizeChart; getSizeChart
	 * prefers jSizeChart and getSizeChartV2 prefers sizeChartV2.
	 */
	@SerializedName("sizeChart")
	private List<SizeChart> sizeChartV2;
	private JSONArray jSizeChart;
	// Inventory
	private int inventoryIndex;

	/**
	 * Gson fills each V2 inventory list; the matching array getter converts it once into the
	 * JSONArray field and returns that stored array on later calls.
	 */
	@SerializedName("invPrimary")
	private List<UserInventoryV2> currentInventoryV2;
	private JSONArray currentInventory;

	@SerializedName("invStaged")
	private List<UserInventoryV2> stagedInventoryV2;
	private JSONArray stagedInventory;

	@SerializedName("invLost")
	private List<UserInventoryV2> lostInventoryV2;
	private JSONArray lostInventory;

	/**
	 * setMeta fills both fields; getMeta returns metaV1 when present, and the convenience getters
	 * read metaV2.
	 */
	@SerializedName("meta")
	private MetaV2 metaV2;
	private JSONObject metaV1;
	private JSONObject permissions;
	private JSONObject config;

	private long createdDate;
	private String createdBy;

	private long modifiedDate;
	private String modifiedBy;

	public User() {
	}

	public User(int dbId) {
		this.dbId = dbId;
	}

	/**
	 * A null string throws here; malformed text throws from the JSONObject constructor before any
	 * field changes.
	 */
	public User(String jsonData) throws JSONException {
		if (jsonData == null) {
			throw new JSONException("Null user data");
		}
		mergeJson(new JSONObject(jsonData));
	}

	public User(JSONObject jo) throws JSONException {
		if (jo == null) {
			throw new JSONException("Null user data");
		}
		mergeJson(jo);
	}

	/**
	 * Only keys present in user overwrite state, and some need a value in range: type above 0,
	 * status and dates from 0 up, imageDate above 0. A null argument is a no-op.
	 */
	public void mergeJson(JSONObject user) throws JSONException {
		if (user == null) {
			return;
		}

		// Passing the current value as the default keeps dbId and cloudId when the key is absent.
		dbId = user.optInt(DB_ID, dbId);
		cloudId = user.optString(CLOUD_ID, cloudId);

		// With a default of 0 and a test of above 0, a missing, zero or negative type never
		// replaces the current one.
		int type = user.optInt(propType, 0);
		if (type > 0) {
			setType(type);
		}

		// The default is -1 so that a status of 0 still counts as present.
		int status = user.optInt(propStatus, -1);
		if (status > -1) {
			setStatus(status);
		}

		String username = user.optString(propUsername, null);
		if (username != null) {
			setUsername(username);
		}

		String barcode = user.optString(propBarcode, null);
		if (barcode != null) {
			setBarcode(barcode);
		}

		String email = user.optString(propEmail, null);
		if (email != null) {
			setEmail(email);
		}

		// Groups and sports are replaced wholesale, not merged; an empty incoming array leaves a
		// zero-length array.
		JSONArray groups = user.optJSONArray(propGroups);
		if (groups != null) {
			setGroupsArray(groups);
		}

		JSONArray sports = user.optJSONArray(propSports);
		if (sports != null) {
			setSportsArray(sports);
		}

		String imageName = user.optString(propImageName, null);
		if (imageName != null) {
			setImageName(imageName);
		}

		// An imageDate of 0 or less is treated as absent.
		long imageDate = user.optLong(propImageDate, 0);
		if (imageDate > 0) {
			setImageDate(imageDate);
		}

		String firstName = user.optString(propFirstName, null);
		if (firstName != null) {
			setFirstName(firstName);
		}

		String lastName = user.optString(propLastName, null);
		if (lastName != null) {
			setLastName(lastName);
		}

		String classYear = user.optString(propClassYear, null);
		if (classYear != null) {
			setClassYear(classYear);
		}

		String jerseyNum = user.optString(propJerseyNum, null);
		if (jerseyNum != null) {
			setJerseyNum(jerseyNum);
		}

		// Size charts merge by chart id. Existing [A(id1), B(id2)] with incoming [B'(id2), C(id3)]
		// gives [A, B', C]. An empty incoming array changes nothing.
		JSONArray sizeChart = user.optJSONArray(propSizeChart);
		if (sizeChart != null && sizeChart.length() > 0) {
			// When only sizeChartV2 is set, this is a fresh array converted from it; setSizeChart
			// at the end stores the merged result in jSizeChart.
			JSONArray sizeChartMerge = getSizeChart();
			if (sizeChartMerge != null && sizeChartMerge.length() > 0) {
				// Search through list of current and existing size charts
				for (int m = 0; m < sizeChartMerge.length(); m++) {
					// Existing entries that fail to parse are skipped and kept in place unchanged.
					UserSizeChart mergedSizeChart;
					try {
						mergedSizeChart = new UserSizeChart(sizeChartMerge.getJSONObject(m));
					} catch (JSONException e) {
						continue;
					}

					// Search through the incoming list for a size chart with the same type
					for (int s = sizeChart.length() - 1; s >= 0; s--) {
						UserSizeChart incomingSizeChart;
						try {
							incomingSizeChart = new UserSizeChart(sizeChart.getJSONObject(s));
						} catch (JSONException e) {
							continue;
						}

						// If they match, replace the old chart with the new one
						if (mergedSizeChart.getChartId().equals(incomingSizeChart.getChartId())) {
							sizeChartMerge.put(m, incomingSizeChart.toJSON());
							// Blanking the matched incoming slot, which writes into the caller's
							// array, makes the append loop below skip it so the chart is not added
							// twice.
							sizeChart.put(s, null);
							break;
						}
					}
				}
			}
			// If there is no existing list, create a new one
			if (sizeChartMerge == null) {
				sizeChartMerge = new JSONArray();
			}

			// Add to the merged chart any new ones that are in the incoming
			for (int i = 0; i < sizeChart.length(); i++) {
				// getJSONObject throws for the blanked slots and for non-object entries, and the
				// catch drops them. In the example above only C reaches this put.
				try {
					sizeChartMerge.put(sizeChart.getJSONObject(i));
				}
				catch (JSONException e) {
					// do nothing
				}
			}

			// Save the final merged version
			setSizeChart(sizeChartMerge);
		}

		// Each inventory array replaces the stored one wholesale and takes precedence over any
		// Gson-filled V2 list in the getters.
		JSONArray currentInventory = user.optJSONArray(propInvPrimary);
		if (currentInventory != null) {
			setPrimaryInventoryArray(currentInventory);
		}

		JSONArray stagedInventory = user.optJSONArray(propInvStaged);
		if (stagedInventory != null) {
			setStagedArray(stagedInventory);
		}

		JSONArray lostInventory = user.optJSONArray(propInvLost);
		if (lostInventory != null) {
			setLostInventoryArray(lostInventory);
		}

		// setMeta keeps the raw object and also parses it into MetaV2.
		JSONObject meta = user.optJSONObject(propMeta);
		if (meta != null) {
			setMeta(meta);
		}

		JSONObject permissions = user.optJSONObject(propPermissions);
		if (permissions != null) {
			setPermissions(permissions);
		}

		JSONObject config = user.optJSONObject(propConfig);
		if (config != null) {
			setConfig(config);
		}

		String createdBy = user.optString(propCreatedBy, null);
		if (createdBy != null) {
			setCreatedBy(createdBy);
		}

		// The default is -1 so that a date of 0 is still stored; toJSON writes dates only when
		// above 0.
		long createdDate = user.optLong(propCreatedDate, -1);
		if (createdDate > -1) {
			setCreatedDate(createdDate);
		}

		String modifiedBy = user.optString(propModifiedBy, null);
		if (modifiedBy != null) {
			setModifiedBy(modifiedBy);
		}

		long modifiedDate = user.optLong(propModifiedDate, -1);
		if (modifiedDate > -1) {
			setModifiedDate(modifiedDate);
		}
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated() {
		this.updated = true;
	}

	// Check to make sure a minimum set of information exists
	public boolean isValid() {
		// The concatenation only tests for emptiness: the user is valid when any of first name,
		// last name or image name is non-empty. All null or all "" gives false.
		String name = "";
		if (firstName != null) {
			name += firstName;
		}
		if (lastName != null) {
			name += lastName;
		}
		if (imageName != null) {
			name += imageName;
		}
		if (name.isEmpty()) {
			return false;
		}
		return true;
	}

	public int getDbId() {
		return dbId;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Maps the code through the TYPE_ constants, for example 9 gives "Ninja" and 0 or 7 gives
	 * "Unknown".
	 */
	public String getTypeName() {
		switch (getType()) {
			case TYPE_PLAYER:
				return "Player";
			case TYPE_STAFF:
				return "Staff";
			case TYPE_COACH:
				return "Coach";
			case TYPE_DONOR:
				return "Donor";
			case TYPE_OTHER:
				return "Other";
			case TYPE_NINJA:
				return "Ninja";
			default:
				return "Unknown";
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUsername() {
		// Several getters turn null into "", and toJSON relies on that for its isEmpty checks.
		return username == null ? "" : username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getBarcode() {
		return barcode == null ? "" : barcode;
	}

	public void setBarcode(String code) {
		this.barcode = code;
	}

	public String getEmail() {
		return email == null ? "" : email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String[] getGroups() {
		return groups;
	}

	/**
	 * Returns a new array on every call, empty when groups is null, so callers can add to it
	 * without touching the stored array.
	 */
	public JSONArray getGroupsJsonArray() {
		if (groups == null) {
			return new JSONArray();
		}

		JSONArray jarr = new JSONArray();

		for (int i=0; i<groups.length; i++) {
			jarr.put(groups[i]);
		}

		return jarr;
	}

	/**
	 * Joins with commas and no spaces, so ["a","b"] gives "a,b". It returns null, not "", when
	 * there are no groups; the one-element branch gives the same text the loop would.
	 */
	public String getGroupsString() {
		if (groups == null || groups.length == 0) {
			return null;
		}
		StringBuilder grpStr = new StringBuilder();
		if (groups.length > 1) {
			for (int g = 0; g < groups.length; g++) {
				if (g > 0) {
					grpStr.append(",");
				}
				grpStr.append(groups[g]);
			}
		}
		else {
			grpStr.append(groups[0]);
		}
		return grpStr.toString();
	}

	public void setGroups(String[] groups) {
		this.groups = groups;
	}

	public void setGroupsArray(JSONArray groups) {
		// groups must be non-null. optString returns the string form of each entry, and "" for an
		// entry it cannot read, so the length always matches the input.
		String[] grps = new String[groups.length()];
		for (int i = 0; i < groups.length(); i++) {
			grps[i] = groups.optString(i);
		}
		setGroups(grps);
	}

	public String[] getSports() {
		return sports;
	}

	/**
	 * Mirrors getGroupsJsonArray, giving an empty array when sports is null.
	 */
	public JSONArray getSportsJsonArray() {
		if (sports == null) {
			return new JSONArray();
		}

		JSONArray jarr = new JSONArray();

		for (int i=0; i<sports.length; i++) {
			jarr.put(sports[i]);
		}

		return jarr;
	}

	/**
	 * Same joining rules as getGroupsString, for example ["x","y","z"] gives "x,y,z".
	 */
	public String getSportsString() {
		if (sports == null || sports.length == 0) {
			return null;
		}
		StringBuilder sptStr = new StringBuilder();
		if (sports.length > 1) {
			for (int s = 0; s < sports.length; s++) {
				if (s > 0) {
					sptStr.append(",");
				}
				sptStr.append(sports[s]);
			}
		}
		else {
			sptStr.append(sports[0]);
		}
		return sptStr.toString();
	}

	public void setSports(String[] sports) {
		this.sports = sports;
	}

	public void setSportsArray(JSONArray sports) {
		String[] spts = new String[sports.length()];
		for (int i = 0; i < sports.length(); i++) {
			spts[i] = sports.optString(i);
		}
		setSports(spts);
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public long getImageDate() {
		return imageDate;
	}

	public void setImageDate(long imageDate) {
		this.imageDate = imageDate;
	}

	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName == null ? "" : lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		return getFullName(null, null);
	}

	/**
	 * Uses the getters, so null names arrive here as "".
	 */
	public String getFullName(String defaultValue, String options) {
		return formatFullName(getFirstName(), getLastName(), defaultValue, options);
	}

	public static String formatFullName(String first, String last) {
		return formatFullName(first, last, null, null);
	}

	/**
	 * With first "John" and last "Smith", "firstIni" gives "J. Smith", "lastFirst" gives "Smith,
	 * John", and any other option gives "John Smith". With only last "Smith", "lastFirst" gives
	 * "Smith" with no comma.
	 */
	public static String formatFullName(String first, String last, String defaultValue, String options) {
		String fullName = "";

		if (first == null) {
			first = "";
		}
		if (last == null) {
			last = "";
		}
		if (defaultValue == null) {
			defaultValue = "";
		}
		if (options == null) {
			options = "";
		}

		// Options are compared exactly, case included; an unrecognized option falls to the
		// first-then-last branch.
		if (options.equals("firstIni")) {
			if (first.length() > 0) {
				fullName += first.substring(0, 1) + ".";
			}
			if (last.length() > 0) {
				if (fullName.length() > 0) {
					fullName += " ";
				}
				fullName += last;
			}
		}
		else if (options.equals("lastFirst")) {
			if (last.length() > 0) {
				fullName += last;
			}
			if (first.length() > 0) {
				if (fullName.length() > 0) {
					fullName += ", ";
				}
				fullName += first;
			}
		}
		else {
			if (first.length() > 0) {
				fullName += first;
			}
			if (last.length() > 0) {
				if (fullName.length() > 0) {
					fullName += " ";
				}
				fullName += last;
			}
		}

		// The default value is used only when both names are empty; a null default becomes "".
		if (fullName.length() == 0) {
			fullName = defaultValue;
		}

		return fullName;
	}

	public String getClassYear() {
		// Falls back to "n" when unset, so toJSON always writes a classYear key.
		return classYear == null ? "n" : classYear;
	}

	public void setClassYear(String classYear) {
		this.classYear = classYear;
	}

	public String getJerseyNum() {
		return jerseyNum == null ? "" : jerseyNum;
	}

	public void setJerseyNum(String jerseyNum) {
		this.jerseyNum = jerseyNum;
	}

	/**
	 * The array converted from sizeChartV2 is not stored, so each call builds a new one; edits to
	 * it last only if passed back through setSizeChart. If conversion fails the error is logged
	 * and jSizeChart, which is null here, is returned.
	 */
	public JSONArray getSizeChart() {
		if (jSizeChart == null && sizeChartV2 != null) {
			Gson gson = new Gson();
			try {
				return new JSONArray(gson.toJson(sizeChartV2));
			} catch (JSONException e) {
				Debug.error("Failed to parse size chart");
				e.printStackTrace();
			}
		}
		return jSizeChart;
	}

	/**
	 * Gson's list wins when set; otherwise jSizeChart is decoded into a new list, and null is
	 * returned when neither exists.
	 */
	public List<SizeChart> getSizeChartV2() {
		if (sizeChartV2 != null) {
			return sizeChartV2;
		}

		if (jSizeChart != null) {
			Type sizeChartsType = new TypeToken<List<SizeChart>>() {}.getType();
			return new Gson().fromJson(jSizeChart.toString(), sizeChartsType);
		}

		return null;
	}

	public void setSizeChart(JSONArray sizeChart) {
		this.jSizeChart = sizeChart;
	}

	public int getInvIndex() {
		return inventoryIndex;
	}

	public void setInvIndex(int index) {
		inventoryIndex = index;
	}

	/**
	 * The conversion result is cached in currentInventory, so later changes to currentInventoryV2
	 * are not seen here. On failure the error is logged and null is returned.
	 */
	public JSONArray getPrimaryInventoryArray() {
		if (currentInventory == null && currentInventoryV2 != null) {
			Gson gson = new Gson();
			try {
				currentInventory = new JSONArray(gson.toJson(currentInventoryV2));
			} catch (JSONException e) {
				Debug.error("Failed to parse primary inventory", e);
			}
		}
		return currentInventory;
	}

	public void setPrimaryInventoryArray(JSONArray inventory) {
		this.currentInventory = inventory;
	}

	/**
	 * Always returns a new list, empty when there is no inventory; entries that fail to convert
	 * are logged and left out.
	 */
	public List<UserInventory> getPrimaryInventoryList() {
		JSONArray currentInv = getPrimaryInventoryArray();
		List<UserInventory> inventory = new ArrayList<>();
		if (currentInv != null) {
			for (int i = 0; i < currentInv.length(); i++) {
				try {
					inventory.add(new UserInventory(currentInv.optJSONObject(i)));
				} catch (JSONException e) {
					Debug.Log(null, 3, "Unable to convert user inventory from JSON.", e);
				}
			}
		}
		return inventory;
	}

	/**
	 * inventory must be non-null; the array is rebuilt from each item's toJSON and replaces any
	 * cached or Gson-derived value.
	 */
	public void setPrimaryInventoryList(List<UserInventory> inventory) {
		JSONArray jInventory = new JSONArray();
		for (UserInventory item : inventory) {
			jInventory.put(item.toJSON());
		}
		setPrimaryInventoryArray(jInventory);
	}

	/**
	 * Caches the converted staged list the same way as getPrimaryInventoryArray.
	 */
	public JSONArray getStagedArray() {
		if (stagedInventory == null && stagedInventoryV2 != null) {
			Gson gson = new Gson();
			try {
				stagedInventory = new JSONArray(gson.toJson(stagedInventoryV2));
			} catch (JSONException e) {
				Debug.error("Failed to parse staged inventory", e);
			}
		}
		return stagedInventory;
	}

	public void setStagedArray(JSONArray staged) {
		this.stagedInventory = staged;
	}

	/**
	 * Same rules as getPrimaryInventoryList, applied to the staged array.
	 */
	public List<UserInventory> getStagedList() {
		List<UserInventory> inventory = new ArrayList<>();
		JSONArray stagedInv = getStagedArray();
		if (stagedInv != null) {
			for (int i = 0; i < stagedInv.length(); i++) {
				try {
					inventory.add(new UserInventory(stagedInv.optJSONObject(i)));
				} catch (JSONException e) {
					Debug.Log(null, 3, "Unable to convert user staged from JSON.", e);
				}
			}
		}
		return inventory;
	}

	/**
	 * Caches the converted lost list the same way as getPrimaryInventoryArray.
	 */
	public JSONArray getLostInventoryArray() {
		if (lostInventory == null && lostInventoryV2 != null) {
			Gson gson = new Gson();
			try {
				lostInventory = new JSONArray(gson.toJson(lostInventoryV2));
			} catch (JSONException e) {
				Debug.error("Failed to parse lost inventory", e);
			}
		}
		return lostInventory;
	}

	public void setLostInventoryArray(JSONArray lost) {
		this.lostInventory = lost;
	}

	/**
	 * Same rules as getPrimaryInventoryList, applied to the lost array.
	 */
	public List<UserInventory> getLostList() {
		List<UserInventory> inventory = new ArrayList<>();
		JSONArray lostInv = getLostInventoryArray();
		if (lostInv != null) {
			for (int i = 0; i < lostInv.length(); i++) {
				try {
					inventory.add(new UserInventory(lostInv.optJSONObject(i)));
				} catch (JSONException e) {
					Debug.Log(null, 3, "Unable to convert user lost item from JSON.", e);
				}
			}
		}
		return inventory;
	}

	/**
	 * testMeta is returned only when neither metaV1 nor metaV2 is set. With only metaV2, a new
	 * object is converted on each call and null is returned if parsing fails.
	 */
	public JSONObject getMeta(JSONObject testMeta) {
		if (metaV1 == null && metaV2 == null) {
			return testMeta;
		}

		if (metaV1 == null) {
			Gson gson = new Gson();
			JSONObject parsedMeta = null;
			String json = gson.toJson(metaV2);
			try {
				parsedMeta = new JSONObject(json);
			} catch (JSONException e) {
				Debug.error("Failed to parse meta", e);
			}
			return parsedMeta;
		}

		return metaV1;
	}

	public MetaV2 getMetaV2() {
		// Returns a new empty MetaV2 when none is set, so the locker and address getters give ""
		// instead of failing. Changes made to that instance are not kept.
		return metaV2 == null ? new MetaV2() : metaV2;
	}

	/**
	 * meta must be non-null. Keeping the raw object lets getMeta return keys MetaV2 has no field
	 * for, while metaV2 gives typed access.
	 */
	public void setMeta(JSONObject meta) {
		this.metaV1 = meta;
		this.metaV2 = new Gson().fromJson(meta.toString(), MetaV2.class);
	}

	public String getLockerNumber() {
		return getMetaV2().getLockerNum();
	}

	public String getLockerCombo() {
		return getMetaV2().getLockerCombo();
	}

	public String getPosition() {
		return getMetaV2().getPosition();
	}

	public String getJobTitle() {
		return getMetaV2().getJobTitle();
	}

	public String getZip() {
		return getMetaV2().getZip();
	}

	public String getAddress1() {
		return getMetaV2().getAddress1();
	}

	public String getAddress2() {
		return getMetaV2().getAddress2();
	}

	public String getCity() {
		return getMetaV2().getCity();
	}

	public String getState() {
		return getMetaV2().getState();
	}

	public String getPhone() {
		return getMetaV2().getPhone();
	}

	public JSONObject getPermissions() {
		return permissions;
	}

	public void setPermissions(JSONObject permissions) {
		this.permissions = permissions;
	}

	public JSONObject getConfig() {
		return config;
	}

	public void setConfig(JSONObject config) {
		this.config = config;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public String getCreatedBy() {
		return createdBy == null ? "" : createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getModifiedBy() {
		return modifiedBy == null ? "" : modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	@Override
	public String toString() {
		try {
			return toJSON(false).toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * excludeInventory leaves out the three inventory arrays. Fields read through null-to-""
	 * getters are written only when non-empty.
	 */
	public JSONObject toJSON(boolean excludeInventory) throws JSONException {
		JSONObject user = new JSONObject();
		user.put(DB_ID, dbId);
		// org.json's put removes the key when given null, so a null cloudId leaves the key out.
		user.put(CLOUD_ID, cloudId);
		user.put(propStatus, getStatus());
		user.put(propType, getType());

		String username = getUsername();
		if (username != null && !username.isEmpty()) {
			user.put(propUsername, username);
		}

		// getBarcode never returns null, so barcode is always written, as "" when unset.
		String barcode = getBarcode();
		if (barcode != null) {
			user.put(propBarcode, barcode);
		}

		String email = getEmail();
		if (email != null && !email.isEmpty()) {
			user.put(propEmail, email);
		}

		JSONArray groups = getGroupsJsonArray();
		if (groups != null && groups.length() > 0) {
			user.put(propGroups, groups);
		}

		// Unlike groups, sports is always written, as an empty array when unset.
		user.put(propSports, getSportsJsonArray());

		String imageName = getImageName();
		if (imageName != null && !imageName.isEmpty()) {
			user.put(propImageName, imageName);
		}

		long imageDate = getImageDate();
		if (imageDate > 0) {
			user.put(propImageDate, imageDate);
		}

		String firstName = getFirstName();
		if (firstName != null && !firstName.isEmpty()) {
			user.put(propFirstName, firstName);
		}

		String lastName = getLastName();
		if (lastName != null && !lastName.isEmpty()) {
			user.put(propLastName, lastName);
		}

		String classYear = getClassYear();
		if (classYear != null && !classYear.isEmpty()) {
			user.put(propClassYear, classYear);
		}

		String jerseyNum = getJerseyNum();
		if (jerseyNum != null && !jerseyNum.isEmpty()) {
			user.put(propJerseyNum, jerseyNum);
		}

		JSONArray sizeChart = getSizeChart();
		if (sizeChart != null) {
			user.put(propSizeChart, sizeChart);
		}

		if (!excludeInventory) {
			JSONArray currentInventory = getPrimaryInventoryArray();
			if (currentInventory != null) {
				user.put(propInvPrimary, currentInventory);
			}

			JSONArray stagedInventory = getStagedArray();
			if (stagedInventory != null) {
				user.put(propInvStaged, stagedInventory);
			}

			JSONArray lostInventory = getLostInventoryArray();
			if (lostInventory != null) {
				user.put(propInvLost, lostInventory);
			}
		}

		// Passing null means meta is left out when neither meta form is set.
		JSONObject meta = getMeta(null);
		if (meta != null) {
			user.put(propMeta, meta);
		}

		JSONObject permissions = getPermissions();
		if (permissions != null) {
			user.put(propPermissions, permissions);
		}

		JSONObject config = getConfig();
		if (config != null) {
			user.put(propConfig, config);
		}

		long createdDate = getCreatedDate();
		if (createdDate > 0) {
			user.put(propCreatedDate, createdDate);
		}
		// createdBy and modifiedBy are always written, as "" when unset, while their dates appear
		// only when above 0.
		user.put(propCreatedBy, getCreatedBy());

		long modifiedDate = getModifiedDate();
		if (modifiedDate > 0) {
			user.put(propModifiedDate, modifiedDate);
		}
		user.put(propModifiedBy, getModifiedBy());

		return user;
	}

	/**
	 * Gson target for the meta object. Fields keep their "" defaults when a key is absent, and
	 * position is read from the key "pos".
	 */
	public static class MetaV2 {
		@SerializedName("jobTitle")
		private String jobTitle = "";
		@SerializedName("lockerCombo")
		private String lockerCombo = "";
		@SerializedName("lockerNum")
		private String lockerNum = "";
		@SerializedName("zip")
		private String zip = "";
		@SerializedName("phone")
		private String phone = "";
		@SerializedName("address1")
		private String address1 = "";
		@SerializedName("address2")
		private String address2 = "";
		@SerializedName("city")
		private String city = "";
		@SerializedName("state")
		private String state = "";
		@SerializedName("pos")
		private String position = "";

		public String getJobTitle() {
			return jobTitle;
		}

		public void setJobTitle(String jobTitle) {
			this.jobTitle = jobTitle;
		}

		public String getLockerCombo() {
			return lockerCombo;
		}

		public void setLockerCombo(String lockerCombo) {
			this.lockerCombo = lockerCombo;
		}

		public String getLockerNum() {
			return lockerNum;
		}

		public void setLockerNum(String lockerNum) {
			this.lockerNum = lockerNum;
		}

		public String getZip() {
			return zip;
		}

		public void setZip(String zip) {
			this.zip = zip;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getAddress1() {
			return address1;
		}

		public void setAddress1(String address1) {
			this.address1 = address1;
		}

		public String getAddress2() {
			return address2;
		}

		public void setAddress2(String address2) {
			this.address2 = address2;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getPosition() {
			return position;
		}

		public void setPosition(String position) {
			this.position = position;
		}
	}

	/**
	 * Gson's form of one size-chart entry under the keys "sz" and "cht". equals and hashCode both
	 * use size and chart, so they agree for hash-based collections.
	 */
	public static class SizeChart {
		@SerializedName("sz")
		private String size = "";
		@SerializedName("cht")
		private String chart = "";

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public String getChart() {
			return chart;
		}

		public void setChart(String chart) {
			this.chart = chart;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SizeChart sizeChart = (SizeChart) o;
			return Objects.equals(size, sizeChart.size) && Objects.equals(chart, sizeChart.chart);
		}

		@Override
		public int hashCode() {
			return Objects.hash(size, chart);
		}
	}

	/**
	 * Gson wrapper for a payload listing users; with default field naming the list comes from a
	 * "users" key.
	 */
	public static class UserResponse {

		public List<User> users;

	}

	/**
	 * Key names matching MetaV2's serialized names, for reading fields straight from the
	 * JSONObject that getMeta returns.
	 */
	public class Meta {
		public static final String POSITION = "pos";
		public static final String JOB_TITLE = "jobTitle";
		public static final String LOCKER_NUM = "lockerNum";
		public static final String LOCKER_COMBO = "lockerCombo";
		public static final String ZIP = "zip";
		public static final String PHONE = "phone";
		public static final String ADDRESS1 = "address1";
		public static final String ADDRESS2 = "address2";
		public static final String CITY = "city";
		public static final String STATE = "state";
	}
}
