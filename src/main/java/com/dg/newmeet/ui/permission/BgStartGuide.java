/*
 * Shows a non-cancelable dialog, up to three times in total, that points certain session users on
 * Vivo, Oppo and Xiaomi or Redmi devices to the system's background-start settings. The number of
 * showings is stored in ConfigPrefs and checked before each attempt. The dialog's button opens the
 * settings screen with a short guide activity stacked on top of it.
 */
package com.dg.newmeet.ui.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.videochat.livechat.wemeet.R;

public class BgStartGuide {
    /**
     * The ConfigPrefs key for the number of times the dialog has been shown.
     */
    public static String showCountKey = "k_show_count";

    /**
     * The checks run in order: the user type from UserSessionManager, then the show limit, then
     * the device check. The dialog is shown only when all three pass.
     */
    public static void showGuideIfNeeded(Activity activity) {
        if (!UserSessionManager.isBabyUser()) {
            return;
        }
        if (hasShownEnough()) {
            return;
        }
        Context appContext = MeetApp.getAppContext();
        if (needsBgGuide(appContext)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            View view = LayoutInflater.from(appContext)
                    .inflate(R.layout.dialog_guide_open_bgpms, null, false);
            View btnAction = view.findViewById(R.id.confirm_btn);
            Dialog dialog = builder.setView(view).create();
            // The click is reported, the dialog is closed, and the settings are opened from the
            // application context rather than this activity.
            btnAction.setOnClickListener(v -> {
                StatReporter.reportClick("m_guide_open_pems", "btn_ok");
                dialog.dismiss();
                BgStartGuide.openBgSettingsAndGuide(MeetApp.getAppContext());
            });
            dialog.show();
            // The count goes up each time the dialog is shown, whether or not the button is
            // pressed.
            increaseShowCount();
            StatReporter.reportShow("m_guide_open_pems");
        }
    }

    /**
     * True once the dialog has been shown three times. For example, a stored count of 2 allows one
     * more showing, which raises it to 3 and stops any further ones.
     */
    public static boolean hasShownEnough() {
        int showCount = ConfigPrefs.getInt(showCountKey, 0);
        return showCount >= 3;
    }

    public static boolean openBgSettingsAndGuide(Context context) {
        try {
            Intent intent = PermissionHelper.getBgSettingsIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent guideIntent = new Intent(context, EnableBgStartGuideActivity.class);
            guideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The two activities are started together with the guide last, so it sits above the
            // settings screen. NEW_TASK is needed because the context is not an Activity.
            context.startActivities(new Intent[] {intent, guideIntent});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void increaseShowCount() {
        int showCount = ConfigPrefs.getInt(showCountKey, 0);
        ConfigPrefs.putInt(showCountKey, ++showCount);
    }

    /**
     * Since && binds tighter than ||, this is true for Vivo without overlay permission, for any
     * Oppo device, and for Xiaomi or Redmi when checkOp with 10021 fails.
     */
    public static boolean needsBgGuide(Context context) {
        return DeviceBrandUtils.isVivo() && !PermissionHelper.hasOverlayPermission(context)
                || DeviceBrandUtils.isOppo()
                || DeviceBrandUtils.isXiaomi() && !PermissionHelper.checkOp(context, 10021);
    }
}
