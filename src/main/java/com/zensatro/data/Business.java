/*
 * Holds one business's profile as package-visible fields and turns them into display text, links
 * and request parameters. Most text getters return an empty string for a null field, while the
 * address and location builders append null parts as the text null. formattedContactInformation
 * assembles the website, an optional address, the phone, an optional fax and the weekly hours, and
 * toString returns the same text. copy duplicates the fields so one instance can be edited,
 * getUpdate turns an edited instance into form-style name/value pairs, and isBusinessOpen compares
 * the current time of day with that day's entry in hours.
 */
package com.zensatro.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class Business {
	private static final String TWITTER_URL = "https://twitter.com/intent/user?screen_name=";

	private static final String FACEBOOK_URL = "https://m.facebook.com/";

	/**
	 * Read first by formattedContactInformation(); nothing in this class assigns it, so while it
	 * stays null the text is rebuilt on every call.
	 */
	private String formattedContactInformation;

	int id;
	int category_id;
	int vendor_id;
	
	String created_at;
	String updated_at;
	
	String name;
	String street;
	String city;
	String state;
	String zip;
	/**
	 * Default for a new instance; getCountry returns an empty string only if this is later set to
	 * null.
	 */
	String country = "United States";
	String phone;
	String fax;
	String mobile_number;
	
	/**
	 * isBusinessOpen indexes this by Calendar day of week minus one, so it needs seven entries,
	 * with Sunday at index 0.
	 */
	public Weekday[] hours;
	
	String description;
	
	String facebook_username;
	String twitter_username;
	
	String website_url;
	String youtube_video_id;
	String youtube_video_thumbnail_url;
	String youtube_video_url;

	/**
	 * Controls whether the mailing address appears in the contact text and whether
	 * getFormattedAddress returns anything.
	 */
	boolean show_address;
	
	/**
	 * Either array may be null; getServices and getLocations substitute an empty array.
	 */
	Service[] services;
	BusinessLocation[] additional_locations;
	float service_area_distance;
	
	public String formattedContactInformation() {
		if (formattedContactInformation != null) {
			return formattedContactInformation;
		} else {
			StringBuffer buf = new StringBuffer();
			buf.append("Website:\n");
			buf.append(getWebsite());
			buf.append("\n\n");
			
			if (show_address) {
				buf.append("Mailing Address:\n");
				buf.append(getMailingAddress());
				buf.append("\n\n");
			}
			
			buf.append("Phone: ");
			buf.append(getPhone());
			buf.append('\n');
	
			// The fax line is skipped when fax is null or empty. The phone line always appears,
			// with an empty value when phone is null.
			if (fax != null && fax.length() > 0) {
				buf.append("Fax: ");
				buf.append(getFax());
				buf.append('\n');
			}
			
			buf.append("\nHours:\n");
			// Throws NullPointerException when hours is null, because getFormattedHours iterates
			// the array directly.
			buf.append(getFormattedHours());
			
			return buf.toString();
		}
	}
	
	public String getWebsite() {
		StringBuffer retVal = new StringBuffer();

		// An empty website_url is treated like a missing one. The fallback builds a per-business
		// page from id, so id 42 gives a path ending in /businesses/42/website.
		if (website_url != null && website_url.length() > 0) {
			retVal.append(website_url);
		} else {
			retVal.append(
					"http://apps.example/")
				.append("/businesses/")
				.append(id)
				.append("/website");
		}
		
		return retVal.toString();
	}

	public boolean hasVideo() {
		return youtube_video_id != null && youtube_video_id.length() > 0;
	}
	
	public String getVideoId() {
		return youtube_video_id;
	}

	public String getVideoThumbnailURL() {
		return youtube_video_thumbnail_url;
	}
	
	public String getVideoURL() {
		return youtube_video_url;
	}
	
	/**
	 * Unlike getFormattedAddress, this ignores show_address and empty fields, and StringBuffer
	 * appends each null field as the text null.
	 */
	public String getMailingAddress() {
		StringBuffer retVal = new StringBuffer();
		retVal.append(street);
		retVal.append('\n');
		retVal.append(city);
		retVal.append(' ');
		retVal.append(state);
		retVal.append(' ');
		retVal.append(zip);
		return retVal.toString();
	}

	@Deprecated
	public String getFormattedHours() {
		StringBuffer retVal = new StringBuffer();
		// Each Weekday contributes its own toString text, one per line.
		for(Weekday day : hours) {
			retVal.append(day);
			retVal.append('\n');
		}
		return retVal.toString();
	}
	
	public String toString() {
		return formattedContactInformation();
	}

	/**
	 * Copies every field except the cached contact text. hours, services and additional_locations
	 * are shared arrays, so changing an element through the copy also changes it here.
	 */
	public Business copy() {
		Business copy = new Business();
		copy.id = this.id;
		copy.category_id = this.category_id;
		copy.vendor_id = this.vendor_id;

		copy.created_at = this.created_at;
		copy.updated_at = this.updated_at;
		
		copy.name = this.name;
		copy.street = this.street;
		copy.city = this.city;
		copy.state = this.state;
		copy.zip = this.zip;
		copy.phone = this.phone;
		copy.fax = this.fax;
		copy.mobile_number = this.mobile_number;
		copy.hours = this.hours;
		
		copy.description = this.description;
		copy.facebook_username = this.facebook_username;
		copy.twitter_username = this.twitter_username;

		copy.website_url = this.website_url;
		copy.youtube_video_id = this.youtube_video_id;
		copy.youtube_video_thumbnail_url = this.youtube_video_thumbnail_url;
		copy.youtube_video_url = this.youtube_video_url;

		copy.show_address = this.show_address;

		copy.services = this.services;
		copy.additional_locations = this.additional_locations;
		copy.service_area_distance = this.service_area_distance;
		copy.country = this.country;

		return copy;
	}

	/**
	 * Reads only from the argument, never from this instance. Returns nine pairs keyed
	 * business[field] for a form-encoded request, and null fields are passed through as null
	 * values.
	 */
	public List<BasicNameValuePair> getUpdate(Business update) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(10);

		nameValuePairs.add(new BasicNameValuePair("business[street]", update.street));
		nameValuePairs.add(new BasicNameValuePair("business[city]", update.city));
		nameValuePairs.add(new BasicNameValuePair("business[state]", update.state));
		nameValuePairs.add(new BasicNameValuePair("business[zip]", update.zip));
		nameValuePairs.add(new BasicNameValuePair("business[phone]", update.phone));
		nameValuePairs.add(new BasicNameValuePair("business[fax]", update.fax));
		nameValuePairs.add(new BasicNameValuePair("business[description]", update.description));
		nameValuePairs.add(new BasicNameValuePair("business[facebook_username]", update.facebook_username));
		nameValuePairs.add(new BasicNameValuePair("business[twitter_username]", update.twitter_username));
		
		return nameValuePairs;
	}
	
	public String getName() {
		return name;
	}
	
	public String getStreet() {
		return street;
	}
	
	public void setStreet(String street) {
		this.street = street;	
	}
	
	public String getCity() {
		return city;		
	}
	
	public void setCity(String city) {
		this.city = city;	
	}
	
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;		
	}
	
	public String getZip() {
		// Null-safe getters like this one return an empty string instead of null, so callers can
		// display the value directly.
		if (zip == null) {
			return "";
		} else {
			return zip;
		}
	}
	
	public void setZip(String zip) {
		this.zip = zip;	
	}
	
	public String getCountry() {
		if (country == null) {
			return "";
		} else {
			return country;
		}
	}
	
	public String getPhone() {
		if (phone == null) {
			return "";			
		} else {
			return phone;
		}
	}
	
	public void setPhone(String phone) {
		this.phone = phone;		
	}
	
	public String getFax() {
		if (fax == null) {
			return "";
		} else {
			return fax;
		}
	}
	
	public void setFax(String fax) {
		this.fax = fax;		
	}
	
	public String getMobile() {
		if (mobile_number == null) {
			return "";			
		} else {
			return mobile_number;
		}
	}
	
	public Weekday[] getHours() {
		return hours;
	}
	
	public void setHours(Weekday[] hours) {
		this.hours = hours;		
	}
	
	public String getDescription() {
		if (description == null) {
			return "";			
		} else {
			return description;
		}
	}
	
	public void setDescription(String description) {
		this.description = description;		
	}
	
	public String getTwitterUsername() {
		if (twitter_username == null) {
			return "";			
		} else {
			return twitter_username;
		}
	}

	/**
	 * Returns an empty string for a null username; an empty username still yields the bare profile
	 * prefix.
	 */
	public String getTwitterURL() {
		if (twitter_username == null) {
			return "";			
		} else {
			return TWITTER_URL + twitter_username;
		}
	}

	public void setTwitterUsername(String twitterUsername) {
		this.twitter_username = twitterUsername;
	}

	public String getFacebookUsername() {
		if (facebook_username == null) {
			return "";			
		} else {
			return facebook_username;
		}
	}
	
	public void setFacebookUsername(String facebook_username) {
		this.facebook_username = facebook_username;
	}
	
	public String getFacebookURL() {
		if (facebook_username == null) {
			return "";			
		} else {
			return FACEBOOK_URL + facebook_username;
		}
	}

	public BusinessLocation[] getLocations() {
		return additional_locations == null ? new BusinessLocation[0] : additional_locations;
	}

	public Service[] getServices() {
		return services == null ? new Service[0] : services;
	}

	public boolean showAddress() {
		return show_address;
	}

	public float getServiceAreaDistance() {
		return service_area_distance;
	}

	public String getFormattedAddress() {
		// Returns an empty string when there is no street or the address is hidden. Otherwise
		// city, state and zip are appended even if they are null.
		if (street == null || street.length() == 0 || !show_address)
			return "";
		StringBuffer address = new StringBuffer();
		address
								.append(street)
								.append("\n")
								.append(city)
								.append(" ")
								.append(state)
								.append(" ")
								.append(zip);
		return address.toString();
	}
	
	public String getLocation() {
		// Joins the name and address parts with single spaces; null parts appear as the text null.
		return name + " " + street + " " + city + " " + state + " " + zip;
	}

	public boolean isBusinessOpen() {
        Calendar calendar = Calendar.getInstance();
        int nowDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives
		// an index from 0 to 6 into hours.
		int dayOfWeek = nowDayOfWeek - 1;		
		Weekday thisDay = hours[dayOfWeek];
		if (thisDay.open) {
			long openTime = getTimeInMilliseconds_ish(thisDay.getOpenDate());
			long nowTime = getTimeInMilliseconds_ish(calendar.getTime());
			long closeTime = getTimeInMilliseconds_ish(thisDay.getCloseDate());
			// Both bounds are inclusive and are compared as times of day only, and a null open or
			// close date counts as 0, which is midnight. For hours of 09:00 to 17:00, a time of
			// 12:30 gives 45,000,000, which lies between 32,400,000 and 61,200,000, so the result
			// is true.
			return ((openTime <= nowTime) && (nowTime <= closeTime));
		} else {
			return false;
		}
	}

	/**
	 * For 09:30:15 this gives 1000 × (15 + 1800 + 32400) = 34,215,000, and a null date gives 0.
	 * The result stays below 86,400,000, so the int arithmetic cannot overflow.
	 */
	private static long getTimeInMilliseconds_ish(Date date) {
		if (date == null) {
			return 0l;
		}
		// Time of day in milliseconds, to the second; the date itself is ignored.
		return 1000 * (
				 date.getSeconds()
				+ (60 * date.getMinutes())
				+ (60 * 60 * date.getHours() )
			);
	}

	/**
	 * A business counts as valid only when it has a non-empty name; no other field is checked.
	 */
	public boolean isValid() {
		return name != null && name.length() > 0; 
	}

}
