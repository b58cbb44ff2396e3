package com.evvetia.library.views.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.evvetia.library.R;

/**
 * This is one of the outlined settings item layouts
 * It adds a view for an OnToggled Switch (with an Icon)
 */
public class SettingsItemWithSwitch extends SettingsItemWithIcon {

    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_switch;
    boolean checked;
    private Getter getter;
    SwitchCompat switchCompat;
    /**
     * True while code is setting the switch, so the listener does not pass programmatic changes on
     * as user changes.
     */
    private boolean autoSwitchUpdate = false;
    private CompoundButton.OnCheckedChangeListener changeListener;

    /**
     * Creates a SettingsItem with Switch
     *
     * @param icon            Icon View.
     * @param Title           Title View.
     * @param Description     Description View.
     * @param checkedStatus   Checked View.
     * @param changeListener  Checked Change View.
     */
    public SettingsItemWithSwitch(int icon, String Title, String Description, boolean checkedStatus, CompoundButton.OnCheckedChangeListener changeListener) {
        // The constructor without a click listener is used because the row's click handler is
        // assigned just below.
        super(icon, Title, Description);
        this.checked = checkedStatus;
        this.changeListener = changeListener;

        // Replaces the base field after super(), so the base generateView attaches it. Tapping
        // anywhere on the row toggles the switch, which fires the change listener.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchCompat != null) {
                    switchCompat.toggle();
                }
            }
        };
    }

    /**
     * Creates a SettingsItem with Switch
     *
     * @param icon            Icon View.
     * @param Title           Title View.
     * @param Description     Description View.
     * @param getter          Getter View.
     */
    public SettingsItemWithSwitch(int icon, String Title, String Description, Getter getter) {
        this(icon, Title, Description, getter, null);
    }

    /**
     * Creates a SettingsItem with Switch
     *
     * @param icon            Icon View.
     * @param Title           Title View.
     * @param Description     Description View.
     * @param getter          Getter View.
     * @param changeListener  Checked Change View.
     */
    public SettingsItemWithSwitch(int icon, String Title, String Description, Getter getter, CompoundButton.OnCheckedChangeListener changeListener) {
        // The getter is evaluated once for the initial state and again on each update(). A null
        // getter throws here.
        this(icon, Title, Description, getter.generate(), changeListener);
        this.getter = getter;
    }

    /**
     * Creates a SettingsItem with Switch
     *
     * @param icon            Icon View.
     * @param Title           Title View.
     * @param Description     Description View.
     * @param checkedStatus   Checked View.
     */
    public SettingsItemWithSwitch(int icon, String Title, String Description, boolean checkedStatus) {
        this(icon, Title, Description, checkedStatus, null);
    }

    /**
     * Re-check switch item
     * @return checked status
     */
    public boolean isChecked() {
        return switchCompat != null ? switchCompat.isChecked() : checked;
    }

    /**
     * check switch item
     */
    public void setChecked() {
        // Skipped when the widget already matches, so no change event fires. The flag is raised
        // around setChecked because SwitchCompat calls its listener synchronously.
        if (switchCompat != null && switchCompat.isChecked() != checked) {
            autoSwitchUpdate = true;
            switchCompat.setChecked(checked);
            autoSwitchUpdate = false;
        }
    }

    /**
     * Sets the checked status and updates the switch
     * @param isChecked checked or not
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        setChecked();
    }

    @Override
    public void update() {
        super.update();
        if (getter != null)
            setChecked(getter.generate());
        else
            setChecked();
    }

    @Override
    public View generateView(ViewGroup root) {
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(root);
        switchCompat = (SwitchCompat) generatedView.findViewById(R.id.switch_compat);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // checked follows user toggles, which also go to the changeListener if there is
                // one. Changes made through setChecked are not forwarded to it.
                if (!autoSwitchUpdate) {
                    checked = isChecked;
                    if (changeListener != null)
                        changeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
        // The listener is attached first, so the flag is what suppresses a change event for this
        // initial sync.
        setChecked(checked);
        return generatedView;
    }

    public interface Getter {
        boolean generate();
    }
}
