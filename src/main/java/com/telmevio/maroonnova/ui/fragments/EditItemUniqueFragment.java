/*
 * Shows a size chart label and an add button for an item edited with unique sub-data. The layout
 * is shared with the serial fragment. newInstance stores a chart id and the sub-data as strings.
 * onCreate opens the database, looks up the chart and parses the sub-data. onCreateView fills the
 * label, sets up the list with a linear layout, and wires the add button to the host
 * EditItemActivity. The host must implement OnItemUniqueFragmentInteractionListener or attaching
 * fails.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.ItemSerialListRecyclerViewAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SubData;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.utils.Debug;

import org.json.JSONException;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnItemUniqueFragmentInteractionListener}
 * interface.
 */
public class EditItemUniqueFragment extends Fragment {

    public static final String ARG_SIZE_CHART_ID = "sizeChartId";
    public static final String ARG_SUB_DATA = "subData";
    private DOA db;
    private OnItemUniqueFragmentInteractionListener mListener;
    private SizeChart mSizeChart;
    private SubData mSubData;
    private Context mContext;
    ItemSerialListRecyclerViewAdapter subItemAdapter;

    private static final String className = "EditItemUniqueFragment";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EditItemUniqueFragment() {
    }

    /**
     * Null values are left out of the bundle; the sub-data is stored as its toString text for
     * SubData's String constructor to read back.
     */
    public static EditItemUniqueFragment newInstance(String sizeChartId, SubData subData) {
        EditItemUniqueFragment fragment = new EditItemUniqueFragment();
        Bundle args = new Bundle();
        if (sizeChartId != null) {
            args.putString(ARG_SIZE_CHART_ID, sizeChartId);
        }

        if (subData != null) {
            args.putString(ARG_SUB_DATA, subData.toString());
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        db = new DOA(mContext);
        // The database is opened before the arguments are read, because the chart is looked up by
        // id right here.
        db.open();

        if (getArguments() != null) {
            String sizeChartId = getArguments().getString(ARG_SIZE_CHART_ID);
            if (sizeChartId != null) {
                mSizeChart = db.getSizeChart(sizeChartId);
            }

            String subDataAsStr = getArguments().getString(ARG_SUB_DATA);
            // If parsing fails, the error is logged at level 4 and mSubData keeps its previous
            // value. With no stored sub-data it is set to null.
            if (subDataAsStr != null) {
                try {
                    mSubData = new SubData(subDataAsStr);
                } catch (JSONException e) {
                    Log(4, "Unable to parse sub data.");
                }
            } else {
                mSubData = null;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_item_serial, container, false);

        // Display Size Chart
        TextView sizeChartTv = (TextView) view.findViewById(R.id.size_chart_label);
        // Without a chart the label is blanked explicitly, so nothing from the layout shows
        // through.
        if (mSizeChart != null) {
            sizeChartTv.setText("Size Chart: " + mSizeChart.getName());
        } else {
            sizeChartTv.setText("");
        }

        // Set the adapter
        View v2 = view.findViewById(R.id.listview);
        // The list is configured only if the view found under that id really is a RecyclerView.
        if (v2 instanceof RecyclerView) {
            Context context = v2.getContext();
            RecyclerView recyclerView = (RecyclerView) v2;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            if (mSizeChart != null) {
                mSizeChart.getCloudId();
            }

            recyclerView.setAdapter(subItemAdapter);
        }

        View addBtn = view.findViewById(R.id.add_button);
        // Casts the host to EditItemActivity, so this fragment only works inside that activity.
        // The chart may be null.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditItemActivity) mContext).showAddItemDialog(mSizeChart, null);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener interface throws a
        // RuntimeException.
        if (context instanceof OnItemUniqueFragmentInteractionListener) {
            mListener = (OnItemUniqueFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnItemUniqueFragmentInteractionListener {
        void onItemRecordListInteraction(View view, String itemId);
    }


    /**
     * Logging helpers default to level 1 and forward the message to Debug.Log, tagged with this
     * class's name.
     */
    private void Log(String message) {
        Log(1, message);
    }

    private void Log(int level, String message) {
        Log(level, message, null);
    }

    private void Log(int level, String message, Exception ex) {
        Debug.Log(mContext, level, className, message, ex);
    }
}
