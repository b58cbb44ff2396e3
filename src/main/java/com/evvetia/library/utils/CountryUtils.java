package com.evvetia.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.Locale;

public class CountryUtils {
	private static final String defaultCountry = "US";
	
	/**
	 * Heap limit in KB. A 64 MB heap gives 65536, so the cache gets 4096 KB.
	 */
	static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	
	// Use 1/16th of the available memory for this memory cache.
	static final int cacheSize = maxMemory / 16;
	
	/**
	 * Bitmaps smaller than 1 KB count as size 0.
	 */
	private static LruCache<String, Bitmap> mCountryImageByCountryCodeCache = new LruCache<String, Bitmap>(cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// The cache size will be measured in kilobytes rather than
		    // number of items.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
	};
	
	/**
	 * The cache is keyed by the raw argument (a null one as "null"), so " us" and "US" get
	 * separate entries. A missing flag is cached as the dummy flag, so the asset is not searched
	 * again.
	 */
	public static Bitmap getCountryFlagByISO(Context c, String countryIso) {
		Bitmap bitmap = mCountryImageByCountryCodeCache.get(String.valueOf(countryIso));

		if (bitmap == null) {
			String key = String.valueOf(countryIso);
			countryIso = filterISO(countryIso);
			
			bitmap = ResourceUtils.getBitmapFromAsset(c, "img/country-flags/" + ((countryIso != null)? countryIso.toLowerCase(Locale.US) : countryIso) + ".png");
			
			if (bitmap == null)
				bitmap = ResourceUtils.getBitmapFromAsset(c, "img/country-flags/dummy_flag.png");
			
			mCountryImageByCountryCodeCache.put(key, bitmap);
		}
		
		return bitmap;
	}
	
	public static String filterISO(String iso) {
		String result = null;

		if (iso != null) {
			result = iso.trim().toUpperCase(Locale.US);
			// CS is served with the RS flag.
			if (result.equals("CS"))
				result = "RS";
		}
		
		return result;
	}
}
