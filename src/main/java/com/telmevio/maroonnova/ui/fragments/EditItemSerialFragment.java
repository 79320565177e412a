/*
 * Hosts a list of serial sub-items for the item being edited, plus a size chart label and an add
 * button. newInstance packs a size chart id and the sub-items as strings into the arguments.
 * onCreate opens the database and parses those strings back into SubItem objects. onCreateView
 * builds the list and calls populateUi, which looks up the chart, drops archived entries and
 * creates or refreshes the adapter. The host can later call populateUi, addSubItem or
 * addAllSubItems, but only after onCreateView has bound the views.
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
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnItemSerialFragmentInteractionListener}
 * interface.
 */
public class EditItemSerialFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; they must match for the arguments to
     * round-trip.
     */
    public static final String ARG_SIZE_CHART_ID = "sizeChartId";
    public static final String ARG_SUB_ITEMS = "subItems";
    private DOA db;
    private OnItemSerialFragmentInteractionListener mListener;
    private SizeChart sizeChart;
    private Context mContext;
    private List<SubItem> argPassedSubItems;
    private TextView sizeChartTv;
    private String argSizeChartId;
    private RecyclerView recyclerView;
    /**
     * Stays null until populateUi first runs after view creation; after that the same adapter is
     * refreshed rather than replaced.
     */
    ItemSerialListRecyclerViewAdapter subItemAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EditItemSerialFragment() {
    }

    /**
     * A null argument is simply not stored, so onCreate reads it back as null. Each sub-item is
     * stored as its toString text, which onCreate hands to the SubItem String constructor, so that
     * text must be something that constructor can parse.
     */
    public static EditItemSerialFragment newInstance(String sizeChartId, List<SubItem> subItems) {
        EditItemSerialFragment fragment = new EditItemSerialFragment();
        Bundle args = new Bundle();
        if (sizeChartId != null) {
            args.putString(ARG_SIZE_CHART_ID, sizeChartId);
        }
        if (subItems != null) {
            String[] aryItemsAsStr = new String[subItems.size()];
            for (int i = 0; i < subItems.size(); i++) {
                aryItemsAsStr[i] = subItems.get(i).toString();
            }
            args.putStringArray(ARG_SUB_ITEMS, aryItemsAsStr);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database handle is opened here because populateUi and the adapter both need it for
        // size chart lookups.
        mContext = getActivity();
        db = new DOA(mContext);
        db.open();

        if (getArguments() != null) {
            argSizeChartId = getArguments().getString(ARG_SIZE_CHART_ID);

            String[] aryItemsAsStr = getArguments().getStringArray(ARG_SUB_ITEMS);
            // Without a stored array the list becomes empty, not null, so populateUi can iterate
            // it. If the fragment has no arguments at all, the list stays null.
            if (aryItemsAsStr != null) {
                argPassedSubItems = new ArrayList<SubItem>();
                for (String curr : aryItemsAsStr) {
                    try {
                        argPassedSubItems.add(new SubItem(curr));
                    } catch (JSONException e) {
                        // An entry that fails to parse is logged and skipped, so the rebuilt list
                        // can be shorter than the one passed in.
                        e.printStackTrace();
                    }
                }
            } else {
                argPassedSubItems = new ArrayList<>();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_item_serial, container, false);

        sizeChartTv = (TextView) view.findViewById(R.id.size_chart_label);

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.listview);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        View addBtn = view.findViewById(R.id.add_button);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditItemActivity) mContext).showAddItemDialog(sizeChart, null);
            }
        });
        // Clearing the adapter forces populateUi to create a new one and attach it to this freshly
        // inflated RecyclerView, instead of refreshing an adapter bound to an older view.
        subItemAdapter = null;
        populateUi(argSizeChartId, argPassedSubItems);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, which is passed on to the adapter;
        // otherwise attaching fails with a RuntimeException.
        if (context instanceof OnItemSerialFragmentInteractionListener) {
            mListener = (OnItemSerialFragmentInteractionListener) context;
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

    public void populateUi(String sizeChartId, List<SubItem> subItems) {
        argSizeChartId = sizeChartId;
        // Resolves the chart from the database on every call, so the label and the add dialog
        // follow the latest id. A null id leaves both without a chart. Expects a non-null list and
        // views that onCreateView has already bound.
        sizeChart = (sizeChartId == null) ? null : db.getSizeChart(sizeChartId);
        argPassedSubItems = subItems;
        sizeChartTv.setText(sizeChart == null ? "" : "Size Chart: " + sizeChart.getName());

        // Walks backwards so that removing an index does not shift entries not yet checked; for
        // example, with three items where index 2 is archived, only that item goes. The caller's
        // own list is changed in place.
        for (int i = argPassedSubItems.size() - 1; i >= 0; i--) {
            if (argPassedSubItems.get(i).isArchived()) {
                argPassedSubItems.remove(i);
            }
        }

        // The first call builds the adapter with the database and listener; later calls refresh it
        // with the same, already filtered list.
        if (subItemAdapter == null) {
            subItemAdapter = new ItemSerialListRecyclerViewAdapter(argPassedSubItems, argSizeChartId, false, db, mListener);
            recyclerView.setAdapter(subItemAdapter);
        } else {
            subItemAdapter.refresh(subItems, argSizeChartId, false);
        }
    }

    public void addSubItem(SubItem subItem) {
        // Calls made before the adapter exists, or with a null item, do nothing. Archived items
        // are never shown.
        if (subItemAdapter != null && subItem != null) {
            if (!subItem.isArchived()) {
                subItemAdapter.add(subItem);
            }
        }
    }

    public void addAllSubItems (List<SubItem> subItemList) {
        if (subItemAdapter != null && subItemList != null) {

            // Removes archived entries from the caller's list in place, walking backwards for the
            // same index reason as populateUi, then replaces the adapter's contents wholesale.
            for (int i = subItemList.size() - 1; i >= 0; i--) {
                if (subItemList.get(i).isArchived()) {
                    subItemList.remove(i);
                }
            }

            subItemAdapter.clear();
            subItemAdapter.addAll(subItemList);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnItemSerialFragmentInteractionListener {
        /**
         * Passed to the adapter, which reports a row interaction with its view and sub-item.
         */
        void onItemSerialFragmentInteraction(View view, SubItem subItem);
    }

}
