/*
 * Shows text that is rewritten on each non-null setText. The theme's primary colour replaces the
 * "#main_color#" placeholder, web-style addresses and email addresses are wrapped in anchor tags,
 * and the result is parsed as HTML. Images named in that HTML are loaded from drawable resources
 * and scaled to the line height. Every constructor installs LinkMovementMethod so the links
 * respond to taps. Selection changes go to an optional listener, and a negative selection bound
 * triggers cancelSelection.
 */
package com.evvetia.library.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.evvetia.library.R;
import com.evvetia.library.utils.ScreenUtils;

public class RoamerTextView extends TextView {

    private SelectionChangeListener selectionChangeListener;

    public RoamerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public RoamerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public RoamerTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns the resource id the attribute points to, so the attribute must reference a resource,
     * such as a colour resource.
     */
    public int getThemeAttribute(int attr) {
        TypedValue typedValueAttr = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, typedValueAttr, true);
        return typedValueAttr.resourceId;
    }

    private String getHTMLColor(int colorAttribute) {
        // The ARGB colour is written in hex and its first two characters, the alpha, are dropped.
        // For example, 0xFF3F51B5 gives "ff3f51b5" and then "#3f51b5".
        String hex = Integer.toHexString(getContext().getResources().getColor(getThemeAttribute(R.attr.colorPrimary)));
        return "#" + hex.substring(2);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null) {
            String string_text = text.toString();
            if(!isInEditMode()){
                string_text = string_text
                        .replace("#main_color#", getHTMLColor(R.attr.colorPrimary))
                        .replaceAll("((tel)?(http)?(https)?(roamer)?(roamersim)?://[^<>\\s]+[\\p{Alnum}/](\\#)?)", "<a href=\"$1\">$1</a>")
                        .replaceAll("([A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z][A-Za-z][A-Za-z]?[A-Za-z]?)", "<a href=\"mailto:$1\">$1</a>");
            }
            Spanned html = Html.fromHtml(string_text, new ImageGetter(), null);
            // The parsed spans are always stored as SPANNABLE, whatever type the caller asked for.
            super.setText(html, BufferType.SPANNABLE);
        } else {
            super.setText(text, type);
        }
    }

    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            // The source must name an existing drawable in the app package; an unknown name gives
            // id 0 and getDrawable throws.
            int id = getContext().getResources().getIdentifier(source, "drawable", getContext().getPackageName());
            float bonusHeight = ScreenUtils.convertDIPToPixels(getContext(), 3);
            Drawable drawable = getResources().getDrawable(id);
            int imgHeight = drawable.getIntrinsicHeight();
            int imgWidth = drawable.getIntrinsicWidth();
            // The image is scaled so its height equals the text size plus 3dp, and the width keeps
            // the same ratio. For example, a 24x48 image with text size 30px and 3dp equal to 6px
            // gives a ratio of 48/36; the image becomes 18 wide and 36 high.
            float imgRatio = imgHeight/(getTextSize()+bonusHeight);
            int reSizedImgHeight = Math.round(imgHeight/imgRatio);
            int reSizedImgWidth = Math.round(imgWidth /imgRatio);
            drawable.setBounds(0, 0, reSizedImgWidth, reSizedImgHeight);
            return drawable;
        }
    }

    public void setOnSelectionChangeListener(SelectionChangeListener listener){
        // Only one listener is kept; passing null stops the callbacks.
        selectionChangeListener = listener;
    }

    public void cancelSelection(){
        // Turning selectable off and back on drops the current selection. The API exists only from
        // level 11. It also sets the arrow key movement and the text again, so the link movement
        // and the shown text, with its links and images, are put back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            CharSequence text = getText();
            setTextIsSelectable(false);
            setTextIsSelectable(true);
            setMovementMethod(LinkMovementMethod.getInstance());
            super.setText(text, BufferType.SPANNABLE);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // A negative bound means there is no selection. The listener is still called afterwards
        // with those negative values.
        if(selStart<0||selEnd<0){
            cancelSelection();
        }
        if(selectionChangeListener!=null){
            selectionChangeListener.onSelectionChanged(this, selStart, selEnd);
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    public interface SelectionChangeListener{
        void onSelectionChanged(RoamerTextView textView, int selStart, int selEnd);
    }

}
