/*
 * Shows the user's appointments in a ViewFlipper whose three children are a list, a month view and
 * a detail view, switched by index. Buttons are inflated once in onCreate, added to the parent
 * TabActivity's action bar in onResume and removed in onPause. Which of those buttons are visible
 * depends on whether the detail view is showing. Appointments are asked for through
 * requestAppointments and come back through the consumer method setAppointments. Opening an item
 * stores it in appointment, which delete and compose act on, and oldIndex remembers list or month
 * so that leaving the detail view returns there.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zensatro.data.Appointment;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

/**
 * View the appointments for this user.
 */
public class AppointmentsActivity 
	extends Activity
	implements ZensaTroClient.AppointmentsConsumer, 
	AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "ZensaTro.AppointmentsActivity";
	private static final boolean DEBUG = false;
	
	/**
	 * Indices of the flipper's children; they match only because onCreate adds the list, month and
	 * detail views in this order.
	 */
	private static final int LIST_VIEW = 0;
	private static final int MONTH_VIEW = 1;
	private static final int DETAIL_VIEW = 2;
	
	AppointmentListView listView;
	AppointmentView appointmentView;
	AppointmentMonthView monthView;
	ViewFlipper viewFlipper;
	
	Button loginButton;
	Button newAppointment;
	
	BubbleView loginBubbleView;
	BubbleView bubbleView;
	ImageButton flipper;
	ImageButton deleteButton;
	ImageButton composeButton;
	AlertDialog alert;
	
	ActionBar actionBar;

	Appointment[] appointments;
	/**
	 * The appointment open in the detail view; delete and compose act on it, and setAppointments
	 * swaps in the reloaded copy with the same id.
	 */
	Appointment appointment;
	Animation nextInAnimation;	Animation nextOutAnimation;
	Animation previousInAnimation;	Animation previousOutAnimation;
	/**
	 * Scales from 1 to 1, so a list/month switch in change shows no visible motion even after a
	 * push animation was set for the detail view.
	 */
	Animation noAnimation;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewFlipper = new ViewFlipper(this);
		setContentView(viewFlipper);
		listView = new AppointmentListView(this);
		listView.setOnItemClickListener(this);
		listView.setOnClickListener(this);
		viewFlipper.addView(listView);
		monthView = new AppointmentMonthView(this);
		monthView.setOnItemClickListener(this);
		viewFlipper.addView(monthView);
		appointmentView = new AppointmentView(this);
		viewFlipper.addView(appointmentView);
		
		// Built once and reused by delete; with setCancelable(false), Back or a tap outside does
		// not dismiss it, so only Yes or No closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want cancel this appointment?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   reallyDelete();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		alert = builder.create();

		// The cast requires this activity to run inside a TabActivity; the action bar and both
		// bubbles belong to that parent.
		TabActivity tabActivity = (TabActivity)getParent();
		actionBar = tabActivity.getTabActionBar();
		LayoutInflater inflater = (LayoutInflater)getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so the same buttons can be added to and removed from the
		// action bar on every resume and pause.
		flipper = (ImageButton)inflater.inflate(
				R.layout.appointment_button, null);
		newAppointment = (Button)inflater.inflate(
				R.layout.send_button, null);
		loginButton = (Button)inflater.inflate(
				R.layout.login_button, null);
		deleteButton = (ImageButton)inflater.inflate(
				R.layout.delete_button, null);
		composeButton = (ImageButton)inflater.inflate(
				R.layout.compose_button, null);
		
		bubbleView = tabActivity.getBubble();
		loginBubbleView = tabActivity.getLoginBubble();
		
		listView.setBubbleView(bubbleView);
		monthView.setBubbleView(bubbleView);
		
		nextInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		nextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		previousInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		previousOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		noAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
	}

	private void requestAppointments() {
		// Clients fetch their appointments with no range; otherwise the request covers the month
		// and year the month view currently shows.
		if (ZensaTroClient.isClient()) {
			ZensaTroClient.requestAppointments(this);
		} else {
			int month = monthView.getMonth();
			int year = monthView.getYear();
			ZensaTroClient.requestAppointments(this, year, month);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
  
    @Override
    public void onResume() {
    	super.onResume();
    	FlurryAgent.logEvent("Appointment List");
    	actionBar.addView(flipper);
    	// Signed-out users get only the flipper and login button plus a prompt bubble, and no
    	// appointments are requested.
    	if (! ZensaTroClient.isAuthenticated()) {
    		actionBar.addView(loginButton);
    		loginBubbleView.setText(R.string.first_appointment);
    		loginBubbleView.show();
    	} else {
    		loginBubbleView.hide();
        	newAppointment.setTextSize(20.0f);
        	newAppointment.setText("+");
        	actionBar.addView(newAppointment);
        	actionBar.addView(deleteButton);
        	actionBar.addView(composeButton);
        	// Keeps the bar that matches the view left on screen, so returning from compose to the
        	// detail view keeps delete and compose visible.
        	if (viewFlipper.getDisplayedChild() == DETAIL_VIEW) {
        		showAppointmentBar();
        	} else {
        		showListBar();
        	}
    		requestAppointments();
    	}
    }
    
    @Override
    public void onPause() {
    	// Removes all five buttons, including those not added while signed out.
    	actionBar.removeView(flipper);
    	actionBar.removeView(newAppointment);
    	actionBar.removeView(deleteButton);
    	actionBar.removeView(composeButton);
    	actionBar.removeView(loginButton);
    	bubbleView.hide();
    	loginBubbleView.hide();
    	super.onPause();
    }

	private void showListBar() {
		flipper.setVisibility(View.VISIBLE);
		newAppointment.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		composeButton.setVisibility(View.GONE);
	}

	private void showAppointmentBar() {
		composeButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		newAppointment.setVisibility(View.GONE);
		flipper.setVisibility(View.GONE);
	}
    
	/**
	 * Called on each reload. The detail view is refreshed with the opened appointment, found again
	 * by its id.
	 */
	public void setAppointments(Appointment[] appointments) {
		this.appointments = appointments;

		// For example, if the open appointment has id 7 and the reload holds a new object with id
		// 7, both appointment and the detail view switch to it, so compose later sends the fresh
		// data.
		if (appointments != null && appointments.length != 0) {
			listView.setAppointments(appointments);
			monthView.setAppointments(appointments);
			for (Appointment a : appointments) {
				if (appointment != null && a.getId() == appointment.getId()) {
					appointment = a;
					appointmentView.setAppointment(a);
				}
			}
		} else {
			// show helpful messages
			Log.w(TAG, "no appointments");
			boolean listDisplayed = false;
			// The bubble is shown only while the list or month view is on screen, not over the
			// detail view; its text depends on whether the app is online.
			if (listView.isShown() || monthView.isShown()) {
				listDisplayed = true;
			}
			
			if (bubbleView != null && listDisplayed) {
				if (Application.isOnline()) {
					bubbleView.setText(R.string.no_appointments);
				} else {
					bubbleView.setText(R.string.offline);
				}
				bubbleView.show();
			}
		}
	}

	/**
	 * Last view chosen through change, LIST_VIEW or MONTH_VIEW; reallyDelete and the Back key
	 * return here from the detail view.
	 */
	int oldIndex = LIST_VIEW;
	public void change(View v) {
		viewFlipper.setInAnimation(noAnimation);
		viewFlipper.setOutAnimation(noAnimation);
		// Any index other than MONTH_VIEW, including DETAIL_VIEW, switches to the month view.
		int index = viewFlipper.getDisplayedChild();
		if (index == MONTH_VIEW) {
			viewFlipper.setDisplayedChild(LIST_VIEW);
			flipper.setSelected(false);
			oldIndex = LIST_VIEW;
		} else {
			viewFlipper.setDisplayedChild(MONTH_VIEW);
			flipper.setSelected(true);
			oldIndex = MONTH_VIEW;
		}
	}
	
	public void send(View v) {
		if (! ZensaTroClient.isAuthenticated()) {
			Intent i = new Intent(this, RegisterActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
		} else {
			// One of two scheduling screens is chosen by the client's setting. The contact editor
			// started after it lands on top and appears first; seenPrompt limits that to once per
			// activity instance.
			if (ZensaTroClient.useAlternativeScheduling()) {
				Intent i = new Intent(this, RequestAppointmentActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			} else {
				Intent i = new Intent(this, CreateAppointmentActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}

			if (ZensaTroClient.needsRegistrationDetails() && ! seenPrompt) {
				Intent i = new Intent(this, EditContactActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				
				seenPrompt = true;
			}
		}
	}
	
	public void delete(View v) {
		alert.show();
	}
	
	public void login(View v) {
		if (! ZensaTroClient.isAuthenticated()) {
			Intent i = new Intent(this, RegisterActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
		}		
	}
	
	private void reallyDelete() {
		// The call returns its result directly; on success the flipper slides back to oldIndex and
		// reloads, and on failure the detail view stays open.
		boolean success = ZensaTroClient.getClient().deleteAppointment(appointment);
		if (success) {
			viewFlipper.setInAnimation(previousInAnimation);
			viewFlipper.setOutAnimation(previousOutAnimation);
			viewFlipper.setDisplayedChild(oldIndex);
			requestAppointments();
			showListBar();
			
			Toast.makeText(this, "Appointment cancelled", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Sorry, failed to cancel.", Toast.LENGTH_LONG).show();
		}
	}
	
	public void compose(View v) {
		Intent i = new Intent(this, EditAppointmentActivity.class);
		// Started for a result so that onActivityResult reloads when the editor closes.
		i.putExtra("appointment", appointment.asBundle());
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request or result code, including when the editor was cancelled.
		requestAppointments();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
      	// Registered on both the list and the month view.
      	FlurryAgent.logEvent("Appointment View");
		// The month view lists only the selected day, so the clicked view's adapter gives the
		// appointment.
		appointment = (Appointment) adapter.getItemAtPosition(position);
		appointmentView.setAppointment(appointment);
		
		viewFlipper.setInAnimation(nextInAnimation);
		viewFlipper.setOutAnimation(nextOutAnimation);
		viewFlipper.setDisplayedChild(DETAIL_VIEW);
		
		showAppointmentBar();
	}

	public void onClick(View v) {
		// The clicked row's tag must be an AppointmentListView.ViewHolder; its appointment is
		// opened the same way as in onItemClick.
		AppointmentListView.ViewHolder holder = (AppointmentListView.ViewHolder) v.getTag();
		appointment = holder.appointment;
		appointmentView.setAppointment(appointment);
		
		viewFlipper.setInAnimation(nextInAnimation);
		viewFlipper.setOutAnimation(nextOutAnimation);
		viewFlipper.setDisplayedChild(DETAIL_VIEW);
		
		showAppointmentBar();
	}
	
	
	private boolean seenPrompt = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: from the detail view it returns to oldIndex and reloads, and on
		// the list or month view it does nothing, so it never leaves this activity.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewFlipper.getCurrentView() == appointmentView) {
				viewFlipper.setInAnimation(previousInAnimation);
				viewFlipper.setOutAnimation(previousOutAnimation);
				viewFlipper.setDisplayedChild(oldIndex);
				requestAppointments();
				showListBar();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
}
