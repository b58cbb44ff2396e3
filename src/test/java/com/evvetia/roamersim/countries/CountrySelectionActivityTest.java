/*
 * Checks the country picker opened for the supported list, with Latvia preselected and a
 * description. It asserts that the preselected country is bold and that an unsupported one is
 * absent. It then types queries into the action-bar search and reads the filtered names. search
 * polls because the filtered list may not be ready at once. Tapping the first filtered row must
 * return that country as the result and finish the picker.
 */
package com.evvetia.roamersim.countries;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetia.library.databases.MainDatabase;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.countries.models.Country;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CountrySelectionActivityTest extends RoamerTestCase {

    /**
     * The "supported" list with Latvia preselected: searching by name, ISO or dialling code narrows
     * it, and the tapped country is returned.
     */
    @Test
    public void searchAndChooseCountry() {
        Country latvia = ((CountriesDatabaseModule) MainDatabase.getModule(CountriesDatabaseModule.class)).getCountryByIso("LV");
        // The extras select the supported list, preselect Latvia as a Country object and set the
        // description.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountrySelectionActivity.class)
                .putExtra("type", "supported").putExtra("country", latvia).putExtra("description_text", "Where are you?");
        CountrySelectionActivity picker = start(CountrySelectionActivity.class, intent);
        ListView list = picker.mListView;

        String shown = visibleTexts(list);
        assertTrue(shown.contains("Latvia") && shown.contains("+371"));
        assertFalse(shown.contains("Russia"));
        assertEquals(Typeface.BOLD, nameIn(list, "Latvia").getTypeface().getStyle());

        SearchView search = searchView(picker);
        assertEquals("Germany\n", search(search, list, "ger"));
        assertEquals("Latvia\n", search(search, list, "lv"));
        // A query with more digits after the dialling code still finds the country.
        assertEquals("United Kingdom\n", search(search, list, "+44 20"));

        // Position 1 is the first filtered row, since entry 0 is skipped as in search. After the
        // last query that row is United Kingdom, hence GB.
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("GB", ((Country) shadowOf(picker).getResultIntent().getSerializableExtra("country")).getIso());
        assertTrue(picker.isFinishing());
    }

    /** Types the query into the action bar's search and returns the names the list then shows. */
    private static String search(SearchView search, ListView list, String query) {
        // False sets the text without submitting it, as typing would.
        search.setQuery(query, false);
        String names = "";
        // Polls for up to five seconds, because the list may not be filtered straight after
        // setQuery.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            waitForRequests();
            names = "";
            // Skips adapter entry 0 and reads the rest, so names holds only country rows; with a
            // count of 2 it reads entry 1 alone.
            for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
                names += ((Country) list.getAdapter().getItem(i + 1)).getName() + "\n";
            }
            // Spain matches none of the queries, so while it is listed the filter has not applied
            // yet. Once it is gone the current names are returned; after the deadline the last
            // read is returned as is.
            if (!names.contains("Spain")) break;
        }
        return names;
    }

    private static SearchView searchView(Activity activity) {
        // Clicking the search item opens the SearchView, which find then locates anywhere in the
        // window.
        activity.findViewById(R.id.action_search).performClick();
        waitForRequests();
        return (SearchView) find(activity.getWindow().getDecorView(), SearchView.class, null);
    }

    private static TextView nameIn(ListView list, String name) {
        return (TextView) find(list, TextView.class, name);
    }

    /**
     * Depth-first search for the first view of the type. When text is given, the view must also be
     * a TextView with exactly that text, or the cast throws.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
