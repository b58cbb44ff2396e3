/*
 * Describes one API call: its URL parts, HTTP method, whether it needs an authorization header and
 * whether it may be canceled, plus per-run state. prepare() is meant to run before each send. It
 * gives a fresh random UID and resets the method, the cancel flag, the repeat and retry counters
 * and the time-sync flag. The cancelable setting and the retry listener survive it.
 */
package com.evvetia.library.api.models;

import com.evvetia.library.utils.TextUtils;

import java.io.Serializable;
import java.util.UUID;

/**
 * Model for API request
 */

@SuppressWarnings("WeakerAccess")
public class APIRequest implements Serializable {

	public static final int UID_LENGTH = 16;
	/**
	 * Number of leading UID characters returned by getUIDShort.
	 */
	public static final int UID_LENGTH_SHORT = 6;

	public enum Method {GET, POST, PUT, DELETE}

	// url
	public String baseURL;
	public String baseURLCustom;
	public String methodURL;

	// method
	public Method method = Method.GET;
	/**
	 * Method given at construction; prepare() copies it back into method, so a direct change to
	 * the public field lasts only until the next prepare().
	 */
	private Method originalMethod = Method.GET;

	// authorization header
	public boolean needAuthorization = false;

	// internal
	private String UID;
	private boolean cancelable = false;
	private boolean canceled = false;

	private int repeatCount;
	private int retryCount;

	private RetryListener mRetryListener;

	private boolean timeWasSynced = false;

	public interface RetryListener {
		void onRetry(APIRequest request);
	}

	public APIRequest(String url) {

		methodURL = url;
	}

	public APIRequest(String url, Method requestMethod) {
		this(url);

		method = requestMethod;
		originalMethod = requestMethod;
	}

	public APIRequest(String url, boolean authorizationHeader) {
		this(url);

		needAuthorization = authorizationHeader;
	}

	public APIRequest(String url, Method requestMethod, boolean authorizationHeader) {
		this(url, requestMethod);

		needAuthorization = authorizationHeader;
	}

	public APIRequest(String url, Method requestMethod, boolean authorizationHeader, boolean requestCancelable) {
		this(url, requestMethod, authorizationHeader);

		cancelable = requestCancelable;
	}

	public APIRequest(String base, String url) {
		this(url);

		baseURLCustom = base;
	}

	public APIRequest(String base, String url, Method requestMethod) {
		this(url, requestMethod);

		baseURLCustom = base;
	}

	public APIRequest(String base, String url, boolean authorizationHeader) {
		this(url, authorizationHeader);

		baseURLCustom = base;
	}

	public APIRequest(String base, String url, Method requestMethod, boolean authorizationHeader) {
		this(url, requestMethod, authorizationHeader);

		baseURLCustom = base;
	}

	public APIRequest(String base, String url, Method requestMethod, boolean authorizationHeader, boolean requestCancelable) {
		this(url, requestMethod, authorizationHeader, requestCancelable);

		baseURLCustom = base;
	}

	public String getFullURL() {
		// A non-empty custom base wins over baseURL; e.g. baseURLCustom "b/" and methodURL "x"
		// give "b/x". With neither base set, concatenation yields "null" followed by the path.
		return TextUtils.isStringEmpty(baseURLCustom) ? baseURL + methodURL : baseURLCustom + methodURL;
	}

	public String getUID() {
		return UID;
	}

	public String getUIDShort() {
		// UID stays null until prepare() runs, so calling this earlier throws
		// NullPointerException. After that, a UUID string has 36 characters, so 6 is always in
		// range.
		return UID.substring(0, UID_LENGTH_SHORT);
	}

	public void prepare() {
		UID = UUID.randomUUID().toString();
		canceled = false;
		method = originalMethod;

		resetRepeatCount();
		resetRetryCount();

		setTimeWasSynced(false);
	}

	// cancel

	public void setCancelable(boolean requestCancelable) {
		cancelable = requestCancelable;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void cancel() {
		// Set regardless of isCancelable(); only prepare() clears it.
		canceled = true;
	}

	public boolean wasCanceled() {
		return canceled;
	}

	// repeat count

	public int getRepeatCount() {
		return repeatCount;
	}

	public void incrementRepeatCount() {
		// Repeat and retry counts are separate counters with no upper bound here; both go back to
		// zero in prepare().
		++repeatCount;
	}

	public void resetRepeatCount() {
		repeatCount = 0;
	}

	// retry count

	public int getRetryCount() {
		return retryCount;
	}

	public void incrementRetryCount() {
		++retryCount;
	}

	public void resetRetryCount() {
		retryCount = 0;
	}

	public boolean wasTimeSynced() {
		return timeWasSynced;
	}

	public void setTimeWasSynced(boolean wasSynced) {
		timeWasSynced = wasSynced;
	}

	public RetryListener getRetryListener() {
		return mRetryListener;
	}

	public void setRetryListener(RetryListener listener) {
		mRetryListener = listener;
	}

}
