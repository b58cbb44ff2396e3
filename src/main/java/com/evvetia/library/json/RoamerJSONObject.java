/*
 * Only JSON text can be passed in, and malformed text throws JSONException from the parent parser.
 */
package com.evvetia.library.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same as org.json's JSONObject.
 */
public class RoamerJSONObject extends JSONObject {
    public RoamerJSONObject(String json) throws JSONException {
        super(json);
    }
}
