/*
 * Builds the country picker from two parallel resource arrays and sets the sound switch from the
 * stored setting. It routes clicks to back, the name screen, or the switch. A country pick sends
 * {"user":{"country_code":...}} through HttpHandler.putWithToken to account.json, and a failed or
 * refused request leaves Settings untouched. The switch state, by contrast, is written to Settings
 * at once with no request.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtatec.obtatec.adapters.ChangeCountryAdapter;
import com.obtatec.obtatec.adapters.CountryData;
import com.obtatec.obtatec.models.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings: change the name, pick the country, and allow sound downloads without wifi (read by
 * SynchronizationHandler).
 */
public class SettingsActivity extends Activity {
	ListView listView;
	ChangeCountryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);

		// Both arrays list the countries in the same order.
		String[] codes = getResources().getStringArray(R.array.country_codes);
		// codes drives the loop below; names needs at least as many entries, or names[i] throws.
		String[] names = getResources().getStringArray(R.array.country_names);
		final List<CountryData> data = new ArrayList<CountryData>();
		// Example: the third pair of entries becomes data.get(2), which is also the adapter's row
		// 2.
		for (int i = 0; i < codes.length; i++)
			data.add(new CountryData(codes[i], names[i]));

		listView = (ListView) findViewById(R.id.listCountries);
		adapter = new ChangeCountryAdapter(this, R.layout.row_country, data);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes data directly; this holds because the adapter was built from
				// this same list.
				changeCountry(data.get(position).countryCode);
			}
		});

		// Only "enabled" turns the switch on; "disabled" and no answer yet leave it off.
		((CompoundButton) findViewById(R.id.switchDownloadSounds)).setChecked(
				"enabled".equals(Settings.getValue("download_sounds_without_wifi")));
	}

	public void BtClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.buttonChangeName:
				Intent cn = new Intent(this, ChangeNameActivity.class);
				startActivity(cn);
				break;
			case R.id.switchDownloadSounds:
				// The switch is also routed through BtClick. By the time this runs, a click has
				// already toggled it, so isChecked is the new state.
				Settings.createOrUpdateField("download_sounds_without_wifi",
						((CompoundButton) v).isChecked() ? "enabled" : "disabled");
				break;
		}
	}

	/**
	 * The country is stored locally only after the server has accepted it.
	 */
	private void changeCountry(final String countryCode) {
		JSONObject jsonParams = new JSONObject();
		JSONObject jsonUser = new JSONObject();
		try {
			jsonUser.put("country_code", countryCode);
			jsonParams.put("user", jsonUser);
			// If building the entity fails, the catch below only logs: no request is sent and no
			// toast is shown.
			StringEntity params = new StringEntity(jsonParams.toString(), "UTF-8");

			if (hasConnection()) {
				// The no-connection branch below is taken before anything is sent.
				HttpHandler.putWithToken(getBaseContext(), "account.json", params, "application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						// countryCode is final so this callback can capture it; the value is
						// written only here.
						Settings.createOrUpdateField("country_code", countryCode);
						Toast.makeText(getApplicationContext(), "settings saved!", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						// Every failure gives this same toast, and the stored country is left
						// unchanged.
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
	}

	/**
	 * Same check as LoginActivity's: a missing active network counts as offline.
	 */
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}
}
