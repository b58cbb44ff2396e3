/*
 * Runs a four-slide onboarding tutorial in a ViewPager with four indicator circles. A skip button
 * jumps to the last slide, and a thank-you button closes the screen. The 1-based field current is
 * the shared state. The showTutorial methods set it, move the pager and recolour the circles. The
 * pager's page-change listener sets it from the selected page and calls updateSlidePosition, which
 * records the analytics screen and swaps the skip button for the last-slide buttons. Back presses
 * step one slide back until slide 1, where the key goes on to the superclass.
 */
package com.evvetia.roamersim.activities.activationtutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerFragment;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

/**
 * Activation tutorial activity showing the tutorial slides
 */
public class TutorialActivity extends RoamerMenuActivity {

    ViewPager mPager;
    MainPagerAdapter mPagerAdapter;
    /**
     * Slide number from 1 to 4, always one more than the pager position; it starts at 1 to match
     * page 0.
     */
    int current = 1;
    View mCircle1, mCircle2, mCircle3, mCircle4;
    /**
     * mSlide4Buttons replaces mSkip on slide 4. Only updateSlidePosition toggles the two, so until
     * the first page change their visibility is whatever the layout gives.
     */
    View mSkip, mThankYou, mSlide4Buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAccessLevel(RoamerActivity.AccessLevel.NO_ICCID);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_info);
        mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mSlide4Buttons = findViewById(R.id.slide_4_buttons);
        mSkip = findViewById(R.id.skip);
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Skip");
                // Jumps straight to slide 4. The resulting page change runs updateSlidePosition,
                // which hides skip and shows the slide 4 buttons.
                showTutorial4();
            }
        });
        mThankYou = findViewById(R.id.thank_you);
        mThankYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Thank You");
                finish();
            }
        });
        // Fires for swipes and for setCurrentItem calls alike, so position 2 becomes current 3.
        // ViewPager reports a selection only when the page actually changes. The setCurrentItem
        // inside the showTutorial call made by updateSlidePosition targets the page already
        // selected, so it does not loop back here.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position + 1;
                updateSlidePosition();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mCircle1 = findViewById(R.id.circle_1);
        mCircle2 = findViewById(R.id.circle_2);
        mCircle3 = findViewById(R.id.circle_3);
        mCircle4 = findViewById(R.id.circle_4);
        // The pager is already on page 0 here, so no page-change event fires and
        // updateSlidePosition does not run for the first slide.
        showTutorial1();
    }

    /**
     * Updates slide position according to current
     * ViewPager page
     */
    public void updateSlidePosition() {
        // Any value outside 2 to 4, including 1, falls to the first slide and is reported as
        // Information 1.
        switch (current) {
            case 2:
                showTutorial2();
                mAnalyticsHelper.setScreenName("Information "+current);
                break;
            case 3:
                showTutorial3();
                mAnalyticsHelper.setScreenName("Information "+current);
                break;
            case 4:
                showTutorial4();
                mAnalyticsHelper.setScreenName("Information "+current);
                break;
            default:
                showTutorial1();
                mAnalyticsHelper.setScreenName("Information 1");
                break;
        }
        mAnalyticsHelper.setScreenCategory("Onboarding");

        if (current == 4) {
            mSkip.setVisibility(View.GONE);
            mSlide4Buttons.setVisibility(View.VISIBLE);
        } else {
            mSkip.setVisibility(View.VISIBLE);
            mSlide4Buttons.setVisibility(View.GONE);
        }
    }

    /**
     * Show first tutorial screen
     */
    public void showTutorial1() {
        // Each showTutorial method follows one pattern: set current, select page current minus 1,
        // then make that slide's circle white and the other three grey.
        current = 1;
        mPager.setCurrentItem(0);
        mCircle1.setBackgroundResource(R.drawable.circle_bg_white);
        mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle4.setBackgroundResource(R.drawable.circle_bg_grey);
    }

    /**
     * Show second tutorial screen
     */
    public void showTutorial2() {
        current = 2;
        mPager.setCurrentItem(1);
        mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle2.setBackgroundResource(R.drawable.circle_bg_white);
        mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle4.setBackgroundResource(R.drawable.circle_bg_grey);
    }

    /**
     * Show third tutorial screen
     */
    public void showTutorial3() {
        current = 3;
        mPager.setCurrentItem(2);
        mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle3.setBackgroundResource(R.drawable.circle_bg_white);
        mCircle4.setBackgroundResource(R.drawable.circle_bg_grey);
    }

    /**
     * Show fourth tutorial screen
     */
    public void showTutorial4() {
        current = 4;
        mPager.setCurrentItem(3);
        mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle4.setBackgroundResource(R.drawable.circle_bg_white);

    }

    /**
     * Show appropriate tutorial slide when back button pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On slides 2 to 4, back moves one slide earlier and the key is consumed by returning
        // true. On slide 1, or if showing a slide throws, the key is passed to the superclass
        // instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                switch (current) {
                    case 2:
                        showTutorial1();
                        return true;
                    case 3:
                        showTutorial2();
                        return true;
                    case 4:
                        showTutorial3();
                        return true;
                    default:
                        break;
                }
            } catch (Exception ex) {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adapter for fragments used in ViewPager
     *
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must stay in step with the four showTutorial methods and circle views, since pages 0
            // to 3 map to slides 1 to 4.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            RoamerFragment fragment;
            // FragmentPagerAdapter asks for a page only when it holds no fragment for that
            // position yet. Position 0, and any position outside 1 to 3, yields the first slide's
            // fragment.
            switch (position) {
                case 1:
                    fragment = new Tutorial2Fragment();
                    break;
                case 2:
                    fragment = new Tutorial3Fragment();
                    break;
                case 3:
                    fragment = new Tutorial4Fragment();
                    break;
                default:
                    fragment = new Tutorial1Fragment();
                    break;
            }
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles; the current slide is shown by the circle views instead.
            return "";
        }
    }

}
