/*
 * Shows the AsyncTask pattern with a cancellable progress dialog. The dialog is created before the
 * background work starts and is shown on the first progress message. It is dismissed whether the
 * task finishes or is cancelled.
 */
package com.telmevio.maroonnova.operations;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class AsyncDemo {

    /**
     * Created to pass context to private class.
     */
    private void startTask(Context context) {
        new Task(context, true).execute();
    }

    /**
     * Simple task to demonstrate how to run operations in the background.
     */
    @SuppressLint("StaticFieldLeak")
    private class Task extends AsyncTask<Void, String, Void> {

        private Context mContext;
        /**
         * When false, the dialog is still created but never shown, because progress updates skip
         * it.
         */
        private boolean mShowDialog;
        private ProgressDialog progBar;


        private Task(Context context, boolean showDialog) {
            mContext = context;
            mShowDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so progBar exists by the time any
            // progress update arrives.
            setupProgBar();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // update progress bar
            publishProgress("Doing stuff");

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The dialog stays hidden until the first publishProgress call; later calls only
            // change its message.
            if (progBar != null && mShowDialog) {
                progBar.setMessage(values[0]);
                if (!progBar.isShowing()) {
                    progBar.show();
                }
            }
        }

        /**
         * After cancel(true), the framework calls this instead of onPostExecute, so the dialog
         * must be dismissed here as well.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);

            if (progBar != null) {
                progBar.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progBar != null) {
                progBar.dismiss();
            }
        }

        private void setupProgBar() {
            progBar = new ProgressDialog(mContext);
            progBar.setMessage("Please Wait...");
            // Being cancelable lets the back key cancel the dialog, which reaches the same cancel
            // listener as the button.
            progBar.setCancelable(true);
            progBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progBar.cancel();
                        }
                    });
            // Both the Cancel button (through progBar.cancel) and a back-key cancel end up here
            // and cancel the task with interruption allowed.
            progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    cancelTask();
                }
            });
        }

        private void cancelTask() {
            cancel(true);
        }
    }
}
