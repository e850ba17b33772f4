/*
 * Sent gifts first get a combo count from showSentGift, and received gifts arrive with theirs.
 * Both then go through show, which picks a slot: the one already showing that sender's gift, else
 * a free one, else the oldest. show fills the slot and schedules its hide task. Slot state lives
 * in three parallel arrays indexed by slot, and everything runs on the main thread through one
 * Handler.
 */
package com.dg.newmeet.ui.gift;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dg.newmeet.network.response.GiftListResponse;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

/**
 * Shows gifts in two banner slots. A banner slides in, stays for 3 s and hides; a repeat of the
 * same gift from the same sender while its banner shows only updates the combo count and keeps it
 * up for another 3 s.
 */
public class GiftAnimController {

    /**
     * Both the banner display time and the window in which a repeated sent gift counts as a combo.
     */
    private static final long SHOW_MILLIS = 3000;

    private final Fragment fragment;
    private final View[] slots;
    /**
     * What each slot currently shows; set back to null by its hide task, which frees the slot.
     */
    private final GiftMessageData[] shown = new GiftMessageData[2];
    /**
     * When each slot was last filled or refreshed, in elapsedRealtime milliseconds, used to pick
     * the oldest slot.
     */
    private final long[] shownAt = new long[2];
    /**
     * One runnable per slot, built once, so removeCallbacks can cancel exactly that slot's pending
     * hide.
     */
    private final Runnable[] hideTasks = new Runnable[2];
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Code, time and combo of the user's last sent gift, carried between calls.
     */
    private int lastSentCode;
    private long lastSentTime;
    private int sentCombo;

    public GiftAnimController(Fragment fragment, View giftLog1, View giftLog2) {
        this.fragment = fragment;
        this.slots = new View[]{giftLog1, giftLog2};
        for (int i = 0; i < slots.length; i++) {
            final int index = i;
            hideTasks[i] = () -> {
                slots[index].setVisibility(View.INVISIBLE);
                shown[index] = null;
            };
        }
    }

    public void showReceivedGift(GiftMessageData data) {
        show(data);
    }

    /**
     * The user's own gift; a repeat of the same gift within 3 s raises the combo.
     */
    public void showSentGift(GiftListResponse.GiftInfo giftInfo) {
        long now = SystemClock.elapsedRealtime();
        // The window slides from the previous send. For example, code 5 at 0 ms gives combo 1 and
        // again at 2000 ms gives 2. At 5500 ms it is 3500 ms after the last send, so the count
        // resets to 1. A different code also resets it.
        sentCombo = (giftInfo.code == lastSentCode && now - lastSentTime < SHOW_MILLIS) ? sentCombo + 1 : 1;
        lastSentCode = giftInfo.code;
        lastSentTime = now;

        UserBean mine = UserSessionManager.getUserBean();
        String myId = UserSessionManager.getUserId();
        // An empty or non-numeric own id becomes sender 0.
        long senderId = !TextUtils.isEmpty(myId) && TextUtils.isDigitsOnly(myId) ? Long.parseLong(myId) : 0L;
        show(GiftMessageData.create(giftInfo.code, giftInfo.name, giftInfo.icon, senderId,
                mine != null ? mine.getAvatar() : "", mine != null ? mine.getNickName() : "", sentCombo));
    }

    private void show(GiftMessageData data) {
        // Returns before touching any view if the fragment is not attached, since getString below
        // needs its context.
        if (!fragment.isAdded() || data == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < slots.length; i++) {
            // A slot counts as a repeat only while it still shows the same sender's gift with the
            // same code. Once hidden, its data is null and the next one is new.
            if (shown[i] != null && shown[i].senderId == data.senderId && shown[i].code == data.code) {
                index = i;
            }
        }
        boolean repeat = index >= 0;
        if (!repeat) {
            // A free slot, else the one shown longest.
            index = shown[0] == null ? 0 : shown[1] == null ? 1 : (shownAt[0] <= shownAt[1] ? 0 : 1);
        }
        View slot = slots[index];
        shown[index] = data;
        // A repeat refreshes this time too, so a gift that keeps combining is never treated as the
        // oldest.
        shownAt[index] = SystemClock.elapsedRealtime();

        ((SimpleDraweeView) slot.findViewById(R.id.gift_sender_avatar)).setImageURI(data.senderAvatar);
        ((TextView) slot.findViewById(R.id.gift_sender_name)).setText(
                fragment.getString(R.string.gift_sent_by, data.senderName != null ? data.senderName : ""));
        ((TextView) slot.findViewById(R.id.gift_name)).setText(data.name);
        ((SimpleDraweeView) slot.findViewById(R.id.gift_icon)).setImageURI(data.icon);
        TextView comboView = slot.findViewById(R.id.gift_combo);
        comboView.setText(fragment.getString(R.string.gift_combo, data.combo));

        slot.setVisibility(View.VISIBLE);
        // Only a new banner slides in from one width off the left edge; a repeat stays in place
        // and just updates its texts.
        if (!repeat) {
            slot.setTranslationX(-slot.getWidth());
            slot.animate().translationX(0).setDuration(300).start();
        }
        // The combo pops from 1.6× to normal size over 200 ms on every update, repeats included.
        comboView.setScaleX(1.6f);
        comboView.setScaleY(1.6f);
        comboView.animate().scaleX(1f).scaleY(1f).setDuration(200).start();

        // Cancels the pending hide, so the banner stays up for 3 s after the latest gift rather
        // than the first.
        handler.removeCallbacks(hideTasks[index]);
        handler.postDelayed(hideTasks[index], SHOW_MILLIS);
    }
}
