/*
 * Holds a feature's id, identifier, display name, description and timestamps.
 */
package com.zensatro.data;

public class Feature {
	int id;
	
	String identifier;
	String display_name;
	String description;
	
	String created_at;
	String updated_at;

}
