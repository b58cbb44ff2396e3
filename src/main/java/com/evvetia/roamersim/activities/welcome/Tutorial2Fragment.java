/*
 * Shows the second welcome slide's text in the shared slide layout. The four welcome slides differ
 * only in their string resource.
 */
package com.evvetia.roamersim.activities.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

/**
 * One slide of the welcome tour.
 */
public class Tutorial2Fragment extends RoamerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast needs a TextView root. The view is not attached here because the fragment
        // manager adds it itself.
        TextView slide = (TextView) inflater.inflate(R.layout.fragment_tutorial_slide, container, false);
        slide.setText(R.string.welcome_slide_2);
        return slide;
    }
}
