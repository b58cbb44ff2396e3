/*
 * Sends one APIRequest per doRequest call over HttpURLConnection and turns the reply into an
 * HTTPResponse. It calls itself again to retry after socket timeouts, to poll after a 202
 * Accepted, and to resend once after re-syncing the clock when the reply's JSON error code is 100
 * or 101. init must run once before getInstance. Headers come from the optional HeaderProvider
 * and, for requests needing authorization, a WSSE header built from the server time offset that
 * saveTimeOffset stores. The request's cancel flag is checked between steps, and each step is
 * logged to Logcat and, when the API_LOG debug preference is on, to the log database.
 */
package com.evvetia.library.api;

import android.content.Context;
import android.util.Log;

import com.evvetia.library.api.callbacks.HTTPResponse;
import com.evvetia.library.api.interfaces.Authenticator;
import com.evvetia.library.api.interfaces.HeaderProvider;
import com.evvetia.library.api.interfaces.WSSEAuthenticator;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.library.api.utils.URLUtils;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.utils.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class HTTPRequestController {
    /**
     * Name of the SharedPreferences file behind APIPreferences, where SERVER_TIME_OFFSET is kept.
     */
    public static final String PREFERENCE_NAME = "http_controller";

    private static final String TAG = "HTTPRequest";

    public static HTTPRequestController instance;

    private Context mContext;
    APIPreferences Preferences;
    DebugPreferences mDebugPreferences;
    LogDatabaseModule mLogDatabase;

    HeaderProvider headerProvider;
    Authenticator authenticator;

    /**
     * Keeps the application context, so a short-lived context such as an activity is not held by
     * the singleton.
     */
    private HTTPRequestController(Context context) {
        mContext = context.getApplicationContext();

        Preferences = new APIPreferences(new SharedPreferenceHelper(mContext, PREFERENCE_NAME));
        mDebugPreferences = new DebugPreferences(mContext);
        mLogDatabase = MainDatabase.getModule(LogDatabaseModule.class);
    }

    /**
     * Throws instead of creating lazily, because building the controller needs a Context that only
     * init receives.
     */
    public synchronized static HTTPRequestController getInstance() {
        if (instance == null)
            throw new RuntimeException("HTTPRequestController is not initialized! Did you forgot to call HTTPRequestController.init(context)?");

        return instance;
    }

    /**
     * A second call throws, so the singleton's preferences and log module are built once.
     */
    public synchronized static HTTPRequestController init(Context context) {
        if (instance != null)
            throw new RuntimeException("HTTPRequestController is already initialized!");

        instance = new HTTPRequestController(context);
        return instance;
    }

    protected void setHeaderProvider(HeaderProvider headerProvider) {
        this.headerProvider = headerProvider;
    }

    protected void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Returns whether the header was added; a value that isStringEmpty reports as empty is
     * skipped, so no blank header is sent.
     */
    private boolean addHeader(HttpURLConnection con, String key, String value) {
        boolean result = false;
        if (!TextUtils.isStringEmpty(value, false)) {
            con.addRequestProperty(key, value);
            result = true;
        }

        return result;
    }

    /**
     * Without a HeaderProvider no custom headers are sent; each provider entry passes through
     * addHeader, so empty values are dropped.
     */
    private void addHeaders(HttpURLConnection con) {
        if (headerProvider != null) {
            for (Map.Entry<String, String> entry : headerProvider.getHeaders().entrySet())
                addHeader(con, entry.getKey(), entry.getValue());
        }
    }

    /**
     * A key with several values produces one log entry per value.
     */
    private void printHeaders(Map<String, List<String>> headers, APIRequest api) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();

            List<String> values = entry.getValue();
            for (int i = 0, length = values.size(); i < length; i++) {
                // authentication token is not written to the logs
                String value = "X-WSSE".equalsIgnoreCase(key) ? "***" : values.get(i);
                logInfo(api, key, value);
            }
        }
    }

    /**
     * Only an authorized WSSEAuthenticator adds a header; any other Authenticator leaves the
     * request unsigned and the method returns false. The stored server offset is passed in, so the
     * signature uses the time last set by saveTimeOffset.
     */
    private boolean authorizeRequest(HttpURLConnection con) {
        boolean result = false;
        if (authenticator != null && authenticator.isAuthorized()) {
            if (authenticator instanceof WSSEAuthenticator) {
                WSSEAuthenticator wsse = (WSSEAuthenticator) authenticator;
                result = addHeader(con, "X-WSSE", wsse.generateWSSE(Preferences.SERVER_TIME_OFFSET.get()));
            }
        }

        return result;
    }

    public HTTPResponse doRequest(APIRequest api) {
        return doRequest(api, null);
    }

    /**
     * Returns null when the request is found canceled, error code 408 once repeats exceed the
     * maximum or timeout retries run out, and error code 0 for any other exception. Recursive
     * calls reuse the same api object, whose repeat, retry and time-sync state carries across
     * attempts.
     */
    @SuppressWarnings({"InfiniteRecursion", "ConstantConditions"})
    public HTTPResponse doRequest(APIRequest api, String parameters) {
        if (wasRequestCanceled(api)) {
            return null;
        }

        // The retry listener is notified on every entry, the first attempt included.
        if (api.getRetryListener() != null)
            api.getRetryListener().onRetry(api);

        HTTPResponse result = new HTTPResponse();

        // The repeat count rises only when polling after a 202. Each repeat waits
        // REQUEST_REPEAT_DELAY first, and past the maximum the call returns 408 without contacting
        // the server.
        if (api.getRepeatCount() > 0) {
            if (api.getRepeatCount() > APIConfig.REQUEST_REPEAT_MAX_COUNT) {
                result.setErrorCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                return result;
            }

            try {
                // An interrupt just ends the wait early and the request goes ahead.
                Thread.sleep(APIConfig.REQUEST_REPEAT_DELAY);
            } catch (InterruptedException ignored) {
            }
        }

        String url = api.getFullURL();
        HttpURLConnection con = null;

        int retries = api.getRetryCount();
        // base timeout grows by 2 seconds with every retry
        int timeout = APIConfig.REQUEST_TIMEOUT + (retries * APIConfig.REQUEST_TIMEOUT_RETRY_INCREMENT);

        try {
            // Recursive attempts log "re-start" so they can be told apart from the first attempt.
            if (api.getRepeatCount() > 0 || api.getRetryCount() > 0)
                logAssert(api, "Request re-start", "" + Calendar.getInstance().getTimeInMillis());
            else
                logAssert(api, "Request start", "" + Calendar.getInstance().getTimeInMillis());

            logInfo(api, "Timeout value", timeout + "");
            logInfo(api, "URL", url);

            if (!TextUtils.isStringEmpty(parameters))
                logInfo(api, "Parameters", parameters);

            // GET puts the parameters in the query string and POST writes them as the body; any
            // other method sends them nowhere.
            if (api.method == APIRequest.Method.GET) {
                if (!TextUtils.isStringEmpty(parameters))
                    url += '?' + parameters;
                logInfo(api, "Final URL", url);
                logInfo(api, "Method", "GET");
            }

            if (wasRequestCanceled(api)) {
                return null;
            }

            URL requestURL = new URL(url);
            con = (HttpURLConnection) requestURL.openConnection();

            if (wasRequestCanceled(api)) {
                return null;
            }

            // addRequestProperty appends rather than replaces, so X-Request-Id is added even if
            // the provider supplied a header with the same name.
            addHeaders(con);
            addHeader(con, "X-Request-Id", api.getUID());

            // The first attempt carries no X-Retry header; later ones send the current retry
            // number.
            if (api.getRetryCount() > 0) {
                addHeader(con, "X-Retry", String.valueOf(api.getRetryCount()));
            }

            if (api.needAuthorization)
                authorizeRequest(con);

            // With caching off, repeated polling GETs with the same URL are not answered from a
            // cache.
            con.setUseCaches(false);
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            if (wasRequestCanceled(api))
                return null;

            if (api.method == APIRequest.Method.POST) {
                logInfo(api, "Method", "POST");
                con.setRequestMethod("POST");
                if (!TextUtils.isStringEmpty(parameters)) {
                    // The length is counted in UTF-8 bytes, because fixed-length streaming must
                    // match exactly what the writer emits; "a=é" is 3 characters but 4 bytes, and
                    // a mismatch makes the write fail.
                    int contentLength = parameters.getBytes("UTF-8").length;
                    con.setRequestProperty("Content-Length", Integer.toString(contentLength));
                    // Headers are printed before the output stream is opened, because request
                    // properties can no longer be read once the connection is connected.
                    printHeaders(con.getRequestProperties(), api);

                    con.setDoOutput(true);
                    con.setFixedLengthStreamingMode(contentLength);
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(parameters);

                    writer.flush();
                    writer.close();
                    os.close();
                } else {
                    printHeaders(con.getRequestProperties(), api);
                }
            } else {
                printHeaders(con.getRequestProperties(), api);
            }

            if (wasRequestCanceled(api)) {
                return null;
            }

            // Reading the body performs the actual exchange, so a SocketTimeoutException from
            // connecting or reading reaches the retry branch below.
            result.setResponseText(getResponseText(con));

            if (wasRequestCanceled(api)) {
                return null;
            }

            result.setResponseStatusCode(con.getResponseCode());

            if (wasRequestCanceled(api))
                return null;

            // An empty body takes the HTTP status as its error code; otherwise the code comes from
            // the JSON, and -1 is treated further down as no code found.
            if (TextUtils.isStringEmpty(result.getResponseText())) {
                result.setErrorCode(result.getResponseStatusCode());
            } else {
                result.setErrorCode(ErrorUtils.getErrorCodeFromJSON(result.getResponseText()));
            }

            logInfo(api, "Response status", result.getResponseStatusCode() + "");
            logInfo(api, "Response text", result.getResponseText());

            // Only one clock re-sync and resend is done per request; once wasTimeSynced is set,
            // another 100 or 101 reply is returned as it is.
            if (result.getErrorCode() == 100 || result.getErrorCode() == 101) {
                // forcing to re-sync device time with server time
                logAssert(api, "Server Date", con.getHeaderField("Date"));

                if (!api.wasTimeSynced()) {
                    saveTimeOffset(con.getHeaderField("Date"), api);
                    api.setTimeWasSynced(true);

                    result = doRequest(api, parameters);
                }
            } else if (result.getResponseStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                if (api.method == APIRequest.Method.POST) {
                    Response202 response = ParseUtils.getModelFromJSON(result.getResponseText(), Response202.class);
                    if (response != null && !TextUtils.isStringEmpty(response.request_key)) {
                        api.method = APIRequest.Method.GET;
                        APIObject params = new APIObject(1);
                        params.put("request_key", response.request_key);
                        parameters = URLUtils.getURLEncodedString(params);
                    }
                }

                api.incrementRepeatCount();
                api.resetRetryCount();

                result = doRequest(api, parameters);
            } else {
                // A non-200 reply with no JSON code ends with its status code, e.g. a 500 whose
                // body yields -1 becomes error 500; a 200 keeps -1.
                if (result.getResponseStatusCode() != HttpURLConnection.HTTP_OK && result.getErrorCode() == -1) {
                    result.setErrorCode(result.getResponseStatusCode());
                }
            }
        } catch (SocketTimeoutException e) {
            logInfo(api, "EXCEPTION", "TIMEOUT");
            // Each retry increments the shared retry count, which lengthens the next timeout;
            // after REQUEST_RETRY_COUNT retries the result is 408.
            if (api.getRetryCount() < APIConfig.REQUEST_RETRY_COUNT) {
                api.incrementRetryCount();

                result = doRequest(api, parameters);
            } else {
                result.setErrorCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
            }
        } catch (Exception e) {
            e.printStackTrace();

            logInfo(api, "EXCEPTION", "UNKNOWN");

            // Error code 0 marks any other failure, such as a malformed URL or an I/O error.
            result.setErrorCode(0);
        } finally {
            // This runs on every path, the early null returns for cancellation included.
            if (con != null) {
                con.disconnect();
            }

            // Retry and repeat counters are shared with recursive calls, so after any retry or
            // repeat no call logs "Request end"; only calls made while both counters are zero log
            // it.
            if (!api.wasCanceled() && api.getRepeatCount() == 0 && api.getRetryCount() == 0)
                logAssert(api, "Request end", Calendar.getInstance().getTimeInMillis() + "");
        }

        return result;
    }

    private boolean wasRequestCanceled(APIRequest api) {
        if (api.wasCanceled()) {
            logAssert(api, "Request cancelled", Calendar.getInstance().getTimeInMillis() + "");
            return true;
        }

        return false;
    }

    /**
     * Example: with server time 1000 s and device time 990 s, offset = 1000 − (990 + 40) = −30 s,
     * stored as −30000 ms. A missing or unparseable Date header is ignored and the previous offset
     * stays.
     */
    private void saveTimeOffset(String serverDateString, APIRequest api) {
        try {
            // US locale so English day and month names in the HTTP Date header parse whatever the
            // device language.
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            Date serverDate = df.parse(serverDateString);
            Calendar deviceTime = Calendar.getInstance();
            long serverTimestamp = serverDate.getTime() / 1000L;
            long deviceTimestamp = deviceTime.getTimeInMillis() / 1000L;
            long bufferTime = 40L;
            long offset = serverTimestamp - (deviceTimestamp + bufferTime);

            logInfo(api, "Server time", "" + serverTimestamp);
            logInfo(api, "Device time", "" + deviceTimestamp);
            logInfo(api, "New offset", offset + "\n\n");

            Preferences.SERVER_TIME_OFFSET.set(offset * 1000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Codes of 400 and above are read from the error stream, since getInputStream throws for them.
     * The body is decoded as UTF-8 one character at a time.
     */
    private String getResponseText(HttpURLConnection con) throws Exception {
        InputStream inputStream;
        StringBuffer response = new StringBuffer();
        Reader in;

        if (con.getResponseCode() >= 400)
            inputStream = con.getErrorStream();
        else
            inputStream = con.getInputStream();

        // An error reply without a body has no error stream: its text is empty.
        if (inputStream == null)
            return "";

        in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        int read;
        while ((read = in.read()) != -1) {
            response.append((char)read);
        }

        return response.toString();
    }

    private void logAssert(APIRequest api, String key, String value) {
        log(Log.ASSERT, api, key, value);
    }

    private void logInfo(APIRequest api, String key, String value) {
        log(Log.INFO, api, key, value);
    }

    /**
     * The tag joins TAG, the method URL and the short UID so lines from concurrent requests can be
     * told apart.
     */
    private void log(int level, APIRequest api, String key, String value) {
        String url = api.methodURL;
        String uid = api.getUIDShort();
        Log.println(level, TAG + " " + url + " " + uid, key + ": " + value);

        if (mDebugPreferences.API_LOG.get()) {
            mLogDatabase.addLog(url, uid, key, value);
        }
    }

    /**
     * Model of a 202 reply body; only request_key is read.
     */
    public class Response202 {
        public String request_key;
    }
}
