/*
 * Shows the SIM-detected dialog over an invisible activity and starts automatic pairing if the
 * user accepts. The window is made fully transparent before super.onCreate, so only the dialog is
 * seen. Cancelling or dismissing the dialog finishes the activity, so no blank screen is left
 * behind.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.roamersim.framework.activity.RoamerActivity;

public class PairingDialogActivity extends RoamerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAccessLevel(AccessLevel.NO_ICCID);

        final Window window = this.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Alpha 0 hides this activity's own window. The dialog has its own window and stays
        // visible.
        windowParams.alpha = 0.0f;
        window.setAttributes(windowParams);

        super.onCreate(savedInstanceState);

        MaterialDialog.Builder dialog = SIMPairController.roamerSIMDetectedDialog(this);
        dialog.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                // Tells the pairing screen it was opened from this prompt by setting auto_pair to
                // true.
                Bundle extras = new Bundle();
                extras.putBoolean("auto_pair", true);
                launchActivity(SIMPairActivity.class, extras);
            }
        }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
