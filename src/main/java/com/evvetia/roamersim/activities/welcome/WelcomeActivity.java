/*
 * Runs a four-slide onboarding pager with a row of dot indicators and a skip link. The last slide
 * shows buttons to start SIM registration or open the SIM web store in a browser. current holds
 * the 1-based slide number. Swipes, the skip link and the back key all go through the showTutorial
 * methods, which set current, move the pager and recolour the dots. updateSlidePosition also sets
 * the analytics screen name and swaps the skip link for the last-slide buttons.
 */
package com.evvetia.roamersim.activities.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.registration.RegistrationActivity;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

public class WelcomeActivity extends RoamerActivity {

	/**
	 * Views
	 */
	ViewPager mPager;
	MainPagerAdapter mPagerAdapter;
	View mCircle1, mCircle2, mCircle3, mCircle4, mSkip;
	View mConnectSIM, mOrderSIM, mSlide4Buttons;
	/**
	 * 1-based slide number, always one more than the pager position.
	 */
	int current = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAccessLevel(AccessLevel.NOT_AUTHORIZED);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);

		mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		mSlide4Buttons = findViewById(R.id.slide_4_buttons);
		mSkip = findViewById(R.id.skip);
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalyticsHelper.track("Skip");
				// Moving the pager to a different page fires onPageSelected, which calls
				// updateSlidePosition to hide the skip link and show the last-slide buttons.
				showTutorial4();
			}
		});

		mConnectSIM = findViewById(R.id.connect_sim);
		mConnectSIM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalyticsHelper.track("Connect Sim");
				AnalyticsHelper.trackLocalytics("Connect Sim", "Onboarding Funnel");
				launchActivity(RegistrationActivity.class);
			}
		});

		mOrderSIM = findViewById(R.id.order_sim);
		mOrderSIM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalyticsHelper.track("Order Sim");
				String url = "https://simstore.example/";
				String lang = mApplication.Preferences.LOCALE.get();
				if (!TextUtils.isStringEmpty(lang)) {
					// Set right language
					lang = lang.toLowerCase();
				} else {
					lang = "en";
				}
				url = url + lang + "/?app=1";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Pager positions are 0-based, so position 2 becomes slide 3.
				current = position + 1;
				updateSlidePosition();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mCircle1 = findViewById(R.id.circle_1);
		mCircle2 = findViewById(R.id.circle_2);
		mCircle3 = findViewById(R.id.circle_3);
		mCircle4 = findViewById(R.id.circle_4);

		showTutorial1();
		// showTutorial1 does not change the page at start, so no onPageSelected call follows; this
		// call sets the first analytics name and the skip and button visibility.
		updateSlidePosition();
	}

	public void updateSlidePosition() {
		switch (current) {
			// Any value outside 2 to 4 is treated as the first slide.
			default:
				showTutorial1();
				mAnalyticsHelper.setScreenName("Pre Signup 1");
				break;
			case 2:
				showTutorial2();
				mAnalyticsHelper.setScreenName("Pre Signup 2");
				break;
			case 3:
				showTutorial3();
				mAnalyticsHelper.setScreenName("Pre Signup 3");
				break;
			case 4:
				showTutorial4();
				mAnalyticsHelper.setScreenName("Pre Signup 4");
				break;
		}
		mAnalyticsHelper.setScreenCategory("Onboarding");

		// The skip link and the last-slide buttons are never shown together.
		if (current == 4) {
			mSkip.setVisibility(View.GONE);
			mSlide4Buttons.setVisibility(View.VISIBLE);
		} else {
			mSkip.setVisibility(View.VISIBLE);
			mSlide4Buttons.setVisibility(View.GONE);
		}
	}

	public void showTutorial1() {
		current = 1;
		// setCurrentItem fires onPageSelected only when the page changes, so when
		// updateSlidePosition calls back in here the pager is already on this page and the loop
		// stops.
		mPager.setCurrentItem(0);
		mCircle1.setBackgroundResource(R.drawable.circle_bg_white);
		mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle4.setBackgroundResource(R.drawable.circle_bg_grey);
	}

	public void showTutorial2() {
		current = 2;
		mPager.setCurrentItem(1);
		mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle2.setBackgroundResource(R.drawable.circle_bg_white);
		mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle4.setBackgroundResource(R.drawable.circle_bg_grey);
	}

	public void showTutorial3() {
		current = 3;
		mPager.setCurrentItem(2);
		mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle3.setBackgroundResource(R.drawable.circle_bg_white);
		mCircle4.setBackgroundResource(R.drawable.circle_bg_grey);
	}

	public void showTutorial4() {
		current = 4;
		mPager.setCurrentItem(3);
		mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
		mCircle4.setBackgroundResource(R.drawable.circle_bg_white);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back button steps to the previous slide and is consumed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On slide 1 the key is still consumed, so back does not leave this screen; if a slide
			// change throws, the default key handling runs instead.
			try {
				switch (current) {
					case 1:
						break;
					case 2:
						showTutorial1();
						break;
					case 3:
						showTutorial2();
						break;
					case 4:
						showTutorial3();
						break;
				}
				return true;
			} catch (Exception e) {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Supplies a fixed four pages with empty titles; getItem builds a new fragment each time the
	 * pager asks for one.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter{

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public Fragment getItem(int position) {
			RoamerFragment fragment;
			switch (position) {
			case 0:
				fragment = new Tutorial1Fragment();
				break;
			case 1:
				fragment = new Tutorial2Fragment();
				break;
			case 2:
				fragment = new Tutorial3Fragment();
				break;
			case 3:
				fragment = new Tutorial4Fragment();
				break;
			// Positions outside 0 to 3 fall back to the first slide's fragment.
			default:
				fragment = new Tutorial1Fragment();
			}
			return fragment;
			
		}
	};
}
