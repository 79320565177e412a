/*
 * Implements the basic-details page of the item editor: it shows an item's image, name, category,
 * unit, quantity, cost, barcode, maker, model, color and room/area location, and hands the edited
 * values back to the hosting activity. Arguments built by newInstance are unpacked into an Item in
 * onCreate, and onCreateView binds the views and calls populateUi, which fills the category
 * spinner from the local database and shows or hides sections by item type. Color and location
 * suggestions arrive later through ItemOperations callbacks. On pause, and after a usable barcode
 * scan, refreshData reads every field and passes the values to the host's
 * OnBasicFragmentInteractionListener, which must be the attached activity.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.MetaConfig;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.operations.ItemOperations;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.ui.widgets.CustomAutoCompleteTextView;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Util;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditItemBasicFragment extends Fragment {
    /**
     * Tag passed to Debug.Log, so log lines from this page can be told apart.
     */
    private static final String className = "EditItemBasicFragment";
    /**
     * Starts as an empty Item from the constructor; onCreate fills it from the arguments and
     * populateUi replaces it with the item it is given.
     */
    private Item item;
    private DOA db;
    private JsonAdapter categoryAdapter;
    /**
     * Id stored on the "None" spinner entry; getCategoryId treats it like no selection and returns
     * the caller's default instead.
     */
    private static final String CATEGORY_ID_NONE = "none";

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_CLOUD_ID = "cloudId";
    private static final String ARG_TYPE = "type";
    private static final String ARG_IMAGE_NAME = "imageName";
    private static final String ARG_NEW_IMAGE_NAME = "newImageName";
    private static final String ARG_NAME = "name";
    private static final String ARG_SPORT_ID = "sportId";
    private static final String ARG_CATEGORY_ID = "categoryId";
    private static final String ARG_UNIT = "unit";
    private static final String ARG_QTY = "qty";
    private static final String ARG_COST = "cost";
    private static final String ARG_BARCODE = "barcode";
    private static final String ARG_MANUFACTURER = "manufacturer";
    private static final String ARG_MODEL = "model";
    private static final String ARG_COLOR = "color";
    private static final String ARG_ISSUED_TO = "issuedTo";
    private static final String ARG_LOCATION = "location";
    private static final String ARG_SUBTYPE = "subType";
    private static final String ARG_LOCATIONS = "locations";

    /**
     * Request code for the barcode scanner; onActivityResult only reacts to results carrying this
     * code.
     */
    private static final int RC_BARCODE_SCAN = 4;
    /**
     * Barcode from the last usable scan; once set, getBarcode returns it in preference to the text
     * in barcodeEt.
     */
    private String mScannedBarcode;


    // UI Elements
    View rootView;
    ImageView imageView;
    EditText nameEt;
    Spinner categorySpinner;
    Spinner unitSpinner;

    EditText qtyEt;
    Button qtyButton;

    EditText costEt;

    EditText barcodeEt;
    Button barcodeButton;

    EditText manufacturerEt;

    EditText modelEt;
    CustomAutoCompleteTextView colorInput;
    CustomAutoCompleteTextView locationRoomInput;
    CustomAutoCompleteTextView locationAreaInput;
    TextView locationRoomLabel;
    TextView locationAreaLabel;


    private OnBasicFragmentInteractionListener mBasicListener;
    private Context mContext;

    /**
     * Columns requested from the database for each category shown in the spinner.
     */
    String[] categoryProjection = {
            "_id",
            "cloudId",
            "displayName",
            "sport",
            "special",
            "arch"
    };


    /**
     * The locations object cannot go into a Bundle as it is, so it is stored as a Gson JSON string
     * and parsed back in onCreate. Using this factory rather than the constructor keeps the values
     * in the arguments, where the framework keeps them when it recreates the fragment.
     */
    public static EditItemBasicFragment newInstance(String cloudId
            , int type
            , String imageName
            , String name
            , String sportId
            , String categoryId
            , String unit
            , int qty
            , int cost
            , String barcode
            , String manufacturer
            , String model
            , String color
            , String issuedTo
            , int location
            , int subType
            , Item.Locations locations
    ) {
        EditItemBasicFragment fragment = new EditItemBasicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CLOUD_ID, cloudId);
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_IMAGE_NAME, imageName);
        args.putString(ARG_NAME, name);
        args.putString(ARG_SPORT_ID, sportId);
        args.putString(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_UNIT, unit);
        args.putInt(ARG_QTY, qty);
        args.putInt(ARG_COST, cost);
        args.putString(ARG_BARCODE, barcode);
        args.putString(ARG_MANUFACTURER, manufacturer);
        args.putString(ARG_MODEL, model);
        args.putString(ARG_COLOR, color);
        args.putString(ARG_ISSUED_TO, issuedTo);
        args.putInt(ARG_LOCATION, location);
        args.putInt(ARG_SUBTYPE, subType);
        args.putString(ARG_LOCATIONS, new Gson().toJson(locations));


        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creating the Item here means onCreate and populateUi always have an object to read, even
     * when no arguments were set.
     */
    public EditItemBasicFragment() {
        item = new Item();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        Log("--onCreate--");

        // retrieve passed arguments
        if (getArguments() != null) {
            // Each getter reads the key written by newInstance; a missing int key comes back as 0
            // and a missing string key as null.
            item.setType(getArguments().getInt(ARG_TYPE));
            item.setImageName(getArguments().getString(ARG_IMAGE_NAME));
            item.setDisplayName(getArguments().getString(ARG_NAME));
            item.setSportId(getArguments().getString(ARG_SPORT_ID));
            item.setCategoryId(getArguments().getString(ARG_CATEGORY_ID));
            item.setUnit(getArguments().getString(ARG_UNIT));
            item.setMainQty(getArguments().getInt(ARG_QTY));
            item.setCost(getArguments().getInt(ARG_COST));
            item.setBarcode(getArguments().getString(ARG_BARCODE));
            item.setManufacturer(getArguments().getString(ARG_MANUFACTURER));
            item.setModel(getArguments().getString(ARG_MODEL));
            item.setColor(getArguments().getString(ARG_COLOR));
            item.setIssuedTo(getArguments().getString(ARG_ISSUED_TO));
            item.setLocation(getArguments().getInt(ARG_LOCATION));
            item.setSubType(getArguments().getInt(ARG_SUBTYPE));
            // Parses the JSON string stored by newInstance back into a Locations object.
            item.setLocations(new Gson().fromJson(getArguments().getString(ARG_LOCATIONS), Item.Locations.class));

        }

        // Open DB connection
        db = new DOA(mContext);
        // The open connection is used later by populateUi for categories, sport names and the
        // issued-to user lookup.
        db.open();



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log(0, "--onCreateView--");
        // Set the name in the action bar
        ((EditItemActivity) getActivity()).setActivityTitle("");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_edit_item_basic, container, false);

        imageView = rootView.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditItemActivity) getActivity()).takePicture();
            }
        });

        nameEt = rootView.findViewById(R.id.item_name);

        categorySpinner = rootView.findViewById(R.id.category_spinner);
        categorySpinner.setOnItemSelectedListener(categoryDropdownListener);

        unitSpinner = rootView.findViewById(R.id.unit_spinner);
        // issue items (type 4) have no unit
        if (item.getType() != 4) {
            ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(mContext, R.array.unit_options, android.R.layout.simple_spinner_item);
            unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitSpinner.setAdapter(unitAdapter);
            // Preselects the item's stored unit among the resource options.
            unitSpinner.setSelection(unitAdapter.getPosition(item.getUnit()));
        } else {
            rootView.findViewById(R.id.unit_label).setVisibility(View.GONE);
            unitSpinner.setVisibility(View.GONE);
        }

        qtyEt = rootView.findViewById(R.id.qty_edittext);
        qtyButton = rootView.findViewById(R.id.adj_qty_button);

        costEt = rootView.findViewById(R.id.cost_edittext);

        barcodeEt = rootView.findViewById(R.id.barcode_edtitext);
        barcodeButton = rootView.findViewById(R.id.item_scan_barcode_button);

        manufacturerEt = rootView.findViewById(R.id.item_manufacturer);

        modelEt = rootView.findViewById(R.id.item_model);
        
        colorInput = rootView.findViewById(R.id.item_color);

        locationRoomInput = rootView.findViewById(R.id.location_room_input);
        locationRoomLabel = rootView.findViewById(R.id.location_room_label);
        locationAreaLabel = rootView.findViewById(R.id.location_area_label);
        locationAreaInput = rootView.findViewById(R.id.location_area_input);


        // Every view field has been found by this point; populateUi reads and writes them, so it
        // must run after the lookups above.
        populateUi(item);

        return rootView;
    }

    /**
     * Loads the named image with rounded corners through ImageHelper, showing the default item
     * drawable until the load finishes.
     */
    public void setImage(String imageName) {
        RequestBuilder<?> requestBuilder = ImageHelper.loadImageWithRoundedCorners(mContext, imageName, ImageHelper.IMAGE_CORNER_DEFAULT);
        ((RequestBuilder<?>) requestBuilder.placeholder(R.drawable.default_item_image))
                .into(imageView);
    }

    /**
     * Shared entry point for first display and for callers that pass in an updated item; it
     * replaces the held item and rewrites every section, so the item it gets becomes the one the
     * barcode button and suggestion fetch read.
     */
    public void populateUi(Item item) {
        // --------------------------------------------------//
        // UI Changes
        // --------------------------------------------------//

        this.item = item;
        setImage(item.getImageName());

        // "uni" is always the first group, and the item's own sport is added after it when known.
        // For sport id "abc" the array becomes {"uni","abc"}; with a null sport id it is just
        // {"uni"}.
        String[] sportIds;
        if(item.getSportId() != null) {
            sportIds = new String[]{"uni", item.getSportId()};
        }else{
            sportIds = new String[]{"uni"};
        }

        // Category Spinner
        List categorys = db.getAllCategorys(sportIds, categoryProjection);
        Util.JSONComparator comparator = new Util.JSONComparator();
        comparator.setKey("displayName");
        // Sorting the whole list by displayName before grouping makes each sport's group come out
        // in alphabetical order.
        Collections.sort(categorys, comparator);

        // build all Category list with separator headings
        List combinedList = new ArrayList<>();
        // Resulting order for {"uni","abc"}: "None", "--<uni name>--", sorted uni categories,
        // "--<abc name>--", sorted abc categories.
        combinedList.add(0, createDropDownEntry(CATEGORY_ID_NONE , "None"));
        for (String sportId : sportIds) {
            // Heading rows get a null id; org.json drops a key put with a null value, so these
            // rows have no "_cloudId" and the selection listener recognises them by that.
            combinedList.add(createDropDownEntry(null, "--" + db.getSportName(sportId, "") + "--"));

            for (Category category : (List<Category>) categorys) {
                if (category.getSportId().equals(sportId)) {
                    combinedList.add(category);
                }
            }
        }


        categoryAdapter = new JsonAdapter(mContext
                , android.R.layout.simple_spinner_item
                , android.R.layout.simple_spinner_dropdown_item
                , combinedList
                , "displayName");
        categorySpinner.setAdapter(categoryAdapter);

        // Selects the entry whose "_cloudId" matches the item's category, with "none" standing in
        // when the item has no category, which points at the "None" entry.
        categorySpinner.setSelection(categoryAdapter.getItemIndex("_cloudId", item.getCategoryId(CATEGORY_ID_NONE)));
        categorySpinner.setOnItemSelectedListener(categoryDropdownListener);
        
        
        // name (type 4 is an issue item)
        if(item.getType() != 4) {
            nameEt.setText(item.getDisplayName());
        } else {
            // hide item name
            nameEt.setVisibility(View.GONE);


            // show the issued to section
            TextView issuedToLabel = rootView.findViewById(R.id.issued_to_label);
            TextView issuedToNameView = rootView.findViewById(R.id.issued_to_name);
            issuedToLabel.setVisibility(View.VISIBLE);
            issuedToNameView.setVisibility(View.VISIBLE);

            // set the issued to section
            String userName = "";
            // The user lookup is skipped for a null, empty or "none" issued-to id, and an id with
            // no matching user also leaves the name blank.
            if(item.getIssuedTo() != null && !item.getIssuedTo().isEmpty() && !item.getIssuedTo().equals("none")){
                User user = db.getUserById(item.getIssuedTo());
                if(user != null){
                    userName = user.getFullName();
                }
            }
            issuedToNameView.setText(userName);


            // set the label
            switch(item.getLocation()){
                case 1:
                    issuedToLabel.setText("In Inventory");
                    break;
                case 2:
                    issuedToLabel.setText("Issued to");
                    break;
                case 3:
                    issuedToLabel.setText("Staged to");
                    break;
                case 4:
                    issuedToLabel.setText("Lost by");
                    break;
                case 5:
                    issuedToLabel.setText("On Order");
                    break;

                case 6:
                    issuedToLabel.setText("In Recycle Bin");
                    break;
            }
        }

        // qty (type 1 is a single item)
        if(item.getType() == 1) {
            updateQtyInput(item.getMainQty());

            //----click lister for qty---//
            qtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text that does not parse as a number is sent as 0.
                    mBasicListener.fragBasicAdjustSingleQty(Util.parseInt(qtyEt.getText().toString(), 0));
                }
            });
        }else{
            rootView.findViewById(R.id.qty_label).setVisibility(View.GONE);
            qtyEt.setVisibility(View.GONE);
            qtyButton.setVisibility(View.GONE);
        }



        // cost
        int cost = item.getCost(-1);
        if(cost >= 0) {
            costEt.setText(Util.formatCurrency(cost));
        }

        // The barcode section is shown only for type 4 and type 1 items; for other types the views
        // are hidden.
        if(item.getType() == 4 || item.getType() == 1) {
            barcodeEt.setText(item.getFirstBarcode());
            barcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
                    Bundle barcodeOptions = new Bundle();
                    // Passes the current first barcode to the scanner as "originalBarcode" and
                    // asks for single-barcode mode; the result returns through onActivityResult
                    // under RC_BARCODE_SCAN.
                    barcodeOptions.putString("originalBarcode", item.getFirstBarcode());
                    barcodeOptions.putInt(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);
                    intent.putExtras(barcodeOptions);
                    startActivityForResult(intent, RC_BARCODE_SCAN);
                }
            });
        }else{
            rootView.findViewById(R.id.barcode_label).setVisibility(View.GONE);
            barcodeEt.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.GONE);
        }

        manufacturerEt.setText(item.getManufacturer());

        modelEt.setText(item.getDisplayModel());

        // special case for issue type
        if(item.getType() == 4) {
            ((TextView) rootView.findViewById(R.id.color_label)).setVisibility(View.VISIBLE);
            colorInput.setVisibility(View.VISIBLE);
            colorInput.setText(item.getColor());
        }
        
        // Fetch color suggestions from backend
        fetchColorSuggestions();

        initLocations();

    }

    /**
     * Fills the room and area fields from the item's loc1 and loc2 values when it has locations,
     * then requests suggestion lists.
     */
    private void initLocations() {

        if(item.getLocations() != null) {
            locationRoomInput.setText(item.getLocations().getLoc1());
            locationAreaInput.setText(item.getLocations().getLoc2());
        }
        
        // Fetch location suggestions from backend
        fetchLocationSuggestions();
    }
    
    private void fetchLocationSuggestions() {
        ItemOperations operations = new ItemOperations();
        operations.fetchLocationSuggestions(getActivity(), new GenericCallback<MetaConfig.LocationConfig>() {
            @Override
            public void onSuccess(MetaConfig.LocationConfig config) {
                // The response arrives asynchronously, and by then the fragment may no longer be
                // attached, so the dropdowns are filled only while an activity is present.
                if (getActivity() != null) {
                    populateLocationDropdowns(config);
                }
            }
            
            @Override
            public void onError(String error) {
                // errors are ignored
            }
        });
    }
    
    /**
     * A null list leaves that field without a suggestion adapter, so the room and area fields are
     * handled separately.
     */
    private void populateLocationDropdowns(MetaConfig.LocationConfig config) {
        if (getActivity() == null) {
            return;
        }
        
        // Populate room dropdown
        List<String> loc1List = config.getLoc1List();
        if (loc1List != null) {
            ArrayAdapter<String> roomAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, loc1List);
            locationRoomInput.setAdapter(roomAdapter);
            locationRoomInput.setThreshold(0); // Show suggestions immediately on focus
        }
        
        // Populate area dropdown
        List<String> loc2List = config.getLoc2List();
        if (loc2List != null) {
            ArrayAdapter<String> areaAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, loc2List);
            locationAreaInput.setAdapter(areaAdapter);
            locationAreaInput.setThreshold(0); // Show suggestions immediately on focus
        }
    }
    
    private void fetchColorSuggestions() {
        ItemOperations operations = new ItemOperations();
        // Suggestions are requested for the item's sub type, so different sub types can get
        // different color lists.
        operations.fetchColorSuggestions(getActivity(), item.getSubType(), new GenericCallback<List<MetaConfig.Config>>() {
            @Override
            public void onSuccess(List<MetaConfig.Config> colors) {
                if (getActivity() != null) {
                    populateColorDropdown(colors);
                }
            }
            
            @Override
            public void onError(String error) {
                // errors are ignored
            }
        });
    }
    
    /**
     * Fills the color field's dropdown with suggestion names.
     */
    private void populateColorDropdown(List<MetaConfig.Config> colorSuggestions) {
        // Sort by count descending (most frequently used first)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            colorSuggestions.sort((c1, c2) -> c2.getCount() - c1.getCount());
        }
        
        // Extract just the color names
        List<String> colorNames = new ArrayList<>();
        for (MetaConfig.Config color : colorSuggestions) {
            colorNames.add(color.getName());
        }
        
        // Create adapter and set it
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, colorNames);
        colorInput.setAdapter(adapter);
        colorInput.setThreshold(0); // Show suggestions immediately on focus
    }

    @Override
    public void onPause(){
        super.onPause();
        Log(0, "--onPause--");
        // Save the state
        saveState();

        // Sends the current field values to the host each time the page is paused, so edits are
        // handed over before the user leaves it.
        refreshData();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other context stops
        // attachment with a RuntimeException.
        if (context instanceof OnBasicFragmentInteractionListener) {
            mBasicListener = (OnBasicFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so refreshData stops reporting to an activity that is gone, since it
        // checks for null.
        mBasicListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log("onActivityResult");
        Log(requestCode + " " + resultCode);
        // Checks run in order: nothing scanned, barcode already linked to a user, barcode already
        // linked to an item, and only then a barcode not yet in use is accepted. Cancelled scans
        // and empty results are ignored without a message.
        switch (requestCode) {
            case RC_BARCODE_SCAN:
                Log("RC_BARCODE_SCAN");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            String[] barcodes = bundle.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                            String[] userIds = bundle.getStringArray("com.telmevio.barcode.USER_IDS");
                            List<BarcodeCaptureActivity.ScannedItem> items = BarcodeCaptureActivity.getItemResult(bundle);
                            String[] unknownBarcodes = bundle.getStringArray("com.telmevio.barcode.UNKNOWN_BARCODES");


                            if (barcodes != null && barcodes.length > 0) {
                                if (userIds != null && userIds.length > 0) {
                                    Toast.makeText(mContext, "That barcode is already used by another user.", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (items.size() > 0) {
                                        Toast.makeText(mContext, "That barcode is already used by another item.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (unknownBarcodes != null && unknownBarcodes.length > 0) {
                                            // The first unknown barcode is kept and reported right
                                            // away through refreshData; barcodeEt is not changed
                                            // here, but getBarcode prefers this value over the
                                            // field.
                                            mScannedBarcode = unknownBarcodes[0];
                                            refreshData();
                                        } else {
                                            Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
        }
    }

    private void saveState() {

    }

    /**
     * Reports only while a listener is attached. Each getter supplies a fallback: "" for name,
     * barcode, maker and model, "none" for category, null for unit and -1 for cost. Color and
     * room/area are read straight from their fields.
     */
    public void refreshData() {
        if (mBasicListener != null) {
            String name = getItemName("");
            String categoryId = getCategoryId(CATEGORY_ID_NONE);
            String unit = getItemUnit(null);
            int cost = getItemCost(-1);
            String barcode = getBarcode("");
            String manufacture = getItemManufacture("");
            String model = getItemModel("");
            String color = colorInput.getText().toString();
            Item.Locations locations = new Item.Locations(locationRoomInput.getText().toString(), locationAreaInput.getText().toString());

            mBasicListener.fragBasicSaveData(name, categoryId, unit, cost, barcode, manufacture, model, color, locations);

        }
    }


    /**
     * Both update methods do nothing until onCreateView has bound the views.
     */
    public void updateQtyInput(int qty) {
        if(qtyEt != null) {
            qtyEt.setText(String.valueOf(qty));
        }
    }


    public void updateBarcodeInput(String barcode) {
        if(barcodeEt != null) {
            barcodeEt.setText(barcode);
        }
    }

    /**
     * An empty name field counts as no value and returns the caller's default.
     */
    public String getItemName(String defaultValue) {
        String name = defaultValue;
        if(nameEt != null){
            if(!nameEt.getText().toString().isEmpty()) {
                name = nameEt.getText().toString();
            }
        }

        return name;
    }


    public String getCategoryId(String defaultValue) {
        String categoryId = defaultValue;

        if (categorySpinner != null && categoryAdapter != null) {

            // Reads the entry at the spinner's current position; a heading row has no "_cloudId",
            // so optString returns "" and the default is kept.
            JSONObject selectedCategory = categoryAdapter.getItem(categorySpinner.getSelectedItemPosition());

            if (selectedCategory != null) {
                String newCategoryId = selectedCategory.optString("_cloudId");
                // The "None" entry also keeps the default, so picking "None" and picking nothing
                // give the same result.
                if (!newCategoryId.isEmpty() && !newCategoryId.equals(CATEGORY_ID_NONE)) {
                    categoryId = newCategoryId;
                }
            }
        }

        return categoryId;
    }

    public String getItemUnit(String defaultValue) {
        String unit = defaultValue;

        if(unitSpinner != null){
            try {
                // For type 4 items the spinner has no adapter and this is null, so the default is
                // returned; a selected value that is not a String is caught and also gives the
                // default.
                String unitValue = (String) unitSpinner.getSelectedItem();
                if(unitValue != null) {
                    if (!unitValue.isEmpty()) {
                        unit = unitValue;
                    }
                }
            }catch(ClassCastException ce) {
                unit = defaultValue;
            }
        }

        return unit;
    }

    public int getItemCost(int defaultValue) {
        int cost = defaultValue;

        if(costEt != null){
            // Whenever the view exists, the result is whatever Util.unformatCurrency makes of the
            // field text, formatted or not.
            cost = Util.unformatCurrency(costEt.getText().toString());
        }

        return cost;
    }


    public String getBarcode(String defaultValue) {
        String barcode = defaultValue;

        // A scanned barcode wins over typed text; without one, an empty field returns the caller's
        // default.
        if(mScannedBarcode != null && !mScannedBarcode.isEmpty()){
            barcode = mScannedBarcode;
        } else if(barcodeEt != null) {
            if(!barcodeEt.getText().toString().isEmpty()) {
                barcode = barcodeEt.getText().toString();
            }
        }

        return barcode;
    }

    public String getItemManufacture(String defaultValue) {
        String manufacture = defaultValue;

        if(manufacturerEt != null){
            if(!manufacturerEt.getText().toString().isEmpty()) {
                manufacture = manufacturerEt.getText().toString();
            }
        }

        return manufacture;
    }


    public String getItemModel(String defaultValue) {
        String model = defaultValue;

        if(modelEt != null){
            if(!modelEt.getText().toString().isEmpty()) {
                model = modelEt.getText().toString();
            }
        }

        return model;
    }
    

    /**
     * Builds a spinner row with the same "_cloudId" and "displayName" keys that categories are
     * read by. If building fails, an empty object is returned, which the selection listener treats
     * like a heading row.
     */
    private JSONObject createDropDownEntry(String id, String displayName) {
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("_cloudId", id);
            data.put("displayName", displayName);
        } catch (JSONException e) {
            Log(3, "Unable to create 'all' size chart.", e);
            data = new JSONObject();
        }
        return data;
    }


    //--------------------------------------------------//
    //--UI Event Handlers
    //--------------------------------------------------//

    final AdapterView.OnItemSelectedListener categoryDropdownListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Heading rows cannot stay selected: selecting one, or a position with no entry, jumps
            // back to index 0, the "None" entry.
            JSONObject categoryToDisplay = categoryAdapter.getItem(position);

            // separator headings have no id, fall back to "None"
            if (categoryToDisplay == null || categoryToDisplay.optString("_cloudId").isEmpty()) {
                categorySpinner.setSelection(0);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    //--------------------------------------------------//
    //--INTERFACES
    //--------------------------------------------------//
    public interface OnBasicFragmentInteractionListener {
        /**
         * Receives the values collected by refreshData; unit may be null and cost -1 when those
         * fields gave nothing.
         */
        void fragBasicSaveData(String name, String categoryId, String unit, int cost, String barcode, String manufacture, String model, String color, Item.Locations locations);

        /**
         * Receives the number typed into the quantity field, or 0 when it is not a number.
         */
        void fragBasicAdjustSingleQty(int type);
    }


    //--------------------------------------------------//
    //--Debugging
    //--------------------------------------------------//
    private void Log(String message) {
        // Messages logged without a level use level 1.
        Log(1, message);
    }

    private void Log(int level, String message) {
        Log(level, message, null);
    }

    private void Log(int level, String message, Exception error) {
        // Every overload ends here, tagging the message with className; mContext is null until
        // onCreate runs.
        Debug.Log(mContext, level, className, message, error);
    }
}
