/*
 * Holds the text, status code and error code of one HTTP exchange, where error code -1 means no
 * error. The text is parsed into org.json values on demand. Both parsers return a new empty value
 * when the text is empty or does not parse, printing the stack trace in the latter case, so
 * callers never receive null.
 */
package com.evvetia.library.api.callbacks;

import com.evvetia.library.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPResponse {
	/**
	 * Any value other than -1, including 0, makes hasError report true.
	 */
	int errorCode = -1;
	String responseText;
	int responseStatusCode;

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public int getResponseStatusCode() {
		return responseStatusCode;
	}

	public void setResponseStatusCode(int responseStatusCode) {
		this.responseStatusCode = responseStatusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public JSONArray getJSONArray() {
		if (!TextUtils.isStringEmpty(responseText)) {
			try {
				return new JSONArray(responseText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new JSONArray();
	}

	public JSONObject getJSONObject() {
		if (!TextUtils.isStringEmpty(responseText)) {
			try {
				return new JSONObject(responseText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}
}
