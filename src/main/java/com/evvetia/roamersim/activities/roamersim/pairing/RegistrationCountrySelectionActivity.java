/*
 * Lets the user pick a registration country and then validates the SIM for that country without a
 * PIN. onCreate fills a searchable list from the countries database and can scroll to a country
 * passed in the intent. If a country is already stored, onCreate also starts validation at once.
 * Tapping a row leads to loginAutomatically, the same as a stored country does. On success it
 * stores the returned status, clears the pairing state and opens the main screen. The options menu
 * connects the search box to the adapter's filter and hides the description header while a query
 * is typed.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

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

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.activities.roamersim.internetsetup.InternetSetupActivity;
import com.evvetia.roamersim.api.Registration;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

import java.util.ArrayList;

public class RegistrationCountrySelectionActivity extends RoamerMenuActivity {

    public ListView mListView;
    public SelectionActivityAdapter mAdapter;

    View mListHeaderView;
    TextView mListHeaderViewText;
    String mSearchHintText;

    /**
     * Added to a ListView click position to get the adapter index. It becomes -1 when the
     * description header is added, because the header takes list position 0 and the first country
     * sits at position 1.
     */
    int mItemPositionOffset = 0;
    /**
     * True only when the header was added, so search changes know whether to toggle its text.
     */
    boolean mHasHeader = false;

    /**
     * Set after a successful validation so the activity finishes once the main screen covers it.
     */
    boolean shouldFinishOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAccessLevel(AccessLevel.ANY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_activity_country_selection);

        // A stored country skips the choice and starts validation immediately, while the list
        // below is still built.
        if (!TextUtils.isStringEmpty(mUser.Preferences.COUNTRY.get())) {
            loginAutomatically(mUser.Preferences.COUNTRY.get());
        }

        LayoutInflater inflater = getLayoutInflater();

        Intent activityIntent = getIntent();

        final ArrayList<SelectionActivityAdapter.Item> countryList = new ArrayList<>();
        CountriesDatabaseModule countriesDatabase = MainDatabase.getModule(CountriesDatabaseModule.class);
        ArrayList<Country> countries = countriesDatabase.getCountryArraySortedByName(null);

        for (Country country : countries) {
            // Items are added in name order, so the list and the index search below share the same
            // order.
            countryList.add(new SelectionActivityAdapter.Item(country.getIso(), country.getName(), country.getIso()));
        }

        // With no countries there is nothing to choose, so the activity closes and none of the
        // list setup runs.
        if (countryList.size() <= 0) {
            this.finish();
        } else {
            mAdapter = new SelectionActivityAdapter(getApplicationContext(), R.layout.dialog_activity_country_selection_row, countryList);
            mAdapter.setIconGetter(new SelectionActivityAdapter.IconGetter() {
                @Override
                public Bitmap generate(SelectionActivityAdapter.Item item) {
                    // The item's value is treated as an ISO code for the flag lookup.
                    return CountryUtils.getCountryFlagByISO(mActivity, item.value);
                }
            });

            mListView = (ListView) findViewById(R.id.country_list);

            String descriptionText = getString(R.string.registration_select_country_description);

            mItemPositionOffset = 0;

            mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
            mListHeaderViewText = (TextView) mListHeaderView.findViewById(R.id.text);

            if (descriptionText != null && !descriptionText.isEmpty()) {
                mHasHeader = true;
                mListHeaderViewText.setText(descriptionText);
                // Added as not selectable, so the description row cannot be chosen as a country.
                mListView.addHeaderView(mListHeaderView, null, false);
                mItemPositionOffset = -1;
            }

            mListView.setAdapter(mAdapter);

            final SelectionActivityAdapter.Item selectedCountry = (SelectionActivityAdapter.Item) activityIntent.getSerializableExtra("country");

            // Highlights the country passed in the "country" extra, if there is one.
            mAdapter.setSelectedItem(selectedCountry);

            // Posted so the scroll runs after the list has laid out and its visible positions are
            // known.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (selectedCountry != null) {
                        int counter = 0;
                        int selectedIndex = 0;

                        for (SelectionActivityAdapter.Item country : countryList) {
                            if (country.value.equals(selectedCountry.value)) {
                                // The index is the match's position minus half the visible row
                                // count, plus 2, clamped to the list bounds. For example, a match
                                // at index 20 with rows 0 to 9 visible gives 20 - 5 + 2 = 17,
                                // while a match at index 1 goes negative and is clamped to 0. If
                                // no country matches, the index stays 0.
                                selectedIndex = counter - ((mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1) / 2) + 2;

                                if (selectedIndex + 1 > countryList.size()) {
                                    selectedIndex = countryList.size() - 1;
                                }

                                if (selectedIndex < 0) {
                                    selectedIndex = 0;
                                }
                                break;
                            } else {
                                ++counter;
                            }
                        }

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
                    // Converts the click position to an adapter index using the header offset.
                    // With the header present, position 3 reads adapter item 2.
                    SelectionActivityAdapter.Item item = mAdapter.getItem(mItemPositionOffset + position);

                    loginAutomatically(item.value);
                }
            });

            // The caller may supply the search hint, and the default hint is used otherwise.
            // onCreateOptionsMenu reads this value, so it must be set here first.
            mSearchHintText = activityIntent.getStringExtra("search_hint_text");

            if (mSearchHintText == null) {
                mSearchHintText = getString(R.string.hint_search);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResponse = super.onPrepareOptionsMenu(menu);

        final MenuItem item_search = menu.findItem(R.id.action_search);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);
        // Forces the search item visible each time the menu is prepared.
        item_search.setVisible(true);

        item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters the list on every change to the query. The description is hidden while
                // the query is non-empty and shown again when the query is cleared.
                mAdapter.getFilter().filter(s);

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

        MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true allows the search view to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the filter with an empty query, so the description header,
                // when there is one, always becomes visible again.
                String s = "";
                mAdapter.getFilter().filter(s);

                if (mHasHeader) {
                    if (!TextUtils.isStringEmpty(s)) {
                        mListHeaderViewText.setVisibility(View.GONE);
                    } else {
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                    }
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

        final MenuItem item_search = menu.findItem(R.id.action_search);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);
        // Reaches the SearchView's inner text field to give it a half-white hint and white typed
        // text.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)item_search_action_view.findViewById(R.id.search_src_text);

        item_search_action_view.setQueryHint(mSearchHintText);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        searchAutoComplete.setTextColor(getResources().getColor(android.R.color.white));

        return superResponse;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishes only after a successful validation. Otherwise pausing leaves this screen on the
        // back stack.
        if (shouldFinishOnPause) {
            finish();
        }
    }

    /**
     * Sends a no-PIN validation for the chosen country along with the stored pairing ICCID,
     * showing a progress message while it runs.
     */
    private void loginAutomatically(String country) {
        APIObject requestData = new APIObject(3);
        requestData.put("country", country);
        requestData.put("iccid", mUser.Preferences.ROAMERSIM_PAIR_ICCID.get());
        requestData.put("iccid_second", mUser.Preferences.ROAMERSIM_PAIR_ICCID.get());

        APIController.getInstance()
                .makeRequest(Registration.VALIDATE_NO_PIN, requestData, new APICallback<Registration.ValidateSIMModel>(mActivity, "Authenticating...") {
                    @Override
                    public void onSuccess(APIRequest request, APIResponse<Registration.ValidateSIMModel> response) {
                        Registration.ValidateSIMModel responseModel = response.getModel();

                        // On success the user is marked authenticated and rebuilt from the
                        // returned status. After that the pairing ICCID and step are reset to null
                        // and 0.
                        mUser.Preferences.AUTH_SUCCESS.set(true);
                        mUser.updateUserFromStatus(responseModel.status);

                        mUser.Preferences.ROAMERSIM_PAIR_ICCID.set(null);
                        mUser.Preferences.ROAMERSIM_PAIR_STEP.set(0);

                        shouldFinishOnPause = true;

                        mActivity.launchActivity(MainActivity.class);
                    }

                    @Override
                    public void onFail(APIRequest request, int errorCode) {
                        // Error code 499 shows a help dialog offering the internet setup guide
                        // instead of the default failure handling. Every other code goes to the
                        // base callback.
                        if (errorCode == 499) {
                            // Posted to the UI thread, where the dialog must be built and shown.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new MaterialDialog.Builder(mActivity)
                                            .title(R.string.dialog_internet_help_title)
                                            .content(R.string.dialog_internet_help_body)
                                            .positiveText(R.string.dialog_button_show_apn_guide)
                                            .negativeText(R.string.dialog_button_cancel)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    super.onPositive(dialog);

                                                    mActivity.launchActivity(InternetSetupActivity.class);
                                                }
                                            })
                                            .show();
                                }
                            });
                        } else {
                            super.onFail(request, errorCode);
                        }
                    }
                });
    }
}
