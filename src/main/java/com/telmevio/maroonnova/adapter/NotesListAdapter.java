/*
 * Shows notes in a RecyclerView from a list the adapter owns. setNotes replaces its contents and
 * addNote puts a note at the top. Each row shows the note's content and a divider that is hidden
 * on the last row only.
 */
package com.telmevio.maroonnova.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.model.Note;

import java.util.ArrayList;
import java.util.List;

public class NotesListAdapter extends RecyclerView.Adapter<NotesListAdapter.ViewHolder> {
    /**
     * setNotes copies entries into this list, so later changes to the caller's list do not reach
     * the adapter.
     */
    private final List<Note> notes = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item_note, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(notes.get(position).getContent());
        // INVISIBLE keeps the divider's space, so the last row keeps the same height as the
        // others. The else branch restores the divider on a recycled holder that was last before.
        if (position == notes.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public void setNotes(List<Note> notes) {
        this.notes.clear();
        this.notes.addAll(notes);
        notifyDataSetChanged();
    }

    public void addNote(Note note) {
        // Index 0 puts the newest note first, and notifyDataSetChanged rebinds every row.
        this.notes.add(0, note);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final View divider;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.title);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
