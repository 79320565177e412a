/*
 * Shows a size spinner for each active size chart of the user's sports, with the universal "uni"
 * sport first, and reports the chosen sizes back to the host activity. newInstance packs the saved
 * user charts and sport codes into the arguments, and onCreate parses them. onCreateView reads
 * every chart from the local DOA database, groups the charts under a title for each sport, and
 * registers one spinner per chart in mSpinnerList. Any selection sets anySizeChanged, and onPause
 * then calls refreshData, which turns each spinner's choice into a UserSizeChart JSON entry for
 * the listener. The host must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.JsonAdapter;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.UserSizeChart;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EditUserSizeChartFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class EditUserSizeChartFragment extends Fragment {
    /**
     * Tag passed to Debug.Log with every message from the Log helpers below.
     */
    private static final String className = "EditUserSizeChartFragment";

    /**
     * The user charts are stored as their toString() text and parsed again in onCreate.
     */
    private static final String ARG_USER_SIZE_CHART = "userSizeChart";
    private static final String ARG_USER_SPORTS = "userSports";

    private Context mContext;

    /**
     * Saved chart-to-size choices, used only to preselect spinners; filled only when the fragment
     * has arguments.
     */
    private List<UserSizeChart> mUserCharts;
    private String[] mUserSports;

    private DOA db;
    /**
     * Placeholder entry with id "none" placed at index 0 of every spinner; if it stays selected,
     * refreshData sends "none" as that chart's size id.
     */
    private JSONObject mjNotSetSize;

    /**
     * One spinner per shown chart, tagged with the chart's cloud id so refreshData can pair each
     * selection with its chart.
     */
    private List<Spinner> mSpinnerList;
    /**
     * Stays false until a spinner reports a selection; while false, refreshData sends nothing.
     */
    private boolean anySizeChanged = false;

    private OnFragmentInteractionListener mListener;

    LinearLayout rootLayout;

    public EditUserSizeChartFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment EditUserSizeChartFragment.
     */
    public static EditUserSizeChartFragment newInstance(JSONArray userCharts, String[] sports) {
        EditUserSizeChartFragment fragment = new EditUserSizeChartFragment();
        Bundle args = new Bundle();
        // A null input leaves its key out, and onCreate then falls back to no charts or an empty
        // sport list.
        if(userCharts != null)
            args.putString(ARG_USER_SIZE_CHART, userCharts.toString());
        if(sports != null)
            args.putStringArray(ARG_USER_SPORTS, sports);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Log(0, "--onCreate--");
        db = new DOA(mContext);
        db.open();
        if (getArguments() != null) {
            mUserCharts = new ArrayList<>();
            String jSize = getArguments().getString(ARG_USER_SIZE_CHART);
            if(jSize != null) {
                Log("userChart: " + jSize);
                JSONArray jaSize = null;
                // Text that cannot be parsed leaves jaSize null, so no saved choices are loaded; a
                // single bad element is logged and skipped while the others are kept.
                try {
                    jaSize = new JSONArray(jSize);
                } catch (JSONException e) {}

                if(jaSize != null) {
                    for (int i = 0; i < jaSize.length(); i++) {
                        try {
                            mUserCharts.add(new UserSizeChart(jaSize.getJSONObject(i)));
                        } catch (JSONException e) {
                            Log(3, "Invalid size chart.", e);
                        }
                    }
                }
            }

            mUserSports = getArguments().getStringArray(ARG_USER_SPORTS);
            if(mUserSports == null) {
                mUserSports = new String[] {};
            }
        }
        else {
            Log(3, "No args");
        }

        mSpinnerList = new ArrayList<>();
        mjNotSetSize = new JSONObject();
        try {
            mjNotSetSize.put("id", "none");
            mjNotSetSize.put("dn", "Not Set");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log(0, "--onCreateView--");
        // Rebuilding the view must drop spinners from an earlier view, or refreshData would read
        // detached ones.
        mSpinnerList.clear();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_user_size_chart, container, false);
        rootLayout = view.findViewById(R.id.content_container);

        // One extra slot for "uni"; for example, user sports {"a","b"} give sports
        // {"uni","a","b"}, so universal charts are listed first.
        int sportCount = mUserSports.length + 1;
        String[] sports = new String[sportCount];
        sports[0] = "uni";
        for(int k = 0; k < mUserSports.length; k++) {
            sports[k + 1] = mUserSports[k];
        }

        // Charts are fetched once and then filtered per sport below, so sections follow the order
        // of sports while charts keep the order the database returned.
        List<SizeChart> allCharts = db.getAllSizeCharts(sports, Util.getCurrentSport(mContext));

        for(int k = 0; k < sportCount; k++) {
            String currentSport = sports[k];
            List<SizeChart> sportCharts = new ArrayList<>();
            for(SizeChart chart : allCharts) {
                if (chart != null) {
                    if (!chart.isArchived() && chart.getSport().equals(currentSport)) {
                        sportCharts.add(chart);
                    }
                }
            }
            // A sport with no active charts gets neither a title nor rows.
            if(!sportCharts.isEmpty()) {
                TextView tvSportTitle = new TextView(mContext);
                tvSportTitle.setText(db.getSportName(currentSport, "Unknown Sport"));
                tvSportTitle.setTextSize(18);
                tvSportTitle.setTypeface(Util.FontManager.getTypeface(mContext, "Lato-Regular.ttf"));
                tvSportTitle.setTextColor(getResources().getColor(R.color.colorSecondary));
                rootLayout.addView(tvSportTitle);

                for(SizeChart chart : sportCharts) {
                    if(chart != null)
                        addChartToView(chart, inflater, rootLayout);
                }
            }
        }
        rootLayout.invalidate();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host receives results through this interface, so a host that does not implement it
        // is rejected at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause delivers the choices when the user leaves this screen.
        refreshData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Exits quietly when detached or when nothing was selected; otherwise it sends one entry per
     * spinner, including "none" for Not Set, and skips a spinner whose entry fails to build,
     * calling the listener only if at least one entry results.
     */
    public void refreshData() {
        if(mListener == null)
            return;

        if(!anySizeChanged) {
            return;
        }

        JSONArray userSizes = new JSONArray();
        for(Spinner spinner : mSpinnerList) {
            String chartId = (String)spinner.getTag();
            JSONObject jSize = (JSONObject) spinner.getSelectedItem();

            if(jSize == null) {
                continue;
            }

            String sizeId  = null;
            try {
                sizeId  = jSize.getString("id");
                UserSizeChart userChart = new UserSizeChart();
                userChart.setChartId(chartId);
                userChart.setSizeId(sizeId);
                userSizes.put(userChart.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(userSizes.length() > 0)
            mListener.onFragmentInteraction(userSizes);
    }

    private void addChartToView(SizeChart chart, LayoutInflater inflater, LinearLayout viewContainer) {
        String chartId = chart.getCloudId();
        // The row is inflated before the size check, but a chart without a size array returns
        // early, so its row is never added and its spinner is never registered or sent.
        View newView = inflater.inflate(R.layout.user_size_chart_row, viewContainer, false);
        TextView tvLabel = newView.findViewById(R.id.label);
        tvLabel.setText(chart.getName());

        JSONArray sizeArray = chart.getSizeArray();
        if(sizeArray == null)
            return;

        List<JSONObject> allSizes = new ArrayList<>();
        // Because of the placeholder, the chart's own sizes start at position 1; for example, 3
        // sizes give spinner positions 0 to 3.
        allSizes.add(0, mjNotSetSize);
        for(int k = 0; k < sizeArray.length(); k++) {
            try {
                allSizes.add(sizeArray.getJSONObject(k));
            } catch (JSONException e) {
                Log(3, "Unable to add size to list.", e);
            }
        }

        Spinner spinner = newView.findViewById(R.id.input);
        JsonAdapter adapter = new JsonAdapter(mContext, android.R.layout.simple_list_item_1, allSizes, "dn");
        adapter.setHiddenActive(JsonAdapter.HIDDEN_STYLE_COLOR, "arch");
        spinner.setAdapter(adapter);
        spinner.setTag(chartId);
        // Defaults to Not Set; false means the jump is not animated.
        spinner.setSelection(0, false);

        // Only the first saved entry for this chart is used; if its size id is not in the list,
        // getItemIndex gives a negative index and Not Set stays selected.
        for(UserSizeChart userChart : mUserCharts) {
            if(userChart == null)
                continue;
            if(chartId.equals(userChart.getChartId())) {
                int position = adapter.getItemIndex("id", userChart.getSizeId());

                if(position >= 0) {
                    spinner.setSelection(position, false);
                }
                break;
            }
        }

        // The listener is attached only after the preselection above.
        spinner.setOnItemSelectedListener(getSpinnerListener());
        mSpinnerList.add(spinner);

        viewContainer.addView(newView);
    }

    private AdapterView.OnItemSelectedListener getSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                Log("--onItemSelected--");
                anySizeChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * Default log level 1; the three overloads all end in Debug.Log with this class's tag.
     */
    private void Log(String message) {
        Log(1, message);
    }

    private void Log(int logType, String message) {
        Log(logType, message, null);
    }

    private void Log(int logType, String message, Exception e) {
        Debug.Log(mContext, logType, className, message, e);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the array built by refreshData, one chartId and sizeId entry per spinner.
         */
        void onFragmentInteraction(JSONArray userSizeCharts);
    }
}
