/*
 * Covers invoices from both sides: the vendor lists and posts invoices, a client lists and pays
 * them, and a guest or a client without invoices gets the right bubble. openTab keeps the tab
 * activity's controller in tabs, so tests can pause and resume it to make the list reload. next()
 * stores the intent a screen started in started and builds the target activity from it. Payment
 * goes through checkOut, which clicks the checkout button, waits for the web view and, given a
 * label, fetches the payment page itself and hands the matching link to the WebViewClient.
 */
package com.zensatro;

import static com.zensatro.testsupport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.backend.Backend;
import com.zensatro.widget.ActionBar;

import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Invoices tab (InvoiceActivity), creating an invoice and paying one (PayBillActivity). */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {
	/**
	 * Set by openTab; pausing and resuming it makes the Invoices list load again.
	 */
	ActivityController<TabActivity> tabs;
	Intent started;

	@Before
	public void setUp() {
		reset();
	}

	/** Logs in (unless email is null), opens the tabs and taps the Invoices tab. */
	InvoiceActivity openTab(String email) {
		if (email != null) login(email);
		tabs = Robolectric.buildActivity(TabActivity.class).setup();
		tabs.get().getTabHost().setCurrentTabByTag("Invoices");
		// The Invoices screen is a child activity, looked up by its tag once its tab is selected.
		return (InvoiceActivity) tabs.get().getLocalActivityManager().getActivity("Invoices");
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** A row of the invoice list as shown: "customer | summary". */
	static String row(ListView list, int i) {
		// A null convertView builds a fresh row on every call, so rows can be read without the
		// list having been laid out.
		View v = list.getAdapter().getView(i, null, list);
		return text(v, R.id.invoice_name) + " | " + text(v, R.id.invoice_details);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The action bar's last button (the one a screen added), clicked. */
	static View barButton(ActionBar bar) {
		// The screen's own button is the last child of the action bar, after any others already
		// there.
		return bar.getChildAt(bar.getChildCount() - 1);
	}

	/** The activity that `from` started, running. */
	<T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// taken only once.
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	void back(Activity a) {
		// Sent to the activity itself. On the create screen, Back closes the service list; on the
		// pay screen, the first Back hides the payment page.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	void save(CreateInvoiceActivity create, String toast) {
		// Clearing earlier toasts makes sure the wait sees the toast from this save, not an
		// identical one left by an earlier save.
		ShadowToast.reset();
		barButton((ActionBar) create.findViewById(R.id.action_bar)).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void vendorSeesBusinessInvoicesAndPostsOneForAPickedCustomer() {
		InvoiceActivity tab = openTab(VENDOR);
		ListView list = list(tab);
		// The vendor sees the business's two seeded invoices, the due one first.
		waitFor(() -> list.getCount() == 2);
		assertEquals("Casey Client | $35.00 due for work on January 12, 2026", row(list, 0));
		assertEquals("Casey Client | $90.00 paid for work on December 2, 2025", row(list, 1));
		ActionBar bar = tabs.get().getTabActionBar();
		assertEquals("+", ((TextView) barButton(bar)).getText().toString());
		barButton(bar).performClick();
		CreateInvoiceActivity create = next(tabs.get(), CreateInvoiceActivity.class);

		create.findViewById(R.id.create_invoice_select_customer).performClick();
		// Peeking leaves the intent queued for next() and keeps a copy to use as the request when
		// the picker's result is delivered.
		Intent picking = shadowOf(create).peekNextStartedActivity();
		SelectAccountActivity select = next(create, SelectAccountActivity.class);
		waitFor(() -> select.getListView().getCount() == 2);
		select.getListView().performItemClick(null, 1, 1);
		assertTrue(select.isFinishing());
		// The picker's result code and intent are handed to the create screen with receiveResult,
		// which fills the customer field.
		shadowOf(create).receiveResult(picking, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("Casey Client", text(create, R.id.customer_field));

		type(create, R.id.amount_field, "12.50");
		type(create, R.id.description_field, "Trim");
		((DatePicker) create.findViewById(R.id.date_picker)).updateDate(2026, 11, 15);
		create.findViewById(R.id.create_invoice_select_service).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView services = (ListView) create.findViewById(R.id.newInvoice_serviceList);
		// row 0 is the header; row 1 the first service
		((ViewGroup) services.getChildAt(1)).findViewById(R.id.invoiceServiceListItem_checkbox).performClick();
		// Back closes the service list, not the create screen, which the following assertion
		// checks.
		back(create);
		assertFalse(create.isFinishing());
		assertEquals("Haircut: $35.00", text(create, R.id.selectedServiceListTextView));
		save(create, "Invoice posted!");
		assertTrue(create.isFinishing());

		// back on the tab, the list reloads and the new invoice opens with its description
		tabs.pause().resume();
		waitFor(() -> list.getCount() == 3);
		assertEquals("Casey Client | $12.50 due for work on December 15, 2026", row(list, 0));
		list.performItemClick(null, 0, 0);
		PayBillActivity pay = next(tabs.get(), PayBillActivity.class);
		// The pay screen joins the description and the selected services with two spaces.
		assertEquals("Trim  Haircut: $35.00", text(pay, R.id.invoice_info_service));
	}

	@Test
	public void typedEmailAndAmountAreCheckedBeforeTheInvoiceIsPosted() {
		InvoiceActivity tab = openTab(VENDOR);
		waitFor(() -> list(tab).getCount() == 2);
		barButton(tabs.get().getTabActionBar()).performClick();
		CreateInvoiceActivity create = next(tabs.get(), CreateInvoiceActivity.class);
		type(create, R.id.customer_field, "pat");
		// A value without a full email address is refused before anything is posted.
		save(create, "Please enter customer email");
		type(create, R.id.customer_field, "pat@example.com");
		type(create, R.id.amount_field, "twelve");
		// An amount that is not a number is refused on the device.
		save(create, "Please check amount");
		type(create, R.id.amount_field, "0");
		// Zero passes the local check but the post fails, so the screen stays open.
		save(create, "Sorry, unable to create invoice");
		assertFalse(create.isFinishing());
		// A leading dollar sign is accepted; the posted row shows the same amount as $20.00.
		type(create, R.id.amount_field, "$20");
		save(create, "Invoice posted!");
		assertTrue(create.isFinishing());
		tabs.pause().resume();
		waitFor(() -> list(tab).getCount() == 3);
		// The row text is passed as the assertion message, so a failure shows what was listed.
		assertTrue(row(list(tab), 0), row(list(tab), 0).startsWith("pat@example.com | $20.00 due for work on "));
	}

	@Test
	public void guestGetsTheLoginButtonAndBubble() {
		InvoiceActivity tab = openTab(null);
		TabActivity t = tabs.get();
		assertEquals(View.VISIBLE, t.getLoginBubble().getVisibility());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.first_invoices),
				text(t.getLoginBubble(), R.id.bubble_text));
		// A guest gets an empty list, and the action bar's button leads to RegisterActivity.
		assertEquals(0, list(tab).getCount());
		barButton(t.getTabActionBar()).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf((Activity) t).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clientWithoutInvoicesGetsTheNoInvoicesOrOfflineBubble() {
		assertTrue(ZensaTroClient.getClient().createAccount("new@example.com", PASSWORD, PASSWORD).isValid());
		// openTab(null) skips the login, yet the login bubble is hidden, so the account created
		// above counts as logged in.
		InvoiceActivity tab = openTab(null);
		TabActivity t = tabs.get();
		waitFor(() -> t.getBubble().getVisibility() == View.VISIBLE);
		assertEquals(tab.getString(R.string.no_invoices), text(t.getBubble(), R.id.bubble_text));
		assertEquals(View.GONE, t.getLoginBubble().getVisibility());
		ConnectivityManager cm = (ConnectivityManager) tab.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, resuming the tab makes the bubble switch to the offline text.
		shadowOf(cm).setActiveNetworkInfo(null);
		tabs.pause().resume();
		waitFor(() -> t.getBubble().getVisibility() == View.VISIBLE);
		assertEquals(tab.getString(R.string.offline), text(t.getBubble(), R.id.bubble_text));
	}

	/** The link of the billing stand-in's payment page, followed as the WebView would. */
	static String link(String page, String label) throws Exception {
		// The \A delimiter makes Scanner return the whole page as one token.
		String html = new Scanner(new URL(page).openStream(), "UTF-8").useDelimiter("\\A").next();
		// Finds the href of the anchor whose text starts with the label; on failure, the page HTML
		// becomes the assertion message.
		Matcher m = Pattern.compile("href=\"([^\"]+)\">" + label).matcher(html);
		assertTrue(html, m.find());
		// The href may be relative, so it is resolved against the payment page's URL.
		return new URI(page).resolve(m.group(1)).toString();
	}

	/** Clicks the PayPal checkout button; the payment page is asked for; its link is followed. */
	static WebView checkOut(PayBillActivity pay, String label) throws Exception {
		ViewGroup buttons = (ViewGroup) pay.findViewById(R.id.button_holder);
		// The checkout button is added after the screen starts, so the test waits for it.
		waitFor(() -> buttons.getChildCount() == 1);
		buttons.getChildAt(0).performClick();
		WebView web = (WebView) pay.findViewById(R.id.pay_webview);
		waitFor(() -> web.getVisibility() == View.VISIBLE);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.contains("/billing/pay/"));
		// Calls onPageStarted with the resolved link as the WebView would during navigation; a
		// null label leaves the payment page open.
		if (label != null) shadowOf(web).getWebViewClient().onPageStarted(web, link(page, label), null);
		return web;
	}

	@Test
	public void clientSeesOwnInvoicesAndPaysOneWithATip() throws Exception {
		InvoiceActivity tab = openTab(CLIENT);
		ListView list = list(tab);
		waitFor(() -> list.getCount() == 2);
		assertEquals("Casey Client | $35.00 due for work on January 12, 2026", row(list, 0));
		assertEquals(0, tabs.get().getTabActionBar().getChildCount());
		list.performItemClick(null, 0, 0);
		PayBillActivity pay = next(tabs.get(), PayBillActivity.class);
		assertEquals("Haircut", text(pay, R.id.invoice_info_service));
		assertEquals("January 12, 2026", text(pay, R.id.invoice_info_date));
		assertEquals("$35.00", text(pay, R.id.invoice_info_amount));
		type(pay, R.id.invoice_info_tip, "5");
		// The total is the amount plus the tip: 35 + 5 gives $40.00. The unparseable "five" leaves
		// that total unchanged.
		assertEquals("$40.00", text(pay, R.id.invoice_info_total));
		type(pay, R.id.invoice_info_tip, "five");
		assertEquals("$40.00", text(pay, R.id.invoice_info_total));

		// the billing stand-in answers unpaid
		WebView web = checkOut(pay, "Pay now");
		// An unpaid answer hides the web view, shows the error toast and keeps the screen open.
		assertEquals(View.INVISIBLE, web.getVisibility());
		waitFor(() -> "Sorry, try again later.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pay.isFinishing());

		// After Backend.setPaid(1), the same checkout reports success and the screen finishes.
		Backend.setPaid(1);
		checkOut(pay, "Pay now");
		waitFor(() -> "Payment Complete!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pay.isFinishing());
		tabs.pause().resume();
		// The row changes to paid only after the resumed tab has reloaded, so the test waits for
		// it.
		waitFor(() -> row(list, 0).contains("paid"));
		assertEquals("Casey Client | $35.00 paid for work on January 12, 2026", row(list, 0));
	}

	@Test
	public void cancelHidesThePaymentPageAndBackStepsBack() throws Exception {
		InvoiceActivity tab = openTab(CLIENT);
		waitFor(() -> list(tab).getCount() == 2);
		list(tab).performItemClick(null, 0, 0);
		PayBillActivity pay = next(tabs.get(), PayBillActivity.class);
		WebView web = checkOut(pay, "Cancel");
		assertEquals(View.INVISIBLE, web.getVisibility());
		// A second checkout without a label reopens the payment page. The first Back then hides it
		// without finishing, and only the second Back finishes the screen.
		checkOut(pay, null);
		back(pay);
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertFalse(pay.isFinishing());
		back(pay);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void paidInvoiceIsStampedAndOffersNoCheckout() {
		InvoiceActivity tab = openTab(CLIENT);
		waitFor(() -> list(tab).getCount() == 2);
		list(tab).performItemClick(null, 1, 1);
		PayBillActivity pay = next(tabs.get(), PayBillActivity.class);
		// The second invoice is already paid, so it shows the stamp and the paid label, and the
		// tip field is disabled.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.paid_stamp).getVisibility());
		assertEquals("Paid (Thank you!)", text(pay, R.id.invoice_info_total_label));
		assertEquals("$100.00", text(pay, R.id.invoice_info_total));
		assertFalse(pay.findViewById(R.id.invoice_info_tip).isEnabled());
		// Running pending main-looper work first means a count of zero shows that no checkout
		// button was added, not that it was still pending.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ViewGroup) pay.findViewById(R.id.button_holder)).getChildCount());
	}
}
