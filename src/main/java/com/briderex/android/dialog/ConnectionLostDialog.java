/*
 * Shows a one-button alert about the lost duel connection, wrapped in a DialogFragment that uses
 * the CustomDialog style; the OK button has a null listener, so pressing it just dismisses the
 * dialog.
 */
package com.briderex.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.briderex.android.bonnbaskets.R;

/**
 * Tells the user that the duel's connection to the opponent was lost.
 */
public class ConnectionLostDialog extends DialogFragment {

    /**
     * Takes no arguments and sets no Bundle, so all of the dialog's text comes from string
     * resources.
     */
    public static ConnectionLostDialog newInstance() {
        return new ConnectionLostDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.CustomDialog)
                .setTitle(R.string.connection_lost_title)
                .setMessage(R.string.connection_lost)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
