package com.evvetia.library.payments;

import android.app.Activity;
import android.content.Intent;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.utils.ErrorUtils;
import com.paypal.android.sdk.payments.PaymentActivity;

/**
 * Starts a PayPal payment from the activity last bound with getInstance; its result comes back
 * through that activity's onActivityResult.
 */
public class PayPalHelper {
    public static final int REQUEST_CODE_PAYMENT = 30;

    private static PayPalHelper instance;
    private BaseActivity mActivity;

    public static synchronized PayPalHelper getInstance(BaseActivity activity) {
        if (instance == null) {
            instance = new PayPalHelper();
        }
        instance.mActivity = activity;
        return instance;
    }

    public void initPayment(String price, String currency, String promoCode) {
        Intent intent = new Intent(mActivity, PaymentActivity.class);
        intent.putExtra("amount", price);
        intent.putExtra("currency", currency);
        intent.putExtra("promo_code", promoCode);
        mActivity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * Only the server can tell what was paid, and the user's status reports it. Any result other
     * than OK ends here as not paid.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode != Activity.RESULT_OK) {
            ErrorUtils.showErrorMessage(mActivity.getString(R.string.paypal_not_paid), mActivity);
        }
    }
}
