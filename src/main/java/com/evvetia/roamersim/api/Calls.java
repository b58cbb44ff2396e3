/*
 * Defines four POST request descriptors for registering, validating, updating and deleting caller
 * IDs, plus a model holding one id string.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

public class Calls {

    public static final APIRequest CALLER_ID_CHANGE = new APIRequest("/caller-id/update", APIRequest.Method.POST, true);
    public static final APIRequest CALLER_ID_DELETE = new APIRequest("/caller-id/delete", APIRequest.Method.POST, true);

    public static final APIRequest CALLER_ID_REGISTER = new APIRequest("/caller-id/register", APIRequest.Method.POST, true);
    public static final APIRequest CALLER_ID_VALIDATE = new APIRequest("/caller-id/validate", APIRequest.Method.POST, true);


    /**
     * Inner (non-static) class, so creating it directly in Java needs an enclosing Calls instance.
     */
    public class CallerIdValidate {
        public String id;
    }

}
