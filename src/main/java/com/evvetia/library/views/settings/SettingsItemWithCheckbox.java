package com.evvetia.library.views.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evvetia.library.R;

public class SettingsItemWithCheckbox extends SettingsItemWithIcon {

    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_checkbox;
    /**
     * The requested state, kept for when the CheckBox exists. The widget is only found in
     * generateView.
     */
    boolean checked;
    CheckBox checkBox;
    private Getter getter;

    /**
     * Creates a SettingsItem with Checkbox
     * @param icon            Icon View.
     * @param Title           Title View.
     * @param Description     Description View.
     * @param checkedStatus   Checked View.
     * @param clickListener OnClick View.
     */
    public SettingsItemWithCheckbox(int icon, String Title, String Description, boolean checkedStatus, View.OnClickListener clickListener) {
        super(icon, Title, Description, clickListener);
        this.checked = checkedStatus;
    }

    /**
     * Creates a SettingsItem with Checkbox
     * @param icon          Icon View.
     * @param Title         Title View.
     * @param Description   Description View.
     * @param getter        Getter View.
     */
    public SettingsItemWithCheckbox(int icon, String Title, String Description, Getter getter) {
        this(icon, Title, Description, getter, null);
    }

    /**
     * Creates a SettingsItem by default checkbox
     * @param icon            Icon View.
     * @param Title           Title View.
     * @param Description     Description View.
     * @param getter        Getter View.
     * @param clickListener OnClick View.
     */
    public SettingsItemWithCheckbox(int icon, String Title, String Description, Getter getter, View.OnClickListener clickListener) {
        // The getter is polled once here for the initial state and again on each update(). A null
        // getter throws here.
        this(icon, Title, Description, getter.generate(), clickListener);
        this.getter = getter;
    }

    /**
     * Creates a SettingsItem with Checkbox
     * @param icon            Icon View.
     * @param Title           Title View.
     * @param Description     Description View.
     * @param checkedStatus   Checked View.
     */
    public SettingsItemWithCheckbox(int icon, String Title, String Description, boolean checkedStatus) {
        this(icon, Title, Description, checkedStatus, null);
    }

    /**
     * Re check checkbox item
     * @return checked or not
     */
    public boolean isChecked() {
        // Reads the widget, so user taps show here. Before generateView it is the stored state.
        return checkBox != null ? checkBox.isChecked() : checked;
    }

    /**
     * check checkbox item
     */
    public void setChecked() {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * check checkbox item
     * @param isChecked checked or not
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        setChecked();
    }

    @Override
    public void update() {
        super.update();
        // With a getter, every update() overwrites any value given to setChecked(boolean).
        if (getter != null)
            setChecked(getter.generate());
        else
            setChecked();
    }

    @Override
    public View generateView(ViewGroup root) {
        // super.LAYOUT_RESOURCE is the SettingsItemWithIcon field. Its generateView passes the
        // field on to the base, which is how the checkbox layout reaches the inflater. It must be
        // set before the super call.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(root);
        checkBox = (CheckBox) generatedView.findViewById(R.id.checkbox);
        // User taps are kept in checked, so update() without a getter leaves them.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked = isChecked;
            }
        });
        setChecked(checked);
        return generatedView;
    }

    public interface Getter {
        boolean generate();
    }
}
