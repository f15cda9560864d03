/*
 * A static field holds the one live dialog: showProgress first dismisses whatever it holds, then
 * stores and shows the new one, and dismissProgress clears the field, so a second dismissal finds
 * null and does nothing.
 */
package com.cyvario.tools;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

/**
 * Small helpers for AvatarHelper: one progress dialog at a time, the SD card check and toasts.
 */
public class CommonTools {
    private static CustomProgressDialog progressDialog;

    /**
     * Shows a CustomProgressDialog with the message; dismissProgress() closes it. The title is
     * not shown, as the dialog's style has no title.
     */
    public static void showProgress(Context context, int theme, String title, String message) {
        dismissProgress();
        progressDialog = new CustomProgressDialog(context, theme);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean isSdCardExist() {
        // Only the plain mounted state counts; a read-only or removed card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
