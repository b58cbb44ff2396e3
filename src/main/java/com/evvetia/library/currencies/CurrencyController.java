/*
 * Singleton that loads currency rates and display formats into the currency database module and
 * turns prices into formatted strings. Rates come from an API request, or from the bundled
 * data/currencies.json when the response is empty. Each rate is merged with its entry in
 * data/currency-formats.json before storage, after which the stored version is updated and an
 * application update broadcast is sent. The formatters take the passed, default or current
 * currency, convert the amount with its getFromEUR and fill the %p, %s and %c placeholders of its
 * format. The current currency preference also feeds the application's config hash.
 */
package com.evvetia.library.currencies;

import android.content.Context;
import android.support.annotation.Nullable;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.ResourceUtils;
import com.evvetia.library.utils.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyController {

    public static final APIRequest CURRENCIES_UPDATE = new APIRequest("/update/currency", APIRequest.Method.GET);

    /**
     * ISO code used whenever default_currency is true; nothing here changes it.
     */
    private static String defaultCurrencyISO = "EUR";

    private static CurrencyController instance;
    /**
     * The instance, its database module and its preferences are created and the hash provider is
     * registered only on the first call. Every call replaces mContext with the passed context, so
     * processCurrencies uses the most recent caller's context.
     */
    public static synchronized CurrencyController getInstance(Context context) {
        if(instance == null) {
            instance = new CurrencyController();
            instance.mCurrencyDB = MainDatabase.getModule(CurrencyDatabaseModule.class);
            instance.Preferences = new CurrencyPreferences(context);

            // The provider reads CURRENT_CURRENCY on each getConfigHash call, so a currency change
            // alters the hash without registering again.
            BaseApplication.addConfigHashProvider(new BaseApplication.ConfigHashProvider() {
                @Override
                public String getHash() {
                    return instance.Preferences.CURRENT_CURRENCY.get();
                }
            });
        }

        instance.mContext = context;

        return instance;
    }

    Context mContext;

    CurrencyDatabaseModule mCurrencyDB;
    CurrencyPreferences Preferences;

    /**
     * Fetches only when the stored version differs from currencyUpdate: stored 3 with
     * currencyUpdate 4 triggers an update, while 4 with 4 does not.
     */
    public void requestCurrenciesIfNeeded(long currencyUpdate) {
        if(Preferences.VERSION.get() != currencyUpdate)
            updateCurrencies();
    }

    public void updateCurrencies() {
        APIController.getInstance().makeRequest(CURRENCIES_UPDATE, new APICallback<CurrenciesModel>() {

            @Override
            public void onSuccess(APIRequest request, APIResponse<CurrenciesModel> response) {
                super.onSuccess(request, response);

                // The model may be null or empty; processCurrencies then falls back to the bundled
                // file.
                processCurrencies(response.getModel());
            }
        });
    }

    public void processCurrencies() {
        processCurrencies(null);
    }

    public void processCurrencies(CurrenciesModel currenciesModel) {
        if(currenciesModel == null || currenciesModel.currencies == null || currenciesModel.currencies.size() <= 0) {
            currenciesModel = ParseUtils.getModelFromJSON(ResourceUtils.getJsonFromFile(mContext, "data/currencies.json").toString(), CurrenciesModel.class);
        }

        try {
            JSONObject currencyFormats = ResourceUtils.getJsonFromFile(mContext, "data/currency-formats.json");
            for (CurrenciesModel.Currency currency: currenciesModel.currencies) {
                try {
                    // Currencies with no entry in the formats file, or marked hidden, are skipped
                    // and never stored. A missing "sign" throws JSONException, which skips just
                    // that currency.
                    JSONObject currencyFormat = currencyFormats.optJSONObject(currency.code);
                    if(currencyFormat == null || currencyFormat.optBoolean("hidden", false))
                        continue;

                    String sign = currencyFormat.getString("sign");
                    String coin_sign = currencyFormat.optString("coin_sign");
                    String format = currencyFormat.optString("format");

                    mCurrencyDB.addOrUpdateCurrency(new com.evvetia.library.currencies.models.Currency(currency.code, currency.rate, sign, coin_sign, format));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Saved even when some currencies were skipped; when the bundled file was the source,
            // its version is the one stored.
            Preferences.VERSION.set(currenciesModel.version);

            ((BaseApplication)mContext.getApplicationContext()).sendUpdateBroadcast();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDefaultCurrencyISO() {
        return defaultCurrencyISO;
    }

    public com.evvetia.library.currencies.models.Currency getDefaultCurrency() {
        return mCurrencyDB.getCurrencyByISO(defaultCurrencyISO);
    }

    public com.evvetia.library.currencies.models.Currency getCurrentCurrency() {
        return mCurrencyDB.getCurrencyByISO(Preferences.CURRENT_CURRENCY.get());
    }


    /* Price formatters */

    public Price formatPriceWithVAT(Float rawPrice, Double vat) {
        return formatPriceWithVAT((double)rawPrice, DisplayPriceFormat.EMPTY_FREE, true, vat);
    }
    @Nullable
    public Price formatPriceWithVAT(Double rawPrice, Double vat){
        return formatPriceWithVAT(rawPrice, DisplayPriceFormat.EMPTY_FREE, true, vat);
    }

    @Nullable
    public Price formatPriceWithVAT(Double rawPrice, com.evvetia.library.currencies.models.Currency currency, Double vat) {
        // vat is a fraction added on top, so 100 with vat 0.2 becomes 120 before conversion.
        return formatPrice(rawPrice + (rawPrice * vat), DisplayPriceFormat.EMPTY_FREE, true, false, currency);
    }

    @Nullable
    public Price formatPriceWithVAT(Double rawPrice, boolean default_currency, Double vat){
        return formatPriceWithVAT(rawPrice, DisplayPriceFormat.EMPTY_FREE, true, default_currency, vat);
    }
    @Nullable
    public Price formatPriceWithVAT(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins, Double vat){
        return formatPriceWithVAT(rawPrice, displayType, use_small_coins, false, vat);
    }
    @Nullable
    public Price formatPriceWithVAT(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins, boolean default_currency, Double vat){
        return formatPrice(rawPrice + (rawPrice * vat), displayType, use_small_coins, default_currency, null);
    }

    public Price formatPrice(Float rawPrice) {
        return formatPrice((double)rawPrice, DisplayPriceFormat.EMPTY_FREE, true);
    }
    @Nullable
    public Price formatPrice(Double rawPrice) {
        return formatPrice(rawPrice, DisplayPriceFormat.EMPTY_FREE, true);
    }

    @Nullable
    public Price formatPrice(Double rawPrice, com.evvetia.library.currencies.models.Currency currency) {
        return formatPrice(rawPrice, DisplayPriceFormat.EMPTY_FREE, true, false, currency);
    }
    @Nullable
    public Price formatPrice(Double rawPrice, boolean default_currency) {
        return formatPrice(rawPrice, DisplayPriceFormat.EMPTY_FREE, true, default_currency);
    }
    @Nullable
    public Price formatPrice(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins) {
        return formatPrice(rawPrice, displayType, use_small_coins, false);
    }
    @Nullable
    public Price formatPrice(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins, boolean default_currency){
        return formatPrice(rawPrice, displayType, use_small_coins, default_currency, null);
    }
    /**
     * Uses the passed currency if given, otherwise the default or the current one, converts the
     * amount, and then returns either the empty form or the formatted form. Any exception caught
     * here makes the method return null.
     */
    @Nullable
    public Price formatPrice(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins, boolean default_currency, com.evvetia.library.currencies.models.Currency currency){
        try {
            boolean use_coins = false;
            if(currency == null){
                currency = default_currency ? getDefaultCurrency() : getCurrentCurrency();
            }

            Double currencyPrice = rawPrice == null ? null : currency.getFromEUR(rawPrice);

            // Coin display is possible only when the currency has a non-empty coin_sign.
            use_small_coins = !TextUtils.isStringEmpty(currency.coin_sign) && use_small_coins;

            // For a null or non-positive amount, EMPTY_FREE shows "FREE" and EMPTY shows an empty
            // string; roundedPrice is "0.00", and the raw price is 0 when the amount was null.
            if((displayType == DisplayPriceFormat.EMPTY_FREE || displayType == DisplayPriceFormat.EMPTY) && (currencyPrice == null || currencyPrice <= 0)){
                String returnString = "FREE";
                if(displayType == DisplayPriceFormat.EMPTY){
                    returnString = "";
                }
                return new Price(currencyPrice == null ? 0 : currencyPrice, "0.00", currency, returnString, currency.sign);
            } else {
                // The separators are fixed, whatever the device locale. Neither pattern has
                // grouping, so the comma never appears.
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                otherSymbols.setGroupingSeparator(',');

                String format = "#0.00";

                // Amounts below 1 are shown in coins with one decimal: 0.45 becomes 45 and is
                // formatted as "45.0".
                if(use_small_coins && currencyPrice < 1){
                    format = "#0.0";
                    currencyPrice = currencyPrice * 100;
                    use_coins = true;
                }

                DecimalFormat formatter = new DecimalFormat(format, otherSymbols);
                String result = formatter.format(currencyPrice);

                // %p takes the number, %s the main sign and %c the coin sign, and the unused sign
                // is blanked. With a format "%p %s%c", sign "€" and 12.5, the result is "12.50 €".
                String resultPrice = currency.format.replace("%p", result);

                if(use_coins){
                    resultPrice = resultPrice.replace("%s", "");
                    resultPrice = resultPrice.replace("%c", currency.coin_sign);
                } else {
                    resultPrice = resultPrice.replace("%s", currency.sign);
                    resultPrice = resultPrice.replace("%c", "");
                }

                // roundedPrice strips both signs from the result, so "12.50 €" gives "12.50 " with
                // its trailing space. An empty coin_sign leaves the string unchanged. The raw
                // price is the converted amount, multiplied by 100 when shown in coins.
                return new Price(currencyPrice, resultPrice.replace(currency.coin_sign, "").replace(currency.sign, ""), currency, resultPrice, use_coins ? currency.coin_sign : currency.sign);
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parse target for both the API response and the bundled file; version stays 0 when the JSON
     * omits it.
     */
    public static class CurrenciesModel {
        public long version = 0;
        public List<Currency> currencies;

        public class Currency {
            public String code;
            public double rate;
        }
    }

    /**
     * EMPTY_ZEROS has no special case in formatPrice, so an amount of zero is formatted like any
     * other amount.
     */
    public enum DisplayPriceFormat {
        EMPTY_ZEROS,
        EMPTY_FREE,
        EMPTY
    }

    /**
     * toString returns formattedString. sign holds the coin sign when the amount is shown in
     * coins, and the main sign otherwise.
     */
    public class Price {
        public String sign;
        public com.evvetia.library.currencies.models.Currency currency = null;
        public String formattedString;
        public double rawPrice = 0.0;
        public String roundedPrice;

        public Price(double rawPrice, String roundedPrice, com.evvetia.library.currencies.models.Currency currency, String formattedString, String sign){
            this.rawPrice = rawPrice;
            this.roundedPrice = roundedPrice;
            this.currency = currency;
            this.formattedString = formattedString;
            this.sign = sign;
        }

        @Override
        public String toString(){
            return formattedString;
        }

    }
}
