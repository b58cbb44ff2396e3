/*
 * Defines a GET request for DID packages and a POST request for their auto-renew setting, with a
 * package list model.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

import java.io.Serializable;
import java.util.List;

public class Numbers {

    public static final APIRequest PACKAGES = new APIRequest("/rsim/did/packages", APIRequest.Method.GET, true);
    public static final APIRequest AUTORECHARGE = new APIRequest("/rsim/did/auto-renew", APIRequest.Method.POST, true);

    public static class DidPackagesModel implements Serializable {
        public List<Package> packages;

        /**
         * Serializable along with its outer model, so a whole package list can go through Java
         * serialization; each entry holds an id, a price and a duration.
         */
        public class Package implements Serializable {
            public long id;
            public double price;
            public int duration;
        }
    }

}
