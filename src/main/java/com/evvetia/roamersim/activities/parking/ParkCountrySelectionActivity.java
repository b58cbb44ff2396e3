/*
 * Shows the countries that offer DIDs, sorted by name, as a searchable list for buying a parking
 * package. onCreate turns database countries into list items and adds an optional description
 * header. It also marks and scrolls to a country passed in the "country" extra. A tap asks the
 * Park.PACKAGES call for that country's packages, then launches ParkPurchaseActivity with the item
 * and the response. The options menu methods set up the search view, whose text filters the
 * adapter and hides the header text while a query is entered.
 */
package com.evvetia.roamersim.activities.parking;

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
import com.evvetia.roamersim.api.Park;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

import java.util.ArrayList;

public class ParkCountrySelectionActivity extends RoamerMenuActivity {

    // Adapter
    public SelectionActivityAdapter mAdapter;

    // List view
    public ListView mListView;

    /* Views */
    View mListHeaderView;

    /* Search hint text */
    String mSearchHintText;

    /* Header description text */
    TextView mListHeaderViewText;

    /* Item position offset caused by the header */
    int mItemPositionOffset = 0;

    /*
     * Has Header
     */
    boolean mHasHeader = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_activity_country_selection);

        // get data
        LayoutInflater inflater = getLayoutInflater();
        // The launching intent may carry a preselected item under "country" and a hint under
        // "search_hint_text"; both are optional.
        Intent activityIntent = getIntent();

        // Selectable country items
        final ArrayList<SelectionActivityAdapter.Item> countryList = new ArrayList<>();

        // Get list of countries
        ArrayList<Country> countries = ((CountriesDatabaseModule) MainDatabase.getModule(CountriesDatabaseModule.class))
                .getDidCountriesArraySortedByName(null);

        // Create items based on storage
        for(Country country : countries)
            countryList.add(new SelectionActivityAdapter.Item(country.getIso(), country.getName(), "+" + country.getCode()));

        // Finish the activity, if there's no items ready for the selection
        if(countryList.size() <= 0) { finish(); }

        else {
            // Create adapter
            mAdapter = new SelectionActivityAdapter(
                    getApplicationContext(), R.layout.dialog_activity_country_selection_row, countryList);

            // Each row's icon is the flag looked up from the item's value, which holds the country
            // ISO set when the items were built above.
            mAdapter.setIconGetter(new SelectionActivityAdapter.IconGetter() {
                @Override
                public Bitmap generate(SelectionActivityAdapter.Item item) {
                    return CountryUtils.getCountryFlagByISO(mActivity, item.value);
                }
            });

            // Get list view
            mListView = (ListView) findViewById(R.id.country_list);

            /* ADD DESCRIPTION */
            final String descriptionText = getString(R.string.park_purchase_country_description);
            // Stays 0 unless the header is added, then becomes -1, because ListView counts the
            // header as position 0; with the header, a tap on the first country arrives as
            // position 1 and maps to adapter item 0.
            mItemPositionOffset = 0;
            mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
            mListHeaderViewText = (TextView) mListHeaderView.findViewById(R.id.text);
            // The header is added only for a non-empty description; passing false to addHeaderView
            // makes the header row not selectable, so taps on it are not handed to the item
            // listener.
            if(descriptionText != null && !descriptionText.isEmpty()) {
                mHasHeader = true;
                mListHeaderViewText.setText(descriptionText);
                mListView.addHeaderView(mListHeaderView, null, false);
                mItemPositionOffset = -1;
            }
            /* END */


            // Set list view adapter
            mListView.setAdapter(mAdapter);

            // Get extras
            final SelectionActivityAdapter.Item selectedCountry =
                    (SelectionActivityAdapter.Item) activityIntent.getSerializableExtra("country");

            // Was the country selected before?
            mAdapter.setSelectedItem(selectedCountry);

            // Calculate position and scroll list
            mListView.post(new Runnable() {
                // post defers this until the list has laid out, so the first and last visible
                // positions describe real rows.
                @Override
                public void run() {
                    int itemIndex = 0;
                    // With no preselected country the list is left at its top and nothing is
                    // scrolled.
                    if(selectedCountry != null) {
                        int vVisibleItems, i = 0;
                        // Find index of that element in list
                        for(SelectionActivityAdapter.Item item : countryList) {
                            // Items are matched by their value (the ISO), not by object identity,
                            // and i counts the non-matching items before the match.
                            if(!item.value.equals(selectedCountry.value)) {
                                i++;
                                continue;
                            }

                            // Calculate number of visible elements
                            vVisibleItems = mListView.getLastVisiblePosition()
                                    - mListView.getFirstVisiblePosition() + 1;

                            // Save desired offset
                            itemIndex = i - (vVisibleItems / 2) + 2;

                            // Checking if it is within the limits
                            if(itemIndex + 1 > countryList.size())
                                itemIndex = countryList.size() - 1;
                            // The target aims to place the match near the middle of the screen: i
                            // - visible/2 + 2, e.g. a match at 20 with 10 rows visible gives 17.
                            // This check and the one above clamp it to 0..size-1, so a match at 1
                            // with 10 visible (1 - 5 + 2 = -2) becomes 0.
                            if(itemIndex < 0)
                                itemIndex = 0;
                            // Stops at the first match; if nothing matches, itemIndex stays 0 and
                            // the list is set to its top.
                            break;
                        }
                    }
                    else
                        return;

                    final int finalIndex = itemIndex;
                    // This code already runs on the UI thread inside post, so runOnUiThread
                    // performs setSelection immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(finalIndex);
                        }
                    });
                }
            });

            // Register on item click listener
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Adding the header offset maps the ListView position to the adapter's item
                    // index.
                    final SelectionActivityAdapter.Item item = mAdapter.getItem(i + mItemPositionOffset);


                    // Get packages for the selected country
                    APIObject data = new APIObject(1);
                    // The country is identified to the server by its ISO value.
                    data.put("country", item.value);

                    // Make request
                    APIController.getInstance().makeRequest(Park.PACKAGES, data,
                            new APICallback<Park.ParkPackagesModel>(mActivity,
                                    R.string.spinner_top_up_getting_packages) {
                                @Override
                                public void onSuccess(APIRequest request, APIResponse<Park.ParkPackagesModel> response) {
                                    super.onSuccess(request, response);

                                    // Launch activity
                                    Bundle parameters = new Bundle();
                                    // ParkPurchaseActivity receives the tapped row under "item"
                                    // and the whole packages model under "packages"; it is
                                    // launched only after a successful response.
                                    parameters.putSerializable("item", item);
                                    parameters.putSerializable("packages", response.getModel());
                                    mActivity.launchActivity(ParkPurchaseActivity.class, parameters);
                                }
                            });
                }
            });


            // Search text
            mSearchHintText = activityIntent.getStringExtra("search_hint_text");
            // Falls back to the generic search hint when the caller passed none;
            // onCreateOptionsMenu applies it.
            if(mSearchHintText == null) mSearchHintText = getString(R.string.hint_search);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResponse = super.onPrepareOptionsMenu(menu);


        /* Get action items */
        MenuItem item_search = menu.findItem(R.id.action_search);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);
        // The search item is forced visible each time the menu is prepared, while the debug item
        // is hidden below.
        item_search.setVisible(true);

        // on query text (search typed in textbox)
        item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView perform its default submit action; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filter
                mAdapter.getFilter().filter(query);

                // If they have a header, hide or show them
                if(mHasHeader) {
                    // Only the header's text view is hidden, not the header row itself; it hides
                    // for any non-empty query and shows again once the query is cleared.
                    if (!TextUtils.isStringEmpty(query))
                        mListHeaderViewText.setVisibility(View.GONE);
                    else
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                }

                // Returning false leaves SearchView's default suggestion handling in place.
                return false;
            }
        });

        // on collapse (searchview is closed)
        MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Returning true allows the search item to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Clear filter
                String query = "";
                // Collapsing resets the filter with an empty query, so the check below always
                // makes the header text visible again; returning true lets the collapse proceed.
                mAdapter.getFilter().filter(query);

                // If they have a header, hide or show them
                if(mHasHeader) {
                    if (!TextUtils.isStringEmpty(query))
                        mListHeaderViewText.setVisibility(View.GONE);
                    else
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });


        /* Hide other unused items */
        menu.findItem(R.id.action_debug).setVisible(false);

        return superResponse;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The hint set here is mSearchHintText, which onCreate assigns only on the path where the
        // list is not empty.
        boolean superResponse = super.onCreateOptionsMenu(menu);

        // Get items
        MenuItem item_search = menu.findItem(R.id.action_search);

        // Get the SearchView
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        // Get auto complete search field
        SearchView.SearchAutoComplete searchAutoComplete =
                (SearchView.SearchAutoComplete) item_search_action_view.findViewById(R.id.search_src_text);

        // Change hint
        item_search_action_view.setQueryHint(mSearchHintText);

        // Change edit text color for search
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        // The hint is drawn in semi-transparent white and typed text in plain white on the search
        // field.
        searchAutoComplete.setTextColor(getResources().getColor(android.R.color.white));

        return superResponse;
    }
}
