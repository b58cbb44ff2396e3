// Stand-in for PaymentKit-Droid's card entry view, which can't be had: plain fields for the card
// number on a line of its own, and the expiry (MM/YY) and the CVV on the line below.
package me.brendanweinstein.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class FieldHolder extends LinearLayout {
    private CardNumHolder mCardNumHolder;
    private ExpirationEditText mExpirationEditText;
    private EditText mCVVEditText;

    public FieldHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCardNumHolder = new CardNumHolder(context);
        mExpirationEditText = new ExpirationEditText(context);
        mCVVEditText = new EditText(context);
        mCVVEditText.setHint("CVV");
        mCVVEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        setOrientation(VERTICAL);
        addView(mCardNumHolder);
        LinearLayout expiryAndCVV = new LinearLayout(context);
        expiryAndCVV.addView(mExpirationEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        expiryAndCVV.addView(mCVVEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(expiryAndCVV);
    }

    public CardNumHolder getCardNumHolder() {
        return mCardNumHolder;
    }

    public ExpirationEditText getExpirationEditText() {
        return mExpirationEditText;
    }

    public EditText getCVVEditText() {
        return mCVVEditText;
    }

    public static class CardNumHolder extends FrameLayout {
        private EditText mCardField;

        CardNumHolder(Context context) {
            super(context);
            mCardField = new EditText(context);
            mCardField.setHint("Card number");
            mCardField.setInputType(InputType.TYPE_CLASS_NUMBER);
            addView(mCardField);
        }

        public EditText getCardField() {
            return mCardField;
        }
    }

    /**
     * Takes the expiry as MM/YY; the parts before and after the slash are the month and the year.
     */
    public static class ExpirationEditText extends EditText {
        ExpirationEditText(Context context) {
            super(context);
            setHint("MM/YY");
            setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        }

        public String getMonth() {
            return getText().toString().split("/", 2)[0];
        }

        public String getYear() {
            String[] parts = getText().toString().split("/", 2);
            return parts.length > 1 ? parts[1] : "";
        }
    }
}
