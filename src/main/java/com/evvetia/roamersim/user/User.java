/*
 * Keeps the signed-in user's local state as one process-wide object that saves server status into
 * typed preferences and reads it back. A status response, either fetched by requestStatusUpdate or
 * passed in, goes through updateUserFromStatus, which hands each part to its own updater. List
 * parts are stored as JSON strings, and the getters parse them again on each call. The same object
 * signs API requests (generateWSSE) and authenticates the push service from the stored token and
 * secret, while clearUserData wipes the session and returns to the welcome screen. init must run
 * once, before any call to getInstance.
 */
package com.evvetia.roamersim.user;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.localytics.android.Localytics;
import com.melvirex.PushIntents;
import com.melvirex.PushPreferences;
import com.melvirex.interfaces.PushAuthenticator;
import com.melvirex.models.PushAuthentication;
import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.interfaces.WSSEAuthenticator;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.crypt.Hash;
import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.payments.TopUpPreferences;
import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.utils.DateTimeUtils;
import com.evvetia.library.utils.PackageUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.UpdateReasons;
import com.evvetia.roamersim.activities.roamersim.pairing.SIMPairActivity;
import com.evvetia.roamersim.activities.sharing.PromoCodeType;
import com.evvetia.roamersim.activities.welcome.WelcomeActivity;
import com.evvetia.roamersim.api.Account;
import com.evvetia.roamersim.api.Park;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Handles all user's data: preferences, account, etc
 */

public class User implements WSSEAuthenticator, PushAuthenticator {

    /**
     * The single shared instance. Only init sets it and nothing here resets it, so a second init
     * throws even after logout.
     */
    private static User instance;

    private Context mContext;
    /**
     * Fallback activity that clearUserData uses when no activity is passed. This class never
     * assigns it, so it stays null unless outside code sets it.
     */
    public BaseActivity mActivity;

    /**
     * Typed accessors over the "user" preferences file. Every updater writes here and every getter
     * reads from here.
     */
    public UserPreferences Preferences;
    public PushPreferences mPushPreferences;
    public CurrencyController mCurrencyController;

    private BaseApplication mApplication;

    /**
     * Shared serializer for caller ids, DIDs and promo codes; bundles use a fresh Gson instance
     * instead.
     */
    Gson mGson = new Gson();

    /**
     * One generator reused across calls to fill the 32 random bytes that seed each WSSE nonce.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Name of the shared-preferences file behind UserPreferences.
     */
    public static final String PREFERENCE_NAME = "user";

    /**
     * Gets instance; throws if not initialized
     *
     * @return
     */
    public static synchronized User getInstance() {

        // Throws instead of creating the instance lazily, because construction needs a Context
        // that only init receives.
        if (instance == null) {
            throw new RuntimeException("User is not initialized! Did you forgot to call User.init(context) in the Application class?");
        }

        return instance;
    }

    /**
     * Initialize user instance
     *
     * @return
     */
    public static synchronized User init(Context appContext) {

        // Refuses to replace the instance, which would leave earlier callers holding an old
        // object.
        if (instance != null) {
            throw new RuntimeException("User is already initialized!");
        }

        instance = new User(appContext);

        // setup crashlytics
        instance.setupCrashlytics();

        return instance;
    }

    /**
     * Initialize main user variables
     *
     * @param context
     */
    private User(Context context) {
        // Keeping the application context means no activity is held by the long-lived instance.
        // The cast requires the application class to extend BaseApplication; otherwise it throws
        // ClassCastException.
        mContext = context.getApplicationContext();
        mApplication = (BaseApplication) mContext;

        Preferences = new UserPreferences(new SharedPreferenceHelper(context, PREFERENCE_NAME));
        mPushPreferences = new PushPreferences(mContext);
        mCurrencyController = CurrencyController.getInstance(mContext);
    }

    /**
     * Applies a full status response in a fixed order: caller ids, DIDs, user, park, update
     * versions, app config, then bundles and promo codes as raw JSON. The sub-updaters are called
     * without their broadcast flag, so a single USER_STATUS_UPDATED broadcast goes out at the end,
     * and it is sent even when status is null.
     */
    public void updateUserFromStatus(StatusRequest.StatusModel status) {
        if (status != null) {
            // caller id
            updateCallerIds(status.caller_ids);
            // dids
            updateDids(status.dids);
            // user
            updateUserModel(status.user);
            // park
            updateParkModel(status.park);
            // updates
            updateUpdatesModel(status.updates);
            // config
            updateAppConfigModel(status.app_config);
            // bundles
            Preferences.BUNDLES.set(new Gson().toJson(status.bundles));
            // When bundles or promo_codes is null, Gson writes the string "null", which getBundles
            // later parses back as a null list.
            Preferences.PROMO_CODES.set(mGson.toJson(status.promo_codes));
        }

        // send update broadcast
        mApplication.sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
    }

    /**
     * Update user info
     *
     * @param user
     */
    public void updateUserModel(StatusRequest.StatusModel.User user) {
        // Delegates without broadcasting, the form updateUserFromStatus relies on.
        updateUserModel(user, false);
    }

    /**
     * Copies each field of the user model into its preference, then refreshes crash-report
     * identity so it matches the new id, email and home number. A null user changes nothing and
     * sends no broadcast, even when sendBroadcast is true.
     */
    public void updateUserModel(StatusRequest.StatusModel.User user, boolean sendBroadcast) {
        if (user != null) {
            Preferences.ID.set(user.id);
            Preferences.BALANCE.set(user.balance);
            Preferences.BALANCE_MAX.set(user.balance_max);
            Preferences.ADMIN.set(user.admin);
            Preferences.EMAIL.set(user.email);
            Preferences.ICCID.set(user.iccid);
            Preferences.LOCATION.set(user.location);
            Preferences.COUNTRY.set(user.country);
            Preferences.PHONE_NUMBER.set(user.phone_number);
            Preferences.HOME_NUMBER.set(user.home_number);
            Preferences.VAT.set(user.vat);

            // update crashlytics
            setupCrashlytics();

            if (sendBroadcast) {
                mApplication.sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
            }
        }
    }

    /**
     * Update park
     *
     * @param park
     */
    public void updateParkModel(Park.ParkModel park) {
        updateParkModel(park, false);
    }

    /**
     * A non-null park overwrites the park fields from the server. A null park resets them to fixed
     * defaults, such as package id -1 and status INACTIVE, and also clears PARK_CONFIRMED, which
     * the non-null branch leaves untouched.
     */
    public void updateParkModel(Park.ParkModel park, boolean sendBroadcast) {

        if (park != null) {
            Preferences.PARK_EXPIRES_AT.set(park.expires_at);
            Preferences.PARK_AUTO_RECHARGE.set(park.auto_renew);
            Preferences.PARK_STATUS.set(park.status);
            Preferences.PARK_PROXY.set(park.proxy);
            Preferences.PARK_PRICE.set(park.price);
            Preferences.PARK_PACKAGE_ID.set(park.package_id);
            Preferences.PARK_DURATION.set(park.duration);
            Preferences.PARK_COUNTRY.set(park.country);
        } else {
            Preferences.PARK_EXPIRES_AT.set(0L);
            Preferences.PARK_AUTO_RECHARGE.set(0);
            Preferences.PARK_STATUS.set(ParkStatus.INACTIVE);
            Preferences.PARK_PROXY.set(null);
            Preferences.PARK_PRICE.set(0d);
            Preferences.PARK_PACKAGE_ID.set(-1);
            Preferences.PARK_DURATION.set(0);
            Preferences.PARK_COUNTRY.set(null);
            Preferences.PARK_CONFIRMED.set(false);
        }

        // Unlike updateUserModel, this broadcast is sent whether or not park was null.
        if (sendBroadcast) {
            mApplication.sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
        }
    }

    /**
     * Update other models
     *
     * @param updates
     */
    public void updateUpdatesModel(StatusRequest.StatusModel.Updates updates) {
        // Passes the server's version markers for countries and currencies to their modules, which
        // decide whether to fetch again. A null updates block skips both.
        if (updates != null) {
            // update countries
            CountriesDatabaseModule countriesModule = MainDatabase.getModule(CountriesDatabaseModule.class);
            countriesModule.requestCountriesIfNeeded(updates.country);

            // update currencies
            mCurrencyController.requestCurrenciesIfNeeded(updates.currency);
        }
    }

    /**
     * Update app config
     *
     * @param appConfig
     */
    public void updateAppConfigModel(StatusRequest.StatusModel.AppConfig appConfig) {
        if (appConfig != null) {

            // push server preference
            String current_push_server_url = mPushPreferences.SERVER_URL.get();

            // The literal "none" is stored and starts a CONNECT action on every status update that
            // carries it. Any other URL starts REAUTHORIZE only when it differs from the stored
            // one, so repeating the same URL does nothing.
            if (appConfig.push_server_url.equals("none")) {
                mPushPreferences.SERVER_URL.set(appConfig.push_server_url);
                mContext.startService(PushIntents.getIntent(mContext, PushIntents.Action.CONNECT));
            } else {
                // change url
                if (!appConfig.push_server_url.equals(current_push_server_url)) {
                    mPushPreferences.SERVER_URL.set(appConfig.push_server_url);

                    // start push service
                    mContext.startService(PushIntents.getIntent(mContext, PushIntents.Action.REAUTHORIZE));
                }
            }

            // other preferences
            Preferences.DISABLE_ICCID_CHECK.set(appConfig.disable_iccid_check);
            Preferences.SUPPORT_CHAT_ENABLED.set(appConfig.support_chat);
        }
    }

    /**
     * Get promo codes
     *
     * @return
     */
    @Nullable
    public List<StatusRequest.StatusModel.PromoCode> getPromoCodes() {
        // The anonymous TypeToken subclass captures the generic list type, so parsing yields
        // PromoCode elements rather than untyped maps.
        Type listType = new TypeToken<List<StatusRequest.StatusModel.PromoCode>>() {
        }.getType();

        return ParseUtils.getModelFromJSON(Preferences.PROMO_CODES.get(), listType);
    }

    /**
     * Gets active promo code
     *
     * @return
     */
    @Nullable
    public StatusRequest.StatusModel.PromoCode getPromoCode() {
        // Here "active" means the FREE_SIM type; other types need the int overload.
        return getPromoCode(PromoCodeType.FREE_SIM);
    }

    /**
     * Gets promo code by type
     *
     * @param type
     * @return
     */
    @Nullable
    public StatusRequest.StatusModel.PromoCode getPromoCode(int type) {
        // Parses the stored JSON again on each call and returns the first code whose type matches.
        // It returns null when nothing matches or the list is absent.
        List<StatusRequest.StatusModel.PromoCode> codes = getPromoCodes();

        if (codes != null) {
            for (StatusRequest.StatusModel.PromoCode code : codes) {
                if (code.type == type) {
                    return code;
                }
            }
        }

        return null;
    }

    /**
     * Update caller id array
     */
    public void updateCallerIds(List<StatusRequest.StatusModel.CallerId> caller_ids) {
        // Stores the list as JSON, replacing the previous value. Before the first update the key
        // holds its default "[]", an empty array.
        Preferences.CALLER_IDS.set(mGson.toJson(caller_ids));
    }

    /**
     * Gets caller ids array
     *
     * @return
     */
    @Nullable
    public List<StatusRequest.StatusModel.CallerId> getCallerIds() {
        Type listType = new TypeToken<List<StatusRequest.StatusModel.CallerId>>() {
        }.getType();
        return ParseUtils.getModelFromJSON(Preferences.CALLER_IDS.get(), listType);
    }

    /**
     * Update did array
     */
    public void updateDids(List<StatusRequest.StatusModel.Did> dids) {
        // Stores the list as JSON, the same way as the caller ids, with "[]" as the default before
        // any update.
        Preferences.DIDS.set(mGson.toJson(dids));
    }

    /**
     * Gets did array
     *
     * @return
     */
    @Nullable
    public List<StatusRequest.StatusModel.Did> getDids() {
        Type listType = new TypeToken<List<StatusRequest.StatusModel.Did>>() {
        }.getType();
        return ParseUtils.getModelFromJSON(Preferences.DIDS.get(), listType);
    }

    /**
     * Gets active caller id
     *
     * @return
     */
    @Nullable
    public StatusRequest.StatusModel.CallerId getActiveCallerId() {
        // Returns the first entry flagged active, so if several are active, list order decides
        // which one is returned.
        List<StatusRequest.StatusModel.CallerId> callerIds = getCallerIds();

        if (callerIds != null) {
            for (StatusRequest.StatusModel.CallerId caller_id : callerIds) {
                if (caller_id.active) {
                    return caller_id;
                }
            }
        }

        return null;
    }

    /**
     * Request user status
     */
    public void requestStatusUpdate() {
        // Only success is handled. On failure nothing is stored and no broadcast is sent.
        APICallback<StatusRequest.StatusModel> cb = new APICallback<StatusRequest.StatusModel>() {
            @Override
            public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                updateUserFromStatus(response.getModel());
            }
        };

        APIController.getInstance().makeRequest(StatusRequest.STATUS, cb);
    }

    /**
     * Request user status
     */
    public void requestStatusUpdate(final APICallback customCallback) {
        // Wraps the caller's callback so local state is updated before customCallback.onSuccess
        // runs, letting it read fresh preferences. The other stages are forwarded after the base
        // handling.
        APICallback<StatusRequest.StatusModel> cb = new APICallback<StatusRequest.StatusModel>() {
            @Override
            public void onStart(APIRequest request) {
                super.onStart(request);

                if (customCallback != null) {
                    customCallback.onStart(request);
                }
            }

            @Override
            public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                updateUserFromStatus(response.getModel());

                if (customCallback != null) {
                    customCallback.onSuccess(request, response);
                }
            }

            @Override
            public void onFail(APIRequest request, int error) {
                super.onFail(request, error);

                if (customCallback != null) {
                    customCallback.onFail(request, error);
                }
            }

            @Override
            public void onEnd(APIRequest request) {
                super.onEnd(request);

                if (customCallback != null) {
                    customCallback.onEnd(request);
                }
            }
        };

        APIController.getInstance().makeRequest(StatusRequest.STATUS, cb);
    }

    /**
     * Gets bundle array
     *
     * @return
     */
    @Nullable
    public List<StatusRequest.StatusModel.Bundle> getBundles() {

        // Parsed directly with Gson rather than ParseUtils, so a malformed stored string raises
        // Gson's JsonSyntaxException to the caller. An unset key returns null.
        Type listType = new TypeToken<ArrayList<StatusRequest.StatusModel.Bundle>>() {
        }.getType();

        return new Gson().fromJson(Preferences.BUNDLES.get(), listType);
    }

    /**
     * Gets active bundle
     *
     * @return
     */
    @Nullable
    public StatusRequest.StatusModel.Bundle getActiveBundle() {
        // Same first-active rule as getActiveCallerId, applied to the parsed bundles.
        List<StatusRequest.StatusModel.Bundle> bundles = getBundles();

        if (bundles != null) {
            for (StatusRequest.StatusModel.Bundle bundle : bundles) {
                if (bundle.active) {
                    return bundle;
                }
            }
        }

        return null;
    }

    //-----------------------------------------------------//
    //                     ACTIONS                         //
    //-----------------------------------------------------//

    public void unLinkRoamerSIM(final BaseActivity activity) {
        // The activity is given to the base callback and read back as this.activity. Only the
        // local ICCID is cleared, so pairing (NO_ICCID) stays open.
        APICallback cb = new APICallback(activity, R.string.spinner_logging_out) {
            // Runs after the base success handling. It passes a clear_top flag to launchActivity
            // and then finishes the current activity so it leaves the back stack.
            @Override
            public void onSuccess(APIRequest request, APIResponse response) {
                super.onSuccess(request, response);
                Preferences.ICCID.set(null);

                Bundle bundle = new Bundle();
                bundle.putBoolean("clear_top", true);
                this.activity.launchActivity(SIMPairActivity.class, bundle);
                this.activity.finish();
            }
        };

        APIController.getInstance().makeRequest(Account.UNLINK_ROAMER_SIM, cb);
    }

    public void logOut(BaseActivity my_activity) {
        clearUserData(my_activity);

    }


    /**
     * Clear local preferences
     *
     * @param activity
     */
    public void clearUserData(@Nullable BaseActivity activity) {
        // Clears pairing, order and session credentials so isAuthorized returns false afterwards,
        // and resets the setup prompts to their first-run values. Id, balance, park and the cached
        // JSON lists are not touched.
        Preferences.SIM_ORDER_ID.set(null);
        Preferences.ROAMERSIM_PAIR_ICCID.set(null);
        Preferences.ICCID.set(null);

        // auth
        Preferences.AUTH_SUCCESS.set(false);
        Preferences.AUTH_TOKEN.set(null);
        Preferences.AUTH_SECRET.set(null);
        // preferences
        Preferences.SHOW_INTERNET_SETUP.set(true);
        Preferences.KEEP_YOUR_NUMBER_PROMPT.set(true);
        Preferences.TOP_UP_CREDIT_SUCCESS.set(false);
        Preferences.INTERNET_SETUP_OK.set(false);

        // send broadcast
        mApplication.sendUpdateBroadcast(UpdateReasons.LOGOUT);

        // stop push service
        mContext.startService(PushIntents.getIntent(mContext, PushIntents.Action.SHUT_DOWN));

        // Falls back to mActivity. If both are null, only the preference reset, the broadcast and
        // the push shutdown happen, with no navigation.
        if (activity == null) {
            activity = mActivity;
        }

        if (activity != null) {

            // clean stripe
            TopUpPreferences topUpPreferences = new TopUpPreferences(activity);
            // Top-up card data lives in a separate preferences store that is built from the
            // activity, so it is cleared only when an activity is available.
            topUpPreferences.STRIPE_CUSTOMER_ID.set(null);
            topUpPreferences.STRIPE_LAST_4_DIGITS.set(null);

            Bundle bundle = new Bundle();
            bundle.putBoolean("clear_top", true);
            activity.launchActivity(WelcomeActivity.class, bundle);
            activity.finish();
        }
    }

    /**
     * Setup crashlytics
     */
    public void setupCrashlytics() {
        // Copies identity from stored preferences into crash reports and analytics, setting each
        // value only when it is present. Any exception is swallowed, so a reporting failure cannot
        // abort the status update that calls this.
        try {
            String phone = Preferences.HOME_NUMBER.get();
            String email = Preferences.EMAIL.get();
            long uid = Preferences.ID.get();

            if (!TextUtils.isStringEmpty(phone)) {
                // The stored number is prefixed with a plus sign, e.g. 123456 is reported as
                // +123456.
                Crashlytics.setUserName("+" + phone);
            }

            if (!TextUtils.isStringEmpty(email)) {
                Crashlytics.setUserEmail(email);

                // Analytics calls are made only on API level 14 (ICE_CREAM_SANDWICH) and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Localytics.setCustomerEmail(email);
                }
            }

            // An id of -1 counts as unset and is not reported.
            if (uid != -1) {
                Crashlytics.setUserIdentifier(String.valueOf(uid));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Localytics.setCustomerId(String.valueOf(uid));
                }
            }
        } catch (Exception e) {
            // no worries
        }
    }

    /**
     * Generate WSSE authentication header
     *
     * @param timeOffsetInMilliseconds
     * @return
     */
    @Override
    public String generateWSSE(long timeOffsetInMilliseconds) {
        // created is the current time shifted by timeOffsetInMilliseconds. The nonce is SHA-512 of
        // 32 random bytes in Base64 followed by the unshifted local time. The digest is SHA-512 of
        // nonce, created and the stored secret, concatenated in that order. Any exception leaves
        // the result null, so callers must handle a missing header.
        String wsse = null;

        try {
            long wsseTimeInMilliseconds = Calendar.getInstance().getTimeInMillis();
            String created = DateTimeUtils.getW3CDate(timeOffsetInMilliseconds);
            byte[] nonceSeed = new byte[32];
            NONCE_RANDOM.nextBytes(nonceSeed);
            String nonce = Hash.sha512(Base64.encodeToString(nonceSeed, Base64.NO_WRAP) + wsseTimeInMilliseconds);
            String nonceB64 = Base64.encodeToString(nonce.getBytes(), Base64.NO_WRAP);

            String token = Preferences.AUTH_TOKEN.get();
            String authSecret = Preferences.AUTH_SECRET.get();
            String digest = Hash.sha512(nonce + created + authSecret);
            String digestB64 = Base64.encodeToString(digest.getBytes(), Base64.NO_WRAP);

            // The stored token serves as Username, and the nonce and digest are Base64 of their
            // hash strings, with fields in the order Username, PasswordDigest, Nonce, Created.
            wsse = "UsernameToken Username=\"" + token + "\", PasswordDigest=\"" + digestB64 + "\", Nonce=\"" + nonceB64 + "\", Created=\"" + created + "\"";
        } catch (Exception e) {
            // header stays null on failure
        }

        return wsse;
    }

    //---------------------------------------------------------//
    //                        PUSH                             //
    //---------------------------------------------------------//

    /**
     * Generates authentication object
     *
     * @return
     */
    @Override
    public PushAuthentication generateAuthentication() {
        // Sends the user id, a SHA-512 of the stored secret rather than the secret itself, the app
        // version code and the package name.
        return new PushAuthentication(
                String.valueOf(Preferences.ID.get()),
                Hash.sha512(Preferences.AUTH_SECRET.get()),
                String.valueOf(PackageUtils.getApplicationVersionCode(mContext)),
                mContext.getPackageName()
        );
    }

    /**
     * Get push server URL
     *
     * @return
     */
    @Override
    public String getPushURL() {
        // Returns whatever updateAppConfigModel last stored, including the literal "none".
        return mPushPreferences.SERVER_URL.get();
    }

    /**
     * Check if user has been authorized to send push notifications
     *
     * @return
     */
    @Override
    public boolean isAuthorized() {
        // All three must hold: the success flag plus a non-empty token and secret. clearUserData
        // resets all three, so this turns false after logout.
        return Preferences.AUTH_SUCCESS.get() && !TextUtils.isStringEmpty(Preferences.AUTH_TOKEN.get()) && !TextUtils.isStringEmpty(Preferences.AUTH_SECRET.get());
    }

    /**
     * Values stored in PARK_STATUS. INACTIVE is also written when the server sends no park.
     */
    public class ParkStatus {
        public static final int INACTIVE = 0;
        public static final int NUMBER_VALIDATED = 1;
        public static final int ACTIVE = 2;
    }
}
