package com.evvetia.library.views.settings;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetia.library.R;
import com.evvetia.library.utils.TextUtils;

/**
 * This outlines the default functionality available for all settings item layouts
 */
public class SettingsItemBase extends SettingsItem {

    /**
     * The subclasses' own LAYOUT_RESOURCE fields hide this one, so each subclass copies its layout
     * here before inflating. generateView reads only this field.
     */
    protected int LAYOUT_RESOURCE = R.layout.settings_item;
    String title, description;
    TextView titleView, descriptionView;
    View.OnClickListener onClickListener;
    protected boolean enabled = true;
    public ColorStateList mTitleColorState;
    public ColorStateList mDescriptionColorState;
    /**
     * A value of 0 means unset. A colour state list, when present, takes precedence over these int
     * colours.
     */
    public int mTitleColor = 0;
    public int mDescriptionColor = 0;
    public Drawable mItemBackground;
    /**
     * Null until generateView runs. Until then the setters only store values, which are applied
     * once the view exists.
     */
    protected View generatedView;
    ViewGroup mRoot;

    /**
     * Creates a SettingsItem with a Title, onClick and Description
     * @param Title         Title.
     * @param Description   Description.
     * @param clickListener Click listener.
     */
    public SettingsItemBase(String Title, String Description, View.OnClickListener clickListener) {
        this.title = Title;
        this.description = Description;
        this.onClickListener = clickListener;
    }

    /**
     * Creates a SettingsItem with a Title only
     * @param Title Title.
     */
    public SettingsItemBase(String Title) {
        this(Title, null, null);
    }

    /**
     * Creates a SettingsItem with a Title and onClick
     * @param Title         Title.
     * @param onClickListener Click listener.
     */
    public SettingsItemBase(String Title, View.OnClickListener onClickListener) {
        this(Title, null, onClickListener);
    }

    /**
     * Creates a SettingsItem with a Title and Description only
     * @param Title       Title.
     * @param Description Description.
     */
    public SettingsItemBase(String Title, String Description) {
        this(Title, Description, null);
    }

    /**
     * Updates title of the SettingItem
     */
    public void setTitle() {
        // Before generateView the views are null, so only the field changes until the view is
        // inflated.
        if (titleView != null) {
            if (mTitleColorState != null) {
                titleView.setTextColor(mTitleColorState);
            } else if (mTitleColor != 0) {
                titleView.setTextColor(mTitleColor);
            }
            titleView.setText(title);
        }
    }

    /**
     * Updates title of the SettingsItem
     * @param Title New Title
     */
    public void setTitle(String Title) {
        title = Title;
        setTitle();
    }


    /**
     * Updates description of the SettingsItem
     */
    public void setDescription() {
        if (descriptionView != null) {
            if (mDescriptionColorState != null) {
                descriptionView.setTextColor(mDescriptionColorState);
            } else if (mDescriptionColor != 0) {
                descriptionView.setTextColor(mDescriptionColor);
            }
            // If isStringEmpty reports the description empty, the view is set to GONE so it takes
            // no space in the row.
            if (!TextUtils.isStringEmpty(description)) {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates description of the SettingsItem
     * @param Description New Description
     */
    public void setDescription(String Description) {
        description = Description;
        setDescription();
    }

    /**
     * Updates enabled state of the SettingsItem
     */
    public void setEnabled() {
        if (generatedView != null) {
            generatedView.setEnabled(enabled);
        }
    }

    /**
     * Updates enabled of the SettingsItem
     * @param isEnabled New State
     */
    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        setEnabled();
    }

    /**
     * Each call inflates a fresh view and rebinds the view fields, so views from earlier calls no
     * longer receive updates.
     */
    @Override
    public View generateView(ViewGroup root) {
        mRoot = root;
        // Passing root supplies the layout params, and attachToRoot false leaves adding the view
        // to the caller.
        generatedView = LayoutInflater.from(root.getContext()).inflate(LAYOUT_RESOURCE, root, false);
        if (mItemBackground != null) {
            // A new drawable is created from the constant state because one background object is
            // shared by every item in a list, and a single Drawable cannot serve several views at
            // once.
            generatedView.findViewById(R.id.container).setBackgroundDrawable(mItemBackground.getConstantState().newDrawable());
        }
        titleView = (TextView) generatedView.findViewById(R.id.title);
        // Sets only the text here. The title colours are applied by setTitle(), which update()
        // calls.
        titleView.setText(title);

        descriptionView = (TextView) generatedView.findViewById(R.id.description);
        // Applies the colour and the visibility as well as the text.
        setDescription(description);
        if (onClickListener != null) {
            generatedView.setOnClickListener(onClickListener);
        }
        // Applies any enabled state set before the view existed.
        setEnabled();
        return generatedView;
    }

    @Override
    public void update() {
        setTitle();
        setDescription();
    }
}
