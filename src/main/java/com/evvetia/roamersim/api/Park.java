/*
 * Groups the park request descriptors (register, validate, delete, request, forwarding check,
 * auto-renew) with a GET for park packages. ParkPackagesModel maps the package list. ParkResponse
 * wraps a ParkModel, the same type StatusRequest.StatusModel uses for its park field. One
 * structure therefore serves both the account status and the park replies.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

import java.io.Serializable;
import java.util.List;

public class Park {

    public static final APIRequest REGISTER = new APIRequest("/rsim/park/register", APIRequest.Method.POST, true);
    public static final APIRequest VALIDATE = new APIRequest("/rsim/park/validate", APIRequest.Method.POST, true);
    public static final APIRequest DELETE = new APIRequest("/rsim/park/delete", APIRequest.Method.POST, true);
    public static final APIRequest PACKAGES = new APIRequest("/rsim/park/packages", APIRequest.Method.GET, true);
    public static final APIRequest REQUEST = new APIRequest("/rsim/park/request", APIRequest.Method.POST, true);
    /**
     * The constant says confirm forwarding while the path ends in /check; callers refer to the
     * constant.
     */
    public static final APIRequest CONFIRM_FORWARDING = new APIRequest("/rsim/park/check", APIRequest.Method.POST, true);
    public static final APIRequest AUTORECHARGE = new APIRequest("/rsim/park/auto-renew", APIRequest.Method.POST, true);

    public static class ParkPackagesModel implements Serializable {
        public List<Package> packages;

        /**
         * Same fields as the package entry in Numbers, but a separate type.
         */
        public class Package implements Serializable {
            public long id;
            public double price;
            public int duration;
        }
    }

    /**
     * Inner (non-static) class, as is ParkModel, so each needs a Park instance when built directly
     * in Java.
     */
    public class ParkResponse {
        public ParkModel park;
    }

    public class ParkModel {

        public int status;
        public String country;

        /**
         * An int rather than a boolean, like Did.auto_renew in StatusRequest.
         */
        public int auto_renew;
        public long expires_at;

        public String proxy;

        public double price;
        public int duration;
        public int package_id;
    }

}
