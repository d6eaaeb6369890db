/*
 * Starts HomePage without the test base class and its ShadowProtect config, so the real licence
 * check runs, and expects the activity to be finishing right after create.
 */
package com.gartalin.HomePage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With the licence-check stand-in as it is, HomePage refuses to run. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test
    public void homePageFinishesAtOnceWithoutLicence() {
        HomePage home = Robolectric.buildActivity(HomePage.class).create().get();
        assertTrue(home.isFinishing());
    }
}
