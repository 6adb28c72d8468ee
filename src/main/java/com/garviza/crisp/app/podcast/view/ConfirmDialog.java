/*
 * Builds a confirm/cancel AlertDialog from a title resource and a message string. Subclasses
 * supply onConfirm, which the positive button calls. The negative button and cancelling the dialog
 * both just dismiss it. Callers create an instance, call buildDialog, then show the dialog it
 * returns.
 */
package com.garviza.crisp.app.podcast.view;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.garviza.crisp.app.R;

public abstract class ConfirmDialog {
    private final Context context;
    private final int titleRes;
    private final String message;

    public ConfirmDialog(Context context, int titleRes, String message) {
        this.context = context;
        this.titleRes = titleRes;
        this.message = message;
    }

    /**
     * Receives the dialog whose confirm button was pressed, so the subclass can act on it or
     * dismiss it.
     */
    public abstract void onConfirm(DialogInterface dialog);

    private void onPositive(DialogInterface dialog, int which) {
        onConfirm(dialog);
    }

    @SuppressWarnings("UnusedParameters")
    private void onNegative(DialogInterface dialog, int which) {
        dismissDialog(dialog);
    }

    private void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Every call builds a fresh dialog from the stored values, so one instance can produce several
     * dialogs.
     */
    public final AlertDialog buildDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(titleRes);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm_label, this::onPositive);
        dialog.setNegativeButton(R.string.cancel_label, this::onNegative);
        dialog.setOnCancelListener(this::dismissDialog);
        return dialog.create();
    }
}
