/*
 * Exercises RequestAppointmentActivity as the Appointments tab, with the backend switched to
 * alternate scheduling after each reset. Flexible, specific and urgent requests each reveal their
 * own checkmark and panel. Send checks what is missing, posts the request in the background and
 * then clears the form. click() idles the main looper after each tap so that posted UI changes
 * have run. sendAndExpect waits for a given toast text and then clears the toast shadow.
 */
package com.zensatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zensatro.backend.Backend;
import com.zensatro.data.Service;
import com.zensatro.testsupport.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6, job 5: requesting an appointment. The backend's application is switched to alternate
 * scheduling, so the client loads that flag and TabActivity makes RequestAppointmentActivity the
 * Appointments tab.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestAppointmentTest {
	/**
	 * The success toast, shared by the tests and awaited after the pause and resume.
	 */
	static final String SENT = "You will be contacted directly to confirm your appointment";
	ActivityController<TabActivity> tabs;
	RequestAppointmentActivity req;

	@Before
	public void setUp() {
		TestApp.reset();
		// This must follow reset, because reset returns the server's application to its seed state
		// with the flag off.
		Backend.useAlternateScheduling();
	}

	private void open(String email) {
		if (email != null) TestApp.login(email);
		tabs = Robolectric.buildActivity(TabActivity.class).setup();
		tabs.get().getTabHost().setCurrentTabByTag("Appointments");
		// The cast relies on alternate scheduling, which makes this activity the Appointments tab.
		req = (RequestAppointmentActivity) tabs.get().getLocalActivityManager().getActivity("Appointments");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		req.findViewById(id).performClick();
		idle();
	}

	private void sendAndExpect(String toast) {
		req.sendButton.performClick();
		TestApp.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the shadow means a later call that expects the same text cannot match this
		// toast.
		ShadowToast.reset();
	}

	private boolean shown(int id) {
		return req.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void flexibleRequestWithServicesAndDescriptionIsSentAndTheFormResets() {
		open(TestApp.CLIENT);
		// Sending before a type is chosen only gives the validation toast.
		sendAndExpect("Please select an appointment type");
		click(R.id.flexible_view);
		assertTrue(shown(R.id.flexible_checkmark) && shown(R.id.flexible_request_service));
		assertFalse(shown(R.id.urgent_request_service) || shown(R.id.date_button));

		req.flexibleRequestService.findViewById(R.id.service_button).performClick();
		AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(services);
		assertEquals("Select services", shadow.getTitle().toString());
		assertEquals("Consultation", shadow.getItems()[2].toString());
		// The multi-choice clicks check item 0, check item 2, uncheck item 0 and then check item
		// 1, leaving items 2 and 1 checked.
		shadow.clickOnItem(0);
		shadow.clickOnItem(2);
		shadow.clickOnItem(0);
		shadow.clickOnItem(1);
		services.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		List<Integer> ids = new ArrayList<Integer>();
		for (Service s : req.selectedServices) ids.add(s.getId());
		// The services are kept in the order they were checked, not in list order: item 2 has id 3
		// and item 1 has id 2, so the ids are [3, 2].
		assertEquals("[3, 2]", ids.toString());
		TextView description = (TextView) req.flexibleRequestService.findViewById(R.id.service_description);
		description.setText("Trim before a wedding");

		sendAndExpect(SENT);
		// After a successful send the form resets: the panel hides, the description empties and
		// send is disabled.
		assertFalse(shown(R.id.flexible_checkmark) || shown(R.id.flexible_request_service));
		assertEquals("", description.getText().toString());
		assertFalse(req.sendButton.isEnabled());
	}

	@Test
	public void specificRequestNeedsADateFromTheDateDialog() {
		open(TestApp.CLIENT);
		click(R.id.specific_view);
		assertTrue(shown(R.id.date_button) && shown(R.id.specific_request_service));
		sendAndExpect("Please select an appointment date");

		click(R.id.date_button);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is the third month, and the button shows
		// its name.
		dialog.updateDate(2031, 2, 7);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("March 07, 2031", req.dateButton.getText().toString());
		assertFalse(req.dateButton.isSelected());
		assertTrue(shown(R.id.specific_checkmark));
		sendAndExpect(SENT);
		// The reset also puts the date button's label back.
		assertEquals("Select Date", req.dateButton.getText().toString());

		// after the reset a specific request asks for a date again
		click(R.id.specific_view);
		sendAndExpect("Please select an appointment date");
	}

	@Test
	public void newClientIsAskedForContactDetailsOnceAndTheRequestGoesOnReturn() {
		// open(null) logs no one in; the session comes from createAccount, as the successful send
		// at the end shows.
		assertTrue(ZensaTroClient.getClient().createAccount("new@example.com", "secret", "secret").isValid());
		open(null);
		click(R.id.urgent_view);
		assertTrue(shown(R.id.urgent_checkmark));
		req.sendButton.performClick();
		// A new account without contact details is first sent to EditContactActivity, and no toast
		// appears yet.
		assertEquals(EditContactActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Pausing and resuming the tabs, as coming back from that screen would, makes the held
		// request go out.
		tabs.pause().resume();
		TestApp.waitFor(() -> SENT.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void guestIsSentToRegister() {
		open(null);
		assertTrue(tabs.get().getLoginBubble().isShown());
		assertEquals(req.getString(R.string.first_request), ((TextView) tabs.get().getLoginBubble().findViewById(R.id.bubble_text)).getText().toString());
		// For a guest the request type views are disabled, so only the login button leads on.
		assertFalse(req.flexibleView.isEnabled());
		req.loginButton.performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
