/*
 * Classifies a file name as audio, video or photo by matching its ending exactly against each
 * list. Only all-lower and all-upper forms are listed, so "clip.Mp4" matches none.
 */
package com.lanvitia.content;

public class MediaStoreFilter {
	private static final String[] AUDIO_EXNAMES = {
			".mp3", ".MP3",
			".aac", ".AAC"
	};
	
	private static final String[] VIDEO_EXNAMES = {
			".mp4", ".MP4",
			".ts", ".TS"
	};
	
	private static final String[] PHOTO_EXNAMES = {
			".jpg", ".JPG",
			".png", ".PNG",
			".gif", ".GIF"
	};
	
	/**
	 * Returns true at the first listed ending that the name ends with.
	 */
	private static boolean fileFilter(String[] exNames, String fName) {
		boolean mark = false;
		
		for(String ex : exNames) {
			if(fName.endsWith(ex)) {
				mark = true;
				break;
			}
		}
		return mark;
	}
	
	public static boolean audioFilter(String fName) {
		return fileFilter(AUDIO_EXNAMES, fName);
	}
	
	public static boolean videoFilter(String fName) {
		return fileFilter(VIDEO_EXNAMES, fName);
	}
	
	public static boolean photoFilter(String fName) {
		return fileFilter(PHOTO_EXNAMES, fName);
	}
}
