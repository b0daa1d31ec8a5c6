/*
 * Shows the signed-in account's contact details in editable fields and saves them. onResume copies
 * the account's ContactInfo into the seven text fields, leaving them as they are when there is no
 * account or no contact info. saveContact builds a fresh ContactInfo from the field text, shows
 * the progress view, calls the client directly and passes the returned Response to setResponse,
 * which hides the progress view and either shows the error or closes the screen.
 */
package com.zensatro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.ContactInfo;
import com.zensatro.data.Response;

public class EditContactActivity extends Activity implements ZensaTroClient.ResponseConsumer {
	private static final String TAG = "ZensaTro.CreateContactActivity";
	private static final boolean DEBUG = false;

	TextView firstNameField;
	TextView lastNameField;
	TextView addressField;
	TextView cityField;
	TextView stateField;
	TextView zipField;
	TextView phoneField;
	
	/**
	 * Progress view shown while a save is in flight and hidden again in setResponse.
	 */
	View spinner;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.edit_user_contact_view);
		
		firstNameField = (TextView)findViewById(R.id.edit_contact_first_name_field);
		lastNameField = (TextView)findViewById(R.id.edit_contact_last_name_field);
		addressField = (TextView)findViewById(R.id.edit_contact_address_field);
		cityField = (TextView)findViewById(R.id.edit_contact_city_field);
		stateField = (TextView)findViewById(R.id.edit_contact_state_field);
		zipField = (TextView)findViewById(R.id.edit_contact_zip_field);
		phoneField = (TextView)findViewById(R.id.edit_contact_phone_field);
		
		spinner = findViewById(R.id.spinner);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Account account = ZensaTroClient.getAuthentication();
		if(account==null) {
			
		} else {
			ContactInfo contactInfo = account.getContactInfo();
			if(contactInfo==null) {
				
			} else {
				firstNameField.setText(contactInfo.getFirstName());
				lastNameField.setText(contactInfo.getLastName());
				addressField.setText(contactInfo.getAddress());
				cityField.setText(contactInfo.getCity());
				stateField.setText(contactInfo.getState());
				zipField.setText(contactInfo.getZip());
				phoneField.setText(contactInfo.getPhone());
			}
		}
	}
	
	public void saveContact(View view) {
		
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();
		String address = addressField.getText().toString();
		String city = cityField.getText().toString();
		String state = stateField.getText().toString();
		String zip = zipField.getText().toString();
		String phone = phoneField.getText().toString();
		
		spinner.setVisibility(View.VISIBLE);
		ContactInfo contactInfo = new ContactInfo();
		contactInfo.setFirstName(firstName);
		contactInfo.setLastName(lastName);
		contactInfo.setAddress(address);
		contactInfo.setCity(city);
		contactInfo.setState(state);
		contactInfo.setZip(zip);
		contactInfo.setPhone(phone);
		ZensaTroClient client = ZensaTroClient.getClient();
		// editContactInfo returns its Response directly, so the result is handed to setResponse
		// here instead of arriving through a callback.
		Response res = client.editContactInfo(contactInfo);
		setResponse(res);
	}
	
	/**
	 * Implements ResponseConsumer; a valid response finishes the activity, an invalid one keeps
	 * the form open so the user can retry.
	 */
	public void setResponse(Object object) {
		spinner.setVisibility(View.INVISIBLE);
		Response response = (Response) object;
		if(!response.isValid()) {
			String errorString = response.getError();
			// An empty server error is replaced with a generic message so the toast is never
			// blank.
			if(errorString.length()<1) errorString = "Sorry, please try again later.";
			Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
			
		} else {
			finish();
		}
	}
}
