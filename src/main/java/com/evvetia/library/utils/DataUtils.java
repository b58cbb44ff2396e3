/*
 * Formats a size given in kilobytes as a value string plus unit, dividing once by 1024 into
 * megabytes when the size reaches the threshold.
 */
package com.evvetia.library.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DataUtils {

	public static class DataFormat {
		public String value;
		public String unit;

		public DataFormat(String value, String unit) {
			this.value = value;
			this.unit = unit;
		}

		public String toString() {
			return (this.value + " " + this.unit);
		}
	}

	public static DataFormat formatKB(double currentSize) {
		return formatKB(currentSize, false);
	}

	public static DataFormat formatKB(double currentSize, boolean optionalDecimals) {
		return formatKB(currentSize, 1024, optionalDecimals);
	}

	public static DataFormat formatKB(double currentSize, double dataThreshold, boolean optionalDecimals) {
		String[] dataPrefixes = { "KB", "MB" };

		int i = 0;
		final int lastIndex = dataPrefixes.length - 1;
		String pattern = (optionalDecimals)? "#0.##" : "#0.00";
		String sizePrefix = dataPrefixes[0];

		// Here we iterate through the data prefixes...
		while ((currentSize >= dataThreshold) && (i <= lastIndex) && (i < dataPrefixes.length - 1)) {
			currentSize = currentSize / 1024;
			i++;
			sizePrefix = dataPrefixes[i];
		}

		// Make the data display look pretty...
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();

		// Fixed separators keep output such as "1.50" the same whatever the device locale is.
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');

		// Kilobyte values always drop trailing zeros, e.g. 512.5 shows as "512.5 KB", whatever
		// optionalDecimals says.
		if (sizePrefix.equals("KB"))
			pattern = "#0.##";

		DecimalFormat formatter = new DecimalFormat(pattern, otherSymbols);

		return new DataFormat(formatter.format(currentSize), sizePrefix);
	}
}
