/*
 * Runs the video call screen on the Agora RtcEngine. onCreateView binds the two containers and
 * asks for microphone, camera and storage permissions. Once all are granted, startCall creates the
 * engine, sets the encoder and puts the local preview in the small container. A peer's first
 * decoded frame adds its view to the large container; a fake-video call instead plays the view
 * model's peer intro there, and joinChannel starts that playback rather than joining a channel.
 * Engine callbacks are forwarded to a host activity that implements CallEventListener, and tapping
 * the small container swaps the two feeds.
 */
package com.dg.newmeet.ui.videochat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.rtc.events.RtcEventForwarder;
import com.dg.newmeet.rtc.events.RtcEventListener;
import com.dg.newmeet.ui.widget.scaling.ScaleType;
import com.dg.newmeet.ui.widget.scaling.VideoPlayer;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.videochat.livechat.wemeet.R;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class VideoChatFragment extends Fragment implements RtcEventListener {

    /**
     * Null until startCall creates it, and stays null if creation throws; joinChannel and
     * onDestroy check for that.
     */
    private RtcEngine rtcEngine;
    private CallEventListener listener;
    private FrameLayout largeContainer;
    private FrameLayout smallContainer;
    private SurfaceView localView;
    private SurfaceView remoteView;
    private VideoPlayer fakeVideoPlayer;
    private TextureView fakeVideoView;
    /**
     * False while the remote feed fills the large container and the local preview sits in the
     * small one; swapVideoViews flips it and setVideoHidden reads it.
     */
    private boolean isLocalLarge;
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private VideoChatViewModel viewModel;

    /**
     * Marker for host activities: onAttach keeps the activity as listener when it implements this,
     * and the engine callbacks below are passed on to it.
     */
    public interface CallEventListener extends RtcEventListener {

    }

    /**
     * Returns true only when every permission is already granted. Otherwise it requests just the
     * missing ones and returns false, leaving the call to start from onRequestPermissionsResult.
     * With no live activity it requests nothing, so the call is not started.
     */
    private boolean checkAndRequestPermissions(String[] permissions, int requestCode) {
        List<String> permissionsList = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MeetApp.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        String[] permissionsNeeded = permissionsList.toArray(new String[0]);
        if (permissionsList.size() > 0) {
            Activity activity = getActivity();
            if(null == activity || activity.isFinishing()) {
                return false;
            }

            requestPermissions(permissionsNeeded, requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // 22 matches the request code used in onCreateView. An empty grantResults array, from an
        // interrupted request, counts as not granted.
        if (requestCode == 22) {
            // check if all permissions granted
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // if all granted
            if (allGranted) {
                startCall();
            } else {
                // Any refused permission ends the screen.
                Activity activity = getActivity();
                if(null != activity) {
                    activity.finish();
                }
            }
        }
    }

    private void addRemoteView(int uid) {

        Activity activity = getActivity();
        if(null == activity || activity.isFinishing()) {
            return;
        }

        // Scans the large container for a child tagged with this uid, so a repeated first-frame
        // callback for the same peer adds no second view.
        int count = largeContainer.getChildCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            View v = largeContainer.getChildAt(i);
            if (v.getTag() instanceof Integer && (Integer) v.getTag() == uid) {
                view = v;
            }
        }

        // find uid remote view
        // if remoteView exist, do nothing
        if (view != null) {
            return;
        }

        // Each new peer view is bound to its uid in hidden render mode and tagged with the uid for
        // the scan above.
        remoteView = RtcEngine.CreateRendererView(MeetApp.getContext());
        largeContainer.addView(remoteView);
        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        remoteView.setTag(uid);
    }

    private void bindViews(View view) {
        largeContainer = view.findViewById(R.id.flayout_large_container);
        smallContainer = view.findViewById(R.id.flayout_small_container);
        smallContainer.setOnClickListener(v -> swapVideoViews());

        // Fake-video calls disable tap-to-swap and prepare a TextureView player, which startCall
        // places in the large container.
        if (viewModel.callType == CallMode.CALL_FAKE_VIDEO) {
            smallContainer.setClickable(false);
            fakeVideoView = new TextureView(getContext());
            fakeVideoPlayer = new VideoPlayer(getContext(), fakeVideoView);
            fakeVideoPlayer.setScaleType(ScaleType.CENTER_CROP);
        }
    }

    private void startCall() {
        initEngine();
        // initEngine swallows creation errors, so a null engine here means the call cannot run and
        // the activity closes.
        if (rtcEngine == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        configureVideo();
        setupLocalView();

        if (viewModel.callType == CallMode.CALL_FAKE_VIDEO) {
            // In fake-video mode the large container is emptied and filled with the TextureView,
            // and the peer intro string from the view model is opened as a video URI; playback
            // starts in joinChannel.
            largeContainer.removeAllViews();
            largeContainer.addView(fakeVideoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            fakeVideoPlayer.open(Uri.parse(viewModel.getPeerIntro()), false, true);
        }

    }

    private void initEngine() {
        try {
            // Engine events come back through an RtcEventForwarder built around this fragment and
            // reach the RtcEventListener methods below.
            rtcEngine = RtcEngine.create(MeetApp.getContext(), "YOUR_AGORA_APP_ID", new RtcEventForwarder(this));
        } catch (Exception e) {
            Logger.debug("VideoChatFragment", e.getMessage());
        }
    }

    private void onPeerEnd() {
        Toast.makeText(MeetApp.getContext(), R.string.peer_end_video, Toast.LENGTH_SHORT).show();
        onDestroy();
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        // The view work is posted to the main thread, while the outer listener is called right
        // away on the callback's own thread.
        MainThreadExecutor.post(() -> onPeerEnd());
        // callback to outer
        if (listener != null) {
            listener.onUserOffline(uid, reason);
        }
    }

    private void clearContainers() {
        // Null checks cover a destroy that comes before onCreateView has bound the containers.
        if (smallContainer != null) {
            smallContainer.removeAllViews();
        }
        if (largeContainer != null) {
            largeContainer .removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearContainers();
        localView = null;
        remoteView = null;
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
        }
        if (fakeVideoPlayer != null) {
            fakeVideoPlayer.release();
            fakeVideoPlayer = null;
        }
    }

    private void setupLocalView() {
        localView = RtcEngine.CreateRendererView(MeetApp.getContext());
        // Media overlay z order keeps this SurfaceView drawn above the surface in the large
        // container.
        localView.setZOrderMediaOverlay(true);
        smallContainer.addView(localView);
        // The local uid is the numeric user id, the same value joinChannel passes, so the preview
        // and the joined stream share one uid.
        rtcEngine.setupLocalVideo(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, Integer.parseInt(UserSessionManager.getUserId())));
    }

    private void configureVideo() {
        rtcEngine.enableVideo();
        // Encodes 1280x720 at 15 fps with a fixed portrait orientation.
        rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_1280x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        ));
    }

    private void swapVideoViews() {
        // Swapping needs both feeds, so taps before the first remote frame do nothing.
        if (remoteView == null || localView == null) return;

        // Each branch moves the two SurfaceViews between containers and gives whichever lands in
        // the small container the overlay and on-top z order, so it draws above the large one.
        if (isLocalLarge) {
            largeContainer.removeView(localView);
            smallContainer.removeView(remoteView);

            remoteView.setZOrderMediaOverlay(false);
            remoteView.setZOrderOnTop(false);
            largeContainer.addView(remoteView);
            localView.setZOrderMediaOverlay(true);
            localView.setZOrderOnTop(true);
            smallContainer.addView(localView);
        } else {
            largeContainer.removeView(remoteView);
            smallContainer.removeView(localView);

            localView.setZOrderMediaOverlay(false);
            localView.setZOrderOnTop(false);
            remoteView.setZOrderMediaOverlay(true);
            remoteView.setZOrderOnTop(true);
            largeContainer.addView(localView);
            smallContainer.addView(remoteView);
        }
        isLocalLarge = !isLocalLarge;
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {

        // addRemoteView touches views, so it runs on the main thread; the outer listener still
        // hears about the decode at once.
        MainThreadExecutor.post(() -> addRemoteView(uid));
        // callback to outer
        if (listener != null) {
            listener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // callback to outer
        if (listener != null) {
            listener.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    /**
     * Called from outside once the view and engine are set up. A fake-video call joins no channel:
     * it records the start time, starts the camera preview and plays the prepared video. Other
     * calls join expectedChannel with no token under the numeric user id.
     */
    void joinChannel(String expectedChannel) {
        if (rtcEngine == null) {
            Logger.debug("VideoChatFragment", "join channel failed, has no init RtcEngine");
            return;
        }

        if (viewModel.callType == CallMode.CALL_FAKE_VIDEO) {
            viewModel.setCallStartTime(SystemClock.elapsedRealtime());
            rtcEngine.startPreview();
            fakeVideoPlayer.play();
        } else {
            rtcEngine.joinChannel(null, expectedChannel, "opt data", Integer.parseInt(UserSessionManager.getUserId()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing CallEventListener receives the forwarded engine events;
        // otherwise listener stays null and forwarding is skipped.
        FragmentActivity activity = getActivity();
        if (activity instanceof CallEventListener) {
            listener = (CallEventListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-scoped, so the fragment reads the call type and peer intro held by the
        // activity's VideoChatViewModel. bindViews needs it, so it must exist before onCreateView.
        viewModel = new ViewModelProvider(requireActivity()).get(VideoChatViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fgmt_video_chat, container, false);
        bindViews(v);

        // Request code 22 is the one onRequestPermissionsResult checks.
        if(checkAndRequestPermissions(REQUIRED_PERMISSIONS, 22)){
            startCall();
        }

        return v;
    }

    public void setVideoHidden(boolean isHidden) {
        // Hides or shows whichever feed sits in the small container: the remote view after a swap,
        // otherwise the local preview. It falls back to the fake-video view when there is no
        // remote view, and INVISIBLE keeps the layout space.
        if (isLocalLarge) {
            if (remoteView == null) {
                if (fakeVideoView != null) {
                    fakeVideoView.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                remoteView.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            if (localView != null) {
                localView.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
            }
        }
        smallContainer.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
    }
}
