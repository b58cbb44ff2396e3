/*
 * Turns a JSON string into an instance of the given type with Gson, reading leniently so loosely
 * formatted JSON is accepted. Any failure, including a null string, prints the stack trace and
 * returns null.
 */
package com.evvetia.library.api.utils;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;

public class ParseUtils {
	 @Nullable
	 public static <T> T getModelFromJSON(String response, Type modelType) {
		  T model = null;

		  try {
				JsonReader reader = new JsonReader(new StringReader(response));
				reader.setLenient(true); // accept malformed JSON

			   model = new Gson().fromJson(reader, modelType);

				reader.close();
		  } catch (Exception ex) {
				ex.printStackTrace();
		  }

		  return model;
	 }
}
