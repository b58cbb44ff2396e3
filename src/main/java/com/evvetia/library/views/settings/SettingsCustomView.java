package com.evvetia.library.views.settings;

import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a caller-supplied view; generateView ignores root and returns the same instance every
 * time.
 */
public class SettingsCustomView extends SettingsItem {

    View view;

    /**
     * Creates a SettingsItem with a Custom View.
     * @param viewtoUse Custom View
     */
    public SettingsCustomView(View viewtoUse) {
        this.view = viewtoUse;
    }

    @Override
    public View generateView(ViewGroup root) {
        return view;
    }

}
