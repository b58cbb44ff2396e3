package com.evvetia.library;

public class RoamerLibrary {
    public static void init() {
        // We call this to make sure these static methods have been run
        try {
            // Class.forName loads and initializes the class, so its static initializers run. A
            // class that isn't present is skipped, and the others still load.
            Class.forName("com.evvetia.library.api.Initializer");
        } catch (ClassNotFoundException e) {
        }
        try {
            Class.forName("com.evvetia.library.currencies.Initializer");
        } catch (ClassNotFoundException e) {
        }
        try {
            Class.forName("com.evvetia.library.payments.Initializer");
        } catch (ClassNotFoundException e) {
        }
    }
}
