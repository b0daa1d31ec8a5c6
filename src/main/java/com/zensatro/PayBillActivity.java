/*
 * Shows one invoice passed in the launching intent's extras and lets the customer add a tip and
 * pay it through a PayPal checkout page loaded in a WebView. The PayPal library is initialized on
 * a background thread only while the static device reference token is unset. The result reaches
 * the UI thread through payPalInitHandler, which adds the checkout button at most once. Tapping
 * that button asks the server to start an express checkout; a valid Checkout opens its purchase
 * URL, and page loads are watched for the success or cancel redirect URL. Paid invoices show a
 * paid stamp and a locked tip field, and get no button.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Checkout;
import com.zensatro.data.Invoice;
import com.flurry.android.FlurryAgent;
import com.paypal.android.MECL.CheckoutButton;
import com.paypal.android.MECL.PayPal;
import com.paypal.android.MECL.PayPalListener;

public class PayBillActivity extends Activity implements OnClickListener {
	
	private static final String TAG = "ZensaTro.PayBillActitivy";
	
	TextView customerField;
	TextView serviceField;
	TextView dateField;
	TextView amountField;
	TextView amountLabel;
	EditText tipField;
	TextView totalField;
	TextView totalLabel;

	View payProgress;
	WebView payWebView;

	LinearLayout buttonHolder;
	LinearLayout layoutSimplePayment;

	LinearLayout customerRow;
	LinearLayout serviceRow;
	LinearLayout dateRow;
	LinearLayout amountRow; 

	// PayPal stuff;
	CheckoutButton checkoutButton;
	/**
	 * Result of the start-checkout request; its redirect URLs are compared on every page load in
	 * showWebView.
	 */
	Checkout checkout;

	public static final String build = "11.01.04.8174";
	
	/**
	 * Static, so it outlives this activity: once a token has been received, later invoices skip
	 * library initialization and go straight to the success message.
	 */
	private static String deviceReferenceToken;
	
	/**
	 * Message codes sent to payPalInitHandler.
	 */
	protected final static int INITIALIZE_SUCCESS = 0;
	protected final static int INITIALIZE_FAILURE = 1;
	private static final int server = 0;
	private static final String appID = "YOUR_PAYPAL_APP_ID";

	private static final boolean DEBUG = false;
	
	/**
	 * Tip edits are written into this invoice, and the same object is sent to the start and finish
	 * checkout requests.
	 */
	Invoice invoice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_bill);

		layoutSimplePayment = (LinearLayout) findViewById(R.id.simple_payment);

		customerRow = (LinearLayout) findViewById(R.id.customer_row);
		customerField = (TextView) findViewById(R.id.invoice_info_customer);

		serviceRow = (LinearLayout) findViewById(R.id.service_row);
		serviceField = (TextView) findViewById(R.id.invoice_info_service);

		dateRow = (LinearLayout) findViewById(R.id.date_row);
		dateField = (TextView) findViewById(R.id.invoice_info_date);

		amountRow = (LinearLayout) findViewById(R.id.amount_row);
		amountLabel = (TextView) findViewById(R.id.invoice_info_label);
		amountField = (TextView) findViewById(R.id.invoice_info_amount);
		
		totalLabel = (TextView) findViewById(R.id.invoice_info_total_label);
		totalField = (TextView) findViewById(R.id.invoice_info_total);

		payProgress = findViewById(R.id.pay_progress);

		payWebView = (WebView) findViewById(R.id.pay_webview);

		tipField = (EditText) findViewById(R.id.invoice_info_tip);
		tipField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole field on every edit and recomputes the total. Text that doesn't
				// parse, such as an empty field or a lone ".", is only logged and leaves the
				// previous tip and total in place.
				String tipString = tipField.getText().toString();
				try {
					float tip = Float.parseFloat(tipString);
					invoice.setTip(tip);
					totalField.setText(invoice.getTotalString());
				} catch (Exception e) {
					Log.w(TAG, "invalid float : " + tipString);
				}
			}
		});
		
		buttonHolder = (LinearLayout) findViewById(R.id.button_holder);

		Bundle bundle = getIntent().getExtras();

		// Assigned before setInvoice because filling the tip field there fires the tip listener,
		// which writes into this field.
		invoice = Invoice.fromBundle(bundle);
		setInvoice(invoice);

		if (invoice.isPaid()) {
			View paidStamp = findViewById(R.id.paid_stamp);
			paidStamp.setVisibility(View.VISIBLE);
			totalLabel.setText("Paid (Thank you!)");
			amountField.setTextColor(Color.BLACK);
			tipField.setEnabled(false);
			tipField.setFocusable(false);
		} else {
			if (deviceReferenceToken == null) {
				Thread libraryInitializationThread = new Thread() {
					public void run() {
						PayBillActivity.initLibrary(PayBillActivity.this);
						// Use a handler to update the UI, since this thread isn't the UI thread
						if (PayPal.getInstance().isLibraryInitialized()) {
							payPalInitHandler.sendEmptyMessage(INITIALIZE_SUCCESS);
						} else {
							payPalInitHandler.sendEmptyMessage(INITIALIZE_FAILURE);
						}
					}
				};
				// The progress view stays up until payPalInitHandler hides it, whichever result
				// arrives.
				payProgress.setVisibility(View.VISIBLE);
				libraryInitializationThread.start();
			} else {
				payPalInitHandler.sendEmptyMessage(INITIALIZE_SUCCESS);
			}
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
		FlurryAgent.logEvent("Invoice Pay");
	}
	
	/**
	 * Copies the invoice's display strings into the fields. Setting the tip text also triggers the
	 * tip listener, which recomputes the total.
	 */
	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;

		customerField.setText(invoice.getCustomerString());
		serviceField.setText(invoice.getDescription());
		dateField.setText(invoice.getDateOfService());
		amountField.setText(invoice.getAmountString());
		tipField.setText(invoice.getTipString());
		totalField.setText(invoice.getTotalString());
	}
	
	/**
	 * Created along with the activity on the UI thread, so messages from the initialization thread
	 * are handled there. The null check stops a second success message from adding another
	 * checkout button.
	 */
	Handler payPalInitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INITIALIZE_SUCCESS: {
				PayPal pp = PayPal.getInstance();
				if (checkoutButton == null) {
					checkoutButton = pp.getCheckoutButton(PayBillActivity.this, 1, 0);
					checkoutButton.setOnClickListener(PayBillActivity.this);
					buttonHolder.addView(checkoutButton);
				}
			} break;

			case INITIALIZE_FAILURE:
				// library couldn't initialize, can't accept payments, so disable button
				Toast.makeText(PayBillActivity.this, "Failed to initialize PayPal", Toast.LENGTH_LONG).show();
				if (checkoutButton != null) {
					checkoutButton.setEnabled(false);
				}
				break;	
			}
			payProgress.setVisibility(View.INVISIBLE);
		}
	};

	// Fetches the PayPal device reference token and initializes the PayPal library.
	public static void initLibrary(Context context) {
		try {
			// The listener stores the token in the static field or clears it. The caller judges
			// success only from PayPal.getInstance().isLibraryInitialized(), not from the token.
			PayPal.fetchDeviceReferenceTokenWithAppID(context, appID, server,
				new PayPalListener() {
					public void couldNotFetchDeviceReferenceToken() {
						deviceReferenceToken = null;
						Log.w(TAG, "could not fetch device reference token");
					}
					
					public void receivedDeviceReferenceToken(String deviceReferenceToken) {
						PayBillActivity.deviceReferenceToken = deviceReferenceToken;
					}
				});
			
			PayPal.getInstance().setLanguage("en_US");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
		// Only the checkout button is handled here. The server reply is cast to Checkout, and its
		// isValid() decides whether the payment page opens.
		if (v == checkoutButton) {
			ZensaTroClient.requestStartExpressCheckoutTask(new ZensaTroClient.ResponseConsumer() {
				@Override
				public void setResponse(Object object) {
					checkout = (Checkout) object;
					if (checkout.isValid()) {
						showWebView();
					} else {
						Toast.makeText(PayBillActivity.this, "Unable to begin payment", Toast.LENGTH_SHORT).show();
					}
				}
			}, invoice);
		}
	}
	

	private void showWebView() {
		WebSettings webSettings = payWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// Redirect URLs are matched by prefix, so a redirect that carries an added query string
		// still matches.
		payWebView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Hides the payment page while the server finishes the checkout for this
				// activity's invoice.
				if (url.startsWith(checkout.success_redirect_url)) {
					payWebView.setVisibility(View.INVISIBLE);

					ZensaTroClient.requestFinishExpressCheckoutTask(new ZensaTroClient.ResponseConsumer() {
						@Override
						public void setResponse(Object response) {
							// A response that isn't an Invoice fails the cast, is logged, and
							// leaves the blank Invoice in place for the isPaid() check.
							Invoice invoice = new Invoice();
							try {
								invoice = (Invoice) response;
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (invoice.isPaid()) {
								Toast.makeText(PayBillActivity.this, "Payment Complete!", Toast.LENGTH_SHORT).show();
								// The screen closes only on a paid invoice; otherwise it stays
								// open so the user can try again.
								finish();
							} else {
								Toast.makeText(PayBillActivity.this, "Sorry, try again later.", Toast.LENGTH_LONG).show();
							}
						}
					}, invoice);
				}
				
				if (url.startsWith(checkout.cancel_redirect_url)) {
					payWebView.setVisibility(View.INVISIBLE);
				}
			}

		});

		// JavaScript and the client are set before loading, so the first page load is already
		// watched.
		payWebView.loadUrl(checkout.getPurchaseURL());
		payWebView.setVisibility(View.VISIBLE);
		payWebView.requestFocus(View.FOCUS_DOWN);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps back through the payment pages, then hides the web view, and only once
		// the view is hidden leaves the screen through the default handler.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (payWebView != null && payWebView.getVisibility() == View.VISIBLE && payWebView.canGoBack()) {
				payWebView.goBack();
			} else if (payWebView != null && payWebView.getVisibility() == View.VISIBLE) {
				payWebView.setVisibility(View.INVISIBLE);
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
