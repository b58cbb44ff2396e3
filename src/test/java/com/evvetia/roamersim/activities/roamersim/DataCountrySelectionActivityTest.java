/*
 * Robolectric test of buying a data bundle: it searches the country list, picks a country and
 * chooses a package in DataBundlePurchaseActivity. It then pays through the card screen in a way
 * the pay helper leaves unpaid. It checks the toast, the dialog still showing, the card screen
 * left open, and the stub server's account holding no bundle. searchView walks the decor view to
 * find the SearchView opened by the search action.
 */
package com.evvetia.roamersim.activities.roamersim;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvetia.library.payments.stripe.TopUpStripeActivity;
import com.evvetia.library.payments.stripe.TopUpStripeDialogTest;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataCountrySelectionActivityTest extends RoamerTestCase {

    /** Search a country, pick its bundle, pay by card: unpaid is reported and nothing is bought. */
    @Test
    public void buyDataBundleUnpaid() {
        signIn("447700900303", false);
        DataCountrySelectionActivity countries = start(DataCountrySelectionActivity.class);
        countries.findViewById(R.id.action_search).performClick();
        // The query is set without submitting; the list filters on the text and may fetch, hence
        // the wait.
        searchView(countries.getWindow().getDecorView()).setQuery("ger", false);
        waitForRequests();
        ListView list = countries.findViewById(R.id.country_list);
        // The whole window's texts are exactly the one matching country, its code and the typed
        // query.
        assertEquals("Germany\nDE\nger\n", visibleTexts(countries.getWindow().getDecorView()));
        // Choosing the country closes the list screen and starts the purchase screen, which is
        // built from that started intent.
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitForRequests();
        assertTrue(countries.isFinishing());

        DataBundlePurchaseActivity purchase = start(DataBundlePurchaseActivity.class, nextStarted());
        assertTrue(visibleTexts(purchase.getWindow().getDecorView()).startsWith(
                "Germany / DE\n€10.00\n500.00 MB / 30 days\n€27.00\n2000.00 MB / 30 days\nProceed\n"));
        ((ViewGroup) purchase.findViewById(R.id.package_container)).getChildAt(2).performClick();
        purchase.findViewById(R.id.proceed).performClick();
        // The false argument is the case that the asserts below treat as a declined or uncharged
        // card.
        TopUpStripeActivity card = TopUpStripeDialogTest.pay(nextStarted(), "4242424242424242", false);

        assertEquals("The card was declined or not charged. Nothing was bought.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(card.isFinishing());
        assertTrue(server.getAccount("447700900303").bundles.isEmpty());
    }

    /**
     * Depth-first search that returns the first SearchView met, or null if the tree has none. A
     * SearchView is returned without looking inside it.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SearchView found = searchView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
