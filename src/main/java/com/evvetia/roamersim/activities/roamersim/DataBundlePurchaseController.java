/*
 * Starts a data purchase for a country given by ISO code. It looks the country up in the countries
 * database and, when the country is found, requests that country's data bundles from the API. On
 * success it opens DataBundlePurchaseActivity with the country item and the bundle model as
 * extras. When the lookup returns null, no request is made and nothing is launched.
 */
package com.evvetia.roamersim.activities.roamersim;

import android.os.Bundle;
import android.util.Log;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.TopUpPackages;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

public class DataBundlePurchaseController {
	
	public static void showBundlesForCountry(final BaseActivity activity, String countryIso, final boolean finishActivity) {
		CountriesDatabaseModule countriesDatabase = MainDatabase.getModule(CountriesDatabaseModule.class);
		Country country = countriesDatabase.getCountryByIso(countryIso);
		Log.wtf("COUNTRY", country + " : " + countryIso);
		if (country != null) {
			// The ISO code is passed as both the first and third arguments and the country name as
			// the second; the purchase activity later shows this item's title, sub_title and
			// value.
			final SelectionActivityAdapter.Item item = new SelectionActivityAdapter.Item(country.getIso(), country.getName(), country.getIso());
			
			APIObject data = new APIObject(1);
			data.put("country", country.getIso());
			
			AnalyticsHelper.trackLocalytics("Data Purchase Intention", "Data Purchase Funnel");
			AnalyticsHelper.trackLocalytics("Automatic country", "Data Purchase Funnel", country.getIso());
			// The callback is bound to the calling activity and shows a "getting packages" spinner
			// while the request runs.
			APIController.getInstance().makeRequest(TopUpPackages.DATA_BUNDLES, data, new APICallback<TopUpPackages.DataBundlesModel>(activity, R.string.spinner_top_up_getting_packages) {
				@Override
				public void onSuccess(APIRequest request, APIResponse<TopUpPackages.DataBundlesModel> response) {
					super.onSuccess(request, response);
					Bundle parameters = new Bundle();
					parameters.putSerializable("item", item);
					parameters.putSerializable("bundles", response.getModel());
					activity.launchActivity(DataBundlePurchaseActivity.class, parameters);
					// The caller is finished only after the purchase screen is launched, so it
					// stays open when no bundles arrive.
					if (finishActivity)
						activity.finish();
				}
			});
		}
	}
}
