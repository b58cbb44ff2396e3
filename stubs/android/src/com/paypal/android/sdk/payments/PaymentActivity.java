// Stand-in for the PayPal SDK, which can't be had: a billing stand-in that always answers unpaid.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Billing stand-in for PayPal's payment screen: it answers unpaid (RESULT_CANCELED) at once,
 * whatever payment it is given.
 */
public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With an Intent: TopUpActivity ignores results that carry none.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
