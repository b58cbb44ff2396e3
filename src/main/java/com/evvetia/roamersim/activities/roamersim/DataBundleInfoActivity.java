/*
 * Shows the signed-in user's data bundles, split into an active list and an inactive list, and
 * lets the user start a new purchase. The views are looked up once in onCreate. Both lists are
 * rebuilt from mUser's bundles on every onResume by generateBundleList, which calls getBundleView
 * to inflate one row per bundle. The purchase button opens DataCountrySelectionActivity.
 */
package com.evvetia.roamersim.activities.roamersim;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

import java.util.Date;
import java.util.List;

public class DataBundleInfoActivity extends RoamerMenuActivity{
	/**
	 * Containers for active and inactive bundle rows; each pair of a list and its title view is
	 * shown or hidden together.
	 */
	ViewGroup mBundleList, mBundleListInactive;
	View mBundleListTitle, mBundleListInactiveTitle;
	LayoutInflater mLayoutInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roamersim_info);
		mLayoutInflater = getLayoutInflater();
		mBundleList = (ViewGroup) findViewById(R.id.bundle_list);
		mBundleListInactive = (ViewGroup) findViewById(R.id.bundle_list_inactive);
		mBundleListTitle = findViewById(R.id.bundle_list_title);
		mBundleListInactiveTitle = findViewById(R.id.bundle_list_inactive_title);

		findViewById(R.id.purchase_bundle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchActivity(DataCountrySelectionActivity.class);
			}
		});
	}
	
	/**
	 * Both containers are emptied first, so that rebuilding on every resume does not duplicate
	 * rows. Dividers go only between inactive rows: three inactive bundles give row, divider, row,
	 * divider, row, and the first row never gets a divider.
	 */
	private void generateBundleList() {
		boolean hasActiveBundles = false, hasInactiveBundles = false;
		
		mBundleList.removeAllViews();
		mBundleListInactive.removeAllViews();
		
		if (mUser.isAuthorized()) {
			List<StatusRequest.StatusModel.Bundle> bundles = mUser.getBundles();
			for (StatusRequest.StatusModel.Bundle bundle : bundles) {
				View view = getBundleView(bundle);
				if (bundle.active){
					mBundleList.addView(view);
					hasActiveBundles = true;
				}
				else {
					if (hasInactiveBundles) {
						// The divider is 1dp high, with 10dp above and below and a 42dp left
						// inset, converted to pixels for the current screen.
						View divider = new View(this);
						LinearLayout.LayoutParams lp =
								new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,Math.round(ScreenUtils.convertDIPToPixels(this, 1)));
						int top = Math.round(ScreenUtils.convertDIPToPixels(this, 10));
						int left = Math.round(ScreenUtils.convertDIPToPixels(this, 42));
						lp.setMargins(left, top, 0, top);
						divider.setLayoutParams(lp);
						divider.setBackgroundResource(R.color.main_grey_light);
						mBundleListInactive.addView(divider);
					}
					mBundleListInactive.addView(view);
					hasInactiveBundles = true;
				}
			}
		}
		else {
			// Neither flag is set on this path, so the code below still runs and hides both
			// sections before the activity closes.
			finish();
		}

		if (hasActiveBundles) {
			mBundleList.setVisibility(View.VISIBLE);
			mBundleListTitle.setVisibility(View.VISIBLE);
		}
		else {
			mBundleList.setVisibility(View.GONE);
			mBundleListTitle.setVisibility(View.GONE);
		}
		
		if (hasInactiveBundles) {
			mBundleListInactive.setVisibility(View.VISIBLE);
			mBundleListInactiveTitle.setVisibility(View.VISIBLE);
		}
		else {
			mBundleListInactive.setVisibility(View.GONE);
			mBundleListInactiveTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * The parent is passed only so the inflated row gets layout params from the container it will
	 * join; attachToRoot is false because generateBundleList adds the row itself.
	 */
	private View getBundleView(StatusRequest.StatusModel.Bundle bundle) {
		ViewGroup root;
		if (bundle.active)
			root = mBundleList;
		else 
			root = mBundleListInactive;

		View view = mLayoutInflater.inflate(R.layout.activity_roamersim_info_item_bundle, root, false);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView expiresIn = (TextView) view.findViewById(R.id.expires_in);
		TextView dataLeft = (TextView) view.findViewById(R.id.data_left);
		TextView expiresAtLabel = (TextView) view.findViewById(R.id.expires_at_label);
		ImageView bundleIcon = (ImageView) view.findViewById(R.id.bundle_icon);
		// The icon is tinted a fixed grey, whatever its source colours.
		bundleIcon.setColorFilter(Color.parseColor("#a8a8a8"), PorterDuff.Mode.SRC_IN);
		ImageView bundleCountry = (ImageView) view.findViewById(R.id.bundle_country);
		// A bundle with an empty country is shown under the bonus bundle name, with its flag
		// hidden.
		if (TextUtils.isStringEmpty(bundle.country)) {
			title.setText(R.string.bonus_bundle_name);
			bundleCountry.setVisibility(View.GONE);
		}
		else {
			title.setText(CountriesDatabaseModule.getLocalizedCountryName(mActivity, bundle.country));
			bundleCountry.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, bundle.country));
		}
		
		// Shows the remaining data over the package total, both formatted by DataUtils.formatKB.
		dataLeft.setText(DataUtils.formatKB(bundle.data_left) + " / " +DataUtils.formatKB(bundle.package_data));
		// When expires_at is zero, the row shows the duration as a day count with the "valid for"
		// label. Otherwise it shows a date and time, and expiresAtLabel keeps its layout text.
		if (bundle.expires_at == 0) {
			expiresIn.setText(getResources().getQuantityString(R.plurals.plural_days, bundle.duration, bundle.duration));
			expiresAtLabel.setText(R.string.data_bundle_valid_for);
		}
		else {
			// expires_at is in seconds
			Date date = new Date(bundle.expires_at * 1000L);
			String dateText = mApplication.mSystemDateFormat.format(date);
			String timeText = mApplication.mSystemTimeFormat.format(date);
			expiresIn.setText(dateText + " " +timeText);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here refreshes the rows each time the screen returns to the foreground.
		generateBundleList();
	}
}
