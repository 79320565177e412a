/*
 * Lets the user view and edit the configuration options of one item. Each saved config entry is
 * paired with option details downloaded for the item's manufacturer and model. The item travels as
 * JSON in the fragment arguments and is parsed into the item field when the view is built, and
 * that starts a background download of the manufacturer files for the item's sub type. On success,
 * the matching model's options are merged with the saved config into the adapter; on failure, a
 * retry group is shown. Deletes, text changes and added options are each reported to the host
 * EditItemActivity through onConfigUpdated, so the host must be that activity.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.ConfigAdapter;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.Manufacturer;
import com.telmevio.maroonnova.model.SubDataV2;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.EditItemActivity;
import com.telmevio.maroonnova.utils.Debug;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EditItemConfigFragment extends Fragment {
    /**
     * Argument key for the item's JSON. onCreateView reads the same key by its literal value
     * "item", so both places must change together.
     */
    private final static String KEY_ITEM = "item";
    private RecyclerView configList;
    private ProgressBar progressBar;
    private Button retryButton;
    private Group retryGroup;
    private Button addOptionButton;
    private ViewGroup headerContainer;

    /**
     * Built in onCreateView. populateList replaces its rows and addConfigItem appends to them.
     */
    private ConfigAdapter configAdapter;

    /**
     * Stores the item as a Gson JSON string, so the view works on a copy parsed back in
     * onCreateView rather than on the caller's object.
     */
    public static Fragment newInstance(Item item) {
        Bundle args = new Bundle();
        args.putString(KEY_ITEM, new Gson().toJson(item));
        EditItemConfigFragment fragment = new EditItemConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The working item. It is set from the arguments in onCreateView or directly by refresh, and
     * deletes and additions change its config list in place.
     */
    private Item item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_item_config, container, false);

        progressBar = view.findViewById(R.id.progress);
        retryGroup = view.findViewById(R.id.retry_group);
        configList = view.findViewById(R.id.option_list);
        headerContainer = view.findViewById(R.id.header_container);

        retryButton = view.findViewById(R.id.retry_button);
        addOptionButton = view.findViewById(R.id.add_option_button);

        // These callbacks edit the item's config list. The outer item is reached through
        // EditItemConfigFragment.this because the callback parameter has the same name.
        configAdapter = new ConfigAdapter(new ConfigAdapter.ActionListener() {
            @Override
            public void onItemDeleted(ConfigAdapter.ConfigAdapterItem item) {
                // Removes the very ConfigItem object the adapter row holds, which keeps the row
                // and the config list in step.
                EditItemConfigFragment.this.item.getSubDataV2().getConfig().remove(item.getConfigItem());
                onConfigUpdated();
            }

            @Override
            public void onItemTextChanged() {
                onConfigUpdated();
            }
        });

        configList.setLayoutManager(new LinearLayoutManager(getActivity()));
        configList.setAdapter(configAdapter);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchData();
            }
        });

        addOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddOptionDialog();
            }
        });

        // With no arguments, or JSON that parses to null, item stays null and no download starts.
        Bundle args = this.getArguments();
        if (args != null) {
            String userJsonStr = args.getString("item");
            Item item = new Gson().fromJson(userJsonStr, Item.class);
            this.item = item;
            if (item != null) {
                fetchData();
            }
        }

        return view;
    }

    /**
     * The text submitted in the dialog becomes the name of a new option through addConfigItem.
     */
    private void showAddOptionDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        AddOptionAlertDialog.newInstance(new AddOptionAlertDialog.OnSubmitListener() {
            @Override
            public void onSubmit(String input) {
                addConfigItem(input);
            }
        }).show(ft, "dialog");
    }

    /**
     * Appends the new entry to both the adapter and the item's config and pairs it with an empty
     * OptionCategory, because it has no downloaded option details. If the item has no SubDataV2
     * yet, one is created before the entry is added.
     */
    private void addConfigItem(String name) {
        SubDataV2.ConfigItem configItem = new SubDataV2.ConfigItem();
        configItem.setName(name);
        ConfigAdapter.ConfigAdapterItem item = new ConfigAdapter.ConfigAdapterItem(configItem, new Manufacturer.Model.OptionCategory());
        configAdapter.addItem(item);
        if (this.item.getSubDataV2() == null) {
            this.item.setSubDataV2(new SubDataV2());
        }
        this.item.getSubDataV2().getConfig().add(configItem);
        onConfigUpdated();
    }

    /**
     * Hands the current SubDataV2 to the host. The cast throws if the fragment sits in any other
     * activity.
     */
    private void onConfigUpdated() {
        ((EditItemActivity) getActivity()).onConfigUpdated(item.getSubDataV2());
    }

    /**
     * Replaces the working item and also rewrites the arguments, so a view recreated later parses
     * this item and not the earlier one. It then downloads again.
     */
    public void refresh(Item item) {
        this.item = item;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ITEM, new Gson().toJson(item));
        setArguments(bundle);
        fetchData();
    }

    /**
     * Shared by every fetch. It changes the views stored by onCreateView directly.
     */
    FetchManufacturersTask.Callback callback = new FetchManufacturersTask.Callback() {
        @Override
        public void onSuccess(List<Manufacturer> manufacturers) {
            progressBar.setVisibility(View.GONE);
            retryGroup.setVisibility(View.GONE);
            retryGroup.requestLayout();
            // The header is shown only after a successful download. fetchData hides it again.
            headerContainer.setVisibility(View.VISIBLE);
            populateList(manufacturers);
        }

        @Override
        public void onFailure() {
            progressBar.setVisibility(View.GONE);
            retryGroup.setVisibility(View.VISIBLE);
            retryGroup.requestLayout();
        }
    };

    /**
     * Puts the screen in its loading state before starting the task. The item's sub type name
     * becomes the data folder in every URL, so item must be non-null here.
     */
    private void fetchData() {
        progressBar.setVisibility(View.VISIBLE);
        retryGroup.setVisibility(View.GONE);
        retryGroup.requestLayout();
        headerContainer.setVisibility(View.GONE);
        new FetchManufacturersTask(getActivity(), callback).execute(item.getSubTypeName());
    }

    /**
     * Rebuilds the rows only when the item has a config list; otherwise the adapter keeps its
     * current rows. Manufacturer and model are matched by name, ignoring case, and if nothing
     * matches the adapter is left unchanged.
     */
    private void populateList(List<Manufacturer> manufacturers) {
        if (item.getSubDataV2() == null) {
            return;
        }
        if (item.getSubDataV2().getConfig() == null) {
            return;
        }
        for (Manufacturer manufacturer : manufacturers) {
            if (manufacturer.getName().equalsIgnoreCase(item.getManufacturer())) {
                for (Manufacturer.Model model : manufacturer.getModels()) {
                    if (model.getName().equalsIgnoreCase(item.getModel())) {
                        List<ConfigAdapter.ConfigAdapterItem> items = new ArrayList<>();
                        for (SubDataV2.ConfigItem configItem : item.getSubDataV2().getConfig()) {
                            // Custom entries need no downloaded data, so they get an empty
                            // OptionCategory.
                            if (configItem.isCustom()) {
                                items.add(new ConfigAdapter.ConfigAdapterItem(configItem, new Manufacturer.Model.OptionCategory()));
                            } else {
                                // This config item was not custom, so we need to get its information
                                // from the model info.
                                for (Manufacturer.Model.OptionCategory optionCategory : model.getOptions()) {
                                    // A non-custom entry gets one row for each option category
                                    // with an equal id. An id with no match is dropped, and an id
                                    // matching two categories appears twice.
                                    if (configItem.getId().equals(optionCategory.getId())) {
                                        items.add(new ConfigAdapter.ConfigAdapterItem(configItem, optionCategory));
                                    }
                                }
                            }
                        }
                        // This runs once for each matching model, so if several models match, the
                        // rows of the last one remain.
                        configAdapter.setItems(items);
                    }
                }
            }
        }
    }

    /**
     * Downloads manufacturers.json for a sub type folder, then one file per listed manufacturer,
     * and returns the parsed results or null if any step fails. It holds the context only weakly,
     * so a released context makes doInBackground return null, which the callback receives as a
     * failure.
     */
    private static class FetchManufacturersTask extends AsyncTask<String, Void, List<Manufacturer>> {

        private final WeakReference<Context> weakReferenceContext;
        private final FetchManufacturersTask.Callback callback;

        private FetchManufacturersTask(Context context, FetchManufacturersTask.Callback callback) {
            weakReferenceContext = new WeakReference<>(context);
            this.callback = callback;
        }

        interface Callback {
            void onFailure();

            void onSuccess(List<Manufacturer> manufacturers);
        }

        /**
         * params[0] is the folder name passed from fetchData.
         */
        @Override
        protected List<Manufacturer> doInBackground(String... params) {
            Context context = weakReferenceContext.get();
            if (context == null) {
                return null;
            }
            List<Manufacturer> manufacturers = fetchManufacturers(context, params[0]);
            if (manufacturers == null) {
                return null;
            }
            return fetchModels(context, params[0], manufacturers);
        }

        /**
         * Runs on the main thread. A null result from any step in doInBackground becomes
         * onFailure.
         */
        @Override
        protected void onPostExecute(List<Manufacturer> manufacturers) {
            if (callback != null) {
                if (manufacturers != null) {
                    callback.onSuccess(manufacturers);
                } else {
                    callback.onFailure();
                }
            }
        }

        private List<Manufacturer> fetchManufacturers(Context context, String folder) {
            // Only status 200 is parsed, and any other status or a parse error yields null. For
            // example, folder "x" requests the host address followed by
            // "/data/x/manufacturers.json".
            HttpResponse response = NetworkRequest.makeBasicRequest(context, String.format(Consts.hostAddress(context) + "/data/%s/manufacturers.json", folder));
            if (response.getStatus() == 200) {
                return parseManufacturers(response);
            }
            return null;
        }

        /**
         * The first list only supplies ids. For ids "a" and "b" it requests /data/<folder>/a.json
         * and /data/<folder>/b.json in one batch and builds the returned list from those bodies in
         * response order. A single non-200 response or unparsable body fails the whole result.
         */
        private List<Manufacturer> fetchModels(Context context, String folder, List<Manufacturer> manufacturers) {
            String[] urls = new String[manufacturers.size()];
            for (int i = 0; i < manufacturers.size(); i++) {
                Manufacturer manufacturer = manufacturers.get(i);
                String url = String.format(Consts.hostAddress(context) + "/data/%s/%s.json", folder, manufacturer.getId());
                urls[i] = url;
            }
            List<HttpResponse> responses = NetworkRequest.makeBasicRequests(context, urls);
            List<Manufacturer> finalList = new ArrayList<>();
            for (HttpResponse response : responses) {
                if (response.getStatus() != 200) {
                    return null;
                }
                Manufacturer manufacturer = parseManufacturer(response);
                if (manufacturer == null) {
                    return null;
                }
                finalList.add(manufacturer);
            }
            return finalList;
        }

        /**
         * Parses one manufacturer body with the model deserializer registered for
         * Manufacturer.Model, unlike parseManufacturers, which uses a plain Gson. Exceptions are
         * logged and become null.
         */
        private Manufacturer parseManufacturer(HttpResponse response) {
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(Manufacturer.Model.class, Manufacturer.getModelDeserializer());
                Gson gson = gsonBuilder.create();
                return gson.fromJson(response.getBody(), Manufacturer.class);
            } catch (Exception e) {
                Debug.Log(weakReferenceContext.get(), 4, "Failed to parse manufacturer", e);
                return null;
            }
        }

        /**
         * The TypeToken keeps the generic List<Manufacturer> type, so Gson builds Manufacturer
         * elements rather than generic maps.
         */
        private List<Manufacturer> parseManufacturers(HttpResponse response) {
            try {
                Type type = new TypeToken<List<Manufacturer>>() {
                }.getType();
                Gson gson = new Gson();
                return gson.fromJson(response.getBody(), type);
            } catch (Exception e) {
                Debug.Log(weakReferenceContext.get(), 4, "Failed to parse manufacturers", e);
                return null;
            }
        }
    }
}
