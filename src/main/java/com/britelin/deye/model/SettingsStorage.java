/*
 * Keeps the capture settings (preview zoom, photo interval, number of shots, video length, video
 * quality and audio) as label strings in one private SharedPreferences file. Each getter returns
 * the stored label or a fixed default. Each setter writes one key and commits at once, returning
 * whether the write succeeded. Setters store whatever string they are given without checking it
 * against the constants here.
 */
package com.britelin.deye.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStorage {
	private static final String PREFS_NAME = "DEYE_Settings";

	public static final String ZOOM_KEY = "ZOOM_KEY";
	public static final String Z100 = "100%";
	public static final String Z125 = "125%";
	public static final String Z150 = "150%";
	public static final String Z175 = "175%";
	public static final String Z200 = "200%";

	public static final String TIME_KEY = "TIME_KEY";
	public static final String V1 = "0.1 sec";
	public static final String V2 = "0.2 sec";
	public static final String V3 = "0.5 sec";
	public static final String V4 = "1 sec";
	public static final String V5 = "2 sec";

	public static final String NUM_SHOOT_KEY = "NUM_SHOOT_KEY";
	public static final String S1 = "5 photos";
	public static final String S2 = "10 photos";
	public static final String S3 = "15 photos";
	public static final String S4 = "20 photos";
	public static final String S5 = "25 photos";
	public static final String S6 = "30 photos";
	public static final String S7 = "60 photos";

	public static final String MIN_VIDEO_KEY = "MIN_VIDEO_KEY";
	public static final String M1 = "30 sec";
	public static final String M2 = "1 min";
	public static final String M3 = "2 min";

	public static final String Q_VIDEO_KEY = "Q_VIDEO_KEY";
	public static final String Q1 = "Low Quality (480p)";
	public static final String Q2 = "Standard Quality (720p)";
	public static final String Q3 = "High Quality (1080p)";

	public static final String A_VIDEO_KEY = "A_VIDEO_KEY";
	public static final String A1 = "Yes";
	public static final String A2 = "No";

	/**
	 * Static, so every instance reads and writes the same preferences; one SettingsStorage must be
	 * constructed before any getter or setter runs, since both start null.
	 */
	private static SharedPreferences userSett = null;
	private static SharedPreferences.Editor editor;

	/**
	 * The preferences and editor are static and are fetched only by the first instance. Contexts
	 * passed later are ignored, and all instances share one editor. MODE_PRIVATE keeps the file private
	 * to the app.
	 */
	public SettingsStorage(Context context) {
		if (userSett == null) {
			userSett = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			editor = userSett.edit();
		}
	}

	/**
	 * Defaults when a key was never written: zoom 125%, interval 0.2 sec, 20 photos, 1 min of
	 * video, 720p and no audio.
	 */
	public String getZoomValue() {
		return userSett.getString(ZOOM_KEY, Z125);
	}

	public String getPhotoTime() {
		return userSett.getString(TIME_KEY, V2);
	}

	public String getNumShoot() {
		return userSett.getString(NUM_SHOOT_KEY, S4);
	}

	public String getVideoTime() {
		return userSett.getString(MIN_VIDEO_KEY, M2);
	}

	public String getVideoQuality() {
		return userSett.getString(Q_VIDEO_KEY, Q2);
	}

	public String getAudioVideo() {
		return userSett.getString(A_VIDEO_KEY, A2);
	}

	public boolean setZoomValue(String value) {
		editor.putString(ZOOM_KEY, value);
		// commit writes synchronously and returns false if the write fails. Because all instances
		// share one editor, a put still pending from another setter is saved by this commit as
		// well.
		return editor.commit();
	}

	public boolean setPhotoTime(String value) {
		editor.putString(TIME_KEY, value);
		return editor.commit();
	}
	
	public boolean setNumShoot(String value) {
		editor.putString(NUM_SHOOT_KEY, value);
		return editor.commit();
	}
	
	public boolean setVideoTime(String value){
		editor.putString(MIN_VIDEO_KEY, value);
		return editor.commit();
	}
	
	public boolean setVideoQuality(String value){
		editor.putString(Q_VIDEO_KEY, value);
		return editor.commit();
	}
	
	public boolean setAudioVideo(String value){
		editor.putString(A_VIDEO_KEY, value);
		return editor.commit();
	}
}
