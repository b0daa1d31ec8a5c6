/*
 * Drives the Deals tab under Robolectric as a client, a guest and a vendor, and checks the two
 * seeded specials in both the list and the detail views. deals() logs in when asked, builds the
 * tab activity, switches to the Deals tab and waits until its list holds two rows. tap() opens a
 * row's detail, and back() sends a Back key press through the parent tab activity. Client and
 * vendor screens use different list ids, so each test passes the id in.
 */
package com.zensatro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.testsupport.TestApp;
import com.zensatro.widget.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Deals tab (jobs 19, 20): seed specials 1 "Spring trim" (active, 2099) and 2 "Holiday glow" (expired, 2020). */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
	@Before
	public void setUp() {
		// Runs before every test, so each one starts from the state TestApp.reset restores rather
		// than from whatever the previous test left.
		TestApp.reset();
	}

	/** Opens the tabs as email (null: a guest), selects Deals and waits for its two specials. */
	private Activity deals(String email, int listId) {
		// A null email skips the login, so the tabs open as a guest.
		if (email != null) TestApp.login(email);
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTabByTag("Deals");
		// The Deals screen is a child activity that the tab activity's LocalActivityManager hosts,
		// so it is fetched by its tag after the tab is selected, not built on its own.
		Activity deals = tabs.getLocalActivityManager().getActivity("Deals");
		ListView list = deals.findViewById(listId);
		// Rows are filled in after the screen is built, so tests wait for exactly the two seeded
		// rows before tapping; reading the list earlier would find it empty.
		TestApp.waitFor(() -> list.getChildCount() == 2);
		return deals;
	}

	/**
	 * Fires the list's item-click listener as a user tap would, with the position also passed as
	 * the row id. The row view is returned so that callers can still read its text after the
	 * detail view replaces the list.
	 */
	private static View tap(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		View row = list.getChildAt(position);
		list.performItemClick(row, position, position);
		return row;
	}

	private static void back(Activity a) {
		// Both the key-down and the key-up go to the parent tab activity, which handles Back for
		// its child. On a detail it returns to the list, and on the list the tests expect nothing
		// to happen.
		a.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String text(View v, int id) {
		// Expects the id to name a TextView inside v; any other view type fails the cast.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void clientOpensASpecialAndGetsItsQrCoupon() {
		Activity a = deals(TestApp.CLIENT, R.id.special_list_view);
		View detail = a.findViewById(R.id.special_detail_view);
		View spinner = detail.findViewById(R.id.special_spinner);
		String[][] expected = {{"Spring trim", "20% off any haircut", "SPRING20"}, {"Holiday glow", "Free style with any color", "GLOW"}};
		// Each pass opens special i, checks that the detail mirrors the row and the expected
		// entry, waits for the coupon image, and then goes back, so the second pass also checks
		// that the list is usable again.
		for (int i = 0; i < 2; i++) {
			// The expiration text is taken from the list row so that the detail's date can be
			// compared with it without hard-coding its format.
			String rowExpiration = text(tap(a, R.id.special_list_view, i), R.id.special_expiration_date);
			assertTrue(detail.isShown());
			assertEquals(expected[i][0], text(detail, R.id.special_name));
			assertEquals(expected[i][1], text(detail, R.id.special_description));
			assertEquals(rowExpiration, text(detail, R.id.special_expiration_date));
			// The terms only need to contain the coupon code, not match it exactly.
			assertTrue(text(detail, R.id.special_terms).contains(expected[i][2]));
			// The spinner disappears once the QR image has loaded; reading the drawable before
			// that would not find the bitmap.
			TestApp.waitFor(() -> spinner.getVisibility() == View.GONE);
			// the stand-in's QR code PNG is 240 pixels wide
			assertEquals(240, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.qrcode)).getDrawable()).getBitmap().getWidth());
			// The active special reads "(Active)", the expired one "Expired ..." with the overlay on its coupon.
			assertTrue(i == 0 ? rowExpiration.endsWith(" (Active)") : rowExpiration.startsWith("Expired "));
			// The overlay must be shown for index 1, the expired special, and hidden for the
			// active one.
			assertEquals(i == 1, detail.findViewById(R.id.qrcode_overlay).isShown());
			back(a);
			assertTrue(a.findViewById(R.id.special_list_view).isShown());
		}
		back(a); // on the list Back does nothing
		assertTrue(a.findViewById(R.id.special_list_view).isShown());
		// Checks that the extra Back on the list did not start finishing the tab activity.
		assertFalse(a.getParent().isFinishing());
	}

	@Test
	public void guestSeesSpecialsWithoutCouponAndIsAskedToLogIn() {
		Activity a = deals(null, R.id.special_list_view);
		// The login bubble belongs to the parent tab activity's layout, not to the Deals child, so
		// it is looked up there.
		View bubble = a.getParent().findViewById(R.id.login_bubble_view);
		assertTrue(bubble.isShown());
		assertEquals(a.getString(R.string.first_specials), text(bubble, R.id.bubble_text));

		tap(a, R.id.special_list_view, 0);
		View detail = a.findViewById(R.id.special_detail_view);
		assertEquals("Spring trim", text(detail, R.id.special_name));
		// A guest still sees the detail, but the redeem control is hidden.
		assertFalse(detail.findViewById(R.id.redeem).isShown());

		ActionBar bar = ((TabActivity) a.getParent()).getTabActionBar();
		Button login = null;
		// Keeps the last Button child of the tab action bar and takes it as the login button
		// offered to a guest.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof Button) login = (Button) bar.getChildAt(i);
		}
		login.performClick();
		// Robolectric records the started activity on the Deals activity's shadow instead of
		// launching it, so the test reads the next started intent and checks that it targets
		// RegisterActivity.
		assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void vendorOpensASpecial() {
		Activity a = deals(TestApp.VENDOR, R.id.vendorSpecial_specialList);
		ListView list = a.findViewById(R.id.vendorSpecial_specialList);
		View active = list.getChildAt(0), expired = list.getChildAt(1);
		assertEquals("20% off any haircut", text(active, R.id.special_qr_item_specialDescription));
		// On vendor rows the label and the date are separate views, so they are joined with a
		// space before comparing; the label itself differs between active and expired specials.
		assertEquals("Expires: 2099-06-30", text(active, R.id.special_qr_item_expireLabel) + " " + text(active, R.id.special_qr_item_expiration));
		assertEquals("Expired: 2020-12-31", text(expired, R.id.special_qr_item_expireLabel) + " " + text(expired, R.id.special_qr_item_expiration));

		View special = a.findViewById(R.id.vendorSpecial_specialContainer);
		// The third column is a fragment that the detail's expiration text must contain: a suffix
		// for the active special and a prefix for the expired one.
		String[][] expected = {{"Spring trim", "20% off any haircut", " (Active)"}, {"Holiday glow", "Free style with any color", "Expired "}};
		for (int i = 0; i < 2; i++) {
			tap(a, R.id.vendorSpecial_specialList, i);
			assertTrue(special.isShown());
			assertEquals(expected[i][0], text(special, R.id.vendorSpecial_specialName));
			assertEquals(expected[i][1], text(special, R.id.vendorSpecial_specialDescription));
			assertTrue(text(special, R.id.vendorSpecial_specialExpiration).contains(expected[i][2]));
			back(a);
			// After Back, the vendor's list must be visible again before the next row is tapped.
			assertTrue(list.isShown());
		}
	}
}
