package com.evvetia.library.utils;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {


    /**
     * Check if multiple strings are empty.
     *
     * @param values - The strings to be evaluated
     * @return whether any one of the strings are empty.
     */
    public static boolean isStringEmpty(String... values) {
        // Returns true if any value is empty. No arguments at all gives false. A call with a
        // single String resolves to the single-argument overload, not this one.
        for (String value : values) {
            if (isStringEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verify if a string is empty
     *
     * @param value - The string to be validated
     * @return whether the string is empty, null or the literal "null".
     */
    public static boolean isStringEmpty(String value) {
        return isStringEmpty(value, true);
    }

    /**
     * Check if a string is empty
     *
     * @param value           - The string to be evaluated
     * @param checkNullString - Whether to treat the string literal "null" as a null field.
     * @return whether the string is null or empty
     */
    public static boolean isStringEmpty(String value, boolean checkNullString) {
        // Whitespace-only counts as empty, and "  null " counts when checkNullString is set. The
        // "null" match is case-sensitive, so "NULL" is not empty.
        if (value != null) value = value.trim();
        return value == null || value.isEmpty() || (checkNullString && value.equals("null"));
    }

    /**
     * Detect whether the current device is an RTL layout locale
     *
     * @param context - The context whose configuration is checked
     * @return whether the current device is an RTL locale
     */
    public static boolean isRTL(Context context) {
        // getLayoutDirection exists only from API 17 (JELLY_BEAN_MR1). Older devices are always
        // treated as LTR.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return false;

        try {
            return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * In an RTL layout, right-align and force left-to-right direction for content that begins with a "+"
     *
     * @param textView - The textView to be altering.
     */
    public static void setDirectionByContent(TextView textView) {
        // Only text of at least two characters that starts with "+" is considered.
        if (textView != null && textView.getText() != null && textView.getText().length() > 1 && textView.getText().charAt(0) == '+') {
            int count = textView.getText().length();
            int newCount = NumberUtils.removeNonNumbers(textView.getText().toString()).length();
            // newCount > 1 requires at least two digits, for example "+44 20" gives count 6 and
            // newCount 4. LTR keeps the "+" in front of the digits in an RTL layout.
            if (TextUtils.isRTL(textView.getContext()) && count - newCount >= 1 && newCount > 1) {
                textView.setGravity(Gravity.RIGHT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    textView.setTextDirection(View.TEXT_DIRECTION_LTR);

            }
        }
    }


    /**
     * Underline a TextView's text field.
     *
     * @param textView - The TextView to be underlined.
     */
    public static void underlineTextView(TextView textView) {
        SpannableString content = new SpannableString(textView.getText());
        // The span covers the whole current text. Text set later is not underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
    }


    /**
     * Adds spaces between each character that could occur in a string.
     *
     * @param string - The string to spread
     * @return the spread string
     */
    public static String spreadCharacters(String string) {
        return spreadCharacters(string, 1);
    }

    /**
     * Adds spaces between each character that could occur in a string.
     *
     * @param string         - The string to spread
     * @param characterSpace - The number of spaces between characters
     * @return the spread string
     */
    public static String spreadCharacters(String string, int characterSpace) {
        return spreadCharacters(string, characterSpace, 3);
    }

    /**
     * Adds spaces between each character that could occur in a string.
     *
     * @param string         - The string to spread
     * @param characterSpace - The number of spaces between characters
     * @param wordSpace      - The number of spaces that replace each space
     * @return the spread string, the unchanged string for Arabic or Bengali text, or null if empty
     */
    public static String spreadCharacters(String string, int characterSpace, int wordSpace) {
        //  Skip empty strings
        if (isStringEmpty(string)) return null;
        //  Skip for Arabic and Bengali script
        if (stringContainsRegExp(string, "([\\u0600-\\u06ff\\u0980-\\u09ff])")) return string;
        //  Store the accumulated string in this builder
        StringBuilder builder = new StringBuilder();
        //  Loop the string and append the characters.
        boolean appendedWhitespace = true;
        // Walks by code point so surrogate pairs such as emoji are never split. With the defaults
        // "ab c" becomes "a b   c".
        for (int offset = 0, length = string.length(); offset < length; ) {
            int codePoint = string.codePointAt(offset);
            String value = new String(Character.toChars(codePoint));
            // Only the plain space counts as a word break. Tabs and other whitespace are spread
            // like letters, and each space in a run is widened separately.
            if (value.equals(" ")) {
                builder.append(repeatString(" ", wordSpace));
                appendedWhitespace = true;
            } else {
                // appendedWhitespace starts true, so no padding goes before the first character or
                // right after a word space.
                if (!appendedWhitespace)
                    builder.append(repeatString(" ", characterSpace));
                builder.append(value);
                appendedWhitespace = false;
            }
            offset += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    /**
     * Repeats a string based on the second argument passed to the function.
     *
     * @param original      - The string to repeat
     * @param numberOfTimes - How many times to repeat it
     * @return the repeated string
     */
    public static String repeatString(String original, int numberOfTimes) {
        // numberOfTimes must be >= 0, because a negative count gives a negative capacity and
        // throws. 0 returns "".
        StringBuilder builder = new StringBuilder(original.length() * numberOfTimes);
        for (int i = 0; i < numberOfTimes; i++) {
            builder.append(original);
        }
        return builder.toString();
    }


    /**
     * Check if a string contains the specified expression.
     *
     * @param string     - The string to search
     * @param expression - The regular expression to find
     * @return whether the expression was found in the string
     */
    public static boolean stringContainsRegExp(String string, String expression) {
        // The pattern is compiled on every call, and find() matches anywhere in the string, not
        // the whole string.
        Pattern p = Pattern.compile(expression);
        Matcher m = p.matcher(string);
        return m.find();
    }

}
