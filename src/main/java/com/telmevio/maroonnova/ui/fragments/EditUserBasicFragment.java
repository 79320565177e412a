/*
 * Edits a user's basic profile: names, jersey and locker numbers, job title, position, status,
 * type, class, barcode, photo and a list of sports. newInstance stores the User as JSON in the
 * arguments, onCreate reads it back, and onCreateView finds the widgets and calls populateUser to
 * fill them and build the sports adapter. refreshData reads the widgets back into numeric and
 * string codes and pushes them to the host's OnFragmentInteractionListener; it runs on pause and
 * after every sport or barcode change. The nested add and remove sport dialogs report back by
 * calling this fragment's onActivityResult directly, and barcode scans come back from
 * BarcodeCaptureActivity through the same method, so refreshData and populateUser need
 * onCreateView to have run first.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.adapter.SportAdapter;
import com.telmevio.maroonnova.barcodereader.BarcodeCaptureActivity;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.ui.activitys.EditUserActivity;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Util;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, because onAttach throws
 * otherwise, and the photo click casts it to EditUserActivity.
 */
public class EditUserBasicFragment extends Fragment {

    /**
     * Key under which newInstance stores the Gson JSON of the User and onCreate reads it back.
     */
    public static final String ARG_USER = "user";
    private Context mContext;
    private List<Sport> mSports;
    /**
     * Barcode adopted from a scan that no user or item owns; while it is non-empty, refreshData
     * sends it instead of the text typed in barcodeEt.
     */
    private String mScannedBarcode;
    /**
     * Filled from the arguments in onCreate and replaced by populateUser; its barcode is sent to
     * the scanner as "originalBarcode".
     */
    private User        user;
    private DOA         db;
    private ImageView   imageView;
    private EditText    firstNameEt;
    private EditText    lastNameEt;
    private EditText    barcodeEt;
    private Spinner     typeSpinner;
    private TextView    jobTitleLabel;
    private EditText    jobTitleEt;
    private Spinner     statusSpinner;
    private EditText    jerseyNumberEt;
    private EditText    lockerNumEt;
    private EditText    lockerComboEt;
    private Spinner     classSpinner;
    private TextView    classLabel;
    private EditText    positionEt;
    private TextView    positionLabel;
    private ListView    sportsListview;
    /**
     * Built in populateUser from the user's sports; it is the working list that add and remove
     * results change and that refreshData reads cloud ids from.
     */
    private SportAdapter     sportsListAdapter;

    private OnFragmentInteractionListener mListener;

    private View rootView;
    private Button scannButton;

    /**
     * Empty public constructor the framework needs to re-create the fragment; data goes through
     * newInstance and the arguments instead.
     */
    public EditUserBasicFragment() {

    }


    /**
     * The User is stored as a JSON string, so it does not have to be Parcelable, and the arguments
     * bundle survives fragment re-creation.
     */
    public static EditUserBasicFragment newInstance(User user) {
        EditUserBasicFragment fragment = new EditUserBasicFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_USER, gson.toJson(user));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is the hosting activity; it is used for the DOA, the adapters, toasts and
        // logging.
        mContext = getActivity();

        // init database
        db = new DOA(mContext);
        // The DOA is opened here, before populateUser and the dialogs call getSport and
        // getAllSports on it.
        db.open();

        Log("onCreate");
        if (getArguments() != null) {
            Gson gson = new Gson();
            user = gson.fromJson(getArguments().getString(ARG_USER), User.class);
            // Gson returns null for a null or "null" string, so an empty User is substituted and
            // populateUser gets an object to read.
            if(user == null) {
                user = new User();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log("onCreateView");
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_edit_user_basic, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.imageview);
        // A photo tap hands off to the host's takePicture; the result is shown later through
        // setImage.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditUserActivity ea = (EditUserActivity) getActivity();
                ea.takePicture();
            }
        });

        firstNameEt     = rootView.findViewById(R.id.user_first_name);
        lastNameEt      = rootView.findViewById(R.id.user_last_name);
        jerseyNumberEt  = rootView.findViewById(R.id.user_number);
        lockerNumEt     = rootView.findViewById(R.id.locker_number);
        lockerComboEt   = rootView.findViewById(R.id.locker_combo_number);
        jobTitleLabel   = rootView.findViewById(R.id.job_title_label);
        jobTitleEt      = rootView.findViewById(R.id.job_title_input);
        positionEt      = rootView.findViewById(R.id.position_field);
        positionLabel   = rootView.findViewById(R.id.position_label);

        statusSpinner = (Spinner) rootView.findViewById(R.id.status_spinner);
        // Status positions 0 and 1 stand for status codes 1 and 2; refreshData and populateUser do
        // that mapping, and this listener does nothing.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
                R.array.user_status, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(adapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // do nothing
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        typeSpinner = (Spinner) rootView.findViewById(R.id.type_spinner);
        adapter = ArrayAdapter.createFromResource(mContext, R.array.user_type_set,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        // Switches between job title and class fields by type code: positions 1 and 2 give codes 2
        // and 3, which show the job title and hide the class; every other type shows the class.
        // INVISIBLE keeps each hidden field's layout space.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                switch (getSelectedType()) {
                    case 3:
                    case 2:
                        classLabel.setVisibility(View.INVISIBLE);
                        classSpinner.setVisibility(View.INVISIBLE);

                        jobTitleLabel.setVisibility(View.VISIBLE);
                        jobTitleEt.setVisibility(View.VISIBLE);
                        break;
                    default:
                        classLabel.setVisibility(View.VISIBLE);
                        classSpinner.setVisibility(View.VISIBLE);

                        jobTitleLabel.setVisibility(View.INVISIBLE);
                        jobTitleEt.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        classLabel = (TextView) rootView.findViewById(R.id.class_label);
        // Class positions 0 to 9 match the class codes that refreshData writes and populateUser
        // reads.
        classSpinner = (Spinner) rootView.findViewById(R.id.class_spinner);
        adapter = ArrayAdapter.createFromResource(mContext, R.array.user_classes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        classSpinner.setAdapter(adapter);

        barcodeEt = (EditText) rootView.findViewById(R.id.barcode);
        // Starts the scanner in single-barcode mode with the current barcode; the result comes
        // back to onActivityResult as RC_BARCODE_SCAN.
        rootView.findViewById(R.id.scan_barcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("originalBarcode", user.getBarcode());
                bundle.putInt(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_SINGLE_BARCODE);

                intent.putExtras(bundle);

                startActivityForResult(intent, RC_BARCODE_SCAN);
            }
        });

        TextView sportsLabel = rootView.findViewById(R.id.sports_label);
        // The label is a format string filled with the dynamic term returned by Util for "Sports".
        sportsLabel.setText(String.format(
                getString(R.string.edit_user_frag_sport_list_label),
                Util.getDynamicText(mContext, "Sports"))
        );

        sportsListview  = rootView.findViewById(R.id.sports_listview);
        // Each list item is a JSONObject; it is rebuilt as a Sport to get the cloud id and name
        // for the confirmation dialog, and a parse failure is only logged at level 4.
        sportsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                try {
                    JSONObject jObj = (JSONObject) adapterView.getItemAtPosition(i);
                    Sport s = new Sport(jObj);
                    showRemoveSportDialog(s.getCloudId(), s.getName());
                } catch (JSONException e)
                {
                    Log(4, "Failed to get selected sport.", e);
                }
            }
        });

        View addSport = rootView.findViewById(R.id.sports_add_button);
        addSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddSportDialog();
            }
        });

        View removeSport = rootView.findViewById(R.id.sports_remove_button);
        // This button only shows a hint snackbar; sports are removed by tapping an item in the
        // list.
        removeSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(
                        rootView,
                        String.format(
                                getString(R.string.edit_user_frag_sport_remove_snack),
                                Util.getDynamicText(mContext, "sport")),
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        });

        // populateUser writes to every widget found above, so it has to run after all the lookups.
        populateUser(user);

        return rootView;

    }

    /**
     * Looks up each id in the DOA, keeping the input order and skipping ids it returns null for; a
     * null array gives an empty list.
     */
    private List<Sport> initSports(String[] sportIds) {
        List<Sport> sports = new ArrayList<Sport>();
        if(sportIds != null) {
            for(String sportId : sportIds) {
                Sport s = db.getSport(sportId);
                if(s != null) {
                    sports.add(s);
                }
            }
        }
        return sports;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so refreshData can assume any non-null mListener is the host.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log("onSaveInstanceState");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pushes the current field values to the host whenever the fragment leaves the foreground,
        // so edits are not lost.
        refreshData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes refreshData a no-op after detach.
        mListener = null;
    }

    /**
     * The Log overloads fill in level 1 and a null exception, then all route to Debug.Log with
     * mContext.
     */
    private void Log(String message) {
        Log(1, message);
    }

    private void Log(int level, String message) {
        Log(level, message, null);
    }

    private void Log(int level, String message, Exception e) {
        Debug.Log(mContext, level, message, e);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The dialogs call this method directly, passing their own RC constant as the result code,
        // while the scan result arrives through startActivityForResult; the switch is on the
        // request code.
        switch(requestCode) {
            // An add result is ignored without a valid position and sport id. It is also ignored
            // if the sport is already listed, because getItemIndex returns -1 only for a new id;
            // picking a sport the user already has changes nothing and pushes nothing.
            case RC_ADD_SPORT_DIALOG:
                int sportListPos = data.getIntExtra("position", -1);
                String sportId = data.getStringExtra("sportId");

                if(sportListPos < 0 || sportId == null) {
                    // did not get valid data.
                    break;
                }

                if(sportsListAdapter.getItemIndex(sportId) == -1) {
                    Sport sportToAdd = db.getSport(sportId);
                    if (sportToAdd != null) {
                        sportsListAdapter.add(sportToAdd);
                    }
                    refreshData();
                }
                break;
            // Removes the matching entry by index and pushes the shorter list; a null, empty or
            // unknown id leaves the list as it is.
            case RC_REMOVE_SPORT_DIALOG:
                sportId = data.getStringExtra("sportId");

                if(sportId == null || sportId.isEmpty()) {
                    //Did not get sportId to use.
                    break;
                }

                int sportIndex = sportsListAdapter.getItemIndex(sportId);
                if(sportIndex > -1 ) {
                    sportsListAdapter.remove(sportIndex);
                    refreshData();
                }

                break;
            // Checks in order: nothing scanned, then owned by a user, then owned by an item, then
            // adopt. For example, allBarcodes [x], no user ids, no items and unknown [x] sets
            // mScannedBarcode to x; any user id instead shows the "another user" toast.
            case RC_BARCODE_SCAN:
                Log("RC_BARCODE_SCAN");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            String[] allBarcodes = bundle.getStringArray("com.telmevio.barcode.ALL_BARCODES");
                            String[] userIds = bundle.getStringArray("com.telmevio.barcode.USER_IDS");
                            List<BarcodeCaptureActivity.ScannedItem> itemIds = BarcodeCaptureActivity.getItemResult(bundle);
                            String[] unknownbarcodes = bundle.getStringArray("com.telmevio.barcode.UNKNOWN_BARCODES");
                            if (allBarcodes != null && allBarcodes.length > 0) {
                                if (userIds == null || userIds.length <= 0) {
                                    if(itemIds.size() <= 0) {
                                        if (unknownbarcodes != null && unknownbarcodes.length > 0) {
                                            // Only the first unknown barcode is used; it reaches
                                            // the host through refreshData, and the barcodeEt text
                                            // is not changed here.
                                            mScannedBarcode = unknownbarcodes[0];
                                            refreshData();
                                        } else {
                                            Toast.makeText(mContext, "No barcode scanned.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else {
                                        // user barcode is already an item.
                                        Toast.makeText(mContext, "That barcode is already used by another item.", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    //user barcode is already associated to a user
                                    Toast.makeText(mContext, "That barcode is already used by another user.", Toast.LENGTH_SHORT).show();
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

    /**
     * Converts the widget state into the codes the listener expects and sends them in one call; it
     * needs the views and sportsListAdapter that onCreateView creates.
     */
    public void refreshData() {
        if(mListener != null) {
            // Position 1 gives status 2; position 0, or no selection (-1), gives status 1.
            int status = statusSpinner.getSelectedItemPosition() == 1 ? 2 : 1;
            int type = getSelectedType();
            String firstName = firstNameEt.getText().toString();
            String lastName = lastNameEt.getText().toString();
            String jerseyNumber = jerseyNumberEt.getText().toString();
            String lockNum = lockerNumEt.getText().toString();
            String comboNum = lockerComboEt.getText().toString();
            String classString = "";
            String jobTitle = jobTitleEt.getText().toString();
            String position = positionEt.getText().toString();

            // Reverse of the table in populateUser; position 0 or any other position gives "n",
            // and position 3, for example, gives "so".
            switch(classSpinner.getSelectedItemPosition()) {
                case 1:
                    classString = "fr";
                    break;
                case 2:
                    classString = "frx";
                    break;
                case 3:
                    classString = "so";
                    break;
                case 4:
                    classString = "sox";
                    break;
                case 5:
                    classString = "ju";
                    break;
                case 6:
                    classString = "jux";
                    break;
                case 7:
                    classString = "se";
                    break;
                case 8:
                    classString = "sex";
                    break;
                case 9:
                    classString = "gt";
                    break;
                case 0:
                default:
                    classString = "n";
                    break;
            }

            String barcode = barcodeEt.getText().toString();
            // A pending scanned barcode takes precedence over the typed one.
            if(mScannedBarcode != null && !mScannedBarcode.isEmpty()) {
                barcode = mScannedBarcode;
            }
            // Sport cloud ids are sent in the adapter's display order.
            String[] sportIds = new String[sportsListAdapter.getCount()];
            for(int i=0; i<sportsListAdapter.getCount(); i++) {
                sportIds[i] = sportsListAdapter.getItemCloudId(i);
            }

            mListener.onFragmentInteraction(status, type, firstName, lastName, barcode, classString, jerseyNumber, lockNum, comboNum, jobTitle, position, sportIds);
        }
    }

    /**
     * Maps type spinner positions 0 to 4 onto type codes 1 to 5; position 3 gives 4, and position
     * 0 or no selection gives 1.
     */
    private int getSelectedType() {
        int type;
        switch(typeSpinner.getSelectedItemPosition()) {
            case 1:
                type = 2;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                type = 4;
                break;
            case 4:
                type = 5;
                break;
            default:
                type = 1;
                break;
        }

        return type;
    }

    /**
     * Loads the named image through ImageHelper's Glide request with the default corner radius,
     * showing the default item image while it loads.
     */
    public void setImage(String imageName) {
        RequestBuilder rb = ImageHelper.loadImageWithRoundedCorners(mContext, imageName, ImageHelper.IMAGE_CORNER_DEFAULT);
        ((RequestBuilder) rb.placeholder(R.drawable.default_item_image)).into(imageView);
    }

    /**
     * Replaces the current user and refills every widget. The position field is shown only for
     * type 1; for other types it and its label are set GONE, which also removes their space, and
     * this method does not make them visible again.
     */
    public void populateUser(User user) {
        this.user = user;
        mSports = initSports(user.getSports());
        setImage(user.getImageName());

        firstNameEt.setText(user.getFirstName());
        lastNameEt.setText(user.getLastName());
        jerseyNumberEt.setText(user.getJerseyNum());
        lockerNumEt.setText(user.getLockerNumber());
        lockerComboEt.setText(user.getLockerCombo());
        jobTitleEt.setText(user.getJobTitle());
        if(user.getType() == 1) {
            positionEt.setText(user.getPosition());
        }
        else {
            positionLabel.setVisibility(View.GONE);
            positionEt.setVisibility(View.GONE);
        }

        // Status 1 selects position 0 and status 2 selects position 1; any other status leaves the
        // spinner where it was.
        if(user.getStatus() == 1) {
            statusSpinner.setSelection(0);
        }
        else {
            if (user.getStatus() == 2) {
                statusSpinner.setSelection(1);
            }
        }

        // Reverse of getSelectedType: codes 1 to 5 select positions 0 to 4, and other codes leave
        // the selection unchanged, which drives the class and job title visibility listener.
        switch(user.getType()) {
            case 1:
                typeSpinner.setSelection(0);
                break;
            case 2:
                typeSpinner.setSelection(1);
                break;
            case 3:
                typeSpinner.setSelection(2);
                break;
            case 4:
                typeSpinner.setSelection(3);
                break;
            case 5:
                typeSpinner.setSelection(4);
                break;
        }

        // Converts the stored class code to a spinner position; a null, "n" or unrecognized code
        // selects position 0.
        int classSelection = 0;
        if(user.getClassYear() != null) {
            String targetClass = user.getClassYear();
            switch (targetClass) {
                case "fr":
                    classSelection = 1;
                    break;
                case "frx":
                    classSelection = 2;
                    break;
                case "so":
                    classSelection = 3;
                    break;
                case "sox":
                    classSelection = 4;
                    break;
                case "ju":
                    classSelection = 5;
                    break;
                case "jux":
                    classSelection = 6;
                    break;
                case "se":
                    classSelection = 7;
                    break;
                case "sex":
                    classSelection = 8;
                    break;
                case "gt":
                    classSelection = 9;
                    break;
                case "n":
                default:
                    classSelection = 0;
                    break;
            }
            classSpinner.setSelection(classSelection);
        }
        else {
            classSpinner.setSelection(0);
        }

        barcodeEt.setText(user.getBarcode());

        // Each call builds a new adapter over the freshly looked-up sports, so the list shows
        // exactly the user's stored sports again.
        sportsListAdapter = new SportAdapter(
                mContext,
                R.layout.adapter_json_list_item,
                mSports);
        sportsListview.setAdapter(sportsListAdapter);

    }

    /**
     * Sets the barcode field only once the view exists; mScannedBarcode is left alone, so a
     * scanned barcode still wins in refreshData.
     */
    public void updateBarcode(String barcode) {
        if(barcodeEt != null) {
            barcodeEt.setText(barcode);
        }
    }

    /**
     * Receives status 1 or 2, type codes 1 to 5, a class code string, the text fields as typed,
     * and the sports' cloud ids.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int status, int type, String firstName, String lastName, String barcode, String classYear, String jerseyNumber, String lockerNum, String lockerCombo, String jobTitle, String position, String[] sports);
    }


    /**
     * Lets the user pick one sport from every sport in the DOA and returns its cloud id to the
     * target fragment.
     */
    public static class AddSportDialog extends DialogFragment {
        private Context context;

        /**
         * Each Sport is written with toJSON into one JSONArray string, so the list fits in the
         * arguments bundle.
         */
        public static AddSportDialog newInstance(List<Sport> sportsDb) {
            AddSportDialog frag = new AddSportDialog();
            JSONArray allSports = new JSONArray();
            //Load up the Json object with sports
            for(Sport s : sportsDb) {
                allSports.put(s.toJSON());
            }

            Bundle args = new Bundle();
            args.putString("sportsDb", allSports.toString());
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            context = getActivity().getApplicationContext();
            String sportsDbString;
            JSONArray allSports;
            final List<JSONObject> sportJsonList = new ArrayList<JSONObject>();
            // If parsing fails partway, the objects already added stay in sportJsonList and the
            // dialog shows just those.
            try {
                sportsDbString = getArguments().getString("sportsDb");
                allSports = new JSONArray(sportsDbString);

                for(int i=0; i<allSports.length(); i++) {
                    sportJsonList.add(allSports.getJSONObject(i));
                }

            } catch (JSONException e) {
                Debug.Log(context, 4, "Unable to parse sports", e);
            }

            // JsonAdapter shows the "displayName" value of each sport object.
            JsonAdapter sportsAdapter = new JsonAdapter(
                    context,
                    R.layout.json_adapter_dialog_list,
                    sportJsonList,
                    "displayName");


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setAdapter(sportsAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "which" indexes sportJsonList in adapter order; if the object cannot
                            // be read as a Sport, no result is sent, but the dialog still closes.
                            JSONObject sportToAdd = sportJsonList.get(which);
                            try {
                                Sport sportFromDb = new Sport(sportToAdd);
                                sendResult(which, sportFromDb.getCloudId());
                            }
                            catch (JSONException e) {

                            }
                            dismiss();
                        }
                    })
                    .setTitle("Add " + Util.getDynamicText(context, "Sport"))
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });

            return builder.create();

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        /**
         * Calls the target fragment's onActivityResult with the target request code and
         * RC_ADD_SPORT_DIALOG as the result code; position is the index in the all-sports list,
         * not in the user's list.
         */
        private void sendResult(int position, String sportId) {
            Intent intent = new Intent();
            intent.putExtra("position", position);
            intent.putExtra("sportId", sportId);
            getTargetFragment().onActivityResult(getTargetRequestCode(), RC_ADD_SPORT_DIALOG, intent);
        }
    }

    /**
     * Confirms removing one sport and, on "Yes", returns its cloud id to the target fragment.
     */
    public static class RemoveSportDialog extends DialogFragment {

        public static RemoveSportDialog newInstance(String sportId, String sportName) {
            RemoveSportDialog frag = new RemoveSportDialog();
            Bundle args = new Bundle();
            args.putString("sportId", sportId);
            args.putString("sportName", sportName);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The id and name come from the arguments set in newInstance, so the dialog can be
            // rebuilt after re-creation.
            final String sportId = getArguments().getString("sportId");
            String sportName = getArguments().getString("sportName");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Are you sure you want to remove " + sportName + " from this persons active " + Util.getDynamicText(getActivity(), "sports") + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendResult(sportId);
                            dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        /**
         * Reports the confirmed id through the target fragment's onActivityResult with
         * RC_REMOVE_SPORT_DIALOG as the result code.
         */
        private void sendResult(String sportId) {
            Intent intent = new Intent();
            intent.putExtra("sportId", sportId);
            getTargetFragment().onActivityResult(getTargetRequestCode(), RC_REMOVE_SPORT_DIALOG, intent);
        }
    }

    /**
     * The dialog lists every sport the DOA returns; setting this fragment as target with
     * RC_ADD_SPORT_DIALOG routes its choice to the add case in onActivityResult.
     */
    private void showAddSportDialog() {
        AddSportDialog dialog = AddSportDialog.newInstance(db.getAllSports());

        dialog.setTargetFragment(this, RC_ADD_SPORT_DIALOG);
        dialog.show(getFragmentManager(), "AddSportDialog");
    }

    /**
     * Removal is offered only while more than one sport is listed, so this path never empties the
     * list; with one sport left a warning toast is shown instead.
     */
    private void showRemoveSportDialog(String sportId, String sportName) {
        if(sportsListAdapter.getCount() > 1) {
            RemoveSportDialog dialog = RemoveSportDialog.newInstance(sportId, sportName);

            dialog.setTargetFragment(this, RC_REMOVE_SPORT_DIALOG);
            dialog.show(getFragmentManager(), "RemoveSportDialog");
        }
        else {
            Toast.makeText(mContext,
                    String.format(
                            getString(R.string.edit_user_frag_sport_remove_warn),
                            Util.getDynamicText(mContext, "sport")),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Request codes for the two dialogs and the scanner; the dialogs also pass them as result
     * codes.
     */
    private static final int RC_ADD_SPORT_DIALOG = 1;
    private static final int RC_REMOVE_SPORT_DIALOG = 2;
    private static final int RC_BARCODE_SCAN = 3;
}
