/*
 * Shows the delivery progress of an ordered SIM and offers ways onward once it arrives. A saved
 * boolean tracking status drives refreshSIMStatus, which sets the progress circle, title,
 * description and icon from it. checkSIMStatus asks the SIM tracker API for the status of the
 * saved order ID, stores the answer and redraws with animation. onCreate first draws the saved
 * status without animation and then requests a fresh one. onActivityUpdate repeats that request
 * and also updates the unread chat badge and the support widget. Back clears the saved order ID
 * and returns to the order-number screen.
 */
package com.evvetia.roamersim.activities.simstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.views.CircleProgressView;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.activationtutorial.TutorialActivity;
import com.evvetia.roamersim.activities.roamersim.pairing.WhenTravellingWarningActivity;
import com.evvetia.roamersim.api.SIMTracker;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.support.SupportChatActivity;
import com.evvetia.roamersim.support.SupportChatController;
import com.evvetia.roamersim.support.SupportChatDatabase;

public class SIMStatusActivity extends RoamerMenuActivity {
    CircleProgressView mCircle;
    TextView mTitle, mDescription, mChatMessageCount;
    ImageView mStatusIcon;
    View mLiveSupportWidget;

    String mCCID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the level is already in place when the base class's
        // onCreate runs.
        setAccessLevel(RoamerActivity.AccessLevel.NO_ICCID);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_status);

        // Circle
        mCircle = (CircleProgressView) findViewById(R.id.circle_display);
        // The circle is used only as a progress graphic; its numeric value stays hidden.
        mCircle.hideValue = true;

        // Text
        mTitle = (TextView) findViewById(R.id.status_title);
        mDescription = (TextView) findViewById(R.id.status_description);
        mStatusIcon = (ImageView) findViewById(R.id.status_icon);
        mChatMessageCount = (TextView) findViewById(R.id.message_count);

        // Set the layout
        refreshSIMStatus(false);

        // Listeners
        findViewById(R.id.got_sim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each analytics event is labelled Shipped or Delivery from the saved tracking
                // status, so the same tap is split by how far the order has got.
                mAnalyticsHelper.track("Sim Arrived", mUser.Preferences.SIM_TRACKING_STATUS.get() ? "Shipped" : "Delivery");
                launchActivity(WhenTravellingWarningActivity.class);
            }
        });

        mLiveSupportWidget = findViewById(R.id.live_support);
        mLiveSupportWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("Live Support", mUser.Preferences.SIM_TRACKING_STATUS.get() ? "Shipped" : "Delivery");
                launchActivity(SupportChatActivity.class);
            }
        });
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("Information", mUser.Preferences.SIM_TRACKING_STATUS.get() ? "Shipped" : "Delivery");
                launchActivity(TutorialActivity.class);
            }
        });

        // Update
        checkSIMStatus();
    }

    /**
     * Override onKeyDown to intercept the back button
     * @param keyCode the keycode to check for
     * @param event the key event to track
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                mAnalyticsHelper.track("Back");

                // We're leaving! Reset the tracking ID
                mUser.Preferences.SIM_ORDER_ID.set(null);
                // Clearing the order ID first matters: SIMStatusNumberActivity jumps straight back
                // here whenever an order ID is saved, so without the reset the user could not
                // leave this screen.
                launchActivity(SIMStatusNumberActivity.class);
                finish();

                // Returning true consumes the key so default back handling does not also run; if
                // anything above throws, the exception is swallowed and default handling runs
                // instead.
                return true;
            } catch (Exception e) {}
        }

        return super.onKeyDown(keyCode, event);
    }

    public void checkSIMStatus() {
        APIObject data = new APIObject(1);
        // Sends the order ID that SIMStatusNumberActivity saved after a successful check.
        data.put("order_id", mUser.Preferences.SIM_ORDER_ID.get());

        APIController.getInstance().makeRequest(SIMTracker.STATUS, data, new APICallback<SIMTracker.StatusModel>() {
            @Override
            public void onSuccess(APIRequest request, APIResponse<SIMTracker.StatusModel> response) {
                super.onSuccess(request, response);
                // The status is stored before the redraw because refreshSIMStatus reads it from
                // preferences, not from the response.
                mUser.Preferences.SIM_TRACKING_STATUS.set(response.getModel().status);
                refreshSIMStatus(true);
            }
        });
    }

    /**
     * Wrapped in runOnUiThread because it is also called from the API success callback, and views
     * must be touched on the UI thread. A true status means shipped, with the circle at 75 and the
     * shipped text and icon; false means preparing, with the circle at 50.
     */
    public void refreshSIMStatus(final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUser.Preferences.SIM_TRACKING_STATUS.get()) {
                    mCircle.setValue(75, animated);
                    mTitle.setText(R.string.sim_order_tracker_shipped_title);
                    mDescription.setText(R.string.sim_order_tracker_shipped_description);
                    mStatusIcon.setImageResource(R.drawable.ic_sim_status_shipped);
                } else {
                    mCircle.setValue(50, animated);
                    mTitle.setText(R.string.sim_order_tracker_preparing_title);
                    mDescription.setText(R.string.sim_order_tracker_preparing_description);
                    mStatusIcon.setImageResource(R.drawable.ic_sim_status_preparing);
                }
            }
        });
    }

    /**
     * The badge shows the database's unread count plus one while the chat has never been opened.
     * For example, 2 unread messages and an unopened chat show 3. A count of 0 makes the badge
     * INVISIBLE, so it keeps its space in the layout.
     */
    private void updateChatBubble() {
        SupportChatDatabase db = SupportChatDatabase.getInstance(mActivity);
        long unreadCount = db.getUnreadMessagesCount();
        if (!mUser.Preferences.WAS_CHAT_OPENED.get()) { unreadCount = unreadCount + 1; }
        mChatMessageCount.setText("" + unreadCount);
        if (unreadCount > 0) { mChatMessageCount.setVisibility(View.VISIBLE); }
        else { mChatMessageCount.setVisibility(View.INVISIBLE); }
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
        // Nothing refreshes unless checkIfAuthorized passes. The support widget is shown or
        // removed from layout according to the SUPPORT_CHAT_ENABLED preference on every update.
        if (checkIfAuthorized()) {
            updateChatBubble();
            checkSIMStatus();

            if (mUser.Preferences.SUPPORT_CHAT_ENABLED.get()) {
                mLiveSupportWidget.setVisibility(View.VISIBLE);
            } else {
                mLiveSupportWidget.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for a fresh user status and pulls the support chat messages.
        mUser.requestStatusUpdate();

        SupportChatController.getInstance(mActivity, SupportChatDatabase.getInstance(mActivity)).getMessages();
        mAnalyticsHelper.setScreenName("Delivery Status", "Onboarding");
    }
}
