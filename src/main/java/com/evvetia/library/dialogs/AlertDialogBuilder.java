package com.evvetia.library.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The platform builder, plus a show that can be called from any thread.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {
    private Activity mActivity;

    public AlertDialogBuilder(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * Creates and shows the dialog on the activity's UI thread, unless the activity is finishing.
     */
    public void showOnUIThread() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    create().show();
                }
            }
        });
    }
}
