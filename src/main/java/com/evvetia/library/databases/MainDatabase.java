/*
 * Single shared SQLite helper owning one writable connection and a registry of DatabaseModule
 * classes keyed by class name. Opening the database lets SQLiteOpenHelper report through onCreate,
 * onUpgrade or onDowngrade whether the file itself is new or changed, and those callbacks only
 * record an action. Each registered module is then built by reflection, and its stored version in
 * the "database_versions" preferences, together with that action, picks which module hook runs.
 */
package com.evvetia.library.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.evvetia.library.preferences.SharedPreferenceHelper;

public class MainDatabase extends SQLiteOpenHelper {
    /**
     * Only the first call does any work; later calls return the existing instance and ignore their
     * context. Modules registered before this call are initiated here, and later ones are
     * initiated inside addModule.
     */
    public static synchronized MainDatabase init(Context context) {
        if (instance == null) {
            instance = new MainDatabase(context);
            instance.initiateModules();
        }

        return instance;
    }

    public static synchronized MainDatabase getInstance() {
        checkIfInitialized();
        return instance;
    }

    // Modules handling
    ///////////////////

    public static synchronized void addModule(Class moduleClass) {
        mModuleClasses.put(moduleClass.getName(), moduleClass);

        if (MainDatabase.instance != null) {
            MainDatabase.instance.initiateModule(MainDatabase.getModule(moduleClass));
        }
    }

    /**
     * This method instantiates the module passed as argument. Only to be used internally.
     * @param moduleClass Class The module's class.
     * @param <T> Object Should be a DatabaseModule.
     * @return T The module.
     */
    @Nullable
    private static <T> T instantiateModule(Class moduleClass) {
        checkIfInitialized();

        T result;

        try {
            // Needs a public constructor taking (Context, SQLiteDatabase). Any reflection failure
            // is printed and gives null, and every call creates a new instance.
            result = (T) moduleClass.getConstructor(Context.class, SQLiteDatabase.class).newInstance(instance.mContext, instance.database);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /*
     * This method instantiates the module passed as argument. You can only get modules that were
     * added with addModule.
     * @param moduleClass Class The module's class.
     * @param <T> Object Should be a DatabaseModule.
     * @return T The module.
     */
    @Nullable
    public static <T> T getModule(Class moduleClass) {
        checkIfInitialized();

        T result;

        try {
            // An unregistered class maps to null, which fails inside instantiateModule and so also
            // gives null.
            result = instantiateModule(mModuleClasses.get(moduleClass.getName()));
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Nullable
    public static <T> T getModule(int index) {
        checkIfInitialized();

        T result;

        try {
            // Positions follow the map's own ordering, which initiateModules walks from 0 to
            // size()-1.
            result = instantiateModule(mModuleClasses.valueAt(index));
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }



    //               Constants
    //////////////////////////////////////////////////////////////////////////////////
    public static final String DB_NAME = "roamer.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which forces onUpgrade on every module
     * whatever its stored version.
     */
    public static final int DB_VERSION = 1;

    public static final String PREFERENCE_NAME = "database_versions";



    //                Database Setup
    //////////////////////////////////////////////////////////////////////////////////
    private static MainDatabase instance;
    private static ArrayMap<String, Class> mModuleClasses = new ArrayMap<String, Class>();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No SQL runs here; initiateModule acts on the recorded action once the modules exist.
        mInitiateAction = InitiateAction.CREATE;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mInitiateAction = InitiateAction.UPGRADE;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mInitiateAction = InitiateAction.DOWNGRADE;
    }

    private enum InitiateAction {
        NONE,
        CREATE,
        UPGRADE,
        DOWNGRADE
    }

    private void initiateModule(DatabaseModule module) {
        final int prevVersion = Preferences.getInteger(module.getClass().getName(), -1);

        // A missing record (-1) or a newly created file always means onCreate. Example: stored 10
        // with module version 11 and action NONE calls onUpgrade(10), while stored 11 with version
        // 11 and NONE calls no hook. A database-wide UPGRADE or DOWNGRADE forces that hook even
        // when the versions match.
        if (prevVersion == -1 || mInitiateAction == InitiateAction.CREATE)
            module.onCreate();
        else if (prevVersion < module.getDBVersion() || mInitiateAction == InitiateAction.UPGRADE)
            module.onUpgrade(prevVersion);
        else if (prevVersion > module.getDBVersion() || mInitiateAction == InitiateAction.DOWNGRADE)
            module.onDowngrade(prevVersion);

        // Reached only if the hook returns, so a hook that throws leaves the old version stored,
        // and the hook runs again on the next start.
        Preferences.putInteger(module.getClass().getName(), module.getDBVersion());
    }

    private void initiateModules() {
        for (int i = 0; i < mModuleClasses.size(); i++) {
            try {
                // A failure for one module, including a null module, is printed, and the loop goes
                // on to the next module.
                DatabaseModule module = MainDatabase.getModule(i);
                initiateModule(module);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void checkIfInitialized() {
        if (instance == null) {
            throw new RuntimeException("The database was not initialized! Please call MainDatabase.init(Context) first!");
        }
    }

    private MainDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.mContext = context;
        // This runs after the field initializers, so the action set by the callbacks during this
        // open is not reset to NONE. The callbacks do not use Preferences, so it can be assigned
        // afterwards.
        this.database = this.getWritableDatabase();
        this.Preferences = new SharedPreferenceHelper(context, PREFERENCE_NAME);
    }

    private Context mContext;
    private SQLiteDatabase database;
    private SharedPreferenceHelper Preferences;
    /**
     * Stays set for the instance's lifetime, so modules added later through addModule see the same
     * action.
     */
    private InitiateAction mInitiateAction = InitiateAction.NONE;
}
