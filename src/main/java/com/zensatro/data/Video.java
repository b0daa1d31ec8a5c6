/*
 * Holds the path of a message's video and of its thumbnail. The constructor sets only the video
 * path, so on objects built here the thumbnail path stays null.
 */
package com.zensatro.data;

/**
 * A video attached to a message: the file (a local path before sending, the server's relative path
 * after) and the server's thumbnail of it.
 */
public class Video {
	String video_path;
	String thumb_path;

	public Video(String path) {
		video_path = path;
	}

	public String getVideoPath() {
		return video_path;
	}

	public String getThumbPath() {
		return thumb_path;
	}
}
