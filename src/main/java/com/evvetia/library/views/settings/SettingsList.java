/*
 * Renders an ordered list of settings items as child views of a LinearLayout, with thin dividers,
 * section shadows and a footer around them. Callers queue items with addItem, and nothing appears
 * until drawItems runs. drawItems clears existing children, copies the colors and background read
 * from XML attributes into each item, asks the item for its view and then calls its update. The
 * items are kept after drawing, so update can refresh their views in place. setSecondary and the
 * shadow setters only take effect on the next drawItems.
 */
package com.evvetia.library.views.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.evvetia.library.R;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a custom view for generating a easy and consistent settings list view.
 * It takes the context and a list of all the settings that it will display.
 */
public class SettingsList extends LinearLayout {

    /**
     * Items in insertion order. drawItems walks them, and update refreshes every entry whether or
     * not it is visible.
     */
    List<SettingsItem> mItems = new ArrayList<SettingsItem>();
    LayoutInflater mInflater;
    /**
     * When true, dividers span the full width, and the list ends with a thin divider instead of a
     * shadow and footer unless addLastFooter is set.
     */
    boolean secondaryList = false;
    boolean useShadowsBetweenSections = true;
    boolean shadowBeforeFirstItem = false;
    public boolean addLastFooter = false;

    /**
     * A state list is null when its attribute is absent. Items use a non-null state list in
     * preference to the matching int color.
     */
    ColorStateList mTitleColorState;
    ColorStateList mTitleColorGroupState;
    ColorStateList mValueColorState;
    ColorStateList mDescriptionColorState;
    Drawable mItemBackground;

    /**
     * Zero means unset: items keep their layout's text color, dividers use the main_grey resource
     * and icons get a fixed default tint.
     */
    int mTitleColor = 0;
    int mTitleColorGroup = 0;
    int mValueColor = 0;
    int mDescriptionColor = 0;
    int mDividerColor = 0;
    int mIconColor = 0;

    public SettingsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are parsed before init because, in edit mode, init already draws the sample
        // items with these colors.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SettingsList);
        parseAttributes(styledAttributes);
        init(context);
    }

    public void setSecondary(boolean isSecondaryList) {
        secondaryList = isSecondaryList;
    }

    private void parseAttributes(TypedArray a) {
        mTitleColorState = a.getColorStateList(R.styleable.SettingsList_sl_titleColor);
        // When the attribute is missing, getColor returns the current field value, zero, so each
        // attribute's int and state-list forms are read independently.
        mTitleColor = a.getColor(R.styleable.SettingsList_sl_titleColor,
                mTitleColor);
        mTitleColorGroupState = a.getColorStateList(R.styleable.SettingsList_sl_titleColorGroup);
        mTitleColorGroup = a.getColor(R.styleable.SettingsList_sl_titleColorGroup,
                mTitleColorGroup);
        mValueColorState = a.getColorStateList(R.styleable.SettingsList_sl_valueColor);
        mValueColor = a.getColor(R.styleable.SettingsList_sl_valueColor,
                mValueColor);
        mDescriptionColorState = a.getColorStateList(R.styleable.SettingsList_sl_descriptionColor);
        mDescriptionColor = a.getColor(R.styleable.SettingsList_sl_descriptionColor,
                mDescriptionColor);
        mDividerColor = a.getColor(R.styleable.SettingsList_sl_dividerColor,
                mDividerColor);
        mItemBackground = a.getDrawable(R.styleable.SettingsList_sl_itemBackground);
        mIconColor = a.getColor(R.styleable.SettingsList_sl_iconColor,
                mIconColor);
        // The TypedArray is recycled here, so it must not be used after this method returns.
        a.recycle();
    }

    private void init(final Context context) {

        mInflater = LayoutInflater.from(context);

        // Icon 0 makes SettingsItemWithIcon hide its icon view in these sample rows.
        if (isInEditMode()) { // Use sample data to display in the GUI
            int icon = 0;

            this.addItem(new SettingsItemBase("Simple item"));
            this.addItem(new SettingsItemBase("Simple item", "With a description"));
            this.addItem(new SettingsItemGroup("Group with icons"));
            this.addItem(new SettingsItemWithValue(icon, "Simple item with value", null, "Value here"));
            this.addItem(new SettingsItemWithValue(icon, "Simple item", "With a description", "And a value here"));
            this.addItem(new SettingsItemWithCheckbox(icon, "Simple item", "With a description", true));
            this.drawItems();
        }
    }

    /**
     * Forces all the SettingsItems in the list to be updated.
     */
    public void update() {
        for (SettingsItem item : mItems) {
            item.update();
        }
    }

    /**
     * Adds a setting to the list.
     * @param item The setting
     */
    public void addItem(SettingsItem item) {
        mItems.add(item);
    }

    /**
     * Adds a line/divider to the list.
     */
    private void addDivider() {
        // Height in dp, converted to pixels by ScreenUtils and rounded to whole pixels.
        int height = 1;
        View divider = new View(getContext());
        // RadioGroup.LayoutParams extends LinearLayout.LayoutParams, so the cast in the margin
        // branch below succeeds.
        divider.setLayoutParams(new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(ScreenUtils.convertDIPToPixels(getContext(), height))));
        if (mDividerColor == 0) {
            divider.setBackgroundResource(R.color.main_grey);
        } else {
            divider.setBackgroundColor(mDividerColor);
        }
        // Primary lists indent the divider by 72 dp from the start edge: on left-to-right layouts
        // the margin is on the left, on right-to-left layouts on the right.
        if (!isInEditMode() && !secondaryList) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) divider.getLayoutParams();
            if (TextUtils.isRTL(getContext())) {
                lp.setMargins(0, 0, Math.round(ScreenUtils.convertDIPToPixels(getContext(), 72)), 0);
            } else {
                lp.setMargins(Math.round(ScreenUtils.convertDIPToPixels(getContext(), 72)), 0, 0, 0);
            }
        }
        addView(divider);
    }

    /**
     * Adds a shadow that wraps a group of settings.
     * @param startOfGroup true for the top shadow, false for the bottom one
     * @param override add the shadow even if shadows between sections are turned off
     */
    private void addGroupShadowDivider(boolean startOfGroup, boolean override) {
        // SettingsShadowDivider items pass override as true, so their shadows appear even when
        // section shadows are turned off.
        if (useShadowsBetweenSections || override) {
            int height;
            // Top shadows are 2 dp tall and bottom shadows 6 dp.
            if (startOfGroup) {
                height = Math.round(ScreenUtils.convertDIPToPixels(getContext(), 2));
            } else {
                height = Math.round(ScreenUtils.convertDIPToPixels(getContext(), 6));
            }
            int drawable = startOfGroup ? R.drawable.list_group_shadow_top : R.drawable.list_group_shadow_bottom;
            View divider = new View(getContext());
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            divider.setBackgroundResource(drawable);
            addView(divider);
        }
    }

    /**
     * Adds a footer to the bottom of the list
     */
    private void addFooter() {
        // Weight 1 lets the footer take up leftover space in the layout after the last item.
        if (useShadowsBetweenSections) {
            View footer = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            footer.setLayoutParams(params);
            footer.setBackgroundColor(Color.parseColor("#e1e1e0"));
            addView(footer);
        }
    }

    /**
     * Deletes all the items out of the settings list that it was given.
     */
    public void clearAllSettings() {
        // Only the item list is cleared. Views already drawn stay until drawItems runs again and
        // removes them.
        mItems.clear();
    }

    /**
     * Draw all the added items into the list/LinearLayout
     */
    public void drawItems() {
        // firstGroup stays true until the first visible item is handled. addDivider carries a
        // pending thin divider from one drawn item to the next.
        boolean firstGroup = true, addDivider = false;

        boolean shadowBeforeFirst = shadowBeforeFirstItem;
        // i counts visible items handled so far. A pending divider is only emitted when a later
        // item is drawn, so a hidden last item never leaves a trailing divider.
        int i = 1, size = mItems.size();

        // Children are removed first so that calling drawItems again does not duplicate rows.
        if (getChildCount() > 0) {
            removeAllViews();
        }

        for (SettingsItem item : mItems) {
            if (item.isVisible()) {
                boolean drawItemShadows = item instanceof SettingsShadowDivider;
                // Group headers and shadow dividers start a new section. They suppress the pending
                // thin divider and instead get a bottom shadow closing the previous section and a
                // top shadow opening the new one.
                boolean drawDivider = item instanceof SettingsItemGroup || drawItemShadows;

                if (addDivider && !drawDivider) {
                    addDivider();
                }

                addDivider = false;
                // Example: plain A, group G, plain B draws A, a bottom shadow, a top shadow, G,
                // then B, with no thin dividers. The first visible item takes the else branch,
                // which adds the shadow pair once and only if shadowBeforeFirstItem is set.
                if (drawDivider && !firstGroup) {
                    addGroupShadowDivider(false, drawItemShadows);
                    addGroupShadowDivider(true, drawItemShadows);
                } else {
                    firstGroup = false;
                    if (shadowBeforeFirst) {
                        addGroupShadowDivider(false, drawItemShadows);
                        addGroupShadowDivider(true, drawItemShadows);
                        shadowBeforeFirst = false;
                    }
                }
                // Shadow divider items get no view of their own. Colors are copied in before
                // generateView because the item reads them while building and updating its views.
                if (!drawItemShadows) {
                    if (item instanceof SettingsItemWithIcon) {
                        ((SettingsItemWithIcon) item).mIconColor = mIconColor;
                    }
                    // Bubble value items keep their own layout's value color.
                    if (item instanceof SettingsItemWithValue && !(item instanceof SettingsItemWithValueBubble)) {
                        ((SettingsItemWithValue) item).mValueColor = mValueColor;
                        ((SettingsItemWithValue) item).mValueColorState = mValueColorState;
                    }
                    // Group headers receive only the title colors, with no description colors or
                    // background.
                    if (item instanceof SettingsItemGroup) {
                        ((SettingsItemGroup) item).mTitleColor = mTitleColor;
                        ((SettingsItemGroup) item).mTitleColorState = mTitleColorState;
                    } else if (item instanceof SettingsItemBase) {
                        ((SettingsItemBase) item).mTitleColor = mTitleColor;
                        ((SettingsItemBase) item).mTitleColorState = mTitleColorState;
                        ((SettingsItemBase) item).mDescriptionColor = mDescriptionColor;
                        ((SettingsItemBase) item).mDescriptionColorState = mDescriptionColorState;
                        ((SettingsItemBase) item).mItemBackground = mItemBackground;
                    }
                    // generateView inflates with this list as the parent but does not attach, so
                    // the row is added here.
                    addView(item.generateView(this));
                }
                if (i < size && !drawDivider) {
                    addDivider = true;
                }
                i++;
                // update must follow generateView, which sets the title text without applying its
                // color; setTitle inside update applies it.
                item.update();
            }
        }
        // Secondary lists end with a thin divider. Other lists end with a bottom shadow and a
        // footer, and both are skipped when section shadows are off.
        if (secondaryList && !addLastFooter) {
            addDivider();
        } else {
            addGroupShadowDivider(false, false);
            addFooter();
        }
    }

    /**
     * Turn on or off the darker shadow view that can be placed between groups
     * @param value true or false (on/off)
     */
    public void setShadowsBetweenSections(boolean value) {
        // Read only by drawItems, so a change needs another drawItems call to show.
        useShadowsBetweenSections = value;
    }

    /**
     * Turn on or off the darker shadow view that can be placed before the first item
     * @param value true or false (on/off)
     */
    public void setShadowsBeforeFirstItem(boolean value) {
        // Only consulted at the start of drawItems, for the first visible item.
        shadowBeforeFirstItem = value;
    }
}
