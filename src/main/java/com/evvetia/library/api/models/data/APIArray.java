package com.evvetia.library.api.models.data;

import java.util.ArrayList;

/**
 * ArrayList that holds only primitive types like String, double, int, etc. and other APIArray and APIObject objects
 */

@SuppressWarnings("WeakerAccess")
public class APIArray extends ArrayList<Object> {

	public APIArray() {
	}

	public APIArray(int capacity) {
		super(capacity);
	}

	/**
	 * Shallow copy: nested APIArray and APIObject elements are shared with the source.
	 */
	public APIArray(APIArray data) {
		super(data);
	}

}
