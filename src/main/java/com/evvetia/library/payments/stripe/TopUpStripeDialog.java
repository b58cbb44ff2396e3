/*
 * Shows a card-entry dialog that sends a top-up payment through APIController and reports the
 * outcome as the host activity's result. The constructor stores a fresh transaction id. onCreate
 * builds the form, picks the Stripe key and sandbox flag, and switches to a saved card when a
 * customer id is stored. Proceed runs proceedWithPayment, which checks new card details and calls
 * completePayment. That method builds the request body and hides the dialog while the request
 * runs. Success sets RESULT_OK and finishes the activity; if the request ends without onSuccess,
 * the form is shown again. Cancelling or dismissing before success sets RESULT_CANCELED.
 */
package com.evvetia.library.payments.stripe;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.library.payments.R;
import com.evvetia.library.payments.TopUpPreferences;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.utils.NumberUtils;
import com.evvetia.library.utils.TextUtils;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;

import java.util.UUID;

import me.brendanweinstein.views.FieldHolder;

public class TopUpStripeDialog extends Dialog {

    BaseActivity activity;
    /**
     * Gets its default publishable key in onCreate, chosen by the sandbox preference or by the
     * current environment.
     */
    Stripe mStripe = new Stripe();
    Card mCard;

    String mPaymentUID;
    APIObject mPaymentData;
    APIRequest mPaymentRequest;
    double mPaymentPrice;

    FieldHolder mCreditCardHolder;
    Button mProceedButton;
    CheckBox mRememberCardCheckBox;
    /**
     * True when a customer id is stored. The request then carries customer_id instead of card
     * fields, and card validation is skipped.
     */
    boolean mUseRememberedCard = false;

    TextView mTitleOrder;
    TextView mTitleCC;

    CurrencyController mCurrencyController;
    TextView mPriceTotalText;
    TextView mDescription;

    TopUpPreferences Preferences;
    APIController mAPIController;
    TopUpPreferences mTopUpPreferences;
    protected DebugPreferences mDebugPreferences;
    /**
     * When true, completePayment adds sandbox=1 to the request body. It is set from the debug
     * preference or from APIController for the current environment.
     */
    boolean useSandbox = false;

    String mItemDescriptionText = null;
    /**
     * Set only by paymentSuccessfull(). The cancel and dismiss listeners check it, so the
     * dismiss() that follows a success does not overwrite RESULT_OK with RESULT_CANCELED.
     */
    boolean paymentSuccessfull = false;

    public TopUpStripeDialog(BaseActivity activity, double paymentPrice, APIObject paymentData, APIRequest paymentRequest, String itemDescription){
        super(activity);
        mDebugPreferences = new DebugPreferences(activity);
        this.activity = activity;
        mPaymentPrice = paymentPrice;
        mPaymentData = paymentData;
        mPaymentRequest = paymentRequest;
        mItemDescriptionText = itemDescription;
        Preferences = new TopUpPreferences(activity);
        mAPIController = APIController.getInstance();
        mTopUpPreferences = new TopUpPreferences(activity);

        // A new UUID is stored for each dialog, and completePayment reads it back as
        // transaction_id. Every retry from the same dialog therefore sends the same id.
        Preferences.STRIPE_PAYMENT_UID.set(UUID.randomUUID().toString());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The transparent background and the no-title feature are applied before setContentView,
        // because requestWindowFeature throws once content has been set.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_top_up_stripe);

        mCurrencyController = CurrencyController.getInstance(activity);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.finish();
            }
        });
        mTitleOrder = (TextView) findViewById(R.id.order_title);
        mTitleCC = (TextView) findViewById(R.id.cc_info_title);
        mRememberCardCheckBox = (CheckBox) findViewById(R.id.remember_card);

        mTitleOrder.setText(TextUtils.spreadCharacters(
                activity.getString(R.string.top_up_stripe_order_title)));

        mTitleCC.setText(TextUtils.spreadCharacters(
                activity.getString(R.string.top_up_stripe_cc_info_title)));
        // Setup credit card widget
        mCreditCardHolder = (FieldHolder) findViewById(R.id.field_holder);

        // Set labels

        mPriceTotalText = (TextView) findViewById(R.id.price_total);
        mDescription    = (TextView) findViewById(R.id.description);

        // The description view is hidden when no text was passed, so the layout collapses instead
        // of leaving a blank gap.
        if (TextUtils.isStringEmpty(mItemDescriptionText)) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setText(mItemDescriptionText);
            mDescription.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.button_cancel).setOnClickListener(new
                                                              View.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(View v) {

                                                                      // dismiss() fires the dismiss listener, which sets
                                                                      // RESULT_CANCELED and finishes the activity, since
                                                                      // no payment has succeeded yet.
                                                                      dismiss();
                                                                      activity.finish();

                                                                  }
                                                              });
        mPriceTotalText.setText(activity.getString(R.string.top_up_stripe_total,
                mCurrencyController.formatPrice(mPaymentPrice, CurrencyController.DisplayPriceFormat.EMPTY_ZEROS, false, true).formattedString));

        // Set stripe key
        try {
            // The sandbox preference forces the test key and the sandbox flag. Otherwise both the
            // key and the flag come from APIController for the current environment.
            if (mTopUpPreferences.PAYMENT_SANDBOX.get()) {
                useSandbox = true;
                mStripe.setDefaultPublishableKey(mAPIController.getStripeKeyTest());
            } else {
                mStripe.setDefaultPublishableKey(mAPIController.getStripeKeyForCurrentEnvironment());
                useSandbox = mAPIController.useSandboxForCurrentEnvironment();
            }
        } catch (Exception e) {
                // Any exception here leaves the key unset and useSandbox at whatever value it had
                // reached, and the form still opens.
                e.printStackTrace();
        }
        // A cancel (back press or outside touch) before a successful payment reports
        // RESULT_CANCELED and closes the host activity.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!paymentSuccessfull) {
                    Intent resultIntent = new Intent();

                    activity.setResult(Activity.RESULT_CANCELED, resultIntent);
                    dismiss();
                    activity.finish();
                }
            }
        });
        // hide() during a request does not fire this listener. Only a real dismissal before
        // success ends the top-up as cancelled.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!paymentSuccessfull) {

                    Intent resultIntent = new Intent();

                    activity.setResult(Activity.RESULT_CANCELED, resultIntent);
                    dismiss();
                    activity.finish();
                }
            }
        });
        // A stored customer id switches the form to the saved card. The card fields and the
        // remember-me option are hidden, and the masked number is shown instead.
        if (!com.evvetia.library.utils.TextUtils.isStringEmpty(Preferences.STRIPE_CUSTOMER_ID.get())) {
            mUseRememberedCard = true;
            mCreditCardHolder.setVisibility(View.GONE);
            findViewById(R.id.remember_me_layout).setVisibility(View.GONE);

            TextView rememberedCard = (TextView) findViewById(R.id.remembered_card);
            // With a stored last four of 1234, the text is "**** **** **** 1234" before the
            // characters are spread out.
            rememberedCard.setText(com.evvetia.library.utils.TextUtils.spreadCharacters(
                    "**** **** **** "+ Preferences.STRIPE_LAST_4_DIGITS.get()));

            rememberedCard.setVisibility(View.VISIBLE);
        }
        mProceedButton = (Button) findViewById(R.id.button_proceed);
        mProceedButton.setOnClickListener(new
                                              View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      proceedWithPayment();
                                                  }
                                              });

    }

    private void proceedWithPayment() {

        // The Card is built from the entry fields even for a saved card, but it is only validated
        // and sent on the new-card path.
        mCard= new Card(getCCNumber(), getMonth(), getYear(), getCVC());

        if(mUseRememberedCard){
            completePayment(true);
        } else {
            if (mCard.validateCard()) {

                // Only the last four digits are kept: a 16-digit number gives substring(12). They
                // are stored before the request, so a later remembered card can be shown masked.
                Preferences.STRIPE_LAST_4_DIGITS.set(getCCNumber().substring(getCCNumber().length() - 4));
                completePayment(false);
            } else {
                ErrorUtils.showErrorMessage(activity.getString(R.string.top_up_stripe_error_cc_invalid), activity);
            }
        }

    }

    private void completePayment(final boolean rememberedCard) {
        APIObject paymentData = null;

        // With no payment data from the intent, a new object is used. Otherwise the caller's
        // object is filled in place, so the keys added here stay on it for a retry.
        if (mPaymentData == null) {
            paymentData = new APIObject(4);
        } else {
            paymentData = mPaymentData;
        }

        // A saved card sends only the customer id. A new card sends number, expiry month, expiry
        // year and CVC in a nested card object.
        if (rememberedCard){
            paymentData.put("customer_id", Preferences.STRIPE_CUSTOMER_ID.get());
        } else {

            APIObject cardObject = new APIObject(4);

            cardObject.put("number", mCard.getNumber());
            cardObject.put("exp_month", mCard.getExpMonth());
            cardObject.put("exp_year", mCard.getExpYear());
            cardObject.put("cvc", mCard.getCVC());

            paymentData.put("card", cardObject);
        }

        // These keys are added on every attempt, whichever card path was taken. The amount is the
        // raw price, not the formatted text.
        paymentData.put("transaction_id", Preferences.STRIPE_PAYMENT_UID.get());
        paymentData.put("amount", mPaymentPrice);
        paymentData.put("source", 1);
        if (useSandbox) {
            paymentData.put("sandbox", 1);
        }

        // The spinner text resource is passed to APICallback. The callbacks below post UI work
        // through runOnUiThread.
        mAPIController.makeRequest(mPaymentRequest, paymentData, new APICallback<PaymentResponse>(activity,R.string.spinner_top_up_processing) {
            boolean showDialogAfter = true;

            public void onStart(APIRequest request) {
                super.onStart(request);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hide() keeps the dialog and its listeners alive, so onEnd can show it
                        // again after a failure without cancelling.
                        TopUpStripeDialog.this.hide();

                    }
                });

            }
            @Override
            public void onFail(APIRequest request, int errorCode) {
                super.onFail(request, errorCode);


                // Within the 23 to 26 range, only code 24 is treated as a completed payment. Every
                // other code falls through, so onEnd shows the form again.
                if (errorCode >= 23 && errorCode <= 26) {
                    switch (errorCode){
                        case 24:
                            TopUpStripeDialog.this.paymentSuccessfull();
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(APIRequest request, APIResponse<PaymentResponse> response) {
                super.onSuccess(request, response);

                // showDialogAfter is cleared, so onEnd does not show the dialog again after the
                // activity finishes.
                TopUpStripeDialog.this.paymentSuccessfull();
                showDialogAfter = false;

                // The customer id is saved only when the box is ticked, the response has an id,
                // and the payment used a new card, so a saved id is not overwritten by a
                // remembered-card payment.
                if (mRememberCardCheckBox.isChecked() && !com.evvetia.library.utils.TextUtils.isStringEmpty(response.getModel().customer_id) && !mUseRememberedCard) {
                    Preferences.STRIPE_CUSTOMER_ID.set(response.getModel().customer_id);
                }

            }

            @Override
            public void onEnd(APIRequest request) {
                super.onEnd(request);
                // Shows the form again whenever onSuccess did not run, so the user can correct the
                // card or retry.
                if (showDialogAfter) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TopUpStripeDialog.this.show();
                        }
                    });
                }
            }

        });
    }

    /**
     * The flag is set before dismiss() so the dismiss listener skips its RESULT_CANCELED branch
     * and RESULT_OK stays as the result.
     */
    private void paymentSuccessfull() {
        paymentSuccessfull = true;
        Intent resultIntent = new Intent();

        activity.setResult(Activity.RESULT_OK, resultIntent);
        dismiss();
        activity.finish();
    }

    //***** Helper Methods *****//

    private String getCCNumber() {
        // The text is passed through NumberUtils.removeNonNumbers before use, both for the Card
        // and for the last-four slice.
        String cardNumber = mCreditCardHolder.getCardNumHolder().getCardField().getText().toString();
        return NumberUtils.removeNonNumbers(cardNumber);
    }

    private int getMonth() {
        String month = mCreditCardHolder.getExpirationEditText().getMonth();
        month = NumberUtils.removeNonNumbers(month);
        // An empty month becomes "0", so Integer.valueOf returns 0 instead of throwing, and card
        // validation then rejects it.
        if (TextUtils.isStringEmpty(month)) {
            month = "0";
        }
        return Integer.valueOf(month);
    }

    private int getYear() {
        String year = mCreditCardHolder.getExpirationEditText().getYear();
        year = NumberUtils.removeNonNumbers(year);
        // The year follows the same rule: an empty string becomes 0 rather than a
        // NumberFormatException.
        if (TextUtils.isStringEmpty(year)) {
            year = "0";
        }
        return Integer.valueOf(year);
    }

    private String getCVC() {
        // The CVC is passed exactly as typed, without the digit filtering used for the number and
        // expiry.
        return mCreditCardHolder.getCVVEditText().getText().toString();
    }

    //***** API Responses *****//
    public static class PaymentResponse {

        /**
         * Filled from the payment response. onSuccess stores it as STRIPE_CUSTOMER_ID when the
         * user chose to remember a new card.
         */
        public String customer_id;

    }

}
