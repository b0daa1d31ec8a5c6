/*
 * Creates an account from the entered email, password and confirmation through
 * ZensaTroClient.requestAccount, with this activity receiving the reply in setResponse. A spinner
 * is visible between the request and the reply. On success the tab screen opens with the contact
 * editor on top, and this activity finishes, so Back does not return here; on failure a toast
 * shows the server's error or a fallback message.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Response;
import com.flurry.android.FlurryAgent;

/**
 * Activity to collect email/password and create an account.
 */
public class CreateAccountActivity 
	extends Activity 
	implements ZensaTroClient.ResponseConsumer {
	private static final String TAG = "ZensaTro.CreateAccountActivity";
	private static final boolean DEBUG = false;
	
	TextView emailField;
	TextView passwordField;
	TextView confirmationField;
	View spinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_user_account_view);
		Bitmap image = ZensaTroClient.getSplashImage();
		if (image != null) {
			ImageView view = (ImageView)findViewById(R.id.splash_screen);
			view.setImageBitmap(image);
		}
		emailField = (TextView)findViewById(R.id.create_account_email_field);
		passwordField = (TextView)findViewById(R.id.create_account_pword_field);
		confirmationField = (TextView)findViewById(R.id.create_account_pword_confirm_field);
		spinner = findViewById(R.id.spinner);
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
		FlurryAgent.logEvent("Account Create");
    }
    
    public void createAccount(View view) {
    	String email = emailField.getText().toString();
    	String password = passwordField.getText().toString();
    	// All three values are sent as typed; nothing here compares password with confirmation.
    	String confirmation = confirmationField.getText().toString();
    	
    	spinner.setVisibility(View.VISIBLE);
    	ZensaTroClient.requestAccount(this, email, password, confirmation);
    }
    
    public void setResponse(Object data) {
    	spinner.setVisibility(View.INVISIBLE);
    	// The reply must be a Response, or the cast fails.
    	Response response = (Response)data;
    	
    	if (response.isValid()) {
    		// Go to EditContactActivity
    		startActivity(new Intent(this, TabActivity.class));
    		
			Intent i = new Intent(this, EditContactActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			// Finishing removes this screen from the back stack behind the two started activities.
			finish();
    	} else {
    		String errorString = response.getError();
    		// An empty error string is replaced with a generic message so the toast is never
    		// blank.
    		if (errorString.length() < 1) {
    			errorString = "Sorry, please try again later.";
    		}
    		// show toast
    		Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
    	}
    }
}
