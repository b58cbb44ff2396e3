/*
 * Reads the launch intent from the package manager, checks that it names MainActivity, starts that
 * activity with it and checks that WelcomeActivity is started next for a user who never signed in.
 */
package com.evvetia.roamersim;

import android.content.Intent;

import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.activities.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends RoamerTestCase {

    /** The manifest's launcher is the dashboard, whose access check sends a new user to Welcome. */
    @Test
    public void launcherSendsNewUserToWelcome() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // start also waits for requests and idles the looper, so the redirect has been issued
        // before nextStarted reads it.
        start(MainActivity.class, launch);

        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
