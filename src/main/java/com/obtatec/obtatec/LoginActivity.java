/*
 * Builds {"user":{"email","password"}} from the two fields and posts it to sessions.json. The
 * button stays unclickable until a failure callback restores it. On success every field of the
 * returned user object is copied into Settings, followed by the auth token and is_quest set to
 * "false", and then the main tabs open and this screen finishes. The static logout helper wipes
 * the local database and resets the main tabs' shared static state.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtatec.obtatec.models.DBSetup;
import com.obtatec.obtatec.models.Settings;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in a registered user with email and password. The returned user fields and token are
 * stored like TourChoseLanguageActivity stores a guest's, then the main tabs open.
 */
public class LoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
	}

	public void BtClick(View v) {
		switch (v.getId()) {
			case R.id.buttonLogin:
				JSONObject jsonParams = new JSONObject();
				JSONObject jsonUser = new JSONObject();
				StringEntity params = null;
				try {
					jsonUser.put("email", ((EditText) findViewById(R.id.editEmail)).getText().toString());
					jsonUser.put("password", ((EditText) findViewById(R.id.editPassword)).getText().toString());
					jsonParams.put("user", jsonUser);
					params = new StringEntity(jsonParams.toString(), "UTF-8");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Only the active network's connected state is checked; with none, a short toast
				// appears and nothing is sent.
				if (hasConnection()) {
					// Enabled again only when the login fails.
					v.setClickable(false);
					HttpHandler.post(getBaseContext(), "sessions.json", params, "application/json", new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							try {
								JSONObject user = response.getJSONObject("user");
								// Each key is stored through getString, so numeric or boolean
								// values are saved as their text. A JSONException stops the
								// copying partway, but the tabs still open below.
								Iterator<?> iterator = user.keys();
								while (iterator.hasNext()) {
									String key = (String) iterator.next();
									Settings.createOrUpdateField(key, user.getString(key));
								}
								// Written after the user's own fields.
								Settings.createOrUpdateField("AUTHENTICATION_TOKEN", response.getString("auth_token"));
								Settings.createOrUpdateField("is_quest", "false");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Reached whether or not the parsing above succeeded.
							Intent i = new Intent(getApplicationContext(), TabsMainActivity.class);
							startActivity(i);
							finish();
						}

						@Override
						public void onFailure(Throwable e, JSONObject response) {
							// The button is looked up by id because v belongs to the outer method;
							// this undoes the setClickable(false) made before posting.
							findViewById(R.id.buttonLogin).setClickable(true);
							Toast.makeText(getApplicationContext(), "wrong email or password", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * Removes all local data and forgets which lists were shown or refreshed, so the next user
	 * starts clean.
	 */
	public static void clearApplicationAfterLogout() {
		// Clears the database and then the static fields TabsMainActivity keeps between screens,
		// so the next user does not inherit the last list id, the refreshed-list set or the menu's
		// refreshed flag.
		DBSetup.clearDb();
		TabsMainActivity.currentWordsListId = "";
		TabsMainActivity.refreshedListsIds.clear();
		TabsMainActivity.isListsMenuRefreshed = false;
	}

	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo yields null when there is no default network, hence the null check
		// first.
		return (activeNetwork != null && activeNetwork.isConnected());
	}
}
