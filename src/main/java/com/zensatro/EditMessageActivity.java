/*
 * Gathers subject, body, recipient and attachments into one Message, which send then posts through
 * ZensaTroClient. Each attach action starts an activity for a result under its own request code,
 * and onActivityResult routes each answer by that code. A picked photo makes a second round trip,
 * through TelestratorActivity, before it is attached. While a send runs, the send button in the
 * action bar stays disabled and the progress bar shows, until the response callback arrives.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Location;
import com.zensatro.data.Message;
import com.zensatro.data.Response;
import com.zensatro.widget.ActionBar;
import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * Compose screen for a new message or a reply. A client writes to the business. The vendor writes
 * to the customer of the "customer_id" extra, to a customer picked in SelectAccountActivity, or to
 * all customers (Account.ALL_CUSTOMERS). Audio, marked-up photos, videos and the current location
 * can be attached; each attachment gets a thumbnail or label in the thumb holder.
 */
public class EditMessageActivity extends Activity {
	private static final String TAG = "ZensaTro.EditMessageActivity";
	private static final boolean DEBUG = false;

	/**
	 * Request codes for startActivityForResult. onActivityResult tells answers apart only by these
	 * values, so each one must stay distinct.
	 */
	private static final int PICK_CUSTOMER = 0;
	private static final int RECORD_AUDIO = 1;
	private static final int PICK_PHOTO = 2;
	private static final int MARKUP_PHOTO = 3;
	private static final int PICK_VIDEO = 4;

	ActionBar actionBar;
	Button sendButton;

	TextView customerField;
	TextView subjectField;
	TextView contentField;
	View thumbScroller;
	LinearLayout thumbHolder;
	View progressBar;
	View audioThumb;

	/**
	 * Filled across attach calls and read only in send. A failed send leaves it in place with all
	 * its attachments, so a retry sends the same message again.
	 */
	Message message = new Message();

	// the picked customer, if any
	Account customer;
	// the customer of a reply; -1 when none was passed
	int customerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_message);

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sendButton = (Button) inflater.inflate(R.layout.send_button, null);
		actionBar.addView(sendButton);

		customerField = (TextView) findViewById(R.id.customer_field);
		subjectField = (TextView) findViewById(R.id.message_subject_field);
		contentField = (TextView) findViewById(R.id.message_content_field);
		thumbScroller = findViewById(R.id.message_thumb_scoller);
		thumbHolder = (LinearLayout) findViewById(R.id.message_thumb_holder);
		progressBar = findViewById(R.id.progress_bar);
		// Stays hidden until send starts a request.
		progressBar.setVisibility(View.GONE);

		String subject = getIntent().getStringExtra("Subject");
		if (subject != null) {
			subjectField.setText(subject);
		}

		// -1 means no customer came with the intent, and send treats -1 as having no recipient.
		customerId = getIntent().getIntExtra("customer_id", -1);
		// Clients always write to the business, so the customer row is only shown to the vendor.
		if (ZensaTroClient.isClient()) {
			customerField.setVisibility(View.GONE);
			findViewById(R.id.customer_prompt).setVisibility(View.GONE);
		} else if (customerId > -1) {
			// Only the id is known here, so the row shows, for example, "Customer 42" until a
			// customer is picked by name.
			customerField.setText("Customer " + customerId);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each onStart opens an analytics session, and the matching onStop ends it.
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
		FlurryAgent.logEvent("Message Compose");
	}

	public void pickCustomer(View view) {
		Intent intent = new Intent(this, SelectAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, PICK_CUSTOMER);
	}

	public void attachAudio(View view) {
		startActivityForResult(new Intent(this, RecordAudioActivity.class), RECORD_AUDIO);
	}

	public void attachPhoto(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_PHOTO);
	}

	public void attachVideo(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		startActivityForResult(intent, PICK_VIDEO);
	}

	public void attachLocation(View view) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first, then the network provider. Either may return null, because
		// getLastKnownLocation only reports a cached fix and does not request a new one.
		android.location.Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null) {
			last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (last == null) {
			Toast.makeText(this, "Sorry, your location is not known yet", Toast.LENGTH_LONG).show();
			return;
		}
		// Only latitude and longitude are kept; the fix's accuracy and time are dropped.
		Location location = new Location(last.getLatitude(), last.getLongitude());
		// A second attach replaces the location, which keeps its one label.
		if (!message.hasLocation()) {
			addThumb(null, "Location");
		}
		message.setLocation(location);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RecordAudioActivity and SelectAccountActivity always answer RESULT_OK; a cancel leaves
		// out the extra they return.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PICK_CUSTOMER) {
			Bundle bundle = data.getBundleExtra("account");
			if (bundle != null) {
				customer = Account.fromBundle(bundle);
				customerField.setText(customer.getName());
			}
		} else if (requestCode == RECORD_AUDIO) {
			String path = data.getStringExtra("path");
			if (path != null) {
				// A new recording replaces the stored path. The old Audio label is removed before
				// the new one is added, so at most one audio label is ever shown.
				message.setAudio(path);
				if (audioThumb != null) {
					thumbHolder.removeView(audioThumb);
				}
				audioThumb = addThumb(null, "Audio");
			}
		} else if (requestCode == PICK_PHOTO) {
			// The picture is marked up before it is attached. A file Uri lets the telestrator
			// read the picture's EXIF orientation.
			String path = pathOf(data.getData());
			// The marked-up picture comes back under MARKUP_PHOTO and is attached by the next
			// branch; the picked original is not attached here.
			Intent intent = new Intent(this, TelestratorActivity.class);
			intent.setData(path != null ? Uri.fromFile(new File(path)) : data.getData());
			startActivityForResult(intent, MARKUP_PHOTO);
		} else if (requestCode == MARKUP_PHOTO) {
			String path = pathOf(data.getData());
			if (path != null) {
				message.addPhoto(path);
				// inSampleSize 8 keeps one pixel in eight along each side. A 3264x2448 photo
				// therefore decodes as 408x306, which is enough for a 64 dp thumb and uses far
				// less memory.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 8;
				// If the file cannot be decoded, decodeFile returns null and addThumb falls back
				// to the Photo label.
				addThumb(BitmapFactory.decodeFile(path, options), "Photo");
			}
		} else if (requestCode == PICK_VIDEO) {
			String path = pathOf(data.getData());
			if (path != null) {
				message.addVideo(path);
				addThumb(null, "Video");
			} else {
				Toast.makeText(this, "Sorry, unable to attach this video", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The file path of a file Uri, or the MediaStore DATA column of a content Uri; null when
	 * neither gives one.
	 */
	private String pathOf(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Asks the provider for the DATA column only. A provider that gives no row leaves path
		// null, and callers treat a null path as not attachable.
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			// The cursor is closed whether or not a row was found.
			cursor.close();
		}
		return path;
	}

	/**
	 * Shows one attachment in the thumb holder: the picture when there is one, else its label.
	 */
	private View addThumb(Bitmap bitmap, String label) {
		// 64 dp converted to pixels. On a screen of density 1.5, size is 96 and text labels get 12
		// px of side padding from size / 8.
		int size = (int) (64 * getResources().getDisplayMetrics().density);
		View thumb;
		if (bitmap != null) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(bitmap);
			thumb = image;
		} else {
			TextView text = new TextView(this);
			text.setText(label);
			text.setPadding(size / 8, 0, size / 8, 0);
			text.setTextColor(Color.BLACK);
			thumb = text;
		}
		thumb.setContentDescription(label);
		// A picture gets a square cell of size by size. A label is as wide as its text but has the
		// same height, so the strip keeps one row height.
		thumbHolder.addView(thumb, new LinearLayout.LayoutParams(
				bitmap != null ? size : ViewGroup.LayoutParams.WRAP_CONTENT, size));
		// The scroller becomes visible with the first attachment and is not hidden again in this
		// class.
		thumbScroller.setVisibility(View.VISIBLE);
		// Returned so the caller can keep a handle, as onActivityResult does for the audio label.
		return thumb;
	}

	public void send(View view) {
		message.setSubject(subjectField.getText().toString());
		message.setBody(contentField.getText().toString());

		// A picked customer wins over the reply's customer. ALL_CUSTOMERS carries
		// Account.EVERYONE, which the client sends to every customer.
		int recipient = customer != null ? customer.getUser().getId() : customerId;
		// With no picked customer and no customer_id extra, recipient is -1, and a vendor is
		// stopped here. A client passes no recipient at all, so -1 is fine for a client.
		if (ZensaTroClient.isVendor() && recipient == -1) {
			Toast.makeText(this, "Please pick a customer", Toast.LENGTH_LONG).show();
			return;
		}

		// Called once with the server's answer. It re-enables the button and hides the progress
		// bar before checking the result, so after a failure the form is ready for another try.
		ZensaTroClient.ResponseConsumer callback = new ZensaTroClient.ResponseConsumer() {
			@Override
			public void setResponse(Object object) {
				Response response = (Response) object;
				progressBar.setVisibility(View.GONE);
				sendButton.setEnabled(true);
				// A null response and an invalid one both count as failure; only an invalid
				// response has an error text to show.
				if (response != null && response.isValid()) {
					Toast.makeText(EditMessageActivity.this, "Message sent!", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					String error = response != null ? response.getError() : "";
					Log.e(TAG, "send failed : " + error);
					Toast.makeText(EditMessageActivity.this, "Sorry, unable to send message. " + error,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		// sending may take a while with attachments, so a second tap is blocked until it ends
		sendButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		// Only the vendor passes a recipient. The client's overload takes none.
		if (ZensaTroClient.isVendor()) {
			ZensaTroClient.requestSendMessage(callback, message, recipient);
		} else {
			ZensaTroClient.requestSendMessage(callback, message);
		}
	}
}
