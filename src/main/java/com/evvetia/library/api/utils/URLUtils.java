/*
 * Flattens a JSONObject or APIObject tree into a form-urlencoded string. Each public entry starts
 * a recursion with an empty key prefix. Nested objects extend the name as parent[child],
 * containers inside arrays as parent[i], and plain values in arrays as parent[] with the index
 * dropped. The boolean first is passed through every call so that "&" goes before each pair except
 * the very first one in the whole result.
 */
package com.evvetia.library.api.utils;

import com.evvetia.library.api.models.data.APIArray;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.utils.TextUtils;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URL Utils for url parameters generation
 */

@SuppressWarnings("WeakerAccess")
public class URLUtils {
	/**
	 * The whole loop sits in one try, so an exception ends it early and the pairs built so far are
	 * still returned.
	 */
	private static String getURLEncodedString(JSONArray jsonArray, String key, int level, boolean first) {
		StringBuilder urlBuilder = new StringBuilder();
		if (jsonArray != null) {
			try {
				int arraySize = jsonArray.length();
				for (int i = 0; i < arraySize; i++) {
					Object value = jsonArray.get(i);
					// apply object or array
					if (value instanceof JSONObject) {
						String objectName = key + "[" + i + "]";
						String encodedPart = getURLEncodedString((JSONObject) value, objectName, level + 1, first);
						if (!TextUtils.isStringEmpty(encodedPart)) {
							urlBuilder.append(encodedPart);
							// first is cleared only when the nested call wrote something, so after
							// an empty nested container the next pair still gets no leading "&".
							first = false;
						}
					} else if (value instanceof JSONArray) {
						String arrayName = key + "[" + i + "]";
						String encodedPart = getURLEncodedString((JSONArray) value, arrayName, level + 1, first);
						if (!TextUtils.isStringEmpty(encodedPart)) {
							urlBuilder.append(encodedPart);
							first = false;
						}
					} else {
						// apply value
						String fullKey = key + "[]";
						if (!first) urlBuilder.append("&");
						urlBuilder.append(URLEncoder.encode(fullKey, "UTF-8")).append("=");
						urlBuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
						first = false;
					}
				}
			} catch (Exception ex) {
				// nothing to do
			}
		}
		return urlBuilder.toString();
	}

	/**
	 * e.g. {"a":1,"b":{"c":"x y"}} gives "a=1&b%5Bc%5D=x+y"; URLEncoder turns a space into "+".
	 */
	public static String getURLEncodedString(JSONObject jsonObject) {
		return getURLEncodedString(jsonObject, "", 0, true);
	}

	private static String getURLEncodedString(JSONObject jsonObject, String key, int level, boolean first) {
		StringBuilder urlBuilder = new StringBuilder();
		if (jsonObject != null) {
			try {
				Iterator<?> objectKeys = jsonObject.keys();
				while (objectKeys.hasNext()) {
					String objectKey = (String) objectKeys.next();
					String valueKey = objectKey;
					// At the top level the prefix is empty, so the bare name is used; below it the
					// name is wrapped, e.g. prefix "a" and key "b" give "a[b]".
					if (!TextUtils.isStringEmpty(key)) {
						valueKey = key + "[" + objectKey + "]";
					}
					Object value = jsonObject.get(objectKey);
					// apply object or array
					if (value instanceof JSONObject) {
						String encodedPart = getURLEncodedString((JSONObject) value, valueKey, level + 1, first);
						if (!TextUtils.isStringEmpty(encodedPart)) {
							urlBuilder.append(encodedPart);
							first = false;
						}
					} else if (value instanceof JSONArray) {
						String encodedPart = getURLEncodedString((JSONArray) value, valueKey, level + 1, first);
						if (!TextUtils.isStringEmpty(encodedPart)) {
							urlBuilder.append(encodedPart);
							first = false;
						}
					} else {
						// apply value
						if (!first) urlBuilder.append("&");
						urlBuilder.append(URLEncoder.encode(valueKey, "UTF-8")).append("=");
						urlBuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
						first = false;
					}
				}
			} catch (Exception ex) {
				// nothing to do
			}
		}
		return urlBuilder.toString();
	}

	/**
	 * Unlike the JSON forms, the try here covers only the encoding, so one failing value does not
	 * stop the remaining elements.
	 */
	private static String getURLEncodedString(APIArray apiArray, String key, int level, boolean first) {
		StringBuilder urlBuilder = new StringBuilder();
		if (apiArray != null) {
			int arraySize = apiArray.size();
			for (int i = 0; i < arraySize; i++) {
				Object value = apiArray.get(i);
				// apply object or array
				if (value instanceof APIObject) {
					String objectName = key + "[" + i + "]";
					String encodedPart = getURLEncodedString((APIObject) value, objectName, level + 1, first);
					if (!TextUtils.isStringEmpty(encodedPart)) {
						urlBuilder.append(encodedPart);
						first = false;
					}
				} else if (value instanceof APIArray) {
					String arrayName = key + "[" + i + "]";
					String encodedPart = getURLEncodedString((APIArray) value, arrayName, level + 1, first);
					if (!TextUtils.isStringEmpty(encodedPart)) {
						urlBuilder.append(encodedPart);
						first = false;
					}
				} else {
					// apply value
					String fullKey = key + "[]";
					if (!first) urlBuilder.append("&");
					try {
						urlBuilder.append(URLEncoder.encode(fullKey, "UTF-8")).append("=");
						urlBuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
					} catch (Exception ex) {
						// nothing to do
					}
					first = false;
				}
			}
		}
		return urlBuilder.toString();
	}

	public static String getURLEncodedString(APIObject apiObject) {
		return getURLEncodedString(apiObject, "", 0, true);
	}

	private static String getURLEncodedString(APIObject apiObject, String key, int level, boolean first) {
		StringBuilder urlBuilder = new StringBuilder();
		if (apiObject != null) {
			int size = apiObject.size();
			// ArrayMap keeps entries ordered by key hash, so pairs come out in that order rather
			// than insertion order.
			for (int index = 0; index < size; index++) {
				String valueKey = apiObject.keyAt(index);
				if (!TextUtils.isStringEmpty(key)) {
					valueKey = key + "[" + apiObject.keyAt(index) + "]";
				}
				Object value = apiObject.valueAt(index);
				// apply object or array
				if (value instanceof APIObject) {
					String encodedPart = getURLEncodedString((APIObject) value, valueKey, level + 1, first);
					if (!TextUtils.isStringEmpty(encodedPart)) {
						urlBuilder.append(encodedPart);
						first = false;
					}
				} else if (value instanceof APIArray) {
					String encodedPart = getURLEncodedString((APIArray) value, valueKey, level + 1, first);
					if (!TextUtils.isStringEmpty(encodedPart)) {
						urlBuilder.append(encodedPart);
						first = false;
					}
				} else {
					// apply value
					if (!first) urlBuilder.append("&");
					try {
						urlBuilder.append(URLEncoder.encode(valueKey, "UTF-8")).append("=");
						urlBuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
					} catch (Exception ex) {
						// nothing to do
					}
					first = false;
				}
			}
		}
		return urlBuilder.toString();
	}
}
