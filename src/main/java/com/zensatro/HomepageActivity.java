/*
 * Shows a business's home screen with three tabs (about, services, contact), filling them from
 * static ZensaTroClient data. onCreate builds the tabs and the services adapter and checks whether
 * the maps library class can be loaded. onStart, guarded by didInit, wires the video thumbnail and
 * adds location views and opening-hours rows once per activity instance. onResume refreshes the
 * about text, the contact fields, the open sign and the social buttons each time the screen
 * returns. Click handlers named from layout XML open a browser, maps, the dialer or SMS, or write
 * the business into the system contacts in one batch. The hasMaps flag, set in onCreate, is read
 * by onStart, onResume and onAddressClick.
 */
package com.zensatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Business;
import com.zensatro.data.BusinessLocation;
import com.zensatro.data.Service;
import com.zensatro.data.Weekday;
import com.flurry.android.FlurryAgent;
import com.urbanairship.Logger;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomepageActivity extends Activity {
	private static final String TAG = "ZensaTro.HomepageActivity";
	/**
	 * Menu titles double as menu keys: onOptionsItemSelected dispatches by comparing an item's
	 * title to these strings, so editing one changes both the visible text and the match.
	 */
	private static final String ACCOUNT = "Account";
	private static final String LOGIN = "Log in";
	private static final String LOGOUT = "Log Out";
	
	/**
	 * While false, every Log.d wrapped in a DEBUG check is skipped; the logout and contact-saving
	 * logs are unconditional.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Created once in onCreate; setupServicesMenu gives it a fresh service array on every resume.
	 */
	private ServiceListAdapter serviceListAdapter = null;
	/**
	 * Open-sign image, set up in onResume from the business's open state.
	 */
	ImageView sign;
	/**
	 * True only when the maps class loaded in onCreate; later code uses it to grey out addresses
	 * and to choose how an address click is handled.
	 */
	boolean hasMaps = false;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        this.setContentView(R.layout.homepage);


		//log the urban airship push id
		PushPreferences prefs = PushManager.shared().getPreferences();
		// Logs the push id held in the Urban Airship preferences.
		Logger.info("My Application onCreate - App APID: " + prefs.getPushId());

        //set header image, tabs, etc
        Bitmap businessImage = ZensaTroClient.getBusinessImage();
		// The header keeps its layout default when no business image exists; onStart may later
		// replace it with a video thumbnail.
		if (businessImage != null){
			ImageView businessView = (ImageView)findViewById(R.id.header_image);
			businessView.setImageBitmap(businessImage);
		}
		  
        TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        tabs.setup();  
        
        // Tab order is 0 about, 1 services, 2 contact; setupServicesMenu hides the services tab by
        // that index 1.
        TabHost.TabSpec spec= tabs.newTabSpec("tab1");
        spec.setContent(R.id.tab1);
        // Each indicator is a custom view built by getView, so the tab label is a TextView in
        // app_tab rather than a plain string.
        spec.setIndicator(getView("About Us"));
        tabs.addTab(spec);

        spec=tabs.newTabSpec("tab2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getView("Services"));
        tabs.addTab(spec);

        spec=tabs.newTabSpec("tab3");
        spec.setIndicator(getView("Contact"));
        spec.setContent(R.id.tab3);
        tabs.addTab(spec);

        //For the services tab, set up the adapter for the services list
        serviceListAdapter = new ServiceListAdapter(this);
        ListView listView = (ListView)this.findViewById(R.id.tab2_serviceListView);
        // The adapter is attached only if the layout has the list; the adapter is still created so
        // setupServicesMenu can always use it.
        if(listView != null)
		{
        	listView.setAdapter(serviceListAdapter);
		}
        
        //get reference to open sign
        sign = (ImageView)findViewById(R.id.sign);
        
        //check if the google maps library is available
	try {
		// Only probes whether the class can be loaded; any exception, such as
		// ClassNotFoundException, leaves hasMaps false.
		Class.forName("com.google.android.maps.MapActivity");
		hasMaps = true;
	} catch (Exception e) {
	    // ignore
	}
	
    }

	
	/**
	 * Set by the first onStart of this activity instance, so a restart of the same instance skips
	 * the video, location and hours setup below; every new instance runs it once.
	 */
	private boolean didInit = false;
    
    public void onStart(){
    	super.onStart();
    	// Starts an analytics session on every start, before the didInit check, so restarts are
    	// tracked too; onStop ends it.
    	FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
    	
    	// Already-initialised instance: skip the one-time setup so location views and hour rows
    	// are not added twice.
    	if (didInit) {
    		return;
    	}
    	
    	// if there is a video/thumbnail, set click handler
    	if (ZensaTroClient.hasVideo()) {
    		final ImageView businessView = (ImageView)findViewById(R.id.header_image);
    		// This handler is created on the UI thread here, so the runnable posted from the
    		// bitmap callback updates the ImageView on that thread.
    		final Handler imageHandler = new Handler();
    		final String thumbnailURL = ZensaTroClient.getVideoThumbnailURL();
    		final String videoID = ZensaTroClient.getVideoId();
    		final String videoURL = ZensaTroClient.getVideoURL();
    		
			// The thumbnail replaces the header image whenever the request delivers a bitmap.
			ZensaTroClient.requestBitmap(new ZensaTroClient.BitmapConsumer() {
				public void setBitmap(final Bitmap bitmap) {
					// Run on UI thread
					imageHandler.post(new Runnable() {
						public void run() {
							businessView.setImageBitmap(bitmap);
						}
				    });
				}
			}, thumbnailURL);
			
			businessView.setClickable(true);
			businessView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
				    // An empty match list means no installed app handles the vnd.youtube URI, e.g.
				    // no YouTube app, so the intent is rebuilt with the web video URL before
				    // starting.
				    if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
				        // YouTube app isn't found, use the web url
				        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
				    }
				    	
				    startActivity(intent);
				}
			});
			
			// The play overlay is shown only on this video path and is otherwise left as the
			// layout sets it.
			findViewById(R.id.youtube_play).setVisibility(View.VISIBLE);
    	}
    	

    	//add in locations
        BusinessLocation[] locations = ZensaTroClient.getLocations();
        // A null or empty location array adds nothing.
        if(locations != null && locations.length > 0)
        {
        	// Locations are inserted at consecutive child indexes from 9 upward, so three
        	// locations land at 9, 10 and 11 in array order, before whatever child sat at 9; tab3
        	// must already hold at least nine children, since addView rejects an index past the
        	// child count.
        	LinearLayout contactView = (LinearLayout)findViewById(R.id.tab3);
        	
        	//The index to start adding the locations at
        	int viewGroupIndex = 9;
        	
        	//For each location
        	for(BusinessLocation location : locations)
        	{
        		if(DEBUG) { Log.d(TAG, location.toString());}
        		
        		// Whether the address is shown comes from the client setting, passed into each
        		// location view.
        		BusinessLocationView locationView = new BusinessLocationView(this, location, ZensaTroClient.showAddress());
        		
        		//show address on location tab requires google maps
        		if (!hasMaps) {
                    // Without maps the address is black and not clickable, so it does not look
                    // like a link that onAddressClick could act on.
                    TextView address = (TextView)locationView.findViewById(R.id.location_address);
        			address.setTextColor(Color.BLACK);
        			address.setClickable(false);
        		}
        		    		
        		//Add this view to the contact view
        		contactView.addView(locationView, viewGroupIndex++);
        	}
        }

        //get business / contact fields 
		View contactView = findViewById(R.id.tab3);
		// The business and its hours array must be non-null here; an empty hours array adds no
		// rows.
		Business business = ZensaTroClient.getBusiness();

		// Add hours info
		LinearLayout contactHoursLayout = (LinearLayout)contactView.findViewById(R.id.contact_hours_layout);
	    Weekday [] hours = business.getHours();
	    
	    // Add weekdays with open hours to list
	    for (Weekday weekday : hours) {
	    	// One row per Weekday, appended in array order; each row is inflated without a parent
	    	// and then added to the hours layout.
	    	LinearLayout hoursLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.hours_layout, null);
		    TextView day = (TextView)hoursLayout.findViewById(R.id.hours_day);
		    day.setText(weekday.getWeekday());
		    TextView time = (TextView)hoursLayout.findViewById(R.id.hours_time);
		    time.setText(weekday.getFormattedHours());
		    contactHoursLayout.addView(hoursLayout);
	    }
    	
    	// Set last, so any later onStart of this instance returns at the check above.
    	didInit = true;
    }
    
    public void onStop() {
    	super.onStop();
    	// Ends the analytics session begun in onStart.
    	FlurryAgent.onEndSession(getApplicationContext());
    }
    
    public void onResume() {

    	// Rechecked on every resume, so the edit controls follow whatever isClient reports when
    	// this screen comes back from another activity.
    	if(ZensaTroClient.isClient()) {
    		findViewById(R.id.edit_shadow).setVisibility(View.GONE);
    		findViewById(R.id.edit_tabs).setVisibility(View.GONE);
    	}
    	else {
    		findViewById(R.id.edit_shadow).setVisibility(View.VISIBLE);
    		findViewById(R.id.edit_tabs).setVisibility(View.VISIBLE);
    	}
    	
    	//set about us tab
    	TextView welcomeTextView = (TextView)findViewById(R.id.tab1);
    	// tab1 is itself the TextView holding the about text.
    	welcomeTextView.setText(ZensaTroClient.getAboutString());
    	
    	//setup services menu
    	setupServicesMenu();
    	
		// setup contact tab
		View contactView = findViewById(R.id.tab3);
		Business business = ZensaTroClient.getBusiness();
		
		// Set website
		String website = business.getWebsite();
		TextView websiteTextView = (TextView)contactView.findViewById(R.id.contact_website);
		// The website string must be non-null; an empty string hides both the label and the field.
		if(website.length() > 0 ) {
			websiteTextView.setText(website);
		} else {
			findViewById(R.id.website_label).setVisibility(View.GONE);
			websiteTextView.setVisibility(View.GONE);
		}
		
		// Set address
		TextView addressTextView = (TextView)contactView.findViewById(R.id.contact_address);
		// When showAddress is false, the label and the address are both hidden.
		if (business.showAddress()) {
			addressTextView.setText(business.getFormattedAddress());
			
			// if google maps is unavailable, make address black and not clickable
			if (!hasMaps) {
				// Same treatment as the location addresses in onStart, keyed to the same hasMaps
				// flag.
				addressTextView.setTextColor(Color.BLACK);
				addressTextView.setClickable(false);
			}
		} else {
			
			findViewById(R.id.contact_address_label).setVisibility(View.GONE);
			addressTextView.setVisibility(View.GONE);
		}
		
		// Set phone
		String phone = business.getPhone();
		TextView phoneTextView = (TextView)contactView.findViewById(R.id.contact_phone);
		// Phone, fax and mobile follow the website rule: an empty string hides the label and the
		// value.
		if(phone.length() > 0 ) {
			phoneTextView.setText(phone);
		} else {
			findViewById(R.id.contact_phone_label).setVisibility(View.GONE);
			phoneTextView.setVisibility(View.GONE);
		}
		
		// Set fax
		String fax = business.getFax();
		TextView faxTextView = (TextView)contactView.findViewById(R.id.contact_fax);
		if(fax.length() > 0 ) {
			faxTextView.setText(fax);
		} else {
			findViewById(R.id.contact_fax_label).setVisibility(View.GONE);
			faxTextView.setVisibility(View.GONE);
		}
		
		// Set mobile
		String mobile = business.getMobile();
		TextView mobileTextView = (TextView)contactView.findViewById(R.id.contact_mobile);
		if(mobile.length() > 0 ) {
			mobileTextView.setText(mobile);
		} else {
			findViewById(R.id.contact_mobile_label).setVisibility(View.GONE);
			mobileTextView.setVisibility(View.GONE);
		}
		
		// Set open hours header and sign
		{
			// Set sign
			if (business.isBusinessOpen()) {
				// Open: the header says currently open and the sign shows. Closed: the header is
				// plain and the sign is INVISIBLE, which keeps its space in the layout, unlike
				// GONE.
				TextView hoursHeader = (TextView)contactView.findViewById(R.id.contact_hours_header);
				hoursHeader.setText("Hours (currently open):");
				
				sign.setImageResource(R.drawable.sign_open);
				sign.setVisibility(View.VISIBLE);
			}else {
				((TextView)contactView.findViewById(R.id.contact_hours_header)).setText("Hours:");
				sign.setVisibility(View.INVISIBLE);
			}
		}
		
		//turn off twitter button if no twitter username
		{
			// Both branches set visibility, so the button shows again on a later resume once a
			// username exists.
			boolean hasTwitter = (business.getTwitterUsername().length() > 0);
			View twitter = findViewById(R.id.twitter_button);
			if (!hasTwitter) {
				twitter.setVisibility(View.GONE);
			}
			else {
				twitter.setVisibility(View.VISIBLE);
			}
		}

		//turn off facebook button if no facebook username
		{
			// Same rule as Twitter, keyed to the Facebook username.
			boolean hasFacebook = (business.getFacebookUsername().length() > 0);
			View facebook = findViewById(R.id.facebook_button);
			if (!hasFacebook) {
				facebook.setVisibility(View.GONE);
			}
			else {
				facebook.setVisibility(View.VISIBLE);
			}
		}
		// Use Flurry to log a page view
		FlurryAgent.logEvent("Home");
		
	    // super.onResume runs after all the view updates above.
	    super.onResume();
    }
    
    
    /*
     * Helper method to inflate tab view
     */
    private View getView(String name) {
    	// Inflated without a parent; TabHost attaches the view when the tab is added.
    	View view = LayoutInflater.from(this).inflate(R.layout.app_tab,null);
    	TextView textView = (TextView)view.findViewById(R.id.tabsText);
    	textView.setText(name);
    	return view;
    }
    
    /**
     * Helper method to attempt to parse a link URI.
     * @param rawLink is the raw link String.
     * @return the parsed link URI or null if not able to parse correctly.
     */
    private static final Uri parseUri(String rawLink) {
    	// if link doesn't start with http, add prefix
		String http = "http";
		if (!rawLink.startsWith(http)) {
			rawLink = http + "://" + rawLink;
		}
		
		// Stays null only if Uri.parse throws; the exception is printed and the caller gets null.
		Uri uri = null;
		
		try {
			uri = Uri.parse(rawLink);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return uri;
    }
    
    /**
     * Follow the business on Twitter.  Called from XML.
     * @param view the clicked TextView.
	 */
    public void followOnTwitter(View view) {
    	if (DEBUG) { Log.d(TAG, "follow on Twitter"); }

    	// make sure we are online
    	if (!Application.isOnline()) {
			Toast.makeText(this, "Sorry, please make sure you are online and try again.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	Business business = ZensaTroClient.getBusiness();
    	// The Twitter URL gets the same http prefixing, and a browser view starts only when
    	// parsing gave a URI.
    	Uri uri = parseUri(business.getTwitterURL());
    	
    	if (uri != null) {
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		startActivity(intent);
    	}
    }
    
    /**
     * Like the business on Facebook.  Called from XML.
     * @param view the clicked TextView.
     */
    public void likeOnFacebook(View view) {
    	if (DEBUG) { Log.d(TAG, "like on Facebook"); }

    	// make sure we are online
    	if (!Application.isOnline()) {
			Toast.makeText(this, "Sorry, please make sure you are online and try again.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	Business business = ZensaTroClient.getBusiness();
    	// The Facebook URL is prefixed and parsed the same way, then opened with ACTION_VIEW.
    	Uri uri = parseUri(business.getFacebookURL());
    	
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
    }
    
    /**
     * On web click.  Called from XML.
     * @param view the clicked TextView.
     */
    public void onWebClick(View view) {
    	if (DEBUG) { Log.d(TAG, "website click"); }

    	// make sure we are online
    	if (!Application.isOnline()) {
			Toast.makeText(this, "Sorry, please make sure you are online and try again.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	Business business = ZensaTroClient.getBusiness();
    	
    	// The website is taken from the business record, not from the clicked view's text.
    	String rawLink = business.getWebsite();
		
		Uri uri = parseUri(rawLink);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
    }
    
    /**
     * On address click.  Called from XML.
     * @param view the clicked TextView.
     */
    public void onAddressClick(View view) {
    	if (DEBUG) { Log.d(TAG, "street address click"); }
    	
    	// make sure we are online
    	if (!Application.isOnline()) {
			Toast.makeText(this, "Sorry, please make sure you are online and try again.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	Business business = ZensaTroClient.getBusiness();
    	
    	// Try to use Google Maps
    	String location = ((TextView)view).getText().toString();
    	Address address;
    	try {
    		Geocoder geocoder = new Geocoder(this);
    		// At most one match is requested. Geocoding happens before the maps check, so a
    		// geocoder IOException shows the unable-to-map toast and returns even when maps are
    		// absent.
    		List<Address> results = geocoder.getFromLocationName(location, 1);
    		address = (results == null || results.isEmpty()) ? null : results.get(0);
    	}
    	catch (IOException ioe) {
    		ioe.printStackTrace();
    		Toast.makeText(this, "Sorry, unable to map this address", Toast.LENGTH_LONG).show();
    		return;
    	}
    	

    	// check for google maps
    	if (!hasMaps) {
        	// Three outcomes: no maps library gives a toast; no geocode match hands the raw text
        	// to a geo query; a match opens MapViewActivity at that point.
        	Toast.makeText(this, "Sorry, Google Maps not available", Toast.LENGTH_LONG).show();
    	}
    	
    	// if can't map address, start intent to query Google Maps
	    else if (address == null) {
			// The geo URI uses 0,0 as coordinates and carries the address text as the q query,
			// appended as is.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + location));
			startActivity(intent);
	    }
	    else {
    		Intent intent = new Intent(this, MapViewActivity.class);
    		intent.putExtra("latitude" , address.getLatitude());
    		intent.putExtra("longitude", address.getLongitude());
    		// MapViewActivity receives latitude, longitude and the business's service-area
    		// distance as extras.
    		intent.putExtra("radius"   , business.getServiceAreaDistance());
    		startActivity(intent);
    	}
    }
    
    /**
     * On phone number click.  Called from XML.
     * @param view the clicked TextView.
     */
    public void onPhoneClick(View view) {
    	if (DEBUG) { Log.d(TAG, "phone number click"); }
    	
    	// ACTION_DIAL opens the dialer with the number filled in, without placing the call; no
    	// online check is made here.
    	String phoneNumber = ((TextView)view).getText().toString();
		
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		startActivity(intent);
    }
    
    /**
     * On message click.  Called from XML.
     * @param view the clicked TextView.
     */
    public void onMessageClick(View view) {
    	if (DEBUG) { Log.d(TAG, "message click"); }
    	
		Business business = ZensaTroClient.getBusiness();
		// Texts the mobile number from the business record, whatever view was clicked.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + business.getMobile()));
		startActivity(intent);
    }

    
    /*
     * Hook routine for initializing menu
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt before every display; without clear() the items would pile up on
		// each showing.
		menu.clear();
		
		// Add "Account" menu item, plus log in or log out based on whether user is logged in
		menu.add(ACCOUNT);
		if (ZensaTroClient.isAuthenticated()) {
			menu.add(LOGOUT);
			// Item 0 is always Account, enabled only while authenticated.
			menu.getItem(0).setEnabled(true);
		}
		else {
			menu.add(LOGIN);
			menu.getItem(0).setEnabled(false);
		}
		
		return true;
	}

	/*
	 * Hook routine for when menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true for the three known titles; any other title returns false.
		boolean result = true;
		
		// Is it the logout menu item?
		if (item.getTitle().equals(LOGOUT)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // Not cancelable, so the dialog closes only through Yes or No.
	        builder.setMessage("Are you sure you want to log out and exit?")
	               .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // Yes logs out through the client and then finishes this activity.
	                	   Log.d(TAG, "logging out");
	                       
	                	   // logout
	                	   ZensaTroClient.logout();
	                	   
	                	   // finish after logout
	                	   finish();
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        AlertDialog alert = builder.create();
	        alert.show();
		}
		// ..is it the login menu item?
		else if (item.getTitle().equals(LOGIN)) {
            // Invoke the login activity handler.
			Intent intent = new Intent(this, LoginLaunchActivity.class);
			// NO_HISTORY keeps the login activity off the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
		else if (item.getTitle().equals(ACCOUNT)) {
            // Invoke the edit contact activity.
			Intent intent = new Intent(this, EditContactActivity.class);
			// Same flag for the account screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Add contact to system contacts.  Called from XML.
	 * @param view the clicked widget.
	 */
	public void saveContact(View view) {
		Business business = ZensaTroClient.getBusiness();
		
		// Create contact
		ArrayList<ContentProviderOperation> contact = new ArrayList<ContentProviderOperation>();
		// The raw contact insert is operation 0; each data row back-references that index, so
		// every row gets the raw contact id made earlier in the same batch.
		int rawContactInsertIndex = contact.size();
		// The raw contact is inserted with null account type and name, so it is not tied to any
		// account.
		contact.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
		//NAME
		contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, business.getName())
                .build());
		//ORGANIZATION
		contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                .withValue(Organization.COMPANY, business.getName())
                .withValue(Organization.TYPE, Organization.TYPE_WORK)
                .build());
		//WORK PHONE
		String phone = business.getPhone();
		// Optional rows are added only for non-null, non-empty values; for example, a fax of ""
		// adds no fax row.
		if (phone != null && phone.length() > 0) 
		{
			contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_WORK)
                .build());
		}
		//MOBILE PHONE
		String mobile = business.getMobile();
		if (mobile != null && mobile.length() > 0) 
		{
			contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, mobile)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
		}
		//WORK FAX
		String fax = business.getFax();
		if (fax != null && fax.length() > 0) 
		{
			contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, fax)
                .withValue(Phone.TYPE, Phone.TYPE_FAX_WORK)
                .build());
		}
		//WEBSITE
		String website = business.getWebsite();
		if (website != null && website.length() > 0) 
		{
			contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                .withValue(Website.URL, website)
                .withValue(Website.TYPE, Website.TYPE_WORK)
                .build());
		}
		//ADDRESS
		if (business.showAddress()) 
		{
			// The postal row, with formatted address and parts, is added only when the business
			// shows its address.
			contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, business.getFormattedAddress())
                .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK)
                
                .withValue(StructuredPostal.STREET, business.getStreet())
                .withValue(StructuredPostal.CITY, business.getCity())
                .withValue(StructuredPostal.REGION, business.getState())
                
                .withValue(StructuredPostal.POSTCODE, business.getZip())
                .withValue(StructuredPostal.COUNTRY, business.getCountry())
                .build());
		}
		//NOTE (PUBLIC DESCRIPTION)
		contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                 .withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                 .withValue(Note.NOTE, business.getDescription())
                 .build());

        // Save contact.
        Uri newContactUri = null;
		try {
			// All operations run as one batch; result[0] belongs to the raw contact insert, and
			// its URI marks success. Either caught exception leaves the URI null.
			ContentProviderResult [] result = this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contact);
			if (result == null || result[0] == null) {
				Log.e(TAG, "Contact not added.");
			}
			else {
				newContactUri = result[0].uri;
				Log.d(TAG, "URI added contact:" + newContactUri);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			newContactUri = null;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			newContactUri = null;
		}
        Log.d(TAG, "Contact added to system contacts.");
         
        // Inform result.
    	if (newContactUri == null) {
    		// A null URI, from a null result or a caught exception, gives the failure toast; any
    		// URI gives the success toast.
    		Log.e(TAG, "Error creating contact");
    		Toast.makeText(this, "Unable to create contact", Toast.LENGTH_LONG).show();
    	}
    	else {
    		Toast.makeText(this, "Contact added!", Toast.LENGTH_SHORT).show();
    	}
	}
	
	/**
	 * Edit the tabs (about/services/etc.).  Called from XML.
	 * @param view the clicked widget.
	 */
	public void editTabs(View view) {
    	if (DEBUG) { Log.d(TAG, "edit tabs"); }

		Intent intent = new Intent(this, EditBusinessActivity.class);
	
		// Opens the business editor without a transition animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
    /**
     * Helper routine for services menu option.
     */
    protected void setupServicesMenu() 
    {	
    	//get service list
    	Service [] services = ZensaTroClient.getServices();
    	
    	//if there are services, add them to the list, other wise hide the services tab
		TabHost tabs = (TabHost)findViewById(android.R.id.tabhost);
    	// A non-empty array refreshes the adapter and shows the services tab. Null or empty hides
    	// it, and if it was selected switches to tab 0 so a hidden tab is not left on screen.
    	if(services != null && services.length != 0)
    	{       
    		serviceListAdapter.setServiceList(services);
    		serviceListAdapter.notifyDataSetChanged();
    		// Child 1 of the tab widget is the services indicator, following the tab order set in
    		// onCreate.
    		tabs.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
    	}
    	else 
    	{
    		tabs.getTabWidget().getChildAt(1).setVisibility(View.GONE);
    		if(tabs.getCurrentTab()==1)
    		{
    			tabs.setCurrentTab(0);
    		}

    	}
    }
    
    /**
     * Helper view holder for services list.
     */
    private static final class ServiceViewHolder
    {
        /**
         * Caches a row's two TextViews so a recycled row skips findViewById.
         */
        TextView name = null;
        TextView price = null;
    }

    /**
     * Service list array adapter
     */
    private static final class ServiceListAdapter extends BaseAdapter 
    {
        /**
         * Null until setServiceList; getCount then reports 0, so getView is never asked for a row.
         */
        private Service[] serviceList = null;
        LayoutInflater inflater = null;

        public ServiceListAdapter(Context context)
        {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setServiceList(Service[] serviceList) 
        {
            this.serviceList = serviceList;
        }

        public int getCount() 
        {
            return serviceList == null ? 0 : serviceList.length;
        }

        public Object getItem(int position) 
        {
            // Returns null and getItemId returns 0; rows are built straight from serviceList in
            // getView.
            return null;
        }

        public long getItemId(int position) 
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // A recycled convertView brings its holder in its tag; a new row is inflated and gets
            // a holder stored as its tag.
            View result = convertView;
            ServiceViewHolder holder = null;
            Service s = serviceList[position];

            if(result == null) 
            {
                result = inflater.inflate(R.layout.service_menu_item, null);
                holder = new ServiceViewHolder();
                holder.name = (TextView)result.findViewById(R.id.service_menu_item_name);
                holder.price = (TextView)result.findViewById(R.id.service_menu_item_price);
                result.setTag(holder);
            }
            else 
            {
                holder = (ServiceViewHolder)result.getTag();
            }

            if(s.hasDuration())
            {
            	// A service with a duration shows e.g. "Haircut (30 minutes)"; one without shows
            	// only the name.
            	holder.name.setText(s.getName() + " (" + s.getMinutesRequired() + " minutes)");
            }
            else
            {
            	holder.name.setText(s.getName());
            }
            
            if(s.hasPrice()) 
            {
                holder.price.setText(s.getPriceAsCurrency());
            }
            else 
            {
            	// Cleared explicitly so a recycled row does not keep the previous service's price.
            	holder.price.setText("");
            }

            return result;
        }
    }

}
