/*
 * Lists the requests for signing in and registering a SIM account (an ICCID check, register,
 * validate, a PIN call and a no-PIN login) and the models their replies map to. ValidateModel and
 * ValidateSIMModel both embed StatusRequest.StatusModel, and ValidateModel adds a secret.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

public class Registration {

    /**
     * Named as a validation, but it posts to the login path.
     */
    public static final APIRequest VALIDATE_NO_PIN = new APIRequest("/rsim/account/login", APIRequest.Method.POST, true);

    /**
     * Built without the third argument, as is PIN_CALL below.
     */
    public static final APIRequest CHECK_ICCID = new APIRequest("/rsim/account/iccid", APIRequest.Method.GET);
    public static final APIRequest REGISTER = new APIRequest("/rsim/account/register", APIRequest.Method.POST, true);
    public static final APIRequest VALIDATE = new APIRequest("/rsim/account/validate", APIRequest.Method.POST, true);

    public static final APIRequest PIN_CALL = new APIRequest("/rsim/account/pin-call", APIRequest.Method.POST);


    public static class CheckICCResponse {
        public String country;
        /**
         * Set to false explicitly, the same as the boolean default.
         */
        public boolean valid = false;
    }

    public class Validate {
        public String id;
    }

    public static class ValidateModel {
        public StatusRequest.StatusModel status;

        public String secret;
    }

    public static class ValidateSIMModel {
        public StatusRequest.StatusModel status;
    }

    public static class RegisterModel {
        public String token;
        public int user_id;
    }
}
