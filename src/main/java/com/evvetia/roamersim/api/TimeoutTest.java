/*
 * Defines one POST request to /status/timeout, the only one here built with a fourth constructor
 * argument, set to true.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

public class TimeoutTest {

    public static final APIRequest TIMEOUT = new APIRequest("/status/timeout", APIRequest.Method.POST, true, true);
}
