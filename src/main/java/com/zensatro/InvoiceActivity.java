/*
 * Lists invoices inside TabActivity and shares its action bar and bubbles. Each onResume picks, by
 * login and role, which buttons go into the bar and which request is sent. The answer arrives in
 * setInvoices, which swaps the array the adapter reads and shows a bubble when nothing came back.
 * onPause takes both buttons off the bar again, so the next tab starts with a bare bar.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Invoice;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

/**
 * Invoices tab. The vendor sees the business's invoices and can add one; a client sees own
 * invoices. Tapping an invoice opens it in PayBillActivity.
 */
public class InvoiceActivity extends Activity
	implements ZensaTroClient.InvoicesConsumer, AdapterView.OnItemClickListener {
	private static final String TAG = "ZensaTro.InvoiceActivity";
	private static final boolean DEBUG = false;

	ListView listView;
	InvoiceAdapter adapter;
	/**
	 * Starts empty so the adapter has something to count before the first answer. setInvoices may
	 * later replace it with null.
	 */
	Invoice[] invoices = {};

	Button loginButton;
	Button newInvoice;

	ActionBar actionBar;
	BubbleView bubbleView;
	BubbleView loginBubbleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoices);

		listView = (ListView) findViewById(android.R.id.list);
		adapter = new InvoiceAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Like the other tabs, this runs only as a child of TabActivity, which owns the action bar
		// and the bubbles.
		TabActivity tabActivity = (TabActivity) getParent();
		actionBar = tabActivity.getTabActionBar();
		bubbleView = tabActivity.getBubble();
		loginBubbleView = tabActivity.getLoginBubble();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so onResume can add them to the shared bar and onPause remove them.
		loginButton = (Button) inflater.inflate(R.layout.login_button, null);
		newInvoice = (Button) inflater.inflate(R.layout.send_button, null);
		// The send button layout is reused for the add button and relabelled as a larger plus
		// sign.
		newInvoice.setTextSize(20.0f);
		newInvoice.setText("+");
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
		FlurryAgent.logEvent("Invoice List");
		if (!ZensaTroClient.isAuthenticated()) {
			// A guest gets the login button and a bubble instead of a request, since without an
			// account there are no invoices to fetch.
			actionBar.addView(loginButton);
			loginBubbleView.setText(R.string.first_invoices);
			loginBubbleView.show();
		} else {
			loginBubbleView.hide();
			if (ZensaTroClient.isVendor()) {
				actionBar.addView(newInvoice);
				// The answer comes back later through setInvoices, which this activity implements
				// as the InvoicesConsumer.
				ZensaTroClient.requestBusinessInvoices(this);
			} else {
				ZensaTroClient.requestCustomerInvoices(this);
			}
		}
	}

	@Override
	public void onPause() {
		// Both buttons are removed whichever one onResume added, so the shared bar holds neither
		// when another tab takes over.
		actionBar.removeView(newInvoice);
		actionBar.removeView(loginButton);
		bubbleView.hide();
		loginBubbleView.hide();
		super.onPause();
	}

	public void setInvoices(Invoice[] invoices) {
		this.invoices = invoices;
		adapter.notifyDataSetChanged();
		// A null array and an empty one both lead to the notice. listView.isShown skips the notice
		// when this tab is not on screen as the answer arrives.
		if (invoices == null || invoices.length == 0) {
			if (DEBUG) Log.d(TAG, "no invoices");
			if (bubbleView != null && listView.isShown()) {
				// When online, the bubble says there is nothing to show; when offline, it explains
				// the empty list instead.
				bubbleView.setText(Application.isOnline() ? R.string.no_invoices : R.string.offline);
				bubbleView.show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FlurryAgent.logEvent("Invoice View");
		Intent intent = new Intent(this, PayBillActivity.class);
		// position indexes the same array the adapter drew from, so the tapped row's invoice is
		// handed to PayBillActivity as a bundle.
		intent.putExtras(invoices[position].asBundle());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void send(View view) {
		Intent intent = new Intent(this, CreateInvoiceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void login(View view) {
		if (!ZensaTroClient.isAuthenticated()) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	private class InvoiceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Guards against the null that setInvoices may store, so the list simply shows no
			// rows.
			return invoices == null ? 0 : invoices.length;
		}

		@Override
		public Object getItem(int position) {
			return invoices[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and both texts are overwritten, so no text from an earlier
			// invoice stays.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.invoice_list_item, parent, false);
			}
			Invoice invoice = invoices[position];
			((TextView) convertView.findViewById(R.id.invoice_name)).setText(invoice.getCustomerName());
			((TextView) convertView.findViewById(R.id.invoice_details)).setText(invoice.getSummary());
			return convertView;
		}
	}
}
