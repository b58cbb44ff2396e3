/*
 * Describes a GET request for the country list and the model it maps to: a version number plus
 * countries, each with a code, a prefix, a base rate, support flags and a list of titled rates.
 */
package com.evvetia.roamersim.api;

import com.evvetia.library.api.models.APIRequest;

import java.util.List;

public class Countries {

    /**
     * Built with the two-argument constructor, so no third flag is passed, unlike most requests in
     * this package.
     */
    public static final APIRequest COUNTRIES = new APIRequest("/rsim/update/country", APIRequest.Method.GET);

    public static class CountriesModel {
        public long version;
        public List<Country> countries;

        public CountriesModel() {
            this.version = 0;
        }

        public class Country {
            public String code;
            public String prefix;
            public double rate;
            public boolean has_dids;
            public boolean is_supported;

            public List<Rate> rates;

            public class Rate {
                public String title;
                public double rate;
            }
        }
    }
}
