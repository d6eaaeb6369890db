/*
 * Plain stand-in for the device's U-Boot environment: a variable is read from the JVM system
 * property of the same name, and is null when that is unset.
 */
package com.gartalin.libs;

public class UbootEnv {
    public static String getEnv(String name) {
        return System.getProperty(name);
    }
}
