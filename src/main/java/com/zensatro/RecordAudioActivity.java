/*
 * Records a mono AAC clip from the microphone into a temporary .m4a file, lets the user play it
 * back, and returns the file's path to the caller. recordClick alternates between starting a fresh
 * recorder and player on a new file and stopping the recording; playClick alternates playback of
 * that file. cancelClick and doneClick both end in finish(), which stops an active recording,
 * releases both media objects and adds a "path" extra only when a file is kept.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;

public class RecordAudioActivity extends Activity {

	private static final String TAG = "ZensaTro.RecordAudioActivity";

	Button recordButton, playButton, doneButton;

	/**
	 * Null when nothing should be returned: after cancel, or after starting or stopping a
	 * recording failed.
	 */
	File audioFile;

	MediaRecorder recorder;
	MediaPlayer mediaPlayer;

	View progress;

	private boolean recording = false;
	private boolean playing = false;
	
	int time;
	
	private static final boolean DEBUG = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_audio);
		
		recordButton = (Button) findViewById(R.id.recordButton);
		playButton = (Button) findViewById(R.id.playButton);
		doneButton = (Button) findViewById(R.id.doneButton);
		
		progress = findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
	}

	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("Audio Record");
	}
	
	
	public void recordClick(View view) {	
		if (recording) {
			recording = false;
			recordButton.setText("Record");
			playButton.setEnabled(true);
			doneButton.setEnabled(true);

			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when no audio was captured yet; the file then holds nothing to play
				audioFile.delete();
				audioFile = null;
				playButton.setEnabled(false);
				Toast.makeText(this, "Unable to record", Toast.LENGTH_SHORT).show();
			}
			// reset() returns the recorder to idle; it is released when the next recording starts
			// or in finish().
			recorder.reset();

		} else {
			try {
				if (recorder != null) {
					recorder.release();
				}
				recorder = new MediaRecorder();
				// Settings: MPEG-4 container with AAC, capped at 180000 ms (three minutes), one
				// channel, 44100 Hz and 96000 bits per second.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setMaxDuration(180000);
				recorder.setAudioChannels(1);
				recorder.setAudioSamplingRate(44100);
				recorder.setAudioEncodingBitRate(96000);

				audioFile = File.createTempFile("audio", ".m4a");
				String path = audioFile.getAbsolutePath();
				recorder.setOutputFile(path);

				if (mediaPlayer != null) {
					mediaPlayer.release();
				}

				// The player is given the path now but is prepared only in playClick, after the
				// recording has filled the file.
				mediaPlayer = new MediaPlayer();
				playing = false;
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(path);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						playButton.setText("Play");
						playing = false;
					}
				});

				try {
					recorder.prepare();
				} catch (IOException e) {
				    Log.e(TAG, "prepare() failed");
				}
				
				recorder.start();
				recording = true;
				
				recordButton.setText("Stop");
				playButton.setText("Play");
				playButton.setEnabled(false);
			} catch (Exception e) {
				audioFile = null;
				e.printStackTrace();
				Toast.makeText(this, "Unable to record", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void playClick(View view) {
		if (playing) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(1);
			
			playButton.setText("Play");
			playing = false;
		} else {
			try {
				// A position below 1 ms means the player has not played since it was created, so
				// it is prepared first. Stopping seeks to 1 ms, so later plays skip prepare().
				if (mediaPlayer.getCurrentPosition() < 1) {
					mediaPlayer.prepare();
				}
				mediaPlayer.start();
				
				playButton.setText("Stop");
				playing = true;
			} catch (Exception e) {
				mediaPlayer.stop();
				e.printStackTrace();
				Toast.makeText(this, "Unable to play", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void cancelClick(View view) {
		// Dropping the file here means finish() adds no path extra.
		audioFile = null;
		finish();
	}
	
	public void doneClick(View view) {
		finish();
	}

	@Override
	public void finish() {
		// Back while recording stops it first, so the returned file is complete.
		if (recording) {
			recordClick(null);
		}
		if (recorder != null) {
			recorder.release();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		Intent data = new Intent();
		if (audioFile != null) {
			String path = audioFile.getAbsolutePath();
			data.putExtra("path", path);
		}
		// RESULT_OK is sent even on cancel, so the caller tells a kept recording by whether the
		// "path" extra is present.
		setResult(RESULT_OK, data);
		super.finish();
	}
}
