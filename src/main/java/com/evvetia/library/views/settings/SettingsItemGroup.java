package com.evvetia.library.views.settings;

import com.evvetia.library.R;

public class SettingsItemGroup extends SettingsItemBase {

    protected int LAYOUT_RESOURCE = R.layout.settings_item_group;

    /**
     * Creates a SettingsItem with a just a title
     * @param Title Title.
     */
    public SettingsItemGroup(String Title) {
        super(Title);
        // The field above hides the base field, so it is copied into the base field that
        // generateView inflates.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
    }
}
