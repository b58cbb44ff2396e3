/*
 * Shows a searchable list of supported countries for data bundle purchase and opens that country's
 * bundles when a row is tapped. onCreate loads the countries, sorted by name for the user's
 * location, into a SelectionActivityAdapter. It adds an optional description header and scrolls
 * toward a preselected country passed in the intent. The options-menu callbacks then wire a
 * SearchView that filters the same adapter. mItemPositionOffset and mHasHeader, set in onCreate,
 * are shared with the click and search listeners so they can account for the header row.
 */
package com.evvetia.roamersim.activities.roamersim;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

import java.util.ArrayList;

public class DataCountrySelectionActivity extends RoamerMenuActivity {
    public SelectionActivityAdapter mAdapter;
    public ListView mListView;
    String mSearchHintText;
    View mListHeaderView;
    TextView mListHeaderViewText;
    /**
     * Added to a ListView click position to get the adapter index: 0 with no header, -1 when the
     * header occupies list position 0.
     */
    int mItemPositionOffset = 0;
    /**
     * True only when the description header was added, so the search listeners toggle its text
     * only when it is actually in the list.
     */
    boolean mHasHeader = false;
    boolean shouldFinishOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_country_selection);

        LayoutInflater inflater = getLayoutInflater();

        Intent activityIntent = getIntent();


        ArrayList<SelectionActivityAdapter.Item> countryList = new ArrayList<SelectionActivityAdapter.Item>();
        CountriesDatabaseModule countriesDatabase = MainDatabase.getModule(CountriesDatabaseModule.class);

        // Each country becomes an Item whose first and third fields are both the ISO code; the
        // third, item.value, drives flag lookup, preselection matching and the bundle request.
        ArrayList<Country> countries = countriesDatabase.getSupportedCountriesArraySortedByName(mUser.Preferences.LOCATION.get());

        for (Country country : countries) {
            countryList.add(new SelectionActivityAdapter.Item(country.getIso(), country.getName(), country.getIso()));
        }

        // With no supported countries the activity finishes, and the else branch skips building
        // the adapter and list.
        if (countryList.size() <= 0) {
            finish();
        } else {
            mAdapter = new SelectionActivityAdapter(getApplicationContext(), R.layout.dialog_activity_country_selection_row, countryList);
            // Flags are produced lazily per row from item.value, the ISO code.
            mAdapter.setIconGetter(new SelectionActivityAdapter.IconGetter() {
                @Override
                public Bitmap generate(SelectionActivityAdapter.Item item) {
                    return CountryUtils.getCountryFlagByISO(mActivity, item.value);
                }
            });

            mListView = (ListView) findViewById(R.id.country_list);


            String descriptionText = getString(R.string.rsim_data_bundle_purchase_country_description);

            mItemPositionOffset = 0;

            // Inflated with the list as parent but not attached (false), so addHeaderView can
            // attach it later with the list's layout params.
            mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
            mListHeaderViewText = (TextView) mListHeaderView.findViewById(R.id.text);

            if(descriptionText != null && !descriptionText.isEmpty()) {
                mHasHeader = true;
                mListHeaderViewText.setText(descriptionText);
                // The header is added before setAdapter and marked non-selectable, which shifts
                // every adapter row down by one list position; hence the -1 offset.
                mListView.addHeaderView(mListHeaderView, null, false);
                mItemPositionOffset = -1;
            }

            mListView.setAdapter(mAdapter);

            final SelectionActivityAdapter.Item selectedCountry = (SelectionActivityAdapter.Item)activityIntent.getSerializableExtra("country");

            mAdapter.setSelectedItem(selectedCountry);

            // Posted so the scroll runs after the list has been laid out, when first and last
            // visible positions reflect how many rows fit on screen.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if(selectedCountry != null) {
                        int selectedIndex = 0;
                        int counter = 0;
                        for (SelectionActivityAdapter.Item country : countryList) {
                            if (country.value.equals(selectedCountry.value)) {
                                // Centers the match by subtracting half the visible row count from
                                // its index, then adds 2. Example: a match at index 20 with
                                // positions 0 to 9 visible gives 20 - 10/2 + 2 = 17. The result is
                                // then clamped to between 0 and size - 1.
                                selectedIndex = counter - (mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1) / 2 + 2;
                                if(selectedIndex + 1 > countryList.size()) {
                                    selectedIndex = countryList.size() - 1;
                                }
                                if(selectedIndex < 0) {
                                    selectedIndex = 0;
                                }
                                break;
                            }
                            counter++;
                        }
                        final int finalIndex = selectedIndex;

                        // The post callback already runs on the UI thread, so runOnUiThread
                        // executes this immediately rather than queuing it.
                        DataCountrySelectionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setSelection(finalIndex);
                            }
                        });
                    }
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the clicked list position back to the adapter. Example: with the
                    // header, tapping position 1 reads adapter item 0.
                    SelectionActivityAdapter.Item item = mAdapter.getItem(mItemPositionOffset + position);

                    //LOG
                    mAnalyticsHelper.track("Chose Country",mAdapter.getItem(mItemPositionOffset + position).value);

                    //LOG
                    AnalyticsHelper.trackLocalytics("Chose a country", "Data Purchase Funnel",mAdapter.getItem(mItemPositionOffset + position).value);

                    // Hands off to the bundle controller with the chosen ISO code; the true flag
                    // is passed through unchanged.
                    DataBundlePurchaseController.showBundlesForCountry(mActivity,item.value,true);

                }
            });

            mSearchHintText = activityIntent.getStringExtra("search_hint_text");
            // Falls back to the generic search hint when the caller sends none;
            // onCreateOptionsMenu later applies this value.
            if(mSearchHintText == null) {
                mSearchHintText = getString(R.string.hint_search);
            }

            AnalyticsHelper.trackLocalytics("Data Purchase Intention", "Data Purchase Funnel");

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResponse = super.onPrepareOptionsMenu(menu);
        MenuItem item_search = menu.findItem(R.id.action_search);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        item_search.setVisible(true);

        item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }
            @Override
            public boolean onQueryTextChange(String text) {
                // Filtering runs on the adapter only; the header stays in the list, and only its
                // text view is hidden while a non-empty query is shown.
                mAdapter.getFilter().filter(text);

                if (mHasHeader) {
                    if (!TextUtils.isStringEmpty(text)) {
                        mListHeaderViewText.setVisibility(View.GONE);
                    } else {
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                    }
                }

                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(item_search,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search clears the filter with an empty query, which
                        // always takes the VISIBLE branch and restores the header text.
                        String text = "";
                        mAdapter.getFilter().filter(text);

                        if (mHasHeader) {
                            if (!TextUtils.isStringEmpty(text)) {
                                mListHeaderViewText.setVisibility(View.GONE);
                            } else {
                                mListHeaderViewText.setVisibility(View.VISIBLE);
                            }
                        }

                        return true; // Return true to collapse action view
                    }
                });


        MenuItem debugItem = menu.findItem(R.id.action_debug);
        // The debug action from the shared menu is hidden on this screen.
        debugItem.setVisible(false);


        return superResponse;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResponse = super.onCreateOptionsMenu(menu);
        MenuItem item_search = menu.findItem(R.id.action_search);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        // The SearchView's inner text field is looked up so its hint and typed-text colors can be
        // set to white shades.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) item_search_action_view.findViewById(R.id.search_src_text);

        item_search_action_view.setQueryHint(mSearchHintText);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        searchAutoComplete.setTextColor(getResources().getColor(android.R.color.white));

        return superResponse;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishes the activity when the flag is set, so it does not stay on the back stack after
        // the user leaves it.
        if(shouldFinishOnPause) {
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name each time the activity returns to the foreground, not only on
        // first creation.
        mAnalyticsHelper.setScreenName("Data Country", "Purchase Data");
    }
}
