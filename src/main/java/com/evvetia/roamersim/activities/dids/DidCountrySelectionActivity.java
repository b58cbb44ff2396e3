/*
 * Shows a searchable list of the countries where DID numbers can be bought. Tapping one requests
 * that country's DID packages and opens DidPurchaseActivity with the chosen item and the returned
 * packages. The list is built once in onCreate from the countries database module, sorted by name,
 * and may be topped by a non-selectable description header that shifts click positions by one. An
 * optional "country" extra preselects and scrolls to an item, and an optional "search_hint_text"
 * extra replaces the default search hint. The options menu wires the search field to the adapter's
 * filter, and the activity finishes on the pause that follows a successful package request.
 */
package com.evvetia.roamersim.activities.dids;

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
import com.evvetia.roamersim.api.Numbers;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

import java.util.ArrayList;

public class DidCountrySelectionActivity extends RoamerMenuActivity {

    public SelectionActivityAdapter mAdapter;
    public ListView mListView;

    View mListHeaderView;
    TextView mListHeaderViewText;

    String mSearchHintText;

    /**
     * Added to ListView click positions to get adapter positions: -1 when the header occupies row
     * 0, otherwise 0.
     */
    int mItemPositionOffset = 0;
    boolean mHasHeader = false;

    /**
     * Set only once packages have loaded and the purchase screen is being launched. The pause
     * caused by that screen then finishes this one instead of leaving it open underneath.
     */
    boolean shouldFinishOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_country_selection);
        LayoutInflater inflater = getLayoutInflater();

        Intent activityIntent = getIntent();

        final ArrayList<SelectionActivityAdapter.Item> countryList = new ArrayList<>();

        ArrayList<Country> countries = ((CountriesDatabaseModule) MainDatabase.getModule(CountriesDatabaseModule.class)).getDidCountriesArraySortedByName(null);
        // Each item's value holds the country ISO code; the icon getter and the packages request
        // both pass it on as the country.
        for (Country country : countries)
            countryList.add(new SelectionActivityAdapter.Item(country.getIso(), country.getName(), country.getIso()));

        // With no DID countries there is nothing to choose, so the screen closes. The return keeps
        // the view setup below from running on a finishing activity.
        if (countryList.size() <= 0) {
            finish();
            return;
        }

        mAdapter = new SelectionActivityAdapter(getApplicationContext(), R.layout.dialog_activity_country_selection_row, countryList);
        mAdapter.setIconGetter(new SelectionActivityAdapter.IconGetter() {
            @Override
            public Bitmap generate(SelectionActivityAdapter.Item item) {
                return CountryUtils.getCountryFlagByISO(mActivity, item.value);
            }
        });

        mListView = (ListView) findViewById(R.id.country_list);

        //Get description
        String descriptionText = getString(R.string.did_purchase_country_description);
        mItemPositionOffset = 0;
        mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
        mListHeaderViewText = (TextView) mListHeaderView.findViewById(R.id.text);
        // The header is added only for a non-empty description. It is added with isSelectable
        // false so it takes no clicks, and every row behind it shifts down by one position.
        if (descriptionText != null && !descriptionText.isEmpty()) {
            mHasHeader = true;
            mListHeaderViewText.setText(descriptionText);
            mListView.addHeaderView(mListHeaderView, null, false);
            mItemPositionOffset = -1;
        }

        mListView.setAdapter(mAdapter);

        // Null when no country was passed; the adapter still receives it as the selected item, and
        // the scroll below returns early.
        final SelectionActivityAdapter.Item selectedCountry = (SelectionActivityAdapter.Item) activityIntent.getSerializableExtra("country");

        mAdapter.setSelectedItem(selectedCountry);

        // Posted so it runs after the list has been laid out, when the first and last visible
        // positions are known and give the number of rows on screen.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                final int selectedIndex;
                if (selectedCountry == null) return;
                int counter = 0;

                int itemIndex = 0;
                for (SelectionActivityAdapter.Item country : countryList) {
                    if (country.value.equals(selectedCountry.value)) {
                        // Aims to bring the match toward mid-screen: its index, minus half the
                        // visible row count, plus 2, clamped to 0 through size minus 1. For
                        // example, index 20 with rows 0 to 9 visible gives 20 - 5 + 2 = 17. If no
                        // item matches, the index stays 0.
                        itemIndex = counter - ((mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1) / 2) + 2;
                        // Double check the position
                        if (itemIndex + 1 > countryList.size())
                            itemIndex = countryList.size() - 1;
                        if (itemIndex < 0) itemIndex = 0;
                        break;
                    }
                    counter++;
                }
                selectedIndex = itemIndex;

                // This runnable already runs on the UI thread, where runOnUiThread executes the
                // selection immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(selectedIndex);
                    }
                });

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With the header present, a tap on the first country arrives as position 1 and
                // reads adapter item 0.
                final SelectionActivityAdapter.Item item = mAdapter.getItem(mItemPositionOffset + position);

                // Request packages available for the country
                APIObject data = new APIObject(1);
                data.put("country", item.value);

                APIController.getInstance().makeRequest(Numbers.PACKAGES, data, new APICallback<Numbers.DidPackagesModel>(mActivity, R.string.spinner_top_up_getting_packages) {
                    @Override
                    public void onSuccess(APIRequest request, APIResponse<Numbers.DidPackagesModel> response) {
                        super.onSuccess(request, response);

                        // Launch purchase activity if success
                        Bundle parameters = new Bundle();
                        parameters.putSerializable("item", item);
                        parameters.putSerializable("packages", response.getModel());

                        // Set before launching, so the pause caused by the purchase screen
                        // finishes this activity.
                        shouldFinishOnPause = true;
                        mActivity.launchActivity(DidPurchaseActivity.class, parameters);
                    }
                });

            }
        });

        mSearchHintText = activityIntent.getStringExtra("search_hint_text");// If the search_hint extra wasn't set, just use the regular search hint string
        if (mSearchHintText == null)
            mSearchHintText = getString(R.string.hint_search);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResponse = super.onPrepareOptionsMenu(menu);
        MenuItem item_search = menu.findItem(R.id.action_search);
        final SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        item_search.setVisible(true);

        // These listeners are set again each time the menu is prepared, replacing the ones set
        // earlier on the same SearchView.
        item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Every change to the query filters the adapter. The description header is hidden
            // while the query is non-empty and shown again once it is cleared. Returning false
            // leaves the SearchView's default handling in place.
            public boolean onQueryTextChange(String query) {
                mAdapter.getFilter().filter(query);
                if (mHasHeader) {
                    if (!TextUtils.isStringEmpty(query))
                        mListHeaderViewText.setVisibility(View.GONE);
                    else
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                }
                return false;
            }

        });

        // Expanding is always allowed. Collapsing clears the filter with an empty query, so the
        // header text, if there is one, always becomes visible again.
        MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                String query = "";
                mAdapter.getFilter().filter(query);
                if (mHasHeader) {
                    if (!TextUtils.isStringEmpty(query))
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResponse = super.onCreateOptionsMenu(menu);
        MenuItem item_search = menu.findItem(R.id.action_search);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        // The SearchView's inner text field is found by the search_src_text id so its hint and
        // text colours can be set directly.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) item_search_action_view.findViewById(R.id.search_src_text);

        item_search_action_view.setQueryHint(mSearchHintText);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        searchAutoComplete.setTextColor(getResources().getColor(android.R.color.white));

        return superResponse;
    }

    @Override
    public void onPause() {
        super.onPause();
        // True only after a successful package request led to the purchase launch; any other pause
        // leaves the screen open.
        if (shouldFinishOnPause) finish();
    }

}
