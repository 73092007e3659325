package com.jalretia;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a title, a text and an OK button that only dismisses it.
 */
public class NoticeDialogFragment extends DialogFragment {
    private final String logTag = "NoticeDialogFragment";

    private final String title;
    private final String text;

    public NoticeDialogFragment(String title, String text) {
        this.title = title;
        this.text = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, new PushAuthActivity$7());
        return builder.create();
    }
}
