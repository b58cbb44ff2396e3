/*
 * Wraps an EditText built from this view's XML attributes together with a clear button drawn over
 * the field's trailing edge, on the left for right-to-left text and on the right otherwise. The
 * field's padding on that edge is widened by the button's width so typed text stops before the
 * button. After every edit a text watcher calls textChanged, which shows the button only while the
 * field holds text. Tapping the button empties the field, and the watcher then hides the button.
 * Focus, text and filter calls made on this layout are passed to the inner field.
 */
package com.evvetia.library.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvetia.library.R;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.utils.ViewUtils;

public class ClearableEditText extends RelativeLayout {

    ImageView mClearButton;
    EditText mEditText;
    AttributeSet attributes;

    public ClearableEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be stored before init, which builds the inner field from it. The one-argument
        // constructor leaves it null, so that field gets no XML attributes.
        attributes = attrs;
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attributes = attrs;
        init(context);
    }

    /**
     * Reports the inner field's focus, not this layout's own.
     */
    @Override
    public boolean isFocused() {
        return mEditText.isFocused();
    }

    @Override
    public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
        return super.getGlobalVisibleRect(r, globalOffset);
    }

    /**
     * Clears focus only on the inner field; the layout's own clearFocus is not called.
     */
    @Override
    public void clearFocus() {
        mEditText.clearFocus();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public Editable getText()
    {
        return mEditText.getText();
    }

    public void setFilters(InputFilter[] filters){
        mEditText.setFilters(filters);
    }

    private void init(final Context context) {
        // The same 35dp value is used as the button's width and as the field's extra padding, so
        // the two stay matched.
        int buttonSize = ScreenUtils.convertDIPToPixels(context, 35);
        int buttonPadding = ScreenUtils.convertDIPToPixels(context, 6);
        boolean rtl = TextUtils.isRTL(context);

        //EditText
        mEditText = new EditText(context, attributes);
        // The field saves its state under this view's id, so fields of one screen keep their own
        // text; one without an id saves none.
        mEditText.setId(getId());
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mEditText.setLayoutParams(textLayoutParams);
        mEditText.setSingleLine(true);
        // Only the edge under the button changes; the other three paddings keep what the
        // attributes set.
        if (rtl) {
            mEditText.setPadding(buttonSize, mEditText.getPaddingTop(), mEditText.getPaddingRight(), mEditText.getPaddingBottom());
        } else {
            mEditText.setPadding(mEditText.getPaddingLeft(), mEditText.getPaddingTop(), buttonSize, mEditText.getPaddingBottom());
        }
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                textChanged();
            }
        });
        // The field is added before the button, so the button is drawn on top of it.
        addView(mEditText);


        //clear button
        mClearButton = new ImageView(context);
        mClearButton.setImageResource(R.drawable.ic_action_search_cancel_dark);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(buttonSize, LayoutParams.MATCH_PARENT);
        if (rtl) {
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        mClearButton.setLayoutParams(imageLayoutParams);
        mClearButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        ViewUtils.setSemiTransparentClick(mClearButton, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text triggers the watcher, which then hides this button.
                mEditText.setText("");
            }
        });
        addView(mClearButton);
        // The watcher was attached after the field took its starting text from the attributes, so
        // this call sets the button's first visibility.
        textChanged();
    }

    public EditText getEditText(){
        return mEditText;
    }

    /**
     * Uses mClearButton, so it may run only once the button exists; that is why init's own call
     * comes last.
     */
    private void textChanged() {
        if (mEditText.getText().length() > 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
