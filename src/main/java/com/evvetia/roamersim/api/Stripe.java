/*
 * Defines four POST charge requests: a general charge and charges for bundles, DIDs and park. Only
 * the general CHARGE is built without the third constructor argument.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

public class Stripe {

    public static final APIRequest CHARGE = new APIRequest("/payment/stripe/charge", APIRequest.Method.POST);
    public static final APIRequest CHARGE_BUNDLE = new APIRequest("/payment/stripe/charge/bundle", APIRequest.Method.POST, true);
    public static final APIRequest CHARGE_DID = new APIRequest("/payment/stripe/charge/rsim-did", APIRequest.Method.POST, true);
    public static final APIRequest CHARGE_PARK = new APIRequest("/payment/stripe/charge/rsim-park", APIRequest.Method.POST, true);

}
