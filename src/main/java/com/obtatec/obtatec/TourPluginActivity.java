/*
 * Offers to email plugin instructions or to skip ahead, and either way leads to TourGoProActivity.
 * Send Instructions posts the address from editEmail as {"email": ...} to
 * plugin_instructions_notifiers.json via postWithToken. On success a toast is shown and the tour
 * moves on; a failure with a JSON body re-enables the button for another try.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TourPluginActivity extends Activity {


	/**
	 * Holds this activity so the anonymous response handler, where this refers to the handler, can
	 * build its Intent.
	 */
	TourPluginActivity that;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		that = this;
		
		setContentView(R.layout.activity_tour_plugin);
		
	}

	public void BtClick (View v) {
	  switch (v.getId()) {
	    case R.id.btnSkip:
	    	// Disabled before navigating so a double tap cannot open the next screen twice; finish
	    	// keeps Back from returning here.
	    	v.setClickable(false);
	    	((ImageButton)v).setImageResource(R.drawable.btn_skip_inverted);
	    	Intent i = new Intent(this, TourGoProActivity.class);
	    	startActivity(i);
	    	finish();
	    	break;
	    	
	    case R.id.btnSendInstructions:
	    	((ImageButton)v).setImageResource(R.drawable.btn_savemeinstructions_inverted);
	    	v.setClickable(false);
	    	// Final copy so the failure callback can restore this button's image and click state.
	    	final View button = v;
	    	// The address is sent as typed, with no format check here.
	    	String email = ((EditText)findViewById(R.id.editEmail)).getText().toString();
	    	StringEntity params = null;
	    	JSONObject p = new JSONObject();
	    	try {
	    		p.put("email", email);
	    		params = new StringEntity(p.toString(), "UTF-8");
	    	} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	
	    	HttpHandler.postWithToken(getBaseContext(), "plugin_instructions_notifiers.json", params, 
					"application/json", new JsonHttpResponseHandler() {
			    		
			    		@Override
			    		public void onSuccess(JSONObject response){
			    			Toast t = Toast.makeText(getApplicationContext(), "instructions sent", Toast.LENGTH_LONG);
			    			t.show();
			    			// As in the Skip branch, finish drops this screen once the next one
			    			// starts.
			    			Intent i = new Intent(that, TourGoProActivity.class);
	        		    	startActivity(i);
	        		    	finish();
			    		};
			    		
			    		@Override
			    		public void onFailure(Throwable e, JSONObject response){
			    			Toast t = Toast.makeText(getApplicationContext(), "something goes wrong", Toast.LENGTH_LONG);
			    			t.show();
			    			((ImageButton)button).setImageResource(R.drawable.btn_savemeinstructions);
			    			button.setClickable(true);
			    		};
			    		
			    	});
	    	break;
	  }
	}
}
