/*
 * Collects a SIM order number and checks it with the SIM tracker API before moving on to the
 * delivery status screen. If an order ID is already saved, onCreate skips straight to
 * SIMStatusActivity. Otherwise, a text watcher enables the verify button once at least three
 * characters are typed. A successful check saves both the returned status and the typed ID before
 * switching screens. A layout listener hides header labels while the on-screen keyboard takes up
 * space, and back always leads to SIMPairActivity.
 */
package com.evvetia.roamersim.activities.simstatus;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.roamersim.pairing.SIMPairActivity;
import com.evvetia.roamersim.api.SIMTracker;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class SIMStatusNumberActivity extends RoamerMenuActivity {
    TextView mOrderText;
    Button mVerifyButton;

    View mTitle2, mTitle, mLabelReplacement;
    View mParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAccessLevel(RoamerActivity.AccessLevel.NO_ICCID);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_status_number);

        mTitle = (View) findViewById(R.id.label_code);
        mTitle2 = (View) findViewById(R.id.label_code_2);
        mLabelReplacement = (View) findViewById(R.id.label_replacement);
        mParent = (View) findViewById(R.id.container);

        // Handle the show/hide of elements in case the keyboard opens. The keyboard is
        // detected by comparing the root view height with the container height.
        mParent.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // For example, a 1920 px root and a 1100 px container differ by 820 px, which
                    // is 410 dp at a density factor of 2. That is over the 150 dp threshold, so
                    // the keyboard counts as shown.
                    int heightDiff = mParent.getRootView().getHeight()
                            - mParent.getHeight();
                    float heightDiffDP = ScreenUtils.convertPixelsToDIP(mActivity, heightDiff);
                    float heightDP = ScreenUtils.convertPixelsToDIP(mActivity, mParent.getHeight());
                    if (heightDiffDP > 150) {
                        // Keyboard is shown
                        mTitle2.setVisibility(View.GONE); // Hide this one

                        // Hide more elements if it's really small!
                        if (heightDP < 245) {
                            mTitle.setVisibility(View.GONE);
                            // While the keyboard is up, the replacement label keeps its space
                            // (INVISIBLE); when the keyboard hides, it is removed from layout
                            // (GONE) and both titles return.
                            mLabelReplacement.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Keyboard is hidden
                        mTitle.setVisibility(View.VISIBLE);
                        mTitle2.setVisibility(View.VISIBLE);
                        mLabelReplacement.setVisibility(View.GONE);
                    }
                }
            });

        mOrderText = (TextView) findViewById(R.id.order_id);

        // mOrderText is found before this check, but the watcher and mVerifyButton are set up only
        // when no order ID is saved; on the skip path the activity finishes at once.
        if (!TextUtils.isStringEmpty(mUser.Preferences.SIM_ORDER_ID.get())) {
            // Skip! They've already entered their code
            launchActivity(SIMStatusActivity.class);
            finish();
        } else {
            // Listeners
            mOrderText.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s)
                {
                    // Runs after every edit, so the button always reflects the current length.
                    checkOrderLength();
                }
            });

            mVerifyButton = (Button) findViewById(R.id.button_verify);
            mVerifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APIObject data = new APIObject(1);
                    data.put("order_id", mOrderText.getText().toString());

                    mAnalyticsHelper.track("Check Status");
                    APIController.getInstance().makeRequest(SIMTracker.STATUS, data, new APICallback<SIMTracker.StatusModel>(mActivity, R.string.spinner_loading) {
                        @Override
                        public void onSuccess(APIRequest request, APIResponse<SIMTracker.StatusModel> response) {
                            super.onSuccess(request, response);

                            // Saving the ID makes later visits to this screen skip to
                            // SIMStatusActivity, and the saved status lets that screen draw at
                            // once from preferences. The ID is read from the field again here
                            // rather than taken from the request.
                            mUser.Preferences.SIM_TRACKING_STATUS.set(response.getModel().status);
                            mUser.Preferences.SIM_ORDER_ID.set(mOrderText.getText().toString());

                            launchActivity(SIMStatusActivity.class);
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Override onKeyDown to intercept the back button
     * @param keyCode the keycode to check for
     * @param event the key event to track
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is redirected to SIMPairActivity, not to whatever screen came before, and the key
        // is consumed. Any exception falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // We want to return to the SIM Pair Activity
                launchActivity(SIMPairActivity.class);
                finish();
                return true;
            } catch (Exception e) {}
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Enables verify only when the text has 3 or more characters: "AB" leaves it disabled, while
     * "ABC" enables it. Posted to the UI thread because it changes button state.
     */
    private void checkOrderLength()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isStringEmpty(mOrderText.getText().toString()) ||
                        mOrderText.getText().length() < 3)
                {
                    mVerifyButton.setEnabled(false);
                } else {
                    mVerifyButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        // Called on each resume so the button state matches whatever text is already in the field,
        // not just text changed by later edits.
        checkOrderLength();
        super.onResume();
        mAnalyticsHelper.setScreenName("Order ID", "Onboarding");
    }
}
