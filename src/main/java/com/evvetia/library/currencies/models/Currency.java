/*
 * Value object for one currency row, with a conversion helper from EUR.
 */
package com.evvetia.library.currencies.models;

public class Currency {
    public String iso;
    public String country_iso;
    public double rate;
    public String sign;
    public String coin_sign;
    public String format;


    public Currency(String iso, double rate, String sign, String coin_sign, String format) {
        this.iso = iso;
        // Derived rather than passed in: "USD" gives "US", and a null or one-letter iso throws.
        this.country_iso = iso.substring(0, 2);
        this.rate = rate;
        this.sign = sign;
        this.coin_sign = coin_sign;
        this.format = format;
    }

    public double getFromEUR(double amountInEUR) {
        // With rate 2.0, 10 EUR gives 5.0; a zero rate gives Infinity.
        return amountInEUR / rate;
    }

    /**
     * This overloads Object.equals rather than overriding it. A null argument or a null iso gives
     * false.
     */
    public boolean equals(Currency cu) {
        try {
            return this.iso.equals(cu.iso);
        } catch (Exception e) {
            return false;
        }
    }
}
