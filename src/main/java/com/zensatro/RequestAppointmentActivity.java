/*
 * Lets an authenticated user request an appointment of one of three types (flexible, urgent or
 * specific), with optional services and a description, and sends it through ZensaTroClient. The
 * activity runs as a tab inside a TabActivity and borrows that parent's action bar and bubbles. It
 * adds the login or send button on each resume and removes both on pause. Each type handler sets
 * type and points descriptionField at that type's panel, and send reads both; only specific needs
 * a date from the date dialog. setResponse is the client's callback, and a valid response resets
 * the form to no type and today's date.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.zensatro.data.Appointment;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RequestAppointmentActivity 
    extends Activity 
    implements ZensaTroClient.ResponseConsumer, 
               DatePickerDialog.OnDateSetListener,
               DialogInterface.OnDismissListener
{

    private static final boolean DEBUG = false;
    private static final String TAG    = "ZensaTro.ReauestAppointmentActivity";
    /**
     * Marks that no date has been chosen. appointmentDate starts as this same object and is reset
     * to it after a successful send, and send checks against it to tell whether a date was picked.
     */
    private Date today = new Date();
    
    // UI elements
    Button loginButton;
    Button sendButton;
    Button dateButton;
    EditText descriptionField;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_appointment);
        
        // getParent is cast to TabActivity, so this screen must be hosted as a tab; the action bar
        // and both bubbles come from that parent.
        TabActivity tabActivity = (TabActivity)getParent();
        actionBar = tabActivity.getTabActionBar();
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; onResume attaches one of them to the shared action bar.
        loginButton   = (Button)inflater.inflate(R.layout.login_button, null);
        sendButton    = (Button)inflater.inflate(R.layout.send_button,  null);
        
        // setup UI
        flexibleView          = findViewById(R.id.flexible_view);
        urgentView            = findViewById(R.id.urgent_view);
        specificView          = findViewById(R.id.specific_view);
        flexibleCheckmark     = findViewById(R.id.flexible_checkmark);
        urgentCheckmark       = findViewById(R.id.urgent_checkmark);
        specificCheckmark     = findViewById(R.id.specific_checkmark);
        flexibleRequestService = findViewById(R.id.flexible_request_service);
        urgentRequestService   = findViewById(R.id.urgent_request_service);
        specificRequestService  = findViewById(R.id.specific_request_service);

        // Services are read once here, and the same array backs the service dialog, so array
        // indices match the dialog's item positions.
        services = ZensaTroClient.getServices();
        Boolean servicesFound = services != null;
        Boolean servicesNotEmpty = servicesFound && services.length > 0;
        // No services? Then hide the services button!
        if((servicesFound & servicesNotEmpty) == false)  {
            flexibleRequestService.findViewById(R.id.service_button).setVisibility(View.GONE);
            urgentRequestService.findViewById(R.id.service_button).setVisibility(View.GONE);
            specificRequestService.findViewById(R.id.service_button).setVisibility(View.GONE);
        }
        loginBubbleView = tabActivity.getLoginBubble();
        bubbleView = tabActivity.getBubble();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The listener is set again on every start. It marks the button selected while the date
        // dialog is open, and onDateSet or onDismiss clear that mark.
        dateButton = (Button)findViewById(R.id.date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            showDialog(DATE_DIALOG_ID);
            dateButton.setSelected(true);
          }
        });
        FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    /**
     * Does nothing for an authenticated user; otherwise it opens RegisterActivity, and onResume
     * checks authentication again when this screen comes back.
     */
    public void login(View v){
        if( ZensaTroClient.isAuthenticated() )
            return;
        Intent loginIntent = new Intent(RequestAppointmentActivity.this, RegisterActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(loginIntent);
    }

    public void pickServices(View v){
        showDialog(SERVICE_DIALOG_ID);
    }

    /*
     * BEGIN section handling Flexible clicks
     */
    public void onFlexible(View v){
        // Each of the three type handlers shows its own panel and checkmark, hides the other two,
        // and enables send; only specific shows the date button.
        this.type = "flexible";
        descriptionField = (EditText)flexibleRequestService.findViewById(R.id.service_description);
        flexibleView.setBackgroundResource(R.drawable.round_rect);
        flexibleCheckmark.setVisibility(View.VISIBLE);
        flexibleRequestService.setVisibility(View.VISIBLE);
        urgentView.setBackgroundResource(R.drawable.round_rect_white);
        urgentCheckmark.setVisibility(View.GONE);
        urgentRequestService.setVisibility(View.GONE);
        specificView.setBackgroundResource(R.drawable.round_rect_white);
        specificCheckmark.setVisibility(View.GONE);
        specificRequestService.setVisibility(View.GONE);
        dateButton.setVisibility(View.GONE);
        sendButton.setEnabled(true);
    }

    /*
     * BEGIN section handling Urgent clicks
     */
    public void onUrgent(View v){
        this.type = "urgent";
        descriptionField = (EditText)urgentRequestService.findViewById(R.id.service_description);
        flexibleView.setBackgroundResource(R.drawable.round_rect_white);
        flexibleCheckmark.setVisibility(View.GONE);
        flexibleRequestService.setVisibility(View.GONE);
        urgentView.setBackgroundResource(R.drawable.round_rect);
        urgentCheckmark.setVisibility(View.VISIBLE);
        urgentRequestService.setVisibility(View.VISIBLE);
        specificView.setBackgroundResource(R.drawable.round_rect_white);
        specificCheckmark.setVisibility(View.GONE);
        specificRequestService.setVisibility(View.GONE);
        dateButton.setVisibility(View.GONE);
        sendButton.setEnabled(true);
    }

    /*
     * BEGIN section handling Specific clicks
     */
    public void onSpecific(View v){
        this.type = "specific";
        descriptionField = (EditText)specificRequestService.findViewById(R.id.service_description);
        flexibleView.setBackgroundResource(R.drawable.round_rect_white);
        flexibleCheckmark.setVisibility(View.GONE);
        flexibleRequestService.setVisibility(View.GONE);
        urgentView.setBackgroundResource(R.drawable.round_rect_white);
        urgentCheckmark.setVisibility(View.GONE);
        urgentRequestService.setVisibility(View.GONE);
        specificView.setBackgroundResource(R.drawable.round_rect);
        specificCheckmark.setVisibility(View.VISIBLE);
        specificRequestService.setVisibility(View.VISIBLE);
        dateButton.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
    }
    
    static final int DATE_DIALOG_ID = 0;
    static final int SERVICE_DIALOG_ID = 1;
    static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyy");
    
    /**
     * Picker values in java.util.Date terms: year counts from 1900 and month is zero-based, so
     * March 2024 is held as year 124, month 2.
     */
    private int year;
    private int month;
    private int day;
    
    Service[] services;
    /**
     * Kept across openings of the service dialog; the dialog's click listener adds or removes the
     * service at the ticked index.
     */
    ArrayList<Service> selectedServices = new ArrayList<Service>();
    Date appointmentDate = today;
    AlertDialog servicesDialog;
    
    /**
     * seenPrompt limits the contact-details prompt to once per activity instance. needsSend makes
     * onResume retry send after that prompt closes.
     */
    private boolean seenPrompt = false;
    private boolean needsSend  = false;
    
    @Override
    protected void onResume(){
        super.onResume();
                
        // Retries the send that was put off for the contact-details prompt, clearing the flag
        // first so it runs once.
        if(needsSend){
            needsSend = false;
            send(null);
        }
        FlurryAgent.logEvent("Appointment Alternative");
        // Refreshes the picker's starting values from appointmentDate, which is today unless a
        // date was picked.
        year = appointmentDate.getYear();
        month = appointmentDate.getMonth();
        day   = appointmentDate.getDate();
        // Without authentication, the action bar gets the login button and the type choices and
        // date button are disabled. With authentication, the send button is shown and the controls
        // are enabled.
        if( !ZensaTroClient.isAuthenticated() ){
            actionBar.addView(loginButton);
            loginBubbleView.setText(R.string.first_request);
            loginBubbleView.show();
            flexibleView.setEnabled(false);
            urgentView.setEnabled(false);
            specificView.setEnabled(false);
            dateButton.setEnabled(false);
        } else {
            actionBar.addView(sendButton);
            loginBubbleView.hide();
            flexibleView.setEnabled(true);
            urgentView.setEnabled(true);
            specificView.setEnabled(true);
            dateButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both buttons are removed whichever one was added, so after each onResume the shared
        // action bar holds only one of them.
        actionBar.removeView(sendButton);
        actionBar.removeView(loginButton);
        bubbleView.hide();
        loginBubbleView.hide();
    }
    
    ActionBar  actionBar;
    BubbleView bubbleView;
    BubbleView loginBubbleView;
    
    /**
     * showDialog builds each dialog once through this method and then reuses it, so the date
     * picker opens at the year, month and day held at first opening. The stored year gets 1900
     * added back for the picker, so 124 opens at 2024.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id){
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this, this, year+1900, month, day);
            dialog.setOnDismissListener(this);
            break;
        case SERVICE_DIALOG_ID:
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select services");
            CharSequence[] items = Service.asItems(services);
            // No checked array is passed, so the list opens with nothing ticked, and
            // selectedServices records each tick and untick.
            builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Grab the service selected, if they care.
                    Service s = services[which];
                    if(isChecked) 
                        selectedServices.add(s);
                    else
                        selectedServices.remove(s);
                }
            });
            // Done only closes the dialog; the click listener has already recorded the choices.
            builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
            servicesDialog = builder.create();
            dialog = servicesDialog;
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dateButton.setSelected(false);
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        
        appointmentDate = new Date((year-1900), month, day);
        dateButton.setText(dateFormatter.format(appointmentDate));
        onSpecific(null);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also clears the selected look when the picker closes without a date being set.
        dateButton.setSelected(false);
    }
    
    String type;
    /**
     * Checks run in this order: authentication, then a one-time prompt for missing contact
     * details, then the type, then a picked date for specific. The details prompt returns early
     * with needsSend set, so onResume calls send(null) after the prompt screen closes.
     */
    public void send(View v){
        if( !ZensaTroClient.isAuthenticated() ){
            Intent loginIntent = new Intent(RequestAppointmentActivity.this, RegisterActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(loginIntent);
            return;
        } else if( ZensaTroClient.needsRegistrationDetails() && !seenPrompt ){
            Intent editIntent = new Intent(RequestAppointmentActivity.this, EditContactActivity.class);
            editIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(editIntent);
            seenPrompt = true;
            needsSend = true;
            return;
        }
        
        if(type == null){
            Toast.makeText(this, "Please select an appointment type", Toast.LENGTH_LONG).show();
            return;
        } else if (type == "specific" && this.appointmentDate == today){
            Toast.makeText(this, "Please select an appointment date", Toast.LENGTH_LONG).show();
            return;
        }
        // Flexible and urgent requests also send whatever appointmentDate holds, which is today
        // unless a date was picked earlier.
        String scheduled = Appointment.forRails(appointmentDate);
        int user_id = ZensaTroClient.getUserId();
        // descriptionField was set by the last type handler, so the text comes from the panel
        // currently shown.
        String description = descriptionField.getText().toString();
        ZensaTroClient.requestAppointment(this, user_id, type, scheduled, selectedServices, description);
    }

    @Override
    public void setResponse(Object response) {
        Response _response = (Response)response;
        if( _response.isValid() ){
            Toast.makeText(this, 
                    "You will be contacted directly to confirm your appointment", 
                    Toast.LENGTH_SHORT)
                    .show();
            urgentView.setBackgroundResource(R.drawable.round_rect_white);
            urgentCheckmark.setVisibility(View.GONE);
            urgentRequestService.setVisibility(View.GONE);
            flexibleView.setBackgroundResource(R.drawable.round_rect_white);
            flexibleCheckmark.setVisibility(View.GONE);
            flexibleRequestService.setVisibility(View.GONE);
            specificView.setBackgroundResource(R.drawable.round_rect_white);
            specificCheckmark.setVisibility(View.GONE);
            specificRequestService.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            // Resetting to the today object means the date check in send requires a fresh pick for
            // the next specific request.
            this.appointmentDate = today;
            year  = appointmentDate.getYear();
            month = appointmentDate.getMonth();
            day   = appointmentDate.getDate();
            descriptionField.setText("");
            dateButton.setText("Select Date");
            this.type = null;
        } else {
            Toast.makeText(this, "unable to make appointment, please try again later", Toast.LENGTH_LONG).show();
        }
    }
    
    View urgentView;
    View urgentCheckmark;
    View urgentRequestService;
    
    View flexibleView;
    View flexibleCheckmark;
    View flexibleRequestService;
    
    View specificView;
    View specificCheckmark;
    View specificRequestService;
}
