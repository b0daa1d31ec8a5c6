/*
 * Lets the user edit the opening and closing times of one weekday of the business and send the
 * change to the server. onCreate fills six spinners (hour, minute and AM/PM for open and close)
 * and links the open/closed toggle to the visibility of both time containers. onResume loads the
 * chosen Weekday from the client's business hours and copies its times into the spinners. The
 * submit handler writes the spinner values back into that same Weekday object, then asks the
 * client to upload it and closes the screen when the reply arrives.
 */
package com.zensatro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zensatro.data.Response;
import com.zensatro.data.Weekday;

import java.text.ParseException;
import java.util.Date;

public class EditBusinessHoursActivity extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = "ZensaTro.EditBusinessHoursActivity";
	private static boolean DEBUG = false;
	
	public final static String EXTRA_DAY_OF_WEEK = "day-of-week";
	/**
	 * Index into the business hours array, read from the launching intent on each resume.
	 */
	private int dayOfWeek = -1;
	/**
	 * The Weekday held in the business hours array itself, so edits made on submit change the
	 * shared object directly.
	 */
	private Weekday weekday = null; 
	private ToggleButton openCloseToggle = null;
	private View openContainer = null;
	private View closeContainer = null;
	
	private Date origOpen = null;
	private Date origClose = null;
	
	private Spinner openHours=null;
	private Spinner openMinutes = null;
	private Spinner openAmPm = null;
	
	private Spinner closeHours=null;
	private Spinner closeMinutes = null;
	private Spinner closeAmPm = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.edit_business_hours);
		
		openHours = (Spinner) findViewById(R.id.editBusinessHours_openHours);
		openHours.setAdapter(
					ArrayAdapter.createFromResource(this, R.array.editBusinessHours_hours, android.R.layout.simple_spinner_item)
		);
		openMinutes = (Spinner) findViewById(R.id.editBusinessHours_openMinutes);
		openMinutes.setAdapter(
					ArrayAdapter.createFromResource(this, R.array.editBusinessHours_minutes, android.R.layout.simple_spinner_item)
		);
		openAmPm = (Spinner) findViewById(R.id.editBusinessHours_openAmPm);
		openAmPm.setAdapter(
					ArrayAdapter.createFromResource(this, R.array.editBusinessHours_ampm, android.R.layout.simple_spinner_item)
		);
		
		closeHours = (Spinner) findViewById(R.id.editBusinessHours_closeHours);
		closeHours.setAdapter(
					ArrayAdapter.createFromResource(this, R.array.editBusinessHours_hours, android.R.layout.simple_spinner_item)
		);
		closeMinutes = (Spinner) findViewById(R.id.editBusinessHours_closeMinutes);
		closeMinutes.setAdapter(
					ArrayAdapter.createFromResource(this, R.array.editBusinessHours_minutes, android.R.layout.simple_spinner_item)
		);
		closeAmPm = (Spinner) findViewById(R.id.editBusinessHours_closeAmPm);
		closeAmPm.setAdapter(
					ArrayAdapter.createFromResource(this, R.array.editBusinessHours_ampm, android.R.layout.simple_spinner_item)
		);
		
		openContainer = findViewById(R.id.editBusinessHours_openContainer);
		closeContainer = findViewById(R.id.editBusinessHours_closeContainer);
		openCloseToggle = (ToggleButton) findViewById(R.id.editBusinessHours_openToggle);
		openCloseToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleOpenCloseVisibility(isChecked);
			}
		});
	}
	
	@Override
	public void onResume() {
		
		// The caller must supply EXTRA_DAY_OF_WEEK as a valid index into the hours array; the -1
		// default is not checked before indexing.
		dayOfWeek = getIntent().getIntExtra(EXTRA_DAY_OF_WEEK, -1);
		weekday = ZensaTroClient.getBusiness().hours[dayOfWeek];
		
		((TextView) findViewById(R.id.editBusinessHours_dayOfWeek)).setText(weekday.weekday_name);
		
		boolean isOpen = weekday.getOpen();
		if(isOpen) {
			this.origOpen = weekday.getOpenDate();
			this.origClose = weekday.getCloseDate();
			
			// Maps a 24-hour time onto spinner positions: 14:40 gives hour position 14%12 = 2,
			// minute position 40/15 = 2 (minutes round down to the quarter hour) and AM/PM
			// position 1 because 14 is not below 12.
			int openHrs = origOpen.getHours();
			openHours.setSelection(openHrs%12);
			openMinutes.setSelection(origOpen.getMinutes()/15);
			openAmPm.setSelection(openHrs<12? 0 : 1);
			
			int closeHrs = origClose.getHours();
			closeHours.setSelection(closeHrs%12);
			closeMinutes.setSelection(origClose.getMinutes()/15);
			closeAmPm.setSelection(closeHrs<12? 0 : 1);
		}
		// setChecked only notifies the listener when the state actually changes, so the explicit
		// call below makes the containers match even when the toggle already held this value.
		openCloseToggle.setChecked(isOpen);
		toggleOpenCloseVisibility(isOpen);
		
		super.onResume();
	}
	
	public void toggleOpenCloseVisibility(boolean isChecked) {
		int show = isChecked? View.VISIBLE : View.GONE;
		
		openContainer.setVisibility(show);
		closeContainer.setVisibility(show);
	}
	
	public void onClickSubmitButton(View v) {
		
		// A closed day only clears the open flag; the stored open and close times are left as they
		// were.
		if(openCloseToggle.isChecked()==false) {
			weekday.setOpen(false);
			
		} else {
			String times = openHours.getSelectedItem()+":"+openMinutes.getSelectedItem()+" "+openAmPm.getSelectedItem();
			times+=" "+closeHours.getSelectedItem()+":"+closeMinutes.getSelectedItem()+" "+closeAmPm.getSelectedItem();
			
			System.out.println("times ["+times+"]");
			
			try {
				// Each time is rebuilt as "<hour>:<minute> <ampm>" from the spinner items and
				// parsed with the shared Weekday format, so the spinner texts must match that
				// format.
				Date openDate = Weekday.timeFormat.parse(openHours.getSelectedItem()+":"+openMinutes.getSelectedItem()+" "+openAmPm.getSelectedItem());
				Date closeDate = Weekday.timeFormat.parse(closeHours.getSelectedItem()+":"+closeMinutes.getSelectedItem()+" "+closeAmPm.getSelectedItem());
				System.out.println(openDate);
				System.out.println(closeDate);
				// The Weekday is changed only after both times parse, so a parse failure leaves it
				// untouched and returns before any update request.
				weekday.setOpen(true);
				weekday.setOpenTime(openDate);
				weekday.setCloseTime(closeDate);
			} catch(ParseException pe) {
				System.out.println("Excepted");
				pe.printStackTrace();
				Toast.makeText(EditBusinessHoursActivity.this, "Sorry, an error occured.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		if(DEBUG)Log.d(TAG, "requesting business hours update");
		// The callback shows a success or error toast and then finishes the activity in either
		// case; the local Weekday keeps the new values whatever the server replies.
		ZensaTroClient.requestHoursUpdate(
				new ZensaTroClient.ResponseConsumer() {
					public void setResponse(Object object) {
						Response response = (Response) object;
						
						boolean success = response.isValid();
						if(success) {
							Toast.makeText(EditBusinessHoursActivity.this, weekday.weekday_name+" hours saved", Toast.LENGTH_SHORT).show();
							if(DEBUG)Log.d(TAG, "updateHours ok");
							
						} else {
							Toast.makeText(EditBusinessHoursActivity.this, "Sorry, an error occured.", Toast.LENGTH_SHORT).show();
							if(DEBUG)Log.d(TAG, "updateHours FAIL");
						}
						
						finish();
					}
				}, 
				weekday
		);
	}
}
