/*
 * Keeps a local SQLite copy of country data: a countries table keyed by ISO code and a
 * country_rates table of per-type rates linked to it by country id. Both the constructor and
 * onCreate fill the tables from a bundled JSON cache when the stored data version is 0.
 * requestCountriesIfNeeded fetches server data when the stored version differs from the one passed
 * in, and the response goes through the same upsert routine. Query methods turn rows into Country
 * objects, each carrying its localized name and its rate map, and the sorting helpers order them
 * by name with one ISO optionally pinned first. CountryPreferences.DATA_VERSION is the shared
 * state that links loading, clearing and reloading.
 */
package com.evvetia.roamersim.countries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.library.databases.DatabaseModule;
import com.evvetia.library.utils.ResourceUtils;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.api.Countries;
import com.evvetia.roamersim.countries.models.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class CountriesDatabaseModule extends DatabaseModule {

    //Database Version
    public static final int DB_VERSION = 7;

    //Database Logger Tag
    public static final String TAG = "CountriesDatabaseModule";

    //Database Table Name
    public static final String TBL_NAME = "countries";

    //Common Fields & Indices
    public static final String KEY_ID = "_id";

    //Countries Fields
    public static final String KEY_ISO = "iso";
    public static final String KEY_PREFIX = "prefix";
    public static final String KEY_SUPPORTED = "is_supported";
    public static final String KEY_HAS_DIDS = "has_dids";
    /**
     * Used by both tables; values are stored as the received figure divided by 1000.
     */
    public static final String KEY_RATE = "rate";

    //Countries Indices
    public static final String IDX_ISO = "idx_countries_iso";
    public static final String IDX_PREFIX = "idx_countries_prefix";
    public static final String IDX_SUPPORTED = "idx_countries_is_supported";
    public static final String IDX_HAS_DIDS = "idx_countries_has_dids";

    //preferences
    CountryPreferences Preferences;

    //rates database table
    public static final String TBL_NAME_RATES = "country_rates";

    //rates database fields
    public static final String KEY_COUNTRY_ID = "country_id";
    /**
     * Holds the rate title; together with country_id it is unique through IDX_RATES_UNIQUE.
     */
    public static final String KEY_TYPE = "type";

    //rates database indices
    public static final String IDX_RATES_UNIQUE = "idx_country_rates_country_id_type";

    //all fields
    private static final String[] COLUMNS = {KEY_ID, KEY_ISO, KEY_PREFIX, KEY_SUPPORTED, KEY_HAS_DIDS, KEY_RATE};

    //all rate fields
    private static final String[] COLUMNS_RATES = {KEY_ID, KEY_COUNTRY_ID, KEY_TYPE, KEY_RATE};

    public CountriesDatabaseModule(Context context, SQLiteDatabase database) {
        super(context, database);
        Preferences = new CountryPreferences(context);
        // Must run after Preferences is assigned, since the check reads DATA_VERSION.
        checkCountriesIntegrity();
    }

    public void checkCountriesIntegrity() {
        // A version of 0 means no data has been loaded or it was cleared, so the bundled cache is
        // loaded.
        if (Preferences.DATA_VERSION.get() == 0)
            populateDatabase();
    }

    @Override
    public int getDBVersion() {
        return DB_VERSION;
    }

    @Override
    public void onCreate() {

        // Reset first so that, if the populate below fails, the version stays 0 and the next
        // integrity check reloads.
        Preferences.DATA_VERSION.set((long) 0);

        String CREATE_TABLE = "CREATE TABLE " + TBL_NAME + " ("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_ISO + " TEXT, "
                + KEY_PREFIX + " TEXT, "
                + KEY_SUPPORTED + " INTEGER DEFAULT 0, "
                + KEY_HAS_DIDS + " INTEGER DEFAULT 0, "
                + KEY_RATE + " REAL DEFAULT 0 );";

        mDatabase.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
        mDatabase.execSQL(CREATE_TABLE);

        // The unique ISO index makes a CONFLICT_REPLACE insert with a known ISO replace that row
        // instead of adding a second one.
        mDatabase.execSQL("CREATE UNIQUE INDEX " + IDX_ISO + " ON " + TBL_NAME + " (" + KEY_ISO + " ASC);");
        mDatabase.execSQL("CREATE INDEX " + IDX_PREFIX + " ON " + TBL_NAME + " (" + KEY_PREFIX + " ASC);");
        mDatabase.execSQL("CREATE INDEX " + IDX_SUPPORTED + " ON " + TBL_NAME + " (" + KEY_SUPPORTED + " ASC);");
        mDatabase.execSQL("CREATE INDEX " + IDX_HAS_DIDS + " ON " + TBL_NAME + " (" + KEY_HAS_DIDS + " ASC);");

        //rates table
        String CREATE_TABLE_RATES = "CREATE TABLE " + TBL_NAME_RATES + " ("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_COUNTRY_ID + " INTEGER REFERENCES " + TBL_NAME + "(" + KEY_ID + "), "
                + KEY_TYPE + " TEXT, "
                + KEY_RATE + " REAL DEFAULT 0 );";

        mDatabase.execSQL("DROP TABLE IF EXISTS " + TBL_NAME_RATES);
        mDatabase.execSQL(CREATE_TABLE_RATES);

        // One rate per (country_id, type) pair, matching the lookup populateDatabase does before
        // each rate insert.
        mDatabase.execSQL("CREATE UNIQUE INDEX " + IDX_RATES_UNIQUE + " ON " + TBL_NAME_RATES + " (" + KEY_COUNTRY_ID + ", " + KEY_TYPE + " ASC);");

        populateDatabase();

    }

    public void requestCountriesIfNeeded(final long currentDataVersion) {

        final long lastDataVersion = Preferences.DATA_VERSION.get();

        // The stored version, not currentDataVersion, is sent to the server; the callback writes
        // whatever model arrives, and a null model makes populateDatabase fall back to the bundled
        // cache.
        if (lastDataVersion != currentDataVersion) {
            APIObject apiObject = new APIObject(1);
            apiObject.put("version", lastDataVersion);
            APIController.getInstance().makeRequest(Countries.COUNTRIES, apiObject, new APICallback<Countries.CountriesModel>() {
                @Override
                public void onSuccess(APIRequest request, APIResponse<Countries.CountriesModel> response) {
                    super.onSuccess(request, response);
                    updateCountryData(response.getModel());
                }
            });
        }
    }

    public void updateCountryData(Countries.CountriesModel countryData) {
        populateDatabase(countryData);
    }

    public void populateDatabase() {
        populateDatabase(null);
    }

    /**
     * Synchronized so that a server callback and a startup load cannot interleave their
     * transactions. A null argument loads the bundled cache; if that also yields null, nothing is
     * written and the version stays as it was.
     */
    private synchronized void populateDatabase(Countries.CountriesModel countryData) {

        if (countryData == null) {
            countryData = ParseUtils.getModelFromJSON(ResourceUtils.getFileContents(mContext, "data/countries-cache.json"), Countries.CountriesModel.class);
        }

        if (countryData != null) {

            // beginTransactionNonExclusive exists only from API 11 (Honeycomb), so older devices
            // use an exclusive transaction.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                mDatabase.beginTransaction();
            else
                mDatabase.beginTransactionNonExclusive();

            try {

                StringBuilder ratesNotToDelete = new StringBuilder();

                int countriesLength = countryData.countries.size();
                for (int i = 0; i < countriesLength; i++) {

                    // Cleared per country, since each country's delete uses only its own rate ids.
                    ratesNotToDelete.setLength(0);

                    Countries.CountriesModel.Country row = countryData.countries.get(i);
                    String iso = row.code;

                    ContentValues values = new ContentValues();
                    values.put(KEY_ISO, iso);
                    values.put(KEY_PREFIX, row.prefix);
                    values.put(KEY_SUPPORTED, (row.is_supported ? 1 : 0));
                    values.put(KEY_HAS_DIDS, (row.has_dids ? 1 : 0));
                    // Dividing by 1000.0 keeps the result fractional, e.g. 2500 becomes 2.5.
                    values.put(KEY_RATE, (row.rate / 1000.0));

                    long id = -1;
                    // Reusing the existing _id makes the replace keep the same id, so rate rows
                    // that reference it stay attached; without it the replaced row would get a new
                    // id.
                    Cursor cursor = mDatabase.query(TBL_NAME, new String[]{KEY_ID}, KEY_ISO + " = ?", new String[]{iso}, null, null, null, "1");
                    if (cursor != null && !cursor.isClosed()) {
                        if (cursor.moveToFirst()) {
                            id = cursor.getInt(0);
                            values.put(KEY_ID, id);
                        }
                        cursor.close();
                    }

                    long nid = mDatabase.insertWithOnConflict(TBL_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                    // For a new country the id comes from the insert; insertWithOnConflict returns
                    // -1 on failure.
                    if (id == -1)
                        id = nid;

                    List<Countries.CountriesModel.Country.Rate> rates = row.rates;
                    // Starting with 0 keeps the IN list valid SQL when a country has no rates:
                    // "(0)" then removes all of that country's rates.
                    ratesNotToDelete.append("(0");
                    for (Countries.CountriesModel.Country.Rate rate : rates) {
                        values = new ContentValues();
                        values.put(KEY_COUNTRY_ID, id);
                        values.put(KEY_TYPE, rate.title);
                        values.put(KEY_RATE, (rate.rate / 1000.0));

                        long rateId = -1;
                        // Finds an existing rate by country and title so the replace below keeps
                        // its id.
                        cursor = mDatabase.query(TBL_NAME_RATES, new String[]{KEY_ID}, KEY_COUNTRY_ID + " = ? AND "+KEY_TYPE+" = ?", new String[]{String.valueOf(id), rate.title}, null, null, null, "1");
                        if (cursor != null && !cursor.isClosed()) {
                            if (cursor.moveToFirst()) {
                                rateId = cursor.getInt(0);
                                values.put(KEY_ID, rateId);
                            }
                            cursor.close();
                        }

                        nid = mDatabase.insertWithOnConflict(TBL_NAME_RATES, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rateId == -1)
                            rateId = nid;

                        ratesNotToDelete.append(",");
                        // Each kept rate id is appended, e.g. ids 4 and 7 give "(0,4,7)".
                        ratesNotToDelete.append(rateId);

                    }

                    // The following delete removes only this country's rates whose ids are not in
                    // the list, so titles missing from the new data disappear.
                    ratesNotToDelete.append(")");

                    //remove any non existing rates for this country
                    mDatabase.delete(TBL_NAME_RATES, KEY_ID + " NOT IN" + ratesNotToDelete + " AND " + KEY_COUNTRY_ID + " = ?", new String[]{String.valueOf(id)});

                }

                // Any exception thrown before this point skips it and the version update, so
                // endTransaction rolls back and the stored version is unchanged.
                mDatabase.setTransactionSuccessful();

                if (countryData != null)
                    Preferences.DATA_VERSION.set(countryData.version);
                else
                    Preferences.DATA_VERSION.set((long)-1);

            } catch (Exception e) {
                // Failures are only printed; callers get no signal, and the old data and version
                // remain.
                e.printStackTrace();
            } finally {
                mDatabase.endTransaction();
            }
        }
    }

    @Override
    public void onUpgrade(int oldVersion) {
        // Both upgrade and downgrade rebuild the schema and reload from the cache rather than
        // migrating.
        onCreate();
    }

    @Override
    public void onDowngrade(int oldVersion) {
        onCreate();
    }

    @Override
    public void clearDatabase() {
        // Rates are removed first because they reference country ids; resetting the version to 0
        // makes the next checkCountriesIntegrity reload the cache.
        mDatabase.execSQL("DELETE FROM " + TBL_NAME_RATES);
        mDatabase.execSQL("DELETE FROM " + TBL_NAME);
        Preferences.DATA_VERSION.set((long) 0);
    }

    /**
     * Looks up the string resource "country_name_" plus the ISO; e.g. "FR" with no such resource
     * returns "Unknown (FR)" and logs a ready-made resource line to add.
     */
    public static String getLocalizedCountryName(Context context, String iso) {

        int id = ResourceUtils.getResource(context, "string", "country_name_" + iso);

        String title;
        if (id > 0)
            title = context.getString(id);
        else {
            title = "Unknown (" + iso + ")";
            Log.e("COUNTRY NAME", "<string name=\"country_name_" + iso + "\">_replace_</string>");
        }

        return title;
    }

    /**
     * The cursor must contain every column in COLUMNS, and each row costs an extra rates query
     * keyed by its _id.
     */
    private Country getCountryFromCursor(Cursor cursor) {

        String iso = getISO(cursor);
        Double rate = getRate(cursor);
        String code = getPrefix(cursor);
        boolean is_supported = (getSupported(cursor) == 1);
        boolean has_dids = (hasDids(cursor) == 1);

        return new Country(getLocalizedCountryName(mContext, iso), iso, rate, code, is_supported, has_dids, getRatesByCountryId(getId(cursor)));
    }

    public LinkedHashMap<String, Double> getRatesByCountryId(long id) {

        // Ordered by rate ascending, so the LinkedHashMap yields types from lowest to highest
        // rate.
        Cursor cursor = mDatabase.query(TBL_NAME_RATES, COLUMNS_RATES, KEY_COUNTRY_ID + " = ?", new String[]{String.valueOf(id)}, null, null, KEY_RATE);

        LinkedHashMap<String, Double> returnRates = new LinkedHashMap<>();

        if (cursor != null && !cursor.isClosed()) {
            while (cursor.moveToNext()) {
                returnRates.put(getType(cursor), getRate(cursor));
            }
            cursor.close();
        }

        return returnRates;
    }

    /**
     * Closes the cursor it is given; a null or closed cursor gives an empty list.
     */
    public ArrayList<Country> getArrayFromCursor(Cursor countriesCursor) {

        ArrayList<Country> returnArray;

        if (countriesCursor != null && !countriesCursor.isClosed()) {

            returnArray = new ArrayList<>(countriesCursor.getCount());

            while (countriesCursor.moveToNext()) {
                returnArray.add(getCountryFromCursor(countriesCursor));
            }

            countriesCursor.close();
        } else {
            returnArray = new ArrayList<>(0);
        }

        return returnArray;
    }

    public ArrayList<Country> getAllDidCountriesAsArray() {
        Cursor cursor = mDatabase.query(TBL_NAME, COLUMNS, KEY_HAS_DIDS + " = ?", new String[]{"1"}, null, null, null, null);
        return getArrayFromCursor(cursor);
    }

    public ArrayList<Country> getAllSupportedAsArray() {
        Cursor cursor = mDatabase.query(TBL_NAME, COLUMNS, KEY_SUPPORTED + " = ?", new String[]{"1"}, null, null, null, null);
        return getArrayFromCursor(cursor);
    }

    public ArrayList<Country> getAllAsArray() {
        Cursor cursor = mDatabase.query(TBL_NAME, COLUMNS, null, null, null, null, null, null);
        return getArrayFromCursor(cursor);
    }

    /**
     * Prefix has no unique index, so when several countries share one the first row returned is
     * used; null if none match.
     */
    public Country getCountryByPrefix(String prefix) {

        Cursor cursor = mDatabase.query(TBL_NAME, COLUMNS, KEY_PREFIX + " = ?", new String[]{prefix}, null, null, null, "1");

        Country returnCountry = null;

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                returnCountry = getCountryFromCursor(cursor);
            }
            cursor.close();
        }

        return returnCountry;
    }

    @Nullable
    public Country getCountryByIso(String iso) {

        Country returnCountry = null;

        if (!TextUtils.isStringEmpty(iso)) {

            Cursor cursor = mDatabase.query(TBL_NAME, COLUMNS, KEY_ISO + " = ?", new String[]{iso}, null, null, null, "1");

            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    returnCountry = getCountryFromCursor(cursor);
                }
                cursor.close();
            }
        }
        return returnCountry;
    }

    public boolean isSupportedByISO(String iso) {

        boolean isSupported = false;

        if (!TextUtils.isStringEmpty(iso)) {

            // The supported flag is tested in SQL, so any returned row means the country exists
            // and is supported.
            Cursor cursor = mDatabase.query(TBL_NAME, new String[]{KEY_ID}, KEY_ISO + " = ? AND " + KEY_SUPPORTED + " = 1", new String[]{iso}, null, null, null, "1");

            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0)
                    isSupported = true;
                cursor.close();
            }
        }
        return isSupported;
    }

    public boolean countryExists(String iso) {
        boolean countryExists = false;
        if (!TextUtils.isStringEmpty(iso)) {
            Cursor cursor = mDatabase.query(TBL_NAME, new String[]{KEY_ID}, KEY_ISO + " = ?", new String[]{iso}, null, null, null, "1");
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0)
                    countryExists = true;
                cursor.close();
            }
        }
        return countryExists;
    }

    @Nullable
    public Country getSimCountry() {
        Country returnCountry = getCountryByIso(SimUtils.getSimCountryISO(mContext));
        if (returnCountry == null) {
            returnCountry = getNetCountry();
        }
        return returnCountry;
    }

    public Country getNetCountry() {
        Country returnCountry = getCountryByIso(SimUtils.getNetCountryISO(mContext));
        if (returnCountry == null) {
            returnCountry = getCountryByIso("US");
            if (returnCountry != null)
                returnCountry.setSelectedByDefault(true);
        }
        return returnCountry;
    }

    public ArrayList<Country> getDidCountriesArraySortedByName(final String topCountry) {

        final ArrayList<Country> countryArray = getAllDidCountriesAsArray();

        sortCountriesByName(countryArray, topCountry);

        return countryArray;
    }

    public ArrayList<Country> getSupportedCountriesArraySortedByName(final String topCountry) {

        final ArrayList<Country> countryArray = getAllSupportedAsArray();

        sortCountriesByName(countryArray, topCountry);

        return countryArray;
    }

    public ArrayList<Country> getCountryArraySortedByName(final String topCountry) {
        final ArrayList<Country> countryArray = getAllAsArray();

        sortCountriesByName(countryArray, topCountry);

        return countryArray;
    }

    /**
     * Sorts the list in place using String.compareTo on names, which orders by character values
     * rather than locale collation. With a top ISO, that country goes first, e.g. "FR" with
     * France, Austria and Germany gives France, Austria, Germany.
     */
    public void sortCountriesByName(ArrayList<Country> countries, final String topCountry) {

        Comparator<Country> countryComparator;

        if (TextUtils.isStringEmpty(topCountry)) {
            countryComparator = new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return (a.getName().compareTo(b.getName()));
                }
            };
        } else {
            countryComparator = new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return a.getIso().equals(topCountry) ? -1 : b.getIso().equals(topCountry) ? 1 : (a.getName().compareTo(b.getName()));
                }
            };
        }

        Collections.sort(countries, countryComparator);
    }

    /**
     * Each getter finds its column by name, so the cursor's projection must include that column.
     */
    public static long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(KEY_ID));
    }

    public static String getISO(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_ISO));
    }

    public static String getPrefix(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_PREFIX));
    }

    public static int getSupported(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_SUPPORTED));
    }

    public static int hasDids(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_HAS_DIDS));
    }

    public static String getType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_TYPE));
    }

    public static double getRate(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex(KEY_RATE));
    }
}
