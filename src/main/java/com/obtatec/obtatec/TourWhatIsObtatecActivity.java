package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

/**
 * First tour screen. Next opens the language picker without finishing, so Back returns here.
 */
public class TourWhatIsObtatecActivity extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tour_what_is_obtatec);
	}

	/**
	 * Next comes back enabled each time this screen shows, Back from the language screen included.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ImageButton next = (ImageButton) findViewById(R.id.btnNext);
		next.setClickable(true);
		next.setImageResource(R.drawable.lang_next);
	}

	public void BtClick (View v) {
	  switch (v.getId()) {
	    case R.id.btnNext:
	    	// Disabled until onResume, to stop a double tap from opening the language screen twice.
	    	v.setClickable(false);
	    	((ImageButton)v).setImageResource(R.drawable.lang_next_inverted);
	    	Intent i = new Intent(TourWhatIsObtatecActivity.this, TourChoseLanguageActivity.class);
	    	startActivity(i);
	    	break;
	  }
	}
}
