package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtatec.obtatec.models.DBSetup;
import com.obtatec.obtatec.models.Settings;

/**
 * The manifest's launcher. Seeds the database, then opens the main tabs for a logged-in user or
 * the tour for a new one, and finishes so Back does not return here.
 */
public class LauncherActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new DBSetup().seedDb();

		Intent i;
		if (Settings.isLoggedIn())
			i = new Intent(this, TabsMainActivity.class);
		else
			i = new Intent(this, TourWhatIsObtatecActivity.class);
		startActivity(i);
		finish();
	}
}
