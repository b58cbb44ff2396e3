/*
 * Hosts two rate tabs, an incoming fragment and an outgoing fragment, which two buttons swap into
 * R.id.container. Each tab keeps its selections in a Bundle on this activity (inBundle,
 * outBundle). Fragments write that bundle when paused and read it back when recreated.
 * onSaveInstanceState persists both bundles and the active tab, and onCreate restores them before
 * showing the saved tab, defaulting to outgoing. onActivityUpdate makes both fragments
 * recalculate.
 */
package com.evvetia.roamersim.activities.rates;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class RatesActivity extends RoamerMenuActivity {

    Button mIncoming, mOutgoing;
    RatesIncomingFragment mIncomingFragment;
    RatesOutgoingFragment mOutgoingFragment;
    /**
     * Written by each fragment's onPause and read in its onCreate and onCreateView, so a tab's
     * selections outlive being replaced by the other tab.
     */
    public Bundle outBundle = null;
    public Bundle inBundle = null;
    /**
     * True while the incoming tab is shown; it is saved so that recreating the activity reopens
     * the same tab.
     */
    boolean incoming = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rates);
        mIncoming = (Button) findViewById(R.id.button_incoming);
        mOutgoing = (Button) findViewById(R.id.button_outgoing);
        mIncoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIncoming();

            }
        });
        mOutgoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOutgoing();
            }
        });
        // One instance per tab is reused for every swap, so each replace detaches the same object
        // and a later swap reattaches it.
        mIncomingFragment = new RatesIncomingFragment();
        mOutgoingFragment = new RatesOutgoingFragment();
        if (savedInstanceState != null) {
            inBundle = savedInstanceState.getBundle("incoming_bundle");
            outBundle = savedInstanceState.getBundle("outgoing_bundle");

            if (savedInstanceState.getBoolean("incoming", false)) {
                showIncoming();
                return;
            }
        }
        showOutgoing();
    }

    private void showIncoming() {
        mIncoming.setSelected(true);
        mOutgoing.setSelected(false);
        incoming = true;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, mIncomingFragment);
        transaction.commit();
        // Runs the replace at once, so the removed fragment's onPause has stored its bundle and
        // the new fragment's view exists when this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void showOutgoing() {
        mIncoming.setSelected(false);
        mOutgoing.setSelected(true);
        incoming = false;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, mOutgoingFragment);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("incoming", incoming);
        outState.putBundle("incoming_bundle", inBundle);
        outState.putBundle("outgoing_bundle", outBundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
        // Each call is wrapped separately, so an exception thrown by one fragment is ignored and
        // the other fragment still updates.
        try {
            mIncomingFragment.updateCallback();
        }
        catch (Exception e) { }

        try {
            mOutgoingFragment.updateCallback();
        }
        catch (Exception e) { }
    }
}
