/*
 * When audio playback ends, resets the activity's playing audio view to a fixed icon, clears the
 * activity's reference to that view and stops AudioPlayer; playingAudioView must be non-null when
 * playback ends.
 */
package com.dg.newmeet.im;

import android.media.MediaPlayer;

import com.dg.newmeet.im.widget.AudioPlayer;
import com.videochat.livechat.wemeet.R;

class PlaybackCompleteListener implements MediaPlayer.OnCompletionListener {

  final ConversationActivity activity;

  PlaybackCompleteListener(ConversationActivity activity) {
    this.activity = activity;
  }

  @Override public void onCompletion(MediaPlayer mediaPlayer) {
    activity.playingAudioView.setBackgroundResource(R.drawable.meet_auto_left_icon_3);
    activity.playingAudioView = null;
    AudioPlayer.stop();
  }
}
