/*
 * Application description sent by the server: ids, timestamps, image URLs at two densities, a
 * welcome message, enabled feature tiers, a disabled flag and message, and the owning business.
 * Each feature check tests whether a tier name is in enabled_feature_tiers. copy makes a duplicate
 * that can be edited, and getUpdate compares an edited copy with this one to build form pairs for
 * the image URLs that changed. needsUpdate compares a server timestamp string with the stored
 * updated_at.
 */
package com.zensatro.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Application model from the server.
 */
public class ApplicationDescription {

    public static final String ApplicationDescriptionDidUpdateNotification = "CMApplicationDescriptionDidUpdateNotification";
    
    public static final String ApplicationDescriptionUpdateFailedNotification = "CMApplicationDescriptionUpdateFailedNotification";
        
    public static final String ApplicationDescriptionUpdateFailedNotificationErrorKey = "CMApplicationDescriptionUpdateFailedNotificationErrorKey";
    
    /**
     * Tier names are matched by exact, case-sensitive string equality against
     * enabled_feature_tiers.
     */
    public static final String INVOICES = "INVOICES";
    public static final String SPECIALS = "SPECIALS";
    public static final String APPOINTMENTS = "APPOINTMENTS";
    public static final String MESSAGES = "MESSAGES";
    
	int business_id;
	/**
	 * Defaults to an empty string, so getWelcomeString returns "" rather than null until a value
	 * is set.
	 */
	String welcome_message = "";
	
	public String getWelcomeString() {
		return welcome_message;
	}
	
	public void setWelcomeMessage(String message) {
		welcome_message = message;
	}
	
	public String getAboutString() {
		// Needs business to be set; with a null business this throws NullPointerException, as does
		// getContactString.
		return business.description;
	}
	
	public String getContactString() {
		return business.formattedContactInformation();
	}
	
	public int getBusinessId() {
		return business_id;
	}
	
	/**
	 * @return the application ID.
	 */
	public int getApplicationId() {
		return id;
	}

	public boolean needsUpdate(String updated) {
		// Plain string comparison: any textual difference counts as needing an update, and a null
		// updated_at throws.
		boolean same = updated_at.equals(updated);
		return !same;
	}

	int id;
	String created_at;
	String updated_at;
	
	String header_image_url_1x;
	String header_image_url_2x;

	String supporting_image_url_1x;
	String supporting_image_url_2x;

	public String getNavigationImage() {
		// The getters expose only the 2x URLs; the 1x fields are used by copy, getUpdate and
		// toString.
		return header_image_url_2x;
	}

	public String getSplashImage() {
		return login_screen_background_image_url_2x;
	}

	public String getBusinessImage() {
		return supporting_image_url_2x;
	}

	String login_screen_background_image_url_1x;
	String login_screen_background_image_url_2x;

	boolean use_alternate_appointment_scheduling;
    String[] enabled_feature_tiers;
    
    Feature[] feature_tiers;
    
	boolean disabled;
	String disabled_message;

	public boolean isDisabled() {
        return disabled;
	}
	
	public String getDisabledMessage() {
	    return disabled_message;
	}
	
	Business business;
	
	Service[] services;

	@Override
	public String toString() {
		// Only ids, timestamps, business, header and supporting image URLs, and the welcome
		// message are printed.
		StringBuffer buffer = new StringBuffer();

		buffer.append("id : ");
		buffer.append(id);
		buffer.append('\n');

		buffer.append("created_at : ");
		buffer.append(created_at);
		buffer.append('\n');

		buffer.append("updated_at : ");
		buffer.append(updated_at);
		buffer.append('\n');

		buffer.append("business_id : ");
		buffer.append(business_id);
		buffer.append('\n');

		buffer.append("business : ");
		buffer.append(business);
		buffer.append('\n');

		buffer.append("header_image_url_1x : ");
		buffer.append(header_image_url_1x);
		buffer.append('\n');
		buffer.append("header_image_url_2x : ");
		buffer.append(header_image_url_2x);
		buffer.append('\n');
		buffer.append("supporting_image_url_1x : ");
		buffer.append(supporting_image_url_1x);
		buffer.append('\n');
		buffer.append("supporting_image_url_2x : ");
		buffer.append(supporting_image_url_2x);
		buffer.append('\n');
		buffer.append("welcome_message : ");
		buffer.append(welcome_message);
		buffer.append('\n');
		return buffer.toString();
	}
	
	public Business getBusiness() {
		return business;
	}
	
	public void setBusiness(Business update) {
		this.business = update;
	}
	
	public ApplicationDescription copy() {
		ApplicationDescription copy = new ApplicationDescription();
		copy.id = this.id;
		copy.business_id = this.business_id;
		// The business is duplicated through its own copy, so business must not be null, while
		// feature_tiers shares the same array. Fields not listed keep their defaults in the copy;
		// enabled_feature_tiers stays null, so every has-feature check on a copy returns false.
		copy.business = this.business.copy();
		copy.created_at = this.created_at;
		copy.updated_at = this.updated_at;
		copy.feature_tiers = this.feature_tiers;
		copy.header_image_url_1x = this.header_image_url_1x;
		copy.header_image_url_2x = this.header_image_url_2x;
		copy.supporting_image_url_1x = this.supporting_image_url_1x;
		copy.supporting_image_url_2x = this.supporting_image_url_2x;
		copy.login_screen_background_image_url_1x = this.login_screen_background_image_url_1x;
		copy.login_screen_background_image_url_2x = this.login_screen_background_image_url_2x;
		
		copy.welcome_message = this.welcome_message;
		return copy;
	}

    /**
     * @param update
     * @return a single List<BasicNameValuePair> containing the differences between this Application and the passed in Application.
     */
	public List<BasicNameValuePair> getUpdate(ApplicationDescription update) {
		// The capacity of 6 matches the six image URL fields compared. Each pair carries the
		// update's value under an "application[field]" key.
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(6);

		// equals is called on the update's values, so those must be non-null. A null value on this
		// side never equals, so the field is always included. For example, if only
		// header_image_url_2x differs, one pair is returned.
		if (!update.header_image_url_1x.equals(header_image_url_1x)) {
			nameValuePairs.add(new BasicNameValuePair("application[header_image_url_1x]", update.header_image_url_1x));
		}
		if (!update.header_image_url_2x.equals(header_image_url_2x)) {
			nameValuePairs.add(new BasicNameValuePair("application[header_image_url_2x]", update.header_image_url_2x));
		}

		if (!update.supporting_image_url_1x.equals(supporting_image_url_1x)) {
			nameValuePairs.add(new BasicNameValuePair("application[supporting_image_url_1x]", update.supporting_image_url_1x));
		}
		if (!update.supporting_image_url_2x.equals(supporting_image_url_2x)) {
			nameValuePairs.add(new BasicNameValuePair("application[supporting_image_url_2x]", update.supporting_image_url_2x));
		}

		if (!update.login_screen_background_image_url_1x.equals(login_screen_background_image_url_1x)) {
			nameValuePairs.add(new BasicNameValuePair("application[login_screen_background_image_url_1x]", update.login_screen_background_image_url_1x));
		}
		if (!update.login_screen_background_image_url_2x.equals(login_screen_background_image_url_2x)) {
			nameValuePairs.add(new BasicNameValuePair("application[login_screen_background_image_url_2x]", update.login_screen_background_image_url_2x));
		}
		return nameValuePairs;
	}
	
	public boolean hasFeatureTier(String tierName) {
	    // With no tier list the method logs a warning and reports every feature as absent.
	    if (enabled_feature_tiers == null) {
            Log.w("ZensaTro.ApplicationDescription", "enabled_feature_tiers is null!");
            return false;
        }
	    return Arrays.asList(enabled_feature_tiers).contains(tierName);
	}
	
	public boolean hasAppointments() {
	    return hasFeatureTier(APPOINTMENTS);
	}

    public boolean hasInvoices() {
        return hasFeatureTier(INVOICES);
    }

    public boolean hasSpecials() {
        return hasFeatureTier(SPECIALS);
    }

    public boolean hasMessages() {
        return hasFeatureTier(MESSAGES);
    }

    public boolean useAlternativeScheduling() {
        return use_alternate_appointment_scheduling;
    }
    
    public boolean isValid() {
        // Valid only with a business that also passes its own check.
        return business != null && business.isValid();
    }
}
