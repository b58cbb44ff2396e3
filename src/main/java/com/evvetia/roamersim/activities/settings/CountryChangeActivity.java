/*
 * Shows a searchable list of countries from the countries database module, each with a flag icon,
 * and changes the user's country through the API when a row is tapped. onCreate builds the list,
 * adds an optional description header, preselects the country passed in the launching intent and
 * wires the click handler. The menu callbacks then attach a search view whose text filters the
 * same adapter and hides the header while a query is active. mAdapter, mItemPositionOffset,
 * mHasHeader and the header views are set in onCreate and read later by the click and search
 * listeners, so onCreate must run first.
 */
package com.evvetia.roamersim.activities.settings;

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

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.Account;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

import java.util.ArrayList;

public class CountryChangeActivity extends RoamerMenuActivity {

    public SelectionActivityAdapter mAdapter;
    public ListView mListView;
    /**
     * Added to a ListView position to get the adapter index: 0 with no header, -1 once the header
     * occupies position 0.
     */
    int mItemPositionOffset = 0;
    String mSearchHintText;
    /**
     * True only when the description header was added; the search listeners toggle its text only
     * in that case.
     */
    boolean mHasHeader = false;
    View mListHeaderView;
    TextView mListHeaderViewText;

    boolean shouldFinishOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAccessLevel(RoamerActivity.AccessLevel.ANY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_country_selection);

        final LayoutInflater inflater = getLayoutInflater();
        final Intent activityIntent = getIntent();

        final ArrayList<SelectionActivityAdapter.Item> countryList = new ArrayList<>();
        // Countries arrive sorted by name and countryList keeps that order, so an index in
        // countryList is the adapter index that the scroll logic below computes.
        final ArrayList<Country> countries = ((CountriesDatabaseModule) MainDatabase.getModule(CountriesDatabaseModule.class))
                .getCountryArraySortedByName(null);

        for (Country country : countries) {
            // item.value is later used as the ISO code for the flag lookup, the preselection match
            // and the API request.
            countryList.add(new SelectionActivityAdapter.Item(country.getIso(), country.getName(), country.getIso()));
        }

        if (countryList.size() <= 0) // For whatever reason, if no countries are present
            finish();
        else {
            mAdapter = new SelectionActivityAdapter(getApplicationContext(), R.layout.dialog_activity_country_selection_row, countryList);
            // Flags are produced per row from item.value through CountryUtils, with mActivity as
            // context.
            mAdapter.setIconGetter(new SelectionActivityAdapter.IconGetter() {
                @Override
                public Bitmap generate(SelectionActivityAdapter.Item item) {
                    return CountryUtils.getCountryFlagByISO(mActivity, item.value);
                }
            });

            mListView = (ListView) findViewById(R.id.country_list);

            String descriptionText = getString(R.string.registration_select_country_description);
            mItemPositionOffset = 0;
            // Inflated with the list as parent but not attached, so the layout params suit the
            // list while addHeaderView does the attaching.
            mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
            mListHeaderViewText = (TextView) mListHeaderView.findViewById(R.id.text);

            // The header is added only when the description string has text; passing false makes
            // it unselectable, and the offset becomes -1 because the header takes position 0.
            if (descriptionText != null && !descriptionText.isEmpty()) {
                mHasHeader = true;
                mListHeaderViewText.setText(descriptionText);
                mListView.addHeaderView(mListHeaderView, null, false);
                mItemPositionOffset = -1;
            }

            // Headers are added before setAdapter, which older Android versions require.
            mListView.setAdapter(mAdapter);

            // The caller may pass the current Item under "country"; when it is absent this is null
            // and the scroll below is skipped.
            final SelectionActivityAdapter.Item selectedCountry = (SelectionActivityAdapter.Item) activityIntent.getSerializableExtra("country");

            mAdapter.setSelectedItem(selectedCountry);

            // Posted so the scroll runs after the list has been laid out, when the first and last
            // visible positions describe the real screen.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (selectedCountry != null) {
                        int counter = 0;
                        int selectedIndex = 0;

                        // Walks countryList until an item's value matches; counter is then that
                        // item's index. With 10 visible rows and a match at index 30, the target
                        // is 30 - 10/2 + 2 = 27.
                        for (SelectionActivityAdapter.Item country : countryList) {
                            if (country.value.equals(selectedCountry.value)) {
                                // Scroll so the selected country sits roughly in the middle of the visible rows
                                selectedIndex = counter - ((mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1) / 2) + 2;

                                // Clamped to the last index, so with 50 countries any result above
                                // 49 becomes 49.
                                if (selectedIndex + 1 > countryList.size())
                                    selectedIndex = countryList.size() - 1;

                                // A match near the top can go negative: index 2 with 10 visible
                                // rows gives 2 - 5 + 2 = -1, which becomes 0.
                                if (selectedIndex < 0)
                                    selectedIndex = 0;

                                break;
                            }

                            counter++;
                        }

                        // If no item matched, selectedIndex stays 0 and the list is set to the
                        // top.
                        final int finalIndex = selectedIndex;
                        runOnUiThread(new Runnable() {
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
                    // ListView positions count the header, so the offset maps them back: with a
                    // header, tapping the first country gives position 1 and adapter index 1 +
                    // (-1) = 0.
                    final SelectionActivityAdapter.Item item = mAdapter.getItem(position + mItemPositionOffset);

                    // The request body holds one entry, the chosen item's value under "country".
                    final APIObject data = new APIObject(1);
                    data.put("country", item.value);

                    APIController.getInstance().makeRequest(Account.CHANGE_COUNTRY, data, new APICallback(mActivity, R.string.spinner_setting_update) {
                        @Override
                        public void onSuccess(APIRequest request, APIResponse response) {
                            // The preference is updated and the screen closed only inside
                            // onSuccess, so after a failed request this code changes neither.
                            super.onSuccess(request, response);

                            mUser.Preferences.COUNTRY.set(item.value);
                            finish();
                        }
                    });
                }
            });

            // Optional search hint from the caller, read later by onCreateOptionsMenu; it falls
            // back to the generic search hint string.
            mSearchHintText = activityIntent.getStringExtra("search_hint_text");
            if (mSearchHintText == null) {
                mSearchHintText = getString(R.string.hint_search);
            }
        }
    }

    /**
     * Runs on each menu preparation, reattaching the query and expand listeners to the search item
     * and hiding the debug item; the base result is returned unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean superResponse = super.onPrepareOptionsMenu(menu);

        // Get the MenuItem for the action item
        final MenuItem item_search = menu.findItem(R.id.action_search);

        // Get the SearchView for the action item
        final SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        // Always show
        item_search.setVisible(true);

        // Execute this when searching
        item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Called when the action bar search text has changed; the adapter does the filtering.
            @Override
            public boolean onQueryTextChange(String s) {
                mAdapter.getFilter().filter(s);

                // While the query has text, the description header is hidden so it does not sit
                // above filtered rows; an empty query shows it again.
                if (mHasHeader) {
                    if (!TextUtils.isStringEmpty(s))
                        mListHeaderViewText.setVisibility(View.GONE);
                    else
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                }

                // Returning false leaves the search view's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });

        // Execute this when the search is expanded/collapsed
        MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search item expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search resets the filter with an empty query so the full list
                // returns, and the header text is shown again.
                String s = "";
                mAdapter.getFilter().filter(s);
                if (mHasHeader) {
                    if (!TextUtils.isStringEmpty(s))
                        mListHeaderViewText.setVisibility(View.GONE);
                    else
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        menu.findItem(R.id.action_debug).setVisible(false);

        return superResponse;
    }

    /**
     * Styles the search view once, when the menu is created: the hint comes from mSearchHintText,
     * set in onCreate, with a half-white hint colour and white text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean superResponse = super.onCreateOptionsMenu(menu);

        final MenuItem item_search = menu.findItem(R.id.action_search);
        final SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        // Customize the search hint and text colours
        final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) item_search_action_view
                .findViewById(R.id.search_src_text);

        item_search_action_view.setQueryHint(mSearchHintText);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        searchAutoComplete.setTextColor(getResources().getColor(android.R.color.white));

        return superResponse;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the activity as soon as it is paused when shouldFinishOnPause is true.
        if (shouldFinishOnPause) {
            finish();
        }
    }
}
