/*
 * Robolectric shadow whose verify always returns true, so HomePage passes its licence check in
 * tests configured with this shadow.
 */
package com.gartalin.HomePage;

import com.gartalin.libs.Protect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The tests' own way behind the licence check: verify() passes inside a test only. */
@Implements(Protect.class)
public class ShadowProtect {
    @Implementation
    public static boolean verify() {
        return true;
    }
}
