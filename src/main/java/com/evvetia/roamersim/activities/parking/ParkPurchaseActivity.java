/*
 * Lets the user pick a parking package and payment method for a chosen country and request a
 * parked number. The package list and the selected country arrive as serializable intent extras;
 * onResume shows the country and rebuilds one radio per package. Two radio groups write the shared
 * selection fields currentMethod, currentPackageId, currentPackage and selectedPrice, and
 * checkPaymentButton enables Proceed only when both a method and a package are set. Proceed tracks
 * the chosen price, sends the country and package id to the park request endpoint, and on success
 * stores the returned park model and moves on to ParkTestActivity.
 */
package com.evvetia.roamersim.activities.parking;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.views.RoamerRadioGroup;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.topup.TopUpController;
import com.evvetia.roamersim.api.Park;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

public class ParkPurchaseActivity extends RoamerMenuActivity {

    View mSelectBundleButton;
    ImageView mSelectedBundleImage;
    TextView mSelectedBundleText;

    Park.ParkPackagesModel mPackages;

    RoamerRadioGroup mPackageContainer;

    SelectionActivityAdapter.Item mSelectedCountry;


    RoamerRadioGroup mPaymentMethods;

    final int REQUEST_CODE_STRIPE_CHARGE = 1;
    boolean firstResume = true;

    Button mProceedButton;

    /**
     * Starts as CREDIT_CARD rather than NONE, so the method check passes until a payment radio is
     * unchecked.
     */
    TopUpController.PaymentMethod currentMethod = TopUpController.PaymentMethod.CREDIT_CARD;

    /**
     * -1 means no package chosen, and checkPaymentButton keeps Proceed disabled while it holds.
     */
    long currentPackageId = -1;
    String selectedPrice = null;

    private Park.ParkPackagesModel.Package currentPackage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_purchase);


        // Missing extras give null; a null country is caught in onResume, which finishes the
        // activity.
        mPackages = (Park.ParkPackagesModel) getIntent().getSerializableExtra("packages");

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

        setUpPaymentMethods();

        mProceedButton = (Button) findViewById(R.id.proceed);
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request body holds the country's value and the chosen package id.
                APIObject data = new APIObject(2);
                data.put("country", mSelectedCountry.value);
                data.put("package_id", currentPackageId);

                // currentPackage is set together with currentPackageId. The button is enabled
                // only when that id is not -1, so the bundle is present here.
                mAnalyticsHelper.track("Chose Package", "" + currentPackage.price);
                AnalyticsHelper.trackLocalytics("Chose a package", "Number Purchase Funnel","" + currentPackage.price);

                APIController.getInstance().makeRequest(Park.REQUEST, data, new APICallback<StatusRequest.StatusModel>(mActivity, R.string.spinner_parking_request_proxy) {
                    @Override
                    public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                        super.onSuccess(request, response);

                        // Stores the park model from the response, opens ParkTestActivity and
                        // finishes this screen so it is not left on the back stack.
                        mUser.updateParkModel(response.getModel().park);
                        launchActivity(ParkTestActivity.class);
                        finish();
                    }
                });

            }
        });


    }


    /**
     * Proceed stays disabled if either selection is missing: CREDIT_CARD with id -1, or NONE with
     * id 7, both disable it.
     */
    private void checkPaymentButton() {
        if ((currentMethod == TopUpController.PaymentMethod.NONE) || (currentPackageId == -1)) mProceedButton.setEnabled(false);
        else mProceedButton.setEnabled(true);
    }

    private void setUpPaymentMethods() {
        mPaymentMethods = (RoamerRadioGroup) findViewById(R.id.payment_methods);
        RoamerRadioGroup.OnClickListener paymentMethodClickListener = new RoamerRadioGroup.OnClickListener() {
            @Override
            public void onClick(View v, boolean isChecked) {
                if (isChecked){
                    // Each payment radio's tag is the PaymentMethod passed to addRadio below;
                    // unchecking falls back to NONE.
                    currentMethod = (TopUpController.PaymentMethod) v.getTag();
                } else {
                    currentMethod = TopUpController.PaymentMethod.NONE;
                }
                checkPaymentButton();
            }
        };

        mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_credit_card), TopUpController.PaymentMethod.CREDIT_CARD, paymentMethodClickListener);
        mPaymentMethods.addRadio( getResources().getDrawable(R.drawable.logo_paypal), TopUpController.PaymentMethod.PAY_PAL, paymentMethodClickListener);

    }


    /**
     * Runs on every resume, and clearRadios first drops the old rows so returning to the screen
     * does not duplicate them.
     */
    private void setUpPackages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPackageContainer = (RoamerRadioGroup) findViewById(R.id.package_container);
                mPackageContainer.clearRadios();

                RoamerRadioGroup.OnClickListener clickListener = new RoamerRadioGroup.OnClickListener() {
                    @Override
                    public void onClick(View v, boolean isChecked) {
                        // The zero-price fallback radio has no package, so it selects nothing.
                        if (isChecked && v.getTag() != null){
                            Park.ParkPackagesModel.Package selectedPackage = (Park.ParkPackagesModel.Package) v.getTag();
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

                boolean packageSelected = false;
                // Each package yields a radio with the formatted price and a plural day label,
                // e.g. duration 30 picks the plural form for 30 and fills in 30; the package
                // itself is the tag the listener reads back.
                for (Park.ParkPackagesModel.Package parkPackage: mPackages.packages) {
                    try {
                        double rawPrice = parkPackage.price;
                        String labelString = mCurrencyController.formatPrice(rawPrice, true).formattedString;
                        String labelRightString = getResources().getQuantityString(R.plurals.plural_days, parkPackage.duration, parkPackage.duration);

                        Spannable label = new SpannableString(labelString);
                        Spannable labelRight = new SpannableString(labelRightString);


                        View newItem = mPackageContainer.addRadio(labelRight, label, parkPackage, false, clickListener);
                        // Restore the previously selected package
                        if (currentPackageId != -1 && parkPackage.id == currentPackageId) {
                            newItem.performClick();
                            packageSelected = true;
                        }

                    } catch (Exception e) {
                        // A package that fails to format still gets a zero-price radio with a null
                        // tag, which the listener treats as no selection.
                        e.printStackTrace();
                        mPackageContainer.addRadio(mCurrencyController.formatPrice(0.0).formattedString, null, clickListener);
                    }
                }
                // With no earlier choice matched, the selected price and id are cleared and
                // Proceed is rechecked.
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
        // Without a country no request can be built, so the screen closes.
        if (mSelectedCountry == null){
            finish();
        } else {
            mSelectedBundleText.setText(mSelectedCountry.title + " / " + mSelectedCountry.sub_title);
            mSelectedBundleImage.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, mSelectedCountry.value));
            setUpPackages();
        }

        mAnalyticsHelper.setScreenName("Receive Calls 3", "Purchase Number");
    }


    /**
     * Passes the current selection under the key "country" to the country picker.
     */
    private void selectCountry() {
        Bundle extras = new Bundle();
        extras.putSerializable("country", mSelectedCountry);
        launchActivity(ParkCountrySelectionActivity.class, extras);
    }

}
