/*
 * Debug screen listing every stored currency. For each row from CurrencyDatabaseModule.getAll it
 * inflates an item showing the code, the signs and two sample prices formatted by
 * CurrencyController, then appends the item to the container. The list is built only in
 * onCreateView, so it shows the table as it was when the view was created.
 */
package com.evvetia.library.currencies.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetia.library.activities.BaseFragment;
import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.currencies.CurrencyDatabaseModule;
import com.evvetia.library.currencies.R;
import com.evvetia.library.currencies.models.Currency;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.TextUtils;

public class CurrenciesFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(mLayoutResource, container, false);

        final LinearLayout container_linear_layout = (LinearLayout) mView.findViewById(R.id.container);
        final CurrencyController currencyController = CurrencyController.getInstance(mActivity);
        // getModule builds a fresh module instance on each call and returns null if that fails or
        // the class was never registered.
        final CurrencyDatabaseModule currencyDatabase = MainDatabase.getModule(CurrencyDatabaseModule.class);

        for (Currency cu : currencyDatabase.getAll()) {
            final View inflated_item = inflater.inflate(R.layout.debug_fragment_currencies_item, container_linear_layout, false);

            ((TextView) inflated_item.findViewById(R.id.iso)).setText(cu.iso);

            String sign = cu.sign;
            String coin_sign = cu.coin_sign;
            ((TextView) inflated_item.findViewById(R.id.sign)).setText(TextUtils.isStringEmpty(sign) ? "null" :  sign);
            ((TextView) inflated_item.findViewById(R.id.coin_sign)).setText(TextUtils.isStringEmpty(coin_sign) ? "null" : coin_sign);

            ((TextView) inflated_item.findViewById(R.id.test_1)).setText(currencyController.formatPrice(1.0, cu).formattedString);
            ((TextView) inflated_item.findViewById(R.id.test_2)).setText(currencyController.formatPrice(0.5, cu).formattedString);

            Log.e("CURRENCY LOADED", cu.iso + " : " + sign);
            container_linear_layout.addView(inflated_item);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Field initializers run at construction, so this layout is set before onCreateView reads it.
     */
    protected int mLayoutResource = R.layout.debug_fragment_currencies;
}
