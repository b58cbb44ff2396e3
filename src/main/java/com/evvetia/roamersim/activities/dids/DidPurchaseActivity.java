/*
 * Lets the user buy a number package for a country that arrives as an intent extra, then pay for
 * it through the Stripe top-up screen. Each resume rebuilds the package radios from the packages
 * extra. When a package's id equals the remembered currentPackageId, that radio is clicked again
 * so the selection survives the rebuild. The package and payment-method radio listeners both
 * update shared selection fields and call checkPaymentButton. The proceed button is enabled only
 * when a method and a package are chosen. The select-bundle button and the back key both open
 * country selection and set a flag that finishes this screen on pause.
 */
package com.evvetia.roamersim.activities.dids;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.payments.stripe.TopUpStripeActivity;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.views.RoamerRadioGroup;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.topup.TopUpController;
import com.evvetia.roamersim.api.Numbers;
import com.evvetia.roamersim.api.Stripe;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

public class DidPurchaseActivity extends RoamerMenuActivity {

    /**
     * Request code for the Stripe charge; onActivityResult compares against it to tell the payment
     * result from any other result.
     */
    final int REQUEST_CODE_STRIPE_CHARGE = 1;

    RoamerRadioGroup mPackageContainer;
    RoamerRadioGroup mPaymentMethods;
    Numbers.DidPackagesModel mPackages;
    Button mProceedButton;
    SwitchCompat mAutoRecharge;

    boolean firstResume = true;

    /**
     * Starts as CREDIT_CARD, so until a method radio is unchecked the proceed button depends only
     * on whether a package is chosen.
     */
    TopUpController.PaymentMethod currentMethod = TopUpController.PaymentMethod.CREDIT_CARD;
    Numbers.DidPackagesModel.Package currentPackage;
    /**
     * -1 means no package is chosen; checkPaymentButton disables proceed on it and setUpPackages
     * skips reselection on it.
     */
    long currentPackageId = -1;

    /**
     * Kept as a string and parsed back with Double.valueOf when proceeding; it is null whenever no
     * package is chosen.
     */
    String selectedPrice = null;
    SelectionActivityAdapter.Item mSelectedCountry = null;
    View mSelectBundleButton;
    ImageView mSelectedBundleImage;
    TextView mSelectedBundleText;
    /**
     * Set by selectCountry so that leaving for country selection finishes this screen in onPause
     * instead of keeping it on the back stack.
     */
    boolean shouldFinishOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_did_purchase);

        // Both extras are read without checks; a missing "item" leaves the country null, and
        // onResume then finishes the activity.
        mPackages = (Numbers.DidPackagesModel) getIntent().getSerializableExtra("packages");
        mSelectedCountry = (SelectionActivityAdapter.Item) getIntent().getSerializableExtra("item");

        mSelectBundleButton = findViewById(R.id.select_bundle);
        mSelectBundleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCountry();
            }
        });

        mSelectedBundleImage = (ImageView) findViewById(R.id.selected_bundle_image);
        mSelectedBundleText = (TextView) findViewById(R.id.selected_bundle);

        mAutoRecharge = (SwitchCompat) findViewById(R.id.auto_recharge);

        setUpPaymentMethods();

        mProceedButton = (Button) findViewById(R.id.proceed);
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceed is enabled only after a package click has set currentPackage and
                // selectedPrice, so both are non-null when this runs.
                Intent paymentIntent = new Intent(mActivity, TopUpStripeActivity.class);
                APIObject paymentData = new APIObject(4);
                paymentData.put("package_id", currentPackageId);
                paymentData.put("country", mSelectedCountry.value);
                paymentData.put("user_id", mUser.Preferences.ID.get());
                // The switch state is sent as 1 or 0 rather than a boolean.
                paymentData.put("auto_renew", (mAutoRecharge.isChecked() ? 1 : 0));
                paymentIntent.putExtra("price", Double.valueOf(selectedPrice));
                // The description joins the country title, formatted into the purchase string,
                // with the plural of the package duration; a 30-day package uses the quantity
                // string for 30.
                paymentIntent.putExtra("item_description", getString(R.string.purchase_info_number_for_days, mSelectedCountry.title) + " " + getResources().getQuantityString(R.plurals.plural_days, currentPackage.duration, currentPackage.duration));
                paymentIntent.putExtra("payment_data", paymentData);
                paymentIntent.putExtra("payment_request", Stripe.CHARGE_DID);
                startActivityForResult(paymentIntent, REQUEST_CODE_STRIPE_CHARGE);
            }
        });
    }

    private void checkPaymentButton() {
        // Example: method CREDIT_CARD and package id 12 give an enabled button; unchecking the
        // method sets NONE and disables it again.
        if (currentMethod == TopUpController.PaymentMethod.NONE || currentPackageId == -1) {
            mProceedButton.setEnabled(false);
        } else {
            mProceedButton.setEnabled(true);
        }
    }

    private void setUpPaymentMethods() {
        mPaymentMethods = (RoamerRadioGroup) findViewById(R.id.payment_methods);

        RoamerRadioGroup.OnClickListener paymentMethodClickListener = new RoamerRadioGroup.OnClickListener() {
            @Override
            public void onClick(View v, boolean isChecked) {
                if (isChecked) {
                    // The tag is the PaymentMethod passed to addRadio below, and unchecking a
                    // radio falls back to NONE.
                    currentMethod = (TopUpController.PaymentMethod) v.getTag();
                } else {
                    currentMethod = TopUpController.PaymentMethod.NONE;
                }
                checkPaymentButton();
            }
        };

        mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_credit_card), TopUpController.PaymentMethod.CREDIT_CARD, paymentMethodClickListener);
        mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_paypal), TopUpController.PaymentMethod.PAY_PAL, paymentMethodClickListener);
    }

    private void setUpPackages() {
        // The list is rebuilt on the UI thread, and this is called again on every resume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPackageContainer = (RoamerRadioGroup) findViewById(R.id.package_container);
                // Existing radios are cleared first because onResume calls this each time; without
                // the clear, every resume would add another copy of each package.
                mPackageContainer.clearRadios();
                RoamerRadioGroup.OnClickListener clickListener = new RoamerRadioGroup.OnClickListener() {
                    @Override
                    public void onClick(View v, boolean isChecked) {
                        if (isChecked) {
                            // The tag is the package passed to addRadio in the loop below, so the
                            // price, id and package all come from that one object.
                            Numbers.DidPackagesModel.Package selectedPackage = (Numbers.DidPackagesModel.Package) v.getTag();
                            selectedPrice = String.valueOf(selectedPackage.price);
                            currentPackageId = selectedPackage.id;
                            currentPackage = selectedPackage;
                        } else {
                            selectedPrice = null;
                            currentPackageId = -1;
                            currentPackage = null;
                        }
                        checkPaymentButton();
                    }
                };

                // Records whether the remembered package id was found in this list and clicked
                // again.
                boolean packageSelected = false;
                for (Numbers.DidPackagesModel.Package didPackage : mPackages.packages) {
                    try {
                        double rawPrice = didPackage.price;
                        // The left label is the formatted price and the right label is the plural
                        // day count for the duration.
                        String labelString = mCurrencyController.formatPrice(rawPrice, true).formattedString;
                        String labelRightString = getResources().getQuantityString(R.plurals.plural_days, didPackage.duration, didPackage.duration);

                        Spannable label = new SpannableString(labelString);
                        Spannable labelRight = new SpannableString(labelRightString);

                        View newItem = mPackageContainer.addRadio(labelRight, label, didPackage, false, clickListener);

                        // performClick runs clickListener, which restores selectedPrice,
                        // currentPackageId and currentPackage from the package.
                        if (currentPackageId != -1 && didPackage.id == currentPackageId) {
                            newItem.performClick();
                            packageSelected = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPackageContainer.addRadio(mCurrencyController.formatPrice(0d).formattedString, null, clickListener);
                    }
                }

                // When the remembered id is absent from the list, the price and id are reset and
                // proceed is disabled.
                if (!packageSelected) {
                    selectedPrice = null;
                    currentPackageId = -1;
                    checkPaymentButton();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // No country means there is nothing to show prices for, so the screen closes.
        if (mSelectedCountry == null) {
            finish();
        } else {
            mSelectedBundleText.setText(mSelectedCountry.title + " / " + mSelectedCountry.sub_title);
            // The flag is looked up by the ISO code held in the item's value.
            mSelectedBundleImage.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, mSelectedCountry.value));
            setUpPackages();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back opens country selection instead of closing the screen; if that throws, default key
        // handling is used.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                selectCountry();
                handled = true;
            } catch (Exception e) {
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void selectCountry() {
        Bundle extras = new Bundle();
        // The current country is passed on under "country" so the selection screen receives it.
        extras.putSerializable("country", mSelectedCountry);
        shouldFinishOnPause = true;
        launchActivity(DidCountrySelectionActivity.class, extras);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful charge shows a message and refreshes the user status. The activity finishes
        // only when that refresh succeeds, and non-OK Stripe results do nothing here.
        if (requestCode == REQUEST_CODE_STRIPE_CHARGE) {
            if (resultCode == Activity.RESULT_OK) {
                ErrorUtils.showErrorMessage(getString(R.string.toast_payment_successfull), mActivity);
                mUser.requestStatusUpdate(new APICallback(mActivity, R.string.spinner_loading) {
                    @Override
                    public void onSuccess(APIRequest request, APIResponse response) {
                        super.onSuccess(request, response);
                        finish();
                    }
                });
            }
        } else {
            // Any other request code is treated as a country pick; a result without data keeps the
            // current country.
            if (data != null) {
                mSelectedCountry = (SelectionActivityAdapter.Item) data.getSerializableExtra("item");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag is set only by selectCountry, so pausing for the Stripe screen does not finish
        // the activity.
        if (shouldFinishOnPause) {
            finish();
        }
    }
}
