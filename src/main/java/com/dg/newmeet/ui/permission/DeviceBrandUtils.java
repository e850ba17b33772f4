/*
 * Identifies the device maker by lower-casing Build.MANUFACTURER (for Oppo and Vivo) or
 * Build.BRAND (for Xiaomi and Redmi) and comparing it to a fixed name, so the case of the letters
 * does not matter.
 */
package com.dg.newmeet.ui.permission;

import android.os.Build;
import android.text.TextUtils;

public class DeviceBrandUtils {

    public static boolean isOppo() {
        String manufacturer = Build.MANUFACTURER;
        return TextUtils.equals(manufacturer.toLowerCase(), "oppo");
    }

    public static boolean isVivo() {
        String manufacturer = Build.MANUFACTURER;
        return TextUtils.equals(manufacturer.toLowerCase(), "vivo");
    }

    public static boolean isXiaomi() {
        String brand = Build.BRAND;
        return TextUtils.equals(brand.toLowerCase(), "redmi") || TextUtils.equals(brand.toLowerCase(), "xiaomi");
    }

}
