/*
 * Shows a mutual-like screen for the matched user passed as a parcelable extra: both avatars slide
 * toward the centre with a pulsing heart, then two staggered wave rings pulse in a loop that
 * restarts itself. The user can reject, which closes the screen with RESULT_OK and bumps a reject
 * counter. The user can accept, which starts a video call under request code 330; its return also
 * closes this screen. Once two rejects are counted, the reject button is replaced by say-hello,
 * which posts a random greeting into the private IM conversation and opens it. The counter is
 * static, so it carries across instances in the same process.
 */
package com.dg.newmeet.ui.match;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.utils.DensityUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.Random;

public class PeerLikeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key for the MatchedUser parcelable; start writes it and onCreate reads it back.
     */
    private static final String k_matched_user = "k_matched_user";

    private MatchedUser matchedUser;

    private SimpleDraweeView peerIcon;
    private SimpleDraweeView selfIcon;
    private ImageView loveIcon;
    private ImageView rejectButton;
    private ImageView acceptButton;
    /**
     * Static so it outlives each screen: incremented on every reject, cleared when the say-hello
     * layout is shown or by resetRejectCount.
     */
    private static int rejectCount = 0;
    private TextView sayHelloButton;
    private TextView rejectText;

    private TextView guideCallTip;

    private ObjectAnimator waveAnimator1;
    private ObjectAnimator waveAnimator2;
    private View waveView1;
    private View waveView2;
    private TextView likeTipTwo;
    /**
     * Kept as one Runnable instance so the exact object posted in onCreate can be removed again in
     * onDestroy.
     */
    private final Runnable waveStarter = this::startWaveAnimation;

    /**
     * The caller gets RESULT_OK from the reject and say-hello paths and after a returned call.
     * Leaving any other way keeps the default result.
     */
    public static void start(Activity activity, MatchedUser user, int requestCode) {
        Intent i = new Intent(activity, PeerLikeActivity.class);
        i.putExtra(k_matched_user, user);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a wave start still pending on the view's queue so it does not run after the
        // activity is gone.
        peerIcon.removeCallbacks(waveStarter);
        cancelWaveAnimators();
    }

    /**
     * Listeners are removed before cancel because cancel still fires onAnimationEnd.
     * waveAnimator2's end listener would otherwise call startWaveAnimation and restart the loop.
     */
    private void cancelWaveAnimators() {
        if (waveAnimator1 != null) {
            waveAnimator1.removeAllListeners();
            waveAnimator1.removeAllUpdateListeners();
            waveAnimator1.cancel();
            waveAnimator1 = null;
        }

        if (waveAnimator2 != null) {
            waveAnimator2.removeAllListeners();
            waveAnimator2.removeAllUpdateListeners();
            waveAnimator2.cancel();
            waveAnimator2 = null;
        }
    }

    /**
     * Lets other screens clear the shared counter.
     */
    public static void resetRejectCount() {
        rejectCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            matchedUser = intent.getParcelableExtra(k_matched_user);
        }
        HashMap<String, String> params = new HashMap<>();
        // Evaluated before bindViews, which resets the counter to 0 when the limit is reached, so
        // the report sees the count from before that reset.
        params.put("k_sayhello", String.valueOf(isRejectLimitReached()));
        params.put("attach_babyid", String.valueOf(matchedUser.userId));
        StatReporter.reportShow("m_match", "p_peerlike", params);
        setContentView(R.layout.frgmt_peer_like);
        bindViews();

        populateViews();
        // Entrance starts at 200 ms and lasts 1500 ms, so waves start at 1700 ms, just as the
        // avatars settle.
        peerIcon.postDelayed(this::startEntranceAnimation, 200);
        peerIcon.postDelayed(waveStarter, 1700);
    }

    private void populateViews() {
        GenericDraweeHierarchy peerHierarchy = peerIcon.getHierarchy();
        // Gender 1 gets the female placeholder; any other value gets the male one.
        if (matchedUser.gender == 1) {
            peerHierarchy.setPlaceholderImage(R.mipmap.ic_avater_female);
        } else {
            peerHierarchy.setPlaceholderImage(R.mipmap.ic_avater_male);
        }
        if (!TextUtils.isEmpty(matchedUser.avatar))
            peerIcon.setImageURI(matchedUser.avatar);

        UserBean selfUserBean = UserSessionManager.getUserBean();

        // Stays empty when there is no session user, in which case no URI is set and the
        // placeholder remains.
        String selfAvatar = "";
        GenericDraweeHierarchy hierarchy = selfIcon.getHierarchy();
        hierarchy.setPlaceholderImage(R.mipmap.ic_avater_male);
        if (selfUserBean != null) {
            if (selfUserBean.sex == 1) {
                hierarchy.setPlaceholderImage(R.mipmap.ic_avater_female);
            }
            selfAvatar = selfUserBean.getAvatar();
        }
        if (!TextUtils.isEmpty(selfAvatar))
            selfIcon.setImageURI(selfAvatar);

        Random random = new Random();
        // nextInt(2) yields 0 or 1, picking either tip string with equal chance.
        int index = random.nextInt(2);
        String name = matchedUser != null ? matchedUser.nickName : "";
        String callTip = index == 0 ? getString(R.string.call_tip_0, name) : getString(R.string.call_tip_1, name);
        guideCallTip.setText(callTip);
        likeTipTwo.setText(getString(R.string.like_each_tip_two, matchedUser.nickName));
    }

    private void bindViews() {
        peerIcon = findViewById(R.id.icon_peer);
        selfIcon = findViewById(R.id.icon_self);
        loveIcon = findViewById(R.id.imv_love);
        rejectText = findViewById(R.id.tv_call_reject);
        rejectButton = findViewById(R.id.imv_call_reject);
        rejectButton.setOnClickListener(this);
        acceptButton = findViewById(R.id.imv_call_accept);
        acceptButton.setOnClickListener(this);
        guideCallTip = findViewById(R.id.tv_guide_call_tip);
        waveView1 = findViewById(R.id.imv_anim_wave1);
        waveView2 = findViewById(R.id.imv_anim_wave2);
        likeTipTwo = findViewById(R.id.tv_like_tip_two);
        sayHelloButton = findViewById(R.id.tv_sayhello);
        sayHelloButton.setOnClickListener(this);
        // Reject is made INVISIBLE rather than GONE so it keeps its place, because both wave views
        // are re-anchored to circle around it.
        if (isRejectLimitReached()) {
            sayHelloButton.setVisibility(View.VISIBLE);
            rejectText.setVisibility(View.GONE);
            rejectButton.setVisibility(View.INVISIBLE);
            guideCallTip.setVisibility(View.GONE);
            // Starts a fresh count, so the say-hello layout appears again only after two more
            // rejects.
            rejectCount = 0;
            ((ConstraintLayout.LayoutParams) waveView1.getLayoutParams()).circleConstraint = R.id.imv_call_reject;
            ((ConstraintLayout.LayoutParams) waveView2.getLayoutParams()).circleConstraint = R.id.imv_call_reject;
        }
    }

    /**
     * Scale goes 1 → 1.38 at 75% (1125 ms) → 1.2 at 1500 ms while alpha fades 1 → 0.4 → 0. The
     * second ring starts 800 ms later and ends at 2300 ms. Its end rebuilds both animators, so one
     * cycle lasts 2300 ms.
     */
    private void startWaveAnimation() {
        Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
        Keyframe kf1 = Keyframe.ofFloat(0.75f, 1.38f);
        Keyframe kf2 = Keyframe.ofFloat(1f, 1.2f);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, kf0, kf1, kf2);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, kf0, kf1, kf2);

        Keyframe kf3 = Keyframe.ofFloat(0f, 1f);
        Keyframe kf4 = Keyframe.ofFloat(0.75f, 0.4f);
        Keyframe kf5 = Keyframe.ofFloat(1f, 0f);
        PropertyValuesHolder pvhA = PropertyValuesHolder.ofKeyframe(View.ALPHA, kf3, kf4, kf5);

        // The fields are replaced on every cycle; the holders are shared by both rings, so they
        // animate identically.
        waveAnimator1 = ObjectAnimator.ofPropertyValuesHolder(waveView1, pvhX, pvhY, pvhA);
        waveAnimator1.setDuration(1500);

        waveAnimator2 = ObjectAnimator.ofPropertyValuesHolder(waveView2, pvhX, pvhY, pvhA);
        waveAnimator2.setDuration(1500);
        waveAnimator2.setStartDelay(800);
        waveAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                startWaveAnimation();
            }
        });

        waveAnimator1.start();
        waveAnimator2.start();
    }

    /**
     * Values are spread evenly over the duration. With four translation values each segment is 500
     * ms: the peer icon moves to screenHalf, backs off by 10 dp, then settles 5 dp short. The self
     * icon mirrors this with negative offsets.
     */
    private void startEntranceAnimation() {
        int screenHalf = DensityUtils.getScreenWidth(this) / 2;
        int iconMargin = DensityUtils.dp2px(this, 10);
        int margin = DensityUtils.dp2px(this, 5);
        PropertyValuesHolder poofX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, screenHalf, screenHalf - iconMargin, screenHalf - margin);
        PropertyValuesHolder poofA = PropertyValuesHolder.ofFloat(View.ALPHA, 0.3f, 1, 1, 1);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(peerIcon, poofX, poofA);
        anim.setDuration(1500);

        PropertyValuesHolder poofX2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -screenHalf, -screenHalf + iconMargin, -screenHalf + margin);
        // Reuses the same alpha holder, so both avatars fade in from 0.3 over the first 500 ms.
        ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(selfIcon, poofX2, poofA);
        anim2.setDuration(1500);

        PropertyValuesHolder poofSx = PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1.1f, 0.85f, 1.1f, 0.85f, 1f);
        PropertyValuesHolder poofSy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1.1f, 0.85f, 1.1f, 0.85f, 1f);
        // The heart grows from 0 and wobbles between 1.1 and 0.85 before resting at 1. It runs
        // from 550 ms to 1550 ms, ending just after the avatars.
        ObjectAnimator loveAnim = ObjectAnimator.ofPropertyValuesHolder(loveIcon, poofSx, poofSy);
        loveAnim.setDuration(1000);
        loveAnim.setStartDelay(550);

        AnimatorSet set = new AnimatorSet();
        set.play(anim).with(anim2).with(loveAnim);
        set.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 330 is the request code used for the video call; whatever that call returns, this screen
        // closes with RESULT_OK.
        if (requestCode == 330) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean isRejectLimitReached() {
        // True once two or more rejects have been counted.
        return rejectCount >= 2;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.imv_call_reject:
                // Counted before finishing so the next instance of this screen reads the new
                // value.
                rejectCount += 1;
                StatReporter.reportEvent("m_match", "btn_peerlike_reject");
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.imv_call_accept:
                StatReporter.reportEvent("m_match", "btn_peerlike_call");
                VideoUserInfo videoUserInfo = new VideoUserInfo(matchedUser.userId, matchedUser.nickName,
                        matchedUser.avatar, matchedUser.gender, matchedUser.country, matchedUser.age, true);
                // The call's result returns through onActivityResult under code 330.
                VideoChatActivity.startCallForResult(this, "card_like", videoUserInfo, 330);
                break;
            case R.id.tv_sayhello:
                final String targetId = String.valueOf(matchedUser.userId);
                // Looks up the conversation asynchronously; when none exists, onSuccess builds a
                // local one titled with the peer's nickname.
                RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, targetId, new RongIMClient.ResultCallback<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        if (conversation == null) {
                            conversation = Conversation.obtain(Conversation.ConversationType.PRIVATE, targetId, matchedUser.nickName);
                        }
                        // Picks a random greeting and inserts it locally as an outgoing message
                        // marked SENT, then opens the conversation and closes this screen.
                        String[] hello = getResources().getStringArray(R.array.txt_hellos);
                        Random r = new Random();
                        int index = r.nextInt(hello.length);
                        String msgHello = hello[index];
                        TextMessage message = TextMessage.obtain(msgHello);
                        RongIMClient.getInstance().insertOutgoingMessage(Conversation.ConversationType.PRIVATE, String.valueOf(matchedUser.userId), Message.SentStatus.SENT, message, null);
                        ConversationActivity.start(PeerLikeActivity.this, conversation, "p_peerlike");
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
                // Reported at click time, before the asynchronous lookup completes.
                StatReporter.reportEvent("m_match", "btn_sayhello");
                break;
        }
    }
}
