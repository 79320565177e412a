/*
 * Shows a list of configuration entries in a RecyclerView, each row with a label, an editable
 * auto-complete field and a delete button. Each row pairs a SubDataV2.ConfigItem, which holds the
 * value being edited, with an OptionCategory whose option names fill the drop-down suggestions.
 * Typing writes the text straight back into the ConfigItem and then tells the ActionListener.
 * Deleting removes the row from the adapter's own list before the listener hears of it. setItems
 * replaces the whole list and addItem appends one entry; both redraw every row.
 */
package com.telmevio.maroonnova.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.Manufacturer;
import com.telmevio.maroonnova.model.SubDataV2;
import com.telmevio.maroonnova.ui.widgets.CustomAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class ConfigAdapter extends RecyclerView.Adapter<ConfigAdapter.ViewHolder> {

    /**
     * The adapter's own list: setItems copies the given entries into it and does not keep the
     * caller's list, so later changes to that list don't show here.
     */
    List<ConfigAdapterItem> items = new ArrayList<>();
    /**
     * May be null; every callback below checks it first.
     */
    final ActionListener listener;

    public ConfigAdapter(ActionListener listener){
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_config_option,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ConfigAdapterItem item = items.get(position);

        // The handler captures the bound item rather than its position, so the remove still hits
        // the right entry after earlier deletions have shifted the positions.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                items.remove(item);
                notifyDataSetChanged();
                if (listener != null){
                    listener.onItemDeleted(item);
                }
            }
        });

        // Rows are recycled, so the watcher from the previous binding must come off first;
        // otherwise typing here would also write into the earlier row's ConfigItem and fire extra
        // callbacks.
        if (holder.watcher != null){
            holder.input.removeTextChangedListener(holder.watcher);
        }
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the ConfigItem always matches what the field shows.
                item.getConfigItem().setValue(s.toString());
                if (listener != null){
                    listener.onItemTextChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // The watcher is attached before bind, so the setText in populateAutoCompleteText fires it
        // once: the stored value is written back into the same ConfigItem and onItemTextChanged is
        // called on each bind.
        holder.input.addTextChangedListener(holder.watcher);

        holder.bind(item);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<ConfigAdapterItem> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(ConfigAdapterItem item){
        items.add(item);
        notifyDataSetChanged();
    }


    /**
     * Caches the row's views and the watcher now attached, so the next bind can detach that
     * watcher.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView deleteButton;
        TextView labelTextView;
        CustomAutoCompleteTextView input;
        TextWatcher watcher;

        public ViewHolder(@NonNull View view) {
            super(view);
            this.deleteButton = view.findViewById(R.id.delete_button);
            this.labelTextView = view.findViewById(R.id.label);
            this.input = view.findViewById(R.id.input);
        }

        public void bind(ConfigAdapterItem cai){
            labelTextView.setText(cai.getConfigItem().getName());
            populateAutoCompleteText(cai);
        }

        private void populateAutoCompleteText(final ConfigAdapterItem cai){

            input.setText(cai.configItem.getValue());

            List<String> optionNames = new ArrayList<>();

            // The option names become the drop-down entries in the category's order; a category
            // with no options gives no suggestions.
            for (Manufacturer.Model.Option option : cai.getOptionCategory().getOptions()){
                optionNames.add(option.getName());
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                    itemView.getContext(),
                    android.R.layout.simple_dropdown_item_1line,
                    optionNames);
            input.setAdapter(arrayAdapter);
            input.setThreshold(0);
        }

    }

    /**
     * Pairs the value being edited with the category that supplies its suggestions; the delete
     * callback hands this same object back.
     */
    public static class ConfigAdapterItem {

        private SubDataV2.ConfigItem configItem;
        private Manufacturer.Model.OptionCategory optionCategory;

        public ConfigAdapterItem(SubDataV2.ConfigItem configItem,
                                 Manufacturer.Model.OptionCategory optionCategory) {
            this.configItem = configItem;
            this.optionCategory = optionCategory;
        }

        public SubDataV2.ConfigItem getConfigItem() {
            return configItem;
        }

        public Manufacturer.Model.OptionCategory getOptionCategory() {
            return optionCategory;
        }
    }

    /**
     * onItemDeleted runs after the row is already gone from the adapter; onItemTextChanged runs
     * after the new text is stored.
     */
    public interface ActionListener {
        void onItemDeleted(ConfigAdapterItem item);
        void onItemTextChanged();
    }

}
