/*
 * Runs requests through APIController under Robolectric, against a stub server or a local socket,
 * and records which APICallback methods fire. The tests drive the main looper by hand, so posted
 * callbacks and dialogs appear only after it is idled. They also wait for request work to finish
 * before asserting.
 */
package com.evvetia.library.api;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.library.payments.stripe.TopUpStripeActivity;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.DataBundlePurchaseActivity;
import com.evvetia.roamersim.activities.roamersim.DataCountrySelectionActivity;
import com.evvetia.roamersim.api.StatusRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.brendanweinstein.views.FieldHolder;
import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Requests through APIController, the callbacks it calls and the request data they carry. */
public class APIControllerTest extends RoamerTestCase {

    /** Back twice on a running cancelable request: onCancel and one onEnd, nothing from its late answer. */
    @Test
    public void backTwiceCancelsRunningRequest() throws Exception {
        BaseActivity activity = start(BaseActivity.class);
        // Callbacks arrive from the request's thread and from the main thread, so the list is
        // synchronized.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final AtomicReference<Thread> worker = new AtomicReference<>();
        Dialog progress;
        // Port 0 picks a free port and the backlog is 1; the connection is accepted but not
        // answered until the test says so, which keeps the request in flight.
        try (ServerSocket slowServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Points APIController at the local socket through the debug custom environment.
            new DebugPreferences(activity).API_ENVIRONMENT_CUSTOM.set("http://127.0.0.1:" + slowServer.getLocalPort());
            APIController.getInstance().makeRequest(new APIRequest("/slow", APIRequest.Method.GET, false, true),
                    new APICallback<Object>(activity, "Loading") {
                        @Override
                        public void onStart(APIRequest request) {
                            // Saved so the test can join this thread later; the test thus relies
                            // on onStart running on the request's own thread.
                            worker.set(Thread.currentThread());
                            calls.add("start");
                            super.onStart(request);
                        }

                        @Override
                        public void onSuccess(APIRequest request, APIResponse<Object> response) {
                            calls.add("success");
                        }

                        @Override
                        public void onFail(APIRequest request, int errorCode) {
                            calls.add("fail " + errorCode);
                        }

                        @Override
                        public void onCancel(APIRequest request) {
                            calls.add("cancel");
                            super.onCancel(request);
                        }

                        @Override
                        public void onEnd(APIRequest request) {
                            calls.add("end");
                            super.onEnd(request);
                        }
                    });

            // The request is on the wire: the spinner shows, Back is pressed twice, then the server answers
            try (Socket connection = slowServer.accept()) {
                // Runs the work posted to the main thread so the progress dialog is showing before
                // Back is pressed.
                shadowOf(Looper.getMainLooper()).idle();
                progress = ShadowDialog.getLatestDialog();
                pressBack(progress);
                // The second press must add nothing: the expected calls hold one cancel and one
                // end.
                pressBack(progress);
                // A complete 200 answer with body {} arrives only after the cancel, to check that
                // a late answer calls neither onSuccess nor onFail.
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes("UTF-8"));
                // Waits up to 20 seconds for the request thread to finish handling the answer.
                worker.get().join(20000);
            }
        }
        // Runs anything the request thread posted to the main thread before the calls are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("start", "cancel", "end"), calls);
        assertFalse(progress.isShowing());
    }

    /** A callback class generic in its model type gets the response, without a model. */
    @Test
    public void genericCallbackGetsResponseWithoutModel() {
        signIn("447700900162", false);
        ResponseCallback<StatusRequest.StatusModel> callback = new ResponseCallback<>();

        APIController.getInstance().makeRequest(StatusRequest.STATUS, callback);
        waitForRequests();

        // ResponseCallback's superclass argument is the type variable M, not a class, so the test
        // expects no parsed model while the raw text is kept.
        assertNull(callback.response.getModel());
        // The status JSON carries the number the stub account was signed in with.
        assertTrue(callback.response.getResponseText().contains("\"home_number\":\"447700900162\""));
    }

    /** The card screen turned during a data plan purchase still pays for that plan. */
    @Test
    public void turnedCardScreenKeepsPaymentData() {
        server.setPaid(true);
        try {
            Account account = signIn("447700900163", false);
            ListView countries = start(DataCountrySelectionActivity.class).findViewById(R.id.country_list);
            countries.performItemClick(null, 1, 0); // the user's own country, listed first
            waitForRequests();
            DataBundlePurchaseActivity purchase = start(DataBundlePurchaseActivity.class, nextStarted());
            ((ViewGroup) purchase.findViewById(R.id.package_container)).getChildAt(0).performClick();
            purchase.findViewById(R.id.proceed).performClick();

            // The card screen gets its intent through a Parcel, as on a device, and is turned
            Parcel parcel = Parcel.obtain();
            // Writing and reading the intent through a Parcel makes its extras be serialised, so
            // data that can't cross a process fails here as it would on a device.
            nextStarted().writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // recreate destroys and rebuilds the card screen, as turning the device does.
            Robolectric.buildActivity(TopUpStripeActivity.class, intent).setup().recreate();
            Dialog dialog = ShadowDialog.getLatestDialog();
            FieldHolder fields = dialog.findViewById(R.id.field_holder);
            fields.getCardNumHolder().getCardField().setText("4242424242424242");
            fields.getExpirationEditText().setText("12/30");
            fields.getCVVEditText().setText("123");
            dialog.findViewById(R.id.button_proceed).performClick();
            waitForRequests();

            // Exactly one bundle was bought on the stub account, and it is bundle 101.
            assertEquals(1, account.bundles.size());
            assertEquals(101, account.bundles.get(0).bundle_id);
        } finally {
            // Reset in finally so the paid setting doesn't carry into later tests.
            server.setPaid(false);
        }
    }

    /** Payment data written as a Serializable into a Parcel reads back with all its entries. */
    @Test
    public void serialisedPaymentDataKeepsEntries() {
        APIObject card = new APIObject(1);
        card.put("number", "4242424242424242");
        APIObject paymentData = new APIObject(2);
        paymentData.put("bundle_id", 101L);
        paymentData.put("card", card);

        Parcel parcel = Parcel.obtain();
        // writeSerializable uses Java serialisation, so APIObject and everything it holds, here a
        // nested APIObject, must be Serializable.
        parcel.writeSerializable(paymentData);
        parcel.setDataPosition(0);
        Object copy = parcel.readSerializable();
        parcel.recycle();

        assertEquals(paymentData, copy);
    }

    private static void pressBack(Dialog dialog) {
        // Both key halves are sent because an Android dialog acts on Back when the key comes up.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Keeps the response of a successful request, whatever its model type. */
    private static class ResponseCallback<M> extends APICallback<M> {
        /**
         * volatile because onSuccess may run on a thread other than the one making the assertions.
         */
        volatile APIResponse<M> response;

        @Override
        public void onSuccess(APIRequest request, APIResponse<M> response) {
            this.response = response;
        }
    }
}
