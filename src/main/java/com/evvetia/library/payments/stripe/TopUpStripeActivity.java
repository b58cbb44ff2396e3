/*
 * Hosts TopUpStripeDialog in an invisible activity. It reads the price, payment data, request and
 * item description from the launching intent and shows the dialog. The dialog then sets this
 * activity's result and finishes it.
 */
package com.evvetia.library.payments.stripe;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.data.APIObject;

import java.util.HashMap;

public class TopUpStripeActivity extends BaseActivity {

    APIObject mPaymentData;
    APIRequest mPaymentRequest;
    double mPaymentPrice;


    String mItemDescriptionText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Alpha is set before super.onCreate, so that only the dialog appears over the previous
        // screen.
        wl.alpha = 0.0f;   //This makes the host activity window transparent
        window.setAttributes(wl);

        super.onCreate(savedInstanceState);

        // A missing price extra gives 0. The payment_data extra is cast to HashMap and wrapped in
        // an APIObject.
        mPaymentPrice = getIntent().getDoubleExtra("price", 0);
        mPaymentData  = new APIObject((HashMap)getIntent().getSerializableExtra("payment_data"));
        mPaymentRequest  = (APIRequest)getIntent().getSerializableExtra("payment_request");
        mItemDescriptionText = getIntent().getStringExtra("item_description");
        // The dialog takes this activity so it can call setResult and finish once the payment ends
        // or is cancelled.
        TopUpStripeDialog topUpStripeDialog = new TopUpStripeDialog(TopUpStripeActivity.this, mPaymentPrice, mPaymentData, mPaymentRequest, mItemDescriptionText);
        topUpStripeDialog.show();

    }
    @Override
    public void onResume(){
        super.onResume();
    }
}
