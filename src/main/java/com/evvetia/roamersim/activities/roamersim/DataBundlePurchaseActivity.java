/*
 * Lets the user pick a data package for one country and a payment method, then starts a Stripe
 * charge. The bundle model and the country item arrive as serializable intent extras. On every
 * onResume the package radios are rebuilt and the last chosen package id is reselected. The radio
 * listeners keep currentMethod, currentPackageId, selectedPrice and currentTopUpBundle in step,
 * and checkPaymentButton enables Proceed only when a method and a package are both chosen. A
 * successful charge refreshes the user's status and then closes the screen. Choosing another
 * country relaunches country selection and finishes this activity on its next pause.
 */
package com.evvetia.roamersim.activities.roamersim;

import android.content.Intent;
import android.os.Bundle;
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
import com.evvetia.library.utils.DataUtils;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.views.RoamerRadioGroup;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.topup.TopUpController;
import com.evvetia.roamersim.api.Stripe;
import com.evvetia.roamersim.api.TopUpPackages;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

public class DataBundlePurchaseActivity extends RoamerMenuActivity {

	/**
	 * The package list from the "bundles" extra; it is read again on every resume.
	 */
	TopUpPackages.DataBundlesModel mBundles;

	ImageView mSelectedBundleImage;
	TextView mSelectedBundleText;
	View mSelectBundleButton;
	RoamerRadioGroup mPaymentMethods;
	RoamerRadioGroup mPackageContainer;
	Button mProceedButton;

	/**
	 * Tells the Stripe charge result apart from other results in onActivityResult.
	 */
	final int REQUEST_CODE_STRIPE_CHARGE = 1;

	boolean firstResume = true;
	
	/**
	 * Credit card is preselected; NONE is what unchecking a method radio sets, and it disables
	 * Proceed.
	 */
	TopUpController.PaymentMethod currentMethod = TopUpController.PaymentMethod.CREDIT_CARD;
	/**
	 * -1 means no package is chosen, and checkPaymentButton tests for it.
	 */
	long currentPackageId = -1;
	String selectedPrice = null;
	
	/**
	 * When this is null, onResume finishes the activity. Results from other activities can replace
	 * it with a new country.
	 */
	SelectionActivityAdapter.Item mSelectedCountry = null;
	private TopUpPackages.DataBundlesModel.Bundle currentTopUpBundle;
	/**
	 * Set by selectCountry, so this activity ends once the country selection screen covers it.
	 */
	boolean shouldFinishOnPause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roamersim_data_bundle_purchase);

		mBundles = (TopUpPackages.DataBundlesModel) getIntent().getSerializableExtra("bundles");
		mSelectedCountry = (SelectionActivityAdapter.Item) getIntent().getSerializableExtra("item");
		
		mSelectBundleButton = findViewById(R.id.select_bundle);
		mSelectBundleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mAnalyticsHelper.track("Change Destination");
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
				// Builds the text shown on the payment screen from the country title, the bundle
				// size and the day count. It reads currentTopUpBundle, which is set whenever a
				// package radio is checked.
				String description = getString(R.string.purchase_info_days,
                        mSelectedCountry.title
                        + " - " + DataUtils.formatKB(currentTopUpBundle.amount)) +
                        " " + getResources().getQuantityString(R.plurals.plural_days, currentTopUpBundle.duration, currentTopUpBundle.duration);
                mAnalyticsHelper.track("Chose Package", selectedPrice);
                AnalyticsHelper.trackLocalytics("Chose a package", "Data Purchase Funnel", selectedPrice);
				Intent paymentIntent = new Intent(mActivity, TopUpStripeActivity.class);
				// Holds the bundle id and the user id for the charge. The price goes back to a
				// Double from the string stored when the package was picked.
				APIObject paymentData = new APIObject(4);
				paymentData.put("bundle_id", currentPackageId);
				paymentData.put("user_id", mUser.Preferences.ID.get());
				paymentIntent.putExtra("price", Double.valueOf(selectedPrice));
				paymentIntent.putExtra("item_description", description);
				paymentIntent.putExtra("payment_data", paymentData);
				paymentIntent.putExtra("payment_request", Stripe.CHARGE_BUNDLE);
				startActivityForResult(paymentIntent, REQUEST_CODE_STRIPE_CHARGE);
			}
		});

	}

	/**
	 * Enables Proceed only when both a payment method and a package id are present.
	 */
	private void checkPaymentButton() {
		if (currentMethod == TopUpController.PaymentMethod.NONE || currentPackageId == -1) {
			mProceedButton.setEnabled(false);
		}
		else {
			mProceedButton.setEnabled(true);
		}
	}

	/**
	 * Each radio is tagged with its PaymentMethod, and the shared listener reads that tag back
	 * when the radio is checked.
	 */
	private void setUpPaymentMethods() {
		mPaymentMethods = (RoamerRadioGroup) findViewById(R.id.payment_methods);
		RoamerRadioGroup.OnClickListener paymentMethodClickListener = new RoamerRadioGroup.OnClickListener() {
			@Override
			public void onClick(View v, boolean checked) {
				if (checked) {
					currentMethod = (TopUpController.PaymentMethod) v.getTag();
				}
				else {
					currentMethod = TopUpController.PaymentMethod.NONE;
				}
				checkPaymentButton();
			}
		};
		mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_credit_card), TopUpController.PaymentMethod.CREDIT_CARD, paymentMethodClickListener);
		mPaymentMethods.addRadio(getResources().getDrawable(R.drawable.logo_paypal), TopUpController.PaymentMethod.PAY_PAL, paymentMethodClickListener);
	}

	private void setUpPackages() {
		// The radio list is edited only on the UI thread, and it is cleared first so that each
		// resume rebuilds it from mBundles without duplicates.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPackageContainer = (RoamerRadioGroup) findViewById(R.id.package_container);
				mPackageContainer.clearRadios();
				RoamerRadioGroup.OnClickListener clickListener = new RoamerRadioGroup.OnClickListener() {
					@Override
					public void onClick(View v, boolean checked) {
						if (checked) {
							
							TopUpPackages.DataBundlesModel.Bundle topUpPackage = (TopUpPackages.DataBundlesModel.Bundle) v.getTag();
							// The price is kept as a string for analytics and is parsed back into
							// a number when Proceed is tapped.
							selectedPrice = String.valueOf(topUpPackage.price);
							currentPackageId = topUpPackage.id;
							currentTopUpBundle = topUpPackage;
						}
						else {
							selectedPrice = null;
							currentPackageId = -1;
							currentTopUpBundle = null;
						}
						checkPaymentButton();
					}
				};
				
				boolean packageSelected = false;

				for (TopUpPackages.DataBundlesModel.Bundle bundle : mBundles.bundles) { 
					try {
						double rawPrice = bundle.price;
						String labelString = mCurrencyController.formatPrice(Double.valueOf(rawPrice), true).formattedString;
						String labelRightString = DataUtils.formatKB(bundle.amount) + " / " + getResources().getQuantityString(R.plurals.plural_days, bundle.duration, bundle.duration);
						Spannable label = new SpannableString(labelString);
						Spannable labelRight = new SpannableString(labelRightString);
						
						// Radios are added unchecked; the previous choice is restored just below.
						View newItem = mPackageContainer.addRadio(labelRight, label, bundle, false, clickListener);
						// restore the previously selected package
						if (currentPackageId != -1) {
							if (bundle.id == currentPackageId) {
								// performClick runs the listener, which sets the price, id and
								// bundle again and rechecks the button.
								newItem.performClick();
								packageSelected = true;
							}
						}
						
					
					} catch (Exception e) {
						e.printStackTrace();
						// If building a label throws, a zero-price radio is added in its place so
						// the bundle still has a row.
						mPackageContainer.addRadio(mCurrencyController.formatPrice(0.0).formattedString, null, clickListener);
					}
				}

				// If the previously chosen id is not in the new list, the price and id are cleared
				// and Proceed is disabled again.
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
		
		// Without a country there is nothing to show, so the screen closes; the analytics screen
		// name below is still set.
		if (mSelectedCountry == null)
			finish();
		else {
			mSelectedBundleText.setText(mSelectedCountry.title + " / " + mSelectedCountry.sub_title);
			// The flag is looked up by the item's value, while the text joins its title and
			// sub_title.
			mSelectedBundleImage.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, mSelectedCountry.value));
			setUpPackages();
		}
		
		mAnalyticsHelper.setScreenName("Add Data", "Purchase Data");
	}
	
	@Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back returns to country selection instead of just closing. If launching it throws, the
        // key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
               selectCountry();
               return true;
            }
            catch (Exception ignore) {
               return super.onKeyDown(keyCode, event);
            }
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
     }
	
	private void selectCountry() {
		Bundle extras = new Bundle();
		extras.putSerializable("country", mSelectedCountry);
		// The flag is set before the launch, so the onPause caused by the new screen finishes this
		// one.
		shouldFinishOnPause = true;
		launchActivity(DataCountrySelectionActivity.class, extras);	
	}

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 if (requestCode == REQUEST_CODE_STRIPE_CHARGE) {
	    	if (resultCode == RESULT_OK){
	    		mAnalyticsHelper.track("Confirmed");
                AnalyticsHelper.trackLocalytics("Data Purchase Successful", "Data Purchase Funnel");
	    		
	    		ErrorUtils.showErrorMessage(getString(R.string.toast_payment_successfull), mActivity);

	    		// The activity finishes only after the status request succeeds, and a loading
	    		// spinner shows while it runs.
	    		mUser.requestStatusUpdate(new APICallback(mActivity, R.string.spinner_loading){
	    			@Override
	    			public void onSuccess(APIRequest request, APIResponse response) {
	    				super.onSuccess(request, response);
	    				finish();
	    			}
	    		});
	    		
	    		
	    	}
	    	else if (resultCode == RESULT_CANCELED) {
	    		mAnalyticsHelper.track("Cancel");
	    	}
    	 }
    	 else {
    		 // A result from any other request that carries data replaces the country. onResume
    		 // then runs and rebuilds the title, flag and packages for it.
    		 if (data != null)
    			 mSelectedCountry = (SelectionActivityAdapter.Item) data.getSerializableExtra("item");
    	 }
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onPause() {
		super.onPause();
		if (shouldFinishOnPause)
			finish();
	}
 
}
