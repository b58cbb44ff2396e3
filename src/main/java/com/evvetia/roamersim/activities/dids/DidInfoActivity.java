/*
 * Lists the user's DID numbers as inflated rows and offers a button that starts a new purchase
 * through DidCountrySelectionActivity. Each row shows the country name and flag, the number, its
 * expiry date and time, and an auto-renew switch. The list is rebuilt from mUser on every resume
 * and every activity update, and the screen closes when the user is not authorized. Toggling a
 * switch sends the new state to the server and, on success, stores the returned DIDs in mUser. A
 * user-status update broadcast follows when the request ends.
 */
package com.evvetia.roamersim.activities.dids;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.UpdateReasons;
import com.evvetia.roamersim.api.Numbers;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

import java.util.Date;
import java.util.List;

public class DidInfoActivity extends RoamerMenuActivity {

    ViewGroup mDidList;
    View mDidListTitle;

    LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_did_info);

        mLayoutInflater = getLayoutInflater();

        mDidList = (ViewGroup) findViewById(R.id.did_list);
        mDidListTitle = findViewById(R.id.did_list_title);

        // Set click listeners
        findViewById(R.id.purchase_did).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch country selection for a new purchase
                launchActivity(DidCountrySelectionActivity.class);
            }
        });

    }

    /**
     * Clears the container first so repeated rebuilds do not stack duplicate rows. Dividers go
     * only between rows: with three DIDs, counter reaches 1 and 2 below count 3, giving two
     * dividers and none after the last.
     */
    private void generateDidList() {
        mDidList.removeAllViews();
        if (mUser.isAuthorized()) {
            List<StatusRequest.StatusModel.Did> dids = mUser.getDids();
            int count = dids.size();
            int counter = 0;
            for (StatusRequest.StatusModel.Did did : dids) {
                counter++;
                View view = getDidView(did);
                mDidList.addView(view);
                // Add divider if it is not last number
                if (counter < count) {
                    View divider = new View(this);
                    // The divider is 1dp tall, indented 42dp from the left with 10dp above and
                    // below; each size is converted to pixels and rounded.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(ScreenUtils.convertDIPToPixels(this, 1)));
                    int top = Math.round(ScreenUtils.convertDIPToPixels(this, 10));
                    int left = Math.round(ScreenUtils.convertDIPToPixels(this, 42));
                    lp.setMargins(left, top, 0, top);
                    divider.setLayoutParams(lp);
                    divider.setBackgroundResource(R.color.main_grey_light);
                    mDidList.addView(divider);
                }
            }
        } else
            finish();
    }

    private View getDidView(StatusRequest.StatusModel.Did did) {
        // Inflated against mDidList with attachToRoot false, so layout params come from the
        // container while the caller adds the view itself.
        View view = mLayoutInflater.inflate(R.layout.activity_did_info_item,
                mDidList, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView expiresIn = (TextView) view.findViewById(R.id.expires_in);
        TextView didNumber = (TextView) view.findViewById(R.id.did_number);
        TextView expiresAtLabel = (TextView) view.findViewById(R.id.expires_at_label);
        ImageView didCountry = (ImageView) view.findViewById(R.id.did_country);
        ImageView didIcon = (ImageView) view.findViewById(R.id.did_icon);

        final SwitchCompat autoRecharge = (SwitchCompat) view.findViewById(R.id.auto_recharge);
        // The DID id travels on the switch as its tag; the listener reads it back from buttonView
        // when building the request.
        autoRecharge.setTag(did.id);
        // The checked state is set before the listener is attached, so showing the stored value
        // sends no request. An auto_renew value of 1 means on, and any other value means off.
        autoRecharge.setChecked(did.auto_renew == 1);
        autoRecharge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Update server with new auto_renew state
                APIObject data = new APIObject(2);
                data.put("did_id", buttonView.getTag());
                // The state goes to the server as 1 for on and 0 for off, matching the auto_renew
                // encoding read above.
                data.put("state", (isChecked) ? 1 : 0);
                APIController.getInstance().makeRequest(Numbers.AUTORECHARGE, data, new APICallback<StatusRequest.StatusModel>(mActivity, R.string.spinner_setting_update) {
                    @Override
                    public void onSuccess(APIRequest request, final APIResponse<StatusRequest.StatusModel> response) {
                        super.onSuccess(request, response);
                        // Update local copy of data
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUser.updateDids(response.getModel().dids);
                            }
                        });
                    }

                    @Override
                    public void onEnd(APIRequest request) {
                        super.onEnd(request);
                        // Update user status data
                        mApplication.sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
                    }
                });
            }
        });

        // SRC_IN paints the icon solid grey wherever it is not transparent, whatever its own
        // colours are.
        didIcon.setColorFilter(Color.parseColor("#a8a8a8"), PorterDuff.Mode.SRC_IN);

        title.setText(CountriesDatabaseModule.getLocalizedCountryName(mActivity, did.country));

        // A failed flag lookup is swallowed, leaving the flag image as the layout inflated it, so
        // one bad country code does not stop the row from being built.
        try {
            didCountry.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, did.country));
        } catch (Exception ignored) {
        }

        didNumber.setText("+" + did.number);
        // expires_at is in seconds, multiplied by 1000 for milliseconds.
        Date date = new Date(did.expires_at*1000);
        // Date and time are formatted with the application's system formats and joined with a
        // space in the expiry text.
        String dateText = mApplication.mSystemDateFormat.format(date);
        String timeText = mApplication.mSystemTimeFormat.format(date);
        expiresIn.setText(dateText + " " + timeText);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so the list reflects mUser after returning from another screen,
        // such as a purchase.
        generateDidList();
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
        // Any update delivered here triggers a full rebuild of the list.
        generateDidList();
    }
}
