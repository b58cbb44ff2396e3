/*
 * Starts credit top-ups as one shared instance. It fetches the package list from the API and opens
 * TopUpActivity with the raw response text, and it parses that JSON into TopUpPackage objects
 * sorted from highest to lowest price. It also starts the payment for the chosen method. Each
 * getInstance call rebinds the instance to the calling activity, so payment screens report their
 * results to whichever activity called last. Card payments launch TopUpStripeActivity for a
 * result. PayPal payments go to PayPalHelper, and TopUpActivity hands their results back through
 * processActivityResult.
 */
package com.evvetia.roamersim.activities.topup;

import android.content.Intent;
import android.os.Bundle;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.payments.PayPalHelper;
import com.evvetia.library.payments.stripe.TopUpStripeActivity;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.Stripe;
import com.evvetia.roamersim.api.TopUpPackages;
import com.evvetia.roamersim.user.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopUpController {

	public enum PaymentMethod {
		NONE,
		CREDIT_CARD,
		PAY_PAL
	}

	private static TopUpController instance;
	BaseActivity mBaseActivity;

	PayPalHelper mPayPalHelper;

	/**
	 * The instance is created once, but the activity and PayPal helper are replaced on every call,
	 * so an activity must call this before using the controller.
	 */
	public static synchronized TopUpController getInstance(BaseActivity activity) {
		if (instance == null) {
			instance = new TopUpController();
		}
		instance.mBaseActivity = activity;
		instance.mPayPalHelper = PayPalHelper.getInstance(instance.mBaseActivity);
		return instance;
	}

	public void makePayment(PaymentMethod method, String price, String currency, String promoCode) {
		initPayment(method, price, currency, promoCode);
	}

	private void initPayment(PaymentMethod method, String price, String currency, String promoCode) {
		// NONE matches no case, so nothing happens for it.
		switch (method) {
			case PAY_PAL:
				mPayPalHelper.initPayment(price, currency, promoCode);
				break;
			case CREDIT_CARD:
				stripePayment(price, promoCode, null);
				break;
		}
	}

	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		mPayPalHelper.processActivityResult(requestCode, resultCode, data);
	}

	private void stripePayment(String price, String promoCode, String description) {
		Intent paymentIntent = new Intent(mBaseActivity, TopUpStripeActivity.class);
		APIObject paymentData = new APIObject(4);
		paymentData.put("user_id", User.getInstance().Preferences.ID.get());
		paymentData.put("promo_code", promoCode);
		paymentData.put("purpose", 1);

		// Double.valueOf throws on a null or non-numeric price; TopUpActivity only sends text made
		// by Double.toString, which always parses.
		paymentIntent.putExtra("price", Double.valueOf(price));
		paymentIntent.putExtra("item_description", description);
		paymentIntent.putExtra("payment_data", paymentData);
		paymentIntent.putExtra("payment_request", Stripe.CHARGE);
		// The result returns to mBaseActivity's onActivityResult under this request code.
		mBaseActivity.startActivityForResult(paymentIntent, TopUpActivity.ACTIVITY_STRIPE_PAYMENT);
	}

	public void getPackages(final BaseActivity activity) {
		APIController.getInstance().makeRequest(TopUpPackages.CREDIT_PACKAGES, new APICallback<TopUpPackages.CreditPackagesModel>(activity, R.string.spinner_top_up_getting_packages) {
			@Override
			public void onSuccess(APIRequest request, APIResponse<TopUpPackages.CreditPackagesModel> response) {
				super.onSuccess(request, response);
				Bundle parameters = new Bundle();
				// The raw response text is passed on rather than the parsed model, and
				// TopUpActivity parses it again with generatePackages.
				parameters.putString("packages", response.getResponseText());
				activity.launchActivity(TopUpActivity.class, parameters);
			}
		});		
	}

	public static void openTopUp(BaseActivity activity) {
		// The progress spinner is shown and the request made only when a connection is available.
		if (activity.mConnectionUtils.hasConnection(true)) {
			activity.showProgress(R.string.spinner_top_up_getting_packages);
			TopUpController.getInstance(activity).getPackages(activity);
		}
	}

	public static class TopUpPackage {
		/**
		 * The price is kept as a boxed Double so the comparator can use compareTo; label is filled
		 * in by TopUpActivity when it formats the price.
		 */
		Double price = 0.0;
		String label = "";

		TopUpPackage(double price) {
			this.price = price;
		}
	}

	public static class SortTopUpPackages implements Comparator<TopUpPackage> {
		@Override
		public int compare(TopUpPackage lhs, TopUpPackage rhs) {
			// rhs is compared with lhs to sort from highest to lowest, e.g. prices 5, 20, 10 sort
			// to 20, 10, 5.
			return rhs.price.compareTo(lhs.price);
		}
	}

	/**
	 * Expects an object whose "packages" array holds objects with a numeric "price". Any exception
	 * ends parsing and returns what was added so far. Because sorting runs after the loop, a
	 * failure part way through leaves that partial list unsorted. A null or malformed string gives
	 * an empty list.
	 */
	public static LinkedList generatePackages(String packages) {
		LinkedList prices = new LinkedList();
		try {
			JSONObject json = new JSONObject(packages);
			JSONArray  data = json.getJSONArray("packages");
			if(data != null){
				int length = data.length();
				for(int i=0;i<length;i++) {
					JSONObject packageJson = data.getJSONObject(i);
					prices.add(new TopUpPackage(packageJson.getDouble("price")));
				}
				Collections.sort(prices,new SortTopUpPackages());
			}
		} catch (Exception e) {
			// Default value already set up
		}

		return prices;
	}






}
