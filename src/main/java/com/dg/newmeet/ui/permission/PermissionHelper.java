/*
 * Static helpers around starting from the background. getBgSettingsIntent picks a settings screen
 * by device brand, hasOverlayPermission asks Settings, and checkOp reads an app op through
 * reflection. None of them starts an activity or requests a permission; the caller acts on what
 * they return.
 */
package com.dg.newmeet.ui.permission;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Vendor settings screens and checks for starting activities from the background.
 */
public class PermissionHelper {

    /**
     * The vendor's per-app permission screen on Xiaomi/Redmi, vivo and oppo; the system app
     * details screen elsewhere.
     */
    public static Intent getBgSettingsIntent(Context context) {
        String pkg = context.getPackageName();
        Intent intent;
        // Each vendor screen gets an explicit component and its own extra key for the package name
        // (extra_pkgname, packagename, packageName). The brand checks run in this order, so the
        // first match wins.
        if (DeviceBrandUtils.isXiaomi()) {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"));
            intent.putExtra("extra_pkgname", pkg);
        } else if (DeviceBrandUtils.isVivo()) {
            intent = new Intent("secure.intent.action.softPermissionDetail");
            intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
            intent.putExtra("packagename", pkg);
        } else if (DeviceBrandUtils.isOppo()) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.PermissionManagerActivity"));
            intent.putExtra("packageName", pkg);
        } else {
            // The package: URI names this app, so the details screen opens on it.
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
        }
        return intent;
    }

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Whether the app op (a vendor one such as MIUI's 10021, start in background) is allowed for
     * this app. The check goes through the hidden AppOpsManager.checkOpNoThrow(int, int, String);
     * when that cannot be called, the op counts as not allowed.
     */
    public static boolean checkOp(Context context, int op) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The method is looked up on every call; a missing method, a null manager or any
            // failure in invoke all land in the catch.
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (int) method.invoke(manager, op, Process.myUid(), context.getPackageName());
            // MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all give false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
