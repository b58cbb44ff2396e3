/*
 * Exercises the SIM barcode scan screen without a real camera. Each test signs in, then scan
 * starts the activity, fires a preview surface change and feeds one preview frame that holds the
 * code as a CODE-128 barcode. The camera helper reads the activity's mCamera field, so scan and
 * the assertions act on the same Camera instance. A known code must finish the screen with
 * RESULT_OK and the code and country as extras. An unknown code or an unreachable API must show a
 * toast and leave the preview running, so the user can scan again.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SIMScanActivityTest extends RoamerTestCase {

    @Test
    public void scannedSimCodeIsCheckedAndReturned() throws Exception {
        signIn("447700900107", false);
        SIMScanActivity activity = scan("8944101000000000037");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("8944101000000000037", shadowOf(activity).getResultIntent().getStringExtra("code"));
        assertEquals("GB", shadowOf(activity).getResultIntent().getStringExtra("country"));
    }

    @Test
    public void unknownSimCodeShowsErrorAndKeepsScanning() throws Exception {
        signIn("447700900108", false);
        SIMScanActivity activity = scan("8944101000000009999");

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_4), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    /** A check that can't reach the server shows its error and scanning goes on. */
    @Test
    public void unreachableServerShowsErrorAndKeepsScanning() throws Exception {
        signIn("447700900709", false);
        // Points the custom API environment at a loopback port before the screen starts, so the
        // check cannot reach the server. The toast is then expected to match
        // ErrorUtils.getErrorString for code 0.
        new DebugPreferences(RuntimeEnvironment.getApplication()).API_ENVIRONMENT_CUSTOM.set("http://127.0.0.1:1");
        SIMScanActivity activity = scan("8944101000000000037");

        assertFalse(activity.isFinishing());
        assertEquals(ErrorUtils.getErrorString(activity, 0), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    /** Starts the scan screen and shows its camera a frame with the code as CODE-128. */
    private SIMScanActivity scan(String code) throws Exception {
        SIMScanActivity activity = start(SIMScanActivity.class);
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
        // Announces a surface of exactly the camera's preview size, so the frame built below has
        // the same width and height the camera reports.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, size.width, size.height);

        // A height of 1 is enough: one row of bars is read back per column and repeated down the
        // middle third of the frame.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.width, 1);
        // Sizes the buffer as NV21, the default Camera preview format: width*height luma bytes,
        // then half as many chroma bytes. A 640x480 preview would give 307200 + 153600 = 460800
        // bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 0xff sets every luma byte to full brightness, a white background; bars are
        // then written as 0, which is black.
        Arrays.fill(frame, (byte) 0xff);
        // Paints only the middle third of the rows, for example rows 160 to 319 of a 480-row
        // frame. Because y stays below height, it writes only in the luma plane.
        for (int y = size.height / 3; y < size.height * 2 / 3; y++)
            for (int x = 0; x < size.width; x++)
                if (bars.get(x, 0)) frame[y * size.width + x] = 0;
        // Hands the frame to the preview callback set on this camera, which is where decoding
        // starts.
        shadowOf(camera).invokePreviewCallback(frame);
        waitForRequests();
        return activity;
    }

    private static Camera camera(SIMScanActivity activity) throws Exception {
        Field field = SIMScanActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }
}
