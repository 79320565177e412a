/*
 * Shows an item's stock per size, with the rows taken from the size chart and the quantities from
 * the item's existing sizes. Sizes and chart travel through the arguments as strings and are
 * parsed back in onCreate. onCreateView creates an empty adapter and calls populateUi, which
 * stores both and rebuilds the rows through refreshSizeList. Tapping a row opens a popup whose
 * choices call back to the host activity to show quantity, barcode or alert dialogs. The host can
 * push new size data later through updateSizeData.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.ItemSizeRecyclerViewAdapter;
import com.telmevio.maroonnova.adapter.RecyclerViewAdapterInterface;
import com.telmevio.maroonnova.model.ItemSize;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SizeChartSize;
import com.telmevio.maroonnova.utils.Debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click callback through onListItemClick, so row taps come back here to
 * build the popup.
 */
public class EditItemSizeFragment extends Fragment implements RecyclerViewAdapterInterface {

    private static final String ARG_SIZES = "sizes";
    private static final String ARG_SIZE_CHART = "sizeChart";

    /**
     * Per-item size data, including quantities, matched to chart sizes by id. With arguments
     * present and no stored sizes it is an empty list; without any arguments it stays null.
     */
    private List<ItemSize> mSizes;
    private SizeChart mSizeChart;
    private OnItemSizeFragmentInteractionListener mListener;
    private Context mContext;
    private ItemSizeRecyclerViewAdapter adapter;
    private TextView sizeChartTv;

    private static final String className = "EditItemSizeFragment";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EditItemSizeFragment() {
    }

    /**
     * Each size and the chart are stored as toString text, which onCreate reparses with the
     * ItemSize and SizeChart String constructors. A null argument is simply omitted.
     */
    public static EditItemSizeFragment newInstance(List<ItemSize> sizes, JSONObject sizeChart) {
        EditItemSizeFragment fragment = new EditItemSizeFragment();
        Bundle args = new Bundle();
        if (sizes != null) {
            String[] aryAsStr = new String[sizes.size()];
            for (int i = 0; i < sizes.size(); i++) {
                aryAsStr[i] = sizes.get(i).toString();
            }
            args.putStringArray(ARG_SIZES, aryAsStr);
        }
        if (sizeChart != null) {
            args.putString(ARG_SIZE_CHART, sizeChart.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Log("--onCreate--");
        if (getArguments() != null) {
            // A size that fails to parse is logged at level 3 and skipped, so the rest still load.
            mSizes = new ArrayList<>();
            String[] aryAsStr = getArguments().getStringArray(ARG_SIZES);
            if (aryAsStr != null) {
                for (String curr : aryAsStr) {
                    try {
                        mSizes.add(new ItemSize(curr));
                    } catch (JSONException e) {
                        Log(3, "Unable to parse size array.", e);
                    }
                }
            }

            // A chart that fails to parse leaves mSizeChart null, which later makes
            // refreshSizeList show nothing.
            String sizeChartAsStr = getArguments().getString(ARG_SIZE_CHART, null);
            if (sizeChartAsStr != null) {
                try {
                    mSizeChart = new SizeChart(sizeChartAsStr);
                } catch (JSONException e) {
                    Log(3, "Unable to parse size chart.", e);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log(0, "--onCreateView--");
        View view = inflater.inflate(R.layout.fragment_edit_item_size_list, container, false);

        sizeChartTv = (TextView) view.findViewById(R.id.size_chart_label);

        // Set the adapter
        View v2 = view.findViewById(R.id.listview);
        Context context = v2.getContext();
        RecyclerView recyclerView = (RecyclerView) v2;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Starts with no rows; populateUi fills it straight away from the parsed arguments.
        adapter = new ItemSizeRecyclerViewAdapter(null, this);
        recyclerView.setAdapter(adapter);

        populateUi(mSizes, mSizeChart);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log(0, "--onAttach--");
        if (context instanceof OnItemSizeFragmentInteractionListener) {
            mListener = (OnItemSizeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log(0, "--onDetach--");
        super.onDetach();
        mListener = null;
    }

    /**
     * Opens the quantity dialog for every size whose id equals sizeId, the same way the popup's
     * adjust action does. No dialog opens if nothing matches, and an item with a null id would
     * throw.
     */
    public void forceClick(String sizeId) {
        for (ItemSize currSize : mSizes) {
            if (currSize.getId().equals(sizeId)) {
                mListener.showAdjQtyDialog(2, currSize.getMainQty(), currSize.getId(), currSize.getName());
            }
        }

    }

    @Override
    public void onListItemClick(View view, final Object obj) {
        // The adapter hands back the row's model object, which is expected to be an ItemSize.
        final ItemSize itemSize = (ItemSize) obj;
        View view2 = view.findViewById(R.id.button);
        PopupMenu popup = new PopupMenu(mContext, view2);

        // Each menu action forwards the tapped size's id, name and current value to the host.
        // Returning false for other ids lets the menu handle them itself.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_adjust_qty:
                        mListener.showAdjQtyDialog(2, itemSize.getMainQty(), itemSize.getId(), itemSize.getName());
                        return true;
                    case R.id.action_barcode:
                        mListener.showSizeBarcodeDialog(itemSize.getId(), itemSize.getName(), itemSize.getBarcode());
                        return true;
                    case R.id.action_alert_aty:
                        mListener.showSizeAlertQtyDialog(itemSize.getId(), itemSize.getName(), itemSize.getAlertQty());
                        return true;
                    default:
                        return false;
                }
            }
        });

        // The menu resource is inflated after the listener is set and before show, so the popup
        // opens with its items already present.
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_item_size_popup, popup.getMenu());
        popup.show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnItemSizeFragmentInteractionListener {
        void showSizeAlertQtyDialog(String sizeId, String name, int value);
        /**
         * The fragment always passes mode 2, the main quantity, and the size id and name as title
         * and subtitle.
         */
        void showAdjQtyDialog(int mode, int mainQty, String title, String subTitle);
        void updateSizeItem(String sizeId, String actionTitle, Integer qty);
        void showSizeBarcodeDialog(String sizeId, String name, String value);
    }

    /**
     * Rebuilds the rows in chart order, so the chart decides which sizes appear and the item data
     * only supplies their values.
     */
    public void refreshSizeList() {
        Log(0, "--refreshSizeList--");
        // Get sizes from chart
        if (mSizeChart == null) {
            return;
        }

        List<ItemSize> updateSizes = new ArrayList<>();
        // Archived chart sizes are left out. For example, a chart of S, M (archived) and L, with
        // item data for L only, gives rows for a new S and the existing L.
        for (SizeChartSize currSize : mSizeChart.getSizeList()) {
            if (!currSize.isArchived()) {
                // Find in sizes
                ItemSize currItemSize = getItemSize(currSize.getId());
                if (currItemSize == null) {
                    currItemSize = new ItemSize();
                    currItemSize.setId(currSize.getId());
                }

                // The chart's name overrides the stored one when it has one; with null, the
                // existing name is kept.
                String currName = currSize.getName(null);
                if (currName != null) {
                    currItemSize.setName(currName);
                }

                updateSizes.add(currItemSize);
            }
        }

        // The contents are cleared before the new list is added, so rows for sizes no longer on
        // the chart or now archived disappear.
        adapter.clear();
        adapter.add(updateSizes);
    }

    /**
     * Null input is ignored, keeping the current data and rows.
     */
    public void updateSizeData(List<ItemSize> sizeData) {
        if (sizeData != null) {
            mSizes = sizeData;
            refreshSizeList();
        }

    }

    /**
     * Linear search that returns the first size with the given id, or null when there is no data,
     * no id or no match.
     */
    private ItemSize getItemSize(String sizeId) {
        if (mSizes != null && sizeId != null) {
            for (int i = 0; i < mSizes.size(); i++) {
                ItemSize currSize = mSizes.get(i);
                if (currSize.getId().equals(sizeId)) {
                    return currSize;
                }
            }
        }
        return null;
    }

    /**
     * Must be called after onCreateView, because it writes to the label and the adapter. A null
     * chart leaves the label unchanged and clears nothing, since refreshSizeList returns early.
     */
    public void populateUi(List<ItemSize> sizes, SizeChart sizeChart) {
        this.mSizes = sizes;
        this.mSizeChart = sizeChart;
        if (mSizeChart != null) {
            sizeChartTv.setText("Size Chart: " + mSizeChart.getName());
        }
        refreshSizeList();
    }

    /**
     * Logging helpers that default to level 1 and send everything to Debug.Log, tagged with this
     * class's name.
     */
    private void Log(String msg) {
        Log(1, msg);
    }
    private void Log(int level, String msg) {
        Log(level, msg, null);
    }
    private void Log(int level, String msg, Exception e) {
        Debug.Log(mContext, level, className, msg, e);
    }
}
