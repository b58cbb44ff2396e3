/*
 * Builds a vertical list of single-choice rows, each inflated from a text layout or an image
 * layout, with a 1dp grey divider between neighbouring rows. Every add method stores the caller's
 * tag on the row view and records the row's RadioButton in mRadioElements, then returns the row
 * view. Clicking a row toggles its radio, colours a text row's label with the accent colour when
 * checked and black otherwise, unchecks every other recorded row, and finally tells the caller's
 * listener the new state. clearRadios empties the list and the child views together so they keep
 * matching.
 */
package com.evvetia.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvetia.library.R;
import com.evvetia.library.utils.ResourceUtils;
import com.evvetia.library.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class RoamerRadioGroup extends LinearLayout {

    LayoutInflater mInflater;
    List<RadioElement> mRadioElements = new ArrayList<>();

    public RoamerRadioGroup(Context context) {
        super(context);
        init(context);
    }

    public RoamerRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoamerRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mInflater = LayoutInflater.from(context);
        // In the layout editor a single demo row is shown; it has no click listener.
        if (isInEditMode()) {
            addRadio("DEMO", null, null);
        }
    }

    public void clearRadios() {
        mRadioElements.clear();
        removeAllViews();
    }

    /**
     * The plain string is wrapped as a Spannable so every text variant ends in the five-argument
     * builder below.
     */
    public View addRadio(String text, Object tag, OnClickListener clickListener) {
        return addRadio(new SpannableString(text), tag, clickListener);
    }

    public View addRadio(Spannable text, Object tag,OnClickListener clickListener) {
        return addRadio(null, text, tag, false, clickListener);
    }

    public View addRadio(Spannable text_right, Spannable text, Object tag, OnClickListener clickListener) {
        return addRadio(text_right, text, tag, false, clickListener);
    }

    public View addRadio(Spannable text, Object tag, boolean free_sim,  OnClickListener clickListener) {
        return addRadio(null, text, tag, free_sim, clickListener);
    }

    /**
     * A null text_right hides the right-hand label, and free_sim decides whether the marker view
     * is shown. The returned row's getTag gives back the tag passed here.
     */
    public View addRadio(Spannable text_right, Spannable text, Object tag, boolean free_sim,  OnClickListener clickListener) {
        final View newItem = mInflater.inflate(R.layout.radio_item_text, this, false);
        final RadioElementText element = new RadioElementText();
        element.radio = (RadioButton) newItem.findViewById(R.id.radio);
        element.text = (TextView) newItem.findViewById(R.id.text);
        element.text_right = (TextView) newItem.findViewById(R.id.text_right);
        element.free_sim = newItem.findViewById(R.id.free_sim);
        if (text_right != null) {
            element.text_right.setVisibility(View.VISIBLE);
            element.text_right.setText(text_right);
        } else {
            element.text_right.setVisibility(View.GONE);
        }
        if(free_sim){
            element.free_sim.setVisibility(View.VISIBLE);
        }else{
            element.free_sim.setVisibility(View.GONE);
        }
        element.text.setText(text);
        newItem.setTag(tag);
        setClickListener(newItem, element, clickListener);
        return addNewItem(element, newItem);
    }

    public View addTextRadio(int text_id, Object tag,OnClickListener clickListener) {
        return addRadio(getResources().getString(text_id), tag, clickListener);
    }

    public View addRadio(Drawable drawable, Object tag,  OnClickListener clickListener) {
        View newItem = mInflater.inflate(R.layout.radio_item_image, this, false);
        RadioElementImage element = new RadioElementImage();
        element.radio = (RadioButton) newItem.findViewById(R.id.radio);
        element.image = (ImageView) newItem.findViewById(R.id.image);
        element.image.setImageDrawable(drawable);
        newItem.setTag(tag);
        setClickListener(newItem, element, clickListener);
        return addNewItem(element, newItem);
    }

    public View addImageRadio(int image_id, Object tag, OnClickListener clickListener) {
        return addRadio(getResources().getDrawable(image_id), tag, clickListener);
    }

    public View addImageRadio(Drawable drawable, Object tag, OnClickListener clickListener) {
        return addRadio(drawable, tag, clickListener);
    }

    public View addImageRadio(Bitmap bitmap, Object tag, OnClickListener clickListener) {
        return addRadio(new BitmapDrawable(getResources(),bitmap), tag, clickListener);
    }

    /**
     * A divider goes in only when a row already exists, so n rows get n-1 dividers. For example,
     * three rows give five children: row, divider, row, divider, row. Dividers are not recorded,
     * so child indexes differ from list indexes.
     */
    private View addNewItem(RadioElement element, View newItem){
        if (mRadioElements.size() > 0) {
            addDivider();
        }
        addView(newItem);
        mRadioElements.add(element);
        return newItem;
    }

    private void setClickListener(View newItem, final RadioElement element, final OnClickListener clickListener) {
        // View.OnClickListener must be named in full here because this class declares its own
        // OnClickListener.
        newItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the reverse of the current one, so clicking a checked row
                // unchecks it and the group can end with nothing selected.
                boolean checked = false;
                if (!element.radio.isChecked()) {
                    checked = true;
                }
                element.radio.setChecked(checked);
                // The class must match exactly; image rows only change their radio, not a colour.
                if (element.getClass().equals(RadioElementText.class)) {
                    if (checked) {
                        ((RadioElementText) element).text.setTextColor(getResources().getColor(ResourceUtils.getThemeAttribute(getContext(), R.attr.colorAccent)));
                    } else {
                        ((RadioElementText) element).text.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }
                unCheckOthers(element);
                // The clickListener passed to the add method must be non-null for the row to be
                // clickable. It receives the row view, which carries the caller's tag.
                clickListener.onClick(v, checked);
            }
        });
    }

    /**
     * Rows are told apart by their RadioButton instance, so the clicked row keeps the state just
     * set for it.
     */
    private void unCheckOthers(RadioElement element){
        for (RadioElement array_element : mRadioElements){
            if(element.radio!=array_element.radio) {
                array_element.radio.setChecked(false);
                if (array_element.getClass().equals(RadioElementText.class)) {
                    ((RadioElementText) array_element).text.setTextColor(getResources().getColor(android.R.color.black));
                }
            }
        }
    }

    /**
     * Unlike View.OnClickListener, it also passes the checked state that the row now has.
     */
    public interface OnClickListener{
        void onClick(View v, boolean checked);
    }

    /**
     * Inner class holding the views of one row; subclasses add the text or image views.
     */
    class RadioElement {
        RadioButton radio;
    }

    class RadioElementText extends RadioElement{
        TextView text;
        TextView text_right;
        View free_sim;
    }

    class RadioElementImage extends RadioElement{
        ImageView image;
    }

    private void addDivider() {
        int height = 1;
        int color = R.color.main_grey;
        View divider = new View(getContext());
        // RadioGroup.LayoutParams extend LinearLayout.LayoutParams, so this layout accepts them.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, Math.round(ScreenUtils.convertDIPToPixels(getContext(), height)));
        divider.setLayoutParams(params);
        divider.setBackgroundResource(color);
        addView(divider);
    }
}
