/*
 * A HashMap that also keeps a second map from each value to the key that most recently put it,
 * kept in step by the overridden put, putAll, remove and clear. When two keys hold the same value,
 * the inverse points to the later one. Changes made directly on the map returned by inverse() are
 * not mirrored to the forward map.
 */
package com.evvetia.library.classes;

import android.support.v4.util.ObjectsCompat;

import java.util.HashMap;
import java.util.Map;

public class BiMap<K,V> extends HashMap<K,V> {
        /**
         * Only used to size the inverse map at construction.
         */
        private int capacity;
        private HashMap<V,K> inverse;

        public BiMap(){
            super();
            this.capacity = 4;
            inverse = new HashMap<>(capacity);
        }
        public BiMap(int capacity){
            super(capacity);
            this.capacity = capacity;
            inverse = new HashMap<>(this.capacity);
        }

        public HashMap<V, K> inverse(){
            return this.inverse;
        }

        @Override
        public V put(K key, V value) {
            // Replacing key a's value 1 with 2 leaves the inverse as {2=a}, not {1=a, 2=a}.
            removeInverse(key);
            inverse.put(value, key);
            return super.put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> map) {
            // HashMap's own putAll does not go through put.
            for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public V remove(Object key) {
            removeInverse(key);
            return super.remove(key);
        }

        @Override
        public void clear() {
            inverse.clear();
            super.clear();
        }

        /**
         * Drops the inverse entry of the key's present value, unless a later put gave that value to
         * another key.
         */
        private void removeInverse(Object key) {
            if (containsKey(key) && ObjectsCompat.equals(inverse.get(get(key)), key)) {
                inverse.remove(get(key));
            }
        }
    }
