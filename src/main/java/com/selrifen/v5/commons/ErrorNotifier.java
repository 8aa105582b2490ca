/*
 * Two ways to show an error message: a modal dialog or a toast.
 */
package com.selrifen.v5.commons;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows an error to the user.
 */
public class ErrorNotifier {

    public static void showErrorDialog(Context context, String message) {
        // The null listener means OK just closes the dialog; the context must be able to host a
        // window, such as an activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showErrorToast(Context context, String message) {
        ToastUtil.show(context, message);
    }
}
