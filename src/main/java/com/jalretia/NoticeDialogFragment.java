/*
 * The two-argument constructor stores the title and text in the fragment's arguments bundle.
 * onCreateDialog reads them back each time the dialog is built, including after the system
 * recreates the fragment, and puts DismissListener on the OK button.
 */
package com.jalretia;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a title, a text and an OK button that only dismisses it. Title and text travel as
 * arguments, so the fragment can be restored with the no-argument constructor.
 */
public class NoticeDialogFragment extends DialogFragment {
    private final String logTag = "NoticeDialogFragment";

    public NoticeDialogFragment() {

    }

    public NoticeDialogFragment(String title, String text) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // requireArguments throws IllegalStateException when the fragment was made with the empty
        // constructor and never given arguments; a missing key gives a null title or message.
        builder.setTitle(requireArguments().getString("title"));
        builder.setMessage(requireArguments().getString("text"));
        builder.setPositiveButton(android.R.string.ok, new DismissListener());
        return builder.create();
    }
}
