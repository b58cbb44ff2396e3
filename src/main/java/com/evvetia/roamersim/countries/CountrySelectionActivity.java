/*
 * Shows a list of countries from the countries database module, lets the user narrow it from a
 * search field in the action bar, and returns the tapped country to the caller as the "country"
 * extra with RESULT_OK. onCreate reads its setup from intent extras: list type, default country,
 * preselected country, optional description header, search hint and analytics screen names. It
 * then builds the adapter and scrolls to the preselected country once the list is laid out. The
 * hint read in onCreate is applied in onCreateOptionsMenu, and the listeners attached in
 * onPrepareOptionsMenu drive the adapter's filter and the header text's visibility.
 */
package com.evvetia.roamersim.countries;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

import java.util.ArrayList;

/**
 * Activity to select one country from the supplied list of countries.
 */
public class CountrySelectionActivity extends RoamerMenuActivity {
    // Views
    public ListView mListView;

    // Adapter and list
    public CountrySelectionAdapter mAdapter;

    /**
     * Filled at the end of onCreate from "search_hint_text", falling back to R.string.hint_search,
     * and read later in onCreateOptionsMenu.
     */
    String mSearchHintText;

    View mListHeaderView;
    TextView mListHeaderViewText;
    String screenName;
    String screenCategory;
    /**
     * True only when a non-empty "description_text" extra was supplied; it gates the header text
     * toggling in the search listeners.
     */
    boolean mHasHeader = false;

    /**
     * 0 without a header and -1 with one, because the header takes list position 0 and pushes
     * adapter item 0 to position 1.
     */
    int mItemPositionOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        setAccessLevel(RoamerActivity.AccessLevel.ANY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_country_selection);
        // -- init --
        LayoutInflater inflater = getLayoutInflater();
        Intent activityIntent = getIntent();
        screenName = activityIntent.getStringExtra("screen_name");
        screenCategory = activityIntent.getStringExtra("screen_category");
        String countriesType = getIntent().getStringExtra("type");
        ArrayList<Country> countriesArray;

        // -- load countries --
        CountriesDatabaseModule countriesDatabase = MainDatabase.getModule(CountriesDatabaseModule.class);
        // Only the exact type "supported" picks the supported subset; null, empty or any other
        // value loads every country. Both queries receive the "default_country" extra.
        if (!TextUtils.isStringEmpty(countriesType) && countriesType.equals("supported"))
            countriesArray = countriesDatabase.getSupportedCountriesArraySortedByName(activityIntent.getStringExtra("default_country"));
        else countriesArray = countriesDatabase.getCountryArraySortedByName(activityIntent.getStringExtra("default_country"));
        mAdapter = new CountrySelectionAdapter(getApplicationContext(), R.layout.dialog_activity_country_selection_row, countriesArray);
        mListView = (ListView) findViewById(R.id.country_list);

        // -- set list adapter --
        final String descriptionText = activityIntent.getStringExtra("description_text");
        mItemPositionOffset = 0;
        // The header is inflated in every case, with mListView as parent only for layout params,
        // but it is attached only when there is description text.
        mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
        mListHeaderViewText = (TextView) mListHeaderView.findViewById(R.id.text);
        if (descriptionText != null && !descriptionText.isEmpty()) {
            mHasHeader = true;
            mListHeaderViewText.setText(descriptionText);
            // Added before setAdapter and marked not selectable, so taps on the header produce no
            // result.
            mListView.addHeaderView(mListHeaderView, null, false);
            mItemPositionOffset = -1;
        }
        mListView.setAdapter(mAdapter);

        // -- find selected country --
        final Country selectedCountry = (Country) activityIntent.getSerializableExtra("country");
        // The adapter bolds the row whose ISO code equals this country's.
        mAdapter.setSelectedCountry(selectedCountry);
        // scroll to selected country
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (selectedCountry == null)
                    return;
                // Worked example: a match at index 40 with 10 visible rows (positions 0 to 9)
                // gives 40 - 10/2 + 2 = 37. The result is clamped to 0..size-1. If no ISO matches,
                // the index stays 0 and the list shows its top.
                int selectedCountryIdx = 0;
                int idx = 0;
                for (Country country : countriesArray) {
                    if (country.getIso().equals(selectedCountry.getIso())) {
                        // shift the index so the selected country ends up near the middle of the visible rows
                        selectedCountryIdx = idx - ((mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1) / 2) + 2;
                        // don't want to go out of bounds (accessing non-existing position in array)
                        if (selectedCountryIdx + 1 > countriesArray.size())
                            selectedCountryIdx = (countriesArray.size() - 1);
                        if (selectedCountryIdx < 0)
                            selectedCountryIdx = 0;
                        break;
                    }
                    idx++;
                }
                final int finalSelectedCountryIdx = selectedCountryIdx;
                CountrySelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(finalSelectedCountryIdx);
                    }
                });
            }
        });

        // -- on item click --
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The ListView position counts the header, so the offset maps it to the adapter
                // index: with a header, tapping position 3 returns item 2. getItem reads the
                // adapter's current filtered list, so the returned country is the row that was
                // shown.
                intent.putExtra("country", mAdapter.getItem(mItemPositionOffset + position));
                setResult(RESULT_OK, intent);
                mAnalyticsHelper.track("Chose Country", mAdapter.getItem(mItemPositionOffset + position).getIso());
                finish();
            }
        });

        // -- set custom search text --
        mSearchHintText = activityIntent.getStringExtra("search_hint_text");
        if (mSearchHintText == null)
            mSearchHintText = getString(R.string.hint_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so the search listeners are attached again
        // each time; the base class's result is passed through.
        boolean superResponse = super.onPrepareOptionsMenu(menu);

        final MenuItem item_search = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item_search);
        item_search.setVisible(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each text change runs the adapter's filter, which completes asynchronously. Only
                // the header's text view is hidden during a non-empty query; the header row itself
                // stays in the list.
                CountrySelectionActivity.this.mAdapter.getFilter().filter(s);

                if (mHasHeader) {
                    if (!TextUtils.isStringEmpty(s)) {
                        mListHeaderViewText.setVisibility(View.GONE);
                    } else {
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                    }
                }

                return false;
            }
        });

        // Expansion is allowed by returning true. Collapsing clears the filter so the full list
        // returns.
        MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                CountrySelectionActivity.this.mAdapter.getFilter().filter("");

                if (mHasHeader) {
                    // s is always empty here, so this branch always makes the header text visible
                    // again.
                    String s = "";
                    if (!TextUtils.isStringEmpty(s)) {
                        mListHeaderViewText.setVisibility(View.GONE);
                    } else {
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                    }
                }

                return true;
            }
        });

        // The debug action is hidden on this screen regardless of what the base class set.
        menu.findItem(R.id.action_debug).setVisible(false);

        return superResponse;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResponse = super.onCreateOptionsMenu(menu);
        MenuItem item_search = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView)MenuItemCompat.getActionView(item_search);
        // The search field's inner text view is looked up by the appcompat id search_src_text to
        // colour the hint half-transparent white and the typed text white.
        final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        searchView.setQueryHint(mSearchHintText);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        searchAutoComplete.setTextColor(getResources().getColor(android.R.color.white));
        return superResponse;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen name and category are pushed to analytics on every resume, each only when its
        // extra is non-empty.
        if (!TextUtils.isStringEmpty(screenName)) {
            mAnalyticsHelper.setScreenName(screenName);
        }

        if (!TextUtils.isStringEmpty(screenCategory))
            mAnalyticsHelper.setScreenCategory(screenCategory);
    }
}
