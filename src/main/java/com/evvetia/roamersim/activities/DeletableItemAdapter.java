package com.evvetia.roamersim.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvetia.roamersim.R;

/**
 * Rows of a text and a delete button. The button shows only for deletable rows and is tagged with
 * its row position, which the delete listener reads.
 */
public class DeletableItemAdapter extends ArrayAdapter<DeletableItemAdapter.DeletableItem> {

    View.OnClickListener mOnDeleteClick;

    public DeletableItemAdapter(Context ctx, DeletableItem[] items, View.OnClickListener onDeleteClick) {
        super(ctx, R.layout.deletable_item_row, items);
        mOnDeleteClick = onDeleteClick;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.deletable_item_row, parent, false);
        }
        DeletableItem item = getItem(position);
        // android.R.id.title also gives MaterialDialog the row's text for its list callback
        ((TextView) convertView.findViewById(android.R.id.title)).setText(item.text);
        View delete = convertView.findViewById(R.id.delete);
        delete.setTag(position);
        delete.setOnClickListener(mOnDeleteClick);
        delete.setVisibility(item.deletable ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public static class DeletableItem {
        public String text;
        public boolean deletable;

        public DeletableItem(String text, boolean deletable) {
            this.text = text;
            this.deletable = deletable;
        }
    }
}
