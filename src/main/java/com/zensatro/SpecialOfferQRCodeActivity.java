/*
 * Shows the vendor's specials in a two-page flipper inside TabActivity, whose bubbles it borrows.
 * Each onResume sends a request only while the list page is showing, and the answer lands in
 * setSpecials, which swaps the array the adapter reads. A tap copies the picked special's name,
 * description and expiration text into the second page and flips forward. Back flips to the list
 * again.
 */
package com.zensatro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Special;
import com.zensatro.util.AnimatedViewFlipper;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

/**
 * Deals tab for the vendor. The flipper holds the list of the business's specials first and the
 * tapped special's container after it, so the container stays hidden until a special is tapped.
 */
public class SpecialOfferQRCodeActivity extends Activity
	implements ZensaTroClient.SpecialsConsumer, AdapterView.OnItemClickListener {
	private static final String TAG = "ZensaTro.SpecialOfferQRCodeActivity";
	private static final boolean DEBUG = false;

	AnimatedViewFlipper viewFlipper;
	View listContainer;
	ListView listView;
	View specialContainer;
	/**
	 * The detail fields, filled on every tap and overwritten by the next one.
	 */
	TextView name, description, expiration;

	BubbleView bubbleView;
	BubbleView loginBubbleView;

	/**
	 * Starts empty so getCount works before the first answer. setSpecials may later replace it
	 * with null.
	 */
	Special[] specials = {};
	SpecialAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_qr_view);

		viewFlipper = (AnimatedViewFlipper) findViewById(R.id.special_flipper);
		listContainer = findViewById(R.id.vendorSpecial_specialListContainer);
		listView = (ListView) findViewById(R.id.vendorSpecial_specialList);
		adapter = new SpecialAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		specialContainer = findViewById(R.id.vendorSpecial_specialContainer);
		name = (TextView) findViewById(R.id.vendorSpecial_specialName);
		description = (TextView) findViewById(R.id.vendorSpecial_specialDescription);
		expiration = (TextView) findViewById(R.id.vendorSpecial_specialExpiration);

		// Runs only as a child of TabActivity, which owns the bubbles.
		TabActivity mainActivity = (TabActivity) this.getParent();
		bubbleView = mainActivity.getBubble();
		loginBubbleView = mainActivity.getLoginBubble();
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
		FlurryAgent.logEvent("Special Offer List");
		// This tab is only added for a vendor, who is always logged in.
		loginBubbleView.hide();
		// listContainer is the flipper's first child. Coming back to an open special therefore
		// keeps the detail page and sends no new request.
		if (viewFlipper.getCurrentView() == listContainer) {
			ZensaTroClient.requestBusinessSpecials(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both bubbles belong to TabActivity and are shared with the other tabs, so they are
		// hidden when this tab is left.
		bubbleView.hide();
		loginBubbleView.hide();
	}

	public void setSpecials(Special[] specials) {
		this.specials = specials;
		adapter.notifyDataSetChanged();
		// A null array means the request failed; it shows the same notice as an empty one.
		if ((specials == null || specials.length == 0) && listView.isShown()) {
			if (DEBUG) Log.d(TAG, "no specials");
			if (Application.isOnline()) {
				bubbleView.setText(R.string.no_specials);
			} else {
				bubbleView.setText(R.string.offline);
			}
			bubbleView.show();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FlurryAgent.logEvent("Special Offer View");
		Special special = specials[position];
		name.setText(special.getName());
		description.setText(special.getDescription());
		expiration.setText(special.getExpirationString());
		// The empty-list bubble is hidden so it does not cover the detail page.
		bubbleView.hide();
		// Moves from the list to the special container, the second child.
		viewFlipper.showNext();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is always reported as handled. On the special it returns to the list, and on the
		// list it does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewFlipper.getCurrentView() == specialContainer) {
				viewFlipper.showPrevious();
			}
		} else {
			// Every key other than back gets the default Activity handling.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private class SpecialAdapter extends BaseAdapter {

		public int getCount() {
			return specials == null ? 0 : specials.length;
		}

		public Object getItem(int position) {
			return specials[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.special_qr_item, parent, false);
			}
			// Unlike the client list, a row shows the description rather than the name, plus a
			// status label before the date.
			Special s = specials[position];
			((TextView) convertView.findViewById(R.id.special_qr_item_specialDescription))
					.setText(s.getDescription());
			// The label tells an expired special from a running one; the date is the server's.
			((TextView) convertView.findViewById(R.id.special_qr_item_expireLabel))
					.setText(s.isExpired() ? "Expired:" : "Expires:");
			((TextView) convertView.findViewById(R.id.special_qr_item_expiration))
					.setText(s.getExpirationDate());
			return convertView;
		}
	}
}
