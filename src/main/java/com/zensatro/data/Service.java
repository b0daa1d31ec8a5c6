/*
 * Describes a bookable service with a price and a duration, and converts between Service arrays
 * and the name lists shown in pickers. Names link the two directions: asItems lists each service's
 * name, and asServices keeps the services whose names appear among the chosen items.
 */
package com.zensatro.data;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Service {
	public static final String URGENT = "urgent";
	public static final String FLEXIBLE = "flexible";
	public static final String SPECIFIC = "specific";
	
	int business_id;

	int id;

	String created_at;
	String updated_at;

	String name;

	public double price;
	
	int minutes_required;

	public Service() {}

	public Service(String name, int id) {
		this.name = name;
		this.id = id;
	}
	
	/**
	 * Fills in a default name on the first call, and the default stays in the field. A 90-minute
	 * service shows as its name followed by (1 hour 30 minutes).
	 */
	public String toString() {
		if (name == null) {
			name = "requested service";
		}
		return hasDuration() ? name + " (" + getDurationString() + ")" : name;
	}

	public int getId() {
		return id;
	}

	public boolean hasDuration() {
		return minutes_required > 0;
	}
	
	String getDurationString() {
		// For 135 minutes, hours is 2 and minutes is 15, giving 2 hours 15 minutes. 60 gives 1
		// hour, and 45 gives 45 minutes.
		final int hours = (minutes_required / 60);
		final int minutes = (minutes_required % 60);
		return
				hours > 1 ?
						"" + hours + " hours" + (minutes > 0 ? " " + minutes + " minutes" : "")
						:
						hours > 0 ?
							"" + hours + " hour" + (minutes > 0 ? " " + minutes + " minutes" : "")
							:
							"" + minutes + " minutes";
	}

	public boolean hasPrice() {
		return price > 0;
	}
	
	/**
	 * NaN and zero both give $0.00. Every other value, including a negative one, goes through the
	 * default-locale currency format.
	 */
	public String getPriceAsCurrency() {
		return
			Double.isNaN(price) || price == 0 ?
				"$0.00"
				:
				NumberFormat.getCurrencyInstance().format(price);
	}

	public String getName() {
		if (name == null) {
			name = "requested service";
		}
		return name;
	}

	public int getMinutesRequired() {
		return minutes_required;
	}
	
	public static CharSequence[] asItems(Service[] types) {
		CharSequence[] items = null;
		// A null or empty input yields an empty array, never null.
		if (types != null && types.length != 0) {
			ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
			for (Service appointmentType : types) {
				CharSequence item = appointmentType.getName();
				itemsList.add(item);
			}
			items = itemsList.toArray(new CharSequence[itemsList.size()]);
		} else {
			items = new CharSequence[0];
		}
		return items;
	}

	/**
	 * Matching uses equals on names, so every service sharing a chosen name is kept. Null or empty
	 * items yield an empty array.
	 */
	public static Service[] asServices(Service[] types, CharSequence[] items) {
		Service[] retVal=null;
		if (items != null && items.length != 0) {
			List<CharSequence> itemsList = Arrays.asList(items);
			ArrayList<Service> serviceList = new ArrayList<Service>();
			for (Service service : types) {
				CharSequence requestedItem = service.getName();
				if (itemsList.contains(requestedItem)) {
          serviceList.add(service);
				}
			}
			retVal = serviceList.toArray(new Service[serviceList.size()]);
		} else {
			retVal = new Service[0];
		}
		return retVal;
	}

}
