/*
 * Shows specials to clients and guests in a two-page flipper inside TabActivity, sharing its
 * action bar and bubbles. onResume adds a login button and bubble for a guest, and fetches
 * specials when the list page is showing. The answer arrives in setSpecials, which swaps the
 * adapter's array. A tap fills the detail page from the picked special. For a logged-in client it
 * also asks ZensaTroClient for that special's QR bitmap, which arrives in an anonymous
 * BitmapConsumer. Back returns from the details to the list.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Special;
import com.zensatro.util.AnimatedViewFlipper;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

/**
 * Deals tab for clients. The flipper holds the list of the business's specials first and one
 * special's details after it; a logged-in client also sees the special's QR coupon there.
 */
public class SpecialsActivity extends Activity
	implements ZensaTroClient.SpecialsConsumer, AdapterView.OnItemClickListener {
	private static final String TAG = "ZensaTro.SpecialsActivity";
	private static final boolean DEBUG = false;

	AnimatedViewFlipper viewFlipper;
	ListView listView;
	View detailView;
	TextView name, expiration, description, terms;
	View redeem, spinner, overlay;
	ImageView qrcode;
	Button loginButton;

	ActionBar actionBar;
	BubbleView bubbleView;
	BubbleView loginBubbleView;

	Special[] specials = {};
	/**
	 * The special on the detail page. It is set on each tap and is not cleared when going back to
	 * the list.
	 */
	Special special;
	SpecialAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specials);

		viewFlipper = (AnimatedViewFlipper) findViewById(R.id.special_flipper);
		listView = (ListView) findViewById(R.id.special_list_view);
		adapter = new SpecialAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The list rows use the same ids, so the detail views are looked up inside the detail view.
		detailView = findViewById(R.id.special_detail_view);
		name = (TextView) detailView.findViewById(R.id.special_name);
		expiration = (TextView) detailView.findViewById(R.id.special_expiration_date);
		description = (TextView) detailView.findViewById(R.id.special_description);
		terms = (TextView) detailView.findViewById(R.id.special_terms);
		redeem = detailView.findViewById(R.id.redeem);
		qrcode = (ImageView) detailView.findViewById(R.id.qrcode);
		spinner = detailView.findViewById(R.id.special_spinner);
		overlay = detailView.findViewById(R.id.qrcode_overlay);

		// Runs only as a child of TabActivity, which owns the action bar and the bubbles.
		TabActivity mainActivity = (TabActivity) this.getParent();
		actionBar = mainActivity.getTabActionBar();
		bubbleView = mainActivity.getBubble();
		loginBubbleView = mainActivity.getLoginBubble();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can be added to the shared action bar on resume and
		// taken off again on pause.
		loginButton = (Button) inflater.inflate(R.layout.login_button, null);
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
		FlurryAgent.logEvent("Special List");

		if (!ZensaTroClient.isAuthenticated()) {
			actionBar.addView(loginButton);
			loginBubbleView.setText(R.string.first_specials);
			loginBubbleView.show();
		} else {
			loginBubbleView.hide();
		}
		// Specials are refetched only when the list is showing.
		if (viewFlipper.getDisplayedChild() == 0) {
			// The answer arrives in setSpecials. On the detail page no request is sent, so the
			// open special and its QR code stay as they are.
			ZensaTroClient.requestBusinessSpecials(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The login button is taken off whether or not it was added, so the shared bar holds none
		// of this tab's views once another tab takes over.
		actionBar.removeView(loginButton);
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
		FlurryAgent.logEvent("Special View");
		// position indexes the same array the adapter drew the rows from.
		special = specials[position];

		name.setText(special.getName());
		expiration.setText(special.getExpirationString());
		description.setText(special.getDescription());
		String code = special.getCouponCode();
		// The terms line is cleared when there is no code, so an earlier special's code never
		// stays on the reused detail page.
		terms.setText(code != null && code.length() > 0 ? "Coupon code: " + code : "");

		// The QR coupon is made for this customer, so guests see the details only.
		if (ZensaTroClient.isAuthenticated()) {
			redeem.setVisibility(View.VISIBLE);
			// The old bitmap is cleared and the spinner shown first, so an earlier special's QR
			// code is not seen while the new one loads.
			qrcode.setImageBitmap(null);
			spinner.setVisibility(View.VISIBLE);
			// Expired specials get the overlay over their code. The overlay is reset on every tap
			// because the same views serve every special.
			overlay.setVisibility(special.isExpired() ? View.VISIBLE : View.GONE);
			// The bitmap arrives later through this consumer, which hides the spinner and shows
			// the image. A null bitmap leaves the image empty.
			ZensaTroClient.requestQRCode(new ZensaTroClient.BitmapConsumer() {
				@Override
				public void setBitmap(Bitmap bitmap) {
					spinner.setVisibility(View.GONE);
					qrcode.setImageBitmap(bitmap);
				}
			}, special);
		} else {
			// A guest gets the redeem view hidden and sends no QR request.
			redeem.setVisibility(View.GONE);
		}
		bubbleView.hide();
		viewFlipper.showNext();
	}

	public void login(View view) {
		// Only a guest is sent to RegisterActivity; a logged-in user's tap does nothing.
		if (!ZensaTroClient.isAuthenticated()) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is always reported as handled. On the detail view it returns to the list, and on
		// the list it does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewFlipper.getCurrentView() == detailView) {
				viewFlipper.showPrevious();
			}
		} else {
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
				// Recycled rows are reused, and both texts are overwritten, so no text from an
				// earlier special stays.
				convertView = getLayoutInflater().inflate(R.layout.special_list_item, parent, false);
			}
			Special s = specials[position];
			((TextView) convertView.findViewById(R.id.special_name)).setText(s.getName());
			((TextView) convertView.findViewById(R.id.special_expiration_date))
					.setText(s.getExpirationString());
			return convertView;
		}
	}
}
