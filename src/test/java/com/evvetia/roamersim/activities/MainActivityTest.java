package com.evvetia.roamersim.activities;

import com.evvetia.roamersim.RoamerTestCase;

import org.junit.Test;

public class MainActivityTest extends RoamerTestCase {

    @Test
    public void dashboard() {
        signIn("447700900301", true);
        MainActivity activity = start(MainActivity.class);
        System.out.println("TEXTS:\n" + visibleTexts(activity.getWindow().getDecorView()));
        System.out.println("NEXT " + nextStarted());
    }
}
