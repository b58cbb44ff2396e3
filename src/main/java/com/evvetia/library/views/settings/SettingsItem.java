package com.evvetia.library.views.settings;

import android.view.View;
import android.view.ViewGroup;

/**
 * One entry of a SettingsList. Hidden entries are skipped when the list draws.
 */
public class SettingsItem {
    protected boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    /**
     * The entry's view, or null for entries that draw none.
     */
    public View generateView(ViewGroup root) {
        return null;
    }

    /**
     * Refreshes the entry's view from its values.
     */
    public void update() {
    }
}
