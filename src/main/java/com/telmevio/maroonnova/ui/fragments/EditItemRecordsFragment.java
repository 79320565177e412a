/*
 * Shows the records of one item and lets the user add new ones. On creation it opens the local
 * database and starts DownloadRecordsTask, which asks the server for the item's records while the
 * screen orientation is locked. The result goes to refreshList, which fills the adapter and
 * toggles the empty and offline labels. The add button opens AddRecordDialog; its date field asks
 * the host EditItemActivity for a date picker, and the picked date comes back through
 * handleDatePickerResponse. Save hands the timestamp, type code and comments to the activity's
 * addItemRecord, and addRecordToList appends a single record to the held list and redraws it.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.ItemRecordListRecyclerViewAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.ItemRecord;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditItemRecordsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditItemRecordsFragment extends Fragment {
    /**
     * Key for the item id. newInstance omits it for a null id, and onCreate then reads "" instead.
     */
    private static final String ARG_ITEM_ID = "itemId";
    /**
     * Set in onAttach, which runs before onCreateView, so the adapter receives the host listener.
     * Cleared in onDetach.
     */
    private OnItemRecordFragmentInteractionListener mListener;
    private ItemRecordListRecyclerViewAdapter adapter;
    private DOA db;
    private Context mContext;
    /**
     * The most recent add dialog, kept so that a date picked in the activity can be written into
     * it.
     */
    private AddRecordDialog mAddRecordDialog;
    /**
     * The list last shown. A null download result leaves it unchanged, and addRecordToList appends
     * to it.
     */
    private List<ItemRecord> mItemRecordList;
    private String mItemId;
    TextView noRecordLabel;
    /**
     * Shown alongside noRecordLabel, but only in offline mode.
     */
    TextView noRecordOfflineLabel;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EditItemRecordsFragment.
     */
    public static EditItemRecordsFragment newInstance(String itemId) {
        EditItemRecordsFragment fragment = new EditItemRecordsFragment();
        Bundle args = new Bundle();
        if (itemId != null) {
            args.putString(ARG_ITEM_ID, itemId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            // Falls back to "" when the key is absent.
            mItemId = args.getString(ARG_ITEM_ID, "");
        }
        // Opened before the download and before onCreateView, so the adapter built there can use
        // it.
        db = new DOA(mContext);
        db.open();

        // The download starts here, before the view exists. Its result is applied later in
        // onPostExecute through refreshList, which uses the labels and adapter that onCreateView
        // sets up. The true flag lets onProgressUpdate show the progress dialog.
        DownloadRecordsTask downloadRecordsTask = new DownloadRecordsTask(this, true);
        downloadRecordsTask.execute(mItemId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_item_records, container, false);

        View addButton = view.findViewById(R.id.add_record_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeros tell the dialog to start on today's date.
                showAddRecordDialog(0, 0, 0);
            }
        });

        noRecordLabel = view.findViewById(R.id.no_records_label);
        noRecordOfflineLabel = view.findViewById(R.id.no_records_offline_label);

        // Set the adapter
        View recyclerView = view.findViewById(R.id.record_list);
        // The adapter is built only when the view is a RecyclerView. It starts with a null list
        // until refreshList fills it.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            RecyclerView rv = (RecyclerView) recyclerView;
            rv.setLayoutManager(new LinearLayoutManager(context));
            adapter = new ItemRecordListRecyclerViewAdapter(null, db, mListener);
            rv.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the listener, so a wrong host fails on attach
        // and not later on interaction.
        if (context instanceof OnItemRecordFragmentInteractionListener) {
            mListener = (OnItemRecordFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnItemRecordFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Shows the record list, or the empty labels when there are no records
    public void refreshList(List<ItemRecord> itemRecords) {
        Debug.Log(null, 0, "--refreshList--");
        // A null argument, as after a failed download, keeps the previous list. Only a non-null
        // list replaces it.
        if (itemRecords != null)
            mItemRecordList = itemRecords;

        // With no list held, the empty label shows, plus the offline label in offline mode, and
        // the adapter is left as is.
        if (mItemRecordList == null) {
            noRecordLabel.setVisibility(View.VISIBLE);
            if (NetworkRequest.isOfflineMode(mContext))
                noRecordOfflineLabel.setVisibility(View.VISIBLE);
        }
        else {
            // An empty list shows the same labels but still clears the adapter. A non-empty list
            // hides both labels.
            if (mItemRecordList.isEmpty()) {
                noRecordLabel.setVisibility(View.VISIBLE);
                if (NetworkRequest.isOfflineMode(mContext))
                    noRecordOfflineLabel.setVisibility(View.VISIBLE);
            }
            else {
                noRecordLabel.setVisibility(View.GONE);
                noRecordOfflineLabel.setVisibility(View.GONE);
            }
            // Clearing first keeps repeated refreshes from duplicating rows.
            adapter.clear();
            adapter.add(mItemRecordList);
        }
    }

    // Adds a record from the add record dialog to the list
    public void addRecordToList(ItemRecord itemRecord) {
        // Null is ignored, and the first record creates the list.
        if (itemRecord == null)
            return;
        if (mItemRecordList == null)
            mItemRecordList = new ArrayList<>();
        mItemRecordList.add(itemRecord);

        // refreshList receives the same list back, so it replaces nothing and only redraws.
        refreshList(mItemRecordList);
    }

    // Shows the add record dialog
    private void showAddRecordDialog(int year, int month, int day) {
        // Each call stores a new dialog, so handleDatePickerResponse targets the most recent one.
        mAddRecordDialog = AddRecordDialog.newInstance(year, month, day);
        mAddRecordDialog.show(getFragmentManager(), "EditItemDialog");
    }

    // Passes the date picked in the activity's date picker on to the add record dialog
    public void handleDatePickerResponse(int year, int month, int day) {
        // Does nothing if no dialog has been opened yet.
        if (mAddRecordDialog != null)
            mAddRecordDialog.setDate(year, month, day);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnItemRecordFragmentInteractionListener {
        void onItemRecordFragmentInteraction(View view, ItemRecord itemRecord);
    }

    // Dialog used to add a record
    public static class AddRecordDialog extends DialogFragment {
        /**
         * The dialog collects a date, record type and comments. It casts its activity to
         * EditItemActivity for the date picker and for saving, so it only works inside that
         * activity.
         */
        EditText dateInput;

        /**
         * The date parts travel in the arguments, with a 0-based month as in Calendar.
         */
        public static AddRecordDialog newInstance(int year, int month, int day) {
            AddRecordDialog f = new AddRecordDialog();
            Bundle args = new Bundle();
            args.putInt("year", year);
            args.putInt("month", month);
            args.putInt("day", day);

            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int year = args.getInt("year");
            int month = args.getInt("month");
            int day = args.getInt("day");

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_record, null);
            dateInput = view.findViewById(R.id.date_input);
            // Year 0 means no date was given, so today's date from Calendar is used.
            if (year == 0) {
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
            // dateInput must be found before this call, because setDate writes into it.
            setDate(year, month, day);

            // Tapping the field opens the activity's date picker. The picked date returns through
            // handleDatePickerResponse into setDate.
            dateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditItemActivity activity = (EditItemActivity) getActivity();
                    activity.showDatePickerDialog();
                }
            });

            final Spinner typeInput = view.findViewById(R.id.type_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.item_record_options, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            typeInput.setAdapter(adapter);

            final EditText commentsEt = view.findViewById(R.id.comments_input);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryDialog);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The date is read back from the text that setDate wrote.
                            long ts = Util.dateToLong(dateInput.getText().toString());
                            // Spinner positions 0 to 7 map to fixed type codes, and any other
                            // position leaves type 0. The positions follow
                            // R.array.item_record_options, so reordering or adding entries there
                            // needs this switch updated.
                            int type = 0;
                            // Maps the spinner position to the record type
                            switch (typeInput.getSelectedItemPosition()) {
                                case 0:
                                    type = 30;
                                    break;
                                case 1:
                                    type = 35;
                                    break;
                                case 2:
                                    type = 36;
                                    break;
                                case 3:
                                    type = 37;
                                    break;
                                case 4:
                                    type = 44;
                                    break;
                                case 5:
                                    type = 45;
                                    break;
                                case 6:
                                    type = 46;
                                    break;
                                case 7:
                                    type = 47;
                                    break;
                            }
                            String comments = commentsEt.getText().toString();
                            // Storing the record is left to the activity. The dialog does not
                            // touch the fragment's list.
                            EditItemActivity activity = (EditItemActivity) getActivity();
                            activity.addItemRecord(ts, type, comments);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled dialog
                        }
                    });
            return builder.create();
        }

        /**
         * Writes month/day/year, shifting the 0-based month. For example, month 0 and day 5
         * produce "1/5/" followed by the year. It needs dateInput, which is set in onCreateDialog.
         */
        public void setDate(int year, int month, int day) {
            // Month is counted 0 - 11
            dateInput.setText(String.valueOf(month + 1) + "/" + String.valueOf(day) + "/" + String.valueOf(year));
        }
    }

    // Downloads user itemRecords for an item
    private static class DownloadRecordsTask extends AsyncTask<String, String, List<ItemRecord>> {
        /**
         * Despite its name, this holds the fragment, so a released fragment makes doInBackground
         * return null.
         */
        private WeakReference<EditItemRecordsFragment> weakReferenceContext;
        private ProgressDialog progBar;
        /**
         * The orientation requested before the lock. It is restored in onPostExecute or
         * onCancelled.
         */
        int mLastOrientation;
        /**
         * Only gates onProgressUpdate. setupProgBar builds the dialog either way.
         */
        private boolean mShowDialog;

        /**
         * Initializes a task to download a list of user item records
         *
         * @param context The fragment that created this task
         */
        private DownloadRecordsTask(EditItemRecordsFragment context, boolean showDialog) {
            weakReferenceContext = new WeakReference<>(context);
            this.mShowDialog = showDialog;
        }

        /**
         * Called before executing the task.
         * Locks the orientation and sets up the progress dialog
         */
        @Override
        protected void onPreExecute() {
            // Saves the requested orientation before locking it, so the lock can be undone when
            // the task ends.
            EditItemRecordsFragment context = weakReferenceContext.get();
            if (context != null) {
                mLastOrientation = context.getActivity().getRequestedOrientation();
                context.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            // The dialog is built here on the main thread and shown from onProgressUpdate.
            setupProgBar();
        }

        /**
         * Executes making request to server for user data
         * Parses the json and grabs the user itemRecords
         *
         * @return The users list of itemRecords
         */
        @Override
        protected List<ItemRecord> doInBackground(String... params) {
            EditItemRecordsFragment context = weakReferenceContext.get();
            if (context == null)
                return null;

            // Stays empty and is still returned if the records array cannot be read.
            List<ItemRecord> itemRecords = new ArrayList<>();

            // If building this object fails, only a warning is logged and the request is sent with
            // an empty object.
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("itemId", params[0]);
            }
            catch (JSONException e) {
                Debug.warn("Download records: Unable to create request.");
            }

            String endpoint = "/api/item";
            HttpRequest request = new HttpRequest();
            request.setUrl(Consts.hostAddress(context.getActivity()) + endpoint);
            request.setMethod(0);
            request.setAction("searchRecords");
            request.setRequestData(dataObj);
            // Not cacheable, so each download asks the server again.
            request.setCacheable(false);

            HttpResponse response = NetworkRequest.makeRequest(context.getActivity(), request);
            // Status 605, a network error, a 200 without a parsed server response and any other
            // status all return null, which refreshList treats as keeping the previous list.
            if (response.getStatus() == 605)
                return null;
            else {
                if (response.isNetworkError()) {
                    return null;
                }

                if (response.getStatus() == 200) {
                    JSONObject serverResponse = response.getServerResponse();
                    if (serverResponse == null) {
                        return null;
                    }

                    try {
                        // A missing or non-array "itemRecords" field lands in the outer catch, and
                        // the empty list is returned instead of null.
                        JSONArray allItemRecordsArray = serverResponse.getJSONArray("itemRecords");

                        for (int i = 0; i < allItemRecordsArray.length(); i++) {
                            try {
                                JSONObject itemRecordObj = allItemRecordsArray.optJSONObject(i);
                                ItemRecord aItem = new ItemRecord(itemRecordObj);

                                // Records with an empty cloud id are dropped. A record that throws
                                // JSONException is logged and skipped without stopping the loop.
                                if (!aItem.getCloudId().isEmpty()) {
                                    itemRecords.add(aItem);
                                }
                            } catch (JSONException e) {
                                Debug.error("Item JSON parse error", e);
                                continue;
                            }
                        }

                    } catch (JSONException e) {
                        Debug.error("Download records: Unable to parse response.", e);
                    }
                }
                else {
                    return null;
                }
            }
            return itemRecords;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Shows the dialog on the first update, and only when the task was created with
            // showDialog true.
            if (progBar != null && mShowDialog) {
                progBar.setMessage(progress[0]);
                if (!progBar.isShowing())
                    progBar.show();
            }
        }

        /**
         * Runs instead of onPostExecute after cancellation, so the list is not refreshed but the
         * orientation is still restored.
         */
        @Override
        protected void onCancelled(List<ItemRecord> records) {
            super.onCancelled(records);
            if (progBar != null) {
                progBar.dismiss();
            }
            EditItemRecordsFragment fragment = weakReferenceContext.get();
            if (fragment != null) {
                fragment.getActivity().setRequestedOrientation(mLastOrientation);
            }
        }

        /**
         * The orientation must be restored before the task ends, or the screen stays locked. A
         * fragment that was left before the download ended has no activity, and is skipped.
         */
        @Override
        protected void onPostExecute(List<ItemRecord> records) {
            if (progBar != null) {
                progBar.dismiss();
            }
            EditItemRecordsFragment fragment = weakReferenceContext.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.getActivity().setRequestedOrientation(mLastOrientation);
                fragment.refreshList(records);
            }
        }

        /**
         * The dialog's Cancel button cancels the dialog, and its cancel listener cancels the task
         * with interruption. Because the dialog is cancelable, a back press follows the same path,
         * and both end in onCancelled.
         */
        private void setupProgBar() {
            EditItemRecordsFragment fragment = weakReferenceContext.get();
            if (fragment != null) {
                progBar = new ProgressDialog(fragment.getActivity());
                progBar.setMessage("Please Wait...");
                progBar.setCancelable(true);
                progBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progBar.cancel();
                    }
                });
                progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTask();
                    }
                });
            }
        }

        private void cancelTask() {
            cancel(true);
        }


    }
}
