/*
 * Lists the user's data bundles in two sections, active and inactive, and shows an empty message
 * when there are none. onCreateView keeps the inflater and looks up the containers. onResume calls
 * generateBundleList, which clears both containers and rebuilds them from the user's bundles,
 * asking getBundleView for each row. A section and its title are shown only if that section got a
 * row, and the empty text is shown only when neither did. Rows are built with the saved inflater,
 * so generateBundleList must run after onCreateView.
 */
package com.evvetia.roamersim.activities.roamersim.myplans;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.DataUtils;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.roamersim.DataCountrySelectionActivity;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

import java.util.Date;
import java.util.List;

public class DataFragment extends RoamerFragment {

    ViewGroup mBundleList;
    ViewGroup mBundleListInactive;

    View mBundleListTitle;
    View mBundleListInactiveTitle;

    TextView mEmpty;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved for getBundleView, which inflates rows later during onResume rather than here.
        mLayoutInflater = inflater;

        View view = inflater.inflate(R.layout.activity_my_plans_fragment_data, container, false);

        mBundleList = (ViewGroup) view.findViewById(R.id.bundle_list);
        mBundleListInactive = (ViewGroup) view.findViewById(R.id.bundle_list_inactive);

        mBundleListTitle = view.findViewById(R.id.bundle_list_title);
        mBundleListInactiveTitle = view.findViewById(R.id.bundle_list_inactive_title);

        mEmpty = (TextView) view.findViewById(R.id.empty);

        view.findViewById(R.id.purchase_bundle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Purchase Data", "Add Data Plan", null);
                mActivity.launchActivity(DataCountrySelectionActivity.class);
            }
        });

        return view;
    }

    private void generateBundleList() {
        View view;
        boolean haveActiveBundles = false;
        boolean haveInactiveBundles = false;
        // Clearing both lists first keeps repeated resumes from stacking duplicate rows.
        mBundleList.removeAllViews();
        mBundleListInactive.removeAllViews();
        // A user who is not authorized gets no rows and the host activity is closed. The
        // visibility steps below still run, so the empty text is shown.
        if (mUser.isAuthorized()) {
            List<StatusRequest.StatusModel.Bundle> bundles = mUser.getBundles();

            for (StatusRequest.StatusModel.Bundle bundle : bundles) {
                view = getBundleView(bundle);

                if (bundle.active) {
                    mBundleList.addView(view);
                    haveActiveBundles = true;
                } else {
                    // Separate consecutive inactive bundles with a divider
                    if (haveInactiveBundles) {
                        // The divider is 1dp tall, has 10dp above and below, and starts 42dp from
                        // the left. It is added only when an inactive row is already present, so
                        // three inactive bundles get two dividers and the active list never gets
                        // one.
                        View divider = new View(mActivity);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                Math.round(ScreenUtils.convertDIPToPixels(mActivity, 1)));
                        int top = Math.round(ScreenUtils.convertDIPToPixels(mActivity, 10));
                        int left = Math.round(ScreenUtils.convertDIPToPixels(mActivity, 42));
                        lp.setMargins(left, top, 0, top);
                        divider.setLayoutParams(lp);

                        divider.setBackgroundResource(R.color.main_grey_light);
                        mBundleListInactive.addView(divider);
                    }
                    mBundleListInactive.addView(view);
                    haveInactiveBundles = true;
                }
            }
        } else {
            mActivity.finish();
        }

        // Either section sets this, so the empty text is hidden as soon as at least one list has
        // rows.
        boolean haveBundles = false;

        if (haveActiveBundles) {
            mBundleList.setVisibility(View.VISIBLE);
            mBundleListTitle.setVisibility(View.VISIBLE);
            haveBundles = true;
        } else {
            mBundleList.setVisibility(View.GONE);
            mBundleListTitle.setVisibility(View.GONE);
        }

        if (haveInactiveBundles) {
            mBundleListInactive.setVisibility(View.VISIBLE);
            mBundleListInactiveTitle.setVisibility(View.VISIBLE);
            haveBundles = true;
        } else {
            mBundleListInactive.setVisibility(View.GONE);
            mBundleListInactiveTitle.setVisibility(View.GONE);
        }

        if (haveBundles) {
            mEmpty.setVisibility(View.GONE);
        } else {
            mEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one row for a bundle. The row is inflated against the list it will join so it gets
     * that list's layout params, but it is not attached; generateBundleList adds it.
     */
    private View getBundleView(StatusRequest.StatusModel.Bundle bundle) {
        ViewGroup root;
        if (bundle.active) {
            root = mBundleList;
        } else {
            root = mBundleListInactive;
        }

        View view = mLayoutInflater.inflate(R.layout.activity_roamersim_info_item_bundle, root, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView expiresIn = (TextView) view.findViewById(R.id.expires_in);
        TextView dataLeft = (TextView) view.findViewById(R.id.data_left);
        TextView expiresAtLabel = (TextView) view.findViewById(R.id.expires_at_label);
        ImageView bundleIcon = (ImageView) view.findViewById(R.id.bundle_icon);
        // Tints the bundle icon grey, keeping only the icon's shape.
        bundleIcon.setColorFilter(Color.parseColor("#a8a8a8"), PorterDuff.Mode.SRC_IN);
        ImageView bundleCountry = (ImageView) view.findViewById(R.id.bundle_country);

        // A bundle with no country shows the bonus bundle name and hides the flag image.
        if (TextUtils.isStringEmpty(bundle.country)) {
            title.setText(R.string.bonus_bundle_name);
            bundleCountry.setVisibility(View.GONE);
        } else {
            title.setText(CountriesDatabaseModule.getLocalizedCountryName(mActivity, bundle.country));
            bundleCountry.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, bundle.country));
        }

        // Shows remaining and total data, both formatted from kilobytes, as "left / total".
        dataLeft.setText(DataUtils.formatKB(bundle.data_left) + " / " + DataUtils.formatKB(bundle.package_data));

        // When expires_at is zero, the row shows the duration as a plural day count under the
        // "valid for" label. Otherwise expires_at is taken as seconds and multiplied by 1000 for
        // Date, so 1,500,000,000 becomes 1,500,000,000,000 ms, and it is shown as the system date
        // followed by the system time.
        if (bundle.expires_at == 0) {
            expiresIn.setText(getResources().getQuantityString(R.plurals.plural_days, bundle.duration, bundle.duration));
            expiresAtLabel.setText(R.string.data_bundle_valid_for);
        } else {
            Date date = new java.util.Date(bundle.expires_at*1000L);
            String dateText = mApplication.mSystemDateFormat.format(date);
            String timeText = mApplication.mSystemTimeFormat.format(date);
            expiresIn.setText(dateText + " " + timeText);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so that bundle changes made while the fragment was hidden
        // appear.
        generateBundleList();
    }
}
