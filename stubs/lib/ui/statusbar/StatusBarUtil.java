// Stand-in for the status-bar helper (jaeger StatusBarUtil, not served by any registry; the app
// names it lib.ui.statusbar and com.statusbar.library): colours the activity's status bar.
package lib.ui.statusbar;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * Applies the colour unchanged; jaeger StatusBarUtil darkens it with a default translucent
     * overlay.
     */
    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
