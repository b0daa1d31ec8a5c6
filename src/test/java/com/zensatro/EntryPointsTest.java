/*
 * Checks the ways the app is entered from outside: push notifications delivered to the broadcast
 * receiver the app registered, and the TestActivity screen. push() sends the broadcast, drains the
 * main looper and returns the activity the app then started, or null if it started none. tabFor()
 * asserts that a launch intent targets TabActivity, builds it from that intent and reports the
 * selected tab. Each test starts from reset state, with the application kept in app.
 */
package com.zensatro;

import static com.zensatro.testsupport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;
import com.zensatro.data.Message;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Job 25 (a push opens the app on its appointment or message) and job 26 (TestActivity). */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	/**
	 * The application that broadcasts are sent from; its shadow records the activities the
	 * receiver starts.
	 */
	Application app;

	@Before
	public void setUp() {
		reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Delivers a push as the push service does: a broadcast to the receiver the app registered. */
	Intent push(String action, String key, String id) {
		// Reads the receiver class from PushManager's private intentReceiver field by reflection,
		// so the push reaches whichever receiver the app registered.
		Class<?> receiver = ReflectionHelpers.getField(PushManager.shared(), "intentReceiver");
		Intent push = new Intent(action).setClass(app, receiver);
		// A null key sends a push with no extras at all.
		if (key != null) push.putExtra(key, id);
		app.sendBroadcast(push);
		// Draining the main looper lets the receiver run before the started activity is read;
		// getNextStartedActivity gives null when nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	String tabFor(Intent launch) {
		assertEquals(TabActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(TabActivity.class, launch).setup().get().getTabHost().getCurrentTabTag();
	}

	@Test
	public void pushOpensTheTabOfItsMessageOrAppointment() {
		login(CLIENT);
		Intent launch = push(PushManager.ACTION_NOTIFICATION_OPENED, "MessageID", "2");
		// The receiver starts the activity from outside any activity, so the launch must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("Messages", tabFor(launch));
		// The padded id still selects the Appointments tab, so spaces around the number are
		// tolerated.
		assertEquals("Appointments", tabFor(push(PushManager.ACTION_NOTIFICATION_OPENED, "AppointmentID", " 1 ")));
		// a push naming neither opens Home; a push that is only received opens nothing
		assertEquals("Home", tabFor(push(PushManager.ACTION_NOTIFICATION_OPENED, null, null)));
		assertNull(push(PushManager.ACTION_PUSH_RECEIVED, "MessageID", "2"));
		// An intent with neither id is classified as type 0.
		assertEquals(0, IntentReceiver.identifyMessageType(new Intent()));
	}

	@Test
	public void loggedOutPushLogsInFirstAndKeepsTheAppointment() {
		// With nobody logged in, an opened push leads to LoginLaunchActivity, which is built from
		// the same launch intent so it can pass the appointment on.
		Intent launch = push(PushManager.ACTION_NOTIFICATION_OPENED, "AppointmentID", "1");
		assertEquals(LoginLaunchActivity.class.getName(), launch.getComponent().getClassName());
		LoginLaunchActivity login = Robolectric.buildActivity(LoginLaunchActivity.class, launch).setup().get();
		login.usernameField.setText(CLIENT);
		login.passwordField.setText(PASSWORD);
		login.submitButton.performClick();
		// A one-element array lets the lambda store the intent it finds, because a lambda can only
		// capture effectively final locals.
		Intent[] tabs = new Intent[1];
		waitFor(() -> (tabs[0] = shadowOf(app).getNextStartedActivity()) != null);
		// The push carried the string "1", but after login the tabs receive it as an int extra, so
		// it is parsed along the way.
		assertEquals(1, tabs[0].getIntExtra("AppointmentID", 0));
		assertEquals("Appointments", tabFor(tabs[0]));
	}

	@Test
	public void testActivitySendsTheAudioFileAsTheVendor() throws Exception {
		File audio = new File("/mnt/sdcard/boop.m4a");
		// Creates the file TestActivity sends. madeDir records whether the test created the
		// directory, so the cleanup in finally removes only what the test added.
		boolean madeDir = audio.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(audio)) {
			out.write("boop".getBytes("UTF-8"));
		}
		try {
			Robolectric.buildActivity(TestActivity.class).setup();
			// Sending is asynchronous, and the log line under TestActivity's tag marks when it has
			// finished.
			waitFor(() -> ShadowLog.getLogsForTag("ZensaTro.TestActivity").stream().anyMatch(l -> l.msg.startsWith("sent message : id : ")));
			assertTrue(ZensaTroClient.isVendor());
			// The sent message is expected first in the client's customer messages.
			Message sent = ZensaTroClient.getClient().getCustomerMessages()[0];
			assertEquals("This is a subject.", sent.getSubject());
			assertTrue(sent.hasAudio());
		} finally {
			audio.delete();
			if (madeDir) audio.getParentFile().delete();
		}
	}
}
