/*
 * Callers create it, bind every view, set the target id, then call init. init and the panel
 * methods use the bound views directly, so a missing bind fails there. init builds the emoji pages
 * and wires the two buttons and the edit text. togglePanel, hidePanels and setPanelsShown then
 * move the screen between keyboard, emoji panel and gift panel. The gift panel object is created
 * on its first opening and kept.
 */
package com.dg.newmeet.im.widget;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dg.newmeet.im.emoji.EmojiAdapter;
import com.dg.newmeet.im.emoji.EmojiBean;
import com.dg.newmeet.im.emoji.EmojiPagerAdapter;
import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches the chat screen's input between the keyboard, the emoji panel and the gift panel. Both
 * panels sit in the root panel below the input row; opening one hides the keyboard and the other,
 * and tapping its button again goes back to the keyboard.
 */
public class InputPanelManager {

    /**
     * 80 emoji in pages of 20 give 4 pages. Each page also holds a delete key, so it has 21 cells
     * in 7 columns, which is 3 rows.
     */
    private static final int EMOJI_COLUMNS = 7;
    private static final int EMOJI_PER_PAGE = 20;
    /**
     * The first code point; emoji i uses this value plus i.
     */
    private static final int FIRST_EMOJI = 0x1F600;
    private static final int EMOJI_COUNT = 80;

    private final Activity activity;
    private final InputMethodManager inputManager;
    private ImageView sendButton;
    private EditText editText;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout rootPanel;
    private LinearLayout emotionPanel;
    private LinearLayout giftPanel;
    private ImageView giftButton;
    private ImageView emojiButton;
    private String targetId;
    /**
     * Null until the gift panel is first opened.
     */
    private GiftPanel gifts;

    private InputPanelManager(Activity activity) {
        this.activity = activity;
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static InputPanelManager create(Activity activity) {
        return new InputPanelManager(activity);
    }

    public void bindSendButton(ImageView sendButton) {
        this.sendButton = sendButton;
    }

    public void bindEditText(EditText editText) {
        this.editText = editText;
    }

    /** The chat list's container; its height is held while a panel takes the keyboard's place. */
    public void bindSwipeRefresh(SwipeRefreshLayout swipeRefresh) {
        this.swipeRefresh = swipeRefresh;
    }

    public void bindRootPanel(RelativeLayout rootPanel) {
        this.rootPanel = rootPanel;
    }

    public void bindEmotionPanel(LinearLayout emotionPanel) {
        this.emotionPanel = emotionPanel;
    }

    public void bindGiftPanel(LinearLayout giftPanel) {
        this.giftPanel = giftPanel;
    }

    public void bindGiftButton(ImageView giftButton) {
        this.giftButton = giftButton;
    }

    public void bindEmojiButton(ImageView emojiButton) {
        this.emojiButton = emojiButton;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void init() {
        buildEmojiPages();
        emojiButton.setOnClickListener(v -> togglePanel(emotionPanel, emojiButton));
        giftButton.setOnClickListener(v -> togglePanel(giftPanel, giftButton));
        // Typing goes back to the keyboard, which the system opens on the tap.
        editText.setOnTouchListener((v, event) -> {
            // Reacts only on ACTION_UP while the panel area is shown. Returning false lets the
            // edit text still take the touch, place the cursor and bring up the keyboard.
            if (event.getAction() == MotionEvent.ACTION_UP && rootPanel.getVisibility() == View.VISIBLE) {
                hidePanels();
                setPanelsShown(false);
            }
            return false;
        });
        // The screen starts with the panel area gone and no panel selected.
        setPanelsShown(false);
        hidePanels();
    }

    /** Shows or hides the area that holds the panels. */
    public void setPanelsShown(boolean shown) {
        rootPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Hides both panels and the keyboard. */
    public void hidePanels() {
        emotionPanel.setVisibility(View.GONE);
        giftPanel.setVisibility(View.GONE);
        emojiButton.setSelected(false);
        giftButton.setSelected(false);
        // Uses the edit text's window token, so the keyboard is hidden from that window.
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void togglePanel(LinearLayout panel, ImageView button) {
        // A second tap on the open panel's button closes it. Focus is requested first so the
        // keyboard has a view to open for.
        if (panel.getVisibility() == View.VISIBLE) {
            hidePanels();
            setPanelsShown(false);
            editText.requestFocus();
            inputManager.showSoftInput(editText, 0);
            return;
        }
        // Pins the list before the keyboard goes, so the freed space does not stretch the list
        // while the panel is still coming in.
        holdListHeight();
        // Also hides the other panel and clears its button's selected state, so only one panel is
        // ever open.
        hidePanels();
        setPanelsShown(true);
        panel.setVisibility(View.VISIBLE);
        button.setSelected(true);
        if (panel == giftPanel) {
            if (gifts == null) {
                // Receives half the screen width in pixels and the chat's target id as it stands
                // at first opening.
                gifts = new GiftPanel(activity, activity.getResources().getDisplayMetrics().widthPixels / 2, targetId);
            }
            // The gift list may arrive after the screen opened, so each opening builds from the latest.
            gifts.loadGifts();
        }
    }

    /** Keeps the list from jumping while the keyboard goes and the panel comes. */
    private void holdListHeight() {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) swipeRefresh.getLayoutParams();
        // Fixes the list at its current pixel height with no weight. After 200 ms it returns to
        // height 0 and weight 1, filling whatever space the panel leaves.
        params.height = swipeRefresh.getHeight();
        params.weight = 0;
        swipeRefresh.requestLayout();
        swipeRefresh.postDelayed(() -> {
            params.height = 0;
            params.weight = 1;
            swipeRefresh.requestLayout();
        }, 200);
    }

    /** Pages of emoji with a delete key (id 0) at the end of each; a tap types into the edit text. */
    private void buildEmojiPages() {
        ViewPager pager = activity.findViewById(R.id.vp_emoji);
        List<View> pages = new ArrayList<>();
        // start takes 0, 20, 40 and 60. The min keeps a last partial page in bounds if the count
        // ever stops dividing evenly.
        for (int start = 0; start < EMOJI_COUNT; start += EMOJI_PER_PAGE) {
            List<EmojiBean> emojis = new ArrayList<>();
            for (int i = start; i < Math.min(start + EMOJI_PER_PAGE, EMOJI_COUNT); i++) {
                EmojiBean bean = new EmojiBean();
                // Real emoji get ids from 1, which leaves 0 free for the delete key.
                bean.setId(i + 1);
                bean.setUnicodeInt(FIRST_EMOJI + i);
                emojis.add(bean);
            }
            // Appended after each page's emoji as the delete key that the click handler recognises
            // by id 0.
            emojis.add(new EmojiBean());
            EmojiAdapter adapter = new EmojiAdapter(emojis, EMOJI_PER_PAGE + 1, 0);
            adapter.setOnItemClickListener((emojiAdapter, view, position) -> {
                EmojiBean bean = (EmojiBean) emojiAdapter.getData().get(position);
                if (bean.getId() == 0) {
                    // Sent as a key event so the edit text deletes before the cursor, the same way
                    // the keyboard's delete key does.
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    // getSelectionStart is −1 when the text has no cursor, so the max inserts at
                    // the start instead.
                    editText.getText().insert(Math.max(editText.getSelectionStart(), 0), bean.getEmoji());
                }
            });
            RecyclerView page = new RecyclerView(activity);
            page.setLayoutManager(new GridLayoutManager(activity, EMOJI_COLUMNS));
            page.setAdapter(adapter);
            pages.add(page);
        }
        pager.setAdapter(new EmojiPagerAdapter(pages));
    }
}
