package com.evvetia.roamersim.countries.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class representing a Country
 * Contains country's name, ISO code, and roaming rate
 */
public class Country implements Serializable {
    private String name;
    private String iso;
    private double rate;
    private String code;
    private boolean supported = false;
    private boolean has_dids = false;
    /**
     * Order of this array fixes the order in which main rates lead the parsed map.
     */
    public static final String[] mainRateNames = {"Mobile", "Landline", "Landline/Mobile"};
    private LinkedHashMap<String, Double> rates = new LinkedHashMap<>();
    private boolean selectedByDefault = false;

    public Country(String name, String iso) {
        this.name = name;
        this.iso = iso;
    }

    /**
     * Parses JSON object to extract rates into easy-to-use map
     * @param ratesObject JSON object to parse
     * @return LinkedHashMap of rates, main rates first, the rest sorted by rate (not by name)
     */
    public LinkedHashMap<String, Double> ratesFromJSON(JSONObject ratesObject) {
        // Always parses into a fresh map, so the result shares nothing with this country's own
        // rates.
        return ratesFromJSON(ratesObject, new LinkedHashMap<String, Double>());
    }

    /**
     * Parses JSON object to extract rates into easy-to-use map
     * @param ratesObject JSON object to parse
     * @param returnRates LinkedHashMap to save rates to
     * @return LinkedHashMap of rates, main rates first, the rest sorted by rate (not by name)
     */
    public LinkedHashMap<String, Double> ratesFromJSON(JSONObject ratesObject, LinkedHashMap<String, Double> returnRates) {
        // The target map is emptied first, so it only ever holds this call's rates; a null
        // ratesObject returns it empty.
        if(returnRates != null) {
            returnRates.clear();
        }
        // If any value is not numeric, getDouble throws inside the key loop and the map comes back
        // empty.
        try {
            if (ratesObject == null) {
                return returnRates;
            }

            LinkedHashMap<String, Double> otherRates = new LinkedHashMap<>();
            LinkedHashMap<String, Double> mainRates = new LinkedHashMap<>();

            // Get an iterator
            Iterator<?> keys = ratesObject.keys();

            // Loop through all the keys in rates JSON
            while (keys.hasNext()) {
                String key = (String) keys.next();

                // Scale raw rate values down by 1000
                if (Arrays.asList(mainRateNames).contains(key)) {
                    // Example: a raw value of 1500 is stored as 1.5.
                    mainRates.put(key, ratesObject.getDouble(key) / 1000d);
                } else {
                    otherRates.put(key, ratesObject.getDouble(key) / 1000d);
                }
            }


            // Main rates are copied in mainRateNames order, whatever the JSON key order, and only
            // those present; LinkedHashMap keeps them ahead of the rest.
            for (String rateGroup : mainRateNames) {
                try {
                    Double value = mainRates.get(rateGroup);
                    if (value != null) {
                        returnRates.put(rateGroup, value);
                    }
                } catch (Exception ignored) {
                }
            }


            // Map the values, put in a list, and sort by rate
            List<Map.Entry<String, Double>> entries = new ArrayList<>(otherRates.entrySet());

            // Sort rates by value
            Collections.sort(entries,
                new Comparator<Map.Entry<String, Double>>() {
                    @Override
                    public int compare(Map.Entry<String, Double> lhs, Map.Entry<String, Double> rhs) {
                        // Ascending by rate; Collections.sort is stable, so equal rates keep their
                        // JSON iteration order.
                        return lhs.getValue().compareTo(rhs.getValue());
                    }
                }
            );

            // Put into a Map
            for (Map.Entry<String, Double> entry : entries) {
                returnRates.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception ignored) {
        }
        return returnRates;
    }

    public Country(String name, String iso, double rate, String code, boolean supported, boolean has_dids) {
        this.name = name;
        this.iso = iso;
        this.rate = rate;
        this.code = code;
        this.supported = supported;
        this.has_dids = has_dids;
    }

    public Country(String name, String iso, double rate, String code, boolean supported, boolean has_dids, LinkedHashMap<String, Double> rates) {
        this(name, iso, rate, code, supported, has_dids);
        // Keeps the given map itself, so later changes to it show through getRates().
        this.rates = rates;
    }

    public Country(
            String name,
            String iso,
            double rate,
            String code,
            boolean supported,
            boolean has_dids,
            JSONObject rates
    ) {
        // Both the main rate and the JSON rates are divided by 1000, e.g. 250 becomes 0.25.
        this(name, iso, rate / 1000D, code, supported, has_dids);
        // this.rates is already non-null here because the field initializer ran in the delegated
        // constructor.
        ratesFromJSON(rates, this.rates);
    }

    @Override
    public String toString() {
        // Only the name is returned, so anything rendering a Country as text shows its name.
        return name;
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    public void setSelectedByDefault(boolean selectedByDefault) {
        this.selectedByDefault = selectedByDefault;
    }

    /**
     * Returns the live map, not a copy.
     */
    public LinkedHashMap<String, Double> getRates() {
        return rates;
    }

    public String getCode() {
        return code;
    }

    public boolean getSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public boolean hasDids() {
        return has_dids;
    }

    public void setHasDids(boolean has_dids) {
        this.has_dids = has_dids;
    }

    public String getName() {
        return name;
    }

    public String getIso() {
        return iso;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double roamerRate) {
        this.rate = roamerRate;
    }

    /**
     * Matches by ISO code only; this takes a Country, so it is not used by equals(Object)-based
     * lookups such as List.contains.
     */
    public boolean equals(Country country) {
        return country != null && iso.equals(country.iso);
    }
}
