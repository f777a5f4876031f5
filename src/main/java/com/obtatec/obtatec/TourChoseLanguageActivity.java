/*
 * Lets a new user pick a native language from a dialog, then registers the device with the server
 * and moves on through the tour. The dialog handler stores a two-letter code in nativeLang. The
 * Next branch of BtClick maps that code to language ids, adds the device id and a SHA-1 salt, and
 * posts the JSON to account.json only when a network is connected. On success the returned user
 * fields and auth token are saved in Settings, a Mixpanel event is sent, and TourPluginActivity
 * replaces this screen. On failure, or with no connection, the Next button is restored so the user
 * can retry.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtatec.obtatec.models.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TourChoseLanguageActivity extends Activity {

	/**
	 * Looked up once in onCreate and updated by the language dialog, so its image shows the
	 * current choice.
	 */
	private ImageButton btnNativeLang;
	/**
	 * Two-letter code read by the Next branch; it starts as "es", the same value the dialog's
	 * first item sets.
	 */
	private String nativeLang = "es";
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	/**
	 * Kept as a field so the success handler can track the selection after the server replies.
	 */
	private MixpanelAPI mMixpanel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		GAServiceManager.getInstance().setDispatchPeriod(this.getResources().getInteger(R.integer.ga_dispatchPeriod));
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(this.getResources().getString(R.string.ga_trackingId));
		mMixpanel = MixpanelAPI.getInstance(this, this.getResources().getString(R.string.mx_token));
		
		mGaTracker.sendView("Choose language");
		
		setContentView(R.layout.activity_tour_chose_language);
        
        // Only valid after setContentView, since findViewById searches the inflated layout.
        btnNativeLang = (ImageButton) findViewById(R.id.btnNativeLang);
		
	}
	

	
	/**
	 * Shared click handler for the screen's buttons, dispatched on view id. Each branch greys and
	 * disables its button first, so a second tap cannot start the same action twice.
	 */
	public void BtClick (View v) {
	  switch (v.getId()) {
	  	case R.id.btnLogin:
	  		((ImageButton)v).setImageResource(R.drawable.login_inverted);
	  		v.setClickable(false);
	  		Intent i = new Intent(TourChoseLanguageActivity.this, LoginActivity.class);
	  		startActivity(i);
	  		// finish removes this screen, so Back from login does not return to the language
	  		// choice.
	  		finish();
	  		break;
	    case R.id.btnNext:
	    	v.setClickable(false);
	    	((ImageButton)v).setImageResource(R.drawable.lang_next_inverted);
	    	JSONObject jsonParams = new JSONObject();
	    	JSONObject jsonUser = new JSONObject();
	    	StringEntity params = null;
			try {
				// words_language_id is 1 for every choice; only definitions_language_id varies,
				// from 1 for "en" to 9 for "vi". For example, "pl" sends
				// {"words_language_id":1,"definitions_language_id":2}.
				if (nativeLang == "en") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 1);
				} else
				if (nativeLang == "pl") { 
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 2);
				} else
				if (nativeLang == "es") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 3);
				} else
				if (nativeLang == "ar") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 4);
				} else
				if (nativeLang == "zh") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 5);
				} else	
				if (nativeLang == "tr") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 6);
				} else		
				if (nativeLang == "pt") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 7);
				} else		
				if (nativeLang == "ru") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 8);
				}	else		
				if (nativeLang == "vi") {
					jsonUser.put("words_language_id", 1);
					jsonUser.put("definitions_language_id", 9);
				}			
				
				jsonParams.put("user", jsonUser);
				jsonParams.put("device_id", Settings.getDeviceId());
				// The salt is the SHA-1 of deviceId + ":" + user_salt, sent as 40 lowercase hex
				// characters next to the plain device id.
				String salt = Settings.getDeviceId() + ":" + Settings.user_salt;
				salt = SHA1(salt);
				jsonParams.put("salt", salt);
				params = new StringEntity(jsonParams.toString(), "UTF-8");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			// check network connection
			if (hasConnection()) {
			HttpHandler.post(getBaseContext(), "account.json", params, "application/json", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject response) {
					try {
						JSONObject user = response.getJSONObject("user");
						Iterator<?> iterator = user.keys( );
						// Every field of the returned user object is stored as a string under its
						// own key, so Settings mirrors whatever fields the server sends.
						while( iterator.hasNext( ) ){
						   String key = (String) iterator.next( );
						   String val = user.getString(key); 
						   Settings.createOrUpdateField(key, val);
						}
						// Stored after the user loop, so these two values overwrite any user field
						// with the same name.
						Settings.createOrUpdateField("AUTHENTICATION_TOKEN", response.getString("auth_token"));
						Settings.createOrUpdateField("is_quest", "true");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    	
			    	JSONObject props = new JSONObject();
			        try {
						// This value only exists if the user object above carried a
						// definitions_language_symbol key, so the tracking has to come after the
						// storing loop.
						props.put("language", Settings.getValue("definitions_language_symbol"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        mMixpanel.track("Language Selected", props);
			        
			        // finish drops this screen, so Back from the plugin tour does not return here.
			        Intent i = new Intent(getApplicationContext(), TourPluginActivity.class);
					startActivity(i);
					finish();
				}

				@Override
				public void onFailure(Throwable e, JSONObject response) {
					// Called when the server answered with a JSON error body. The Next button gets
					// its normal image and its click back so the user can retry.
					findViewById(R.id.btnNext).setClickable(true);
					((ImageButton) findViewById(R.id.btnNext)).setImageResource(R.drawable.lang_next);
					Toast t = Toast.makeText(getApplicationContext(), "bad data entered", Toast.LENGTH_LONG);
					t.show();
				}
				
				@Override
				public void onFailure(Throwable e) {
					// Called for failures without a JSON body. It restores the button the same way
					// but shows the server-error string.
					findViewById(R.id.btnNext).setClickable(true);
					((ImageButton) findViewById(R.id.btnNext)).setImageResource(R.drawable.lang_next);
					Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.http_server_error), Toast.LENGTH_LONG);
					t.show();
				}
				
			});
			} else {
				// doesn't have connectivity
				v.setClickable(true);
				((ImageButton)v).setImageResource(R.drawable.lang_next);
				Toast t = Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT);
				t.show();
			};
	    	break;
	    	
	    case R.id.btnNativeLang:
	    	// Item order matters: the dialog handler maps indexes 0 to 7 to fixed codes, and index
	    	// 8 (the last item), or any other index, to "en".
	    	CharSequence[] nlangs = new CharSequence[] {"Espa\u00F1ol", "\u4E2D\u6587", "\u0627\u0644\u0639\u0631\u0628\u064A\u0629", "\u0420\u0443\u0441\u0441\u043A\u0438\u0439", "Vi\u1EC7t", "T\u00FCrk\u00E7e", "Portugu\u00EAs", "Polski", "Other language"};
	    	new AlertDialog.Builder(TourChoseLanguageActivity.this)
	    	.setTitle("Pick native language")
	        .setItems(nlangs, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   // Each branch sets both the button image and nativeLang, so the choice shown
	        	   // and the code that Next sends stay in step.
	        	   if (which == 0) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_es);
	        		   nativeLang = "es";
	        	   } else		 
	        	   if (which == 1) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_cn);
	        		   nativeLang = "zh";
	        	   } else
	        	   if (which == 2) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_ar);
	        		   nativeLang = "ar";
	        	   } else		
	        	   if (which == 3) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_ru);
	        		   nativeLang = "ru";
	        	   } else
	        	   if (which == 4) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_vn);
	        		   nativeLang = "vi";
	        	   } else
	        	   if (which == 5) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_tr);
	        		   nativeLang = "tr";
	        	   } else
	        	   if (which == 6) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_pt);
	        		   nativeLang = "pt";
	        	   } else
	        	   if (which == 7) {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_pl);
	        		   nativeLang = "pl";
	        	   } else {
	        		   btnNativeLang.setImageResource(R.drawable.lava_lang_en);
	        		   nativeLang = "en";
	        	   }
	           }
	    	}).show();
	    	break;
	    
	  	}
	}
	
	/**
	 * True only when an active network exists and reports connected; a null NetworkInfo, as when
	 * no network is active, gives false.
	 */
	private boolean hasConnection() {
		final ConnectivityManager cm = (ConnectivityManager)
		        getSystemService(Context.CONNECTIVITY_SERVICE);

    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnected()) {
    	    return true;
    	}
    	return false;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
	 * twice per byte, because two_halfs++ < 1 is true on the first check and false on the second.
	 * For byte 0x3C, the high nibble 3 gives '3', then the low nibble 12 gives 'a' + 2 = 'c'. The
	 * & 0x0F after >>> 4 discards the sign bits of a negative byte, so (byte) 0xFF still gives
	 * "ff".
	 */
	private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
	
	/**
	 * Hashes the string's ISO-8859-1 bytes with SHA-1 and returns the 20-byte digest as 40 hex
	 * characters via convertToHex. The length passed to update is the character count, which
	 * equals the byte count because ISO-8859-1 encodes one byte per character.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
