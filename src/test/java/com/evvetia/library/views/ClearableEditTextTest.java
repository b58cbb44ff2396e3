package com.evvetia.library.views;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class ClearableEditTextTest extends RoamerTestCase {

    /** Two fields of one screen each get their own text back when the screen's state is restored. */
    @Test
    public void fieldsRestoreTheirOwnText() {
        Activity activity = start(WelcomeActivity.class);
        LinearLayout form = form(activity);
        field(form, 0).setText("Anna");
        field(form, 1).setText("anna@example.com");
        SparseArray<Parcelable> state = new SparseArray<>();
        form.saveHierarchyState(state);

        LinearLayout restored = form(activity);
        restored.restoreHierarchyState(state);

        assertEquals("Anna", field(restored, 0).getText().toString());
        assertEquals("anna@example.com", field(restored, 1).getText().toString());
    }

    /** A form with a name and an e-mail field, each declared with its own id as in a layout. */
    private static LinearLayout form(Activity activity) {
        LinearLayout form = new LinearLayout(activity);
        form.addView(new ClearableEditText(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/title").build()));
        form.addView(new ClearableEditText(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/description").build()));
        return form;
    }

    private static ClearableEditText field(LinearLayout form, int index) {
        return (ClearableEditText) form.getChildAt(index);
    }
}
