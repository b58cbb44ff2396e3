/*
 * SettingsList never builds its view and draws only section shadows in its place.
 */
package com.evvetia.library.views.settings;

public class SettingsShadowDivider extends SettingsItem {

    @Override
    public void update() {
        super.update();
    }

}
