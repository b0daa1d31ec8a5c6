/*
 * Shows the user's messages as a list and, through a view flipper, one message in detail, with
 * playback of any attached audio. The parent TabActivity owns the action bar and bubble views.
 * This screen adds its compose, delete and reply buttons to that bar on resume, removes them on
 * pause, and switches their visibility between a list bar and a message bar. Tapping a row stores
 * its Message in the message field, which the delete, reply, appointment, location and audio
 * handlers read afterwards, so those handlers depend on a row having been tapped first. One
 * MediaPlayer is reused across messages and released in onDestroy.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Location;
import com.zensatro.data.Message;
import com.zensatro.data.Response;
import com.zensatro.util.AnimatedViewFlipper;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

public class MessagesActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "ZensaTro.MessagesActivity";

	MessageListView messageListView;
	ImageButton replyButton, deleteButton, composeButton;
	Button loginButton;

	MessageView messageDetailView;
	AnimatedViewFlipper viewFlipper;

	Message message;
	
	MediaPlayer mediaPlayer;
	/**
	 * Whether audioClick last started playback; reset to false each time an audio message is
	 * opened.
	 */
	boolean playing;
	/**
	 * Confirmation dialog built once in onCreate; its Yes button runs reallyDelete.
	 */
	AlertDialog alert;

	ActionBar actionBar;
	BubbleView bubbleView;
	BubbleView loginBubbleView;
	
	private static final boolean DEBUG = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);

		viewFlipper = (AnimatedViewFlipper) findViewById(R.id.message_flipper);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		messageListView = (MessageListView) findViewById(R.id.message_list_view);
		messageListView.setOnItemClickListener(this);

		messageDetailView = (MessageView) findViewById(R.id.message_detail_view);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want delete this message?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                reallyDelete();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		alert = builder.create();
		
		// The cast requires this activity to be hosted by TabActivity, which supplies the shared
		// action bar and bubble views.
		TabActivity mainActivity = (TabActivity) this.getParent();
		actionBar = mainActivity.getTabActionBar();

		loginBubbleView = mainActivity.getLoginBubble();
		bubbleView = mainActivity.getBubble();
		messageListView.setBubbleView(bubbleView);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Buttons are inflated with no parent so that onResume can attach them to the shared
		// action bar and onPause can detach them.
		loginButton = (Button) inflater.inflate(R.layout.login_button, null);
		
		deleteButton = (ImageButton) inflater.inflate(R.layout.delete_button, null);
		replyButton = (ImageButton) inflater.inflate(R.layout.reply_button, null); 
		composeButton = (ImageButton) inflater.inflate(R.layout.compose_button, null); 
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
		FlurryAgent.logEvent("Message List");
		
		// Unauthenticated users get only the login button and a prompt bubble, and the message
		// list is not requested.
		if (!ZensaTroClient.isAuthenticated()) {
			actionBar.addView(loginButton);
			
			loginBubbleView.setText(R.string.first_messages);
			loginBubbleView.show();
		} else {
			loginBubbleView.hide();
			
			actionBar.addView(composeButton);
			actionBar.addView(deleteButton);
			actionBar.addView(replyButton);
			
			// Child 0 of the flipper is the list; a higher index means a message was open when the
			// screen was left, so its bar is restored instead of reloading the list.
			if (viewFlipper.getDisplayedChild() > 0) {
				showMessageBar();
			} else {
				showListBar();
				ZensaTroClient.requestMessages(messageListView);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the one player kept across messages goes with the screen
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// All four buttons are removed whichever of them were added, because the action bar is
		// shared with the other tabs.
		actionBar.removeView(composeButton);
		actionBar.removeView(deleteButton);
		actionBar.removeView(replyButton);
		actionBar.removeView(loginButton);

		bubbleView.hide();
		loginBubbleView.hide();
	}

	private void showListBar() {
		composeButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		replyButton.setVisibility(View.GONE);
	}
	
	private void showMessageBar() {
		composeButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		replyButton.setVisibility(View.VISIBLE);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		message = messageListView.getMessage(position);

		messageDetailView.setMessage(message);

		if (message.hasAudio()) {
			// The player is created once and later reset, which returns it to the idle state so
			// setDataSource can accept the next message's audio.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			} else {
				mediaPlayer.reset();
			}

			String url = ZensaTroClient.getResourceUrl(message.getAudio());
			try {
				mediaPlayer.setDataSource(url);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// the play button stays disabled until the audio is prepared
			messageDetailView.setPlayingEnabled(false);
			// prepare() may fetch the audio over the network, so it runs off the UI thread.
			// Re-enabling is posted back to the view's thread. If prepare fails, the play button
			// stays disabled.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mediaPlayer.prepare();
						
						messageDetailView.post(new Runnable() {
							@Override
							public void run() {
								messageDetailView.setPlayingEnabled(true);
							}
						});
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			// When playback ends, audioClick runs with playing still true, so it pauses, rewinds
			// and puts the view back in its stopped state.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioClick(null);
				}
			});

			// An opened message always starts out stopped, even if the previous message was
			// playing.
			playing = false;
			messageDetailView.stopPlaying();
		}

		showMessageBar();

		if (!message.getRead()) {
			message.setRead(true);
			
			// Example: a badge showing 3 is set to 2, and a badge showing 1 is set to 0 and then
			// hidden below. With no badge the count stays -1, which matches neither update.
			TextView badge = TabActivity.getUnreadMessagesBadge();
			// no badge when the tabs were built with no unread message
			int unreadMessagesLeft = badge == null ? -1 : Integer.parseInt(badge.getText().toString()) - 1;
			if (badge != null) badge.setText("" + unreadMessagesLeft);
			
			// The row's envelope icon switches to open at once, without reloading the list.
			message.getView().setImageResource(R.drawable.envelop_open);
			
			if (unreadMessagesLeft == 0) {
				badge.setVisibility(View.GONE);
			}
		}
		// Flips from the list to the detail view only after the detail view and bar have been
		// filled in.
		viewFlipper.showNext();
	}
	
	
	public void delete(View view) {
		alert.show();
	}

	private void reallyDelete() {
		
		// Deletes the message held in the message field. A null response counts as failure and
		// leaves the detail view showing. On success the flipper returns to the list and the list
		// is fetched again, so the deleted row disappears.
		ZensaTroClient.requestDeleteMessage(new ZensaTroClient.ResponseConsumer() {
			@Override
			public void setResponse(Object object) {
				Response response = (Response) object;

				if (response != null) {
					viewFlipper.showPrevious();
					showListBar();
					ZensaTroClient.requestMessages(messageListView);
					
					Toast.makeText(MessagesActivity.this, "Message Deleted",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MessagesActivity.this, "Sorry, failed to delete.",
							Toast.LENGTH_LONG).show();
				}
			}
		}, message);
	}


	public void login(View view) {
		if (!ZensaTroClient.isAuthenticated()) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	/**
	 * Opens the editor with the subject prefixed by "RE: ". Vendors also pass the message's
	 * customer id, and the flipper moves back to the list behind the editor.
	 */
	public void reply(View view) {
		Intent intent = new Intent(this, EditMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("Subject", "RE: " + message.getSubject());
		if(ZensaTroClient.isVendor()) {
			int customerId = message.getCustomerId();
			intent.putExtra("customer_id", customerId);
		}
		startActivity(intent);
		viewFlipper.showPrevious();
	}

	public void compose(View view) {
		if (!ZensaTroClient.isAuthenticated()) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, EditMessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in every case: on the detail view it returns to the list, and elsewhere
		// it does nothing. Other keys go to the default handler.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewFlipper.getCurrentView() == messageDetailView) {
				viewFlipper.showPrevious();
				showListBar();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void appointmentClick(View view) {
		// With alternative scheduling, the parent switches to the tab tagged "Appointments".
		// Otherwise the appointment form opens, pre-filled from the message's customer when there
		// is one.
		if (ZensaTroClient.useAlternativeScheduling()) {
			TabActivity mainActivity = (TabActivity) this.getParent();
			mainActivity.getTabHost().setCurrentTabByTag("Appointments");
		} else {
			Intent intent = new Intent(this, CreateAppointmentActivity.class);
			Account customer = message.getCustomer();
			if (customer != null) {
				Bundle bundle = customer.asBundle();
				intent.putExtras(bundle);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}
	
	public void photoClick(View view) {
		messageDetailView.displayImage();
	}
	
	public void imageClick(View view) {
		messageDetailView.hideImage();
	}
	
	public void locationClick(View view) {
		Location l = message.getLocation();
		
		// The query carries the coordinates and the 0,0 center is left to the map app; latitude
		// 40.5 and longitude -73.9 give geo:0,0?q=40.5,-73.9.
		Uri uri = Uri.parse("geo:0,0?q=" + l.getLatitude() + "," + l.getLongitude());
		Intent drawMap = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(drawMap);
	}
	
	public void audioClick(View view) {
		if (playing) {
			// Stopping is a pause plus a seek to 1 ms rather than stop(). This keeps the player
			// prepared, so the next start() plays from near the beginning without another
			// prepare().
			mediaPlayer.pause();
			mediaPlayer.seekTo(1);
			
			messageDetailView.stopPlaying();
			playing = false;
		} else {
			mediaPlayer.start();
			
			messageDetailView.startPlaying();
			playing = true;
		}
	}
}
