/*
 * Drives the message compose screen and the activities it starts for results, then checks through
 * ZensaTroClient what was actually sent. compose builds EditMessageActivity into the shared field
 * edit, which send and answer then act on, so compose must come first. Activities started for a
 * result are never really launched. Instead, run builds one from the recorded intent, lets a
 * lambda tap it, asserts it finished with RESULT_OK and returns its result intent. answer then
 * pops the pending request from edit and delivers that result. RecordAudioActivity and
 * TelestratorActivity are also tested on their own.
 */
package com.zensatro;

import static com.zensatro.testsupport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zensatro.data.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22-24: composing with attachments, recording audio, marking up a photo. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	EditMessageActivity edit;

	@Before
	public void setUp() {
		// reset, login, waitFor, CLIENT and VENDOR all come from the static import of TestApp.
		reset();
	}

	/** Opens the compose screen with the intent the Messages tab starts. */
	void compose(Intent intent) {
		edit = Robolectric.buildActivity(EditMessageActivity.class, intent).setup().get();
	}

	Intent composeFromTab() {
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTabByTag("Messages");
		MessagesActivity messages = (MessagesActivity) tabs.getLocalActivityManager().getActivity("Messages");
		messages.composeButton.performClick();
		// The tap only records the start request on the application's shadow. It is read back here
		// so the test can build the compose screen itself with exactly that intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EditMessageActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	void send(String subject, String body) {
		edit.subjectField.setText(subject);
		edit.contentField.setText(body);
		edit.sendButton.performClick();
		// waitFor polls until the send button is enabled again, which the tests treat as the end
		// of the send attempt before they check toasts or finishing.
		waitFor(() -> edit.sendButton.isEnabled());
	}

	/** Answers the activity that the compose screen started for a result. */
	ShadowActivity.IntentForResult answer(Intent data) {
		// Unlike peek, this removes the pending request, so answers must come in the order the
		// requests were made.
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, data);
		return started;
	}

	static File file(String suffix, byte[] bytes) throws Exception {
		File f = File.createTempFile("pick", suffix);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	static File jpeg(int orientation) throws Exception {
		File f = File.createTempFile("picture", ".jpg");
		// A 40 by 30 black JPEG in which only the EXIF orientation tag is then set. The tests rely
		// on 3 reading back as ORIENTATION_ROTATE_180 and 6 as ORIENTATION_ROTATE_90.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		exif.saveAttributes();
		return f;
	}

	/** Runs an activity started for a result and gives back its result. */
	static <T extends Activity> Intent run(Class<T> type, Intent intent, java.util.function.Consumer<T> user) {
		// The intent may be null, as the recording tests pass it. A cancel that still sets
		// RESULT_OK also passes these checks, which is how the cancelled recording is run.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		user.accept(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void clientSendsAllAttachmentsToTheBusiness() throws Exception {
		login(CLIENT);
		compose(composeFromTab());
		assertEquals(View.GONE, edit.customerField.getVisibility());
		// Every media source now reports a 1000 ms duration and no preparation delay, so the
		// shadow player has media info for the recorded file.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		edit.findViewById(R.id.attach_audio_button).performClick();
		// The intent is peeked before answer pops the same request. The two record taps start and
		// then stop a recording before Done returns it.
		answer(run(RecordAudioActivity.class, shadowOf(edit).peekNextStartedActivityForResult().intent, a -> {
			a.recordButton.performClick();
			a.recordButton.performClick();
			a.doneButton.performClick();
		}));

		edit.findViewById(R.id.attach_photo_button).performClick();
		// The photo button first starts a GET_CONTENT pick for images. Once the picked file
		// arrives, the screen starts TelestratorActivity for markup, and that activity's saved
		// result is what gets answered next.
		ShadowActivity.IntentForResult pick = answer(new Intent().setData(Uri.fromFile(jpeg(6))));
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Intent markup = shadowOf(edit).peekNextStartedActivityForResult().intent;
		assertEquals(TelestratorActivity.class.getName(), markup.getComponent().getClassName());
		answer(run(TelestratorActivity.class, markup, t -> t.findViewById(R.id.save_drawing_button).performClick()));

		edit.findViewById(R.id.attach_video_button).performClick();
		// Four bytes in a file with an .mp4 name are enough for the video to be attached with a
		// thumbnail path, as the checks after sending show.
		answer(new Intent().setData(Uri.fromFile(file(".mp4", new byte[] { 0, 0, 0, 24 }))));

		LocationManager lm = (LocationManager) edit.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.5);
		here.setLongitude(-122.6);
		// The location button uses this last known GPS fix; without one it shows a toast instead,
		// as the mistakes test checks.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		edit.findViewById(R.id.attach_location_button).performClick();
		// One thumbnail per attachment: audio, photo, video and location.
		assertEquals(4, edit.thumbHolder.getChildCount());

		send("Photos", "See attached");
		assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		Message got = ZensaTroClient.getClient().getBusinessMessages()[0];
		assertEquals("Photos", got.getSubject());
		assertTrue(got.hasAudio());
		assertEquals(1, got.getPhotos().length);
		assertNotNull(got.getVideos()[0].getThumbPath());
		assertEquals(45.5, got.getLocation().getLatitude(), 1e-9);
	}

	@Test
	public void vendorRepliesToPickedOrAllCustomers() {
		login(VENDOR);
		// The reply intent carries the subject and the customer's id, so the vendor can send
		// without picking anyone.
		Intent reply = new Intent(RuntimeEnvironment.getApplication(), EditMessageActivity.class)
				.putExtra("Subject", "RE: Parking").putExtra("customer_id", 2);
		compose(reply);
		assertEquals("RE: Parking", edit.subjectField.getText().toString());
		send("RE: Parking", "Behind the building");
		assertTrue(edit.isFinishing());

		compose(composeFromTab());
		// Opened from the tab, no customer is set, so this send is refused with a toast.
		send("Hello", "Nobody picked");
		assertEquals("Please pick a customer", ShadowToast.getTextOfLatestToast());
		edit.customerField.performClick();
		Intent pick = shadowOf(edit).peekNextStartedActivityForResult().intent;
		answer(run(SelectAccountActivity.class, pick, s -> {
			// The account list fills asynchronously. Once both rows are present, position 0 is the
			// All Customers entry, as the field's text shows afterwards.
			waitFor(() -> s.getListView().getCount() == 2);
			s.getListView().performItemClick(null, 0, 0);
		}));
		assertEquals("All Customers", edit.customerField.getText().toString());
		send("Holiday hours", "Closed on Monday");
		assertTrue(edit.isFinishing());

		// Back as the client, the inbox must hold both the direct reply and the message sent to
		// all customers.
		login(CLIENT);
		Message[] inbox = ZensaTroClient.getClient().getMessages();
		assertEquals(3, inbox.length);
		assertTrue(Stream.of(inbox).anyMatch(m -> m.getSubject().equals("Holiday hours")));
		assertTrue(Stream.of(inbox).anyMatch(m -> m.getBody().equals("Behind the building")));
	}

	@Test
	public void mistakesAreToldAndNothingIsSent() throws Exception {
		login(CLIENT);
		compose(composeFromTab());
		edit.findViewById(R.id.attach_location_button).performClick();
		assertEquals("Sorry, your location is not known yet", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.attach_video_button).performClick();
		// A content: Uri with no stream registered for it cannot be read, so attaching fails with
		// a toast and adds no thumbnail.
		answer(new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		assertEquals("Sorry, unable to attach this video", ShadowToast.getTextOfLatestToast());
		assertEquals(0, edit.thumbHolder.getChildCount());
		// With an empty subject and body the send is refused. The screen stays open and the
		// business still has only one message.
		send("", "");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Please enter a subject or a message"));
		assertFalse(edit.isFinishing());
		assertEquals(1, ZensaTroClient.getClient().getBusinessMessages().length);
	}

	@Test
	public void recordAudioReturnsItsFileOrNone() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// No intent is passed. The first record tap starts recording and the second stops it, and
		// each play tap toggles playback, switching the button between Play and Stop. The 1100 ms
		// idle runs past the 1000 ms duration to reach playback completion.
		Intent done = run(RecordAudioActivity.class, null, a -> {
			a.recordButton.performClick();
			assertEquals("Stop", a.recordButton.getText().toString());
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(a.recorder).getState());
			a.recordButton.performClick();
			a.playButton.performClick();
			assertTrue(a.mediaPlayer.isPlaying());
			assertEquals("Stop", a.playButton.getText().toString());
			// played to its end, the first tap plays again
			ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
			assertEquals("Play", a.playButton.getText().toString());
			a.playButton.performClick();
			assertEquals("Stop", a.playButton.getText().toString());
			// recording again while it plays, then Play plays the new recording
			a.recordButton.performClick();
			a.recordButton.performClick();
			a.playButton.performClick();
			assertTrue(a.mediaPlayer.isPlaying());
			a.doneButton.performClick();
		});
		// Done hands back the recording's file in the path extra, while Cancel returns a result
		// without it.
		assertTrue(new File(done.getStringExtra("path")).exists());
		Intent cancelled = run(RecordAudioActivity.class, null, a -> {
			a.recordButton.performClick();
			a.recordButton.performClick();
			a.findViewById(R.id.cancelButton).performClick();
		});
		assertFalse(cancelled.hasExtra("path"));
	}

	@Test
	public void recorderFailureIsTold() {
		RecordAudioActivity a = Robolectric.buildActivity(RecordAudioActivity.class).setup().get();
		// Here the record tap fails: a toast appears and the button stays at Record. Tapping Done
		// afterwards must not throw.
		a.recordButton.performClick();
		assertEquals("Unable to record", ShadowToast.getTextOfLatestToast());
		assertEquals("Record", a.recordButton.getText().toString());
		a.doneButton.performClick();
	}

	@Test
	public void markupKeepsOrientationAndClearWorks() throws Exception {
		Intent intent = new Intent().setData(Uri.fromFile(jpeg(3)));
		Intent saved = run(TelestratorActivity.class, intent, t -> {
			TelestratorView view = (TelestratorView) t.findViewById(R.id.telestrator_view);
			long now = SystemClock.uptimeMillis();
			// A down at (5,5) and an up at (30,30) draw one segment. The shadow description of the
			// drawing cache names the source picture and ends the path with a LINE_TO to (30,30).
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 30, 0));
			String drawn = shadowOf(view.getDrawingCache()).getDescription();
			assertTrue(drawn.contains("Bitmap for " + intent.getData()));
			assertTrue(drawn.contains("Point(30.0,30.0,LINE_TO)"));
			t.findViewById(R.id.clear_drawing_button).performClick();
			assertTrue(shadowOf(view.getDrawingCache()).getDescription().contains("Path []"));
			t.findViewById(R.id.save_drawing_button).performClick();
		});
		// The saved drawing comes back as a file Uri whose EXIF keeps orientation 3 from the
		// source, read as ORIENTATION_ROTATE_180.
		String path = saved.getData().getPath();
		assertEquals(ExifInterface.ORIENTATION_ROTATE_180,
				new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		// a picture picked through a content: Uri keeps its orientation too
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] rotated = Files.readAllBytes(jpeg(6).toPath());
		// The resolver shadow serves the bytes of an orientation-6 JPEG for this Uri, and no file
		// exists behind it, so the orientation can only come from the stream.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(rotated));
		Intent fromPicker = run(TelestratorActivity.class, new Intent().setData(picked), t -> t.findViewById(R.id.save_drawing_button).performClick());
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
				new ExifInterface(fromPicker.getData().getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		// Cancel finishes the screen without setting any result intent.
		TelestratorActivity cancelled = Robolectric.buildActivity(TelestratorActivity.class, intent).setup().get();
		cancelled.findViewById(R.id.cancel_drawing_button).performClick();
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getResultIntent());
	}
}
