package com.evvetia.library.api;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.callbacks.HTTPResponse;
import com.evvetia.library.api.interfaces.Authenticator;
import com.evvetia.library.api.interfaces.HeaderProvider;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.library.api.utils.URLUtils;
import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.library.utils.ConnectionUtils;
import com.evvetia.library.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * API Requests handler
 * <p>
 * This class makes possible to make request for a list of API environments and a REST set of endpoints
 * </p>
 */
public class APIController {

    /**
     * Singleton instance of the APIController class
     */
    public static APIController instance;

    /**
     * Application Context
     */
    private Context mContext;

    /**
     * An ArrayMap of String objects containing the Stripe Keys for each environment.
     */
    private ArrayMap<String, String> mProductionStripeKeys = new ArrayMap<>();

    /**
     * Stripe key test
     */
    private String mStripeKeyTest = null;

    /**
     * An ArrayMap of all the environments added using the {@link #addEnvironment(String, String)} method
     */
    private ArrayMap<String, String> mAPIEnvironments = new ArrayMap<>();

    /**
     * A list of the active requests called by the {@link #makeRequest(APIRequest)} method
     * This is used to track if a request has been called at the same time and prevent duplicates
     */
    private List<APIRequest> mActiveRequests = new ArrayList<>();

    /**
     * {@link APICallback} global callback
     */
    private APICallback mGlobalCallback;

    /**
     * HTTPRequestController reference to make the request
     */
    private HTTPRequestController httpRequestController;

    /**
     * Connection Utils library reference to check for connection
     */
    ConnectionUtils mConnectionUtils;

    /**
     * Debug Preferences library reference to read out saved data for debugging reasons
     */
    DebugPreferences mDebugPreferences;

    /**
     * Private constructor
     *
     * @param context A {@link Context} instance
     */
    private APIController(Context context) {
        // Only the application context is kept, because this singleton lives for the whole process
        // and is reachable from every request thread.
        mContext = context.getApplicationContext();
        httpRequestController = HTTPRequestController.init(this.mContext);
        mConnectionUtils = new ConnectionUtils(context);
        mDebugPreferences = new DebugPreferences(context);
    }

    /**
     * Returns an instance of the APIController class
     *
     * @throws RuntimeException is not initiated before returning
     */
    public synchronized static APIController getInstance() {
        // Any use before init(context) fails here instead of returning null.
        if (instance == null) {
            throw new RuntimeException("APIController is not initialized! Did you forgot to call APIController.init(context) in the Application class?");
        }
        return instance;
    }

    /**
     * Initializes the {@link APIController} instance
     * <p>
     * <b>Note:</b> should be called only once on {@link Application#onCreate()}
     * </p>
     *
     * @param context A {@link Context} instance
     */
    public synchronized static APIController init(Context context) {
        // A second init throws rather than replacing the instance, so every caller of getInstance
        // shares one controller and one active-request list.
        if (instance != null) {
            throw new RuntimeException("APIController is already initialized!");
        }
        instance = new APIController(context);
        return instance;
    }

    /**
     * Adds an environment to the list of available environments
     * <p>
     * The first environment added through this method is the default environment
     * </p>
     * <p>
     * <b>Note:</b> The "Custom" name is reserved for the Custom Environment available in the debug screen
     * </p>
     *
     * @param name An environment name (Ex: Dev, Staging, Production)
     * @param URL  An URL of the environment (Ex: http://example.com/api_v1/)
     */
    public void addEnvironment(String name, String URL) {
        // "Custom" is rejected because getEnvironmentURL resolves that name from the debug
        // preference, so a map entry with that name could never be reached.
        if (name.equals("Custom")) {
            throw new RuntimeException("\"Custom\" is a reserved environment name! Please use other environment names!");
        }
        // Adding an existing name replaces its URL.
        mAPIEnvironments.put(name, URL);
    }

    /**
     * Returns the URL of the given environment, or of the first environment if none is found
     *
     * @param name An environment name (Ex: Dev, Staging, Production)
     * @return Returns the environment URL
     */
    @Nullable
    public String getEnvironmentURL(String name) {
        String environmentURL = null;

        // A null or empty name skips the lookup and goes straight to the fallback below.
        if (!TextUtils.isStringEmpty(name)) {
            if (name.equals("Custom")) {
                environmentURL = mDebugPreferences.API_ENVIRONMENT_CUSTOM.get();
            } else {
                environmentURL = mAPIEnvironments.get(name);
            }
        }

        // The fallback also covers an unknown name and "Custom" with no saved URL.
        if (TextUtils.isStringEmpty(environmentURL)) {
            environmentURL = mAPIEnvironments.valueAt(0);
        }

        return environmentURL;
    }

    /**
     * Returns an environment URL at a specific position from the map
     *
     * @param position Environment position on the list
     * @return Environment URL
     */
    @Nullable
    public String getEnvironmentURL(int position) {
        // The position must be within 0 to size - 1.
        return mAPIEnvironments.valueAt(position);
    }

    /**
     * Returns the ArrayMap instance containing the environments
     *
     * @return Environment names mapped to their URLs
     */
    public ArrayMap<String, String> getEnvironments() {
        // This is the live map, so changes made through it affect later lookups.
        return mAPIEnvironments;
    }

    /**
     * Sets the {@link HeaderProvider} listener that will be useed by the {@link HTTPRequestController} class for providing extra headers
     *
     * @param headerProvider {@link HeaderProvider} instance
     */
    public void setHeaderProvider(HeaderProvider headerProvider) {
        httpRequestController.setHeaderProvider(headerProvider);
    }

    /**
     * Sets the {@link Authenticator} listener that will be useed by the {@link HTTPRequestController} class for authenticating requests
     *
     * @param authenticator {@link Authenticator} instance
     */
    public void setAuthenticator(Authenticator authenticator) {
        httpRequestController.setAuthenticator(authenticator);
    }

    /**
     * Return flag if if need to use sandbox for current environment.
     *
     * @return true if no production Stripe key is set for the current environment
     */
    public boolean useSandboxForCurrentEnvironment() {
        // Sandbox is used whenever the current environment has no production key or an empty one.
        // For example, with a key added only for "Production", the current environment "Staging"
        // returns true.
        String productionStripeKey = mProductionStripeKeys.get(mDebugPreferences.API_ENVIRONMENT.get());

        return TextUtils.isStringEmpty(productionStripeKey);
    }

    /**
     * Return Stripe key for current environment
     *
     * @return String
     */
    public String getStripeKeyForCurrentEnvironment() {
        String stripeKey = mProductionStripeKeys.get(mDebugPreferences.API_ENVIRONMENT.get());
        // Falls back to the test key, so this returns null when neither key has been set.
        if (TextUtils.isStringEmpty(stripeKey)) {
            stripeKey = mStripeKeyTest;
        }
        return stripeKey;
    }

    /**
     * Set stripe key for environment
     *
     * @param environment environment
     * @param stripeKey   stripe key
     */
    public void addStripeKeyForEnvironment(String environment, String stripeKey) {
        // One key per environment; a second call for the same environment replaces the first.
        this.mProductionStripeKeys.put(environment, stripeKey);
    }

    /**
     * Set stripe key test
     *
     * @param stripeKey stripe key
     */
    public void setStripeKeyTest(String stripeKey) {
        mStripeKeyTest = stripeKey;
    }

    /**
     * Returns stripe key test
     *
     * @return Stripe test key
     */
    public String getStripeKeyTest() {
        return mStripeKeyTest;
    }

    /**
     * Globally sets an {@link APICallback} listener to be called on every request
     * <p>
     * <b>Note: </b> Global callback and local callback can be called during the same time
     * </p>
     *
     * @param callback {@link APICallback} instance
     */
    public void setGlobalCallback(APICallback callback) {
        mGlobalCallback = callback;
    }

    /**
     * Makes an API {@link APIRequest} without any parameters or any callbacks
     *
     * <p>
     * You can track your request by using the following callbacks,
     * {@link APICallback#onStart(APIRequest)}, called before request is created
     * {@link APICallback#onSuccess(APIRequest, APIResponse)}, called with a parsed {@link APIResponse} using a model class provided by {@link APICallback#getResponseModelClass() }
     * {@link APICallback#onCancel(APIRequest)} called when the request is cancelled by pressing back on a supported {@link APIRequest}
     * {@link APICallback#onFail(APIRequest, int)} called with an error code when the request has error.
     * {@link APICallback#onEnd(APIRequest)} called when the request ends with one of the following results,
     * {@link APICallback#onSuccess(APIRequest, APIResponse)}, {@link APICallback#onFail(APIRequest, int)}, {@link APICallback#onCancel(APIRequest)}
     * </p>
     *
     * @param request {@link APIRequest} instance
     */
    public void makeRequest(APIRequest request) {
        // The cast picks the APIObject overload, since a bare null would match both the APIObject
        // and the JSONObject overloads.
        makeRequest(request, (APIObject) null);
    }

    /**
     * Makes an API {@link APIRequest} with {@link APIObject} parameters
     *
     * @param request {@link APIRequest} instance
     * @param object  A supported {@link APIObject}
     * @see #makeRequest(APIRequest)
     */
    public void makeRequest(APIRequest request, APIObject object) {
        makeRequest(request, object, null);
    }

    /**
     * Makes an API {@link APIRequest} with a {@link JSONObject} parameters
     *
     * @param request {@link APIRequest} instance
     * @param object  A supported {@link JSONObject}
     * @see #makeRequest(APIRequest)
     */
    public void makeRequest(APIRequest request, JSONObject object) {
        makeRequest(request, object, null);
    }

    /**
     * Makes an API {@link APIRequest} without any parameters but with an {@link APICallback} attached
     *
     * @param request  {@link APIRequest} instance
     * @param callback {@link APICallback} instance
     * @see #makeRequest(APIRequest)
     */
    public void makeRequest(APIRequest request, APICallback callback) {
        makeRequest(request, (APIObject) null, callback);
    }

    /**
     * Makes an API {@link APIRequest} with an {@link APIObject} as parameters and a callback attached
     *
     * @param request  {@link APIRequest} instance
     * @param object   A supported {@link APIObject}
     * @param callback {@link APICallback} instance
     * @see #makeRequest(APIRequest, APIObject)
     * @see #makeRequest(APIRequest)
     */
    public void makeRequest(APIRequest request, APIObject object, APICallback callback) {
        // Both object forms end up as a URL-encoded parameter string before the request is made.
        makeRequest(request, URLUtils.getURLEncodedString(object), callback);
    }

    /**
     * Makes an API {@link APIRequest} with a {@link JSONObject} as parameters and a callback attached
     *
     * @param request  {@link APIRequest} instance
     * @param object   A supported {@link JSONObject}
     * @param callback {@link APICallback} instance
     * @see #makeRequest(APIRequest, JSONObject)
     * @see #makeRequest(APIRequest)
     */
    public void makeRequest(APIRequest request, JSONObject object, APICallback callback) {
        makeRequest(request, URLUtils.getURLEncodedString(object), callback);
    }

    /**
     * Makes an API {@link APIRequest} with a {@link String} of parameters
     *
     * @param request  {@link APIRequest} instance
     * @param params   A {@link String} of parameters
     * @param callback {@link APICallback} instance
     * @see #makeRequest(APIRequest)
     * @see #makeRequest(APIRequest, APIObject, APICallback)
     * @see #makeRequest(APIRequest, JSONObject, APICallback)
     */
    public synchronized void makeRequest(final APIRequest request, final String params, final APICallback callback) {

        // Throws on the caller's thread before any thread starts, which also guarantees the index
        // 0 fallback in getEnvironmentURL exists.
        if (mAPIEnvironments.size() <= 0) {
            throw new RuntimeException("No API environments provided! Please add at least one environment using the addEnvironment method!");
        }

        // A request already in the list is dropped silently with no callbacks. Because the method
        // is synchronized, the check and the add cannot interleave with another makeRequest call.
        if (mActiveRequests.contains(request)) {
            return;
        }
        mActiveRequests.add(request);

        // Everything below, including every callback, runs on this new thread, not on the caller's
        // thread.
        new Thread(new Runnable() {
            // This state belongs to this single request and is shared by its key listener, its
            // retry listener and the finally block.
            int cancelPressCounter = 0;
            volatile boolean wasCanceled = false;
            Toast cancelToast;
            Snackbar cancelSnackBar;

            @Override
            public void run() {
                try {
                    if (!mConnectionUtils.hasConnection()) {
                        // no connection detected, fail with a client error code and call the callbacks
                        if (callback != null) {
                            // 499 is reported when there is no connection. In this path onStart is
                            // never called, only onFail followed by onEnd, and the finally block
                            // still frees the request.
                            callback.onFail(request, 499);
                            callback.onEnd(request);
                        }

                        if (mGlobalCallback != null) {
                            mGlobalCallback.onFail(request, 499);
                            mGlobalCallback.onEnd(request);
                        }

                        return;
                    }

                    if (callback != null) {
                        // if the request can be canceled add the listener that cancels it on a second back press
                        if (request.isCancelable() && callback.activity != null) {
                            callback.keyListener = new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Only ACTION_UP is counted, so one press is counted once
                                    // rather than once for down and once for up. Every key event
                                    // is consumed, not just Back.
                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                        // The first press only shows a warning; the second press
                                        // cancels the request.
                                        if (cancelPressCounter <= 0) {
                                            cancelPressCounter++;
                                            callback.activity.showErrorMessage("Press \"Back\" again to cancel the request.");

                                        } else {
                                            cancelPressCounter = 0;
                                            // Stops the success and fail callbacks, the local
                                            // onEnd and the removal in the finally block, because
                                            // cancelRequest removes the request and calls onEnd.
                                            // It is set first, so the worker can't report a
                                            // result after onCancel.
                                            wasCanceled = true;
                                            APIController.this.cancelRequest(request, callback);
                                        }
                                    }
                                    return true;
                                }
                            };

                            request.setRetryListener(new APIRequest.RetryListener() {
                                @Override
                                public void onRetry(final APIRequest request) {
                                    // When the retry count reaches REQUEST_CANCEL_THRESHOLD (2),
                                    // the counter is already 1, so the very next Back press
                                    // cancels without the warning step.
                                    if (request.getRetryCount() == APIConfig.REQUEST_CANCEL_THRESHOLD) {
                                        cancelPressCounter++;

                                        callback.activity.showErrorMessage("Looks like the request is taking too long. Press \"Back\" to cancel...");
                                    }
                                }
                            });
                        }

                        callback.onStart(request);
                    }

                    if (mGlobalCallback != null) {
                        mGlobalCallback.onStart(request);
                    }

                    // The environment name is read again for each request, so a switch made in the
                    // debug screen applies to the next request.
                    String environmentName = new DebugPreferences(mContext).API_ENVIRONMENT.get();

                    // baseURL must be set before prepare runs.
                    request.baseURL = getEnvironmentURL(environmentName);

                    request.prepare();

                    // do the request
                    HTTPResponse httpResponse = httpRequestController.doRequest(request, params);

                    /**
                     * If request is not canceled call the success or fail callbacks
                     */
                    if (!wasCanceled) {
                        if (!httpResponse.hasError()) {
                            // if there was no error we try to create an APIResponse with the HTTPResponse.responseText
                            APIResponse response = new APIResponse();
                            response.setResponseText(httpResponse.getResponseText());

                            // if we have callback we call the onSuccess method with the response instance
                            if (callback != null) {
                                // only if the callback provides a class of the model we try to create the model object and pass it to the response object
                                Class<?> responseModelClass = callback.getResponseModelClass();
                                if (responseModelClass != null) {
                                    // A model is parsed only when a local callback supplies a
                                    // class. The global callback receives the same response
                                    // object, with or without that model.
                                    Object model = ParseUtils.getModelFromJSON(httpResponse.getResponseText(), responseModelClass);
                                    response.setModel(model);
                                }

                                callback.onSuccess(request, response);
                            }

                            if (mGlobalCallback != null) {
                                mGlobalCallback.onSuccess(request, response);
                            }
                        } else {
                            // if we have an error we just report it with the error code
                            if (callback != null) {
                                callback.onFail(request, httpResponse.getErrorCode());
                            }

                            if (mGlobalCallback != null) {
                                mGlobalCallback.onFail(request, httpResponse.getErrorCode());
                            }
                        }
                    }

                    // when the request is done we call the onEnd method of the callbacks
                    if (callback != null && !wasCanceled) {
                        // onEnd always comes after onSuccess or onFail for the local callback, and
                        // before the global callback's onEnd. A cancelled request already had it.
                        callback.onEnd(request);
                    }

                    if (mGlobalCallback != null) {
                        mGlobalCallback.onEnd(request);
                    }
                } finally {
                    // A cancelled request is skipped here because cancelRequest removes it from
                    // the list. The lock is the one makeRequest and isRequestActive hold.
                    if (!wasCanceled) {
                        synchronized (APIController.this) {
                            mActiveRequests.remove(request);
                        }
                    }

                    if (cancelSnackBar != null && cancelSnackBar.isShown()) {
                        cancelSnackBar.dismiss();
                    }
                }

            }
        }).start();
    }

    /**
     * Returns true if an {@link APIRequest} is currently running
     *
     * @param request {@link APIRequest} instance
     * @return Boolean value
     */
    public synchronized boolean isRequestActive(APIRequest request) {
        // Synchronized with makeRequest, so this never reads the list while a check-and-add is in
        // progress.
        return mActiveRequests.contains(request);
    }

    /**
     * Cancels an {@link APIRequest} and calls the {@link APICallback#onCancel(APIRequest)} to notify cancelation of a request
     *
     * @param request  {@link APIRequest} instance
     * @param callback {@link APICallback} instance
     */
    private void cancelRequest(APIRequest request, APICallback callback) {
        // Without a callback nothing happens: the request is neither cancelled nor removed from
        // the active list.
        if (callback != null) {
            // The request is cancelled before onCancel, so the callback already sees it in the
            // cancelled state.
            request.cancel();
            callback.onCancel(request);
            callback.onEnd(request);

            synchronized (this) {
                mActiveRequests.remove(request);
            }
        }
    }

}
