/*
 * Hosts settings fragments in R.id.settings_container and swaps them through the showFragment
 * overloads, each of which ends in the version that takes a Fragment. onCreate either restores the
 * fragment that onSaveInstanceState saved under "fragment" or shows a fresh one for the
 * "fragmentEnum" intent extra. The fragment field holds the fragment to be saved, and firstLoad
 * makes the first transaction run without custom animations.
 */
package com.evvetia.roamersim.activities.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerFragment;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

@SuppressWarnings("unused")
public class SettingsActivity extends RoamerMenuActivity {

    FragmentManager mFragmentManager;
    LayoutInflater mLayoutInflater;
    RoamerFragment fragment;
    /**
     * True until the first transaction, which gets no custom animations so the initial screen
     * appears without a fade.
     */
    boolean firstLoad = true;
    boolean mWasClearedFromMemory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAccessLevel(RoamerActivity.AccessLevel.ANY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        mLayoutInflater = this.getLayoutInflater();

        mFragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            fragment = (RoamerFragment) mFragmentManager.getFragment(savedInstanceState, "fragment");
        }

        if (fragment != null) {
            // With a null name POP_BACK_STACK_INCLUSIVE clears the whole back stack before the
            // restored fragment is shown again, as the first one, so back leaves the activity.
            mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(fragment, false);
        } else {
            // Without the extra, the main settings fragment is requested.
            final int fragmentEnum = getIntent().getIntExtra("fragmentEnum", SettingsDefinitions.FRAGMENT_MAIN);
            showFragment(fragmentEnum, false);
        }
    }

    public void showFragment() {
        showFragment(SettingsDefinitions.FRAGMENT_MAIN);
    }

    public void showFragment(int fragmentEnum) {
        showFragment(fragmentEnum, true);
    }

    public void showFragment(int fragmentEnum, boolean addToBackStack) {
        // A new SettingsFragmentMain is built on each call and stored in fragment for
        // onSaveInstanceState; it receives the intent's was_cleared_from_memory flag, false when
        // absent.
        fragment = new SettingsFragmentMain();

        fragment.setWasClearedFromMemoryOverride(getIntent().getBooleanExtra("was_cleared_from_memory", false));

        showFragment(fragment, addToBackStack);
    }

    public void showFragment(Fragment fragmentToShow, boolean addToBackStack) {
        // Empty arguments are attached only to a fragment that is not yet added, because
        // setArguments cannot be called on an active fragment.
        if (!fragmentToShow.isAdded()) {
            Bundle args = new Bundle();
            fragmentToShow.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every later transaction uses hold and fade-out animations for both entering and popping.
        if (!firstLoad) {
            transaction.setCustomAnimations(
                    R.anim.hold_fast, R.anim.fade_out_fast,
                    R.anim.hold_fast, R.anim.fade_out_fast);
        } else {
            firstLoad = false;
        }
        transaction.replace(R.id.settings_container, fragmentToShow);
        // Back-stack entries are unnamed; the initial and restored fragments pass false, so back
        // leaves the activity from them.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // Runs the commit at once, so the new fragment is attached when this method returns.
        mFragmentManager.executePendingTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Pending transactions run first so the current fragment is attached when putFragment
            // records it under the key that onCreate reads back.
            mFragmentManager.executePendingTransactions();

            mFragmentManager.putFragment(outState, "fragment", fragment);
        } catch (Exception e) {
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superReturn = super.onPrepareOptionsMenu(menu);

        // Removes the settings action from the menu on this screen.
        menu.removeItem(R.id.action_settings);

        return superReturn;
    }
}
