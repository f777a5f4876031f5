/*
 * Lets the user edit their account name. The field is filled from the locally stored "name"
 * setting, and the save button sends the typed text as {"user":{"name":...}} in a PUT to
 * account.json. Only after the server reports success is the new name written to local settings
 * and the screen closed. A failure shows a toast and leaves both the screen and the stored name
 * unchanged. Without a connection nothing is sent.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtatec.obtatec.models.Settings;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNameActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_name);
		
		initTexts();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the stored name on every resume, so any unsaved text in the field is replaced.
		// On first launch the field is filled twice, once from onCreate and once here.
		initTexts();
	}

	/**
	 * Dispatches on the clicked view's id; any id other than the two handled here does nothing.
	 */
	public void BtClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.buttonChangeName:
				JSONObject jsonParams = new JSONObject();
				JSONObject jsonUser = new JSONObject();

				try {
					// Captured as final at click time so the async success callback stores exactly
					// the name that was sent, even if the field changes meanwhile.
					final String newName = ((EditText) findViewById(R.id.userName)).getText().toString();
					
					jsonUser.put("name", newName);
					jsonParams.put("user", jsonUser);
					StringEntity params = new StringEntity(jsonParams.toString(), "UTF-8");
					
					
					// The body is built before the connection check, so a JSON or encoding error
					// ends the click with only a printed stack trace and no toast.
					if (hasConnection() == true) {
						HttpHandler.putWithToken(getBaseContext(), "account.json", params, "application/json", new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								Toast.makeText(getApplicationContext(), "settings saved!", Toast.LENGTH_LONG).show();

								// The local setting changes only after the server has accepted the
								// name, which keeps the two in step.
								Settings.createOrUpdateField("name", newName);
								finish();
							}

							@Override
							public void onFailure(Throwable e, JSONObject response) {
								Toast.makeText(getApplicationContext(), "something goes wrong", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
		}
	}
	
	private void initTexts() {
		final String username = Settings.getValue("name");
		
		EditText nameEdit = (EditText) findViewById(R.id.userName);
		nameEdit.setText(username);
	}
	
	/**
	 * Reports online only when an active network exists and says it is connected; a null active
	 * network counts as offline.
	 */
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		return (activeNetwork != null && activeNetwork.isConnected());
	}
}
