/*
 * Dialog helpers shared by activities. They build an indeterminate progress dialog with a default
 * title and message from resources, show or dismiss it only when its state calls for it, and show
 * a one-button alert. Callers create the progress dialog once with getProgressDialog and pass that
 * same instance to the show and dismiss calls.
 */
package com.zenrelix.shebao.dandong;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonViewUtil {
    /**
     * Does nothing for a null or already hidden dialog, so both the success and failure paths can
     * call it without checking.
     */
    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A null or empty title or message falls back to a resource string. Touching outside never
     * closes the dialog, while cancelable decides whether the back key does.
     */
    public static ProgressDialog getProgressDialog(Context context, String title,
                                                   String message, boolean cancelable) {
        if (title == null || title.isEmpty()) {
            title = context.getString(R.string.progress_dialog_title);
        }

        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.progress_dialog_message);
        }

        ProgressDialog progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    /**
     * Shows a light-themed alert with the shared title, the given message and one confirm button
     * that closes it.
     */
    public static void showAlertDialog(Context context, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(context.getString(R.string.progress_dialog_title)).setMessage(message)
                .setNegativeButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

    /**
     * Shows the given dialog unless it is already visible. For a null argument a new dialog is
     * built and shown here, but it is not returned to the caller.
     */
    public static void showProgressDialog(Context context, ProgressDialog progressDialog, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = getProgressDialog(context, context.getString(R.string.progress_dialog_title)
                    , context.getString(R.string.progress_dialog_message), cancelable);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
