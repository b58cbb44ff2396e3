/*
 * Shows Item rows in a list and narrows them as the user types. The constructor points both mItems
 * and mOriginalItems at the given list. getCount, getItem and getView read mItems, while each
 * filter pass starts from mOriginalItems. publishResults then swaps mItems for the filtered list
 * and notifies the list view. Rows are bold when their value equals the selected item's value, and
 * an icon is drawn only when an IconGetter has been set.
 */
package com.evvetia.roamersim.framework.activity.selectionactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetia.library.utils.NumberUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Lists Items (title, sub_title and an icon) for the selection screens. getItem and getCount read
 * the filtered list, the same way CountrySelectionAdapter does for countries.
 */
public class SelectionActivityAdapter extends ArrayAdapter<SelectionActivityAdapter.Item> {
    /**
     * Inflated for each new row; it must contain views with ids name, code and image, the last
     * read only when an IconGetter is set.
     */
    private int mRowLayout;
    /**
     * Replaced by each filter result, so positions passed to getView and getItem index this list,
     * not the full one.
     */
    private ArrayList<Item> mItems;
    private ArrayList<Item> mOriginalItems;
    private IconGetter mIconGetter;
    // The selected item's row is shown in bold
    private Item mSelectedItem;

    public SelectionActivityAdapter(Context context, int rowLayout, ArrayList<Item> items) {
        super(context, rowLayout, items);
        mRowLayout = rowLayout;
        mItems = items;
        mOriginalItems = items;
    }

    public void setIconGetter(IconGetter iconGetter) {
        mIconGetter = iconGetter;
    }

    public void setSelectedItem(Item selectedItem) {
        mSelectedItem = selectedItem;
    }

    @Override
    public Item getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);

        Item item = mItems.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(item.title);
        // The typeface is set on every bind, not just when bold, because a recycled row may still
        // be bold from another item. Items match by value, so a different Item object with the
        // same value is also bold.
        name.setTypeface(null, mSelectedItem != null && item.value.equals(mSelectedItem.value) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) convertView.findViewById(R.id.code)).setText(item.sub_title);
        if (mIconGetter != null)
            ((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(mIconGetter.generate(item));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * An item matches when its title or value starts with the query, or when the digits of
             * its sub_title and of the query start one with the other ("+44 20" matches "+44").
             */
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                // A null or empty query keeps the whole original list.
                ArrayList<Item> newItems = mOriginalItems;

                if (prefix != null && prefix.length() > 0) {
                    String prefixString = prefix.toString().toLowerCase();
                    String prefixNumbers = NumberUtils.removeNonNumbers(prefixString);
                    newItems = new ArrayList<>();
                    for (Item item : mOriginalItems) {
                        String code = NumberUtils.removeNonNumbers(item.sub_title);
                        // Both digit strings must be non-empty, so a query with no digits never
                        // matches by code. For "+44" against sub_title "+44 20" the digits are
                        // "44" and "4420", and "4420" starts with "44"; the query "+44 207"
                        // against "+44" matches the other way round.
                        boolean codeMatch = !TextUtils.isStringEmpty(code) && !TextUtils.isStringEmpty(prefixNumbers)
                                && (code.startsWith(prefixNumbers) || prefixNumbers.startsWith(code));
                        // Title and value are lower-cased and compared with the lower-cased query,
                        // so "uni" matches "United Kingdom".
                        if (item.title.toLowerCase().startsWith(prefixString) || item.value.toLowerCase().startsWith(prefixString) || codeMatch)
                            newItems.add(item);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mItems = (ArrayList<Item>) results.values;
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }
        };
    }

    public interface IconGetter {
        Bitmap generate(Item item);
    }

    public static class Item implements Serializable {
        public String value;
        public String title;
        public String sub_title;

        public Item(String value, String title, String sub_title) {
            this.value = value;
            this.title = title;
            this.sub_title = sub_title;
        }
    }
}
