/*
 * Turns numeric or string error codes into messages from string resources named error_<code>,
 * reads error codes out of JSON text, and shows messages as long toasts on an activity's UI
 * thread. showError chains these steps, code to message to toast, and skips them for a null or
 * finishing activity.
 */
package com.evvetia.library.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.evvetia.library.R;

import org.json.JSONObject;

public class ErrorUtils {
	
	public static String getErrorString(Context c, int errorCode) {
		return getErrorString(c, Integer.toString(errorCode));
	}
	
	public static String getErrorString(Context c, String errorCode) {
		final String errorStringDefault = c.getString(R.string.error_0);
		
		String error = errorStringDefault;
		
		try {
			// getIdentifier returns 0 for an unknown name and getString then throws, which leaves
			// the error_0 default in place.
			error = c.getString(c.getResources().getIdentifier("error_" + errorCode, "string", c.getPackageName()));
		} catch (Exception ex) {}
		
		if (TextUtils.isStringEmpty(error)) {
			try {
				error = c.getString(c.getResources().getIdentifier("error_" + errorCode + "_description", "string", c.getPackageName()));
			} catch (Exception ex) {}
		}
		
		if (TextUtils.isStringEmpty(error))
			error = errorStringDefault;
		
		// When the lookup ends on the generic text and the code is not "0", error_0_formatted is
		// filled with the code, e.g. "42".
		if (!TextUtils.isStringEmpty(error) && error.equals(errorStringDefault) && !"0".equals(errorCode))
			error = c.getString(R.string.error_0_formatted, errorCode);
		
		return error;
	}

	public static int getErrorCodeFromJSON(String content) {
		return getErrorCodeFromJSON(content, -1);
	}
	
	public static int getErrorCodeFromJSON(String content, int defaultCode) {
		int errorCode = defaultCode;
		
		try {
			// Invalid JSON or a non-integer field leaves defaultCode; "error" is checked before
			// "errorCode".
			JSONObject json = new JSONObject(content);
			if (json.has("error"))
				errorCode = json.getInt("error");
			else if (json.has("errorCode"))
				errorCode = json.getInt("errorCode");
		} catch (Exception e) {
		}
		
		return errorCode;
	}
	
	public static void showError(int errorCode, Activity activity) {
		showError(Integer.toString(errorCode), activity);
	}
	
	public static void showError(final String errorCode, final Activity activity) {
		if ((activity != null) && (!activity.isFinishing())) {
			Context context = activity.getApplicationContext();
			String errorMessage = getErrorString(context, errorCode);
			showErrorMessage(errorMessage, activity);
		}
	}
	
	public static void showErrorMessage(final String message, final Activity activity) {
		if ((activity != null) && (!activity.isFinishing())) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
}
