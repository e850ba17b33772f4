/*
 * Manual test screen where each button triggers one feature directly. The buttons cover an S3
 * bitmap upload, the recharge, currency and VIP dialogs, a delayed order flow built from a fixed
 * user, a preference write and a deliberate crash. All buttons share the single onClick
 * dispatcher, which is registered in onCreate.
 */
package com.dg.newmeet.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.network.s3.BitmapToS3Uploader;
import com.dg.newmeet.vip.pay.repurchase.OldUserRepurchaseDialog;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.baby.OrderNotifier;
import com.dg.newmeet.ui.baby.RushOrCallBackActivity;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.ui.videochat.RechargeDialog;
import com.dg.newmeet.ui.widget.CurrencyDialog;
import com.dg.newmeet.utils.ForegroundChecker;
import com.google.gson.Gson;
import com.videochat.livechat.wemeet.R;

public class TestActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Must run after setContentView, since each id is looked up in the inflated layout.
     */
    private void initClickListeners() {
        findViewById(R.id.btn_test_called).setOnClickListener(this);
        findViewById(R.id.btn_test_calling).setOnClickListener(this);
        findViewById(R.id.btn_test_s3).setOnClickListener(this);
        findViewById(R.id.btn_test_nocoin_dialog).setOnClickListener(this);
        findViewById(R.id.btn_baby_accept).setOnClickListener(this);
        findViewById(R.id.btn_can_receive_notify).setOnClickListener(this);
        findViewById(R.id.btn_test_vip_dialog).setOnClickListener(this);
        findViewById(R.id.btn_test_currency).setOnClickListener(this);
        findViewById(R.id.btn_test_crash).setOnClickListener(this);
        findViewById(R.id.btn_reset_videocount).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset_videocount:
                ConfigPrefs.putString("k_match_video_count_perday", "");
                break;
            case R.id.btn_test_s3:
                // Decodes the launcher icon and hands it to BitmapToS3Uploader with the /avatar/
                // path prefix, then starts the upload.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                BitmapToS3Uploader uploader = new BitmapToS3Uploader(bitmap, "/avatar/");
                uploader.start();
                break;
            case R.id.btn_test_nocoin_dialog:
                RechargeDialog dialog = new RechargeDialog(this, null, "test", "");
                dialog.show();
                break;
            case R.id.btn_test_currency:
                CurrencyDialog currencyDialog = new CurrencyDialog(this);
                currencyDialog.show();
                break;

            case R.id.btn_baby_accept:
                // The no-argument Handler binds to the current thread's looper, the main one here.
                // After 2000 ms the runnable parses a UserInfo from fixed JSON. It opens
                // RushOrCallBackActivity when the app is in the foreground and posts an order
                // notification otherwise.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo userInfo = new Gson()
                                .fromJson("{\"country\":\"IND\",\"amount\":3000,\"balance\":3000,\"nickName\":\"guest_qUO4su\",\"avatar\":\"avatar\",\"lang\":\"en\",\"userId\":1300000004}",
                                        UserInfo.class);
                        if (ForegroundChecker.isInForeground()) {
                            // Started from the application context rather than from this activity.
                            RushOrCallBackActivity.startWithSource(MeetApp.getAppContext(), userInfo,
                                    "app");
                        } else {
                            OrderNotifier.showOrderNotification(userInfo);
                        }
                    }
                }, 2000);
                break;

            case R.id.btn_test_vip_dialog:
                LoginActivity.showBindLoginTip(this);
                // The listener is a method reference that dismisses whichever dialog it is handed.
                SubVipDialog vipDialog = new SubVipDialog(this, Dialog::dismiss);
                vipDialog.show();
                break;

            case R.id.btn_test_crash:
                // Thrown on purpose and not caught, so tapping this button crashes the app.
                throw new RuntimeException("bugly test exception");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        initClickListeners();
    }

    public void showNewUserBenefitDialog(View view) {
        // Not registered in initClickListeners. It forwards this activity to
        // OldUserRepurchaseDialog.tryShow with a null second argument.
        OldUserRepurchaseDialog.tryShow(this, null, "");
    }
}
