package com.evvetia.library.classes;

import java.util.HashMap;

/**
 * Every put is also recorded as value to key in inverse(). When values repeat, inverse keeps the
 * key from the latest put.
 */
public class BiMap<K,V> extends HashMap<K,V> {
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
            inverse.put(value, key);
            return super.put(key, value);
        }
    }
