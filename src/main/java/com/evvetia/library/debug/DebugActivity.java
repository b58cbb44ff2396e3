/*
 * Keeps one static, insertion-ordered registry of debug tabs that any code can fill before this
 * screen opens. onCreate copies the registry into a list and serves it to a ViewPager, whose page
 * titles then fill the TabLayout. A tab registered after the activity is created does not appear
 * until the activity is created again.
 */
package com.evvetia.library.debug;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evvetia.library.R;
import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.activities.BaseFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One page per registered tab, in the order the tabs were added.
 */
public class DebugActivity extends BaseActivity {
    /**
     * Static, so every caller and every instance share one registry. LinkedHashMap keeps the order
     * in which each key was first added, and that order becomes the page order.
     */
    private static final LinkedHashMap<String, Tab> sTabs = new LinkedHashMap<>();

    /**
     * Needs no context, so modules call it from their static initialisers. Adding a key again
     * replaces that tab in its place.
     */
    public static void addTab(String key, String title, Class<? extends BaseFragment> fragmentClass) {
        sTabs.put(key, new Tab(title, fragmentClass));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // A copy taken once: the adapter needs lookup by position, and later addTab calls cannot
        // change the page count under a running pager. Position 0 is the first key added.
        final ArrayList<Tab> tabs = new ArrayList<>(sTabs.values());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Builds a new fragment from its class name with no arguments, so each registered
                // class needs a public no-argument constructor.
                return Fragment.instantiate(DebugActivity.this, tabs.get(position).fragmentClass.getName());
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs.get(position).title;
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    private static class Tab {
        final String title;
        final Class<? extends BaseFragment> fragmentClass;

        Tab(String title, Class<? extends BaseFragment> fragmentClass) {
            this.title = title;
            this.fragmentClass = fragmentClass;
        }
    }
}
