/*
 * Defines GET requests for credit packages and data bundles, neither passing the third constructor
 * argument. Their models hold named, priced credit packages and data bundles with an amount, a
 * price and a duration.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

import java.io.Serializable;
import java.util.List;

public class TopUpPackages {

    public static final APIRequest CREDIT_PACKAGES = new APIRequest("/rsim/update/packages", APIRequest.Method.GET);
    public static final APIRequest DATA_BUNDLES = new APIRequest("/rsim/bundle", APIRequest.Method.GET);

    public static class CreditPackagesModel {
        public List<Package> packages;

        public class Package {
            public String name;
            public double price;
        }
    }

    public static class DataBundlesModel implements Serializable {
        public List<Bundle> bundles;

        /**
         * Serializable like its outer model, while CreditPackagesModel and its Package are not.
         */
        public class Bundle implements Serializable {
            public long id;
            public long amount;
            public double price;
            public int duration;
        }
    }

}
