/*
 * Gets the SIM code either from camera frames or from a manual-entry dialog, and sends it through
 * gotCode for a server check. Camera frames go to previewCb, which runs the zbar scanner;
 * isCodePatternValid then stores a matching symbol in mRoamerCode. The manual dialog stores typed
 * text in the same field. The previewing flag is shared by pausePreview, resumePreview and the
 * autofocus loop, and every path pauses the preview while a check is in progress. canScan is a
 * gate that a Timer thread reopens after an unusable barcode.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.qr.CameraPreview;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.roamersim.internetsetup.InternetSetupActivity;
import com.evvetia.roamersim.api.Registration;
import com.evvetia.roamersim.framework.activity.RoamerActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Reads a CODE-128 barcode of exactly 19 characters from the camera, or takes the code typed in.
 * The code is checked with the server and returned with the result RESULT_OK and the extras "code" and
 * "country".
 */
public class SIMScanActivity extends RoamerActivity {
  static {
    System.loadLibrary("iconv");
  }

  /**
   * Used by the scan length check, the dialog's max length and length filter, the Proceed-button
   * rule and the dialog text.
   */
  private static final int ROAMER_ID_LENGTH = 19;
  private Handler autoFocusHandler;
  private Camera mCamera;
  View mClose;
  Button mManualInputButton;

  ImageScanner scanner;
  /**
   * Starts as the stored pairing ICCID, so the manual dialog opens prefilled. A scan or a typed
   * code overwrites it, and gotCode sends whatever it holds.
   */
  String mRoamerCode = null;
  /**
   * Set by manual input or by each decoded frame; the dialog's dismiss listener resumes the camera
   * only while this is false.
   */
  boolean haveValidCode = false;
  private boolean barcodeScanned = false;
  /**
   * Starts true, so resumePreview does nothing until pausePreview has run once.
   */
  private boolean previewing = true;
  private CameraPreview mPreview;

  /**
   * Together with autoFocusCB this forms a loop: each completed focus posts another autofocus 1000
   * ms later, and the loop stops once previewing is false.
   */
  private Runnable doAutoFocus = new Runnable() {
    public void run() {
      if (previewing) {
        mCamera.autoFocus(autoFocusCB);
      }
    }
  };

  /**
   * Reschedules whether or not focusing succeeded.
   */
  Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
    public void onAutoFocus(boolean success, Camera camera) {
      autoFocusHandler.postDelayed(doAutoFocus, 1000);
    }
  };

  protected void onCreate(Bundle savedInstanceState) {
    setAccessLevel(AccessLevel.NO_ICCID);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_roamersim_scan);

    mRoamerCode = mUser.Preferences.ROAMERSIM_PAIR_ICCID.get();

    mManualInputButton = ((Button) findViewById(R.id.button_enter_manually));
    mManualInputButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mAnalyticsHelper.track("Manual");
        // Stops the camera while the dialog is open so that frames cannot start a second check.
        pausePreview();
        // With autoDismiss(false), Proceed does not close the dialog; Cancel dismisses it
        // explicitly.
        final MaterialDialog dialog = new MaterialDialog.Builder(mActivity).title(R.string.rsim_scan_manual_dialog_title)
            .content(getString(R.string.rsim_scan_manual_dialog_description, ROAMER_ID_LENGTH)).inputType(InputType.TYPE_CLASS_NUMBER).inputMaxLength(ROAMER_ID_LENGTH).positiveText(R.string.dialog_button_proceed).negativeText(R.string.dialog_button_cancel).autoDismiss(false)

            .callback(new MaterialDialog.ButtonCallback() {
              public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
              }

              public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
              }
            })
            .dismissListener(new DialogInterface.OnDismissListener() {
              public void onDismiss(DialogInterface dialog) {
                // A valid code leaves resuming to gotCode's callbacks, which pause and resume the
                // camera themselves.
                if (!haveValidCode) {
                  resumePreview();
                }
              }
            })
            .input("1234567891012131415", mRoamerCode, false, new MaterialDialog.InputCallback() {
              public void onInput(MaterialDialog dialog, CharSequence input) {
                // Input that is not exactly 19 characters is ignored. For example, 18 digits do
                // nothing and the dialog stays open.
                if (input.length() == ROAMER_ID_LENGTH) {
                  haveValidCode = true;
                  mRoamerCode = input.toString();
                  gotCode();
                }
              }
            })
            .build();

        // The length filter caps typing at 19 characters, and the watcher enables Proceed only at
        // exactly 19, so 18 digits leave it disabled.
        EditText input = dialog.getInputEditText();
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(ROAMER_ID_LENGTH);
        input.setFilters(filters);
        final View positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
        input.addTextChangedListener(new TextWatcher() {

          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          public void afterTextChanged(Editable s) {
            if (s.length() != ROAMER_ID_LENGTH)
              positiveButton.setEnabled(false);
            else
              positiveButton.setEnabled(true);
          }
        });
        // Sets only the left padding, to 1.5 dp converted to pixels.
        int padding = Math.round(ScreenUtils.convertDIPToPixels(mActivity, 1.5F));
        input.setPadding(padding, input.getPaddingTop(), input.getPaddingRight(), input.getPaddingBottom());
        dialog.show();
      }
    });
    mClose = findViewById(R.id.close);
    mClose.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
    autoFocusHandler = new Handler();
    // May be null if the camera could not be opened; pausePreview, resumePreview and releaseCamera
    // check for that.
    mCamera = getCameraInstance();

    // Scan density on the X and Y axes
    scanner = new ImageScanner();
    scanner.setConfig(0, 256, 3);
    scanner.setConfig(0, 257, 3);

    mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
    FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
    preview.addView(mPreview);

    if (barcodeScanned) {
      barcodeScanned = false;
      mCamera.setPreviewCallback(previewCb);
      resumePreview();
      mCamera.autoFocus(autoFocusCB);
    }
  }

  /**
   * Swallows any exception from Camera.open and returns null instead.
   */
  public static Camera getCameraInstance() {
    Camera c = null;
    try {
      c = Camera.open();
    }
    catch (Exception e)
    {
    }
    return c;
  }

  /**
   * Removes the preview callback so that no further frames reach the scanner, then sets the field
   * to null so that later pause and resume calls do nothing.
   */
  private void releaseCamera() {
    if (mCamera != null) {
      pausePreview();
      mCamera.setPreviewCallback(null);
      mCamera.release();
      mCamera = null;
    }
  }

  /**
   * Walks every decoded symbol and keeps the first CODE-128 symbol of 19 characters in
   * mRoamerCode. For example, with a 12-character and a 19-character symbol, the second one wins.
   * It returns false when none matches.
   */
  private boolean isCodePatternValid(ImageScanner scanner)
  {
    boolean foundRoamerCode = false;
    SymbolSet syms = scanner.getResults();
    for (Symbol sym : syms) {
      // Only CODE-128 barcodes carry the SIM code
      if (sym.getType() == 128) {
        String scanData = sym.getData();
        if (scanData.length() == ROAMER_ID_LENGTH) {

          mRoamerCode = scanData;

          foundRoamerCode = true;
          break;
        }

      }

    }

    return foundRoamerCode;
  }

  /**
   * Atomic because previewCb reads it on the camera side while a Timer thread sets it back to
   * true.
   */
  AtomicBoolean canScan = new AtomicBoolean(true);
  private void gotCode() {
    // The code is appended as a path segment to the CHECK_ICCID URL and sent as a GET.
    APIController.getInstance().makeRequest(new APIRequest(Registration.CHECK_ICCID.methodURL + "/" + mRoamerCode, APIRequest.Method.GET), new APICallback<Registration.CheckICCResponse>(mActivity, R.string.spinner_loading)
    {
      public void onStart(APIRequest request) {
        super.onStart(request);
        // Stops the frames while the request is in flight so that the same barcode does not
        // trigger repeated checks.
        SIMScanActivity.this.pausePreview();
      }

      public void onSuccess(APIRequest request, APIResponse <Registration.CheckICCResponse> response)
      {
        super.onSuccess(request, response);
        AnalyticsHelper.trackLocalytics("Sim Scanned", "Onboarding Funnel");

        // A missing or invalid model shows an error and restarts the camera for another try.
        if ((response.getModel() == null) || (!response.getModel().valid)) {
          SIMScanActivity.this.showError(4);
          SIMScanActivity.this.resumePreview();
        } else {
          Log.e("QR SCANNER", "GOT ROAMER CODE:" + SIMScanActivity.this.mRoamerCode);


          // The caller receives the checked code and the country that the server returned.
          Intent intent = new Intent();
          intent.putExtra("code", SIMScanActivity.this.mRoamerCode);
          intent.putExtra("country", response.getModel().country);
          SIMScanActivity.this.setResult(RESULT_OK, intent);
          SIMScanActivity.this.finish();
        }
      }

      public void onFail(APIRequest request, int errorCode)
      {
        // Error 499 shows the internet help dialog; for every failure, including 499,
        // resumePreview runs afterwards so scanning can continue.
        if (errorCode == 499) {
          SIMScanActivity.this.runOnUiThread(new Runnable()
          {
            public void run() {
              new MaterialDialog.Builder(SIMScanActivity.this.mActivity).title(R.string.dialog_internet_help_title).content(R.string.dialog_internet_help_body).positiveText(R.string.dialog_button_show_apn_guide).negativeText(R.string.dialog_button_cancel).callback(new MaterialDialog.ButtonCallback()
              {
                public void onPositive(MaterialDialog dialog)
                {
                  super.onPositive(dialog);
                  SIMScanActivity.this.mActivity.launchActivity(InternetSetupActivity.class);
                }
              }).show();
            }
          });
        }
        else
        {
          super.onFail(request, errorCode);
        }resumePreview();
      }
    });
  }

  Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
    public void onPreviewFrame(byte[] data, Camera camera) {
      // Frames that arrive while the gate is closed are dropped without being scanned.
      if (canScan.get()) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        // Wraps the raw preview bytes in an image of the current preview size, in zbar's Y800
        // greyscale format.
        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData(data);

        int result = scanner.scanImage(barcode);

        // A non-zero result means that the scanner found at least one symbol.
        if (result != 0) {
          haveValidCode = isCodePatternValid(scanner);
          if (haveValidCode) {
            gotCode();
          } else {
            // Pause scanning for a while after an unusable barcode
            canScan.set(false);
            // After a barcode that is not a 19-character CODE-128 symbol, frames are ignored for
            // 4000 ms; each such barcode starts a new Timer.
            new Timer().schedule(new TimerTask() {
              public void run() {
                canScan.set(true);
              }
            }
            , 4000L);
          }
        }
      }
    }
  };

  /**
   * The previewing flag makes repeated pause and resume calls do nothing. Without a camera, one
   * that could not be opened or was released on leaving, both do nothing.
   */
  private void pausePreview() { if (previewing && mCamera != null) {
      previewing = false;
      // Because previewing is cleared first, a doAutoFocus that is already posted skips
      // refocusing, which ends the autofocus loop.
      mCamera.cancelAutoFocus();
      mCamera.stopPreview();
    }
  }

  private void resumePreview() {
    if (!previewing && mCamera != null) {
      mCamera.startPreview();
      previewing = true;
      // Restarts the autofocus loop that pausePreview ended.
      mCamera.autoFocus(autoFocusCB);
    }
  }

  public void onPause()
  {
    // Leaving the screen finishes the activity, so it never resumes with a camera that has been
    // released; the camera is released after super.onPause.
    finish();
    super.onPause();
    releaseCamera();
  }

  public void onResume() {
    super.onResume();
    mAnalyticsHelper.setScreenName("Sim Scanner", "Onboarding");
  }
}
