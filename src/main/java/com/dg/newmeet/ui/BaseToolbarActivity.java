/*
 * Base for screens that share a common toolbar layout. onCreate makes the status bar transparent
 * with dark icons, sets the shared layout, wires its back button to onBackPressed, and inflates
 * the subclass's own layout into the toolbar's content frame. A subclass supplies only that layout
 * id and may set the toolbar title afterwards.
 */
package com.dg.newmeet.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.videochat.livechat.wemeet.R;

public abstract class BaseToolbarActivity extends AppCompatActivity {

    public static void setTransparentStatusBar(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static boolean setLightStatusBar(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View decor = activity.getWindow().getDecorView();
            if (null == decor)
                return false;
            int oldSysUi = decor.getSystemUiVisibility();
            int newSysUi;
            if (dark) {
                newSysUi = oldSysUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                newSysUi = oldSysUi & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            if (decor.getSystemUiVisibility() != newSysUi) {
                decor.setSystemUiVisibility(newSysUi);
            }
            return true;
        }
        return false;
    }

    /**
     * Called from within onCreate, so it must return a valid layout id before the subclass's own
     * onCreate code after super has run.
     */
    public abstract int getContentLayoutId();

    private void initToolbar() {
        findViewById(R.id.common_toolbar_back).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBar(getWindow());
        // Must follow setTransparentStatusBar, which overwrites all visibility flags; in the other
        // order the light-status-bar bit would be lost. true asks for dark status bar icons.
        BaseToolbarActivity.setLightStatusBar(this, true);
        setContentView(R.layout.activity_common_toolbar);
        initToolbar();
        FrameLayout contentView = findViewById(R.id.common_toolbar_content_view);
        // Inflated with the frame as parent but not attached, so it receives the frame's layout
        // params; it is then added to the frame explicitly.
        View innerView = LayoutInflater.from(this).inflate(getContentLayoutId(), contentView, false);
        contentView.addView(innerView);
    }

    /**
     * An overload taking String, beside Activity's setTitle(CharSequence), so String arguments
     * resolve here. The title view is looked up on every call, so this works only after onCreate
     * has set the shared layout.
     */
    public void setTitle(String title) {
        TextView textView = findViewById(R.id.common_toolbar_title);
        textView.setText(title);
    }

    public void setTitleRes(int res) {
        setTitle(getString(res));
    }
}
