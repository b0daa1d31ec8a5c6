/*
 * Exercises the Home tab, the vendor's business-editing screens, and ServicesListView on its own.
 * Two nested classes replace device services. Contacts is a content provider registered under the
 * contacts authority that records every insert in a static list. DeviceGeocoder is a Robolectric
 * shadow that answers lookups from a static list set by the test. Navigation helpers such as tabs,
 * tab, click, next, start, menu, answer, toast and type are imported statically from AccountTest.
 * setUp clears the recorded contact rows because that static list would otherwise carry over
 * between tests.
 */
package com.zensatro;

import static com.zensatro.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensatro.data.Business;
import com.zensatro.data.Service;
import com.zensatro.data.Weekday;
import com.zensatro.testsupport.TestApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5, jobs 7-10: the Home page, its actions, the vendor's edits; job 28: ServicesListView. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/** Stand-in for the phone's contacts provider: applies the inserts and keeps their values. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so that the test can read what the instance Robolectric creates has received;
		 * setUp clears it before every test.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		/**
		 * Returns the uri with the list size appended as the new id, so ids start at 1 and rise by
		 * one per insert: the first insert gives id 1, the second id 2.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public boolean onCreate() { return true; }
		/**
		 * Only inserts are recorded. Queries return null, and delete and update report zero rows.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's geocoder: answers every address with the places a test gives it. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Tests assign this list before the app looks an address up; each call hands back a view
		 * of it.
		 */
		static List<Address> places = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Capped at max results. An empty list gives an empty answer, which the address test
			// uses to push the app onto its geo: URI path.
			return places.subList(0, Math.min(max, places.size()));
		}
	}

	@Before
	public void setUp() {
		TestApp.reset();
		Contacts.rows.clear();
	}

	private static Activity home(String email) {
		if (email != null) TestApp.login(email);
		// tabs(null) and tab come from AccountTest; a null email opens Home as a guest.
		return tab(tabs(null), "Home");
	}

	private static String shown(Activity a, int id) {
		// Gives null for a view that is GONE or INVISIBLE, so comparing the result with the
		// expected text also checks that the field is visible.
		return a.findViewById(id).getVisibility() == View.VISIBLE ? text(a, id) : null;
	}

	@Test
	public void homeShowsAboutServicesContactHoursLocationsAndVideo() {
		Activity home = home(TestApp.CLIENT);
		assertEquals("A small hair and beauty studio by the river. Walk-ins welcome on weekdays.", text(home, R.id.tab1));
		ListView services = (ListView) home.findViewById(R.id.tab2_serviceListView);
		assertEquals(3, services.getAdapter().getCount());
		// The adapter's getView is called directly instead of waiting for layout. The next call
		// passes this row back as convertView, so the recycling path is exercised for position 2.
		View row = services.getAdapter().getView(0, null, services);
		assertEquals("Haircut (45 minutes)", text(row, R.id.service_menu_item_name));
		assertEquals("$35.00", text(row, R.id.service_menu_item_price));
		row = services.getAdapter().getView(2, row, services);
		assertEquals("Consultation", text(row, R.id.service_menu_item_name));
		// A service without a price shows an empty price field.
		assertEquals("", text(row, R.id.service_menu_item_price));

		assertEquals("http://harborstreet.example/", shown(home, R.id.contact_website));
		assertEquals("120 Harbor Street\nPortland OR 97201", shown(home, R.id.contact_address));
		assertEquals("503-555-0142", shown(home, R.id.contact_phone));
		assertEquals("503-555-0143", shown(home, R.id.contact_fax));
		assertEquals("503-555-0199", shown(home, R.id.contact_mobile));
		ViewGroup hours = (ViewGroup) home.findViewById(R.id.contact_hours_layout);
		// One child per weekday. Child 0 is Closed, and child 4 shows that day's opening and
		// closing times.
		assertEquals(7, hours.getChildCount());
		assertEquals("Closed", text(hours.getChildAt(0), R.id.hours_time));
		assertEquals("9:00 AM - 7:00 PM", text(hours.getChildAt(4), R.id.hours_time));
		// The tenth child of the contact tab is the extra location view, with its fax row hidden.
		View location = ((ViewGroup) home.findViewById(R.id.tab3)).getChildAt(9);
		assertTrue(location instanceof BusinessLocationView);
		assertEquals("Harbor Street Studio East", text(location, R.id.location_name));
		assertEquals(View.GONE, location.findViewById(R.id.location_fax).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.edit_tabs).getVisibility());

		assertEquals(View.VISIBLE, home.findViewById(R.id.youtube_play).getVisibility());
		ImageView header = (ImageView) home.findViewById(R.id.header_image);
		// The header image arrives after the screen is built, so the test waits until a bitmap of
		// the expected height is set.
		TestApp.waitFor(() -> header.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) header.getDrawable()).getBitmap().getHeight() == 180);
		click(home, R.id.header_image);
		assertTrue(next(null).getDataString().endsWith("/videos/tour2026.html"));

		// logged out and in again: the new Home sets up its hours, location and video too
		assertTrue(menu(home, "Log Out"));
		// Confirms the log-out dialog with its positive button before Home is opened again as the
		// same client.
		answer(DialogInterface.BUTTON_POSITIVE);
		Activity again = home(TestApp.CLIENT);
		assertEquals(7, ((ViewGroup) again.findViewById(R.id.contact_hours_layout)).getChildCount());
		assertTrue(((ViewGroup) again.findViewById(R.id.tab3)).getChildAt(9) instanceof BusinessLocationView);
		assertEquals(View.VISIBLE, again.findViewById(R.id.youtube_play).getVisibility());
	}

	@Test
	public void emptyContactFieldsAndNoServicesAreHiddenAndTheSignFollowsTheHours() throws Exception {
		TabActivity tabs = tabs(null);
		Business business = ZensaTroClient.getBusiness();
		// a business without fax, mobile, services or open hours
		business.setFax("");
		// The mobile number and the services are replaced through reflection on their fields,
		// while fax and hours use setters.
		ReflectionHelpers.setField(business, "mobile_number", "");
		ReflectionHelpers.setField(business, "services", new Service[0]);
		for (Weekday day : business.getHours()) day.setOpen(false);
		// Switching to another tab and back resumes Home, so it reads the changed business again
		// instead of keeping the values it first showed.
		tab(tabs, "Appointments");
		Activity home = tab(tabs, "Home");
		assertEquals(View.GONE, home.findViewById(R.id.contact_fax).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.contact_mobile).getVisibility());
		assertEquals("503-555-0142", shown(home, R.id.contact_phone));
		TabHost inner = (TabHost) home.findViewById(android.R.id.tabhost);
		// With no services, the second tab of Home's inner tab host is hidden.
		assertEquals(View.GONE, inner.getTabWidget().getChildAt(1).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.sign).getVisibility());
		assertEquals("Hours:", text(home, R.id.contact_hours_header));

		for (Weekday day : business.getHours()) {
			day.setOpen(true);
			day.setOpenTime(Weekday.timeFormat.parse("12:00 AM"));
			day.setCloseTime(Weekday.timeFormat.parse("11:59 PM"));
		}
		tab(tabs, "Appointments");
		tab(tabs, "Home");
		// open all day but the last minute
		if (business.isBusinessOpen()) {
			assertEquals(View.VISIBLE, home.findViewById(R.id.sign).getVisibility());
			assertEquals("Hours (currently open):", text(home, R.id.contact_hours_header));
		}
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void homeActionsOpenBrowserDialerSmsMapAndContacts() throws Exception {
		Activity home = home(null);
		ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved and then cleared so that the app sees no connection.
		// It is restored after the offline toast has been checked and no activity has started.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		click(home, R.id.twitter_button);
		assertEquals("Sorry, please make sure you are online and try again.", toast());
		assertNull(shadowOf(home).getNextStartedActivity());
		shadowOf(network).setActiveNetworkInfo(online);
		click(home, R.id.twitter_button);
		assertEquals("https://twitter.com/intent/user?screen_name=harborstudio", next(null).getDataString());
		click(home, R.id.facebook_button);
		assertEquals("https://m.facebook.com/harborstreetstudio", next(null).getDataString());
		click(home, R.id.contact_website);
		assertEquals("http://harborstreet.example/", next(null).getDataString());
		click(home, R.id.contact_phone);
		Intent dial = next(null);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:503-555-0142", dial.getDataString());
		click(home, R.id.contact_mobile);
		assertEquals("sms:503-555-0199", next(null).getDataString());

		// A single geocoder hit sends the address click to MapViewActivity with that point's
		// coordinates and a radius of 25.
		Address found = new Address(Locale.US);
		found.setLatitude(45.52);
		found.setLongitude(-122.68);
		DeviceGeocoder.places = Collections.singletonList(found);
		click(home, R.id.contact_address);
		Intent map = next(MapViewActivity.class);
		assertEquals(45.52, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(25f, map.getFloatExtra("radius", 0), 0);
		start(MapViewActivity.class, map);
		// started without extras, the map shows its default point
		assertEquals(39828175, start(MapViewActivity.class, null).geoPoint.getLatitudeE6());
		// With no geocoder results, the address falls back to a geo: URI that queries the address
		// text.
		DeviceGeocoder.places = Collections.emptyList();
		click(home, R.id.contact_address);
		assertEquals("geo:0,0?q=120 Harbor Street\nPortland OR 97201", next(null).getData().toString());

		// Registers Contacts under the contacts authority, so the add-contact button's inserts
		// land in Contacts.rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ViewGroup contact = (ViewGroup) home.findViewById(R.id.tab3);
		// The last child of the contact tab is the add-contact control.
		contact.getChildAt(contact.getChildCount() - 1).performClick();
		assertEquals("Contact added!", toast());
		// The assertions depend on the order of inserts: the name row is the second insert, and
		// the postal row is the second to last.
		assertEquals("Harbor Street Studio", Contacts.rows.get(1).getAsString(StructuredName.DISPLAY_NAME));
		ContentValues postal = Contacts.rows.get(Contacts.rows.size() - 2);
		assertEquals(StructuredPostal.CONTENT_ITEM_TYPE, postal.getAsString(ContactsContract.Data.MIMETYPE));
		assertEquals("Portland", postal.getAsString(StructuredPostal.CITY));
		assertEquals("97201", postal.getAsString(StructuredPostal.POSTCODE));
	}

	private static Spinner spinner(Activity a, int id, int position) {
		Spinner spinner = (Spinner) a.findViewById(id);
		// A negative position leaves the selection untouched, so the helper also serves for
		// reading the current value.
		if (position >= 0) spinner.setSelection(position);
		return spinner;
	}

	private static EditBusinessHoursActivity editDay(EditBusinessActivity edit, int row, int day) {
		click(edit, row);
		Intent intent = next(EditBusinessHoursActivity.class);
		// The row's intent must name the expected weekday; the calls below use 1 for Monday, 2 for
		// Tuesday and 6 for Saturday.
		assertEquals(day, intent.getIntExtra(EditBusinessHoursActivity.EXTRA_DAY_OF_WEEK, -1));
		return start(EditBusinessHoursActivity.class, intent);
	}

	@Test
	public void vendorEditsTheBusinessAndADaysHours() {
		TestApp.login(TestApp.VENDOR);
		TabActivity tabs = tabs(null);
		Activity home = tab(tabs, "Home");
		// The edit control is visible for the vendor; for a client, Home hides it.
		assertEquals(View.VISIBLE, home.findViewById(R.id.edit_tabs).getVisibility());
		click(home, R.id.edit_tabs);
		// The controller is kept so that pause and resume later make the edit screen show the
		// saved hours again.
		ActivityController<EditBusinessActivity> screen = Robolectric.buildActivity(EditBusinessActivity.class, next(EditBusinessActivity.class)).setup();
		EditBusinessActivity edit = screen.get();
		assertEquals(ZensaTroClient.getAboutString(), text(edit, R.id.edit_about));
		assertEquals("503-555-0143", text(edit, R.id.edit_fax));
		assertEquals("harborstudio", text(edit, R.id.edit_social_twitter));
		assertEquals("9:00 AM - 5:00 PM", text(edit, R.id.edit_monHours));
		assertEquals("Closed", text(edit, R.id.edit_sunHours));

		type(edit, R.id.edit_about, "Now open late on Mondays.");
		// Emptying the fax and the twitter name should hide both on Home once the change is saved.
		type(edit, R.id.edit_fax, "");
		type(edit, R.id.edit_social_twitter, "");
		ViewGroup bar = (ViewGroup) edit.findViewById(R.id.action_bar);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		// Saving is asynchronous, so the test waits for any toast and then checks its text.
		TestApp.waitFor(() -> toast() != null);
		assertEquals("changes saved", toast());
		tab(tabs, "Appointments");
		tab(tabs, "Home");
		assertEquals("Now open late on Mondays.", text(home, R.id.tab1));
		assertEquals(View.GONE, home.findViewById(R.id.contact_fax).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.twitter_button).getVisibility());

		EditBusinessHoursActivity monday = editDay(edit, R.id.edit_mondayRow, 1);
		assertEquals("Monday", text(monday, R.id.editBusinessHours_dayOfWeek));
		assertTrue(((ToggleButton) monday.findViewById(R.id.editBusinessHours_openToggle)).isChecked());
		// The opening-hour spinner starts on "9", taken from Monday's current opening time.
		assertEquals("9", spinner(monday, R.id.editBusinessHours_openHours, -1).getSelectedItem());
		// Close-hour position 6 and minute position 2 give the 6:30 PM that the edit screen later
		// shows for Monday.
		spinner(monday, R.id.editBusinessHours_closeHours, 6);
		spinner(monday, R.id.editBusinessHours_closeMinutes, 2);
		click(monday, R.id.editBusinessHours_submitButton);
		// The hours screen finishes only after the server has answered, so the toast is read after
		// that.
		TestApp.waitFor(monday::isFinishing);
		assertEquals("Monday hours saved", toast());

		EditBusinessHoursActivity saturday = editDay(edit, R.id.edit_saturdayRow, 6);
		// Turning the toggle off hides the time controls, and the day is submitted as closed.
		saturday.findViewById(R.id.editBusinessHours_openToggle).performClick();
		assertEquals(View.GONE, saturday.findViewById(R.id.editBusinessHours_openContainer).getVisibility());
		click(saturday, R.id.editBusinessHours_submitButton);
		TestApp.waitFor(saturday::isFinishing);
		assertEquals("Saturday hours saved", toast());

		// closing before opening is refused by the server
		EditBusinessHoursActivity tuesday = editDay(edit, R.id.edit_tuesdayRow, 2);
		// AM-PM position 0 sets the closing time to AM, before the 9:00 AM opening. The screen
		// still finishes, but shows the error toast, and Tuesday keeps its old hours.
		spinner(tuesday, R.id.editBusinessHours_closeAmPm, 0);
		click(tuesday, R.id.editBusinessHours_submitButton);
		TestApp.waitFor(tuesday::isFinishing);
		assertEquals("Sorry, an error occured.", toast());

		// Pause and resume make the edit screen refresh its rows from the saved hours.
		screen.pause().resume();
		assertEquals("9:00 AM - 6:30 PM", text(edit, R.id.edit_monHours));
		assertEquals("Closed", text(edit, R.id.edit_satHours));

		// what the server now holds
		ReflectionHelpers.setStaticField(ZensaTroClient.class, "_applicationDescription", null);
		Weekday[] hours = ZensaTroClient.getBusiness().getHours();
		assertEquals("9:00 AM - 6:30 PM", hours[1].getFormattedHours());
		assertEquals("9:00 AM - 5:00 PM", hours[2].getFormattedHours());
		assertFalse(hours[6].getOpen());
		assertEquals("Now open late on Mondays.", ZensaTroClient.getAboutString());
		// The emptied twitter name is stored as an empty string.
		assertEquals("", ZensaTroClient.getBusiness().getTwitterUsername());
	}

	@Test
	public void servicesListViewListsTheServices() {
		// Built on the application context outside any activity; its rows are plain TextViews.
		ServicesListView list = new ServicesListView(RuntimeEnvironment.getApplication());
		list.setServices(ZensaTroClient.getServices());
		assertEquals(3, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("Color and style (2 hours)", row.getText().toString());
		// The row for position 1 is passed back as convertView for position 0, and getService
		// returns the Service itself, whose toString is the bare name.
		assertEquals("Haircut (45 minutes)", ((TextView) list.getAdapter().getView(0, row, list)).getText().toString());
		assertEquals("Consultation", list.getService(2).toString());
	}
}
