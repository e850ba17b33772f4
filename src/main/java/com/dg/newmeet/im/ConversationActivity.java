/*
 * Shows a one-to-one chat screen for a Rong IM conversation passed in the launching intent. It
 * loads history pages, sends text, and reacts to taps on message rows. onCreate runs initData
 * first because initViews, loadConversationInfo and bindListeners all read the conversation field.
 * Rows reach the adapter along four paths: history pages, send callbacks on both success and
 * error, the main-thread event subscriber for this target, and a delayed auto-reply task. After a
 * send succeeds, a canned incoming reply may be stored and shown after a random delay.
 */
package com.dg.newmeet.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.greendao.RongUserBean;
import com.dg.newmeet.greendao.RongUserLoader;
import com.dg.newmeet.im.conversation.ChatMessageAdapter;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.im.manager.MessageDispatchHelper;
import com.dg.newmeet.im.manager.NotifyMgr;
import com.dg.newmeet.im.message.IMVideoMessage;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.im.widget.AudioPlayer;
import com.dg.newmeet.im.widget.InputPanelManager;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.PlayActivity;
import com.dg.newmeet.ui.baby.BabyInfoActivity;
import com.dg.newmeet.ui.baby.ImagePreviewActivity;
import com.dg.newmeet.ui.baby.UserInfoActivity;
import com.dg.newmeet.ui.benefit.BenefitFloatingView;
import com.dg.newmeet.ui.gift.GiftManager;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.widget.WidgetPopupManager;
import com.dg.newmeet.utils.GsonUtils;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 聊天界面
 */
public class ConversationActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
            View.OnTouchListener, View.OnLayoutChangeListener {

    private ImageView backButton;
    private TextView titleView;

    private RecyclerView chatList;
    private ImageView videoButton;
    private ImageView sendButton;
    private EditText editText; //输入框

    private LinearLayout emotionPanel;
    private LinearLayout giftPanel;
    private ImageView emojiButton;//表情面板弹出按钮
    private ImageView giftButton;//礼物面板弹出按钮
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout rootPanel;
    private LinearLayoutManager layoutManager;
    private ChatMessageAdapter messageAdapter;
    private Conversation conversation;
    private InputPanelManager inputPanelManager;
    /**
     * Paging cursor for loadHistory: -1 before the first page, then the id of the oldest row
     * shown.
     */
    private int lastMessageId;

    private String fromPage;

    /**
     * Image view of the voice row whose animation is running. While it is non-null, a tap on any
     * voice row stops playback instead of starting another clip.
     */
    ImageView playingAudioView;

    /**
     * 进入聊天界面
     */
    public static void start(Context context, Conversation conversation){
        // Delegates with a null source page, so the back handling treats this launch as not coming
        // from a notification.
        start(context,conversation,null);
    }

    public static void start(Context context, Conversation conversation, String fromPage){
        // A null conversation launches nothing, because every later step of the screen reads it.
        if(conversation==null)return;
        Intent intent = new Intent(context, ConversationActivity.class);
        // The extra key is the class's simple name, and initData reads the conversation back under
        // the same key.
        intent.putExtra("ConversationActivity",conversation);
        intent.putExtra("from_page",fromPage);
        // A non-Activity context, such as the application context, has no task of its own, so
        // NEW_TASK is required for the launch to succeed.
        if(!(context instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

    }

    private void markAsRead(Conversation conversation){
        // Clears the unread state on the server side of the client. Only on success are the
        // integers 1 and 2 posted through EventPoster; errors are ignored.
        RongIMClient.getInstance().clearMessagesUnreadStatus(conversation.getConversationType(),conversation.getTargetId(),new RongIMClient.ResultCallback<Boolean>(){

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }

            @Override
            public void onSuccess(Boolean o) {
                EventPoster.postInteger(1);
                EventPoster.postInteger(2);
            }
        });
    }

    /**
     * Fetches up to 40 messages before lastMessageId. lastMessageId is -1 for the first page, as
     * set in initData. After that it takes the id at index 0 of getData(), so each refresh continues
     * from the head of the shown list. If that list is empty or its head is null, the previous
     * value is kept.
     */
    private void loadHistory(final boolean prepend){
        if (messageAdapter.getData().size()>0){
            if (null!=messageAdapter.getData().get(0)){
                lastMessageId = messageAdapter.getData().get(0).getMessageId();
            }
        }
        // Asks for 40 messages older than lastMessageId. With the first-load value of -1 the
        // cursor is not tied to any shown row.
        RongIMClient.getInstance().getHistoryMessages(conversation.getConversationType(),
                conversation.getTargetId(),lastMessageId,40,new RongIMClient.ResultCallback<List<Message>>(){

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // The refresh spinner is cleared on both outcomes, so a failed
                        // pull-to-refresh does not leave it spinning.
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(List<Message> messages) {
                        swipeRefresh.setRefreshing(false);
                        if(messages!=null&&messages.size()>0){
                            // The page is reversed before it is inserted. With prepend the whole
                            // page goes in at index 0, ahead of the current oldest row. Otherwise
                            // it is appended and the list scrolls to the page's last item.
                            Collections.reverse(messages);
                            if(prepend)
                                messageAdapter.addData(0,messages);
                            else{
                                messageAdapter.addData(messages);
                                // messages.size()-1 is the last index of this page only. It is the
                                // end of the list when the adapter was empty before, as on the
                                // first load from loadConversationInfo.
                                layoutManager.scrollToPosition(messages.size()-1);
                            }
                        }
                    }
                });
    }

    /**
     * Reports the button name under the key "btn" for the chat page; the send and video buttons
     * both call it before doing anything else.
     */
    private void trackButtonClick(String btn){
        HashMap<String,String> trackerMap = new HashMap<>();
        trackerMap.put("btn", btn);
        StatReporter.reportEvent("m_im","p_im_chat",trackerMap);
    }

    /**
     * Looks at the row just before the sent message in the adapter list. Only when that earlier
     * message passes matchesExtraCode does it build a canned incoming text that uses the earlier
     * message's target, type and sender.
     */
    private void scheduleAutoReply(Message targetMessage) {
        if(targetMessage==null || messageAdapter==null)return;
        List<Message> messages = messageAdapter.getData();
        int pos = messages.indexOf(targetMessage);
        // pos <= 0 covers both a message not found (indexOf gives -1) and a message in the first
        // row, which has nothing before it.
        if(pos <= 0) return;
        Message match = messages.get(pos-1);
        if(!MessageDispatchHelper.matchesExtraCode(match)) return;


        String[] txts = getResources().getStringArray(R.array.txt_callme);
        Random rand = new Random();
        int index = rand.nextInt(txts.length);
        // The delay is 10 to 59 seconds. For example, nextInt(50) returning 0 gives 10 s, and
        // returning 49 gives 59 s.
        int delaySeconds = 10 + rand.nextInt(50);

        TextMessage msgContent = TextMessage.obtain(txts[index]);
        Message msg = Message.obtain(match.getTargetId(), match.getConversationType(), msgContent);
        msg.setSenderUserId(match.getSenderUserId());
        msg.setMessageDirection(Message.MessageDirection.RECEIVE);

        // Seconds are converted to milliseconds here, so a delay of 25 s is posted as 25000.
        MainThreadExecutor.postDelayed(new DelayedInsertTask(this, msg), delaySeconds * 1000);
    }

    /**
     * Runs when the auto-reply delay ends and stores the prepared message as incoming in local
     * storage. If the screen is still open, the message gets received status 1 and is appended to
     * the list. Otherwise it gets status 0, and only the event integers 1 and 2 are posted.
     */
    static class DelayedInsertTask implements  Runnable {

        /**
         * A weak reference, so the pending delay does not keep a closed chat screen in memory.
         */
        private WeakReference<ConversationActivity> activityRef;

        private Message message;

        public DelayedInsertTask(ConversationActivity activity, Message message) {
            this.activityRef = new WeakReference<ConversationActivity>(activity);
            this.message = message;
        }

        private ConversationActivity getActivity(){
            return activityRef==null ? null : activityRef.get();
        }

        @Override
        public void run() {
            ConversationActivity activity = getActivity();
            // isFinishing covers a screen that is closing but not yet collected, so the row is not
            // appended to a screen being torn down.
            if(activity!=null && !activity.isFinishing()) {
                message.setReceivedStatus(new Message.ReceivedStatus(1));
                RongIMClient.getInstance().insertIncomingMessage(message.getConversationType(),
                        message.getTargetId(), message.getSenderUserId(), message.getReceivedStatus(),
                        message.getContent(),
                        null);
                activity.appendMessage(message);
            }else{
                message.setReceivedStatus(new Message.ReceivedStatus(0));
                RongIMClient.getInstance().insertIncomingMessage(message.getConversationType(),
                        message.getTargetId(), message.getSenderUserId(), message.getReceivedStatus(),
                        message.getContent(),
                        null);
                EventPoster.postInteger(1);
                EventPoster.postInteger(2);
            }

        }
    }


    /**
     * Resets the gift state and the paging cursor for this screen, reads the conversation and
     * source page from the intent, and reports the page view. It must run before the other setup
     * steps, since they all use conversation.
     */
    private void initData(){
        GiftManager.reset();
        lastMessageId = -1;
        conversation = getIntent().getParcelableExtra("ConversationActivity");
        fromPage = getIntent().getStringExtra("from_page");
        // Registers this activity for EventBus events so onEvent receives new messages; onDestroy
        // unregisters it.
        EventPoster.register(this);

        HashMap<String,String> trackerMap = new HashMap<String, String>();
        trackerMap.put("key_from", fromPage);
        trackerMap.put("attach_babyid", conversation.getTargetId());
        StatReporter.reportShow("p_im_chat",trackerMap);
    }

    private void bindListeners(){
        // The notification id is the target id parsed as an int, so a target id that is not a
        // decimal integer makes parseInt throw NumberFormatException.
        NotifyMgr.cancelNotification(Integer.parseInt(conversation.getTargetId()));

        markAsRead(conversation);

        chatList.addOnLayoutChangeListener(this);
        chatList.setOnTouchListener(this);
        sendButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Row child clicks are handled by the view id that was tapped, and the position indexes
        // the adapter's list.
        messageAdapter.setOnItemChildClickListener((adapter, view, position) -> {

                switch (view.getId()){
                    case R.id.chat_item_header:
                        Message message = messageAdapter.getData().get(position);
                        // Baby users open the peer's user profile by id. Other users open
                        // BabyInfoActivity with a summary that holds only the userId.
                        if(UserSessionManager.isBabyUser()){
                            UserInfoActivity.startWithUserId(ConversationActivity.this, message.getTargetId());
                        }else{
                            UserSummary userSummary = new UserSummary();
                            userSummary.userId = message.getTargetId();
                            BabyInfoActivity.start(ConversationActivity.this, userSummary, "ConversationActivity");
                        }

                        break;
                    case R.id.btn_action:
                    case R.id.chat_item_content_text:
                        Message m = messageAdapter.getData().get(position);
                        // Only a cancelled-call message starts a new call to this conversation's
                        // target. Taps on any other text or action do nothing.
                        if(MessageDispatchHelper.isCancelledCall(m.getContent())){
                            VideoChatActivity.fetchUserAndCall(conversation.getTargetId(), "msg",true, true);
                        }
                        break;
                    case R.id.chat_item_audio_layout_content://语音消息
                        // A tap while a clip is playing only stops it and resets that row's icon
                        // to the static drawable, even when the tap is on a different voice row.
                        if(null!=playingAudioView){
                            playingAudioView.setBackgroundResource(R.drawable.meet_auto_left_icon_3);

                            playingAudioView = null;
                            AudioPlayer.stop();

                        } else {
                            // Any playback is stopped before a new clip starts, so two clips never
                            // overlap.
                            AudioPlayer.stop();

                            playingAudioView = view.findViewById(R.id.chat_item_audio_img);
                            playingAudioView.setBackgroundResource(R.drawable.audio_animation_left_list);
                            ((AnimationDrawable)playingAudioView.getBackground()).start();
                            // The cast relies on the tapped view id belonging only to voice rows.
                            VoiceMessage msgContent = (VoiceMessage)messageAdapter.getData().get(position).getContent();
                            AudioPlayer.play(
                                    ConversationActivity.this ,
                                    msgContent.getUri().toString(),
                                    new PlaybackCompleteListener(ConversationActivity.this));
                        }
                        break;
                    case R.id.chat_item_content_image://图片消息
                        ArrayList<String> imgList = new ArrayList<>();//预览的图片信息
                        message = messageAdapter.getData().get(position);
                        ImageMessage imageMessage = (ImageMessage)message.getContent();
                        // The preview gets a single-image list and opens it at index 0.
                        imgList.add(imageMessage.getMediaUrl().toString());
                        ImagePreviewActivity.start(ConversationActivity.this,imgList,0);
                        break;
                    case R.id.chat_item_content_video://视频消息
                        message = messageAdapter.getData().get(position);
                        //消息内容
                        ImCustomMessage imCustomMessage = (ImCustomMessage)message.getContent();
                        // The custom message body is JSON that is parsed into IMVideoMessage. A body
                        // that cannot be parsed has no video to play.
                        String video = imCustomMessage.getBody();
                        IMVideoMessage videoMessage = GsonUtils.fromJson(video, IMVideoMessage.class);
                        if (videoMessage != null)
                            PlayActivity.start(ConversationActivity.this,videoMessage.getContent(),"");
                        break;
                    case R.id.chat_item_fail://失败重发
                        // Resends the failed message through the normal send path, which adds its
                        // row again, so the failed row goes first.
                        Message failed = (Message)adapter.getData().get(position);
                        messageAdapter.remove(position);
                        sendMessage(failed);
                        break;
                }
        });

    }

    /**
     * Finds the views, creates the adapter with an empty list, and wires InputPanelManager. The
     * gift button is hidden for baby users.
     */
    private void initViews(){
        setLightStatusBar(this,true);

        this.videoButton = findViewById(R.id.conversation_video);
        this.emojiButton = findViewById(R.id.conversation_emoji);
        this.giftButton = findViewById(R.id.conversation_gift);
        if(UserSessionManager.isBabyUser()) giftButton.setVisibility(View.GONE);
        else giftButton.setVisibility(View.VISIBLE);
        this.editText = findViewById(R.id.conversation_edt);
        this.sendButton = findViewById(R.id.conversation_send);

        this.rootPanel = findViewById(R.id.panel_root);
        this.emotionPanel = findViewById(R.id.rl_emotion);
        this.giftPanel = findViewById(R.id.rl_gift);

        this.chatList = findViewById(R.id.rv_chat_list);
        this.swipeRefresh = findViewById(R.id.swipe_chat);
        swipeRefresh.setOnRefreshListener(this);

        this.messageAdapter = new ChatMessageAdapter(new ArrayList<>(), this);
        layoutManager = new LinearLayoutManager(this);
        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(messageAdapter);

        backButton = findViewById(R.id.common_toolbar_back);
        titleView = findViewById(R.id.common_toolbar_title);

        // Every view is bound before init() is called, and the target id is set after init().
        inputPanelManager = InputPanelManager.create(this);
        inputPanelManager.bindSendButton(sendButton);
        inputPanelManager.bindEditText(editText);
        inputPanelManager.bindSwipeRefresh(swipeRefresh);
        inputPanelManager.bindRootPanel(rootPanel);
        inputPanelManager.bindEmotionPanel(emotionPanel);

        inputPanelManager.bindGiftPanel(giftPanel);
        inputPanelManager.bindGiftButton(giftButton);

        inputPanelManager.bindEmojiButton(emojiButton);
        inputPanelManager.init();
        inputPanelManager.setTargetId(conversation.getTargetId());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setSelected(s.toString().length() > 0);
            }
        });
        // The watcher fires only on text changes, so this line sets the send button's starting
        // state from the text already present.
        sendButton.setSelected(editText.getEditableText().toString().length() > 0);
    }

    /**
     * Sets the title from the loaded user name; on error the title stays as it was. The first
     * history page is then loaded and appended.
     */
    private void loadConversationInfo(){
        RongUserLoader.loadRongUser(conversation.getTargetId(), true, new RongUserLoader.LoadCallback() {
            @Override
            public void onError() {

            }

            @Override
            public void onLoaded(RongUserBean userBean) {
                titleView.setText(userBean.getUserName());
            }
        });
        loadHistory(false);
    }

    private void loadOlderMessages(){
        loadHistory(true);
    }

    /**
     * Posted so it runs after pending layout. When getItemCount() is 0, nothing scrolls, which avoids an
     * index of -1.
     */
    private void scrollToLatest(){
        chatList.post(() -> {
            if(messageAdapter.getItemCount() > 0){
                chatList.scrollToPosition(messageAdapter.getItemCount()-1);
            }
        });
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh loads the next older page and puts it at the top.
        loadOlderMessages();
    }

    /**
     * Adds one row at the end and scrolls to it. Only event integer 1 is posted, unlike
     * markAsRead, which posts 1 and 2.
     */
    public void appendMessage(Message message){
        messageAdapter.addData(message);
        scrollToLatest();
        EventPoster.postInteger(1);
    }

    /**
     * The row is added only in the callback, not before sending, so nothing appears until the
     * client reports success or error. On error the failed message is still added, so the
     * chat_item_fail tap can resend it. Only a successful send schedules an auto-reply.
     */
    public void sendMessage(Message message){
        Logger.debug("ConversationActivity", "sendMessage");
        RongIMClient.getInstance().sendMessage(message, "this is message", null, new IRongCallback.ISendMessageCallback(){

            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                messageAdapter.addData(message);
                scrollToLatest();
                EventPoster.postInteger(1);

                scheduleAutoReply(message);
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                messageAdapter.addData(message);
                scrollToLatest();
                EventPoster.postInteger(1);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Toolbar back hides the input panels. When the screen was opened from a notification
        // ("NotifyMgr"), MainActivity is started first, so the user is not left without a screen
        // to return to.
        switch (view.getId()){
            case R.id.common_toolbar_back:
                inputPanelManager.setPanelsShown(false);
                inputPanelManager.hidePanels();
                if ("NotifyMgr".equals(fromPage)){
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("from_page", "ConversationActivity");
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.conversation_video:
                trackButtonClick("btn_im_video");

                VideoChatActivity.fetchUserAndCall(conversation.getTargetId(), "msg",true, true);
                break;
            case R.id.conversation_send:
                trackButtonClick("btn_im_send");

                // Empty text sends nothing, although the click has already been tracked.
                if(editText.getText().toString().isEmpty()){
                    return;
                }

                // Only baby users or VIP users can send text. Other users are shown the VIP page,
                // and the typed text stays in the box.
                if(UserSessionManager.isBabyUser() || UserSessionManager.isVip()){
                    Message msg = Message.obtain(conversation.getTargetId(), Conversation.ConversationType.PRIVATE, TextMessage.obtain(editText.getText().toString()));
                    sendMessage(msg);
                    editText.setText("");
                }else{
                    StatReporter.reportEvent("k_vi","m_im");

                    Bundle arguments = new Bundle();
                    arguments.putString("from_page", "m_im");
                    arguments.putString("attach_babyid", conversation.getTargetId());
                    MEContainerActivity.presentFragmentWithFlags(this, VipFragment.class, arguments, 1);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before setContentView because the later steps need the conversation, while
        // initViews and bindListeners need the inflated layout.
        initData();
        setContentView(R.layout.activity_conversation);
        initViews();
        loadConversationInfo();
        bindListeners();

        WidgetPopupManager.showSafely(this, new BenefitFloatingView("m_im"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A voice message still playing from this screen ends with it.
        if (playingAudioView != null) {
            AudioPlayer.stop();
        }

        EventPoster.unregister(this);
    }

    /**
     * EventBus delivers this on the main thread, so the adapter can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message message){
        // Only messages for this conversation's target are shown. Each one marks the conversation
        // read again, because the user is looking at it.
        if(message.getTargetId().equals(conversation.getTargetId())){
            messageAdapter.addData(message);
            scrollToLatest();

            markAsRead(conversation);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key: same notification handling as the toolbar back, without hiding the panels.
        // super.onKeyDown still runs afterwards.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            if ("NotifyMgr".equals(fromPage)){
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("from_page", "ConversationActivity");
                startActivity(intent);
            }
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A smaller bottom means the list lost height, for example when the keyboard opens, so the
        // list scrolls to keep the latest row in view.
        if (bottom < oldBottom) {//监听键盘高度
            scrollToLatest();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        inputPanelManager.setPanelsShown(false);
        inputPanelManager.hidePanels();
        editText.clearFocus();
        emojiButton.setSelected(false);
        giftButton.setSelected(false);
        return false;
    }


}
