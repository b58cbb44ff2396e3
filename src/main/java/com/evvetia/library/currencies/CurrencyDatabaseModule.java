/*
 * Owns the currencies table in the shared database: it builds the table and its two indexes, fills
 * it from two bundled JSON assets and reads rows back as Currency objects. MainDatabase calls
 * onCreate, onUpgrade or onDowngrade after comparing DB_VERSION with the version it stored. Every
 * one of those paths drops the table and reloads the assets, so rows written through
 * addOrUpdateCurrency last only until the next rebuild.
 */
package com.evvetia.library.currencies;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.library.currencies.models.Currency;
import com.evvetia.library.databases.DatabaseModule;
import com.evvetia.library.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyDatabaseModule extends DatabaseModule {
    /**
     * MainDatabase compares this with the version it stored for this class, so raising DB_VERSION
     * makes the next start rebuild and reload the table.
     */
    @Override
    public int getDBVersion() {
        return DB_VERSION;
    }

    @Override
    public void clearDatabase() {}

    @Override
    public void onCreate() {
        final String qCREATE_TBL_CURRENCIES =
            "CREATE TABLE " + TBL_NAME + " ( " +
                    KEY_ID + " INTEGER PRIMARY KEY, " +
                    KEY_ISO + " TEXT, " +
                    KEY_COUNTRY_ISO + " TEXT, " +
                    KEY_RATE + " REAL, " +
                    KEY_SIGN + " TEXT, " +
                    KEY_COIN_SIGN + " TEXT, " +
                    KEY_FORMAT + " INTEGER" +
                    " );";

        // Dropping first lets this one method serve creation, upgrade and downgrade, at the cost
        // of every row already stored.
        mDatabase.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
        mDatabase.execSQL(qCREATE_TBL_CURRENCIES);
        // The unique iso index is what makes the CONFLICT_REPLACE inserts below act as
        // update-by-iso.
        mDatabase.execSQL("CREATE UNIQUE INDEX " + IDX_ISO + " ON " + TBL_NAME + " (" + KEY_ISO + " ASC);");
        // The country code is the first two letters of the ISO code. Several codes may share it
        // ("ABC" and "ABD"), so this index is not unique.
        mDatabase.execSQL("CREATE INDEX " + IDX_COUNTRY_ISO + " ON " + TBL_NAME + " (" + KEY_COUNTRY_ISO + " ASC);");

        populateDatabase();
    }

    @Override
    public void onUpgrade(int oldVersion) {
        // Any version change is handled by a full rebuild; oldVersion is not consulted.
        onCreate();
    }

    @Override
    public void onDowngrade(int oldVersion) {
        onCreate();
    }

    /**
     * Rates come from currencies.json and display data from currency-formats.json, keyed by the
     * same code, and a currency is stored only if it has a format entry not marked hidden. The
     * parse of currencies.json sits outside the try, so anything it throws reaches the caller.
     */
    public void populateDatabase() {
        final CurrencyController.CurrenciesModel currenciesModel = ParseUtils.getModelFromJSON(
                ResourceUtils.getJsonFromFile(mContext, "data/currencies.json").toString(),
                CurrencyController.CurrenciesModel.class
        );

        try {
            final JSONObject currencyFormatObject = ResourceUtils.getJsonFromFile(mContext, "data/currency-formats.json");

            for (CurrencyController.CurrenciesModel.Currency cu : currenciesModel.currencies) {
                try {
                    final JSONObject cuFormat = currencyFormatObject.optJSONObject(cu.code);

                    // Example: a code with no entry, or whose entry has "hidden": true, is left
                    // out of the table entirely.
                    if (cuFormat == null || cuFormat.optBoolean("hidden", false))
                        continue;

                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(KEY_ISO, cu.code);
                    // The first two characters of the code, so "EUR" gives "EU". A code shorter
                    // than two characters throws an exception that is not a JSONException, so the
                    // outer catch ends the whole loop.
                    contentValues.put(KEY_COUNTRY_ISO, cu.code.substring(0, 2));
                    contentValues.put(KEY_RATE, cu.rate);
                    // sign is required: getString throws JSONException when it is absent, which
                    // skips only this currency, while coin_sign and format fall back to empty
                    // strings.
                    contentValues.put(KEY_SIGN, cuFormat.getString("sign"));
                    contentValues.put(KEY_COIN_SIGN, cuFormat.optString("coin_sign"));
                    contentValues.put(KEY_FORMAT, cuFormat.optString("format"));

                    // Attempt to insert the contentValue in the database. If the value exists, it will be replaced.
                    mDatabase.insertWithOnConflict(TBL_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when the loop finishes, so an abort leaves the stored version
            // unchanged.
            new CurrencyPreferences(mContext).VERSION.set(currenciesModel.version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any row with the same iso. Any exception is discarded.
     */
    public void addOrUpdateCurrency(Currency currency) {
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ISO, currency.iso);
            // country_iso is taken from the object as it is rather than recomputed from iso.
            contentValues.put(KEY_COUNTRY_ISO, currency.country_iso);
            contentValues.put(KEY_RATE, currency.rate);
            contentValues.put(KEY_SIGN, currency.sign);
            contentValues.put(KEY_COIN_SIGN, currency.coin_sign);
            contentValues.put(KEY_FORMAT, currency.format);

            // Attempt to insert the contentValue in the database. If the value exists, it will be replaced.
            mDatabase.insertWithOnConflict(TBL_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {}
    }

    /**
     * Returns null when no row matches, and the unique iso index means the loop sees at most one
     * row. A null iso is sent as the text "null" by String.valueOf.
     */
    public Currency getCurrencyByISO(String iso) {
        Currency currency = null;

        final String selectQuery = "SELECT * FROM " + TBL_NAME + " WHERE " + KEY_ISO + " = ?";
        final Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{ String.valueOf(iso) });

        if (cursor.moveToFirst()) {
            do {
                final String cu_iso = getISO(cursor);
                final double cu_rate = getRate(cursor);
                final String cu_sign = getSign(cursor);
                final String cu_coin_sign = getCoinSign(cursor);
                final String cu_format = getFormat(cursor);

                // The constructor recomputes country_iso from the iso, so the stored country_iso
                // column is not read here.
                currency = new Currency(cu_iso, cu_rate, cu_sign, cu_coin_sign, cu_format);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return currency;
    }

    /**
     * Rows come back sorted by iso; an empty table gives a zero-length array, never null.
     */
    public Currency[] getAll() {
        Currency[] currencies = new Currency[0];

        final String selectQuery = "SELECT * FROM " + TBL_NAME + " ORDER BY " + KEY_ISO;
        final Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor == null)
            return currencies;

        if (cursor.moveToFirst()) {
            currencies = new Currency[cursor.getCount()];
            int counter = 0;

            do {
                final String cu_iso = getISO(cursor);
                final double cu_rate = getRate(cursor);
                final String cu_sign = getSign(cursor);
                final String cu_coin_sign = getCoinSign(cursor);
                final String cu_format = getFormat(cursor);

                currencies[counter++] = new Currency(cu_iso, cu_rate, cu_sign, cu_coin_sign, cu_format);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return currencies;
    }

    public static final String TAG = "CurrencyDatabaseModule";
    public static final int DB_VERSION = 11;

    public static final String TBL_NAME         = "currencies";
    public static final String KEY_ID           = "_id";
    public static final String KEY_ISO          = "iso";
    public static final String KEY_COUNTRY_ISO  = "country_iso";
    public static final String KEY_RATE         = "rate";
    public static final String KEY_SIGN         = "sign";
    public static final String KEY_COIN_SIGN    = "coin_sign";
    public static final String KEY_FORMAT       = "format";

    public static final String IDX_ISO              = "idx_" + TBL_NAME + "_iso";
    public static final String IDX_COUNTRY_ISO      = "idx_" + TBL_NAME + "_country_iso";


    public CurrencyDatabaseModule(Context context, SQLiteDatabase database) {
        super(context, database);
    }


    /**
     * Each getter finds its column by name in the cursor's current row, so it works with any query
     * that selects that column.
     */
    public static String getISO(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_ISO));
    }

    public static String getCountryISO(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_COUNTRY_ISO));
    }

    public static double getRate(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex(KEY_RATE));
    }

    public static String getSign(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_SIGN));
    }

    public static String getCoinSign(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_COIN_SIGN));
    }

    public static String getFormat(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_FORMAT));
    }
}
