/*
 * Robolectric tests of the Appointments tab inside TabActivity: list, month and detail views for
 * client and vendor, the guest and new-client prompts, booking, rescheduling and cancelling.
 * open() logs in, builds the tabs and keeps the controller in tabs and the tab's activity in
 * appts; loads run in the background and are awaited with TestApp.waitFor on appts.appointments.
 * Booking screens are started from the intent the tab launched; pickFirstTime picks a day and its
 * first free time, and results are checked through toasts, a reload or the backend's JSON. The
 * seed data puts the client's two appointments on the 15th and 20th of this month.
 */
package com.zensatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Appointment;
import com.zensatro.testsupport.TestApp;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the Appointments tab, booking, rescheduling and cancelling, driven from TabActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
	/**
	 * Kept so tests can pause and resume the tabs to force a reload.
	 */
	ActivityController<TabActivity> tabs;
	AppointmentsActivity appts;
	/**
	 * The current month as "yyyy-MM", used to name the days of the seeded appointments.
	 */
	final String month = new SimpleDateFormat("yyyy-MM").format(new Date());

	@Before
	public void setUp() {
		TestApp.reset();
	}

	/** TabActivity (logged in as email, a guest when null) on its Appointments tab. */
	private AppointmentsActivity open(String email) {
		// A null email skips logging in, so the tab opens with whatever session the test already
		// has, such as one left by createAccount.
		if (email != null) TestApp.login(email);
		tabs = Robolectric.buildActivity(TabActivity.class).setup();
		tabs.get().getTabHost().setCurrentTabByTag("Appointments");
		appts = (AppointmentsActivity) tabs.get().getLocalActivityManager().getActivity("Appointments");
		return appts;
	}

	private void homeAndBack() {
		tabs.get().getTabHost().setCurrentTabByTag("Home");
		// Nulling the list and then waiting for it to be set again proves that returning to the
		// tab reloaded the appointments.
		appts.appointments = null;
		tabs.get().getTabHost().setCurrentTabByTag("Appointments");
		TestApp.waitFor(() -> appts.appointments != null);
	}

	private void loaded(int count) {
		// Waits until a load delivers exactly count appointments, which also passes when count is
		// 0.
		TestApp.waitFor(() -> appts.appointments != null && appts.appointments.length == count);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean shown(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The month view's cell of a day of the shown month (other months' days are grey). */
	private View cell(int day) {
		// The month grid is 6 rows of 7 cells tagged "row-column"; i = 15 gives the tag "2-1".
		for (int i = 0; i < 42; i++) {
			View cell = appts.monthView.findViewWithTag(i / 7 + "-" + i % 7);
			TextView date = (TextView) cell.findViewById(R.id.calendarCell_date);
			// Days of the neighbouring months are grey, so only the shown month's cell with that
			// number matches.
			if (date.getText().toString().equals("" + day) && date.getCurrentTextColor() != Color.GRAY) return cell;
		}
		throw new AssertionError("no cell " + day);
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Fails first if the intent targets another screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next weekday after today (the business is open then), as a Calendar. */
	private static Calendar nextWeekday() {
		return nextWeekday(Calendar.getInstance());
	}

	private static Calendar nextWeekday(Calendar from) {
		Calendar day = (Calendar) from.clone();
		// The do-while always moves at least one day forward and skips Saturday and Sunday; from a
		// Friday it returns the following Monday.
		do day.add(Calendar.DATE, 1);
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
		return day;
	}

	/** Picks the day on the booking screen, waits for its times, taps the first and returns it. */
	private static String pickFirstTime(CreateAppointmentActivity screen, Calendar day) {
		// Calendar.MONTH is 0-based, as DatePicker expects.
		screen.datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		String prefix = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// Each time button's tag is its timestamp; waiting for the first tag to start with the
		// picked day proves the grid shows that day's times and not the previous day's.
		TestApp.waitFor(() -> screen.gridView.getChildCount() > 0 && ((String) screen.gridView.getChildAt(0).getTag()).startsWith(prefix));
		// Send stays disabled until a time is tapped.
		assertFalse(screen.sendButton.isEnabled());
		View first = screen.gridView.getChildAt(0);
		first.performClick();
		assertTrue(first.isSelected() && screen.sendButton.isEnabled());
		return (String) first.getTag();
	}

	@Test
	public void clientSeesOwnAppointmentsInListMonthAndDetail() {
		open(TestApp.CLIENT);
		loaded(2);
		ListView list = appts.listView;
		TestApp.waitFor(() -> list.getChildCount() == 2);
		// The second appointment is on another day, so its row shows a date header; a client's
		// rows hide the customer details.
		View row = list.getChildAt(1);
		assertEquals("Color and style (2 hours)", text(row, R.id.appointmentTitle));
		assertTrue(shown(row, R.id.groupLabel));
		assertFalse(shown(row, R.id.customerName));
		// In the list the bar shows New and the list/month toggle but not Delete.
		assertTrue(appts.newAppointment.isShown() && appts.flipper.isShown() && !appts.deleteButton.isShown());

		// detail view, then Back
		row.performClick();
		// The flipper's children are list 0, month 1 and detail 2.
		assertEquals(2, appts.viewFlipper.getDisplayedChild());
		assertEquals("Color and style (2 hours)", text(appts.appointmentView, R.id.appointmentTitle));
		assertEquals(appts.appointments[1].getDateTime(), text(appts.appointmentView, R.id.appointmentDate));
		assertFalse(shown(appts.appointmentView, R.id.customerName));
		assertTrue(appts.deleteButton.isShown() && appts.composeButton.isShown() && !appts.newAppointment.isShown());
		// Home and back: the opened appointment and its bar stay
		homeAndBack();
		assertEquals("Color and style (2 hours)", text(appts.appointmentView, R.id.appointmentTitle));
		// The reload must keep appts.appointment on the same id.
		assertEquals(appts.appointments[1].getId(), appts.appointment.getId());
		assertTrue(appts.deleteButton.isShown() && !appts.newAppointment.isShown());
		// Back from the detail view returns to the list here, and to the month view further down
		// when the detail was opened from it.
		appts.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, appts.viewFlipper.getDisplayedChild());

		// month view: title, today, marked days, a day's appointments, one opened
		appts.flipper.performClick();
		assertEquals(1, appts.viewFlipper.getDisplayedChild());
		assertTrue(appts.flipper.isSelected());
		homeAndBack();
		assertTrue(appts.newAppointment.isShown() && appts.flipper.isShown() && !appts.deleteButton.isShown());
		String title = new SimpleDateFormat("MMMM yyyy").format(new Date());
		assertEquals(title, text(appts.monthView, R.id.calendar_monthText));
		int today = Calendar.getInstance().get(Calendar.DATE);
		assertEquals(Color.rgb(176, 196, 222), ((ColorDrawable) cell(today).getBackground()).getColor());
		// Checks a day that is not today, the 16th or the 17th when today is the 16th, which must
		// have a white background.
		assertEquals(Color.WHITE, ((ColorDrawable) cell(today == 16 ? 17 : 16).getBackground()).getColor());
		// The seed appointments mark the 15th and 20th; the 16th has none.
		assertTrue(shown(cell(15), R.id.calendar_dayHasAppointment) && shown(cell(20), R.id.calendar_dayHasAppointment));
		assertFalse(shown(cell(16), R.id.calendar_dayHasAppointment));
		// Next then previous must come back to this month's title.
		appts.monthView.findViewById(R.id.calendar_nextMonthButton).performClick();
		assertNotEquals(title, text(appts.monthView, R.id.calendar_monthText));
		appts.monthView.findViewById(R.id.calendar_prevMonthButton).performClick();
		assertEquals(title, text(appts.monthView, R.id.calendar_monthText));

		cell(20).performClick();
		ListView day = (ListView) appts.monthView.findViewById(R.id.calendar_itemsListView);
		// Idling lets the day's list fill before its count is read.
		idle();
		assertEquals(1, day.getAdapter().getCount());
		shadowOf(day).performItemClick(0);
		assertEquals(2, appts.viewFlipper.getDisplayedChild());
		assertEquals("Color and style (2 hours)", text(appts.appointmentView, R.id.appointmentTitle));
		appts.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from a detail opened in the month view returns to the month view, child 1.
		assertEquals(1, appts.viewFlipper.getDisplayedChild());
	}

	@Test
	public void vendorSeesTheMonthWithCustomersAndOneDateHeaderPerDay() {
		// a third appointment on the day of a seed appointment that is not a Sunday (closed)
		TestApp.login(TestApp.CLIENT);
		Calendar c = Calendar.getInstance();
		// The 15th of this month; when it falls on a Sunday, a closed day, the 20th is used.
		c.set(Calendar.DATE, 15);
		String day = month + (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "-20" : "-15");
		// Booked through the client's session at 11:00 on that day, before the vendor logs in.
		assertTrue(ZensaTroClient.getClient().createAppointment(day + "T11:00:00Z", null, 3).isValid());

		open(TestApp.VENDOR);
		loaded(3);
		// The new appointment sits right after the seed appointment of its day: index 1 on the
		// 15th, index 2 on the 20th.
		int second = day.endsWith("15") ? 1 : 2;
		View row = row(second);
		assertEquals("Consultation", text(row, R.id.appointmentTitle));
		// Same day as the row before, so no second date header.
		assertFalse(shown(row, R.id.groupLabel));
		assertTrue(shown(row(second - 1), R.id.groupLabel));
		assertEquals("Casey Client", text(row, R.id.customerName));
		// The address follows ContactInfo's join rules, street then city, state and zip.
		assertEquals("9 Elm Court\nPortland OR 97205", text(row, R.id.customerAddress));
		assertEquals("503-555-0110", text(row, R.id.customerPhone));
		assertEquals("client@example.com", text(row, R.id.customerEmail));

		row.performClick();
		assertEquals("Consultation", text(appts.appointmentView, R.id.appointmentTitle));
		assertEquals("Casey Client", text(appts.appointmentView, R.id.customerName));
		assertTrue(shown(appts.appointmentView, R.id.customerEmail));
	}

	@Test
	public void guestIsAskedToLogIn() {
		open(null);
		// The guest gets the login bubble with the appointment hint, no New button, and a login
		// button that opens registration.
		assertTrue(tabs.get().getLoginBubble().isShown());
		assertEquals(appts.getString(R.string.first_appointment), text(tabs.get().getLoginBubble(), R.id.bubble_text));
		assertFalse(appts.newAppointment.isShown());
		appts.loginButton.performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void newClientGetsBubblesAndIsPromptedForContactDetailsOnce() {
		// createAccount leaves the new account signed in, so open(null) shows its empty list with
		// the no-appointments bubble.
		assertTrue(ZensaTroClient.getClient().createAccount("new@example.com", "secret", "secret").isValid());
		open(null);
		loaded(0);
		assertTrue(tabs.get().getBubble().isShown());
		assertEquals(appts.getString(R.string.no_appointments), text(tabs.get().getBubble(), R.id.bubble_text));
		ConnectivityManager cm = (ConnectivityManager) appts.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network and cycling pause and resume makes the same bubble show the
		// offline hint.
		shadowOf(cm).setActiveNetworkInfo(null);
		tabs.pause().resume();
		TestApp.waitFor(() -> text(tabs.get().getBubble(), R.id.bubble_text).equals(appts.getString(R.string.offline)));
		assertTrue(tabs.get().getBubble().isShown());

		// the prompt is started last, so it is on top
		appts.newAppointment.performClick();
		assertEquals(EditContactActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(CreateAppointmentActivity.class.getName(), nextStarted().getComponent().getClassName());
		// A second tap no longer asks for contact details, so only the booking screen starts and
		// the queue is then empty.
		appts.newAppointment.performClick();
		assertEquals(CreateAppointmentActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
	}

	@Test
	public void clientBooksAServiceAtAnAvailableTimeWithAReminder() throws Exception {
		open(TestApp.CLIENT);
		loaded(2);
		appts.newAppointment.performClick();
		CreateAppointmentActivity book = start(CreateAppointmentActivity.class, nextStarted());
		// A client books for itself, so the customer field is hidden.
		assertEquals(View.GONE, book.findViewById(R.id.customer_field).getVisibility());
		assertEquals(3, book.serviceSpinner.getAdapter().getCount());
		// Selection 2 of the three services is the one the reload finds as Consultation.
		book.serviceSpinner.setSelection(2);
		book.reminderSpinner.setSelection(Appointment.Reminder.FifteenMinutes.ordinal());
		// Sending before a time is picked does nothing, not even a toast.
		book.sendButton.performClick();
		assertNull(ShadowToast.getLatestToast());
		String time = pickFirstTime(book, nextWeekday());
		// The next weekday's first free time is 09:00 in the stored form.
		assertTrue(time.endsWith("T09:00:00Z"));
		book.sendButton.performClick();
		assertEquals("appointment made!", ShadowToast.getTextOfLatestToast());
		assertTrue(book.isFinishing());

		tabs.pause().resume();
		loaded(3);
		Appointment made = null;
		// The new appointment is found by its start time.
		for (Appointment a : appts.appointments) if (a.getStartDate().equals(Appointment.asDate(time))) made = a;
		assertEquals("Consultation", made.getTitle());
		String json = read("api/v1/businesses/1/customers/2/appointments.json");
		// A fifteen-minute reminder is stored 15 minutes before the start, so 09:00 becomes 08:45
		// in reminder_at.
		assertTrue(json, json.contains("\"reminder_at\":\"" + time.replace("T09:00", "T08:45")));

	}

	@Test
	public void vendorBooksForACustomerPickedByName() throws Exception {
		// A second customer exists so the picker lists two accounts plus "All Customers".
		assertTrue(ZensaTroClient.getClient().createAccount("abe@example.com", "secret", "secret").isValid());
		open(TestApp.VENDOR);
		appts.newAppointment.performClick();
		CreateAppointmentActivity book = start(CreateAppointmentActivity.class, nextStarted());
		// Vendors get no reminder choice.
		assertFalse(book.reminderSpinner.isShown());
		// Back from the picker keeps the field as it was
		String before = text(book.getWindow().getDecorView(), R.id.customer_field);
		book.findViewById(R.id.customer_field).performClick();
		// Tapping the field starts SelectAccountActivity for a result; its intent is kept to hand
		// the result back.
		Intent pick = shadowOf(book).getNextStartedActivityForResult().intent;
		// text typed before the accounts arrive filters them once they do
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		SelectAccountActivity select = start(SelectAccountActivity.class, pick);
		// Later AsyncTasks run on the normal executor again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		select.filterText.setText("abe");
		SelectAccountActivity early = select;
		TestApp.waitFor(() -> early.filtered != null);
		// Releasing the held request; when the accounts arrive, the early filter leaves one match.
		requests.runAll();
		TestApp.waitFor(() -> early.getListView().getCount() == 1);
		// Finishing the picker with nothing chosen hands back its result as is, and the field
		// keeps its earlier text.
		select.finish();
		shadowOf(book).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals(before, text(book.getWindow().getDecorView(), R.id.customer_field));
		pickFirstTime(book, nextWeekday());
		book.sendButton.performClick();
		// Without a customer the send is refused and the screen stays.
		assertEquals("Please select a customer", ShadowToast.getTextOfLatestToast());
		assertFalse(book.isFinishing());
		book.findViewById(R.id.customer_field).performClick();
		pick = shadowOf(book).getNextStartedActivityForResult().intent;
		select = start(SelectAccountActivity.class, pick);
		ListView list = select.getListView();
		TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("All Customers", name(list, 0));
		assertEquals("abe@example.com", name(list, 1));
		assertEquals("Casey Client", name(list, 2));
		// Filtering ignores case, so "CAS" leaves the one account whose name contains it.
		select.filterText.setText("CAS");
		TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Casey Client", name(list, 0));
		// Idling lays out the filtered list before the click.
		idle();
		shadowOf(list).performItemClick(0);
		assertTrue(select.isFinishing());
		shadowOf(book).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("Casey Client", text(book.getWindow().getDecorView(), R.id.customer_field));

		// A later weekday than the one picked while no customer was chosen.
		Calendar day = nextWeekday(nextWeekday());
		String time = pickFirstTime(book, day);
		// the grid rebinds the selected button to another time as it scrolls: that time is not booked
		View selected = book.selectedTimeButton;
		book.gridView.getAdapter().getView(1, selected, book.gridView);
		assertFalse(selected.isSelected());
		book.sendButton.performClick();
		assertEquals("appointment made!", ShadowToast.getTextOfLatestToast());
		Appointment[][] got = new Appointment[1][];
		// requestAppointments takes a 1-based month, hence the + 1.
		ZensaTroClient.requestAppointments(a -> got[0] = a, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
		TestApp.waitFor(() -> got[0] != null);
		boolean found = false;
		// Booked at the chosen time for the picked customer, not for the vendor.
		for (Appointment a : got[0]) found |= a.getStartDate().equals(Appointment.asDate(time)) && a.getCustomer().email.equals(TestApp.CLIENT);
		assertTrue(found);
	}

	@Test
	public void clientAndVendorRescheduleFromTheDetailView() throws Exception {
		open(TestApp.CLIENT);
		loaded(2);
		TestApp.waitFor(() -> appts.listView.getChildCount() == 2);
		appts.listView.getChildAt(0).performClick();
		appts.composeButton.performClick();
		Intent intent = nextStarted();
		// The bundle round trip keeps customer_id 2, the client's id.
		assertEquals(2, Appointment.fromBundle(intent.getBundleExtra("appointment")).asBundle().getInt("customer_id"));
		EditAppointmentActivity edit = start(EditAppointmentActivity.class, intent);
		DatePicker picker = edit.datePicker;
		// The picker opens on the appointment's own day, the 15th; getMonth() is 0-based, hence
		// the + 1.
		assertEquals(month + "-15", String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
		assertEquals("OK", edit.sendButton.getText().toString());
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DATE, 15);
		// A Sunday 15th is a closed day with no times, so the check is skipped then.
		if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			// the times shown are those of the appointment's day
			TestApp.waitFor(() -> edit.gridView.getChildCount() > 0);
			assertTrue(((String) edit.gridView.getChildAt(0).getTag()).startsWith(month + "-15"));
		}
		Calendar day = nextWeekday();
		String time = pickFirstTime(edit, day);
		edit.sendButton.performClick();
		assertEquals("appointment changed!", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());

		// RESULT_OK makes the tab reload; the wait ends when appointment 1 shows its new time.
		shadowOf(appts).receiveResult(intent, Activity.RESULT_OK, null);
		TestApp.waitFor(() -> {
			for (Appointment a : appts.appointments) if (a.getId() == 1) return a.getStartDate().equals(Appointment.asDate(time));
			return false;
		});
		// Idling lets the detail view refresh from the reloaded appointment.
		idle();
		// the detail view and Delete/Edit follow the moved appointment
		assertEquals(Appointment.asDate(time), appts.appointment.getStartDate());
		assertEquals(appts.appointment.getDateTime(), text(appts.appointmentView, R.id.appointmentDate));

		// the vendor moves one of the month's appointments; it keeps its customer
		open(TestApp.VENDOR);
		TestApp.waitFor(() -> appts.appointments != null && appts.appointments.length > 0);
		// Row 0 is the first appointment of the month that the vendor sees.
		row(0).performClick();
		Appointment moved = appts.appointment;
		appts.composeButton.performClick();
		EditAppointmentActivity vendorEdit = start(EditAppointmentActivity.class, nextStarted());
		picker = vendorEdit.datePicker;
		assertEquals(moved.getDateString(), String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
		// A weekday after the client's new day, so the two moves do not collide.
		String later = pickFirstTime(vendorEdit, nextWeekday(day));
		vendorEdit.sendButton.performClick();
		assertEquals("appointment changed!", ShadowToast.getTextOfLatestToast());
		// Customer 2's appointments are read from the backend's JSON to confirm the moved one
		// still belongs to that customer.
		Appointment[] all = new com.google.gson.Gson().fromJson(read("api/v1/businesses/1/customers/2/appointments.json"), Appointment[].class);
		boolean found = false;
		for (Appointment a : all) found |= a.getId() == moved.getId() && a.getStartDate().equals(Appointment.asDate(later));
		assertTrue(found);
	}

	@Test
	public void cancelRemovesTheAppointmentAndAFailedCancelStays() {
		open(TestApp.CLIENT);
		loaded(2);
		TestApp.waitFor(() -> appts.listView.getChildCount() == 2);
		appts.listView.getChildAt(0).performClick();
		appts.deleteButton.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Declining the confirmation leaves the detail view open.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, appts.viewFlipper.getDisplayedChild());
		appts.deleteButton.performClick();
		// Confirming shows a toast, returns to the list with New shown and leaves one appointment
		// after the reload.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Appointment cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(0, appts.viewFlipper.getDisplayedChild());
		assertTrue(appts.newAppointment.isShown());
		loaded(1);
		assertEquals("Color and style (2 hours)", appts.appointments[0].getTitle());

		// cancelled elsewhere meanwhile: the delete fails and the detail view stays
		TestApp.waitFor(() -> appts.listView.getChildCount() == 1);
		appts.listView.getChildAt(0).performClick();
		// Deleting it through the client first makes the screen's own delete fail; the failure is
		// toasted and the detail view stays.
		assertTrue(ZensaTroClient.getClient().deleteAppointment(appts.appointment));
		appts.deleteButton.performClick();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Sorry, failed to cancel.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, appts.viewFlipper.getDisplayedChild());
	}

	/** A row of the list as its adapter binds it (the vendor's rows are too tall to all show). */
	private View row(int i) {
		return appts.listView.getAdapter().getView(i, null, appts.listView);
	}

	private static String name(ListView list, int i) {
		// Each item of the picker's adapter is an Account; the test compares its name.
		return ((com.zensatro.data.Account) list.getAdapter().getItem(i)).getName();
	}

	static String read(String path) throws Exception {
		// The backend's files are read from the URL in the zensatro.assets system property with
		// path appended.
		try (InputStream in = new URL(System.getProperty("zensatro.assets") + path).openStream()) {
			// The "\\A" delimiter makes next() return the whole stream as one string.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
