/*
 * Shows a centred rating prompt after a given screen is gone, and sends the user's good or bad
 * verdict for a chat to the server. showOnOwnerDestroy waits for the owner's lifecycle to end,
 * then showDialog builds the dialog on whatever activity ForegroundChecker reports in front and
 * closes it when that activity pauses. An emoji tap calls submitRating, whose RxJava request runs
 * on the io scheduler and closes the dialog on the main thread when the reply comes. Each show and
 * each emoji tap is reported to StatReporter.
 */
package com.dg.newmeet.ui.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.api.ChatApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.ForegroundChecker;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Rating prompt with bad and good emoji buttons. Choosing one posts the rating for chatId, and the
 * dialog closes once that request succeeds or fails.
 */
public class RateVideoChatDialog extends Dialog implements View.OnClickListener {

    private final String chatId;

    View dialogView;

    private ImageView badEmojiView;
    private ImageView goodEmojiView;
    private View closeView;

    /**
     * The constructor is private, so only showDialog creates instances, always with a foreground
     * activity. The window layout is applied before setContentView. Because the layout is inflated
     * with a null parent, its root layout params are dropped and the window attributes decide the
     * size.
     */
    private RateVideoChatDialog(Activity context, String chatId) {
        super(context, R.style.DialogStyle);
        this.chatId = chatId;

        applyWindowLayout();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        dialogView = LayoutInflater.from(context).inflate(R.layout.wemt_dialog_evalute_vchat, null);

        setContentView(dialogView);
        bindViews();
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 80% of the screen width, for example 864 px on a 1080 px screen, and the
        // height wraps the content. Assigning flags replaces every existing window flag with
        // FLAG_DIM_BEHIND alone, which lets dimAmount 0.7 darken the activity behind.
        params.width = (int) (DensityUtils.getScreenWidth() * 0.8f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.RGBA_8888;
        window.setAttributes(params);
    }

    // Shows the rating dialog once the owner screen has been destroyed.
    public static void showOnOwnerDestroy(FragmentActivity owner, String chatId) {
        // An already destroyed lifecycle sends no further ON_DESTROY, so the dialog is shown at
        // once in that case. Otherwise the observer shows it when the event arrives.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            showDialog(chatId);
        } else {
            owner.getLifecycle().addObserver( (LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    showDialog(chatId);
                }
            });
        }
    }

    private void submitRating(String rating) {
        // The results are observed on the main thread, so dismiss and Toast run on the UI thread.
        // On success the dialog shows the confirmation toast and then closes. On error it closes
        // and then shows the no-internet toast, so the dialog closes after either reply.
        ApiClient.createService(ChatApi.class)
                .rateChat(chatId, rating)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse>() {
                    @Override public void onNext(DataResponse response) {
                        super.onNext(response);
                        Toast.makeText(MeetApp.getContext(), R.string.tip_rate_videochat_success,
                                Toast.LENGTH_SHORT).show();
                        dismiss();
                    }

                    @Override public void onError(Throwable throwable) {
                        super.onError(throwable);
                        dismiss();
                        Toast.makeText(MeetApp.getContext(), R.string.no_internet,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void bindViews() {
        closeView = dialogView.findViewById(R.id.tv_close);
        badEmojiView = dialogView.findViewById(R.id.imv_bad_emoji);
        goodEmojiView = dialogView.findViewById(R.id.imv_good_emoji);

        badEmojiView.setOnClickListener(this);
        goodEmojiView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    /**
     * The dialog attaches to the activity in front at call time, not to the owner passed to
     * showOnOwnerDestroy, which is already destroyed by then. If no activity is in front, or it is
     * finishing, no prompt is shown for this chat.
     */
    private static void showDialog(String chatId) {
        Activity activity = ForegroundChecker.getForegroundActivity();
        if (activity != null && !activity.isFinishing()) {
            RateVideoChatDialog rateDialog = new RateVideoChatDialog(activity, chatId);
            rateDialog.show();
            // A host that is not a ComponentActivity gets no pause hook, and the dialog stays open
            // until a button, a back press or the request reply closes it.
            if (activity instanceof ComponentActivity) {
                // Close the dialog as soon as the hosting activity is paused. The observer goes
                // with the dialog, however it closes.
                Lifecycle lifecycle = ((ComponentActivity)activity).getLifecycle();
                LifecycleEventObserver pauseObserver = new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_PAUSE) {
                            rateDialog.dismiss();
                        }
                    }
                };
                lifecycle.addObserver(pauseObserver);
                rateDialog.setOnDismissListener(dialog -> lifecycle.removeObserver(pauseObserver));
            }

        }
    }

    /**
     * Because the dialog is cancelable, the base call already cancels it. The dismiss that follows
     * then runs on a closed dialog, which Dialog ignores.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // The show event is reported only after the base show has run, once for each call.
        StatReporter.reportShow("p_dlg_rate_vdo");
    }

    @Override
    public void onClick(View v) {
        // buttonName stays null for the close view and any other view, so only the two emoji taps
        // report an action. The report goes out right after the request starts, before its reply
        // arrives.
        String buttonName = null;
        if (v == badEmojiView) {
            submitRating("bad");
            buttonName = "btn_bad";
        } else if (v == goodEmojiView) {
            submitRating("good");
            buttonName = "btn_good";
        } else if (v == closeView) {
            dismiss();
        }
        if (buttonName == null) {
            return;
        }
        StatReporter.reportAction("p_dlg_rate_vdo", buttonName);
    }

}
