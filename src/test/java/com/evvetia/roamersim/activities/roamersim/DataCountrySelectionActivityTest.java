package com.evvetia.roamersim.activities.roamersim;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;

import org.junit.Test;

public class DataCountrySelectionActivityTest extends RoamerTestCase {

    @Test
    public void buyDataBundle() {
        signIn("447700900303", false);
        DataCountrySelectionActivity activity = start(DataCountrySelectionActivity.class);
        View search = activity.findViewById(R.id.action_search);
        System.out.println("SEARCH " + search);
        search.performClick();
        waitForRequests();
        SearchView searchView = searchView(activity.getWindow().getDecorView());
        searchView.setQuery("ger", false);
        waitForRequests();
        System.out.println("SV " + searchView);
        ListView list = activity.findViewById(R.id.country_list);
        System.out.println("LIST " + list.getCount() + "\n" + visibleTexts(activity.getWindow().getDecorView()));
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SearchView found = searchView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
