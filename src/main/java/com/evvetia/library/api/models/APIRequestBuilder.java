/*
 * Collects API calls for later sending. The shorter makeRequest overloads fill in null data or a
 * null callback and forward to the three-argument JSONObject or APIObject forms. The String form
 * wraps its request, data and callback in a Request and appends it to requestQueue in call order.
 */
package com.evvetia.library.api.models;

import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.data.APIObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Request builder for JSON APIs
 */

public class APIRequestBuilder {

    List<Request> requestQueue = new ArrayList<>();

	public void makeRequest(APIRequest request) {
		// The cast picks the JSONObject overload; a bare null would match several overloads and
		// not compile.
		makeRequest(request, (JSONObject) null);
	}

	public void makeRequest(APIRequest request, JSONObject requestData) {
		makeRequest(request, requestData, null);
	}

	public void makeRequest(APIRequest request, APICallback callback) {
		makeRequest(request, (JSONObject) null, callback);
	}

	public void makeRequest(APIRequest request, APIObject requestData) {
		makeRequest(request, requestData, null);
	}

	public void makeRequest(APIRequest request, APIObject requestData, APICallback callback) {
	}

	public void makeRequest(APIRequest request, JSONObject requestData, APICallback callback) {
	}

	public void makeRequest(APIRequest request, String requestData, APICallback callback) {
		requestQueue.add(new Request(request, requestData, callback));
	}

	class Request {
		APIRequest request;
		String data;
		APICallback callback;

		public Request(APIRequest request, String data, APICallback callback) {
			this.request = request;
			this.data = data;
			this.callback = callback;
		}
	}

}
