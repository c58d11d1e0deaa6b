/*
 * Holds the metadata of one examination. The constructor reads the app version, device model and
 * OS, splits the exam name into a timestamp and a name, and asks FileManager whether the exam is
 * multishot for the logged user. getDate and getMonth turn the timestamp into a Date and a month
 * label. addExifToPhoto writes a semicolon-separated key=value string built from these fields into
 * a photo's EXIF model tag.
 */
package com.britelin.deye.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.Build;

import com.britelin.deye.control.FileManager;
import com.britelin.deye.control.Utils;
import com.britelin.deye.db.User;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All fields are strings or a boolean, so the shallow copy made by clone shares nothing mutable.
 */
public class Examination implements Cloneable {
	public String timeStamp;
	public String name;
	public String examName;
	public String deviceName;
	public String deviceOS;
	public String deviceDEYE;
	public String appVersion;
	public String eye;
	public String tagForSort;
	public boolean isMultishot;

	public static final String LEFT_EYE = "L";
	public static final String RIGHT_EYE = "R";

	private static final String USER_COMMENT = "UserComment";
	
	private static final String DEVICE_NAME_KEY = "device_name";
	private static final String DEVICE_OS_KEY = "device_os";
	private static final String APP_VERSION_KEY = "app_version";
	private static final String DEYE_TYPE_KEY = "deye_type";
	private static final String EYE_KEY = "eye";
	private static final String PATIENT_REFERENCE_KEY = "patient_reference";
	private static final String FOCUS_KEY = "focus";
	private static final String FLASH_KEY = "flash";

	private static final String SEPARATOR = ";";
	private static final String EQUAL = "=";
	
	public Examination(Context context, String examName) {
		try {
			final PackageInfo pInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
		}
		this.examName = examName;
		// Exam names have the form "<timestamp>_<name>"
		String[] splits = examName.split("_");
		// Exactly one underscore is required: a name with two underscores splits into three parts
		// and takes the else branch, leaving an empty timestamp, so getDate later returns null.
		if (splits.length == 2) {
			timeStamp = splits[0];			
			name = splits[1];
		} else {
			timeStamp = "";
			name = "error";
			eye = "";
		}
		
		deviceOS = Build.VERSION.RELEASE;
		this.deviceDEYE = "D-EYE_11.01.01";
		deviceName = Utils.getDeviceName();

		User user = User.getLoggedUser(context);
		// Needs a logged-in user when the examination is built.
		isMultishot = FileManager.isMultishot(user.getUsernameHash(), examName);
		
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public Date getDate(){
		Date date = null;
		if(timeStamp != null && !timeStamp.isEmpty()){
			// The timestamp must match this 14-digit pattern; a parse failure is logged and null
			// is returned, the same as for an empty timestamp.
			SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				date = dateParser.parse(this.timeStamp);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
	public String getMonth(){
		String month = "";
		if(getDate() != null){
			SimpleDateFormat dateParser = new SimpleDateFormat("MMMM yyyy");
			// The month is formatted in the default locale, and only its first character is
			// upper-cased, so a lower-case month name comes out with a capital.
			month = dateParser.format(getDate()).substring(0, 1).toUpperCase() + dateParser.format(getDate()).substring(1);
		}
		return month;
	}

	public boolean addExifToPhoto(File photo){
		boolean res = false;
		try {
			ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
			// saveAttributes rewrites the file; an IOException from reading or saving makes the
			// method return false.
			exif.setAttribute(ExifInterface.TAG_MODEL, buildUserComment());
			exif.saveAttributes();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	private String buildUserComment(){
		String userComment = DEVICE_NAME_KEY + EQUAL + deviceName + SEPARATOR
				+ DEVICE_OS_KEY + EQUAL + deviceOS + SEPARATOR
				+ APP_VERSION_KEY + EQUAL + appVersion + SEPARATOR
				+ DEYE_TYPE_KEY + EQUAL + deviceDEYE + SEPARATOR
				+ EYE_KEY + EQUAL + eye + SEPARATOR
				+ PATIENT_REFERENCE_KEY + EQUAL + examName;
		return userComment;
	}

}
