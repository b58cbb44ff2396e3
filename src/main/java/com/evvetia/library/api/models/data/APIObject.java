package com.evvetia.library.api.models.data;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map that holds only primitive types like String, double, int, etc. and other APIArray and APIObject objects
 */

@SuppressWarnings("WeakerAccess")
public class APIObject extends ArrayMap<String, Object> implements Serializable {

	public APIObject() {
	}

	public APIObject(int capacity) {
		super(capacity);
	}

	public APIObject(APIObject data) {
		super(data);
	}

	/**
	 * Copies every entry of the given map, which is left as it was. A null map yields an empty
	 * object, and a non-String key throws ClassCastException.
	 */
	public APIObject(HashMap<String, Object> data) {
		this();

		if (data != null) {
			new APIObject();
			Iterator entries = data.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry pair = (Map.Entry) entries.next();
				put((String) pair.getKey(), pair.getValue());
			}
		}
	}

	/**
	 * The entries live in the map superclass, which is not Serializable, so they are written and
	 * read here.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(new HashMap<>(this));
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		putAll((Map<String, Object>) in.readObject());
	}

}
