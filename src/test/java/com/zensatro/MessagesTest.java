/*
 * Drives the Messages tab of TabActivity under Robolectric as a vendor, as a client and as a
 * guest, against the backend's seed messages. setUp clears shared state. open() then logs in,
 * builds the tabs, selects the Messages tab and takes the MessagesActivity that the tab host's
 * LocalActivityManager keeps. Lists and pictures load in background tasks, so open() and several
 * tests wait with TestApp.waitFor until the view shows the result. row() idles the looper before
 * it reads a list child, and click() goes through row(). Tests check the views, the client's
 * cached messages and the intents read by started().
 */
package com.zensatro;

import static com.zensatro.testsupport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatro.data.Message;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 21: the Messages tab of the seed's client and vendor. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Both fields are set by open(): tabs is the hosting activity and messages is the activity
	 * embedded in its Messages tab; tests read both.
	 */
	TabActivity tabs;
	MessagesActivity messages;

	@Before
	public void setUp() {
		reset();
		// The badge is a static on TabActivity, so a view made by an earlier test would still be
		// returned; clientSeesPhotoAndLocationAndGoesBack asserts it is null, which holds only
		// after this reset.
		ReflectionHelpers.setStaticField(TabActivity.class, "unreadMessagesBadge", null);
	}

	/** Logs in (null: guest), opens the tabs and the Messages tab, and waits for its list. */
	void open(String email) {
		// A guest gets no login and no wait, because a guest's list stays empty and waiting for
		// rows would time out after ten seconds.
		if (email != null) login(email);
		tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTabByTag("Messages");
		// The cast holds because the Messages tab of TabActivity hosts MessagesActivity; the
		// lookup uses the same tag that selected the tab.
		messages = (MessagesActivity) tabs.getLocalActivityManager().getActivity("Messages");
		if (email != null) waitFor(() -> messages.messageListView.getCount() > 0);
	}

	View row(int position) {
		MessageListView list = messages.messageListView;
		// Idling runs pending posts, such as adapter and layout updates, before the children are
		// read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one: position 5 with row 3 at the top is child 2; a row off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	void click(int position) {
		// The position is passed again as the item id, so the list's listener sees the same number
		// for both.
		messages.messageListView.performItemClick(row(position), position, position);
	}

	Intent started() {
		// getNextStartedActivity takes the oldest unread launch off a queue, so each call returns
		// the next activity started; with none left it gives null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The vendor has one unread seed message. Opening it shows the detail, marks it read on screen
	 * and in the client, and exposes reply and booking, which both pass on the sender's id.
	 */
	@Test
	public void vendorOpensUnreadMessageThenRepliesAndBooks() {
		open(VENDOR);
		TextView badge = TabActivity.getUnreadMessagesBadge();
		assertEquals("1", badge.getText().toString());
		View row = row(0);
		assertEquals("Parking", text(row, R.id.messageSubject));
		assertEquals("Is there parking near the studio?", text(row, R.id.messageBody));
		assertFalse(text(row, R.id.messageDate).isEmpty());
		ImageView envelope = (ImageView) row.findViewById(R.id.imgRead);
		// getCreatedFromResId names the resource the view's drawable came from; the closed
		// envelope marks an unread row.
		assertEquals(R.drawable.envelop_closed, shadowOf(envelope.getDrawable()).getCreatedFromResId());

		click(0);
		MessageView detail = messages.messageDetailView;
		assertSame(detail, messages.viewFlipper.getCurrentView());
		assertEquals("Parking", detail.subject.getText().toString());
		assertEquals("Casey Client", detail.sender.getText().toString());
		assertEquals(View.GONE, detail.attachmentsView.getVisibility());
		// The same envelope view fetched before the click now holds the open icon, so the row is
		// updated in place.
		assertEquals(R.drawable.envelop_open, shadowOf(envelope.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, badge.getVisibility());
		// Index 0 of the client's cached business messages is the one just opened; its read flag
		// changed along with the view.
		assertTrue(ZensaTroClient.getClient().getBusinessMessages()[0].getRead());
		assertEquals(View.VISIBLE, messages.replyButton.getVisibility());

		detail.findViewById(R.id.appointment_button).performClick();
		Intent book = started();
		assertEquals(CreateAppointmentActivity.class.getName(), book.getComponent().getClassName());
		// getIntExtra falls back to 0, so a missing extra fails here instead of passing silently.
		assertEquals(2, book.getIntExtra("user_id", 0));

		messages.replyButton.performClick();
		Intent reply = started();
		assertEquals(EditMessageActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("RE: Parking", reply.getStringExtra("Subject"));
		assertEquals(2, reply.getIntExtra("customer_id", 0));
		// Starting the reply also flips the view back from the detail to the list.
		assertSame(messages.messageListView, messages.viewFlipper.getCurrentView());
	}

	@Test
	public void clientSeesPhotoAndLocationAndGoesBack() {
		open(CLIENT);
		// The client has nothing unread, so the badge stays null.
		assertNull(TabActivity.getUnreadMessagesBadge());
		click(0);
		MessageView detail = messages.messageDetailView;
		assertEquals("RE: Parking", detail.subject.getText().toString());
		assertEquals("Harbor Street Studio", detail.sender.getText().toString());
		ImageView thumb = detail.attachments.get(0);
		// The thumbnail and the map load in the background; the map must hold a decoded
		// BitmapDrawable before the checks below can run.
		waitFor(() -> thumb.getDrawable() != null && detail.locationView.getDrawable() instanceof BitmapDrawable);
		assertEquals(320, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		thumb.performClick();
		assertEquals(View.VISIBLE, detail.imageOverlay.getVisibility());
		// imageClick is the overlay's click handler, called directly; the null view shows that it
		// does not use its argument.
		messages.imageClick(null);
		assertEquals(View.GONE, detail.imageOverlay.getVisibility());

		detail.locationView.performClick();
		Intent map = started();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=45.5231,-122.6765", map.getData().toString());

		detail.findViewById(R.id.appointment_button).performClick();
		// A client's booking intent carries no user_id, unlike the vendor's, which names the
		// sender.
		assertFalse(started().hasExtra("user_id"));

		// Back while the detail shows returns to the list instead of finishing the activity, and
		// the buttons switch from reply to compose.
		messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertSame(messages.messageListView, messages.viewFlipper.getCurrentView());
		assertEquals(View.VISIBLE, messages.composeButton.getVisibility());
		assertEquals(View.GONE, messages.replyButton.getVisibility());
	}

	@Test
	public void deleteAsksFirstAndRemovesTheMessage() {
		open(VENDOR);
		click(0);
		messages.deleteButton.performClick();
		// The dialog opened by the delete button; the negative button cancels, so the message
		// count below stays 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, ZensaTroClient.getClient().getBusinessMessages().length);

		// The second click opens a new dialog, and getLatestAlertDialog now returns that one.
		messages.deleteButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting runs in the background, so the list is polled until it is empty before the
		// toast and the buttons are checked.
		waitFor(() -> messages.messageListView.getCount() == 0);
		assertEquals("Message Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, messages.composeButton.getVisibility());
		assertEquals(View.GONE, messages.deleteButton.getVisibility());
		assertEquals(0, ZensaTroClient.getClient().getBusinessMessages().length);
		assertEquals(View.VISIBLE, tabs.getBubble().getVisibility());
		// With no messages left, the tabs' bubble shows the no_messages text.
		assertEquals(tabs.getString(R.string.no_messages), text(tabs.getBubble(), R.id.bubble_text));
	}

	@Test
	public void attachmentsOfAMessageShowAndItsAudioPlaysToTheEnd() throws Exception {
		login(CLIENT);
		File png = File.createTempFile("photo", ".png");
		// ImageIO writes a real 60 by 40 PNG so the app can decode it; the photo's width of 60 is
		// checked below.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		Message voice = new Message("Voice", "Listen");
		voice.setPhoto(png.getPath());
		voice.addVideo(png.getPath());
		// Before setAudio, toString lists the video path and then a null audio.
		assertTrue(voice.toString().contains("video : " + png.getPath() + "\naudio : null"));
		voice.setAudio(png.getPath());
		// The message that sendMessage returns carries the paths the server gave the files, and
		// the URLs below are built from those.
		Message sent = (Message) ZensaTroClient.getClient().sendMessage(voice, 2, 1);
		String url = ZensaTroClient.getResourceUrl(sent.getAudio());
		// The shadow player needs media info for a data source before it can play it; this one
		// lasts 3000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));

		open(VENDOR);
		// The vendor now has two unread messages: the seed one plus the new one. Opening the new
		// message lowers the count to 1.
		assertEquals("2", TabActivity.getUnreadMessagesBadge().getText().toString());
		click(0);
		MessageView detail = messages.messageDetailView;
		// Playing stays disabled until the audio is ready, which waitFor then waits for together
		// with the two pictures.
		assertFalse(detail.playButton.isEnabled());
		assertEquals("1", TabActivity.getUnreadMessagesBadge().getText().toString());
		ImageView video = detail.attachments.get(0);
		waitFor(() -> detail.image != null && video.getDrawable() != null && detail.playButton.isEnabled());
		assertEquals(60, detail.image.getWidth());
		detail.photoView.performClick();
		assertEquals(View.VISIBLE, detail.imageOverlay.getVisibility());
		video.performClick();
		Intent play = started();
		assertEquals("video/*", play.getType());
		assertEquals(ZensaTroClient.getResourceUrl(sent.getVideos()[0].getVideoPath()), play.getData().toString());

		detail.playButton.performClick();
		assertTrue(messages.mediaPlayer.isPlaying());
		assertEquals(R.drawable.stop_button_icon, shadowOf(detail.playButton.getDrawable()).getCreatedFromResId());
		// Advancing the clock by 3100 ms passes the 3000 ms length, so playback completes, playing
		// clears and the icon goes back to play.
		ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
		assertFalse(messages.playing);
		assertEquals(R.drawable.play_button_icon, shadowOf(detail.playButton.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void messageArrivingAfterTheTabsOpenedIsReadWithoutABadge() {
		open(CLIENT);
		// Logging in switches the session of the one shared client, so this message is sent as the
		// vendor. Logging in again as the client restores that session.
		login(VENDOR);
		ZensaTroClient.getClient().sendMessage(new Message("Reminder", "See you tomorrow"), 1, 2);
		login(CLIENT);
		tabs.getTabHost().setCurrentTabByTag("Home");
		// Leaving the Messages tab and coming back is what reloads the list; the wait then sees
		// both messages.
		tabs.getTabHost().setCurrentTabByTag("Messages");
		waitFor(() -> messages.messageListView.getCount() == 2);
		click(0);
		// The new message is in row 0.
		assertEquals("Reminder", messages.messageDetailView.subject.getText().toString());
		assertTrue(ZensaTroClient.getClient().getMessages()[0].getRead());
	}

	@Test
	public void guestIsAskedToLogIn() {
		open(null);
		// For a guest the tab puts its login button in the tabs' action bar and shows the login
		// bubble with the first_messages text.
		assertEquals(messages.loginButton.getParent(), tabs.getTabActionBar());
		assertEquals(View.VISIBLE, tabs.getLoginBubble().getVisibility());
		assertEquals(tabs.getString(R.string.first_messages), text(tabs.getLoginBubble(), R.id.bubble_text));
		messages.loginButton.performClick();
		assertEquals(RegisterActivity.class.getName(), started().getComponent().getClassName());
	}
}
