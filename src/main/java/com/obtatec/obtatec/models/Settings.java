/*
 * Stores app settings as name/value string rows and builds typed helpers on them.
 * createOrUpdateField and getValue are the shared upsert and lookup. The device id is created once
 * when the class loads, then hashed and saved, and getDeviceId writes it back whenever the stored
 * row differs. isPro, isLoggedIn and isGuest read the expiration, token and guest rows.
 */
package com.obtatec.obtatec.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

@Table(name = "Settings")
public class Settings extends Model {
	
	@Column(name = "Name")
    public String name;
	@Column(name = "Value")
    public String value;
	
	public Settings() {
        super();
    }
	
	public static String user_salt = "USER_SALT_PLACEHOLDER";
	
	/**
	 * This is set when the class loads, so the database must be usable before any Settings member
	 * is first touched.
	 */
	public static final String _deviceId = getInitDeviceId();
	
	/**
	 * If several rows share the name, only the one executeSingle returns is updated.
	 */
	public static void createOrUpdateField(String name, String value) {
		Settings temp = new Select().from(Settings.class).where("Name = ?", name).executeSingle();
		if (temp == null) {
			temp = new Settings();
			temp.name = name;
			temp.value = value;
			temp.save();
		} else {
			temp.value = value;
			temp.save();
		}
	}
	
	public static String getValue(String name) {
		Settings temp = new Select().from(Settings.class).where("Name = ?", name).executeSingle();
		return temp != null ? temp.value : null;
	}

	private static String getInitDeviceId() {
		String deviceId = getValue("deviceId");
		if (deviceId == null) {
			deviceId = "com.obtatec" + new java.util.Date().toString();
			Random generator = new Random();
			String rand = generator.nextInt() + "";
			deviceId += rand;
			
			try {
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        byte[] array = md.digest(deviceId.getBytes());
		        StringBuffer sb = new StringBuffer();
		        // ORing with 0x100 forces a three-digit hex string, and substring(1,3) keeps the
		        // low two digits, so each byte gives exactly two characters: 0x0A becomes "10a"
		        // and then "0a".
		        for (int i = 0; i < array.length; i++) {
		          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		       }
		        deviceId = sb.toString();
		    } catch (NoSuchAlgorithmException e) {}
			
			// If MD5 is unavailable, the unhashed seed string is the value saved.
			createOrUpdateField("deviceId", deviceId);
		}
		return deviceId;
	}
	
	public static String getDeviceId() {
		String id = getValue("deviceId");
		// This also covers a null stored value, for example after clearDb, by restoring the row
		// from the cached id.
		if (!Settings._deviceId.equals(id)) {
			createOrUpdateField("deviceId", _deviceId);
		}
		return Settings._deviceId;
	}
	
	public static boolean isPro() {
		boolean isPro = false;
		String expiration = getValue("expiration");
		// Expects "year-month-day" with numeric parts. The calendar sits at midnight of that day,
		// so pro status ends when the day begins. A missing row throws NullPointerException and a
		// non-number throws NumberFormatException, and both leave isPro false.
		try {
			// GregorianCalendar months are zero-based
			GregorianCalendar ed = new GregorianCalendar(Integer.parseInt(expiration.split("-")[0]), Integer.parseInt(expiration.split("-")[1]) - 1, Integer.parseInt(expiration.split("-")[2]));
			Date d = new Date();
			isPro = d.getTime() < ed.getTime().getTime() ? true : false;
		} catch(NullPointerException | NumberFormatException e) {
			// not pro
		}
		return isPro;
	}
	
	public static boolean isLoggedIn() {
		// Only checks that a token row exists, whatever its value.
		return !new Select()
	    	.from(Settings.class)
	    	.where("Name = ?", "AUTHENTICATION_TOKEN").execute().isEmpty();
	}
	
	public static boolean isGuest() {
		String isGuest = getValue("is_quest"); // yes with 'q'
		return isGuest != null && isGuest.equals("true");
	}
}
