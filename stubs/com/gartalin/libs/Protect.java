/*
 * Stand-in for the device library's licence check. There is no licence service here, so
 * verify() always refuses and HomePage finishes at once. Tests run behind the check with their
 * own Robolectric shadow of this class.
 */
package com.gartalin.libs;

public class Protect {
    public static boolean verify() {
        return false;
    }
}
