/*
 * Shows a dialog with one auto-complete text field for adding an option and hands the entered text
 * to a listener when OK is tapped. The listener is kept in a plain field set by newInstance, not
 * in the fragment arguments. A dialog created without newInstance therefore has no listener, and
 * OK just closes it.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.telmevio.maroonnova.R;

public class AddOptionAlertDialog extends DialogFragment {

    /**
     * Assigned when the dialog is built and read later by the OK handler.
     */
    private AutoCompleteTextView input;

    interface OnSubmitListener {
        void onSubmit(String input);
    }

    private OnSubmitListener listener;

    public static AddOptionAlertDialog newInstance(OnSubmitListener listener) {
        AddOptionAlertDialog dialog = new AddOptionAlertDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // show form
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.edit_item_config_option_dialog, null, false);
        input = view.findViewById(R.id.input);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Add Option").setView(view)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Guards the case where no listener was given, so OK does nothing
                                // instead of failing.
                                if (listener != null) {
                                    // Passes the text exactly as typed; an empty string is passed
                                    // on unchanged.
                                    listener.onSubmit(input.getText().toString());
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel, null);

        // A null negative listener means Cancel only dismisses the dialog and never calls the
        // listener.
        return builder.create();
    }
}
