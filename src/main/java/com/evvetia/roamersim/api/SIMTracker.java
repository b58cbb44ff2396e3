/*
 * Defines one GET request for order tracking and its reply model, whose only field is a boolean
 * status.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

public class SIMTracker {

    public static final APIRequest STATUS = new APIRequest("/rsim/order/track", APIRequest.Method.GET, true);

    public static class StatusModel {
        public boolean status;
    }
}
