/*
 * Plays a raw video resource as the splash screen on top of the base splash flow. setScreen loads
 * the video, onSplash starts it once consent handling reaches it, and both normal completion and
 * playback errors call onComplete to launch the game activity. The activity registers itself as
 * the listener for all of these player callbacks.
 */
package com.dh.platform.widget;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.widget.splash.BaseSpashActivity;

public class VideoSplashActivity extends BaseSpashActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	protected VideoView mSplash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSplash() {
		// This can run both from the base onProcess() and from onPrepared(), whose listener is set
		// here so a video prepared before consent does not play. seekTo(0) makes every call restart.
		super.onSplash();
		if (mSplash != null) {
			mSplash.requestFocus();
			mSplash.setOnCompletionListener(this);
			mSplash.setOnPreparedListener(this);
			mSplash.seekTo(0);
			mSplash.start();
		}
	}
	
	/**
	 * Setting bit 1 makes the base onCreate go full screen and run onScreen, which calls setScreen
	 * below.
	 */
	@Override
	protected int getFlags() {
		return 1;
	}

	@Override
	protected void setScreen() {
		setContentView(DHResourceUtils.getLayout("video_splash_layout", this));
		mSplash = findViewById(DHResourceUtils.getId("dh_video_view", this));
		mSplash.setOnErrorListener(this);
		String path = "android.resource://" + getPackageName() + "/" + getId("raw", "dh_video");
		Log.w(path);
		mSplash.setVideoPath(path);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSplash != null) {
			mSplash.resume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSplash != null) {
			mSplash.stopPlayback();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("onPrepared");
		onSplash();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("onError: " + what + ", " + extra);
		onComplete();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("onCompletion");
		onComplete();
	}
}
