/*
 * Full-screen player that streams the URL passed in the launching intent under VIDEO_URL_KEY.
 * onCreate logs the play through CrashLogUtil, wires a VideoView to a MediaController and starts
 * playback; onCompletion closes the activity and onPause stops playback.
 */
package com.cytavan.powerup;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cytavan.powerup.utils.CrashLogUtil;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "VideoPlayerActivity";

    public static final String VIDEO_URL_KEY = "VideoPlayerActivity.VIDEO_URL_KEY";

    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoURL = null;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
           videoURL = extras.getString(VIDEO_URL_KEY);
        }

        // Without a URL there is nothing to play, so the activity closes without setting a layout.
        if (videoURL == null) {
            finish();
        }
        else {
            // The event name joins URL, tag and current millis, e.g.
            // "u::VideoPlayerActivity::1000".
            CrashLogUtil.trackEvent(videoURL + "::" + TAG + "::" + System.currentTimeMillis(), 0);

            setContentView(R.layout.activity_videoplayer);
            mVideoView = (VideoView) findViewById(R.id.videoplayer_videoview);

            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(mVideoView);
            mediaController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(mediaController);
            // Registers this activity so onCompletion finishes it when the video ends.
            mVideoView.setOnCompletionListener(this);
            mVideoView.setVideoURI(Uri.parse(videoURL));
            mVideoView.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopPlayback releases the media player, so coming back to the activity does not resume
        // the video.
        mVideoView.stopPlayback();
    }

}
