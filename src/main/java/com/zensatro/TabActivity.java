/*
 * Builds the app's main tabbed screen. onCreate shows the business name, adds a Home tab, then
 * adds one tab for each feature tier that the application description enables. For some tabs it
 * picks the activity by scheduling mode or vendor role. Each tab's indicator is inflated from a
 * layout, and building the Messages tab can set a static unread-count badge that other code reads
 * through getUnreadMessagesBadge. onResume reads the launching intent and, for an appointment or
 * message push with a positive ID, switches to the matching tab by its tag.
 */
package com.zensatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zensatro.data.ApplicationDescription;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.urbanairship.push.PushManager;

public final class TabActivity extends android.app.TabActivity {

    private static final boolean DEBUG = false;

    /**
     * "zensatro.TabActivity"
     */
    private static final String TAG = "zensatro.TabActivity";

    /**
     * Static so other screens can reach the badge. It is assigned only in addTab, and only when
     * the Messages tab is built while authenticated with a positive count, so callers must handle
     * null.
     */
    private static TextView unreadMessagesBadge = null;

    public static TextView getUnreadMessagesBadge() {
        return unreadMessagesBadge;
    }

    ActionBar actionBar;
    BubbleView bubble;
    BubbleView loginBubble;

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        PushManager.shared().getPreferences();

        setContentView(R.layout.android_tabs);

        ZensaTroClient.getNavigationImage();
        
        final TextView tvLogotype = (TextView)findViewById(R.id.logotype);
        String business = ZensaTroClient.getBusinessName();
        if (business != null && business.length() > 0) {
        	tvLogotype.setText(business);
        }

	    // Home is added first, so it is tab 0, the tab that setCurrentTab(0) selects below.
	    addTab("Home", HomepageActivity.class, R.drawable.home_icon);

	    final ApplicationDescription application = ZensaTroClient.getApplication();
	    
	    // Tags are the labels, so onResume's setCurrentTabByTag("Appointments") can only find a
	    // tab when this tier is enabled and the tab was added here.
	    if (application.hasAppointments()) {
			if (ZensaTroClient.useAlternativeScheduling()) {
	    		addTab("Appointments", RequestAppointmentActivity.class, R.drawable.appointments_icon);
			} else {
				addTab("Appointments", AppointmentsActivity.class, R.drawable.appointments_icon);
			}
	    }
	    
	    if (application.hasInvoices()) {
            if (ZensaTroClient.isVendor()) {
                addTab("Invoices", InvoiceActivity.class, R.drawable.bill_pay_icon);
            } else {
                addTab("Invoices", InvoiceActivity.class, R.drawable.bill_pay_icon);
			}
	    }

	    if (application.hasSpecials()) {
            if (ZensaTroClient.isVendor()) {
                addTab("Deals", SpecialOfferQRCodeActivity.class, R.drawable.specials_icon);
            } else {
                addTab("Deals", SpecialsActivity.class, R.drawable.specials_icon);
            }
	    }

	    if (application.hasMessages()) {
	        this.addTab("Messages", MessagesActivity.class, R.drawable.messages_icon);
	    }

	    this.getTabHost().setCurrentTab(0);
	    
        // These views are looked up after the tabs are added; the getters below return null until
        // onCreate has run.
        actionBar = (ActionBar)findViewById(R.id.action_bar);

	    bubble = (BubbleView) findViewById(R.id.bubble_view);
	    loginBubble = (BubbleView) findViewById(R.id.login_bubble_view);
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    
        Intent intent = getIntent();
        
        // getIntent still returns the launching intent on every resume, so a push intent switches
        // tabs again each time the activity resumes.
        TabHost tabHost = getTabHost();
        
        if (intent != null) {
            
            // Only codes 1 and 2 are handled; any other value leaves the current tab as it is.
            byte type = IntentReceiver.identifyMessageType(intent);
            // 1: appointment push
            if (type == 1) {
                
                // A missing extra reads as 0, and only positive IDs switch tabs, so an intent
                // without the extra changes nothing.
                int appointmentID = intent.getIntExtra(IntentReceiver.APPOINTMENT_ID, 0);
                
                if (appointmentID > 0) {
                    tabHost.setCurrentTabByTag("Appointments");
                }
                
            // 2: message push
            } else if (type == 2) {
                
                int messageID = intent.getIntExtra(IntentReceiver.MESSAGE_ID, 0);
                
                if (messageID > 0) {
                    tabHost.setCurrentTabByTag("Messages");
                }
            }
        }        		
	}
	
	/**
	 * label is both the tab tag and the visible label text.
	 */
	private void addTab(String label, Class<?> activity, int drawableId) {
	    // Tabs appear in call order. Each tab's content is an intent for the given activity class,
	    // flagged to start without a transition animation.
	    TabHost tabHost = getTabHost();
	
        TabHost.TabSpec spec = tabHost.newTabSpec(label);
        
    	View tabview = LayoutInflater.from(this).inflate(R.layout.tab, null);
    	TextView tabsText = (TextView) tabview.findViewById(R.id.tabsText); 
    	tabsText.setText(label);
    	
    	ImageView tabImage = (ImageView) tabview.findViewById(R.id.tabImage);
    	tabImage.setImageResource(drawableId);
        
    	if (label.equals("Messages")) {
            // The returned int is used as the unread count. The badge is shown only when the count
            // is positive and the user is authenticated; otherwise tvUnread keeps the visibility
            // set in the tab layout.
            final int messages = Application.setMessages();
    	    if (messages > 0 && ZensaTroClient.isAuthenticated()) {
                unreadMessagesBadge = (TextView)tabview.findViewById(R.id.tvUnread);
    	        // Concatenating with an empty string turns the count into text, for example 3
    	        // becomes "3".
    	        unreadMessagesBadge.setText(messages + "");
    	        unreadMessagesBadge.setVisibility(View.VISIBLE);
    	    }
        }
    	
    	spec.setIndicator(tabview);
        

        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        spec.setContent(intent);
        tabHost.addTab(spec);
    }
    
    public ActionBar getTabActionBar() {
    	return actionBar;
    }
    
    public BubbleView getBubble() {
    	return bubble;
    }
    
    public BubbleView getLoginBubble() {
    	return loginBubble;
    }
}
