/*
 * Exercises ZensaTroClient's request methods end to end against Backend, which is started and
 * reset before every test. Each asynchronous call goes through await: it blocks on the returned
 * AsyncTask, drains the main looper so the result callback runs, and returns whatever that
 * callback stored in the one-slot array got. Which user is logged in is held by ZensaTroClient
 * itself. A test switches between client and vendor just by calling logIn again, and later
 * requests act as that user.
 */
package com.zensatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zensatro.backend.Backend;
import com.zensatro.data.Account;
import com.zensatro.data.Appointment;
import com.zensatro.data.Checkout;
import com.zensatro.data.Invoice;
import com.zensatro.data.Message;
import com.zensatro.data.Special;
import com.zensatro.testsupport.TestApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ZensaTroClient's own calls against the backend stand-in: each creates, then lists. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {
	/**
	 * A single slot written by the callback lambdas. An array is used because a lambda cannot
	 * assign a local variable. Only one request is awaited at a time, so one slot is enough.
	 */
	private final Object[] got = new Object[1];

	@Before
	public void startBackend() {
		// Because this runs before every test, each test starts from the data Backend.reset sets
		// up and never sees what an earlier test created.
		Backend.ensureRunning();
		Backend.reset();
	}

	/** Waits for the task, then lets its result reach the consumer on the main looper. */
	private <T> T await(AsyncTask<?, ?, ?> task) throws Exception {
		// Cleared first, so a callback that never fires yields null instead of the previous call's
		// result.
		got[0] = null;
		// Waits at most 20 seconds for the background work and throws past that. The value get
		// returns is ignored; the result comes through the callback instead.
		task.get(20, TimeUnit.SECONDS);
		// Runs the queued main-thread work, which is where the result reaches the callback;
		// without this got[0] would still be null.
		shadowOf(Looper.getMainLooper()).idle();
		@SuppressWarnings("unchecked")
		T result = (T) got[0];
		return result;
	}

	private Account logIn(String email, String password) throws Exception {
		// A rejected login still yields an Account, one whose isValid is false, as the first test
		// shows.
		return await(ZensaTroClient.requestAuthenticate(r -> got[0] = r, email, password));
	}

	@Test
	public void logInAcceptsTheRightPasswordOnly() throws Exception {
		assertFalse(logIn("client@example.com", "wrong").isValid());
		assertEquals("Invalid email or password.", ZensaTroClient.getErrorMessage());
		assertFalse(ZensaTroClient.isAuthenticated());

		Account client = logIn("client@example.com", "password");
		assertTrue(client.isValid() && client.isClient());
		assertTrue(ZensaTroClient.isAuthenticated());
		assertEquals(client.getUser().getId(), ZensaTroClient.getUserId());
	}

	@Test
	public void bookedTimeIsListedAndNoLongerAvailable() throws Exception {
		logIn("client@example.com", "password");
		int service = ZensaTroClient.getServices()[0].getId();
		Calendar day = Calendar.getInstance();
		String date = null;
		Object[] times = new Object[0];
		// Tries up to seven days, starting tomorrow, and stops at the first day that offers any
		// time. The month gets 1 added because Calendar counts months from 0, and no field is
		// zero-padded.
		for (int i = 0; i < 7 && times.length == 0; i++) {
			day.add(Calendar.DATE, 1);
			date = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DATE);
			times = await(ZensaTroClient.requestAvailableTimes(r -> got[0] = r, service, date));
		}
		// If all seven days were empty, times is still empty and this line throws, ending the
		// test.
		String time = (String) times[0];
		assertTrue(ZensaTroClient.getClient().createAppointment(time, Appointment.Reminder.FifteenMinutes, service).isValid());

		Appointment[] mine = await(ZensaTroClient.requestAppointments(r -> got[0] = r));
		Appointment booked = null;
		// Matches on the start date that Appointment.asDate parses from the booked time string; if
		// several matched, the last one is kept.
		for (Appointment a : mine) if (a.getStartDate().equals(Appointment.asDate(time))) booked = a;
		assertNotNull(booked);
		assertEquals(service, booked.getServiceId());
		Object[] after = await(ZensaTroClient.requestAvailableTimes(r -> got[0] = r, service, date));
		assertFalse(java.util.Arrays.asList(after).contains(time));
		// the same time again is refused
		assertFalse(ZensaTroClient.getClient().createAppointment(time, Appointment.Reminder.None, service).isValid());
	}

	@Test
	public void messageWithPhotoReachesTheBusinessAndItsPhotoIsServed() throws Exception {
		int client = logIn("client@example.com", "password").getUser().getId();
		File photo = File.createTempFile("photo", ".jpg");
		// Known bytes, so the file served at the photo's resource URL can be compared byte for
		// byte with what was attached.
		byte[] bytes = "photo bytes".getBytes("UTF-8");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(bytes);
		}
		Message message = new Message("Opening hours", "Are you open on holidays?");
		message.addPhoto(photo.getPath());
		Message sent = await(ZensaTroClient.requestSendMessage(r -> got[0] = r, message));
		assertTrue(sent.isValid());
		assertArrayEquals(bytes, read(ZensaTroClient.getResourceUrl(sent.getPhotos()[0])));

		// Logging in as the vendor switches the user, so the next request reads the business
		// inbox, where the new message is expected first and still unread.
		logIn("vendor@example.com", "password");
		Message[] inbox = await(ZensaTroClient.requestMessages(r -> got[0] = r));
		assertEquals("Opening hours", inbox[0].getSubject());
		assertEquals(client, inbox[0].getCustomerId());
		assertFalse(inbox[0].getRead());
	}

	@Test
	public void invoiceIsListedForBothAndPaidOnlyWhenBillingSaysSo() throws Exception {
		logIn("vendor@example.com", "password");
		Invoice invoice = new Invoice();
		invoice.setCustomerEmail("client@example.com");
		invoice.setAmount(12.5f);
		invoice.setDescription("Trim");
		invoice.setDateOfService(Appointment.forRails(new Date()));
		Invoice created = await(ZensaTroClient.requestCreateInvoice(r -> got[0] = r, invoice));
		assertTrue(created.isValid());
		Invoice[] all = await(ZensaTroClient.requestBusinessInvoices(r -> got[0] = r));
		assertEquals(created.getId(), all[0].getId());

		logIn("client@example.com", "password");
		Invoice[] mine = await(ZensaTroClient.requestCustomerInvoices(r -> got[0] = r));
		assertEquals(created.getId(), mine[0].getId());
		assertFalse(mine[0].isPaid());
		// Starting checkout is not payment. Finishing it still reports unpaid until
		// Backend.setPaid marks the invoice, whose id comes back as a string and is parsed for
		// that call.
		Checkout checkout = await(ZensaTroClient.requestStartExpressCheckoutTask(r -> got[0] = r, mine[0]));
		assertTrue(checkout.isValid());
		Invoice done = await(ZensaTroClient.requestFinishExpressCheckoutTask(r -> got[0] = r, mine[0]));
		assertFalse(done.isPaid());
		Backend.setPaid(Integer.parseInt(created.getId()));
		done = await(ZensaTroClient.requestFinishExpressCheckoutTask(r -> got[0] = r, mine[0]));
		assertTrue(done.isPaid());
	}

	@Test
	public void qrCodeOfASpecialHoldsACouponValidUntilItExpires() throws Exception {
		logIn("client@example.com", "password");
		Special[] specials = await(ZensaTroClient.requestBusinessSpecials(r -> got[0] = r));
		assertEquals(2, specials.length);
		for (Special special : specials) {
			// Fetches the QR image from the URL getQRCode builds, decodes it with ZXing, and hands
			// the decoded text to validateCoupon. A coupon must validate exactly when its special
			// has not expired.
			BufferedImage qr = ImageIO.read(new URL(ZensaTroClient.getQRCode(special)));
			String url = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(qr)))).getText();
			assertEquals(!special.isExpired(), ZensaTroClient.getClient().validateCoupon(url).isValid());
		}
	}

	@Test
	public void callsNoScreenUsesAnswerFromTheBackend() throws Exception {
		// TestApp.reset runs first so that requestClient starts from fresh app state. The client
		// it delivers must be the same object getClient returns afterwards.
		TestApp.reset();
		ZensaTroClient client = await(ZensaTroClient.requestClient(RuntimeEnvironment.getApplication(), c -> got[0] = c));
		assertSame(ZensaTroClient.getClient(), client);
		assertEquals("Welcome to Harbor Street Studio", ZensaTroClient.getWelcomeString());
		assertFalse(ZensaTroClient.isDisabled());
		assertEquals("", ZensaTroClient.getDisabledMessage());
		assertEquals("Spring trim", client.getSpecial(1).getName());
		assertTrue(client.getSpecial(2).isExpired());
		// an unknown special is none, and the client still answers after it
		assertNull(client.getSpecial(9));
		assertEquals("Spring trim", client.getSpecial(1).getName());
	}

	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// At end of stream read returns -1, which ends the loop; with a non-empty buffer it
			// never returns 0.
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
