/*
 * Collects an invoice from a form and posts it through ZensaTroClient. A view flipper swaps
 * between the form (child 0) and a checkable service list. The back key flips back and writes the
 * checked services, with their prices, into a summary field, and save() joins that summary onto
 * the description. The customer is either an account returned by SelectAccountActivity or a typed
 * email, and the date comes from the picker. save() validates the input, builds an Invoice and
 * hands it to an asynchronous request whose callback closes the screen on success.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Appointment;
import com.zensatro.data.Invoice;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.data.User;
import com.zensatro.util.AnimatedViewFlipper;
import com.zensatro.widget.ActionBar;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateInvoiceActivity extends Activity {

	public static final boolean DEBUG = false;
	public static final String TAG = "ZensaTro.CreateInvoiceActivity";

	// Customer information is entered manually
	// Amount, Description
	ActionBar actionBar;
	/**
	 * Inflated into the action bar in onCreate; hidden while the service list is showing and shown
	 * again by the back key handler.
	 */
	Button saveButton;
	
	TextView customerField;		// can be an account or a name/email
	TextView amountField;
	TextView descriptionField;
	TextView totalField;
	EditText tipField;
	
	// the actual date of service
	Date dateOfService;
	/**
	 * Its listener keeps dateOfService in step with the day the user picks.
	 */
	DatePicker datePicker;
	
	// the selected customer account, if any
	Account customer;

	// service list stuff
	private ListView serviceListView = null;
	/**
	 * Owns the checked state of each service; read back through getCheckedServices when leaving
	 * the list.
	 */
	private ServiceListAdapter serviceListAdapter = null;
	/**
	 * Child 0 holds the form and the next child the service list container; onClickSelectServices
	 * and the back key move between them.
	 */
	private AnimatedViewFlipper viewFlipper = null;
	/**
	 * Holds the comma-joined summary of checked services; save() appends its text to the
	 * description.
	 */
	private EditText serviceListTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_invoice);

		actionBar = (ActionBar) findViewById(R.id.action_bar);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		saveButton = (Button) inflater.inflate(R.layout.save_button, null);

		actionBar.addView(saveButton);

		viewFlipper = (AnimatedViewFlipper) findViewById(R.id.view_flipper);
		viewFlipper.setDisplayedChild(0);

		customerField = (TextView) findViewById(R.id.customer_field);
		amountField = (TextView) findViewById(R.id.amount_field);
		descriptionField = (TextView) findViewById(R.id.description_field);

		// set up service list
		serviceListView = (ListView) findViewById(R.id.newInvoice_serviceList);
		// The header is added before setAdapter, which older ListView versions require for
		// addHeaderView.
		serviceListView.addHeaderView(
				inflater.inflate(R.layout.invoice_service_list_header, null));
		Service[] services = ZensaTroClient.getServices();
		serviceListAdapter = new ServiceListAdapter(this, services);
		serviceListView.setAdapter(serviceListAdapter);
	

		serviceListTextView = (EditText) findViewById(R.id.selectedServiceListTextView);
		
		// set up date picker
		Calendar now = Calendar.getInstance();
		datePicker = (DatePicker) findViewById(R.id.date_picker);
		
		// The picker starts on today; its listener fires only on later changes, so the initial
		// value comes from the assignment below.
		datePicker.init(now.get(Calendar.YEAR),
				now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				// Date expects years since 1900 and a zero-based month
				dateOfService = new Date(year - 1900, month, day);
			}
		});
		
		// Default used when the picker is never touched; it carries the current time of day,
		// whereas a picked date is at midnight.
		dateOfService = new Date();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("Invoice Create");
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this.getApplicationContext(), "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this.getApplicationContext());
    }

	/**
	 * Uses request code 0; onActivityResult below does not distinguish request codes, so any
	 * returned "account" bundle becomes the customer.
	 */
	public void pickCustomer(View v) {
		Intent intent = new Intent(this, SelectAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Data can be null when the pick is cancelled, so the lookup is guarded; with no bundle
		// the previous customer and field text stay.
		Bundle accountBundle = data != null ? data.getBundleExtra("account") : null;
		if (accountBundle != null) {
			customer = Account.fromBundle(accountBundle);
			customerField.setText(customer.getName());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only back presses made while the service list is shown are consumed; elsewhere the
			// default handling runs, which closes the activity.
			if (viewFlipper.getCurrentView().getId() == R.id.newInvoice_serviceListContainer) {
				viewFlipper.showPrevious();

				// Restores the button hidden by onClickSelectServices.
				saveButton.setVisibility(View.VISIBLE);

				// update selected services
				StringBuilder sb = new StringBuilder();
				for (Service s : serviceListAdapter.getCheckedServices()) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(s.getName() + ": " + s.getPriceAsCurrency());
				}
				serviceListTextView.setText(sb.toString());

				// Returning true consumes the key so the activity is not finished.
				retval = true;
			} else
				retval = super.onKeyDown(keyCode, event);
		} else
			retval = super.onKeyDown(keyCode, event);

		return retval;
	}

	public void onClickSelectServices(View v) {
		viewFlipper.showNext();
		// Hidden so save can't be pressed while the list covers the form; the back key shows it
		// again.
		saveButton.setVisibility(View.GONE);

		if (DEBUG) Log.d(TAG, "clicked select services");
	}

	public void save(View v) {
		Invoice invoice = new Invoice();

		// Without a selected account the typed text is used as the email; fewer than four
		// characters, such as "a@b", stops the save with a toast.
		if (customer == null) {
			String customerEmail = customerField.getText().toString();
			if (customerEmail.length() < 4) {
				Toast.makeText(this, "Please enter customer email", Toast.LENGTH_LONG).show();
				return;
			}
			invoice.setCustomerEmail(customerEmail);
		} else {
			// An account from the picker supplies the customer id and email through its user.
			invoice.setCustomer(customer);
			User customerUser = customer.getUser();
			invoice.setCustomerId(customerUser.getId());
			invoice.setCustomerEmail(customerUser.getEmail());
		}
		
		String amountText = amountField.getText().toString();
		try {
			// A bare number gets a dollar sign so the parser sees currency text, e.g. "25" becomes
			// "$25"; text already containing "$" passes unchanged. A ParseException aborts the
			// save.
			if (!amountText.contains("$"))
				amountText = "$" + amountText;
			invoice.setAmount(amountText);
		} catch (ParseException e) {
			Log.d(TAG, "parseException for " + amountText);
			Toast.makeText(this, "Please check amount", Toast.LENGTH_LONG).show();
			return;
		}

		String description = descriptionField.getText().toString();
		String serviceList = serviceListTextView.getText().toString();
		// Two spaces separate the typed description from the summary, e.g. "Trim" and "A: price"
		// give "Trim  A: price".
		if (serviceList != null && serviceList.length() > 0) {
			description+="  " + serviceList;
		}
		invoice.setDescription(description);
		
		String dateString = Appointment.forRails(dateOfService );
		invoice.setDateOfService(dateString);

		// initiate save to API
		ZensaTroClient.ResponseConsumer callback = new ZensaTroClient.ResponseConsumer() {
			@Override
			public void setResponse(Object response) {
				Response resp = (Response) response; 
				if (resp.isValid()) {
					Invoice resultInvoice = (Invoice) response;
					Log.d(TAG, "success : " + resultInvoice);
					Toast.makeText(CreateInvoiceActivity.this,
							"Invoice posted!", Toast.LENGTH_SHORT)
							.show();
					CreateInvoiceActivity.this.finish();
				} else {
					Log.e(TAG, "invoice failed : " + resp.error);
					Toast.makeText(CreateInvoiceActivity.this,
							"Sorry, unable to create invoice", Toast.LENGTH_LONG)
							.show();
				}				
			}
		};
		ZensaTroClient.requestCreateInvoice(callback, invoice);
	}

	// ////////////////////////////////////
	// ////////////////////////////////////
	// ////////
	// ///////// service list helper objects
	// ////////
	// ////////////////////////////////////
	// ////////////////////////////////////

	private static final class ServiceViewHolder {
		/**
		 * Caches the row's child views; stored as the row view's tag so recycled rows and the
		 * checkbox listener can find them.
		 */
		CheckBox checkbox = null;
		TextView text = null;
		TextView price = null;
		/**
		 * Adapter index of the service the row currently shows, reset whenever the row is
		 * recycled; the checkbox listener writes to checkedList at this index.
		 */
		int position = -1;
	}

	/**
	 * Backs the service list with an array of services and a parallel array of checked flags of
	 * the same length.
	 */
	private static final class ServiceListAdapter extends BaseAdapter {
		private Service[] serviceList = null;
		private boolean[] checkedList = null;
		private LayoutInflater inflater = null;

		public ServiceListAdapter(Context context, Service[] serviceList) {
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			setServiceList(serviceList);
		}

		/**
		 * Replacing the list clears all checks; a null list yields an empty flag array and a count
		 * of zero.
		 */
		public void setServiceList(Service[] serviceList) {
			this.serviceList = serviceList;
			if (serviceList == null) {
				checkedList = new boolean[0];
				return;
			}

			this.checkedList = new boolean[this.serviceList.length];
			for (int i = 0; i < this.checkedList.length; i++) {
				checkedList[i] = false;
			}
		}

		public boolean[] getCheckedList() {
			return checkedList;
		}

		/**
		 * Returns services in list order, e.g. flags {true, false, true} give services 0 and 2.
		 */
		public List<Service> getCheckedServices() {
			List<Service> retval = new ArrayList<Service>();
			for (int i = 0; i < checkedList.length; i++) {
				if (checkedList[i]) {
					retval.add(serviceList[i]);
				}
			}
			return retval;
		}
		
		/**
		 * Sums the price field of the checked services; with nothing checked the result is 0.
		 */
		public double getServiceTotal() {
			double retval = 0;
			for (int i = 0; i < serviceList.length; i++) {
				if (checkedList[i]) {
					retval += serviceList[i].price;
				}
			}
			return retval;
		}

		@Override
		public int getCount() {
			return serviceList == null ? 0 : serviceList.length;
		}

		@Override
		public Object getItem(int position) {
			return serviceList[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("returning view [" + position + "]");

			Service s = serviceList[position];

			ServiceViewHolder holder;
			// New rows are inflated once and get their listener; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.invoice_service_list_item, null);
				holder = new ServiceViewHolder();

				holder.checkbox = (CheckBox) convertView.findViewById(R.id.invoiceServiceListItem_checkbox);
				holder.checkbox.setTag(Integer.valueOf(position));
				holder.text = (TextView) convertView.findViewById(R.id.invoiceServiceListItem_text);
				holder.position = position;
				holder.price = (TextView) convertView.findViewById(R.id.invoiceServiceListItem_price);

				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox's direct parent must be the row view that carries the
						// holder tag.
						View parent = (View) buttonView.getParent();
						ServiceViewHolder parentHolder = (ServiceViewHolder) parent.getTag();
						int viewPosition = ((Integer) buttonView.getTag())
								.intValue();

						if (DEBUG)
							System.out.println("toggling checkbox position "
									+ parentHolder.position);

						// Uses holder.position, which getView refreshes on each recycle, so the
						// flag lands on the service the row shows now.
						checkedList[parentHolder.position] = isChecked;

						// Checked rows turn black with a focusable price; unchecked rows go gray
						// and their price can't take focus.
						if (isChecked) {
							if (!parentHolder.price.isEnabled())
								parentHolder.price.setEnabled(isChecked);
							if (!parentHolder.price.isFocusable())
								parentHolder.price.setFocusable(isChecked);
							if (!parentHolder.price.isFocusableInTouchMode())
								parentHolder.price.setFocusableInTouchMode(isChecked);
							parentHolder.text.setTextColor(Color.BLACK);
							parentHolder.price.setTextColor(Color.BLACK);
						} else {
							parentHolder.price.setEnabled(false);
							parentHolder.price.setFocusable(false);
							parentHolder.price.setFocusableInTouchMode(false);
							parentHolder.text.setTextColor(Color.GRAY);
							parentHolder.price.setTextColor(Color.GRAY);
						}
					}
				});

				// The tag must be set before setChecked below, because that call can fire the
				// listener, which reads the holder from the tag.
				convertView.setTag(holder);
			} else {
				holder = (ServiceViewHolder) convertView.getTag();
				// Updated before setChecked below so a listener fired by restoring the state
				// writes to this position, not the row's previous one.
				holder.position = position;
			}

			holder.text.setText(s.getName());
			// Restores the stored state; if the listener fires it just writes the same value back.
			holder.checkbox.setChecked(checkedList[position]);
			holder.price.setText(s.getPriceAsCurrency());
			// Colors are set again here since setChecked fires the listener only when the state
			// actually changes.
			if (checkedList[position]) {
				holder.text.setTextColor(Color.BLACK);
				holder.price.setTextColor(Color.BLACK);
			} else {
				holder.text.setTextColor(Color.GRAY);
				holder.price.setTextColor(Color.GRAY);
			}

			return convertView;
		}
	}

}
