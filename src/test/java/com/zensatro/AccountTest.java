/*
 * Robolectric tests of the account flows: logging in, carrying on as a guest, creating an account
 * from the login screen or from a tab, editing contact details, logging out from the Home menu,
 * and which tabs TabActivity builds. Each test starts from TestApp.reset() and drives real
 * activities through their views, then checks toasts, started intents and the login state in
 * ZensaTroClient. The static, package-visible helpers start screens, take the next started intent,
 * switch tabs, type, click, pick menu items and answer dialogs.
 */
package com.zensatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.urbanairship.push.PushManager;
import com.zensatro.backend.Backend;
import com.zensatro.testsupport.TestApp;
import com.zensatro.widget.ActionBar;

import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5, jobs 1-6: log in, guest, create an account, contact details, Home menu, the tabs. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	/** The activity that the app started last (helpers here are shared with HomeTest). */
	static Intent next(Class<?> expected) {
		// Each call removes one started intent, newest first as these tests rely on, so a screen
		// that starts two activities is checked in reverse order; null means none is left.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		// With a null expected class any started intent is accepted.
		if (expected != null) assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the screen with the intent, or as the launcher would without one. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs create, start, post-create, resume and visible, so the returned activity
		// has its views ready for clicks.
		return Robolectric.buildActivity(type, intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	static TabActivity tabs(Intent intent) {
		return start(TabActivity.class, intent);
	}

	static Activity tab(TabActivity tabs, String tag) {
		// Selecting the tab first makes its activity the one the LocalActivityManager holds under
		// that tag.
		tabs.getTabHost().setCurrentTabByTag(tag);
		return tabs.getLocalActivityManager().getActivity(tag);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so a view with no listener
		// fails the test.
		assertTrue(a.findViewById(id).performClick());
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the Home menu and picks the item with that title; false when it is disabled. */
	static boolean menu(Activity home, String title) {
		// The RoboMenu is filled through onPrepareOptionsMenu alone, so the items and their
		// enabled state match the current login.
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// A disabled item returns false without being selected; an enabled one returns what
			// onOptionsItemSelected reports.
			if (item.getTitle().equals(title)) return item.isEnabled() && home.onOptionsItemSelected(item);
		}
		// A missing title fails outright, so false from this helper always means a disabled or
		// unhandled item.
		throw new AssertionError("no menu item " + title);
	}

	/** Clicks a button of the dialog on screen; its listener runs from the main looper. */
	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Without this idle the assertions after answer would run before the button's listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logInOpensTheTabs() {
		LoginLaunchActivity login = start(LoginLaunchActivity.class, null);
		type(login, R.id.login_email_field, TestApp.VENDOR);
		type(login, R.id.login_pword_field, TestApp.PASSWORD);
		// Submitting disables the skip button while the request runs; waiting for it to be enabled
		// again is how the test knows the login finished.
		click(login, R.id.login_submit_button);
		assertFalse(login.findViewById(R.id.login_skip_button).isEnabled());
		TestApp.waitFor(() -> login.findViewById(R.id.login_skip_button).isEnabled());
		Intent intent = next(TabActivity.class);
		assertTrue(ZensaTroClient.isAuthenticated() && ZensaTroClient.isVendor());
		assertEquals(SpecialOfferQRCodeActivity.class, tab(tabs(intent), "Deals").getClass());

		// after a restart with the saved login, a write carries the credentials
		ReflectionHelpers.setStaticField(ZensaTroClient.class, "authenticated", false);
		CredentialsProvider credentials = ((AbstractHttpClient) ZensaTroClient.getClient().httpClient).getCredentialsProvider();
		credentials.clear();
		// Opening the tabs from the launcher is expected to put the saved credentials back on the
		// client before the write below.
		tabs(null);
		ZensaTroClient.getClient().updateMessage(1);
		// The credentials are looked up for ZensaTroClient.SERVER on port 443 and must carry the
		// vendor's email.
		assertEquals(TestApp.VENDOR, credentials.getCredentials(new AuthScope(ZensaTroClient.SERVER, 443)).getUserPrincipal().getName());
	}

	@Test
	public void logInNeedsBothFieldsAndTheRightPassword() {
		LoginLaunchActivity login = start(LoginLaunchActivity.class, null);
		// The field checks run in order, both empty, then email, then password, each with its own
		// toast.
		click(login, R.id.login_submit_button);
		assertEquals("Both email address and password are required", toast());
		type(login, R.id.login_pword_field, TestApp.PASSWORD);
		click(login, R.id.login_submit_button);
		assertEquals("Please enter your email address", toast());
		type(login, R.id.login_email_field, TestApp.CLIENT);
		type(login, R.id.login_pword_field, "");
		click(login, R.id.login_submit_button);
		assertEquals("Please enter your password", toast());

		// A wrong password goes out as a request; once the answer arrives the submit button is
		// enabled again, the server's message is toasted, the spinner is hidden and no screen
		// starts.
		type(login, R.id.login_pword_field, "wrong");
		click(login, R.id.login_submit_button);
		TestApp.waitFor(() -> login.findViewById(R.id.login_submit_button).isEnabled());
		assertEquals("Invalid email or password.", toast());
		assertTrue(login.findViewById(R.id.login_create_button).isEnabled());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.spinner).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ZensaTroClient.isAuthenticated());
	}

	@Test
	public void skipOpensTheTabsAsAGuestWithLoginButtonsAndBubbles() {
		LoginLaunchActivity login = start(LoginLaunchActivity.class, null);
		click(login, R.id.login_skip_button);
		TabActivity tabs = tabs(next(TabActivity.class));
		ActionBar bar = (ActionBar) tabs.findViewById(R.id.action_bar);
		TextView bubble = (TextView) tabs.getLoginBubble().findViewById(R.id.bubble_text);
		// Tags and hint strings are paired by index.
		String[] tags = { "Appointments", "Messages" };
		int[] hints = { R.string.first_appointment, R.string.first_messages };
		for (int i = 0; i < tags.length; i++) {
			tab(tabs, tags[i]);
			assertEquals(tabs.getString(hints[i]), bubble.getText().toString());
			assertEquals(View.VISIBLE, tabs.getLoginBubble().getVisibility());
			// The login button is the last child a guest's tab adds to the action bar.
			Button button = (Button) bar.getChildAt(bar.getChildCount() - 1);
			assertEquals("Log in", button.getText().toString());
			button.performClick();
			// Each tab's Log in button opens the registration screen, not the login screen.
			next(RegisterActivity.class);
		}
		tab(tabs, "Home");
		// Home shows no login bubble, even for a guest.
		assertEquals(View.GONE, tabs.getLoginBubble().getVisibility());
	}

	@Test
	public void createAccountFromLoginOpensTheTabsAndTheContactForm() {
		LoginLaunchActivity login = start(LoginLaunchActivity.class, null);
		click(login, R.id.login_create_button);
		CreateAccountActivity create = start(CreateAccountActivity.class, next(CreateAccountActivity.class));
		type(create, R.id.create_account_email_field, "new@example.com");
		type(create, R.id.create_account_pword_field, "secret");
		type(create, R.id.create_account_pword_confirm_field, "other");
		click(create, R.id.create_account_submit_button);
		// The mismatch is reported after the asynchronous submit, hence the wait for a toast, and
		// the screen stays open.
		TestApp.waitFor(() -> toast() != null);
		assertEquals("Password confirmation doesn't match Password", toast());
		assertFalse(create.isFinishing());

		type(create, R.id.create_account_pword_confirm_field, "secret");
		click(create, R.id.create_account_submit_button);
		// On success the create screen finishes after starting the tabs and then the contact form.
		TestApp.waitFor(create::isFinishing);
		// the contact form is started last, over the tabs
		EditContactActivity contact = start(EditContactActivity.class, next(EditContactActivity.class));
		next(TabActivity.class);
		assertTrue(ZensaTroClient.isAuthenticated() && ZensaTroClient.isClient());
		assertEquals("new@example.com", ZensaTroClient.getUserEmail());

		// the server no longer knows the account: its answer is shown and the form stays
		Backend.reset();
		type(contact, R.id.edit_contact_first_name_field, "Nia");
		click(contact, R.id.edit_contact_submit_button);
		assertEquals("No such customer", toast());
		assertFalse(contact.isFinishing());
		assertEquals("Nia", text(contact, R.id.edit_contact_first_name_field));
	}

	@Test
	public void registerFromATabChecksItsFieldsThenCreatesTheAccount() {
		RegisterActivity register = start(RegisterActivity.class, null);
		// Each row is the email, password and confirmation to type and the toast expected; the
		// rows step through the checks in the order the screen makes them.
		String[][] steps = { { "", "", "", "Both email and password are required" },
				{ "", "secret", "", "Please enter an email address" },
				{ "ann@example.com", "", "", "Please enter a password" },
				{ "ann@example.com", "secret", "", "Please confirm your password" },
				{ "ann@example.com", "secret", "secreT", "Passwords do not match" } };
		for (String[] s : steps) {
			type(register, R.id.login_email_field, s[0]);
			type(register, R.id.login_pword_field, s[1]);
			type(register, R.id.login_pword_confirm_field, s[2]);
			click(register, R.id.login_create_button);
			assertEquals(s[3], toast());
		}
		// After the failed attempts both password fields are empty and the password field holds
		// focus.
		assertEquals("", text(register, R.id.login_pword_field));
		assertEquals("", text(register, R.id.login_pword_confirm_field));
		assertTrue(register.findViewById(R.id.login_pword_field).isFocused());

		type(register, R.id.login_pword_field, "secret");
		type(register, R.id.login_pword_confirm_field, "secret");
		click(register, R.id.login_create_button);
		// The create button stays disabled while the request runs.
		assertFalse(register.findViewById(R.id.login_create_button).isEnabled());
		TestApp.waitFor(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The result's login extra is true after creating an account and false on the path to the
		// login screen below.
		assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("login", false));
		assertEquals("ann@example.com", ZensaTroClient.getUserEmail());
		assertTrue(ZensaTroClient.isAuthenticated());

		// "I already have an account" goes to the login screen
		RegisterActivity again = start(RegisterActivity.class, null);
		ViewGroup form = (ViewGroup) ((ViewGroup) again.findViewById(R.id.login_email_field).getParent());
		// The "already have an account" link is the last child of the form that holds the email
		// field.
		form.getChildAt(form.getChildCount() - 1).performClick();
		next(LoginLaunchActivity.class);
		assertTrue(again.isFinishing());
		// The default here is true, so the check fails unless the extra is present and false.
		assertFalse(shadowOf(again).getResultIntent().getBooleanExtra("login", true));
	}

	@Test
	public void accountMenuEditsTheContactDetails() {
		TestApp.login(TestApp.CLIENT);
		Activity home = tab(tabs(null), "Home");
		assertTrue(menu(home, "Account"));
		EditContactActivity contact = start(EditContactActivity.class, next(EditContactActivity.class));
		assertEquals("Casey", text(contact, R.id.edit_contact_first_name_field));
		assertEquals("9 Elm Court", text(contact, R.id.edit_contact_address_field));
		assertEquals("503-555-0110", text(contact, R.id.edit_contact_phone_field));
		type(contact, R.id.edit_contact_city_field, "Salem");
		// Clearing the phone checks that an emptied field is saved as empty.
		type(contact, R.id.edit_contact_phone_field, "");
		click(contact, R.id.edit_contact_submit_button);
		assertTrue(contact.isFinishing());

		// The second login and a fresh form show the details as the server stored them.
		TestApp.login(TestApp.CLIENT);
		EditContactActivity reopened = start(EditContactActivity.class, null);
		assertEquals("Salem", text(reopened, R.id.edit_contact_city_field));
		assertEquals("", text(reopened, R.id.edit_contact_phone_field));
		assertEquals("Casey", text(reopened, R.id.edit_contact_first_name_field));
	}

	@Test
	public void homeMenuLogsOutAfterConfirmingAndOffersToLogIn() {
		TestApp.login(TestApp.CLIENT);
		Activity home = tab(tabs(null), "Home");
		assertTrue(menu(home, "Log Out"));
		// The negative button keeps the login and the screen.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ZensaTroClient.isAuthenticated());
		assertFalse(home.isFinishing());
		assertTrue(menu(home, "Log Out"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ZensaTroClient.isAuthenticated());
		assertTrue(home.isFinishing());
		// Besides the flag, the stored authentication is no longer valid.
		assertFalse(ZensaTroClient.getAuthentication().isValid());

		Activity guestHome = tab(tabs(null), "Home");
		// For a guest the Account item is present but disabled, so menu returns false.
		assertFalse(menu(guestHome, "Account"));
		assertTrue(menu(guestHome, "Log in"));
		// The login screen is started with FLAG_ACTIVITY_NO_HISTORY, so it leaves no back-stack
		// entry.
		assertTrue((next(LoginLaunchActivity.class).getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
	}

	@Test
	public void tabsFollowTheFeatureTiersTheAccountAndThePush() {
		TestApp.login(TestApp.VENDOR);
		TabActivity vendor = tabs(null);
		// The vendor's business has every tier enabled, giving five tabs that open on Home.
		assertEquals(5, vendor.getTabWidget().getTabCount());
		assertEquals("Home", vendor.getTabHost().getCurrentTabTag());
		assertEquals(AppointmentsActivity.class, tab(vendor, "Appointments").getClass());
		assertEquals(InvoiceActivity.class, tab(vendor, "Invoices").getClass());
		assertEquals(SpecialOfferQRCodeActivity.class, tab(vendor, "Deals").getClass());
		assertEquals(MessagesActivity.class, tab(vendor, "Messages").getClass());
		// the business has one unread message
		View badge = vendor.getTabWidget().getChildTabViewAt(4).findViewById(R.id.tvUnread);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", ((TextView) badge).getText().toString());

		TestApp.login(TestApp.CLIENT);
		TabActivity client = tabs(null);
		// A client's Deals tab is the specials list instead of the QR-code screen, and shows no
		// unread badge.
		assertEquals(SpecialsActivity.class, tab(client, "Deals").getClass());
		assertNotEquals(View.VISIBLE, client.getTabWidget().getChildTabViewAt(4).findViewById(R.id.tvUnread).getVisibility());

		// a push opens the app on the tab it names
		String[][] pushes = { { IntentReceiver.MESSAGE_ID, "Messages" }, { IntentReceiver.APPOINTMENT_ID, "Appointments" } };
		for (String[] push : pushes) {
			// Calling onReceive directly stands for the user opening the notification.
			new IntentReceiver().onReceive(RuntimeEnvironment.getApplication(),
					new Intent(PushManager.ACTION_NOTIFICATION_OPENED).putExtra(push[0], "2"));
			assertEquals(push[1], tabs(next(TabActivity.class)).getTabHost().getCurrentTabTag());
		}

		// only the enabled tiers get tabs; alternative scheduling requests appointments
		ReflectionHelpers.setField(ZensaTroClient.getApplication(), "enabled_feature_tiers", new String[] { "APPOINTMENTS" });
		ReflectionHelpers.setField(ZensaTroClient.getApplication(), "use_alternate_appointment_scheduling", true);
		TabActivity few = tabs(null);
		assertEquals(2, few.getTabWidget().getTabCount());
		assertEquals(RequestAppointmentActivity.class, tab(few, "Appointments").getClass());
	}
}
