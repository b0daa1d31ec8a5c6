/*
 * A process-wide client for one business's backend API, which also caches the app's description,
 * the login state and a few images. getClient builds a single instance; init loads the application
 * description first, because the splash image, business image and media folders all depend on it.
 * Public static request… methods wrap each call in an AsyncTask; the worker thread runs a
 * synchronized get, post, put, upload or delete on the shared HttpClient, and the main thread
 * hands the parsed result to a consumer interface. The login state lives in static fields that
 * mirror the shared preferences, and every request that sends credentials reads those fields.
 */
package com.zensatro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import com.zensatro.data.Account;
import com.zensatro.data.ApplicationDescription;
import com.zensatro.data.Appointment;
import com.zensatro.data.Business;
import com.zensatro.data.BusinessLocation;
import com.zensatro.data.Checkout;
import com.zensatro.data.ContactInfo;
import com.zensatro.data.Coupon;
import com.zensatro.data.Invoice;
import com.zensatro.data.Location;
import com.zensatro.data.Message;
import com.zensatro.data.Response;
import com.zensatro.data.Service;
import com.zensatro.data.Special;
import com.zensatro.data.Video;
import com.zensatro.data.Weekday;
import com.zensatro.util.ImageDownloader;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.urbanairship.push.PushManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * A singleton reached only through getClient, because the constructor is private. Most state is
 * static, so the instance mainly owns the HTTP client, the Gson parser and the monitor that
 * serializes requests.
 */
public class ZensaTroClient {

	private static final boolean DEBUG = false;

	private static final boolean FORCE_LOGIN = false;

	/**
	 * Keys in the app's shared preferences. authenticate, createAccount and logout write them, and
	 * isAuthenticated reads them back into the static fields below.
	 */
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String AUTHENTICATED = "authenticated";
	private static final String LAST_UPDATED = "lastUpdated";
	private static final String USER_ID = "user_id";
	private static final String VENDOR = "vendor";
	/**
	 * Log tag used by every Log call in this class.
	 */
	public static final String TAG = "ZensaTro.ZensaTroClient";

	/**
	 * Path prefix appended to the server to form ENDPOINT, so every API constant below is an
	 * absolute URL.
	 */
	public static final String API = "/api/v1/";
	public static final String SERVER_PRODUCTION = "backend.example";
	public static final String SERVER = SERVER_PRODUCTION;
	// the system properties zensatro.endpoint and zensatro.assets point the client at another server
	public static final String ENDPOINT = System.getProperty("zensatro.endpoint", "https://" + SERVER + API);
	public static final String ASSET_SERVER = System.getProperty("zensatro.assets", "http://backend.example/");

	// customers
	public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	/**
	 * Endpoint constants are templates: tokens such as ID, CUSTOMER or APPOINTMENT are swapped for
	 * numbers with String.replace just before each request. The tokens are upper case and the
	 * fixed path segments are lower case, so a replace only hits its intended token.
	 */
	public static final String CREATE_ACCOUNT = ENDPOINT + "customers.json";
	public static final String EDIT_CONTACT = ENDPOINT + "customers/ID.json";
	/**
	 * A web page rather than an API call; getForgotPasswordUri parses it for the caller to open.
	 */
	public static final String FORGOT_PASSWORD = "http://" + SERVER + "/customers/password/new";
	/**
	 * Placeholder tokens searched for by String.replace. replace swaps every occurrence, so a
	 * template must contain each token only where a value belongs.
	 */
	public static final String ID = "ID";
	public static final String CUSTOMER = "CUSTOMER";
	public static final String MONTH = "MONTH";
	public static final String YEAR = "YEAR";
	public static final String SERVICE = "SERVICE";
	public static final String DATE_STRING = "DATE_STRING";
	public static final String INVOICE = "INVOICE";
	public static final String SPECIAL = "SPECIAL";

	// applications
	public static final String APPLICATION = ENDPOINT + "applications/ID.json";
	/**
	 * Same path as APPLICATION; updateApplication PUTs to it with the application id.
	 */
	public static final String EDIT_APPLICATION = ENDPOINT + "applications/ID.json";

	// businesses
	public static final String EDIT_BUSINESS = ENDPOINT + "businesses/ID.json";
	/**
	 * Takes the weekday fields produced by Weekday.getUpdate, sent by updateHours.
	 */
	public static final String EDIT_HOURS = ENDPOINT + "businesses/ID/update-hours.json";
	public static final String BUSINESS_CUSTOMERS = ENDPOINT + "businesses/ID/customers.json";

	public static final String SERVICES = ENDPOINT + "businesses/ID/services.json";

	// authentication
	public static final String AUTHENTICATE = ENDPOINT + "authenticate.json";

	// appointments
	public static final String APPOINTMENT = "APPOINTMENT";
	/**
	 * getBusinessAppointments fills ID, YEAR and MONTH. For example, business 7 and month 3 give
	 * businesses/7/appointments/month/{year}/3.json, with the month written as given and no zero
	 * padding.
	 */
	public static final String BUSINESS_APPOINTMENTS_MONTH = ENDPOINT + "businesses/ID/appointments/month/YEAR/MONTH.json";
	public static final String CUSTOMER_APPOINTMENTS = ENDPOINT + "businesses/ID/customers/CUSTOMER/appointments.json";
	public static final String REQUEST_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/request.json";
	/**
	 * Both SERVICE and DATE_STRING sit in the query string, and getAvailableTimes inserts them as
	 * they are, so the date string must already be URL-safe.
	 */
	public static final String AVAILABLE_TIMES = ENDPOINT + "businesses/ID/appointments/available_times.json?service_id=SERVICE&date=DATE_STRING";
	public static final String CREATE_APPOINTMENT = ENDPOINT + "businesses/ID/appointments.json";
	/**
	 * EDIT_APPOINTMENT and DELETE_APPOINTMENT share one template; the HTTP method (PUT or DELETE)
	 * decides the action.
	 */
	public static final String EDIT_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/" + APPOINTMENT + ".json";
	public static final String DELETE_APPOINTMENT = ENDPOINT + "businesses/ID/appointments/" + APPOINTMENT + ".json";

	// messages
	public static final String SEND_MESSAGE = ENDPOINT + "messages.json";
	public static final String DELETE_MESSAGE = ENDPOINT + "messages/ID.json";
	public static final String UPDATE_MESSAGES = ENDPOINT + "messages/ID/update_read.json";
	public static final String BUSINESS_MESSAGES = ENDPOINT + "businesses/ID/messages.json";
	public static final String CUSTOMER_MESSAGES = ENDPOINT + "businesses/ID/customers/CUSTOMER/messages.json";

	// invoices
	public static final String BUSINESS_INVOICES = ENDPOINT + "businesses/ID/invoices.json";
	public static final String CUSTOMER_INVOICES = ENDPOINT + "businesses/ID/customers/CUSTOMER/invoices.json";
	/**
	 * Both checkout templates fill INVOICE with the invoice's string id, not a number.
	 */
	public static final String PAYPAL_START = ENDPOINT + "businesses/ID/invoices/INVOICE/start_express_checkout.json";
	public static final String PAYPAL_COMPLETE = ENDPOINT + "businesses/ID/invoices/INVOICE/complete_express_checkout.json";

	// specials
	public static final String BUSINESS_SPECIALS = ENDPOINT + "businesses/ID/specials.json";
	public static final String CURRENT_SPECIAL = ENDPOINT + "businesses/ID/specials/current.json";
	/**
	 * Uses its own {special-id} token instead of SPECIAL, and getSpecial replaces it by that
	 * literal text.
	 */
	public static final String INDIVIDUAL_SPECIAL = ENDPOINT + "businesses/ID/specials/{special-id}.json";
	/**
	 * getQRCode fills SPECIAL, CUSTOMER and ID. The customer id is user_id, which is -1 when
	 * nobody is logged in.
	 */
	public static final String QR_CODE = ENDPOINT + "businesses/ID/specials/SPECIAL/qrcode.png?customer_id=CUSTOMER";

	/**
	 * Installs a permit-all thread policy on the calling thread, so the synchronous network and
	 * disk work that getClient, init and the request methods may do on the main thread is not
	 * refused by StrictMode. Any failure is swallowed, and the method then does nothing.
	 */
	@SuppressLint("NewApi")
	private static void disableStrictMode() {
		try {
			// throws on platforms without StrictMode
			Class.forName("android.os.StrictMode");
			// define the policy just once
			if (threadPolicy == null) {
				threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			}

			// now set it
			StrictMode.setThreadPolicy(threadPolicy);
		} catch (Exception e) {
		}
	}

	/**
	 * Built once by disableStrictMode and reused on every later call.
	 */
	private static StrictMode.ThreadPolicy threadPolicy;

	/**
	 * The single instance. getClient assigns it before calling init, so calls that reach getClient
	 * again from within init get this object back instead of building a second one.
	 */
	private static ZensaTroClient _client;

	/**
	 * Images are filled by init or by the bitmap tasks and are read by the static getters; each
	 * may still be null if a download failed or has not finished.
	 */
	private static Bitmap businessImage;

	private static Bitmap splashImage;

	private static Bitmap navigationImage;

	private static Bitmap specialImage;

	/**
	 * Cached description of the app and its business. getApplicationDescription fills it once;
	 * setApplicationDescription replaces it after a successful update.
	 */
	private static ApplicationDescription _applicationDescription;
	
	/**
	 * Set by authenticate and createAccount from the server's error text; hasErrorMessage treats
	 * null and empty alike as no error.
	 */
	private static String errorMessage;
	
	/**
	 * The credentials of the current session. post, put, upload and delete attach them as basic
	 * credentials whenever authenticated is true.
	 */
	private static String email;
	private static String password;
	private static File photoDir;
	private static File videoDir;
	private static boolean authenticated;
	private static Account account;

	/**
	 * -1 until a login or isAuthenticated loads a stored id. It fills the CUSTOMER token and the
	 * sender id of a customer's messages.
	 */
	private static int user_id = -1;
	/**
	 * Chooses between the customer and business form of message endpoints and fields; isClient is
	 * simply its negation.
	 */
	private static boolean vendor;

	/**
	 * One HTTP client shared by all requests. Its credentials provider holds the session's
	 * credentials, and logout clears it.
	 */
	final HttpClient httpClient = new DefaultHttpClient();
	/**
	 * One Gson instance reused to parse every JSON response and the bundled application
	 * description.
	 */
	final Gson gson = new GsonBuilder().create();

	private ZensaTroClient() {
	}

	/**
	 * The description must be loaded before anything else here, since the image paths and the
	 * folder name come from it. Download failures are caught and printed, so the media folders are
	 * still set up.
	 */
	private synchronized void init() {
		if (_applicationDescription == null) getApplicationDescription();

		SharedPreferences settings = Application.getSharedPreferences();

		String lastUpdated = settings.getString(LAST_UPDATED, "");

		// skip the splash download once authenticated
		try {
			// Asset paths from the description are relative, so they are joined to ASSET_SERVER. A
			// path containing "missing" is treated as having no image.
			String splashPath = ASSET_SERVER + _applicationDescription.getSplashImage();
			if (! splashPath.contains("missing") && ! isAuthenticated()) {
				splashImage = ImageDownloader.getBitmapFromURL(splashPath);
				Log.d(TAG, "downloaded splash image from " + splashPath);
			} else {
				Log.w(TAG, "MISSING IMAGE for splash");
			}

			// The business image is fetched on this thread when a user is logged in; otherwise a
			// FetchBitmapTask fetches it in the background and stores it when done, so
			// getBusinessImage may return null for a while after init.
			String businessImagePath = ASSET_SERVER + _applicationDescription.getBusinessImage();				
			if (! businessImagePath.contains("missing")) {
				if (isAuthenticated()) businessImage = ImageDownloader.getBitmapFromURL(businessImagePath);
				else requestBitmap(new BitmapConsumer() {
					@Override
					public void setBitmap(Bitmap bitmap) {
						businessImage = bitmap;
					}
				}, businessImagePath);
			} else {
				Log.w(TAG, "MISSING IMAGE for business");
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}

		// The media folder is named after the business, falling back to "ZensaTro" when there is
		// no business or it has no name.
		String folder = "ZensaTro";
		Business business = _applicationDescription.getBusiness();
		if (business != null) {
			folder = business.getName();
			if (folder == null) folder = "ZensaTro"; 
		}

		// Photos and videos go into per-business folders under the shared Pictures and Movies
		// directories; mkdirs creates any missing parents, and its result is not checked.
		photoDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES) + "/" + folder);

		if (! photoDir.exists()) photoDir.mkdirs();

		videoDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES) + "/" + folder);

		if (! videoDir.exists()) videoDir.mkdirs();
	}

	/**
	 * Callback for requestClient, receiving the client once it is ready.
	 */
	public interface LaunchConsumer {
		public void launchComplete(ZensaTroClient client);
	}

	/**
	 * Reapplies the permissive thread policy on every call, because the first call may run init,
	 * and init does network work on the calling thread. Being static synchronized, concurrent
	 * first calls create only one instance.
	 */
	public static synchronized ZensaTroClient getClient() {
		disableStrictMode();
		
		if (_client == null) {
			_client = new ZensaTroClient();
			_client.init();
		} 

		return _client;
	}

	/**
	 * Beyond answering the question, this reloads the email, password, user id and vendor flag
	 * from preferences into the static fields, and tags Flurry with the email. Other methods rely
	 * on these fields, so calling it also restores a stored session after a restart.
	 */
	public static boolean isAuthenticated() {
		SharedPreferences settings = Application.getSharedPreferences();
		authenticated = settings.getBoolean(AUTHENTICATED, false);

		settings = Application.getSharedPreferences();
		email = settings.getString(USERNAME, "");
		password = settings.getString(PASSWORD, "");
		user_id = settings.getInt(USER_ID, -1);
		vendor = settings.getBoolean(VENDOR, false);

		FlurryAgent.setUserId(email);

		return authenticated;
	}

	/**
	 * These pass-throughs call getClient, so the first use may load the description over the
	 * network on the calling thread.
	 */
	public static boolean isDisabled() {
		return getClient().getApplicationDescription().isDisabled();
	}

	public static String getDisabledMessage() {
		return getClient().getApplicationDescription().getDisabledMessage();
	}

	/**
	 * True only for a non-null, non-empty error; for example, an error of "" counts as no error.
	 */
	public static boolean hasErrorMessage() {
		if (errorMessage == null || errorMessage.length() <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public static String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Posts the business id, email and password to AUTHENTICATE, parsing a 2xx body as an Account.
	 * Because post checks the authenticated flag before it is updated below, the request carries
	 * the credentials of any earlier session, not the ones being tried.
	 */
	public Account authenticate(String username, String password) {
		int id = getApplicationDescription().getBusinessId();

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(3);
		values.add(new BasicNameValuePair("business_id", "" + id));
		values.add(new BasicNameValuePair("email", username));
		values.add(new BasicNameValuePair("password", password));

		Response response = post(AUTHENTICATE, values, Account.class);

		// Validity, not the status code, decides success. An empty error on failure is replaced by
		// a generic message so the UI always has text to show.
		authenticated = response.isValid();
		errorMessage = response.getError();
		if (!authenticated && errorMessage.length() < 1) {
			errorMessage = "Sorry, please try again later";
		}
		
		// if it's valid, save the username and password
		SharedPreferences.Editor editor = Application.getSharedPreferences().edit();
		// On success the Account is cached and the credentials, user id and vendor flag go both to
		// the static fields and to preferences, so isAuthenticated can restore them later.
		if (authenticated) {
			account = (Account)response;
			email = username;
			ZensaTroClient.password = password;
			user_id = account.getUser().getId();
			vendor = account.isVendor();
			editor.putString(USERNAME, username);
			editor.putString(PASSWORD, password);
			editor.putInt(USER_ID, user_id);
			editor.putBoolean(AUTHENTICATED, true);
			editor.putBoolean(VENDOR, vendor);
			editor.commit();

			// The push alias is the role and the user id, e.g. vendor user 42 becomes "vendor.42"
			// and customer 42 becomes "customer.42".
			String aliasString; 
			if (isVendor()) {
				aliasString = "vendor." + user_id;
			} else {
				aliasString = "customer." + user_id;
			}

			PushManager.shared().setAlias(aliasString);

			FlurryAgent.setUserId(username);
		} else {
			// no longer logged in
			email = null;
			ZensaTroClient.password = null;
			authenticated = false;
			vendor = false;
			// Only the authenticated flag is written to preferences here; the stored username and
			// password stay in place.
			editor.putBoolean(AUTHENTICATED, false);
			editor.commit();

			// The caller gets a fresh blank Account, not the failed response, and the cached
			// account field is not changed on this path.
			return new Account();
		} 

		return account;
	}

	/**
	 * Clears the session in memory and in preferences. The stored user id becomes 0, while the
	 * field becomes -1.
	 */
	public static void logout() {
		email = null;
		password = null;
		authenticated = false;
		vendor = false;
		// nothing of the previous user is kept for later calls
		account = null;
		user_id = -1;
		// Clearing the provider keeps later requests from reusing this user's credentials, which
		// the shared HTTP client would otherwise keep.
		if (_client != null) {
			((AbstractHttpClient) _client.httpClient).getCredentialsProvider().clear();
		}
		SharedPreferences.Editor editor = Application.getSharedPreferences().edit();
		editor.putString(USERNAME, "");
		editor.putString(PASSWORD, "");
		editor.putInt(USER_ID, 0);
		editor.putBoolean(AUTHENTICATED, false);
		editor.putBoolean(VENDOR, false);
		editor.commit();	
	}

	/**
	 * Anyone who is not a vendor counts as a client, including when no one is logged in.
	 */
	public static boolean isClient() {
		return ! isVendor();
	}

	public static boolean isVendor() {
		return vendor;
	}

	public static int getUserId() {
		return user_id;
	}

	public static String getUserEmail() {
		return email;
	}


	/**
	 * The business getters read from the cached description through getBusiness, which may load it
	 * on first use.
	 */
	public static boolean hasVideo() {
		return getBusiness().hasVideo();
	}

	public static String getVideoId() {
		return getBusiness().getVideoId();
	}

	public static String getVideoURL() {
		return getBusiness().getVideoURL();
	}

	public static String getVideoThumbnailURL() {
		return getBusiness().getVideoThumbnailURL();
	}

	public static boolean useAlternativeScheduling() {
		return getClient().getApplicationDescription().useAlternativeScheduling();
	}

	public static BusinessLocation[] getLocations() {
		return getBusiness().getLocations();
	}

	public static String getBusinessName() {
		return getBusiness().getName();
	}

	public static boolean hasAppointments() {
		return getClient().getApplicationDescription().hasAppointments();
	}

	/**
	 * True unless the current account has a non-empty address or phone; for example, an empty
	 * address and a one-character phone give false. getAuthentication may log in over the network
	 * on the calling thread.
	 */
	public static boolean needsRegistrationDetails() {
		Account account = ZensaTroClient.getAuthentication();
		boolean empty = true;
		if (account != null) {
			ContactInfo contact = account.getContactInfo();

			if (contact != null) {
				String address = contact.getAddress();
				if (address == null) address = "";
				String phone = contact.getPhone();
				if (phone == null) phone = "";

				// Nulls were turned into "" above, so a missing field counts the same as an empty
				// one.
				if (address.length() >= 1 || phone.length() >= 1) empty = false;
			}
		}

		return empty;
	}

	public static boolean showAddress() {
		return getBusiness().showAddress();
	}

	public static Service[] getServices() {
		return getBusiness().getServices();
	}

	/**
	 * Starts a ClientTask and returns it while it runs; the consumer is called through the task.
	 */
	public static AsyncTask<String, Void, ZensaTroClient> requestClient(Context context, LaunchConsumer consumer) {
		ClientTask clientTask = new ClientTask(context, consumer);
		clientTask.execute();
		return clientTask;
	}

	/**
	 * Logs in lazily with the stored email and password when no account is cached. The call runs
	 * on the calling thread, and a failed login returns a blank Account without caching it, so the
	 * next call tries again.
	 */
	public static Account getAuthentication() {
		if (account == null) {
			account = getClient().authenticate(email, password);
		}
		return account;
	}

	/**
	 * Every task below follows one pattern: doInBackground calls a client method on a worker
	 * thread, and onPostExecute passes the result to the consumer on the main thread. Being inner
	 * classes, they must be created through getClient().new.
	 */
	private class AuthenticateTask extends AsyncTask<String, Void, Account> { 
		String username;
		String password;
		ResponseConsumer consumer;

		AuthenticateTask(ResponseConsumer consumer, String username, String password) {
			this.consumer = consumer;
			this.username = username;
			this.password = password;
		}

		protected Account doInBackground(String... arg0) {				
			return ZensaTroClient.this.authenticate(username, password);
		}

		protected void onPostExecute(Account response) {
			consumer.setResponse(response);
		}
	}

	/**
	 * Each request method builds its task on the singleton, starts it and returns it, so the
	 * caller can check or cancel it; the result arrives only through the consumer.
	 */
	public static AsyncTask<String, Void, Account> requestAuthenticate(ResponseConsumer consumer, String username, String password) {
		AuthenticateTask authenticateTask = getClient().new AuthenticateTask(consumer, username, password);		
		authenticateTask.execute();
		return authenticateTask;
	}

	/**
	 * Runs createAccount, which may fall back to a login, so the consumer can get either the
	 * sign-up response or an account.
	 */
	private class CreateAccountTask extends AsyncTask<String, Void, Response> {
		ResponseConsumer consumer;
		String username;
		String password;
		String confirmation;

		CreateAccountTask(ResponseConsumer consumer, String username, String password, String confirmation) {
			this.consumer = consumer;
			this.username = username;
			this.password = password;
			this.confirmation = confirmation;
		}

		protected Response doInBackground(String... arg0) {
			return ZensaTroClient.this.createAccount(username, password, confirmation);
		}

		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}			
	}

	public static AsyncTask<String, Void, Response> requestAccount(ResponseConsumer consumer, String username, String password, String confirmation) {
		CreateAccountTask createAccountTask = getClient().new CreateAccountTask(consumer, username, password, confirmation);
		createAccountTask.execute();
		return createAccountTask;
	}

	/**
	 * getMessages picks the customer or business list from the vendor flag at the time the task
	 * runs, not when it was requested.
	 */
	private class MessageTask extends AsyncTask<String, Void, Message[]> { 
		MessagesConsumer consumer;

		MessageTask(MessagesConsumer consumer) {
			this.consumer = consumer;
		}

		protected Message[] doInBackground(String... arg0) {
			return ZensaTroClient.this.getMessages();
		}

		protected void onPostExecute(Message[] messages) {
			consumer.setMessages(messages);
		}			
	}

	public static AsyncTask<String, Void, Message[]> requestMessages(MessagesConsumer consumer) {
		MessageTask messageTask = getClient().new MessageTask(consumer);
		messageTask.execute();
		return messageTask;
	}


	/**
	 * A recipient of -1, the default of the two-argument constructor, means the message goes to
	 * the business.
	 */
	private class SendMessageTask extends AsyncTask<String, Void, Response> {
		int recipient = -1;
		ResponseConsumer consumer;
		Message message;

		SendMessageTask(ResponseConsumer consumer, Message message) {
			this.consumer = consumer;
			this.message = message;
		}

		SendMessageTask(ResponseConsumer consumer, Message message, int recipient) {
			this.consumer = consumer;
			this.message = message;
			this.recipient = recipient;

		}

		/**
		 * A recipient of zero or more, or Account.EVERYONE, goes through sendMessageToCustomer,
		 * which returns null for non-vendors, so the consumer may receive null.
		 */
		protected Response doInBackground(String... arg0) {
			return (recipient > -1 || recipient == Account.EVERYONE) ? sendMessageToCustomer(message, recipient) : sendMessageToBusiness(message);	
		}

		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}			
	}

	public static AsyncTask<String, Void, Response> requestSendMessage(ResponseConsumer consumer, Message message) {
		SendMessageTask sendMessageTask = getClient().new SendMessageTask(consumer, message);
		sendMessageTask.execute();
		return sendMessageTask;
	}

	public static AsyncTask<String, Void, Response> requestSendMessage(ResponseConsumer consumer, Message message, int recipient) {
		SendMessageTask sendMessageTask = getClient().new SendMessageTask(consumer, message, recipient);
		sendMessageTask.execute();
		return sendMessageTask;
	}

	private class DeleteMessageTask extends AsyncTask<String, Void, Response> { 
		ResponseConsumer consumer;
		Message message;

		DeleteMessageTask(ResponseConsumer consumer, Message message) {
			this.consumer = consumer;
			this.message = message;
		}

		protected Response doInBackground(String... arg0) {
			return deleteMessage(message);	
		}

		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}			
	}

	public static AsyncTask<String, Void, Response> requestDeleteMessage(ResponseConsumer consumer, Message message) {
		DeleteMessageTask deleteMessageTask = getClient().new DeleteMessageTask(consumer, message);
		deleteMessageTask.execute();
		return deleteMessageTask;
	}

	/**
	 * Invoice, customer and appointment lists come back as empty arrays, or as null when get
	 * returns null on a non-200 status; consumers should handle both.
	 */
	private class BusinessInvoiceTask extends AsyncTask<String, Void, Invoice[]> { 
		InvoicesConsumer consumer;

		BusinessInvoiceTask(InvoicesConsumer consumer) {
			this.consumer = consumer;
		}

		protected Invoice[] doInBackground(String... arg0) {
			return getBusinessInvoices();
		}

		protected void onPostExecute(Invoice[] invoices) {
			consumer.setInvoices(invoices);
		}			
	}

	public static AsyncTask<String, Void, Invoice[]> requestBusinessInvoices(InvoicesConsumer consumer) {
		BusinessInvoiceTask businessInvoiceTask = getClient().new BusinessInvoiceTask(consumer);
		businessInvoiceTask.execute();
		return businessInvoiceTask;
	}

	private class CustomerInvoiceTask extends AsyncTask<String, Void, Invoice[]> { 
		InvoicesConsumer consumer;

		CustomerInvoiceTask(InvoicesConsumer consumer) {
			this.consumer = consumer;
		}

		protected Invoice[] doInBackground(String... arg0) {
			return getCustomerInvoices();
		}

		protected void onPostExecute(Invoice[] invoices) {
			consumer.setInvoices(invoices);
		}			
	}

	public static AsyncTask<String, Void, Invoice[]> requestCustomerInvoices(InvoicesConsumer consumer) {
		CustomerInvoiceTask customerInvoiceTask = getClient().new CustomerInvoiceTask(consumer);
		customerInvoiceTask.execute();
		return customerInvoiceTask;
	}

	/**
	 * The consumer gets post's Response, which on a 2xx carries the created Invoice.
	 */
	private class CreateInvoiceTask extends AsyncTask<String, Void, Response> { 
		ResponseConsumer consumer;
		Invoice invoice;

		CreateInvoiceTask(ResponseConsumer consumer, Invoice invoice) {
			this.consumer = consumer;
			this.invoice = invoice;
		}

		protected Response doInBackground(String... arg0) {
			return createInvoice(invoice);
		}

		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}			
	}

	public static AsyncTask<String, Void, Response> requestCreateInvoice(ResponseConsumer consumer, Invoice invoice) {
		CreateInvoiceTask createInvoiceTask = getClient().new CreateInvoiceTask(consumer, invoice);
		createInvoiceTask.execute();
		return createInvoiceTask;
	}

	private class BusinessCustomerTask extends AsyncTask<String, Void, Account[]> { 
		AccountsConsumer consumer;

		BusinessCustomerTask(AccountsConsumer consumer) {
			this.consumer = consumer;
		}

		protected Account[] doInBackground(String... arg0) {
			return getBusinessCustomers();
		}

		protected void onPostExecute(Account[] accounts) {
			consumer.setAccounts(accounts);
		}			
	}

	public static AsyncTask<String, Void, Account[]> requestBusinessCustomers(AccountsConsumer consumer) {
		BusinessCustomerTask businessCustomerTask = getClient().new BusinessCustomerTask(consumer);
		businessCustomerTask.execute();
		return businessCustomerTask;
	}

	/**
	 * One task serves both lists. The three-argument constructor sets monthly and chooses the
	 * business month view; otherwise the current customer's appointments are fetched.
	 */
	private class AppointmentTask extends AsyncTask<String, Void, Appointment[]> { 
		AppointmentsConsumer consumer;
		boolean monthly = false;
		int year;
		int month;

		AppointmentTask(AppointmentsConsumer consumer) {
			this.consumer = consumer;
		}

		AppointmentTask(AppointmentsConsumer consumer, int year, int month) {
			this.consumer = consumer;
			this.year = year;
			this.month = month;

			monthly = true;
		}

		protected Appointment[] doInBackground(String... arg0) {
			return monthly ? getBusinessAppointments(year, month) : getCustomerAppointments();
		}

		protected void onPostExecute(Appointment[] appointments) {
			consumer.setAppointments(appointments);
		}			
	}

	public static AsyncTask<String, Void, Appointment[]> requestAppointments(AppointmentsConsumer consumer) {
		AppointmentTask appointmentTask = getClient().new AppointmentTask(consumer);
		appointmentTask.execute();
		return appointmentTask;
	}

	public static AsyncTask<String, Void, Appointment[]> requestAppointments(AppointmentsConsumer consumer, int year, int month) {
		AppointmentTask appointmentTask = getClient().new AppointmentTask(consumer, year, month);
		appointmentTask.execute();
		return appointmentTask;
	}

	/**
	 * Delivers the times array to a ResponsesConsumer as Object[].
	 */
	private class AvailableTimeTask extends AsyncTask<String, Void, String[]> { 
		ResponsesConsumer consumer;
		int serviceId;
		String dateString;

		AvailableTimeTask(ResponsesConsumer consumer, int serviceId, String dateString) {
			this.consumer = consumer;
			this.serviceId = serviceId;
			this.dateString = dateString;
		}

		protected String[] doInBackground(String... arg0) {
			return getAvailableTimes(serviceId, dateString);
		}

		protected void onPostExecute(String[] times) {
			consumer.setResponses(times);
		}			
	}

	public static AsyncTask<String, Void, String[]> requestAvailableTimes(ResponsesConsumer consumer, int serviceId, String dateString) {
		AvailableTimeTask availableTimeTask = getClient().new AvailableTimeTask(consumer, serviceId, dateString);
		availableTimeTask.execute();
		return availableTimeTask;
	}

	/**
	 * hasDescription chooses between the two request forms: a single service id, or a list of
	 * services with free-text details.
	 */
	private class RequestAppointmentTask extends AsyncTask<String, Void, Response> {
		boolean hasDescription = false;
		ResponseConsumer consumer;
		int customerId;
		String type;
		String dateString;
		int serviceId;
		List<Service> services;
		String description;

		RequestAppointmentTask(ResponseConsumer consumer, int customerId, String type, String dateString, int serviceId) {
			this.consumer = consumer;
			this.customerId = customerId;
			this.type = type;
			this.dateString = dateString;
			this.serviceId = serviceId;
		}

		RequestAppointmentTask(ResponseConsumer consumer, int customerId, String type, String dateString, List<Service> services, String description) {
			this.consumer = consumer;
			this.customerId = customerId;
			this.type = type;
			this.dateString = dateString;
			this.services = services;
			this.description = description;

			hasDescription = true;
		}

		protected Response doInBackground(String... arg0) {
			return hasDescription ? requestAlternateAppointment(customerId, type, dateString, services, description) : requestAlternateAppointment(customerId, type, dateString, serviceId);
		}

		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}			
	}

	public static AsyncTask<String, Void, Response> requestAppointment(ResponseConsumer consumer, int customerId, String type, String dateString, int serviceId) {
		RequestAppointmentTask requestAppointmentTask = getClient().new RequestAppointmentTask(consumer, customerId, type, dateString, serviceId);
		requestAppointmentTask.execute();
		return requestAppointmentTask;
	}

	public static AsyncTask<String, Void, Response> requestAppointment(ResponseConsumer consumer, int customerId, String type, String dateString, List<Service> selectedServices, String description) {
		RequestAppointmentTask requestAppointmentTask = getClient().new RequestAppointmentTask(consumer, customerId, type, dateString, selectedServices, description);
		requestAppointmentTask.execute();
		return requestAppointmentTask;
	}

	/**
	 * Passes a Boolean, not a Response, to the ResponseConsumer, which is why that callback takes
	 * Object.
	 */
	private class BusinessUpdateTask extends AsyncTask<String, Void, Boolean> { 
		ResponseConsumer consumer;
		Business update;

		BusinessUpdateTask(ResponseConsumer consumer, Business update) {
			this.consumer = consumer;
			this.update = update;
		}

		protected Boolean doInBackground(String... arg0) {
			return updateBusiness(update);
		}

		protected void onPostExecute(Boolean success) {
			consumer.setResponse(success);
		}			
	}


	/**
	 * Compares the cached business with the edited copy; a non-empty list from getUpdate means
	 * there is something to send. The check is local and makes no network call.
	 */
	public static boolean needsUpdate(Business update) {
		Business business = getBusiness();
		List<BasicNameValuePair> values = business.getUpdate(update);
		return values.size() > 0;
	}

	public static AsyncTask<String, Void, Boolean> requestBusinessUpdate(ResponseConsumer consumer, Business update) {
		BusinessUpdateTask businessUpdateTask = getClient().new BusinessUpdateTask(consumer, update);
		businessUpdateTask.execute();
		return businessUpdateTask;
	}

	/**
	 * PUTs only the pairs getUpdate returns, and treats an empty list as success without a
	 * request.
	 */
	public Boolean updateBusiness(Business update) {
		Business business = getApplicationDescription().getBusiness();
		List<BasicNameValuePair> values = business.getUpdate(update);

		// nothing changed
		if (values.size() == 0) return true;

		int id = getApplicationDescription().getBusinessId();
		String endpoint = EDIT_BUSINESS.replace(ID, "" + id);

		Response response = put(endpoint, values, Response.class);
		boolean success = response.isValid();
		// The cached business is replaced only after the server accepts, so a failed save leaves
		// the old values in place.
		if (success) getApplicationDescription().setBusiness(update);

		return success;
	}

	/**
	 * Unlike the other update tasks, this one returns put's Response and leaves the cached
	 * description unchanged.
	 */
	private class HoursUpdateTask extends AsyncTask<Void, Void, Response> {
		ResponseConsumer consumer;
		Weekday update;

		HoursUpdateTask(ResponseConsumer consumer, Weekday update) {
			this.consumer = consumer;
			this.update = update;
		}

		protected Response doInBackground(Void... arg0) {
			return updateHours(update);				
		}

		protected void onPostExecute(Response response) {
			consumer.setResponse(response);
		}			
	}

	public static AsyncTask<Void, Void, Response> requestHoursUpdate(ResponseConsumer consumer, Weekday update) {
		HoursUpdateTask hoursUpdateTask = getClient().new HoursUpdateTask(consumer, update);
		hoursUpdateTask.execute();
		return hoursUpdateTask;
	}

	public Response updateHours(Weekday update) {
		List<BasicNameValuePair> values = update.getUpdate();
		int id = getApplicationDescription().getBusinessId();
		String endpoint = EDIT_HOURS.replace(ID, "" + id);

		Response updated = put(endpoint, values, Response.class);

		return updated;
	}


	/**
	 * Like BusinessUpdateTask, this reports a Boolean to the ResponseConsumer.
	 */
	private class ApplicationDescriptionUpdateTask extends AsyncTask<String, Void, Boolean> { 
		ResponseConsumer consumer;
		ApplicationDescription update;

		ApplicationDescriptionUpdateTask(ResponseConsumer consumer, ApplicationDescription update) {
			this.consumer = consumer;
			this.update = update;
		}

		protected Boolean doInBackground(String... arg0) {
			return updateApplication(update);
		}

		protected void onPostExecute(Boolean success) {
			consumer.setResponse(success);
		}			
	}

	public static AsyncTask<String, Void, Boolean> requestApplicationUpdate(ResponseConsumer consumer, ApplicationDescription update) {
		ApplicationDescriptionUpdateTask applicationDescriptionUpdateTask = getClient().new ApplicationDescriptionUpdateTask(consumer, update);
		applicationDescriptionUpdateTask.execute();
		return applicationDescriptionUpdateTask;
	}

	/**
	 * Diffs the cached description against the edited one, usually a copy from
	 * getApplicationForEditing, and sends only the differences. On success the whole edited object
	 * replaces the cache.
	 */
	public Boolean updateApplication(ApplicationDescription update) {
		List<BasicNameValuePair> values = getApplicationDescription().getUpdate(update);

		// nothing changed
		if (values.size() == 0) return true;

		int id = getApplicationDescription().getApplicationId();
		String endpoint = EDIT_APPLICATION.replace(ID, "" + id);

		Response response = put(endpoint, values, Response.class);
		boolean success = response.isValid();
		if (success) setApplicationDescription(update);

		return success;
	}

	/**
	 * Fetches the business's specials list on a worker thread for a SpecialsConsumer.
	 */
	private class BusinessSpecialsTask extends AsyncTask<String, Void, Special[]> { 
		SpecialsConsumer consumer;

		BusinessSpecialsTask(SpecialsConsumer consumer) {
			this.consumer = consumer;
		}

		protected Special[] doInBackground(String... arg0) {
			return ZensaTroClient.this.getBusinessSpecials();
		}

		protected void onPostExecute(Special[] specials) {
			consumer.setSpecials(specials);
		}			
	}

	public static AsyncTask<String, Void, Special[]> requestBusinessSpecials(SpecialsConsumer consumer) {
		AsyncTask<String, Void, Special[]> businessSpecialsTask = getClient().new BusinessSpecialsTask(consumer);
		businessSpecialsTask.execute();		
		return businessSpecialsTask;
	}

	private class CurrentSpecialTask extends AsyncTask<String, Void, Special> { 
		SpecialConsumer consumer;

		CurrentSpecialTask(SpecialConsumer consumer) {
			this.consumer = consumer;
		}

		protected Special doInBackground(String... arg0) {
			return ZensaTroClient.this.getCurrentSpecial();
		}

		protected void onPostExecute(Special special) {
			consumer.setSpecial(special);
		}			
	}

	public static AsyncTask<String, Void, Special> requestCurrentSpecial(SpecialConsumer consumer) {
		AsyncTask<String, Void, Special> currentSpecialTask = getClient().new CurrentSpecialTask(consumer);
		currentSpecialTask.execute();		
		return currentSpecialTask;
	}

	/**
	 * Used by requestBitmap and requestQRCode alike. It calls fetchQRCode, so every bitmap fetched
	 * this way, including the business image requested from init, is also stored in specialImage.
	 */
	private class FetchBitmapTask extends AsyncTask<String, Void, Bitmap> { 
		BitmapConsumer consumer;
		String url;

		FetchBitmapTask(BitmapConsumer consumer, String url) {
			this.consumer = consumer;
			this.url = url;
		}

		protected Bitmap doInBackground(String... arg0) {
			return ZensaTroClient.this.fetchQRCode(url);
		}

		protected void onPostExecute(Bitmap bitmap) {
			consumer.setBitmap(bitmap);
		}			
	}

	/**
	 * Builds the QR code URL on the calling thread, then fetches the image in the background.
	 */
	public static AsyncTask<String, Void, Bitmap> requestQRCode(BitmapConsumer consumer, Special special) {
		String url = getQRCode(special);
		return requestBitmap(consumer, url);
	}

	public static AsyncTask<String, Void, Bitmap> requestBitmap(BitmapConsumer consumer, String url) {
		AsyncTask<String, Void, Bitmap> fetchBitmapTask = getClient().new FetchBitmapTask(consumer, url);
		fetchBitmapTask.execute();		
		return fetchBitmapTask;
	}

	/**
	 * Unlike FetchBitmapTask, this goes through the synchronized fetchImage, so image downloads
	 * wait behind any API request in progress.
	 */
	private class FetchImageTask extends AsyncTask<String, Void, Bitmap> { 
		BitmapConsumer consumer;
		String url;

		FetchImageTask(BitmapConsumer consumer, String url) {
			this.consumer = consumer;
			this.url = url;
		}

		protected Bitmap doInBackground(String... arg0) {
			return ZensaTroClient.this.fetchImage(url);
		}

		protected void onPostExecute(Bitmap bitmap) {
			consumer.setBitmap(bitmap);
		}			
	}

	/**
	 * returns the full URL mapping to the relative path received as the input parameter
	 * @param relativePath
	 * @return	full URL to the resource
	 */
	public static String getResourceUrl(String relativePath) {
		// Joins a relative asset path to ASSET_SERVER; the path is used as given, so it must not
		// start with a slash.
		return ASSET_SERVER + relativePath;
	}
	
	public static AsyncTask<String, Void, Bitmap> requestImage(BitmapConsumer consumer, String url) {
		AsyncTask<String, Void, Bitmap> fetchImageTask = getClient().new FetchImageTask(consumer, url);
		fetchImageTask.execute();		
		return fetchImageTask;
	}

	/**
	 * Decodes the image straight from the connection stream. Any exception or an OutOfMemoryError
	 * yields null, which is then passed to the consumer.
	 */
	synchronized private Bitmap fetchImage(String url) {
		Bitmap fetchedImage = null;
		try {
			URL imageUrl = new URL(url);
			InputStream in = imageUrl.openConnection().getInputStream();
			try {
				fetchedImage = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			fetchedImage = null;
		}
		return fetchedImage;
	}

	/**
	 * The checkout tasks hand the consumer whatever get returns for the checkout endpoints, which
	 * may be null.
	 */
	private class StartExpressCheckoutTask extends AsyncTask<String, Void, Response> { 
		ResponseConsumer consumer;
		Invoice invoice;

		StartExpressCheckoutTask(ResponseConsumer consumer, Invoice invoice) {
			this.consumer = consumer;
			this.invoice = invoice;
		}

		protected Response doInBackground(String... arg0) {
			return startExpressCheckout(invoice);
		}

		protected void onPostExecute(Response object) {
			consumer.setResponse(object);
		}			
	}

	public static AsyncTask<String, Void, Response> requestStartExpressCheckoutTask(ResponseConsumer consumer, Invoice invoice) {
		AsyncTask<String, Void, Response> task = getClient().new StartExpressCheckoutTask(consumer, invoice);
		task.execute();		
		return task;
	}

	private class FinishExpressCheckoutTask extends AsyncTask<String, Void, Response> { 
		ResponseConsumer consumer;
		Invoice invoice;

		FinishExpressCheckoutTask(ResponseConsumer consumer, Invoice invoice) {
			this.consumer = consumer;
			this.invoice = invoice;
		}

		protected Response doInBackground(String... arg0) {
			return finishExpressCheckout(invoice);
		}

		protected void onPostExecute(Response object) {
			consumer.setResponse(object);
		}			
	}

	public static AsyncTask<String, Void, Response> requestFinishExpressCheckoutTask(ResponseConsumer consumer, Invoice invoice) {
		AsyncTask<String, Void, Response> task = getClient().new FinishExpressCheckoutTask(consumer, invoice);
		task.execute();		
		return task;
	}

	/**
	 * Fetches JSON and parses it into returnType. A non-200 status returns null at once and skips
	 * the fallback at the end. Exceptions, an empty entity or a null parse instead return a new
	 * instance of returnType, or a plain Response when that cannot be made.
	 */
	synchronized private Object get(String path, Class<?> returnType) {

		disableStrictMode();
		Object object = null;			
		InputStream in = null;

		// Asks for gzip; the Content-Encoding check below decides whether to unwrap, since the
		// server may still answer uncompressed.
		HttpGet method = new HttpGet(path);
		method.addHeader("Accept-Encoding", "gzip");
		method.addHeader("Accept", "application/json");

		try {
			HttpResponse response = httpClient.execute(method);
			final int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				Log.w(TAG, "Error " + status + " while retrieving response from " + method.getURI());
				// releases the connection, which the client's single connection manager needs for the next call
				method.abort();
				return object;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					in = entity.getContent();
					final Header encoding = response.getFirstHeader("Content-Encoding");
					if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(in);
					}

					BufferedInputStream bin = new BufferedInputStream(in);

					// The body is read as UTF-8 whatever charset the response declares.
					JsonReader reader = new JsonReader(new InputStreamReader(bin, "UTF-8"));
					object = gson.fromJson(reader, returnType);

				} finally {
					if (in != null) in.close();
					// Consuming the entity frees the connection for the next request on the shared
					// client.
					entity.consumeContent();
				}				
			}
		} catch (IOException e) {
			method.abort();
			Log.w(TAG, "I/O error while retrieving data from " + method.getURI(), e);
		} catch (IllegalStateException e) {
			method.abort();
			Log.w(TAG, "Incorrect URL: " + method.getURI());
		} catch (Exception e) {
			method.abort();
			Log.w(TAG, "Error while retrieving data from " + method.getURI(), e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				Log.w(TAG, "exception closing inputstream : " + e);
			}
		}

		if (object == null) {
			try {
				// Array types such as Appointment[] have no constructor, so they land in the
				// Response fallback. Callers then hit a ClassCastException when they cast, catch
				// it and keep their empty array.
				object = returnType.newInstance();
			} catch (Exception e) {
				object = new Response();
			}
		}

		return object;			
	}

	/**
	 * Sends a form-encoded POST. A 2xx body is parsed into objectClass and cast to Response, so
	 * objectClass must be Response or a subclass; any other status keeps the body text as the
	 * error. Network failures return a blank Response.
	 */
	synchronized private Response post(String path, List<BasicNameValuePair> values, Class<?> objectClass) {
		disableStrictMode();

		final HttpPost method = new HttpPost(path);
		// Credentials are registered for SERVER on port 443 only, and the client offers them when
		// that host asks for authentication.
		if (authenticated) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(email, password);
			AuthScope scope =  new AuthScope(SERVER, 443);  
			CredentialsProvider cp = ((AbstractHttpClient) httpClient).getCredentialsProvider();  
			cp.setCredentials(scope, credentials);			
		}
		method.addHeader("Accept", "application/json");
		Response response = null;
		try {
			method.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));

			HttpResponse mResponse = httpClient.execute(method);
			int code = mResponse.getStatusLine().getStatusCode();
			final HttpEntity entity = mResponse.getEntity();
			if (entity != null) {
				InputStream in = null;
				Header header;

				try {
					in = entity.getContent();

					if ((header = mResponse.getFirstHeader("Content-Encoding")) != null && header.getValue().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(in);
					}

					// Only the logging covers 299 as well; the branch below parses statuses 200 to
					// 298.
					if (code < 200 || code > 299) {
						Log.w(TAG, "" + mResponse.getStatusLine() + " returned for " + path);
					}

					if (code >= 200 && code < 299) {
						JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

						// A null parse, from an empty body, still yields a Response so the status
						// code can be recorded.
						response = (Response)gson.fromJson(reader, objectClass);	
						if (response == null) response = new Response();
						response.statusCode = code;
					} else {
						// Reads the whole error body in 1024-char chunks until read returns -1, so
						// error text of any length is kept.
						char[] buffer = new char[1024];
						int count = 0;
						StringBuilder builder = new StringBuilder();
						InputStreamReader reader = new InputStreamReader(in, "UTF-8");
						do {
							count = reader.read(buffer, 0, buffer.length); 
							if (count > 0) builder.append(buffer, 0, count);
						} while (count >= 0);

						response = new Response();
						response.statusCode = code;
						response.error = builder.toString();
					}

				} finally {
					entity.consumeContent();
				}

				if (in != null) in.close();
			}

		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}

		if (response == null) {
			response = new Response();
		}

		return response;
	}

	/**
	 * Same flow and return rules as post, except that the caller's multipart entity is sent
	 * unchanged; sendMessage uses it for attachments.
	 */
	synchronized private Response upload(String path, MultipartEntity entity, Class<?> objectClass) {
		disableStrictMode();

		final HttpPost method = new HttpPost(path);
		if (authenticated) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(email, password);
			AuthScope scope =  new AuthScope(SERVER, 443);  
			CredentialsProvider cp = ((AbstractHttpClient) httpClient).getCredentialsProvider();  
			cp.setCredentials(scope, credentials);
		}
		method.addHeader("Accept", "application/json");
		Response response = null;
		try {
			method.setEntity(entity);
			HttpResponse mResponse = httpClient.execute(method);
			int code = mResponse.getStatusLine().getStatusCode();
			final HttpEntity responseEntity = mResponse.getEntity();
			if (responseEntity != null) {
				InputStream in = null;
				Header header;

				try {
					in = responseEntity.getContent();

					if ((header = mResponse.getFirstHeader("Content-Encoding")) != null && header.getValue().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(in);
					}

					if (code < 200 || code > 299) {
						Log.w(TAG, "" + mResponse.getStatusLine() + " returned for " + path);
					}

					if (code >= 200 && code < 299) {
						JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

						response = (Response)gson.fromJson(reader, objectClass);	
						if (response == null) response = new Response();
						response.statusCode = code;
					} else {
						char[] buffer = new char[1024];
						int count = 0;
						StringBuilder builder = new StringBuilder();
						InputStreamReader reader = new InputStreamReader(in, "UTF-8");
						do {
							count = reader.read(buffer, 0, buffer.length); 
							if (count > 0) builder.append(buffer, 0, count);
						} while (count >= 0);

						response = new Response();
						response.statusCode = code;
						response.error = builder.toString();
					}

				} finally {
					responseEntity.consumeContent();
				}

				if (in != null) in.close();
			}

		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}

		if (response == null) {
			response = new Response();
		}

		return response;
	}

	/**
	 * Same flow as post but with PUT. A 204 reply is pre-set as the result, since such replies
	 * normally have no body to parse.
	 */
	synchronized private Response put(String path, List<BasicNameValuePair> values, Class<?> objectClass) {
		disableStrictMode();

		final HttpPut method = new HttpPut(path);
		if (authenticated) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(email, password);
			AuthScope scope =  new AuthScope(SERVER, 443);  
			CredentialsProvider cp = ((AbstractHttpClient) httpClient).getCredentialsProvider();  
			cp.setCredentials(scope, credentials);			
		}
		method.addHeader("Accept", "application/json");

		Response response = null;
		try {				
			method.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));

			HttpResponse mResponse = httpClient.execute(method);
			int code = mResponse.getStatusLine().getStatusCode();

			// If a body does arrive with the 204, the 2xx branch below replaces this preset.
			if (code == HttpStatus.SC_NO_CONTENT) {
				response = new Response(HttpStatus.SC_NO_CONTENT);
			}

			final HttpEntity entity = mResponse.getEntity();
			if (entity != null) {
				InputStream in = null;
				Header header;

				try {
					in = entity.getContent();

					if ((header = mResponse.getFirstHeader("Content-Encoding")) != null && header.getValue().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(in);
					}

					if (code < 200 || code > 299) {
						Log.w(TAG, "" + mResponse.getStatusLine() + " returned for " + path);
					}

					if (code >= 200 && code < 299) {
						JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

						response = (Response)gson.fromJson(reader, objectClass);
						if (response == null) response = new Response();
						response.statusCode = code;
					} else {
						char[] buffer = new char[1024];
						int count = 0;
						StringBuilder builder = new StringBuilder();
						InputStreamReader reader = new InputStreamReader(in, "UTF-8");
						do {
							count = reader.read(buffer, 0, buffer.length); 
							if (count > 0) builder.append(buffer, 0, count);
						} while (count >= 0);

						response = new Response();
						response.statusCode = code;
						response.error = builder.toString();
					}

				} finally {
					entity.consumeContent();
				}

				if (in != null) in.close();
			}

		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}

		if (response == null) {
			response = new Response();
		}  

		return response;
	}


	/**
	 * Sends a DELETE and keeps only the status code; the body is discarded unread, so callers
	 * judge success by the Response's validity.
	 */
	synchronized private Response delete(String path, Class<?> objectClass) {
		final HttpDelete method = new HttpDelete(path);
		if (authenticated) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(email, password);
			AuthScope scope =  new AuthScope(SERVER, 443);  
			CredentialsProvider cp = ((AbstractHttpClient) httpClient).getCredentialsProvider();  
			cp.setCredentials(scope, credentials);			
		}
		method.addHeader("Accept", "application/json");

		Response response = null;
		try {				
			HttpResponse mResponse = httpClient.execute(method);
			int code = mResponse.getStatusLine().getStatusCode();

			// The Response exists before the body is touched, so an I/O error while releasing the
			// body still returns the status code.
			response = new Response();
			response.statusCode = code;

			final HttpEntity entity = mResponse.getEntity();
			if (entity != null) {
				InputStream in = entity.getContent();					
				entity.consumeContent();
				if (in != null) in.close();				
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}

		if (response == null) {
			response = new Response();
		}
		return response;
	}

	private synchronized void setApplicationDescription(ApplicationDescription update) {
		_applicationDescription = update;		
	}

	/**
	 * Returns the cached description, loading it on first use. It runs synchronously, so the first
	 * call pays for a network request.
	 */
	private synchronized ApplicationDescription getApplicationDescription() {
		ApplicationDescription applicationDescription;

		if (_applicationDescription != null) applicationDescription = _applicationDescription;
		else {			
			// The application id comes from the app's integer resource, not from the server.
			String endpoint = ENDPOINT + "applications/" + ID + ".json";
			int id = Application.getStaticResources().getInteger(R.integer.application_id);

			endpoint = endpoint.replace(ID, "" + id);
			// get returns null on a non-200 status, or a blank instance on other failures; either
			// way the isValid check below moves to the bundled copy.
			applicationDescription = null;

			try {
				applicationDescription = (ApplicationDescription)get(endpoint, ApplicationDescription.class);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// fall back to the description bundled with the app
			if (applicationDescription == null || applicationDescription.isValid() == false) {
				InputStream is;
				try {
					is = Application.getStaticResources().getAssets().open("json/application.json");
					Reader reader = new InputStreamReader(is);
					applicationDescription = gson.fromJson(reader, ApplicationDescription.class);
					is.close();			
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.w(TAG, "Using cached application description.");
			} 

			// Cached even if the bundled copy also fails to load, so a null is kept and later
			// calls do not retry the network.
			_applicationDescription = applicationDescription;			
		}

		return applicationDescription;
	}

	/**
	 * Fills CUSTOMER before ID; replace only touches the token named, so the order does not change
	 * the result.
	 */
	private Appointment[] getCustomerAppointments() {
		int customerId = getUserId();
		String endpoint =  CUSTOMER_APPOINTMENTS.replace(CUSTOMER, "" + customerId);
		int id = getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + id);

		Appointment[] appointments = new Appointment[0];

		// The empty array is kept only when the cast fails; a null from get replaces it.
		try {
			appointments = (Appointment[])get(endpoint, Appointment[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return appointments;
	}

	/**
	 * The year and month are passed through as numbers; their range and whether months start at 0
	 * or 1 are up to the caller and the server.
	 */
	private Appointment[] getBusinessAppointments(int year, int month) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint =  BUSINESS_APPOINTMENTS_MONTH.replace(ID, "" + id);
		endpoint = endpoint.replace(MONTH, "" + month);
		endpoint = endpoint.replace(YEAR, "" + year);

		Appointment[] appointments = new Appointment[0];

		try {
			appointments = (Appointment[])get(endpoint, Appointment[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return appointments;
	}

	/**
	 * Only the business's own customer list is requested; the result is whatever get parses or
	 * null.
	 */
	private Account[] getBusinessCustomers() {
		int id = getApplicationDescription().getBusinessId();
		String endpoint =  BUSINESS_CUSTOMERS.replace(ID, "" + id);

		Account[] customers = new Account[0];

		try {
			customers = (Account[])get(endpoint, Account[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return customers;
	}

	/**
	 * Uses the user_id field directly, so this reflects the last login or isAuthenticated call.
	 */
	private Invoice[] getCustomerInvoices() {
		int customerId = user_id;
		String endpoint = CUSTOMER_INVOICES.replace(CUSTOMER, "" + customerId);
		int id = getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + id);

		Invoice[] invoices = new Invoice[0];

		try {
			invoices = (Invoice[])get(endpoint, Invoice[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return invoices;
	}

	private Invoice[] getBusinessInvoices() {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_INVOICES.replace(ID, "" + id);

		Invoice[] invoices = new Invoice[0];

		try {
			invoices = (Invoice[])get(endpoint, Invoice[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return invoices;
	}

	/**
	 * Fetches the business's specials with the same empty-array and cast-fallback handling as the
	 * other list fetches.
	 */
	private Special[] getBusinessSpecials() {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_SPECIALS.replace(ID, "" + id);

		Special[] specials = new Special[0];

		try {
			specials = (Special[])get(endpoint, Special[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return specials;
	}

	/**
	 * Vendors see all messages of the business; customers see only their conversation with it.
	 */
	public Message[] getMessages() {
		return isClient() ? getCustomerMessages() : getBusinessMessages();
	}

	public Message[] getCustomerMessages() {
		int customerId = getUserId();
		String endpoint = CUSTOMER_MESSAGES.replace(CUSTOMER, "" + customerId);
		int id = getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + id);

		Message[] messages = new Message[0];

		try {
			messages = (Message[])get(endpoint, Message[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return messages;
	}

	public Message[] getBusinessMessages() {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_MESSAGES.replace(ID, "" + id);

		Message[] messages = new Message[0];

		try {
			messages = (Message[])get(endpoint, Message[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return messages;
	}

	private Response sendMessageToCustomer(Message message, int customerId) {
		// only a vendor may write to customers
		if (isClient()) return null;

		int id = getApplicationDescription().getBusinessId();
		// For a vendor the business is the sender and the customer the recipient, matching
		// sendMessage's from/to order.
		return sendMessage(message, id, customerId);
	}

	/**
	 * The customer is the sender and the business the recipient.
	 */
	private Response sendMessageToBusiness(Message message) {
		int customerId = user_id;
		int id = getApplicationDescription().getBusinessId();
		return sendMessage(message, customerId, id);
	}

	/**
	 * Builds a multipart form and uploads it to SEND_MESSAGE. The vendor flag decides whether from
	 * and to are read as business and customer or the other way round. The result is null only if
	 * building a text part fails.
	 */
	public Response sendMessage(Message message, int from, int to) {
		Response response = null;
		try {
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("message[subject]", new StringBody(message.getSubject()));
			entity.addPart("message[body]", new StringBody(message.getBody()));

			if (vendor) {
				entity.addPart("message[from_business_id]", new StringBody(from + ""));
				// Account.EVERYONE addresses every customer
				if (to == Account.EVERYONE) entity.addPart("message[to_all_customers]", new StringBody("true"));
				else entity.addPart("message[to_customer_id]", new StringBody(to + ""));
			} else {
				entity.addPart("message[from_customer_id]", new StringBody(from + ""));
				entity.addPart("message[to_business_id]", new StringBody(to + ""));
			}

			// Coordinates are sent as decimal strings produced by string concatenation.
			if (message.hasLocation()) {
				Location location = message.getLocation();
				entity.addPart("message[latitude]", new StringBody("" + location.getLatitude()));
				entity.addPart("message[longitude]", new StringBody("" + location.getLongitude()));
			}

			if (message.hasPhoto()) {
				File file = new File(message.getPhoto());
				entity.addPart("message[photo]", new FileBody(file, "image/jpg"));
			}

			// The loop stops at the first null or empty path, so entries after it are not sent.
			if (message.hasPhotos()) {
				for (String path : message.getPhotos()) {
					if (path == null || path.length() < 1) break;
					File file = new File(path);
					entity.addPart("photo_attachments[]", new FileBody(file, "image/jpg"));
				}
			}

			if (message.hasVideos()) {
				for (Video video : message.getVideos()) {
					String path = video.getVideoPath();
					if (path == null || path.length() < 1) break;
					File file = new File(path);
					// The MIME type is guessed from the file name; video/mp4 is used when no guess
					// is made.
					String mimeType = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
					if (mimeType == null) mimeType = "video/mp4";
					entity.addPart("video_attachments[]", new FileBody(file, mimeType));
				}
			}

			if (message.hasAudio()) {
				File file = new File(message.getAudio());
				entity.addPart("message[audio_message]", new FileBody(file, "audio/mp4a-latm"));
			}

			// The success body is parsed as a Message, which post's cast requires to be a Response
			// subclass.
			response = upload(SEND_MESSAGE, entity, Message.class);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Marks one message as read by PUTting read=true.
	 */
	public Response updateMessage(int id) {
		String endpoint = UPDATE_MESSAGES.replace(ID, "" + id);

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(1);
		values.add(new BasicNameValuePair("read", "true"));
		Response updated = put(endpoint, values, Response.class);

		return updated;
	}

	/**
	 * The message's id fills DELETE_MESSAGE's ID token; only the status reaches the caller.
	 */
	private Response deleteMessage(Message message) {
		int messageId = message.getId();
		String endpoint = DELETE_MESSAGE.replace(ID, "" + messageId);
		Response response  =delete(endpoint, Response.class);
		return response;
	}

	/**
	 * Joining a null description or email to "" sends the text "null".
	 */
	private Response createInvoice(Invoice invoice) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = BUSINESS_INVOICES.replace(ID, "" + id);

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(6);
		values.add(new BasicNameValuePair("invoice[description]", "" + invoice.getDescription()));
		Account customer = invoice.getCustomer();
		// customer_id is sent only when an Account is attached; customer_email is always sent.
		if (customer != null) values.add(new BasicNameValuePair("invoice[customer_id]", "" + invoice.getCustomer().getUser().getId()));
		values.add(new BasicNameValuePair("invoice[customer_email]", "" + invoice.getCustomerEmail()));
		values.add(new BasicNameValuePair("invoice[date_of_service]", invoice.getDateOfService()));
		values.add(new BasicNameValuePair("invoice[business_id]", "" + id));
		values.add(new BasicNameValuePair("invoice[amount]", "" + invoice.getAmount()));

		Response created = post(endpoint, values, Invoice.class);

		return created;
	}

	/**
	 * Books for the current user by passing getUserId to the four-argument form.
	 */
	@Deprecated
	public Response createAppointment(String time, Appointment.Reminder reminder, int serviceId) {
		return createAppointment(time, reminder, serviceId, getUserId());
	}

	@Deprecated
	public Response createAppointment(String time, Appointment.Reminder reminder, int serviceId, int userId) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = CREATE_APPOINTMENT.replace(ID, "" + id);

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(4);
		values.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));
		values.add(new BasicNameValuePair("appointment[customer_id]", "" + userId));
		values.add(new BasicNameValuePair("appointment[date]", time));

		// A reminder is added only for a non-null value other than None, dated by
		// Appointment.getReminderDateString from the appointment time.
		if (reminder != null && reminder != Appointment.Reminder.None) {			
			String remindString = Appointment.getReminderDateString(reminder, time);
			values.add(new BasicNameValuePair("customer_reminder[date]", remindString));
		}

		Response created = post(endpoint, values, Appointment.class);

		return created;
	}

	@Deprecated
	public Response editAppointment(int appointmentId, String time, int serviceId) {
		return editAppointment(appointmentId, time, serviceId, getUserId());
	}

	/**
	 * PUTs the same three fields createAppointment posts, to the appointment's own URL.
	 */
	@Deprecated
	public Response editAppointment(int appointmentId, String time, int serviceId, int userId) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = EDIT_APPOINTMENT.replace(APPOINTMENT, "" + appointmentId);
		endpoint = endpoint.replace(ID, "" + id);

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(3);
		values.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));
		values.add(new BasicNameValuePair("appointment[customer_id]", "" + userId));
		values.add(new BasicNameValuePair("appointment[date]", time));

		Response edited = put(endpoint, values, Appointment.class);

		return edited;
	}

	@Deprecated
	public boolean deleteAppointment(Appointment appointment) {
		int id = getApplicationDescription().getBusinessId();
		int appointmentId = appointment.getId();
		String endpoint = DELETE_APPOINTMENT.replace(APPOINTMENT, "" + appointmentId);
		endpoint = endpoint.replace(ID, "" + id);
		Response response = delete(endpoint, Response.class);

		// True only when the DELETE's Response is valid; the body was discarded.
		return response.isValid();
	}

	/**
	 * PUTs all seven contact fields, including null ones, to the customer record named by user_id.
	 */
	public Response editContactInfo(ContactInfo contact) {
		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(7);
		values.add(new BasicNameValuePair("customer[first_name]", contact.getFirstName()));
		values.add(new BasicNameValuePair("customer[last_name]", contact.getLastName()));
		values.add(new BasicNameValuePair("customer[address]", contact.getAddress()));
		values.add(new BasicNameValuePair("customer[city]", contact.getCity()));
		values.add(new BasicNameValuePair("customer[state]", contact.getState()));
		values.add(new BasicNameValuePair("customer[zip]", contact.getZip()));
		values.add(new BasicNameValuePair("customer[phone]", contact.getPhone()));

		String endpoint = EDIT_CONTACT.replace(ID, "" + user_id);

		Response edited = put(endpoint, values, Account.class);

		// An error reply is a plain Response, so the cast fails, the exception is printed and the
		// cached account stays as it was.
		try {
			account = (Account)edited;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return edited;
	}

	/**
	 * Signs up with email, password and confirmation. If that fails, it tries a login with the
	 * same details, so a user who already has an account is still let in.
	 */
	public Response createAccount(String username, String password, String confirmation) {
		int id = getApplicationDescription().getBusinessId();

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(4);
		values.add(new BasicNameValuePair("business_id", "" + id));
		values.add(new BasicNameValuePair("customer[email]", username));
		values.add(new BasicNameValuePair("customer[password]", password));
		values.add(new BasicNameValuePair("customer[password_confirmation]", confirmation));

		Response response = post(CREATE_ACCOUNT, values, Account.class);

		// Success needs both a valid response and, below, a valid Account.
		boolean success = response != null && response.isValid();

		SharedPreferences.Editor editor = Application.getSharedPreferences().edit();
		try {
			this.account = (Account)response;
		} catch (Exception e) {
			// an error answer is a plain Response: go on to the login below with a blank account
			Log.e(TAG, e.toString());
			this.account = new Account();
		}

		// Only preferences get authenticated=true here; the authenticated field itself is
		// refreshed from them by the next isAuthenticated call.
		if (success && account.isValid()) {
			ZensaTroClient.email = username;
			ZensaTroClient.password = password;
			user_id = account.getUser().getId();
			vendor = account.isVendor();
			editor.putString(ZensaTroClient.USERNAME, username);
			editor.putString(ZensaTroClient.PASSWORD, password);
			editor.putInt(USER_ID, user_id);
			editor.putBoolean(ZensaTroClient.AUTHENTICATED, true);
			editor.putBoolean(VENDOR, vendor);
			editor.commit();
		} else {
			// in case they already have an account
			account = authenticate(username, password);

			// A successful fallback login replaces the sign-up response with the account, so the
			// caller sees success.
			if (account.isValid()) {
				response = account;
			} else {
				// no longer logged in
				ZensaTroClient.email = null;
				ZensaTroClient.password = null;
				authenticated = false;
				vendor = false;
				editor.putBoolean(ZensaTroClient.AUTHENTICATED, false);
				editor.commit();
				// the sign-up's own error, e.g. that the email is taken, is the one to show
				errorMessage = account.error = response.getError();
				response = account;
			}
		}

		return response;
	}

	/**
	 * The date is optional, and the service id is sent only when above zero.
	 */
	private Response requestAlternateAppointment(int customerId, String type, String date, int serviceId) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = REQUEST_APPOINTMENT.replace(ID, "" + id);

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(4);
		values.add(new BasicNameValuePair("appointment_request[customer_id]", "" + customerId));
		values.add(new BasicNameValuePair("appointment_request[type]", type));

		if (date != null) values.add(new BasicNameValuePair("appointment_request[date]", date));
		if (serviceId > 0) values.add(new BasicNameValuePair("appointment[service_id]", "" + serviceId));

		Response response = post(endpoint, values, Response.class);

		return response;
	}

	private Response requestAlternateAppointment(int customerId, String type, String date, List<Service> services, String details) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = REQUEST_APPOINTMENT.replace(ID, "" + id);

		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(4);
		values.add(new BasicNameValuePair("appointment_request[customer_id]", "" + customerId));
		values.add(new BasicNameValuePair("appointment_request[type]", type));

		// The date is sent only for the "specific" type; other types leave the date to the
		// business.
		if (date != null && type.equals("specific")) values.add(new BasicNameValuePair("appointment_request[date]", date));
		if (details != null && details.length() > 0) values.add(new BasicNameValuePair("appointment_request[service_details]", details));

		// Service ids are joined with commas and no spaces, e.g. services 4, 9 and 12 give
		// "4,9,12".
		if (services != null && services.size() > 0) {
			StringBuffer buffer = new StringBuffer();
			Iterator<Service> i = services.iterator();
			while (i.hasNext()) {
				Service service = i.next();
				buffer.append(service.getId());
				if (i.hasNext()) buffer.append(",");
			}
			String list = buffer.toString();
			values.add(new BasicNameValuePair("appointment_request[services]", list));
		}

		Response response = post(endpoint, values, Response.class);

		return response;
	}


	/**
	 * Returns the time strings the server lists for one service on one day.
	 */
	private String[] getAvailableTimes(int serviceId, String dateString) {
		String endpoint = AVAILABLE_TIMES.replace(SERVICE, "" + serviceId);
		int id = getApplicationDescription().getBusinessId();		
		endpoint = endpoint.replace(ID, "" + id);
		// The date string is inserted without encoding, so it must not contain characters that
		// need escaping in a query.
		endpoint = endpoint.replace(DATE_STRING, dateString);

		String[] times = new String[0];

		try {
			times = (String[])get(endpoint, String[].class);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return times;
	}

	/**
	 * May trigger the first synchronous load of the description via getClient.
	 */
	public static ApplicationDescription getApplication() {
		return getClient().getApplicationDescription();
	}

	/**
	 * Editing screens work on a copy, so the cache changes only when updateApplication succeeds.
	 */
	public static ApplicationDescription getApplicationForEditing() {
		return getApplication().copy();
	}

	public static Business getBusiness() {
		return getApplication().getBusiness();
	}

	@Deprecated
	public static String getWelcomeString() {
		return getApplication().getWelcomeString();
	}

	public static String getAboutString() {
		return getApplication().getAboutString();
	}

	public static String getContactString() {
		return getApplication().getContactString();
	}

	/**
	 * A GET with no body; the returned Checkout is null when the status is not 200.
	 */
	private Response startExpressCheckout(Invoice invoice) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = PAYPAL_START.replace(ID, "" + id);
		endpoint = endpoint.replace(INVOICE, invoice.getId());

		// Checkout must be a Response subclass for this method's return type; get's fallback on
		// failure is a blank Checkout.
		Checkout checkout = (Checkout)get(endpoint, Checkout.class);

		return checkout;
	}

	/**
	 * Completes the checkout and returns the updated Invoice, null on a non-200 status.
	 */
	private Response finishExpressCheckout(Invoice invoice) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = PAYPAL_COMPLETE.replace(ID, "" + id);
		endpoint = endpoint.replace(INVOICE, invoice.getId());

		Invoice completed = (Invoice)get(endpoint, Invoice.class);

		return completed;
	}

	/**
	 * Stores the result in specialImage as a side effect, whatever the URL pointed to.
	 */
	private Bitmap fetchQRCode(String url) {	
		specialImage = ImageDownloader.getBitmapFromURL(url);
		return specialImage;
	}

	/**
	 * Builds the QR code URL for the current user on the calling thread, without fetching it.
	 */
	@Deprecated
	public static String getQRCode(Special special) {
		int id = special.getId();
		String endpoint = QR_CODE.replace(SPECIAL, "" + id);
		int userId = user_id;
		endpoint = endpoint.replace(CUSTOMER, "" + userId);
		id = getClient().getApplicationDescription().getBusinessId();
		endpoint = endpoint.replace(ID, "" + id);

		return endpoint;
	}

	/**
	 * Returns null on a non-200 status, or a blank Special on other failures.
	 */
	private Special getCurrentSpecial() {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = CURRENT_SPECIAL.replace(ID, "" + id);

		Special special = (Special)get(endpoint, Special.class);

		return special;
	}

	/**
	 * The argument is used as the full request URL, not as a code to be put into a template.
	 */
	@Deprecated
	public Coupon validateCoupon(String coupon) {
		Coupon retval = (Coupon)get(coupon, Coupon.class);

		return retval;
	}

	/**
	 * Uses the {special-id} token of INDIVIDUAL_SPECIAL.
	 */
	@Deprecated
	public Special getSpecial(int specialId) {
		int id = getApplicationDescription().getBusinessId();
		String endpoint = INDIVIDUAL_SPECIAL;
		endpoint = endpoint.replace(ID, Integer.toString(id));
		endpoint = endpoint.replace("{special-id}", Integer.toString(specialId));

		Special retval = (Special)get(endpoint, Special.class);

		return retval;
	}

	/**
	 * Parses FORGOT_PASSWORD for the caller to open.
	 */
	public static Uri getForgotPasswordUri() {
		return Uri.parse(FORGOT_PASSWORD);
	}

	/**
	 * Set only by init, and only when no one was logged in and the path is not "missing";
	 * otherwise null.
	 */
	public static Bitmap getSplashImage() {
		if (splashImage == null) {
		}

		return splashImage;
	}

	public static Bitmap getNavigationImage() {
		if (navigationImage == null) {
		}

		return navigationImage;
	}

	/**
	 * May be null until init's background fetch, when one was started, has finished.
	 */
	public static Bitmap getBusinessImage() {
		if (businessImage == null) {
		}

		return businessImage;
	}

	/**
	 * Receives a Response from most tasks, a Boolean from the business and application update
	 * tasks, or an Account from the login task, so implementers must check the type.
	 */
	public interface ResponseConsumer {			
		public void setResponse(Object response);			
	}

	/**
	 * Called on the main thread with the appointments array, which may be empty or null.
	 */
	public interface AppointmentsConsumer {
		public void setAppointments(Appointment[] appointments);
	}

	public interface BitmapConsumer {
		public void setBitmap(Bitmap bitmap);
	}

	public interface SpecialsConsumer {
		public void setSpecials(Special[] specials);
	}

	public interface SpecialConsumer {
		public void setSpecial(Special special);
	}

	/**
	 * Filled by AvailableTimeTask with a String array of times.
	 */
	public interface ResponsesConsumer {			
		public void setResponses(Object[] response);			
	}

	/**
	 * Called with the business's customer accounts, which may be empty or null.
	 */
	public interface AccountsConsumer {
		public void setAccounts(Account[] accounts);
	}

	public interface InvoicesConsumer {
		public void setInvoices(Invoice[] invoices);
	}

	public interface MessagesConsumer {
		public void setMessages(Message[] messages);
	}

	public interface MessageConsumer {
		public void setMessages(Message message);
	}

}
