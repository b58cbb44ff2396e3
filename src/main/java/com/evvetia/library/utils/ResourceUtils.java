package com.evvetia.library.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.AttrRes;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ResourceUtils {

    /**
     * Load a file stored in Assets
     *
     * @param context    - The context in which to be returning the file from
     * @param assetsPath - The path to the file within the asset directory
     * @return the file contents as a string, or null on error.
     */
    public static String getFileContents(Context context, String assetsPath) {
        // Returns null on any error. Bytes are decoded with the platform default charset.
        String contents = null;
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(assetsPath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            contents = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contents;
    }

    @Nullable
    public static JSONObject getJsonFromFile(Context context, String assetsPath) {
        JSONObject jsonObject = null;
        try {
            // A missing file (null contents) and invalid JSON both end in the catch, so the result
            // is null.
            jsonObject = new JSONObject(getFileContents(context, assetsPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * Get a theme related attribute i.e - R.attr.color
     *
     * @param context   - The context to be getting the attribute from
     * @param attribute - The attribute to grab a resource id for.
     * @return the resourceId of the attribute requested.
     */
    public static int getThemeAttribute(Context context, int attribute) {
        // resourceId stays 0 when the attribute is not found or resolves to an inline value rather
        // than a resource reference.
        TypedValue typedValueAttr = new TypedValue();
        context.getTheme().resolveAttribute(attribute, typedValueAttr, true);
        return typedValueAttr.resourceId;
    }


    /**
     * Highlight a portion of text within a string
     *
     * @param context        - The context from which to be extracting the resources.
     * @param text           - The text containing the highlight
     * @param colorAttribute - The attr reference to be highlighted.    i.e. R.attr.color
     * @param startIndex     - The starting character for the highlight
     * @param endIndex       - The ending character for the highlight
     * @return the text with the highlighted portion.
     */
    public static Spannable getHighlightTextByColorAttr(Context context, String text, @AttrRes int colorAttribute, int startIndex, int endIndex) {
        //  Get the specified color resource id dynamically.
        int color = context.getResources().getColor(ResourceUtils.getThemeAttribute(context, colorAttribute));
        // The attribute must resolve to a color resource. A 0 id from getThemeAttribute makes
        // getColor throw.
        return getHighlightTextByColor(text, color, startIndex, endIndex);
    }

    /**
     * Highlight a portion of text within a string
     *
     * @param text       - The text containing the highlight
     * @param color      - The color of the highlight
     * @param startIndex - The starting character for the highlight
     * @param endIndex   - The ending character for the highlight
     * @return the text with the highlighted portion.
     */
    public static Spannable getHighlightTextByColor(String text, int color, int startIndex, int endIndex) {
        Spannable spanText = Spannable.Factory.getInstance().newSpannable(text);
        // Requires 0 <= startIndex <= endIndex <= text.length(), and endIndex is exclusive: "Hello
        // World" with 6 and 11 colors "World". EXCLUSIVE_EXCLUSIVE keeps later text inserted at
        // either edge uncolored.
        spanText.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    public static int getResource(Context context, String resourceType, String resourceName) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 for an unknown name. -1 is only returned if the lookup throws.
        int resourceId = -1;
        try {
            resourceId = resources.getIdentifier(resourceName, resourceType,
                    context.getPackageName());
        } catch (Exception e) {
        }
        return resourceId;
    }


    public static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        // null when the asset cannot be opened or decoded.
        return bitmap;
    }


}
