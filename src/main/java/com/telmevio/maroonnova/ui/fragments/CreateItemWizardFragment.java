/*
 * Builds a wizard form for creating a new inventory item inside the host EditItemActivity and
 * turns what the user enters into an Item. newInstance packs fields of an existing Item into
 * arguments. onCreate unpacks them into the mPassed fields and opens the database. onCreateView
 * picks one of two layouts by sub type, fills the spinners from the database and then copies the
 * passed values into the widgets. refreshData reads the widgets back into a fresh Item and hands
 * it to the host listener; it runs on every pause and again from saveNewItem, which then asks the
 * host to save.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SizeChartSize;
import com.telmevio.maroonnova.model.SpecialItemConfig;
import com.telmevio.maroonnova.model.SpecialItemConfigModel;
import com.telmevio.maroonnova.model.SportInvModule;
import com.telmevio.maroonnova.model.SubData;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.CrowdSearchActivity;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CreateItemWizardFragment.OnNewItemFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class CreateItemWizardFragment extends Fragment {
	/**
	 * Tag handed to Debug.Log by every Log overload in this fragment.
	 */
	private static final String className = "CreateItemWizardFragment";

	/**
	 * Bundle keys written by newInstance and read back once in onCreate.
	 */
	public static final String ARG_ITEM_MODEL = "ITEM_MODEL";
	public static final String ARG_ITEM_MANUFACTURE = "ITEM_MANUFACTURE";
	public static final String ARG_ITEM_NAME = "ITEM_NAME";
	public static final String ARG_ITEM_CATEGORY = "ARG_ITEM_CATEGORY";	// for category provided by item
	public static final String ARG_CATEGORY = "CATEGORY";	// for category passed in by the caller
	public static final String ARG_ITEM_SIZE_CHART_ID = "ITEM_SIZE_CHART_ID";
	public static final String ARG_ITEM_SIZE_ID = "ITEM_SIZE_ID";
	public static final String ARG_ITEM_UNIT = "ITEM_UNIT";
	public static final String ARG_ITEM_TYPE = "ITEM_TYPE";
	public static final String ARG_ITEM_SUB_TYPE = "ITEM_SUB_TYPE";
	public static final String ARG_ITEM_BARCODE = "ITEM_BARCODE";
	public static final String ARG_SPORT = "SPORT";


	/**
	 * Sent as "responseCode" in the dialog bundle when onCreate finds offline mode with no
	 * reserved item ids left.
	 */
	public static final int RC_EMPTY_ITEM_ID_LIST = 1;

	/**
	 * Which widgets exist depends on the layout. The sub type layout never sets nameEt,
	 * categorySpinner, unitSpinner or isSerialSpinner, and the general layout never sets barcodeEt
	 * or sizeSpinner. For this reason every getter and setter below checks for null.
	 */
	Spinner isSerialSpinner;
	EditText nameEt;
	AutoCompleteTextView manufacturerEt;
	AutoCompleteTextView modelEt;
	EditText barcodeEt;
	Spinner unitSpinner;
	Spinner categorySpinner;
	Spinner sizeChartSpinner;
	Spinner sizeSpinner;

	private OnNewItemFragmentInteractionListener mListener;
	private String mCurrentSportId;
	/**
	 * Always two entries, "uni" and the current sport id; it scopes the category and size chart
	 * queries and orders the sport header groups in both spinners.
	 */
	private String[] mSelectedSports;
	private JsonAdapter categoryAdapter;
	private JsonAdapter sizeChartListAdapter;
	private JsonAdapter sizeListAdapter;
	private Context mContext;
	/**
	 * Opened in onCreate, so it is ready before onCreateView builds the spinners; refreshData also
	 * queries it for size charts.
	 */
	private DOA db;

	/**
	 * Copies of the arguments. setArgsToUI pushes them into the widgets, and refreshData falls
	 * back to the category and unit here when the form has no matching spinner.
	 */
	private String mPassedCategoryId;
	private int mPassedType;
	private int mPassedSubType;
	private String mPassedModel;
	private String mPassedManufacture;
	private String mPassedName;
	private String mPassedSizeChartId;
	private String mPassedSizeId;
	private String mPassedUnit;
	private String mPassedBarcode;

	public CreateItemWizardFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment CreateItemWizardFragment.
	 */
	public static CreateItemWizardFragment newInstance(String sportId, String categoryId, int type, Item item) {
		// item must be non-null because its getters are called unconditionally below.
		CreateItemWizardFragment fragment = new CreateItemWizardFragment();
		Bundle args = new Bundle();
		// pass in values to set spinners to.
		args.putString(ARG_SPORT, sportId);
		args.putString(ARG_CATEGORY, categoryId);
		// The stored item type always comes from the item; only the sub type can be overridden by
		// the type parameter.
		args.putInt(ARG_ITEM_TYPE, item.getType());

		// check if we are creating another item or if we are creating a sub item with a new type.
		if(type > 0){
			args.putInt(ARG_ITEM_SUB_TYPE, type);
		}else{
			args.putInt(ARG_ITEM_SUB_TYPE, item.getSubType());
		}

		args.putString(ARG_ITEM_MODEL, item.getDisplayModel());

		// Nullable values are put only when present, so onCreate reads missing ones back as null
		// and setArgsToUI skips them.
		String manu = item.getManufacturer();
		if(manu != null)
			args.putString(ARG_ITEM_MANUFACTURE, manu);

		args.putString(ARG_ITEM_NAME, item.getDisplayName());

		String sizeChartId = item.getSizeChartId();
		if(sizeChartId != null)
			args.putString(ARG_ITEM_SIZE_CHART_ID, sizeChartId);

		// unique for sub data types.
		if(type > 10){
			SubData subData = item.getSubData();
			if(subData != null){
				String sizeId = subData.getSizeId();
				if(sizeId != null)
					args.putString(ARG_ITEM_SIZE_ID, sizeId);
			}
		}

		// The "none" default lets onCreate see that the item has no category and use ARG_CATEGORY
		// instead.
		args.putString(ARG_ITEM_CATEGORY, item.getCategoryId("none"));
		args.putString(ARG_ITEM_UNIT, item.getUnit());

		String barcode = item.getBarcode(null);
		if(barcode != null){
			args.putString(ARG_ITEM_BARCODE, barcode);
		}

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		Log(0, "--onCreate--");

		// reservedItemIds is a comma list in the save prefs. When it is empty while offline, a
		// dialog is shown with RC_EMPTY_ITEM_ID_LIST, but setup below still continues.
		if(NetworkRequest.isOfflineMode(mContext) && Util.stringToCommaList(Util.getSavePref(mContext).getString("reservedItemIds", "")).isEmpty()){
			Bundle data = new Bundle();
			data.putInt("responseCode", RC_EMPTY_ITEM_ID_LIST);
			Util.showBasicMessageDialog(getActivity(), "Offline Mode", "Unable to create new item. Please sync before creating more items.", data);
		}

		Bundle args = getArguments();
		if (args != null) {
			Log(0, "args: " + args.toString());
			mCurrentSportId = args.getString(ARG_SPORT, "");
			// For example, sport "fb" gives {"uni", "fb"}, so both the shared entries and the
			// sport's own entries are listed.
			mSelectedSports = new String[]{"uni", mCurrentSportId};
			// The item's own category wins. ARG_CATEGORY is used only when the item gave "none",
			// and it may itself be null.
			mPassedCategoryId = args.getString(ARG_ITEM_CATEGORY, "none");
			if(mPassedCategoryId.equals("none"))
				mPassedCategoryId = args.getString(ARG_CATEGORY);

			// Missing ints read as 0, which setArgsToUI treats as non-serial and onCreateView
			// treats as a regular item.
			mPassedType = args.getInt(ARG_ITEM_TYPE, 0);
			mPassedSubType = args.getInt(ARG_ITEM_SUB_TYPE, 0);

			mPassedModel = args.getString(ARG_ITEM_MODEL);
			mPassedManufacture = args.getString(ARG_ITEM_MANUFACTURE);
			mPassedName = args.getString(ARG_ITEM_NAME);
			mPassedSizeChartId = args.getString(ARG_ITEM_SIZE_CHART_ID);
			mPassedSizeId = args.getString(ARG_ITEM_SIZE_ID);
			mPassedUnit = args.getString(ARG_ITEM_UNIT);
			mPassedBarcode = args.getString(ARG_ITEM_BARCODE);
		}

		// One connection per fragment instance, shared by every spinner update and by refreshData.
		db = new DOA(mContext);
		db.open();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Each pause rebuilds the Item and sends it to the host, so the host keeps the latest form
		// state even if the user never taps save.
		Log("--onPause--");
		refreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Log("--onCreateView--");
		// Sub types above 10 get the layout with barcode scanning and a size spinner. All others
		// get the layout with name, category, unit and serial controls.
		View rootView;

		// check to see if we are creating an item or sub data item and set view accordingly.
		if(mPassedSubType > 10){
			((EditItemActivity)getActivity()).setActivityTitle("Create Item");

			// The title stays "Create Item" unless the database returns a module for this sport
			// and sub type with a non-empty display name.
			SportInvModule currentModule = db.getInventoryModuleBySubType(mCurrentSportId, mPassedSubType, null);

			if(currentModule != null){
				String sportName = currentModule.getDisplayName();
				if(!sportName.isEmpty())
					((EditItemActivity)getActivity()).setActivityTitle("Create "+sportName);
			}

			rootView = inflater.inflate(R.layout.fragment_create_item_helmet_wizard, container, false);

			FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
			// The scan result is delivered to the host activity under RC_NEW_ITEM_SCAN_BARCODE,
			// not to this fragment.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BarcodeCaptureActivity.scanBarcode(getActivity(), EditItemActivity.RC_NEW_ITEM_SCAN_BARCODE, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
				}
			});

			// Get item basic info
			modelEt = (AutoCompleteTextView) rootView.findViewById(R.id.item_model);

			manufacturerEt = (AutoCompleteTextView) rootView.findViewById(R.id.item_manufacturer);
			// modelEt must already be set here, because the manufacturer selection handler loads
			// model suggestions into it.
			initManuAutoComplete();

			barcodeEt = (EditText) rootView.findViewById(R.id.item_barcode);
			sizeChartSpinner = (Spinner) rootView.findViewById(R.id.size_chart_spinner);
			// The size chart spinner is set up before the size spinner, because initSizeSpinner
			// reads the chart selection to load its first size list.
			initSizeChartSpinner();
			sizeSpinner = (Spinner) rootView.findViewById(R.id.size_spinner);
			initSizeSpinner();

			// init item data from args
			setArgsToUI();
		}else{

			((EditItemActivity)getActivity()).setActivityTitle("Create Item");
			rootView = inflater.inflate(R.layout.fragment_create_item_wizard, container, false);

			FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no model and no barcode, the crowd search starts empty.
					startCrowdSourceActivity(null, null);
				}
			});


			// Get item basic info
			modelEt = (AutoCompleteTextView) rootView.findViewById(R.id.item_model);
			manufacturerEt = (AutoCompleteTextView) rootView.findViewById(R.id.item_manufacturer);
			initManuAutoComplete();

			rootView.findViewById(R.id.search_model_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Blank model text becomes null, so the search gets no model rather than an
					// empty string.
					String modelText = getModelEditText();
					startCrowdSourceActivity(modelText, null);
				}
			});

			nameEt = (EditText) rootView.findViewById(R.id.item_name);
			categorySpinner = (Spinner) rootView.findViewById(R.id.category_spinner);

			// Set category spinner
			initCategorySpinner();

			// This layout has no size spinner, so sizeListAdapter stays null and the chart
			// listener's calls to updateSizeSpinner return at once.
			sizeChartSpinner = (Spinner) rootView.findViewById(R.id.size_chart_spinner);
			initSizeChartSpinner();

			unitSpinner = (Spinner) rootView.findViewById(R.id.unit_spinner);
			initUnitSpinner();

			isSerialSpinner = (Spinner) rootView.findViewById(R.id.is_serial_spinner);
			initSerialSpinner();

			// init item data from args
			setArgsToUI();
		}


		// setArgsToUI has already run in both branches, so the returned view shows the passed
		// values.
		return rootView;
	}

	/**
	 * Every setter checks its widget for null, so the same sequence serves both layouts. It must
	 * run after the spinner adapters are filled, because selection is done by looking up ids in
	 * the adapters.
	 */
	private void setArgsToUI(){
		Log("--setArgsToUI--");

		/*** Handle info from item param ***/
		// fill type
		if(mPassedType == 3){
			// Type 3 selects serial position 1; every other type, including 0, selects position 0.
			setSerialSpinner(true);
		}else{
			setSerialSpinner(false);
		}

		// fill model
		if(mPassedModel != null){
			setModelEditText(mPassedModel);
		}

		// fill manufacture
		if(mPassedManufacture != null){
			setManuEditText(mPassedManufacture);
		}

		// fill name
		if(mPassedName != null){
			setNameEditText(mPassedName);
		}

		// fill category
		if(mPassedCategoryId != null) {
			setCategorySpinner(mPassedCategoryId);
		}

		// fill size chart and size id
		if(mPassedSizeChartId != null && !mPassedSizeChartId.isEmpty())
		{
			// The size list is reloaded for the passed chart before the size is selected, so
			// setSizeSpinner searches the sizes of that chart and not an older list.
			setSizeChartSpinner(mPassedSizeChartId);
			updateSizeSpinner(mPassedSizeChartId);

			if(mPassedSizeId != null && !mPassedSizeId.isEmpty()){
				setSizeSpinner(mPassedSizeId);
			}
		}

		// fill bar code
		if(mPassedBarcode != null){
			setBarcodeEditText(mPassedBarcode);
		}

		// fill unit
		if(mPassedUnit != null){
			// Maps the stored unit text to a fixed spinner position. A null or unknown unit leaves
			// the spinner at its default.
			switch (mPassedUnit){
				case "Each":
					setUnitSpinner(0);
					break;
				case "Pair":
					setUnitSpinner(1);
					break;
				case "Dozen":
					setUnitSpinner(2);
					break;
				case "Case":
					setUnitSpinner(3);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throwing here guarantees mListener is non-null from attach until onDetach clears it.
		if(context instanceof OnNewItemFragmentInteractionListener)
			mListener = (OnNewItemFragmentInteractionListener) context;
		else
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * fragCreateUpdateItem receives a newly built Item on each refresh. fragCreateSaveItem is
	 * called only by saveNewItem, right after its final refresh.
	 */
	public interface OnNewItemFragmentInteractionListener{
		void fragCreateUpdateItem(Item item);
		void fragCreateSaveItem();
	}

	/***
	 * Used to convert wizard options into an item.
	 */
	public void refreshData(){
		// A new Item is built on every call. Empty fields are left unset rather than cleared, and
		// the status is always set to 2.
		Item item = new Item();
		item.setStatus(2);

		// basic info
		String manu = getManuEditText();	// fill in manufacture
		if(manu != null) item.setManufacturer(manu);

		String model = getModelEditText();	// fill in model
		if(model != null) item.setModel(model);

		String name = getNameEditText();	// fill in name
		if(name != null) item.setName(name);

		String barcode = getBarcodeEditText();	// fill in barcode
		if(barcode != null) item.setBarcode(barcode);

		item.setSportId(mCurrentSportId);	// fill in sport id

		// Set category if select one
		String categoryId = getSelectedCategoryId();
		// A null id here means there is no category spinner or no selection, so the passed id is
		// used. The "None" entry gives the string "none", which is stored as it is.
		if(categoryId == null){
			if(mPassedCategoryId != null)
				item.setCategoryId(mPassedCategoryId);
		}else{
			item.setCategoryId(categoryId);
		}

		// Set size chart if select one
		String sizeChartId = getSelectedSizeChartId("none");
		if(!sizeChartId.equals("none")) item.setSizeChartId(sizeChartId);

		// fill unit
		String unit = getUnitSpinnerSelection();
		// The selection is null only without a unit spinner, which is the case in the sub type
		// layout.
		if(unit == null){
			if(mPassedUnit != null)
				item.setUnit(mPassedUnit);
		}else{
			item.setUnit(unit);
		}

		// fill in type if this is a sub data item
		if(mPassedSubType > 10){
			item.setType(4);
			item.setSubType(mPassedSubType);

			// check if we have selected a size
			String sizeId = getSelectedSizeId();
			if(sizeId != null && !sizeId.equals("none")) {
				// Reuses any SubData already on the item and otherwise creates one, then stores
				// the id and display name.
				SubData subData = item.getSubData();
				if(subData == null)
					subData = new SubData();

				subData.setSizeId(sizeId);

				// add size name as a convenience
				String sizeName = getSelectedSizeName();
				if(sizeName != null) subData.setSizeName(sizeName);

				item.setSubData(subData);
			}
		}else{
			// The type is chosen in order: serial wins, then no chart, then chart. For example,
			// serial plus a chart gives 3 with no size list, no serial with "none" gives 1, and no
			// serial with a chart id gives 2.
			if(isSerialSpinnerSelection()){
				item.setType(3);
			}else if( sizeChartId.equals("none")){
				item.setType(1);
			}else{
				item.setType(2);

				// Each entry of the chart's size array becomes an ItemSize that carries only its
				// id. Entries that fail to parse as JSON objects are skipped, and a chart the
				// database cannot find leaves the list unset.
				SizeChart sizeChart = db.getSizeChart(sizeChartId);
				if(sizeChart != null){
					JSONArray jArray = sizeChart.getSizeArray();
					if(jArray != null){
						List<ItemSize> sizeList = new ArrayList<ItemSize>();

						for(int i = 0; i < jArray.length(); i++){
							SizeChartSize sizeObj;

							try {
								sizeObj = new SizeChartSize(jArray.getJSONObject(i));
							} catch (JSONException e) {
								continue;
							}

							ItemSize size = new ItemSize();
							size.setId(sizeObj.getId());
							sizeList.add(size);
						}
						item.setSizeList(sizeList, false);
					}
				}
			}
		}

		// Requires an attached host, because mListener is null after onDetach.
		mListener.fragCreateUpdateItem(item);
	}

	/**
	 * Blocks the save when no chart is selected but the source item needs one, that is when the
	 * passed type is 2 or the passed chart id is non-empty and not "none". For example, type 1
	 * with an empty passed id goes ahead. The refresh then runs before the save, so the host saves
	 * the current form.
	 */
	public void saveNewItem(){
		Log("--saveNewItem--");

		String sizeChartId = getSelectedSizeChartId("none");
		if(sizeChartId.equals("none")) {
			Log(3, "No size chart set.");

			if(mPassedType == 2){
				Util.showBasicMessageDialog(getActivity(), "Please select a size chart.", "The item you are importing has a size chart. You must select one before you can import.");
				return;
			}else if(mPassedSizeChartId != null && !mPassedSizeChartId.isEmpty() && !mPassedSizeChartId.equals("none")){
				Util.showBasicMessageDialog(getActivity(), "Please select a size chart.", "The item you are importing has a size chart. You must select one before you can import.");
				return;
			}
		}

		refreshData();
		mListener.fragCreateSaveItem();
	}

	public void startCrowdSourceActivity(String model, String barcode){
		// Searching works only online. Results return to the host under RC_CROWD_SOURCE_SEARCH;
		// offline, only a toast is shown.
		if(!NetworkRequest.isOfflineMode(mContext))
			CrowdSearchActivity.searchCrowdSource(getActivity(), EditItemActivity.RC_CROWD_SOURCE_SEARCH, model, barcode, CrowdSearchActivity.AUTO_ACTION_SEARCH);
		else
			Toast.makeText(mContext, "Unable to search while in offline mode", Toast.LENGTH_SHORT).show();
	}

	/******* ITEM MANUFACTURER ********/
	public void initManuAutoComplete(){
		// Sub types 11 and 12 take manufacturer names from the special item configs for "helmet"
		// and "shldrpad". All others read the "manufactureData" preference, a JSON object whose
		// "data" array holds names. In both cases blank names are dropped and the rest are sorted.
		if(manufacturerEt == null)
			return;

		List<SpecialItemConfig> configList = null;
		switch(mPassedSubType){
			case 11:
				configList = db.getSpecialItemConfig("helmet");
				break;
			case 12:
				configList = db.getSpecialItemConfig("shldrpad");
				break;
			default:
				break;
		}

		if(configList != null) {
			List<String> manuList = new ArrayList<String>();

			for (SpecialItemConfig config : configList) {
				String name = config.getName();

				if(!name.isEmpty())
					manuList.add(name);
			}
			Collections.sort(manuList);

			String[] manuArray = Util.listToArray(manuList);
			if(manuArray != null) {
				ArrayAdapter<String> itemNameAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, manuArray);
				manufacturerEt.setAdapter(itemNameAdapter);
			}


		}else{
			SharedPreferences settings = Util.getSavePref(mContext);
			String manuDataPref = settings.getString("manufactureData", null);

			if(manuDataPref != null){
				try {
					JSONArray dataArray = new JSONObject(manuDataPref).getJSONArray("data");
					List<String> manuList = new ArrayList<>();

					for(int i = 0; i < dataArray.length(); i++){
						String name = dataArray.optString(i);

						if(!name.isEmpty())
							manuList.add(name);
					}

					Collections.sort(manuList);
					String[] manuArray = Util.listToArray(manuList);

					// An empty list leaves the field without suggestions rather than setting an
					// empty adapter.
					if(manuArray.length > 0){
						ArrayAdapter<String> itemNameAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, manuArray);
						manufacturerEt.setAdapter(itemNameAdapter);
					}
				} catch (JSONException e) {
					// Malformed preference JSON only logs; the click handlers below are still
					// attached.
					Log(4, "Unable to parse manufacture data.", e);
				}
			}

		}

		manufacturerEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping opens the full suggestion list without the user having to type.
				manufacturerEt.showDropDown();
			}
		});

		// A final copy so the anonymous listener can read the config list; it is null for the
		// preference-based list.
		final List<SpecialItemConfig> finalConfigList = configList;
		manufacturerEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// get the selected string
				String selection;
				try {
					selection = (String) parent.getItemAtPosition(position);
				}catch (ClassCastException e){
					Log(4, "Unable to get selected dropdown item.", e);
					return;
				}

				// With config-based suggestions, each config whose name equals the picked
				// manufacturer loads its models into modelEt. With preference-based suggestions,
				// the handler only moves focus to the model field.
				if(modelEt != null){
					if(finalConfigList != null){
						// Load the models of the config matching the selected manufacturer
						for(SpecialItemConfig config : finalConfigList){
							if(config.getName().equals(selection)){
								try {
									SpecialItemConfig siConfig = new SpecialItemConfig(config);
									initModelAutoComplete(siConfig.getId());
								} catch (JSONException e) {
									Log(4, "Unable to cast as SpecialItemConfig", e);
								}
							}
						}
					}
					modelEt.requestFocus();
				}
			}
		});
	}

	private void setManuEditText(String manu){
		if(manufacturerEt != null){
			manufacturerEt.setText(manu);
		}
	}

	/**
	 * Returns null for empty text, so refreshData leaves the field unset; the model, name and
	 * barcode getters follow the same rule.
	 */
	private String getManuEditText(){
		String manu = null;

		if(manufacturerEt != null){
			Editable data = manufacturerEt.getText();

			if(data.length() > 0 ){
				manu = data.toString();

				if(manu.isEmpty())
					manu = null;
			}
		}

		return manu;
	}


	/******* ITEM MODEL ********/
	public int getSubType(){
		return mPassedSubType;
	}

	public void initModelAutoComplete(String configId){
		// Every '#' is removed, not only the leading one; for example "#a1" becomes "a1".
		if(configId.startsWith("#"))
			configId = configId.replace("#", "");

		SpecialItemConfig config = null;

		switch (mPassedSubType) {
			case 11:
				config = db.getSpecialItemConfig(configId, "helmet");
				break;
			case 12:
				config = db.getSpecialItemConfig(configId, "shldrpad");
				break;
			default:
				break;
		}

		// An unknown sub type or a config the database cannot find clears the model suggestions.
		if(config != null) {

			List<String> modelList = new ArrayList<String>();
			// The empty array default means a config without models simply yields no suggestions.
			JSONArray modelJArray = config.getModelArray(new JSONArray());

			for(int i = 0; i < modelJArray.length(); i++) {
				try {
					// Each array element is a string parsed into a model. Parse failures are
					// logged and skipped, and blank names are skipped too.
					String modelName = new SpecialItemConfigModel(modelJArray.getString(i)).getName();
					if (modelName.isEmpty())
						continue;

					modelList.add(modelName);
				} catch (JSONException e) {
					Log(4, "Unable to get special item model details.", e);
				}
			}

			String[] modelArray = Util.listToArray(modelList);

			if(modelArray != null){
				ArrayAdapter<String> itemModelAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, modelArray);
				modelEt.setAdapter(itemModelAdapter);
			}
		}else {
			modelEt.setAdapter(null);
		}

		// Listeners are reattached on every call, and each set call replaces the previous
		// listener.
		modelEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modelEt.showDropDown();
			}
		});

		// Move focus to next text box
		modelEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the sub type layout has barcodeEt, so in the other layout picking a model
				// moves focus nowhere.
				if(barcodeEt != null)
					barcodeEt.requestFocus();
			}
		});
	}

	private void setModelEditText(String model){
		if(modelEt != null){
			modelEt.setText(model);
		}
	}

	private String getModelEditText(){
		String model = null;

		if(modelEt != null){
			Editable data = modelEt.getText();

			if(data.length() > 0 ){
				model = data.toString();

				if(model.isEmpty())
					model = null;
			}
		}

		return model;
	}


	/******* ITEM NAME ********/
	private void setNameEditText(String name){
		if(nameEt != null){
			nameEt.setText(name);
		}
	}

	private String getNameEditText(){
		String name = null;

		if(nameEt != null){
			Editable data = nameEt.getText();

			if(data.length() > 0 ){
				name = data.toString();

				if(name.isEmpty())
					name = null;
			}
		}

		return name;
	}


	/******* ITEM BARCODE ********/
	public void setBarcodeEditText(String barcode){
		if(barcodeEt != null){
			barcodeEt.setText(barcode);
		}
	}

	private String getBarcodeEditText(){
		String barcode = null;

		if(barcodeEt != null){
			Editable data = barcodeEt.getText();

			if(data.length() > 0 ){
				barcode = data.toString();

				if(barcode.isEmpty())
					barcode = null;
			}
		}

		return barcode;
	}


	/******* ITEM CATEGORY ********/
	private void initCategorySpinner(){
		// The adapter starts empty with labels from "displayName". updateCategorySpinner at the
		// end fills it, and setArgsToUI later selects the passed category.
		List<JSONObject> categories = new ArrayList<JSONObject>();
		categoryAdapter = new JsonAdapter(mContext,
				android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item,
				categories, "displayName");
		categorySpinner.setAdapter(categoryAdapter);

		// set category id if passed in
		int categoryIndex = 0;
		if(mPassedCategoryId != null)
			categoryIndex = categoryAdapter.getItemIndex("_cloudId", mPassedCategoryId);

		categorySpinner.setSelection(categoryIndex);

		// Handle selecting a --sport-- header option
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Sport header entries have no cloud id, so choosing one jumps back to the None
				// entry at position 0.
				JSONObject entry = categoryAdapter.getItem(position);

				if(entry == null || entry.optString("_cloudId").isEmpty()){
					categorySpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing :)
			}
		});

		updateCategorySpinner();
	}

	/**
	 * The list is None first, then for each sport in mSelectedSports a "--name--" header followed
	 * by that sport's categories, sorted by displayName. Categories of any other sport are left
	 * out.
	 */
	private void updateCategorySpinner(){
		// retrieve categories
		List<Category> categories = db.getAllCategorys(mSelectedSports, null);

		// Sort by name
		Util.JSONComparator comperator = new Util.JSONComparator();
		comperator.setKey("displayName");
		Collections.sort(categories, comperator);

		// Add 'None' entry at top
		List<JSONObject> updatedCategories = new ArrayList<JSONObject>();
		// The None entry carries the id "none", which refreshData stores as a normal category id.
		JSONObject emptyCategory = createCategorySpinnerEntry("none", "None");
		updatedCategories.add(0, emptyCategory );

		// Group by sport
		for (String sportId : mSelectedSports){
			String sportName = "--"+db.getSportName(sportId, "")+"--";

			// Add sport header
			updatedCategories.add(createCategorySpinnerEntry(null, sportName));

			// add normal Categories
			for(Category category : categories){
				if(category.getSportId().equals(sportId))
					updatedCategories.add(category);
			}
		}
		categoryAdapter.replaceAll(updatedCategories);
	}

	/**
	 * Headers pass a null id; on an org.json object that leaves no "_cloudId" mapping, so
	 * optString returns empty or the given default.
	 */
	private JSONObject createCategorySpinnerEntry(String categoryId, String categoryName){
		JSONObject categoryObj;

		try {
			categoryObj = new JSONObject();
			categoryObj.put("_cloudId", categoryId);
			categoryObj.put("displayName", categoryName);
		} catch (JSONException e) {
			Log(3, "Unable to create 'all' size chart.", e);
			categoryObj = new JSONObject();
		}

		return categoryObj;
	}

	private void setCategorySpinner(String categoryId){
		if(categorySpinner != null && categoryAdapter != null){
			int index = categoryAdapter.getItemIndex("_cloudId", categoryId);
			categorySpinner.setSelection(index);
		}
	}

	/**
	 * Returns null without a spinner, without a selection (the caught null pointer) or without an
	 * id, and never throws.
	 */
	private String getSelectedCategoryId(){
		String categoryId = null;

		if (categorySpinner != null){
			try{
				categoryId = ((JSONObject)categorySpinner.getSelectedItem()).optString("_cloudId", null);
			}catch (ClassCastException e) {
				return null;
			}catch (NullPointerException e){
				return null;
			}
		}
		return categoryId;
	}


	/******* ITEM SIZE CHART ********/
	private void initSizeChartSpinner(){
		// Picking a real chart reloads the size list for it, while picking a header resets the
		// spinner to None.
		List<JSONObject> sizeCharts = new ArrayList<>();
		sizeChartListAdapter = new JsonAdapter(mContext,
				android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item,
				sizeCharts, "displayName");
		sizeChartSpinner.setAdapter(sizeChartListAdapter);
		// Handle selecting a --sport-- header option
		sizeChartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				JSONObject entry = sizeChartListAdapter.getItem(position);

				if(entry == null || entry.optString("_cloudId").isEmpty()){
					sizeChartSpinner.setSelection(0);
				}else{
					updateSizeSpinner(entry.optString("_cloudId"));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing :)
			}
		});

		updateSizeChartSpinner();
	}

	/**
	 * Update the size chart spinner with the size charts of the selected sports.
	 */
	private void updateSizeChartSpinner(){
		if(sizeChartListAdapter == null)
			return;

		// The same two-sport list is passed for both sport arguments of the query.
		List<SizeChart> sizeCharts = db.getAllSizeCharts(mSelectedSports, mSelectedSports, null);

		// Sort by name
		Util.JSONComparator comperator = new Util.JSONComparator();
		comperator.setKey("displayName");
		Collections.sort(sizeCharts, comperator);

		// Add 'None' entry at top
		List<JSONObject> updatedSizeCharts = new ArrayList<JSONObject>();
		// As with categories, the list is None first, then a "--name--" header and the sorted
		// charts for each selected sport.
		JSONObject emptyCategory = createSizeChartSpinnerEntry("none", "None");
		updatedSizeCharts.add(0, emptyCategory );

		// Group by sport
		for (String sportId : mSelectedSports){
			String sportName = "--"+db.getSportName(sportId, "")+"--";

			// Add sport header
			updatedSizeCharts.add(createSizeChartSpinnerEntry(null, sportName));

			// add normal size charts
			for(SizeChart sizeChart : sizeCharts){
				if(sizeChart.getSport().equals(sportId))
					updatedSizeCharts.add(sizeChart);
			}
		}

		sizeChartListAdapter.replaceAll(updatedSizeCharts);
	}

	private JSONObject createSizeChartSpinnerEntry(String categoryId, String categoryName){
		JSONObject categoryObj;

		try {
			categoryObj = new JSONObject();
			categoryObj.put("_cloudId", categoryId);
			categoryObj.put("displayName", categoryName);
		} catch (JSONException e) {
			Log(3, "Unable to create 'all' size chart.", e);
			categoryObj = new JSONObject();
		}

		return categoryObj;
	}

	private void setSizeChartSpinner(String sizeChartId){
		if(sizeChartSpinner != null && sizeChartListAdapter != null){
			int index = sizeChartListAdapter.getItemIndex("_cloudId", sizeChartId);
			sizeChartSpinner.setSelection(index);
		}
	}

	/**
	 * The default is returned when the spinner is absent, has no selection, or the entry has no
	 * id, so callers can compare against a known sentinel.
	 */
	private String getSelectedSizeChartId(String defaultVal){
		String sizeChartId = defaultVal;

		if (sizeChartSpinner != null){
			try{
				sizeChartId = ((JSONObject)sizeChartSpinner.getSelectedItem()).optString("_cloudId", defaultVal);
			}catch (ClassCastException e) {
				//not set error.
			}catch (NullPointerException e){
				//not set error.
			}
		}

		return sizeChartId;
	}

	private void initSizeSpinner(){
		List<JSONObject> sizes = new ArrayList<>();
		// Sizes are labelled by "dn" and identified by "id", unlike the "_cloudId" key used by
		// categories and charts.
		sizeListAdapter = new JsonAdapter(mContext,
				android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item,
				sizes, "dn");
		sizeSpinner.setAdapter(sizeListAdapter);

		// Handle selecting an entry without an id
		sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				JSONObject entry = sizeListAdapter.getItem(position);

				// Only the None entry and real sizes are listed, so this reset guards against
				// entries without an id.
				if(entry == null || entry.optString("id").isEmpty()){
					sizeSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing :)
			}
		});

		// Loads sizes for the chart selected at this point, or passes null when there is no chart
		// selection.
		updateSizeSpinner(getSelectedSizeChartId(null));
	}

	/**
	 * Update size spinner based on size chart list.
	 * @param sizeChartId size chart STRING to update the size spinner from.
	 */
	private void updateSizeSpinner(String sizeChartId){
		// The list always starts with None, so index 0 is a safe reset target. Without a chart
		// found in the database, None is the only entry.
		if(sizeListAdapter == null)
			return;

		List<JSONObject> sizes = new ArrayList<>();
		sizes.add(0, createSizeSpinnerNone());

		SizeChart sizeChart = db.getSizeChart(sizeChartId);

		if(sizeChart != null){
			List<SizeChartSize> sizeChartSizes = sizeChart.getSizeList();

			// Sort by name
			Util.SizeChartComparator comperator = new Util.SizeChartComparator();
			comperator.setKey("dn");
			// Sorts the chart's own size list in place by display name before archived sizes are
			// filtered out.
			Collections.sort(sizeChartSizes, comperator);

			for(SizeChartSize size : sizeChartSizes){
				if(!size.isArchived())
					sizes.add(size);
			}
		}

		sizeListAdapter.replaceAll(sizes);
	}

	private JSONObject createSizeSpinnerNone(){
		JSONObject size;

		try {
			size = new JSONObject();
			size.put("id", "none");
			size.put("dn", "None");
		} catch (JSONException e) {
			Log(3, "Unable to create size entry.", e);
			size = new JSONObject();
		}

		return size;
	}

	private void setSizeSpinner(String sizeId){
		if(sizeSpinner != null && sizeListAdapter != null){
			// The lookup runs against the currently loaded size list, which is why callers reload
			// sizes for the chart first.
			int index = sizeListAdapter.getItemIndex("id", sizeId);
			sizeSpinner.setSelection(index);
		}
	}

	private String getSelectedSizeId(){
		String sizeId = null;

		if (sizeSpinner != null){
			try{
				sizeId = ((JSONObject)sizeSpinner.getSelectedItem()).optString("id", null);
			}catch (ClassCastException e) {
				return null;
			}catch (NullPointerException e){
				return null;
			}
		}
		return sizeId;
	}

	/**
	 * Gives the display name of the selected size, which refreshData stores next to the size id
	 * for convenience.
	 */
	private String getSelectedSizeName(){
		String sizeName = null;

		if (sizeSpinner != null){
			try{
				sizeName = ((JSONObject)sizeSpinner.getSelectedItem()).optString("dn", null);
			}catch (ClassCastException e) {
				return null;
			}catch (NullPointerException e){
				return null;
			}
		}
		return sizeName;
	}


	/******* ITEM UNIT ********/
	private void initUnitSpinner(){
		// init unit spinner
		ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(mContext,
				R.array.unit_options, android.R.layout.simple_spinner_item);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Entries come from the unit_options array resource, in the order that setArgsToUI's
		// position mapping relies on.
		unitSpinner.setAdapter(unitAdapter);
	}

	private void setUnitSpinner(int position){
		if(unitSpinner != null){
			unitSpinner.setSelection(position);
		}
	}

	/**
	 * Returns null only when the layout has no unit spinner, which makes refreshData fall back to
	 * the passed unit.
	 */
	private String getUnitSpinnerSelection(){
		String item = null;
		if (unitSpinner != null){
			try{
				item = (String) unitSpinner.getSelectedItem();
			}catch (ClassCastException e) {
				return null;
			}
		}
		return item;
	}


	/******* ITEM SERIAL SPINNER ********/
	private void initSerialSpinner(){
		//--serial spinner--
		ArrayAdapter<CharSequence> serialAdapter = ArrayAdapter.createFromResource(mContext,
				R.array.serial_options,	android.R.layout.simple_spinner_item);
		serialAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		isSerialSpinner.setAdapter(serialAdapter);
	}

	private void setSerialSpinner(boolean isSerial){
		if(isSerialSpinner != null){
			// Position 1 means serial and position 0 means not serial, matching the type 3 check
			// in setArgsToUI.
			if(isSerial)
				isSerialSpinner.setSelection(1);
			else
				isSerialSpinner.setSelection(0);
		}
	}

	private boolean isSerialSpinnerSelection(){
		if(isSerialSpinner == null){
			return false;
		}

		// Any position other than 0 counts as serial, and refreshData then sets the item type to
		// 3.
		if(isSerialSpinner.getSelectedItemPosition() != 0){
			return true;
		}

		return false;
	}

	/**
	 * The short form logs at level 1; every overload ends in Debug.Log with this class's tag.
	 */
	private void Log(String msg){
		Log(1, msg);
	}

	private void Log(int logLevel, String msg){
		Log(logLevel, msg, null);
	}

	private void Log(int logLevel, String msg, Exception e){
		Debug.Log(mContext, logLevel, className, msg, e);
	}
}
