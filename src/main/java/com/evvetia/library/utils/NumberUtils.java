package com.evvetia.library.utils;

import android.support.annotation.Nullable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class NumberUtils {

    /**
     * Get the country ISO 2-character country code from a phone number based on a prefix.
     *
     * @param phoneNumber           - The phone number whom will yield the country ISO.
     * @param fallbackCountryISO    - should the number be too short or an error occur, this will be returned.
     * @return the region code of the parsed phone number, otherwise the fallback, or null if the fallback is empty.
     */
    @Nullable
    public static String getCountryISO(String phoneNumber, String fallbackCountryISO) {
        // Returns the fallback when the input is empty or the literal "null", has fewer than two
        // digits, or fails to parse. A successful parse returns the region as given, with no
        // fallback.
        if (!TextUtils.isStringEmpty(phoneNumber)) {
            // Remove anything thats not a number, including whitespaces, brackets or symbols.
            String cleanPhoneNumber = removeNonNumbers(phoneNumber);
            // Only parse numbers with at least two digits
            if (cleanPhoneNumber.length() >= 2) {
                // Use the Google Phone Number Parser
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // Parse based on the fallback country ISO, this handles the regional encoding of phone numbers.
                    // A leading "+" is kept, so an international number keeps its own country code.
                    Phonenumber.PhoneNumber numberPrototype = phoneUtil.parse((phoneNumber.trim().startsWith("+") ? "+" : "") + cleanPhoneNumber, fallbackCountryISO);
                    return phoneUtil.getRegionCodeForNumber(numberPrototype);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty or "null" fallback comes back as null, so callers only need a null check.
        if (TextUtils.isStringEmpty(fallbackCountryISO)) fallbackCountryISO = null;
        return fallbackCountryISO;
    }

    /**
     * Format a phone number in accordance with the E.164 international standard
     *
     * @param phoneNumber           - The phone number to format
     * @param fallbackCountryISO    - The country ISO used when the number has no international prefix.
     * @return the E.164 formatted number, or the given number if it could not be parsed.
     */
    @Nullable
    public static String formatPhoneNumber(String phoneNumber, String fallbackCountryISO) {
        // Null, empty or "null" input is returned unchanged.
        if (!TextUtils.isStringEmpty(phoneNumber)) {
            phoneNumber.trim();
            //  Replace a leading "00" with a "+" sign.
            phoneNumber = convertLeadingZerosToPlus(phoneNumber);
            //  Keep only the part before the first ","
            if (phoneNumber.contains(",")) {
                String[] pieces = phoneNumber.split(",");
                // The check matters only for an all-comma string such as ",,,". Its split is
                // empty, so the string is left as it is.
                if (pieces.length > 0) {
                    phoneNumber = pieces[0];
                }
            }
            //  Format the phone number using the Google libphonenumber library.
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, fallbackCountryISO);
                // For example "+44 20 7946 0000" becomes "+442079460000".
                phoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        // On a parse failure the result is the input after the "00" and comma steps, not the
        // original input.
        return phoneNumber;
    }

    /**
     * Remove characters which are not numbers from a string
     *
     * @param str - The string whom's non-numeric characters to be removed
     * @return the string with nothing but numbers.
     */
    @Nullable
    public static String removeNonNumbers(String str) {
        // Unicode decimal digits come out as ASCII digits. Empty or "null" input is returned as
        // given.
        if (!TextUtils.isStringEmpty(str)) {
            str = PhoneNumberUtil.normalizeDigitsOnly(str);
        }
        return str;
    }

    /**
     * Replace the leading 00s with a +
     *
     * @param phoneNumber - The phone number to convert
     * @return the trimmed phone number, with a leading "00" replaced by "+".
     */
    @Nullable
    private static String convertLeadingZerosToPlus(String phoneNumber) {
        // Always returns the trimmed string, whether or not a prefix was replaced.
        if (!TextUtils.isStringEmpty(phoneNumber)) {
            phoneNumber = phoneNumber.trim();
            //  Verify the length
            if (phoneNumber.length() > 2) {
                String firstTwoChars = phoneNumber.substring(0, 2);
                if (firstTwoChars.equals("00")) {
                    phoneNumber = "+" + phoneNumber.substring(2);
                }
            }

        }
        return phoneNumber;
    }

    private static boolean startsWithPlus(String phoneNumber) {
        boolean startsWithPlus = false;
        if (!TextUtils.isStringEmpty(phoneNumber)) {
            if (phoneNumber.length() > 0) {
                startsWithPlus = phoneNumber.charAt(0) == '+';
            }
        }
        return startsWithPlus;
    }
}
