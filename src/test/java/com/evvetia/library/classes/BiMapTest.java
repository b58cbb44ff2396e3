/*
 * Checks that BiMap's inverse, a value-to-key map, stays in step as put, putAll, remove and clear
 * change the map, comparing it each time with an expected map built by the map helper.
 */
package com.evvetia.library.classes;

import com.evvetia.roamersim.RoamerTestCase;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class BiMapTest extends RoamerTestCase {

    /** The inverse follows a key given a new value, putAll, remove and clear. */
    @Test
    public void inverseFollowsEveryChange() {
        BiMap<Integer, String> languages = new BiMap<>();
        languages.put(0, "en");
        languages.put(1, "de");
        // Key 1 is put again, so "de" is replaced by "ru" and the inverse must drop "de" instead
        // of keeping both.
        languages.put(1, "ru");
        assertEquals(map("en", 0, "ru", 1), languages.inverse());

        languages.putAll(Collections.singletonMap(2, "es"));
        assertEquals(map("en", 0, "ru", 1, "es", 2), languages.inverse());

        languages.remove(0);
        assertEquals(map("ru", 1, "es", 2), languages.inverse());

        languages.clear();
        assertEquals(map(), languages.inverse());
    }

    /** A map of the given value and key pairs. */
    private static Map<String, Integer> map(Object... pairs) {
        Map<String, Integer> map = new HashMap<>();
        // Arguments alternate value then key: i is the value and i + 1 the key. With no arguments
        // the loop is skipped, giving the empty map the clear check expects.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
        return map;
    }
}
