/*
 * Holds one message with its subject, body, read flag, sender, location and attachments. Photos
 * and videos added through addPhoto and addVideo fill fixed 32-slot arrays with separate counters,
 * and getPhotos and getVideos return only the filled part. setRead also asks the shared client to
 * update the message by id. The transient ImageView and Drawable references let a list view attach
 * display state to the message without that state being serialized.
 */
package com.zensatro.data;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zensatro.ZensaTroClient;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Message extends Response {
	private static final boolean SHOW_VENDOR = true;

	/**
	 * Uses the default pattern and locale, and is shared by every message's getDate.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat();

	String created_at;
	String subject;
	String body;
	boolean read;

	int id;
	int from_customer_id;

	Location location;
	
	@Deprecated
	String photo;
	String[] photos;
	Video[] videos;

	String audio_message;

	Account from_customer;

	private transient ImageView imgRead;
	private transient Drawable drawable;

	/**
	 * Counts the slots filled by addPhoto. It stays 0 when photos was set some other way, and
	 * getPhotos then returns the array as is.
	 */
	private int numPhotos;

	private int numVideos;
	
	public void setView(ImageView imgRead) {
		this.imgRead = imgRead;
	}
	
	public ImageView getView() {
		return imgRead;
	}
	
	public Message() {
	}
	
	public Message(String subject, String body) {
		this.subject = subject;
		this.body = body;
	}

	public void setSubject(String s) {
		subject=s;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setBody(String s) {
		body=s;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setRead(boolean b) {
		read=b;
		// Only the id reaches updateMessage, not the new flag value. The call happens on every
		// set, including one that repeats the current value.
		ZensaTroClient.getClient().updateMessage(id);
	}
	
	public boolean getRead() {
		return read;
	}

	public String getDate()
	{
		Date sent = Appointment.asDate(created_at);
		return dateFormat.format(sent);
  }

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("id : ");
		stringBuffer.append(id);
		stringBuffer.append('\n');

		stringBuffer.append("created_at : ");
		stringBuffer.append(created_at);
		stringBuffer.append('\n');
		
		stringBuffer.append("from_customer_id : ");
		stringBuffer.append(from_customer_id);
		stringBuffer.append('\n');
		
		stringBuffer.append("subject : ");
		stringBuffer.append(subject);
		stringBuffer.append('\n');

		stringBuffer.append("body : ");
		stringBuffer.append(body);
		stringBuffer.append('\n');

		stringBuffer.append("read : ");
		stringBuffer.append(read);
		stringBuffer.append('\n');

		stringBuffer.append("location : ");
		stringBuffer.append(location);
		stringBuffer.append('\n');

		stringBuffer.append("photo : ");
		stringBuffer.append(photo);
		stringBuffer.append('\n');
		
		// only the filled slots of the photos and videos, when there are any
		if (hasPhotos()) for (String photoPath : getPhotos()) {
			stringBuffer.append("photo : ");
			stringBuffer.append(photoPath);
			stringBuffer.append('\n');
		}

		if (hasVideos()) for (Video video : getVideos()) {
			stringBuffer.append("video : ");
			stringBuffer.append(video.getVideoPath());
			stringBuffer.append('\n');
		}

		stringBuffer.append("audio : ");
		stringBuffer.append(audio_message);
		stringBuffer.append('\n');

		return stringBuffer.toString();
	}

	public int getId() {
		return id;
	}
	
	public int getCustomerId() {
		return from_customer_id;
	}
	
	public boolean hasLocation() {
		return location != null && location.isValid();
	}
	
	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location b) {
		location=b;
	}
	
	public boolean hasPhoto() {
		return photo != null;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	public boolean hasPhotos() {
    return photos != null && photos.length > 0;
	}
	
	public String[] getPhotos() {
    // Returns a trimmed copy once addPhoto has been used, so 3 added photos give a 3-element
    // array. Otherwise it returns the stored array itself, which may be null.
    return numPhotos > 0 ? Arrays.copyOfRange(photos, 0, numPhotos) : photos;
	}
	
	public void addPhoto(String p) {
	  if (photos == null) {
	    // Allocated lazily with room for 32 paths; a 33rd addPhoto throws
	    // ArrayIndexOutOfBoundsException.
	    photos = new String[32];
	    numPhotos = 0;
	  }
    photos[numPhotos++] = p;
	}

	public boolean hasVideos() {
    return videos != null && videos.length > 0;
	}
	
	public Video[] getVideos() {
    return numVideos > 0 ? Arrays.copyOfRange(videos, 0, numVideos) : videos;
	}
	
	public void addVideo(String v) {
	  if (videos == null) {
	    // Has the same 32-slot limit as photos, and each path is wrapped in a new Video.
	    videos = new Video[32];
	    numVideos = 0;
	  }
		Video video = new Video(v);
		videos[numVideos++] = video;
	}
	
	public boolean hasAudio() {
		return audio_message != null;
	}
	
	public String getAudio() {
		return audio_message;
	}
	
	public void setAudio(String v) {
		audio_message = v;		
	}

	public Account getCustomer() {
		return from_customer;
	}

	public String getSender() {
		String sender = null;
		// Prefers the sending customer's name, then the business name when the app runs as a
		// client, and otherwise returns null.
		if (from_customer != null) {
			sender = from_customer.getName();
		} else if (ZensaTroClient.isClient()) {
			sender = ZensaTroClient.getBusinessName();
		} else {
			sender = null;
		}
		return sender;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;		
	}

	public Drawable getDrawable(Drawable unused) {
		return this.drawable;
	}

}
