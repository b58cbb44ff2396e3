/*
 * Shows the credit packages parsed from a JSON string, lets the user pick one package and a
 * payment method, and hands the chosen price to TopUpController to start the payment. The
 * selection lives in currentMethod and currentPrice: the radio listeners write them, and
 * checkPaymentButton reads them to enable the proceed button. The package list is rebuilt in both
 * onCreate and onResume, and the saved selection is re-clicked on each rebuild. Card payment
 * results come back through onActivityResult. On success it records analytics, sets a user
 * preference and requests a status update, then finishes the screen once that update succeeds.
 */
package com.evvetia.roamersim.activities.topup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;

import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.RoamerRadioGroup;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

import java.util.LinkedList;

public class TopUpActivity extends RoamerMenuActivity {

	/**
	 * Variables
	 */
	public static int ACTIVITY_STRIPE_PAYMENT = 20;

	/**
	 * Views
	 */
	RoamerRadioGroup mPackageContainer, mPaymentMethods;
	Button mProceedButton;

	/**
	 * Data Managers
	 */
	LinkedList<TopUpController.TopUpPackage> mFreeSIMList;
	TopUpController mTopUpController;

	/**
	 * Fields
	 */
	private String packages;

	/*
	 * Initial settings
	 */
	TopUpController.PaymentMethod currentMethod = TopUpController.PaymentMethod.CREDIT_CARD;
	/**
	 * Price of the selected package as the text of its Double, e.g. 10.0 becomes "10.0"; null
	 * means no package is chosen, which keeps the proceed button disabled.
	 */
	String currentPrice = null;

	/**
	 * Constants
	 */
	int ACTIVITY_REQUEST_CODE_PROMO = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setUpPackages and setUpPaymentMethods, since both look up
		// their radio groups by id.
		setContentView(R.layout.activity_top_up);

		// After recreation the saved copy is used; on first launch the JSON comes from the
		// "packages" extra that TopUpController.getPackages puts in the launch bundle.
		if (savedInstanceState != null)
			packages = savedInstanceState.getString("packages");
		else
			packages = getIntent().getStringExtra("packages");

		// Initialize objects
		mTopUpController = TopUpController.getInstance(this);

		// Set up packages
		setUpPackages();

		// Set up payment methods
		setUpPaymentMethods();

		// Set up buttons
		mProceedButton = (Button) findViewById(R.id.proceed);
		mProceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The method is checked before the price, so with neither chosen only the method
				// error is shown.
				if (currentMethod != TopUpController.PaymentMethod.NONE) {
					if (!TextUtils.isStringEmpty(currentPrice)) {
						mAnalyticsHelper.track("Chose Package", "" + currentPrice);
						AnalyticsHelper.trackLocalytics("Chose a package", "Credit Purchase Funnel", "" + currentPrice);
						proceedWithTopUp();
					} else {
						// No package chosen
						ErrorUtils.showError(1310, mActivity);
					}
				} else {
					ErrorUtils.showError(1311, mActivity);
				}

			}
		});

		AnalyticsHelper.trackLocalytics("Credit Purchase Intention", "Credit Purchase Funnel");
	}

	public void proceedWithTopUp() {
		// Currency is fixed to EUR and no promo code is sent; the controller was bound to this
		// activity in onCreate, so the card screen's result returns to this activity's
		// onActivityResult.
		mTopUpController.makePayment(currentMethod, currentPrice, "EUR", null);
	}

	private void checkPaymentButton() {
		// Both a method and a package are needed; this runs after every radio change so the button
		// always follows the current selection.
		if (currentMethod != TopUpController.PaymentMethod.NONE && currentPrice != null) {
			mProceedButton.setEnabled(true);
		} else {
			// Disable button
			mProceedButton.setEnabled(false);
		}
	}

	private void setUpPaymentMethods() {
		mPaymentMethods = (RoamerRadioGroup) findViewById(R.id.payment_methods);
		RoamerRadioGroup.OnClickListener paymentMethodClickListener = new RoamerRadioGroup.OnClickListener() {

			@Override
			public void onClick(View v, boolean isChecked) {
				if (isChecked) {
					// The tag is the PaymentMethod value given to addRadio, so unchecking the only
					// radio drops back to NONE.
					currentMethod = (TopUpController.PaymentMethod) v.getTag();
				} else {
					currentMethod = TopUpController.PaymentMethod.NONE;
				}
				checkPaymentButton();
			}
		};
		mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_credit_card), TopUpController.PaymentMethod.CREDIT_CARD, paymentMethodClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data intent is ignored whatever its code, including a Stripe result.
		if (data != null) {
			if (requestCode == ACTIVITY_STRIPE_PAYMENT) {
				if (resultCode == Activity.RESULT_OK) {
					// Payment successful
					mAnalyticsHelper.track("Confirmed");
					AnalyticsHelper.trackLocalytics("Credit Purchase Successful", "Credit Purchase Funnel");

					ErrorUtils.showErrorMessage(getString(R.string.toast_payment_successfull), mActivity);
					// The success flag is stored before the status request, and finish runs only
					// from onSuccess, so the screen stays open if the update fails.
					mUser.Preferences.TOP_UP_CREDIT_SUCCESS.set(true);
					showProgress(R.string.spinner_loading);
					mUser.requestStatusUpdate(new APICallback(mActivity, R.string.spinner_loading) {

						@Override
						public void onSuccess(APIRequest request, APIResponse response) {
							super.onSuccess(request, response);
							finish();
						}
					});

				} else if (resultCode == Activity.RESULT_CANCELED) {
					// Payment canceled
					mAnalyticsHelper.track("Cancel");
				}
			} else {
				// Any other request code is passed to the controller, which forwards it to the
				// PayPal helper.
				mTopUpController.processActivityResult(requestCode, resultCode, data);
			}

		}
	}


	private void setUpPackages() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mPackageContainer = (RoamerRadioGroup) findViewById(R.id.package_container);
				// Existing radios are cleared first, so calling this again from onResume replaces
				// the list rather than duplicating it.
				mPackageContainer.clearRadios();

				RoamerRadioGroup.OnClickListener clickListener = new RoamerRadioGroup.OnClickListener() {
					@Override public void onClick(View v, boolean isChecked) {
						// The nil credit radio has no package, so it selects nothing.
						if (isChecked && v.getTag() != null) {
							TopUpController.TopUpPackage topUpPackage = (TopUpController.TopUpPackage) v.getTag();
							currentPrice = topUpPackage.price.toString();
						} else {
							// Package not checked
							currentPrice = null;
						}
						checkPaymentButton();
					}
				};

				mFreeSIMList = new LinkedList<>();
				// The packages come back sorted from highest to lowest price; unparsable JSON
				// yields an empty list and so no radios.
				for (Object current : TopUpController.generatePackages(packages)) {
					try {
						// Set up packages
						TopUpController.TopUpPackage currentPackage = (TopUpController.TopUpPackage) current;
						double rawPrice = currentPackage.price;
						String labelString = mCurrencyController.formatPrice(rawPrice, true).formattedString;
						Spannable label = new SpannableString(labelString);
						currentPackage.label = labelString;
						View newItem = mPackageContainer.addRadio(label, currentPackage, clickListener);
						// Restores a selection across rebuilds: with currentPrice "10.0", the
						// package whose price is 10.0 is clicked again so it shows as selected.
						if (currentPrice != null && rawPrice == Double.parseDouble(currentPrice)) {
							// Restore the previously selected package
							newItem.performClick();
						}
					} catch (Exception e) {
						// Invalid package, add a nil credit entry instead
						e.printStackTrace();
						// If a package cannot be cast or formatted, a zero-price radio with a null
						// tag takes its place, and choosing it clears currentPrice.
						String formattedPrice = mCurrencyController.formatPrice(0.0).formattedString;
						mPackageContainer.addRadio(formattedPrice, null, clickListener);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.title_top_up);
		// Rebuilding here also refreshes the labels from mCurrencyController each time the screen
		// returns.
		setUpPackages();

		mAnalyticsHelper.setScreenName("Add Credit", "Purchase Calls");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("packages", packages);
		super.onSaveInstanceState(outState);
	}

}
