/*
 * Wires up a notepad panel inside a drawer: a clear button, a list of notes fetched from the
 * server, a retry control for failed fetches, and a save button that posts a note in the
 * background. setupNotepad binds the views and starts the first download. downloadNotes serves
 * both that first load and the retry button, and both feed one callback that sorts and shows the
 * notes. Saving goes through addNote, which starts UploadNoteTask and logs an analytics event,
 * while the adapter gets the new note at once. The task reports the upload result with a toast
 * after it finishes on the main thread.
 */
package com.telmevio.maroonnova.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevio.maroonnova.Consts;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.adapter.NotesListAdapter;
import com.telmevio.maroonnova.model.Note;
import com.telmevio.maroonnova.network.Api;
import com.telmevio.maroonnova.network.BaseCallback;
import com.telmevio.maroonnova.network.GenericCallback;
import com.telmevio.maroonnova.network.HttpRequest;
import com.telmevio.maroonnova.network.HttpResponse;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.network.RetrofitClient;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Notepad {
    private static final String PREF_FILE_NAME = "Settings";

    /**
     * Returns the app-private preferences file named by PREF_FILE_NAME, so every caller reads and
     * writes the same stored settings.
     */
    public static SharedPreferences getSavePref(Context context){
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Touches views, so it runs on the main thread; contentView must contain every id looked up
     * below, and saving closes the drawer on its END side.
     */
    public static void setupNotepad(DrawerLayout drawerLayout, LinearLayout contentView) {
        final EditText noteInput = contentView.findViewById(R.id.note_input);
        final View clearButton = contentView.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteInput.setText("");
            }
        });

        final ProgressBar progressView = contentView.findViewById(R.id.progress_view);
        final RecyclerView notesList = contentView.findViewById(R.id.notes_list);
        final NotesListAdapter adapter = new NotesListAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(notesList.getContext());
        notesList.setLayoutManager(layoutManager);
        notesList.setAdapter(adapter);

        final Group retryGroup = contentView.findViewById(R.id.retry_group);
        // One callback instance serves the first load and every retry, so a success always hides
        // the spinner and replaces the adapter's list.
        final GenericCallback<List<Note>> downloadNotesCallback = new GenericCallback<List<Note>>() {
            @Override
            public void onSuccess(List<Note> res) {
                progressView.setVisibility(View.INVISIBLE);
                // Sorts in place in descending created-date order: comparing n2 to n1 puts a note
                // with a later date ahead of one with an earlier date, so the newest note is
                // first.
                Collections.sort(res, (n1, n2) -> n2.getCreatedDate().compareTo(n1.getCreatedDate()));
                adapter.setNotes(res);
            }

            @Override
            public void onError(String message) {
                progressView.setVisibility(View.INVISIBLE);
                // On failure the spinner hides and the retry group shows; requestLayout makes the
                // constraint group's visibility change take effect in the layout.
                retryGroup.setVisibility(View.VISIBLE);
                retryGroup.requestLayout();
            }
        };
        Button uploadRetryBtn = contentView.findViewById(R.id.retry_button);
        // Retry reverses the error state, showing the spinner and hiding the retry group, before
        // calling downloadNotes again with the same callback.
        uploadRetryBtn.setOnClickListener(view -> {
            progressView.setVisibility(View.VISIBLE);
            retryGroup.setVisibility(View.INVISIBLE);
            retryGroup.requestLayout();
            downloadNotes(view.getContext(), downloadNotesCallback);
        });

        final TextView saveBtnTv = contentView.findViewById(R.id.top_save_button);
        Typeface typeface = Util.FontManager.getTypeface(saveBtnTv.getContext(),"fontawesome-webfont.ttf");
        saveBtnTv.setTypeface(typeface);
        saveBtnTv.setOnClickListener(view -> {
            String text = noteInput.getText().toString();
            // Empty text is neither uploaded nor added to the list, but the input still clears,
            // the keyboard still hides and the drawer still closes.
            if (!text.isEmpty()) {
                Notepad.addNote(view.getContext(), text);
                // The list shows the note at once, whatever the upload result; that result only
                // appears later as a toast.
                adapter.addNote(new Note(text));
            }
            noteInput.setText(""); // clear the input so we can take more notes without having to hit clear
            InputMethodManager imm = (InputMethodManager) view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            drawerLayout.closeDrawer(GravityCompat.END);
        });

        // The first download starts as soon as the views are bound.
        downloadNotes(drawerLayout.getContext(), downloadNotesCallback);
    }

    /**
     * The upload runs asynchronously, so the analytics event is logged when the upload starts, not
     * when it succeeds.
     */
    private static void addNote(Context context, String content) {
        uploadNote(context, content);
        Analytics.basicLog(Analytics.EVENT_NOTEPAD_SAVED);
    }

    private static void uploadNote(Context context, String content) {
        new UploadNoteTask(context).execute(content);
    }

    /**
     * Maps the Retrofit response onto the callback: a null notes list becomes an error with the
     * message "Failed to parse notes", so callers get either a non-null list or an error message.
     */
    public static void downloadNotes(Context context, GenericCallback<List<Note>> callback) {
        RetrofitClient.getRetrofitInstance(context).create(Api.class).getNotes()
                .enqueue(new BaseCallback<Note.NotesResponseModel>() {
                    @Override
                    protected void onSuccess(Note.NotesResponseModel responseData) {
                        List<Note> notes = responseData.notes;
                        if (notes != null) {
                            callback.onSuccess(notes);
                        } else {
                            onFailure("Failed to parse notes");
                        }
                    }

                    @Override
                    protected void onFailure(String message) {
                        callback.onError(message);
                    }
                });
    }

    // async task to save the note on a background thread
    private static class UploadNoteTask extends AsyncTask<String, Void, HttpResponse> {
        /**
         * Held weakly so a pending task does not keep the Context alive; once the Context is
         * collected, doInBackground returns null and onPostExecute shows nothing.
         */
        private WeakReference<Context> weakReferenceContext;

        private UploadNoteTask(Context context) {
            this.weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected HttpResponse doInBackground(String... strings) {
            Context context = this.weakReferenceContext.get();

            if (context != null) {
                String data = strings[0];
                // Null or empty content yields a null response, which onPostExecute ignores, so no
                // toast appears.
                if (data == null || data.isEmpty()) return null;

                // set up Note JSONObject from given data
                JSONObject requestData = new JSONObject();
                try {
                    requestData.put("content", data);
                } catch (JSONException e) {
                    // The exception is only logged; the request is still built and sent with
                    // requestData as it stands.
                    Debug.warn("Save note: unable to setup request data.", e);
                }

                HttpRequest request = new HttpRequest();
                request.setUrl(Consts.hostAddress(context) + "/api/note");
                request.setMethod(1); // POST
                request.setAction("save");
                request.setRequestData(requestData);
                request.setCacheable(true);
                // 10000 ms gives the request a ten-second limit.
                request.setTimeout(10000);
                return NetworkRequest.makeRequest(context, request);
            }
            return null;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            Context context = this.weakReferenceContext.get();

            if (context != null && response != null) {
                // Status 605 is checked before the network-error flag, so it gets its own message
                // even when isNetworkError would also hold. Network errors come next, then 200;
                // any other status shows the response's error message.
                if (response.getStatus() == 605) {
                    Toast.makeText(context, "Offline Note Saved", Toast.LENGTH_SHORT).show();
                } else if (response.isNetworkError()) {
                    Toast.makeText(context, "Failed to save note: No internet connection.", Toast.LENGTH_SHORT).show();
                } else if (response.getStatus() == 200) {
                    Toast.makeText(context, "Note Saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Failed to save note: " + response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
