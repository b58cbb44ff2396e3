/*
 * Defines a GET request and a refresh POST for the account status, and the StatusModel structure.
 * StatusModel gathers the user, link, DIDs, caller IDs, park, bundles, promo codes, app
 * configuration and update counters in one object. Registration's ValidateModel and
 * ValidateSIMModel embed it.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

import java.util.List;

public class StatusRequest {

    public static final APIRequest STATUS = new APIRequest("/rsim/account", APIRequest.Method.GET, true);
    /**
     * A POST, unlike STATUS, which is a GET on the same base path.
     */
    public static final APIRequest STATUS_REFRESH_SIM = new APIRequest("/rsim/account/refresh", APIRequest.Method.POST, true);


    public static class StatusModel {

        public User user;
        public Link link;
        public List<Did> dids;
        public List<CallerId> caller_ids;
        /**
         * Reuses Park.ParkModel rather than a nested type, so changes to ParkModel fields change
         * this model too.
         */
        public Park.ParkModel park;
        public List<Bundle> bundles;
        public List<PromoCode> promo_codes;
        public AppConfig app_config;

        public Updates updates;

        public class PromoCode {
            public String code;
            public int type;
            public long expires_at;
        }

        public class Updates {
            public long country;
            public long currency;
        }

        /**
         * The only static nested class here, so it can be built on its own. Its fields start with
         * defaults that hold until overwritten: a push server URL, ICCID checking not disabled and
         * support chat off.
         */
        public static class AppConfig {
            public String push_server_url = "ws://push-server.example:8888";
            public boolean disable_iccid_check = false;
            public boolean support_chat = false;
        }

        public class User {
            public long id;
            public double balance;

            public String email;
            public String home_number;
            public String phone_number;
            public String iccid;

            public boolean admin;

            public String location;
            public String country;

            public double vat;
            public double balance_max;
        }

        public class Link {
            public int status;
            public String proxy;
            public String f_ussd;
            public String u_ussd;
        }

        public class Did {
            public int id;

            /**
             * An int rather than a boolean, as in Park.ParkModel.
             */
            public int auto_renew;

            public String number;
            public String country;
            public long expires_at;
            public int duration;
        }

        public class CallerId {
            public String number;
            public String id;
            public boolean is_deletable;
            public boolean active;
        }

        public class Bundle {
            public int id;
            public int bundle_id;
            /**
             * package_data and data_left are ints, while the bundle offers in TopUpPackages use a
             * long amount.
             */
            public int package_data;
            public int data_left;
            public long expires_at;
            public String country;
            public int duration;
            public boolean active;
            public double price;
        }
    }
}
