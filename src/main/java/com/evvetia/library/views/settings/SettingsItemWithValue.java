package com.evvetia.library.views.settings;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetia.library.R;
import com.evvetia.library.utils.TextUtils;

/**
 * This adds a view for a Value (Highlighted) Display
 * Note: You can combine this with other layouts like with an icon!
 */

public class SettingsItemWithValue extends SettingsItemWithIcon {

    /**
     * Copied down the chain in generateView. SettingsItemWithValueBubble overwrites it first.
     */
    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_value;
    String value;
    /**
     * A state list takes precedence over mValueColor, and 0 means unset. SettingsList fills both,
     * except for bubble items.
     */
    public ColorStateList mValueColorState;
    public int mValueColor = 0;

    TextView valueView;
    private Getter getter;

    /**
     * Creates a SettingsItem with a Value
     * @param icon   Icon View.
     * @param Title  Title View.
     * @param Description Description View.
     * @param Value value View.
     * @param clickListener ClickListener View.
     */
    public SettingsItemWithValue(int icon, String Title, String Description, String Value, View.OnClickListener clickListener) {
        super(icon, Title, Description, clickListener);
        this.value = Value;
    }

    /**
     * Creates a SettingsItem with a Value
     * @param icon   Icon View.
     * @param Title  Title View.
     * @param Description Description View.
     * @param getter getter View.
     */
    public SettingsItemWithValue(int icon, String Title, String Description, Getter getter) {
        this(icon, Title, Description, getter, null);
    }

    /**
     * Creates a SettingsItem with a Value
     * @param icon   Icon View.
     * @param Title  Title View.
     * @param Description Description View.
     * @param getter getter View.
     * @param clickListener ClickListener View.
     */
    public SettingsItemWithValue(int icon, String Title, String Description, Getter getter, View.OnClickListener clickListener) {
        // generate() runs once here for the initial value. A null getter throws.
        this(icon, Title, Description, getter.generate(), clickListener);
        this.getter = getter;
    }

    /**
     * Creates a SettingsItem with a Value
     * @param icon   Icon View.
     * @param Title  Title View.
     * @param Description Description View.
     * @param Value value View.
     */
    public SettingsItemWithValue(int icon, String Title, String Description, String Value) {
        this(icon, Title, Description, Value, null);
    }

    /**
     * Returns the stored value, which changes only through setValue or update().
     */
    public String getValue() {
        return value;
    }

    /**
     * Updates value of the SettingsItem
     */
    public void setValue() {
        if (valueView != null) {
            if (mValueColorState != null) {
                valueView.setTextColor(mValueColorState);
            } else if (mValueColor != 0) {
                valueView.setTextColor(mValueColor);
            }
            // An empty value, as judged by isStringEmpty, hides the view so the row shows no value
            // slot.
            if (!TextUtils.isStringEmpty(value)) {
                valueView.setText(value);
                valueView.setVisibility(View.VISIBLE);
            } else {
                valueView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates value of the SettingsItem
     */
    public void setValue(String newValue) {
        value = newValue;
        setValue();
    }

    @Override
    public void update() {
        super.update();
        // The getter is consulted only after generateView. Before that, update() leaves value
        // untouched.
        if (getter != null && valueView != null)
            setValue(getter.generate());
        else
            setValue();
    }

    @Override
    public View generateView(ViewGroup root) {
        // Forwards the layout to SettingsItemWithIcon's field, which passes it on to the base.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(root);
        valueView = (TextView) generatedView.findViewById(R.id.value);
        setValue(value);
        return generatedView;
    }


    public interface Getter {
        String generate();
    }
}
