/*
 * The part of the device library that HomePage uses: the version name of the calling package,
 * as its manifest gives it.
 */
package com.gartalin.libs;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
