/*
 * ArrayAdapter of Country rows that shows each country's name, "+" dial code and flag, bolds the
 * selected country, and filters by name, ISO code or dial code. It holds two references:
 * mOriginalItems, the list from the constructor, and mItems, the list that getCount, getItem and
 * getView read. Filtering builds a new list from mOriginalItems and publishResults swaps it into
 * mItems, so the displayed rows come from mItems rather than from the superclass's storage. An
 * empty query puts the original list back.
 */
package com.evvetia.roamersim.countries;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.NumberUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.countries.models.Country;

import java.util.ArrayList;

public class CountrySelectionAdapter extends ArrayAdapter<Country> {
    private Context context;
    private ArrayList<Country> mItems;
    /**
     * Guards the list copy and the original-list reads made on the filter's background thread.
     */
    private final Object mLock = new Object();
    private ArrayList<Country> mOriginalItems;

    // The currently selected country, this is used to highlight the selected row
    Country mSelectedCountry = null;

    public CountrySelectionAdapter(Context context, int textViewResourceId, ArrayList<Country> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.mItems = items;
        // Both start as the same list object; the filter never changes it and only swaps a new
        // list into mItems.
        this.mOriginalItems = items;
    }

    public void setSelectedCountry(Country selectedCountry) {
        this.mSelectedCountry = selectedCountry;
    }

    public Country getSelectedCountry() {
        return this.mSelectedCountry;
    }

    @Override
    public Country getItem(int i) {
        // Indexes the current filtered list, so callers must stay below getCount.
        return mItems.get(i);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A position past the end, possible after the filter shrinks the list before the ListView
        // refreshes, gets an empty placeholder view.
        if (position >= mItems.size()) {
            return new View(context);
        }

        Country item = mItems.get(position);

        // Only fresh rows are inflated; recycled rows reuse the ViewHolder saved in their tag.
        if (convertView == null) {
            listItemView = inflater.inflate(R.layout.dialog_activity_country_selection_row, parent, false);

            holder = new ViewHolder();

            holder.name = (TextView) listItemView.findViewById(R.id.name);
            holder.image = (ImageView) listItemView.findViewById(R.id.image);
            holder.code = (TextView) listItemView.findViewById(R.id.code);

            listItemView.setTag(holder);
        }

        holder = (ViewHolder) listItemView.getTag();

        holder.name.setText(item.getName());
        // The code is shown with a leading plus, so a code of "44" is displayed as "+44".
        holder.code.setText("+" + item.getCode());

        // -- Highlight selected country --
        if (mSelectedCountry != null) {
            if (item.getIso().equals(mSelectedCountry.getIso())) {
                holder.name.setTypeface(null, Typeface.BOLD);
            } else
                holder.name.setTypeface(null,Typeface.NORMAL);
        }

        // -- Set Flag --
        try {
            holder.image.setImageBitmap(CountryUtils.getCountryFlagByISO(context, item.getIso()));
        } catch (Exception e) {
            // A recycled row shows no flag rather than the previous country's.
            holder.image.setImageBitmap(null);
        }

        return listItemView;
    }

    @Override
    public Filter getFilter() {
        // A new filter object is returned on every call.
        return new CountryFilter();
    }

    private class CountryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Restore the working list if it was cleared
            if (mItems == null) {
                synchronized (mLock) {
                    mItems = new ArrayList<>(mOriginalItems);
                }
            }

            // A null or empty query returns the original list object itself, restoring every row.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    results.values = mOriginalItems;
                    results.count = mOriginalItems.size();
                }
            } else {
                // -- filter based on prefix (string or numbers) --
                String prefixStringOriginal = prefix.toString();
                String prefixString = prefixStringOriginal.toLowerCase();

                ArrayList<Country> newItems = new ArrayList<>(mOriginalItems.size());
                for (Country item : mOriginalItems) {
                    // lowercase the country name
                    String itemName = item.getName().toLowerCase();
                    // get the iso from country
                    String countryIso = item.getIso();
                    if (!TextUtils.isStringEmpty(countryIso))
                        countryIso = countryIso.toLowerCase();
                    // get prefix for country
                    String countryPrefix = item.getCode();
                    // try to parse numbers from the search input.
                    String onlyNumbersFromPrefixString = NumberUtils.removeNonNumbers(prefixString);

                    // Name and ISO matching are case-insensitive prefix checks, so "ger" matches
                    // "Germany" and "de" matches ISO "DE". An item is kept when any one of the
                    // four tests holds.
                    if (itemName.startsWith(prefixString)
                            || (!TextUtils.isStringEmpty(countryPrefix) && (!TextUtils.isStringEmpty(onlyNumbersFromPrefixString)) && countryPrefix.startsWith(onlyNumbersFromPrefixString))
                            || (!TextUtils.isStringEmpty(countryPrefix) && !TextUtils.isStringEmpty(onlyNumbersFromPrefixString) && onlyNumbersFromPrefixString.startsWith(countryPrefix))
                            || ((!TextUtils.isStringEmpty(countryIso) && countryIso.startsWith(prefixString)))) {
                        newItems.add(item);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The filtered list replaces mItems. A non-empty result refreshes the rows; an empty
            // one invalidates the data set.
            mItems = (ArrayList<Country>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private class ViewHolder {
        ImageView image;
        TextView name;
        TextView code;
    }
}
