/*
 * Edits the business profile held by ZensaTroClient. onCreate takes the application description
 * open for editing and its business, builds About, Contact and Social tabs and fills the text
 * fields; for client users the social fields and tab bar are hidden. onResume shows each day's
 * hours from the client's current business, and tapping a day opens EditBusinessHoursActivity.
 * save() copies the fields into the business, updates the application synchronously, then posts
 * the business asynchronously with this activity as response consumer. setResponse reports the
 * outcome.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.ApplicationDescription;
import com.zensatro.data.Business;
import com.zensatro.data.Weekday;
import com.zensatro.widget.ActionBar;

import java.util.Calendar;

public class EditBusinessActivity extends Activity implements ZensaTroClient.ResponseConsumer {

	private static final String TAG = "ZensaTro.EditBusinessActivity";
	private static boolean DEBUG = false;

	/**
	 * Obtained once in onCreate; updateEdit and save write to it and to its business.
	 */
	ApplicationDescription applicationEdit;
	Business businessEdit;

	TextView about;

	TextView street;
	TextView city;
	TextView state;
	TextView zip;

	TextView phone;
	TextView fax;

	TextView twitter;
	TextView facebook;
	
	TextView hours;

	/**
	 * Read in onResume by index, Sunday first.
	 */
	Weekday[] businessHours = null;
	
	/**
	 * Shown when a save starts and hidden in setResponse.
	 */
	View spinner;
	Button saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_business);

		applicationEdit = ZensaTroClient.getApplicationForEditing();
		businessEdit = applicationEdit.getBusiness();

		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec("edit_about");
		spec.setContent(R.id.edit_about);
		spec.setIndicator(getView("About"));
		tabs.addTab(spec);
		TextView aboutTextView = (TextView) findViewById(R.id.edit_about);
		aboutTextView.setText(ZensaTroClient.getAboutString());

		spec = tabs.newTabSpec("edit_contact");
		spec.setContent(R.id.edit_contact);
		spec.setIndicator(getView("Contact"));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("edit_social");
		spec.setContent(R.id.edit_social);
		spec.setIndicator(getView("Social"));
		tabs.addTab(spec);

		twitter = (TextView) findViewById(R.id.edit_social_twitter);
		twitter.setText(businessEdit.getTwitterUsername());
		facebook = (TextView) findViewById(R.id.edit_social_facebook);
		facebook.setText(businessEdit.getFacebookUsername());

		// Client users edit only the about and contact parts.
		if (ZensaTroClient.isClient()) {
			findViewById(R.id.edit_shadow).setVisibility(View.GONE);
			findViewById(R.id.edit_social).setVisibility(View.GONE);
			findViewById(R.id.edit_tabs).setVisibility(View.GONE);
		}

		about = (TextView) findViewById(R.id.edit_about);

		street = (TextView) findViewById(R.id.edit_street);
		city = (TextView) findViewById(R.id.edit_city);
		state = (TextView) findViewById(R.id.edit_state);
		zip = (TextView) findViewById(R.id.edit_zip);

		phone = (TextView) findViewById(R.id.edit_phone);
		fax = (TextView) findViewById(R.id.edit_fax);

		about.setText(businessEdit.getDescription());

		street.setText(businessEdit.getStreet());
		city.setText(businessEdit.getCity());
		state.setText(businessEdit.getState());
		zip.setText(businessEdit.getZip());
		
		phone.setText(businessEdit.getPhone());
		fax.setText(businessEdit.getFax());

		spinner = findViewById(R.id.spinner);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		saveButton = (Button) inflater.inflate(R.layout.save_button, null);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.addView(saveButton);
	}
	
	@Override
	public void onResume() {
		// Read from the client on each resume rather than from businessEdit, so hours changed in
		// EditBusinessHoursActivity show on return.
		Business b = ZensaTroClient.getBusiness();
		// Must hold at least seven entries, index 0 for Sunday through 6 for Saturday.
		businessHours = b.getHours();

		// set hours text
		((TextView) findViewById(R.id.edit_sunHours)).setText(businessHours[0].getOpen() ? businessHours[0].getFormattedHours() : "Closed");
		((TextView) findViewById(R.id.edit_monHours)).setText(businessHours[1].getOpen() ? businessHours[1].getFormattedHours() : "Closed");
		((TextView) findViewById(R.id.edit_tueHours)).setText(businessHours[2].getOpen() ? businessHours[2].getFormattedHours() : "Closed");
		((TextView) findViewById(R.id.edit_wedHours)).setText(businessHours[3].getOpen() ? businessHours[3].getFormattedHours() : "Closed");
		((TextView) findViewById(R.id.edit_thuHours)).setText(businessHours[4].getOpen() ? businessHours[4].getFormattedHours() : "Closed");
		((TextView) findViewById(R.id.edit_friHours)).setText(businessHours[5].getOpen() ? businessHours[5].getFormattedHours() : "Closed");
		((TextView) findViewById(R.id.edit_satHours)).setText(businessHours[6].getOpen() ? businessHours[6].getFormattedHours() : "Closed");

		super.onResume();
	}

	public void onClickHoursRow(View view) {
		if (view != null) {
			// Stays -1 for an unknown view id, so nothing opens.
			int dayOfWeek = -1;
			switch (view.getId()) {
			case R.id.edit_sundayRow:
				dayOfWeek = Calendar.SUNDAY;
				break;
			case R.id.edit_mondayRow:
				dayOfWeek = Calendar.MONDAY;
				break;
			case R.id.edit_tuesdayRow:
				dayOfWeek = Calendar.TUESDAY;
				break;
			case R.id.edit_wednesdayRow:
				dayOfWeek = Calendar.WEDNESDAY;
				break;
			case R.id.edit_thursdayRow:
				dayOfWeek = Calendar.THURSDAY;
				break;
			case R.id.edit_fridayRow:
				dayOfWeek = Calendar.FRIDAY;
				break;
			case R.id.edit_saturdayRow:
				dayOfWeek = Calendar.SATURDAY;
				break;
			default:
				break;
			}
			if (dayOfWeek >= 0) {
				Intent dayHours = new Intent(this, EditBusinessHoursActivity.class);
				// Calendar days run from 1 (Sunday) to 7, so subtracting 1 gives the zero-based
				// index used by businessHours, e.g. Monday 2 gives 1.
				dayHours.putExtra(EditBusinessHoursActivity.EXTRA_DAY_OF_WEEK, dayOfWeek - 1);
				startActivity(dayHours);
			}
		}
	}
	
	/**
	 * Builds a tab indicator from the app_tab layout with the given label.
	 */
	private View getView(String name) {
		View view = LayoutInflater.from(this).inflate(R.layout.app_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(name);
		return view;
	}

	/**
	 * Copies every field into businessEdit; save and the back key both call it so the business
	 * reflects what the screen shows.
	 */
	private void updateEdit() {
		businessEdit.setDescription(about.getText().toString());

		businessEdit.setStreet(street.getText().toString());
		businessEdit.setCity(city.getText().toString());
		businessEdit.setState(state.getText().toString());
		businessEdit.setZip(zip.getText().toString());

		businessEdit.setPhone(phone.getText().toString());
		businessEdit.setFax(fax.getText().toString());

		businessEdit.setTwitterUsername(twitter.getText().toString());
		businessEdit.setFacebookUsername(facebook.getText().toString());
	}

	public void save(View view) {
		if (DEBUG)
			Log.d(TAG, "save business edits");
		updateEdit();
		// update the welcome message (clients)
		boolean resp = ZensaTroClient.getClient().updateApplication(applicationEdit);
		if (!resp) {
			Log.e(TAG, "unable to update welcome message");
		}
		// The spinner is shown before the asynchronous request, and setResponse hides it.
		spinner.setVisibility(View.VISIBLE);
		// business edits on the server
		ZensaTroClient.requestBusinessUpdate(this, businessEdit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Field text is copied into businessEdit before the default back handling closes the
			// screen.
			updateEdit();
			if (ZensaTroClient.needsUpdate(businessEdit)) {
				// unsaved edits are not confirmed
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setResponse(Object response) {
		spinner.setVisibility(View.INVISIBLE);
		// The response must be a Boolean; the spinner is hidden first whatever the result.
		Boolean success = (Boolean) response;
		if (success.booleanValue())
			Toast.makeText(this, "changes saved", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, "unable to save edits, please try again later", Toast.LENGTH_LONG).show();
	}

}
