package com.evvetia.library.views.settings;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvetia.library.R;

/**
 * This adds a view for an Icon
 * Note: Remember to add the icon drawable!
 */
public class SettingsItemWithIcon extends SettingsItemBase {

    /**
     * Overwritten by subclasses before generateView. This class then copies it into the base
     * field, which lets subclass layouts pass through.
     */
    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_icon;
    /**
     * 0 means no icon. The icon view is then hidden.
     */
    int icon = 0;
    public int mIconColor = 0;

    ImageView iconView;

    /**
     * Creates a SettingsItem with an Icon
     * @param Icon        Icon View
     * @param Title       Title View
     * @param Description Description View
     * @param clickListener OnClick View
     */
    public SettingsItemWithIcon(int Icon, String Title, String Description, View.OnClickListener clickListener) {
        super(Title, Description, clickListener);
        this.icon = Icon;
    }

    /**
     * Creates a SettingsItem with an Icon and only Title
     * @param Icon  Icon View
     * @param Title Title View
     */
    public SettingsItemWithIcon(int Icon, String Title) {
        this(Icon, Title, null, null);
    }

    /**
     * Creates a SettingsItem with an Icon and Title onClick
     * @param Icon  Icon View
     * @param Title Title View
     * @param clickListener OnClick
     */
    public SettingsItemWithIcon(int Icon, String Title, View.OnClickListener clickListener) {
        this(Icon, Title, null, clickListener);
    }

    /**
     * Creates a SettingsItem with an Icon and Title and Description
     * @param Icon        Icon View
     * @param Title       Title View
     * @param Description Description View
     */
    public SettingsItemWithIcon(int Icon, String Title, String Description) {
        this(Icon, Title, Description, null);
    }

    /**
     * Updates Icon of the SettingsItem
     */
    private void setIcon() {
        if (iconView != null) {
            // A resource id of 0 hides the view instead of loading an image.
            if (icon != 0) {
                iconView.setImageResource(icon);
                if (mIconColor != 0) {
                    iconView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                } else {
                    // Without mIconColor the icon is tinted a fixed grey. SRC_IN keeps the
                    // drawable's shape and alpha but replaces its colours.
                    iconView.setColorFilter(Color.parseColor("#a8a8a8"), PorterDuff.Mode.SRC_IN);
                }
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates Icon of the SettingsItem
     */
    public void setIcon(int newIcon) {
        icon = newIcon;
        setIcon();
    }

    @Override
    public View generateView(ViewGroup root) {
        // Forwards this class's field, or whatever a subclass wrote into it, to the base field
        // before inflating.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(root);
        iconView = (ImageView) generatedView.findViewById(R.id.icon);
        setIcon();
        return generatedView;
    }

    @Override
    public void update() {
        super.update();
        // Reapplies the icon, so a changed icon or mIconColor takes effect.
        setIcon();
    }

}
