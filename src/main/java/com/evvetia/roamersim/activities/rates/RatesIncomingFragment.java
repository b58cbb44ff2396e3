/*
 * Shows the per-minute rate for one selected incoming country, priced with VAT, together with its
 * name and flag. The selection starts from the user's home country or an intent extra and can be
 * changed through a country picker. It is stored in the parent activity's inBundle on pause, so it
 * comes back when the tab is shown again. calculateRates redraws the views, and updateCallback
 * reruns it on the UI thread.
 */
package com.evvetia.roamersim.activities.rates;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.CountrySelectionActivity;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

public class RatesIncomingFragment extends RoamerFragment {

    ImageView mSelectedCountryInFlag;
    TextView mSelectedCountryIn, mRateIn;

    CountriesDatabaseModule mCountriesDatabase;

    RatesActivity mParent;
    Country mHomeCountry, mCountryIn, mCurrentCountry;
    View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mCountriesDatabase = MainDatabase.getModule(CountriesDatabaseModule.class);
        // Assumes the host is a RatesActivity; for any other activity this cast throws.
        mParent = (RatesActivity) getActivity();
        // State kept by the parent activity survives fragment swaps
        if (mParent.inBundle != null) {
            savedInstanceState = mParent.inBundle;
        }
        super.onCreate(savedInstanceState);
        // Keeps the bundle actually used, so onCreateView sees the same state that super.onCreate
        // received.
        if (savedInstanceState != null) {
            mParent.inBundle = savedInstanceState;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bundle from the system replaces the stored one; otherwise the stored one stands in, so
        // a tab swap, where the system passes null, still restores the last selection.
        if (savedInstanceState != null) {
            mParent.inBundle = savedInstanceState;
        }
        if (mParent.inBundle != null) {
            savedInstanceState = mParent.inBundle;
        }
        // The home country comes from the LOCATION preference as an ISO code; if no country
        // matches it, GB is used instead.
        mHomeCountry = mCountriesDatabase.getCountryByIso(mUser.Preferences.LOCATION.get());
        if (mHomeCountry == null) {
            mHomeCountry = mCountriesDatabase.getCountryByIso("GB");
        }
        mCurrentCountry = mCountriesDatabase.getCountryByIso("US");
        mView = inflater.inflate(R.layout.activity_rates_incoming, container, false);
        mSelectedCountryInFlag = (ImageView) mView.findViewById(R.id.country_in_flag);
        mSelectedCountryIn = (TextView) mView.findViewById(R.id.country_in);
        mSelectedCountryIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                countrySelectionIntent.putExtra("country", mCountryIn);
                countrySelectionIntent.putExtra("type", "supported");
                // Request code 1 marks this pick in onActivityResult.
                startActivityForResult(countrySelectionIntent, 1);
            }
        });

        mRateIn = (TextView) mView.findViewById(R.id.rate_in);
        String inExtra = mParent.getIntent().getStringExtra("country_in");
        // On a fresh start the home country is the default, and a "country_in" intent extra naming
        // a known country overrides it. With saved state, the serialized country is restored
        // instead.
        if (savedInstanceState == null) {
            if (mHomeCountry.getIso().equals("US")) {
                mCountryIn = mHomeCountry;
            } else {
                mCountryIn = mHomeCountry;
            }
            if (mCountriesDatabase.countryExists(inExtra)) {
                mCountryIn = mCountriesDatabase.getCountryByIso(inExtra);
            }
        }
        else {
            mCountryIn = (Country) savedInstanceState.getSerializable("country_in");
        }

        calculateRates();
        return mView;
    }

    public void updateCallback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calculateRates();
            }
        });
    }

    public void calculateRates() {
        // The country's rate is formatted with the VAT preference and followed by the slash_min
        // string. This reads views inflated in onCreateView, so it must run after that method.
        String rateIn =  mActivity.mCurrencyController.formatPriceWithVAT(Double.valueOf(mCountryIn.getRate()),
                CurrencyController.DisplayPriceFormat.EMPTY_FREE, false, mUser.Preferences.VAT.get()).formattedString + getString(R.string.slash_min);
        mRateIn.setText(rateIn);
        mSelectedCountryIn.setText(mCountryIn.getName());
        mSelectedCountryInFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, mCountryIn.getIso()));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-null data under request code 1 replaces the selection; resultCode is not
        // consulted.
        if (data != null) {
            switch (requestCode){
                case 1:
                    mCountryIn = (Country) data.getSerializableExtra("country");
                    Log.e("ACTIVITY IN RESULT", "" + mCountryIn);
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        // Runs when the tab is replaced, so the selection reaches the parent before the view is
        // torn down and onCreate reads it on reattach.
        Bundle outState = new Bundle();
        outState.putSerializable("country_in", mCountryIn);
        mParent.inBundle = outState;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key as onPause, so restores after recreation and after a tab swap both
        // read "country_in".
        outState.putSerializable("country_in", mCountryIn);
        super.onSaveInstanceState(outState);
    }
}
