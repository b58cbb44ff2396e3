/*
 * Displays a value item inflated from the bubble layout instead of the plain value layout. Its
 * constructors only forward to SettingsItemWithValue, and the getter forms call the getter once
 * while being constructed.
 */
package com.evvetia.library.views.settings;

import android.view.View;
import android.view.ViewGroup;

import com.evvetia.library.R;

/**
 * This adds a view for a Value (Within a Bubble) Display
 * Note: You can combine this with other layouts like with an icon!
 */
public class SettingsItemWithValueBubble extends SettingsItemWithValue {

    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_value_bubble;

    public SettingsItemWithValueBubble(int icon, String Title, String Description, String Value) {
        super(icon, Title, Description, Value);
    }

    public SettingsItemWithValueBubble(int icon, String Title, String Description, String Value, View.OnClickListener clickListener) {
        super(icon, Title, Description, Value, clickListener);
    }

    public SettingsItemWithValueBubble(int icon, String Title, String Description, Getter getter) {
        super(icon, Title, Description, getter);
    }

    public SettingsItemWithValueBubble(int icon, String Title, String Description, Getter getter, View.OnClickListener clickListener) {
        super(icon, Title, Description, getter, clickListener);
    }


    @Override
    public View generateView(ViewGroup root) {
        // Each generateView in the chain copies its own LAYOUT_RESOURCE into its parent's field.
        // Writing the bubble layout here therefore passes it down through SettingsItemWithValue
        // and SettingsItemWithIcon to SettingsItemBase, which inflates it.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        return super.generateView(root);
    }


}
