/*
 * Shows outgoing call prices from a chosen starting country to a chosen destination, split into a
 * main list and an expandable "more" list. Both countries come from the home country, intent
 * extras or saved state, and two country pickers can change them. They are stored, with the
 * expanded flag, in the parent activity's outBundle on pause and restored in onCreate and
 * onCreateView. calculateRates builds both lists from the destination's rates and sets the
 * visibility of the button, lists and flags. Each price is the starting country's rate plus that
 * entry's rate.
 */
package com.evvetia.roamersim.activities.rates;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.ViewUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.CountrySelectionActivity;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RatesOutgoingFragment extends RoamerFragment {

    ImageView mSelectedCountryInFlag, mSelectedCountryOutFlag;
    TextView mSelectedCountryIn, mSelectedCountryOut, mMoreButton;
    SimpleAdapter mMainAdapter, mMoreAdapter;
    ListView mMainRates, mMoreRates;
    View mMoreRatesContainer;

    /**
     * Binds each row map's "name" and "out" values to the row layout's name and rate_out views.
     */
    String[] from = new String[] {"name", "out"};
    int[] to = new int[] {R.id.name, R.id.rate_out};
    CountriesDatabaseModule mCountriesDatabase;
    RatesActivity mParent;

    Country mHomeCountry, mCountryIn, mCountryOut, mCurrentCountry;
    View mView;

    /**
     * Whether the more list is expanded; the more button toggles it, and it is saved under
     * "show_more".
     */
    boolean mShowMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mCountriesDatabase = MainDatabase.getModule(CountriesDatabaseModule.class);
        mParent = (RatesActivity) getActivity();
        // State kept by the parent activity survives fragment swaps
        if (mParent.outBundle != null) {
            savedInstanceState = mParent.outBundle;
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mParent.outBundle = savedInstanceState;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bundle from the system replaces the stored one; otherwise the bundle stored at the
        // last tab swap is used.
        if (savedInstanceState != null) {
            mParent.outBundle = savedInstanceState;
        }
        if (mParent.outBundle != null) {
            savedInstanceState = mParent.outBundle;
        }
        // The home country comes from the LOCATION preference, falling back to GB when no country
        // matches.
        mHomeCountry = mCountriesDatabase.getCountryByIso(mUser.Preferences.LOCATION.get());
        if (mHomeCountry == null) {
            mHomeCountry = mCountriesDatabase.getCountryByIso("GB");
        }
        mCurrentCountry = mCountriesDatabase.getCountryByIso("US");

        mView = inflater.inflate(R.layout.activity_rates_outgoing, container, false);
        mSelectedCountryInFlag = (ImageView) mView.findViewById(R.id.country_in_flag);
        mSelectedCountryOutFlag = (ImageView) mView.findViewById(R.id.country_out_flag);
        mSelectedCountryIn = (TextView) mView.findViewById(R.id.country_in);
        mSelectedCountryIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                countrySelectionIntent.putExtra("country", mCountryIn);
                countrySelectionIntent.putExtra("type", "supported");
                // Request code 1 picks the starting country and passes type "supported"; request
                // code 2 below picks the destination with no type extra.
                startActivityForResult(countrySelectionIntent, 1);
            }
        });
        mSelectedCountryOut = (TextView) mView.findViewById(R.id.country_out);
        mSelectedCountryOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                countrySelectionIntent.putExtra("country", mCountryOut);
                startActivityForResult(countrySelectionIntent, 2);
            }
        });
        mMainRates = (ListView) mView.findViewById(R.id.main_prices);
        mMoreRates = (ListView) mView.findViewById(R.id.more_prices);
        mMoreRatesContainer = mView.findViewById(R.id.more_container);

        mMoreButton = (TextView) mView.findViewById(R.id.more_button);

        String inExtra = mParent.getIntent().getStringExtra("country_in");
        String outExtra = mParent.getIntent().getStringExtra("country_out");
        // Defaults pair a US home country with GB as the destination and any other home country
        // with US. Known ISO codes in the "country_in" and "country_out" extras override either
        // side; for example, home FR with no extras gives FR to US.
        if (savedInstanceState == null) {
            if (mHomeCountry.getIso().equals("US")) {
                mCountryIn = mHomeCountry;
                mCountryOut = mCountriesDatabase.getCountryByIso("GB");
            } else {
                mCountryIn = mHomeCountry;
                mCountryOut = mCountriesDatabase.getCountryByIso("US");
            }
            if (mCountriesDatabase.countryExists(inExtra)) {
                mCountryIn = mCountriesDatabase.getCountryByIso(inExtra);
            }
            if (mCountriesDatabase.countryExists(outExtra)) {
                mCountryOut = mCountriesDatabase.getCountryByIso(outExtra);
            }
        }
        else {
            mCountryIn = (Country) savedInstanceState.getSerializable("country_in");
            mCountryOut = (Country) savedInstanceState.getSerializable("country_out");
        }

        // Restored state brings back the expanded flag, while a fresh start and every
        // updateCallback collapse the list.
        if(savedInstanceState != null) {
            calculateRates(savedInstanceState.getBoolean("show_more"));
        }
        else {
            calculateRates();
        }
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
        calculateRates(false);
    }

    public void calculateRates(boolean showMore) {
        ArrayList<Map<String, Object>> mainRatesData = new ArrayList<Map<String, Object>>();
        ArrayList<Map<String, Object>> moreRatesData = new ArrayList<Map<String, Object>>();
        // Rates are iterated in LinkedHashMap insertion order, so rows appear in the order the
        // destination stores them.
        LinkedHashMap<String, Double> rates = mCountryOut.getRates();
        if (rates != null && rates.size() > 0) {
            Set<String> keys = rates.keySet();
            for (String key : keys ) {
                double price = rates.get(key);
                Log.wtf("RATE TEST", "" + key);
                // Keys in Country.mainRateNames go to the main list and all others to the more
                // list. With a starting rate of 0.10 and an entry of 0.25, the row shows 0.35
                // formatted with VAT, followed by slash_min.
                if (Arrays.asList(Country.mainRateNames).contains(key)) {
                    Map<String, Object> mainRates = new LinkedHashMap<String, Object>();
                    mainRates.put("name", key);
                    mainRates.put("out", mActivity.mCurrencyController.formatPriceWithVAT(Double.valueOf(mCountryIn.getRate() + price),
                            CurrencyController.DisplayPriceFormat.EMPTY_FREE, false, mUser.Preferences.VAT.get()).formattedString + getString(R.string.slash_min));
                    mainRatesData.add(mainRates);
                }
                else {
                    Map<String, Object> moreRates = new LinkedHashMap<String, Object>();
                    moreRates.put("name", key);
                    moreRates.put("out", mActivity.mCurrencyController.formatPriceWithVAT(Double.valueOf(mCountryIn.getRate() + price),
                            CurrencyController.DisplayPriceFormat.EMPTY_FREE, false, mUser.Preferences.VAT.get()).formattedString + getString(R.string.slash_min));
                    moreRatesData.add(moreRates);
                }
            }
        }
        boolean hideButton = false;
        if (mainRatesData != null && mainRatesData.size() > 0) {
            mMainAdapter = new SimpleAdapter(mActivity, mainRatesData, R.layout.activity_rates_price_row, from, to);
            mMainRates.setAdapter(mMainAdapter);
            ViewUtils.setListViewHeightBasedOnChildren(mMainRates);
            mMainRates.setVisibility(View.VISIBLE);
        }
        else {
            // With no main rows, the button is hidden and the more list is forced open, since
            // there is no main list to collapse back to.
            hideButton = true;
            showMore = true;
            mMoreButton.setVisibility(View.GONE);
            mMainRates.setVisibility(View.GONE);
        }
        if (moreRatesData != null && moreRatesData.size() > 0) {
            mMoreAdapter = new SimpleAdapter(mActivity, moreRatesData, R.layout.activity_rates_price_row, from, to);
            mMoreRates.setAdapter(mMoreAdapter);
            ViewUtils.setListViewHeightBasedOnChildren(mMoreRates);
            if (!hideButton) {
                mMoreButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            // With no more rows, the container and button are hidden. If the main list was also
            // empty, showMore is already true, so the container is made visible again below while
            // empty.
            mMoreRatesContainer.setVisibility(View.GONE);
            mMoreButton.setVisibility(View.GONE);
        }

        if(showMore) {
            mMoreButton.setText(R.string.rates_outgoing_less);
            mMoreRatesContainer.setVisibility(View.VISIBLE);
            mShowMore = true;
        }
        else {
            mMoreButton.setText(R.string.rates_outgoing_more);
            mMoreRatesContainer.setVisibility(View.GONE);
            mShowMore = false;
        }
        // Replaced on every recalculation; it only toggles the text and the container's visibility
        // and leaves the built lists as they are.
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mShowMore) {
                    mShowMore = false;
                    mMoreButton.setText(R.string.rates_outgoing_more);
                    mMoreRatesContainer.setVisibility(View.GONE);
                }
                else {
                    mShowMore = true;
                    mMoreButton.setText(R.string.rates_outgoing_less);
                    mMoreRatesContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        mSelectedCountryIn.setText(mCountryIn.getName());
        mSelectedCountryOut.setText(mCountryOut.getName());
        mSelectedCountryInFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, mCountryIn.getIso()));
        mSelectedCountryOutFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, mCountryOut.getIso()));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 sets the starting country and code 2 the destination; null data or other codes
        // change nothing, and resultCode is not consulted.
        if (data != null) {
            switch (requestCode){
                case 1:
                    mCountryIn = (Country) data.getSerializableExtra("country");
                    break;
                case 2:
                    mCountryOut = (Country) data.getSerializableExtra("country");
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        // Stored on the parent when the tab is swapped out, so reopening the tab restores both
        // countries and the expanded state. The boolean is boxed as a Serializable and read back
        // with getBoolean.
        Bundle outState = new Bundle();
        outState.putSerializable("country_in", mCountryIn);
        outState.putSerializable("country_out", mCountryOut);
        outState.putSerializable("show_more", mShowMore);
        mParent.outBundle = outState;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as onPause, so onCreateView can read either bundle.
        outState.putSerializable("country_in", mCountryIn);
        outState.putSerializable("country_out", mCountryOut);
        outState.putSerializable("show_more", mShowMore);
        super.onSaveInstanceState(outState);
    }
}
