/*
 * Holds fixed request descriptors for account changes (email, country, unlinking the SIM and
 * logout), each a POST built with the third constructor argument set to true.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

public class Account {

    /**
     * Unlike the other three, this path has no /rsim prefix.
     */
    public static final APIRequest CHANGE_EMAIL = new APIRequest("/account/set-email", APIRequest.Method.POST, true);
    public static final APIRequest CHANGE_COUNTRY = new APIRequest("/rsim/account/country", APIRequest.Method.POST, true);

    public static final APIRequest UNLINK_ROAMER_SIM = new APIRequest("/rsim/account/unlink", APIRequest.Method.POST, true);
    public static final APIRequest LOGOUT = new APIRequest("/rsim/account/logout", APIRequest.Method.POST, true);
}
