/*
 * Builds one location row from a BusinessLocation when the view is constructed. The name always
 * shows. The address shows only when the caller asks for it. Phone and fax each hide together with
 * their label when the value is empty.
 */
package com.zensatro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.data.BusinessLocation;

/**
 * One additional location of the business on the contact page. Its address and phone call the
 * activity's onAddressClick and onPhoneClick, like the business's own.
 */
public class BusinessLocationView extends LinearLayout {

	public BusinessLocationView(Context context, BusinessLocation location, boolean showAddress) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.location_view, this, true);

		((TextView) findViewById(R.id.location_name)).setText(location.getName());

		TextView address = (TextView) findViewById(R.id.location_address);
		address.setText(location.getAddress());
		address.setVisibility(showAddress ? VISIBLE : GONE);

		show(R.id.location_phone, R.id.location_phone_label, location.getPhone());
		show(R.id.location_fax, R.id.location_fax_label, location.getFax());
	}

	/**
	 * Sets the text, then gives the field and its label the same visibility. A text of length zero
	 * hides both, so a label never shows without its value.
	 */
	private void show(int field, int label, String text) {
		int visibility = text.length() > 0 ? VISIBLE : GONE;
		TextView view = (TextView) findViewById(field);
		view.setText(text);
		view.setVisibility(visibility);
		findViewById(label).setVisibility(visibility);
	}
}
