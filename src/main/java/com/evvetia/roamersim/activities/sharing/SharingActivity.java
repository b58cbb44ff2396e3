/*
 * Lets the user share the app through the system share chooser, with or without their own promo
 * code. onCreate reads the promo code from mUser. If the code is usable, it shows the have-code
 * container and puts the code in its text view; otherwise it shows the no-code container. Two
 * buttons send a default message, and a third sends a message built around the stored code. Both
 * share paths build the same kind of plain-text ACTION_SEND intent and wrap it in a chooser,
 * differing only in subject and body.
 */
package com.evvetia.roamersim.activities.sharing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class SharingActivity extends RoamerMenuActivity
{
    View mNoCodeContainer, mHaveCodeContainer;
    StatusRequest.StatusModel.PromoCode mPromoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);

        mNoCodeContainer = (View) findViewById(R.id.no_code_container);
        mHaveCodeContainer = (View) findViewById(R.id.have_code_container);

        // Promo codes
        mPromoCode = mUser.getPromoCode();
        // A null code object and an empty code string both count as having no code, so the code
        // text view is filled only when there is a real code to show.
        if(mPromoCode != null && !TextUtils.isStringEmpty(mPromoCode.code))
        {
            mNoCodeContainer.setVisibility(View.GONE);
            mHaveCodeContainer.setVisibility(View.VISIBLE);

            TextView code = (TextView)findViewById(R.id.code);
            code.setText(mPromoCode.code);
        } else {
            mNoCodeContainer.setVisibility(View.VISIBLE);
            mHaveCodeContainer.setVisibility(View.GONE);
        }

        // Listeners
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNoPromo();
            }
        });
        findViewById(R.id.share_button_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNoPromo();
            }
        });
        // shareWithPromo dereferences mPromoCode, so this button depends on a code having been
        // found above.
        findViewById(R.id.share_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWithPromo();
            }
        });
    }

    /**
     * Subject and body come from fixed string resources, and the chooser lists every installed app
     * that accepts text/plain.
     */
    private void shareNoPromo() {
        String shareBody = getString(R.string.share_message_default);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_message_subject_default));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using_title)));
    }
    private void shareWithPromo() {
        // The stored code is substituted into the format resource, so a code of ABC12 appears
        // inside the shared message wherever the format's placeholder sits.
        String shareBody = getString(R.string.share_message_promo_format, mPromoCode.code);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_message_subject_code));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using_title)));
    }
}
