/*
 * Shows a form for naming a new word list and posts it to the server as JSON through HttpHandler.
 * onCreate sets up Mixpanel and Google Analytics and records a screen view, and BtClick handles
 * both the back button and save. A save first checks that the name is non-empty and that a network
 * is up, then shows a blocking progress dialog that the response handler closes in onFinish. On
 * success the lists menu is flagged for reload and the screen closes; on failure it stays open.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NewListActivity extends Activity {
	private MixpanelAPI mMixpanel;
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must run before setContentView, which comes last in this method; Android refuses window
	    // features once content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));
	    
	    // The dispatch period is set on the shared GAServiceManager singleton, not on this
	    // screen's tracker.
	    GAServiceManager.getInstance().setDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
	    mGaInstance = GoogleAnalytics.getInstance(this);
	    mGaTracker = mGaInstance.getTracker(getResources().getString(R.string.ga_trackingId)); 
	    mGaTracker.sendView("Create new list");
	    setContentView(R.layout.activity_new_list);
	}
	
	@Override
	protected void onDestroy() {
	    // Flushing before super.onDestroy sends events queued on this screen, such as the
	    // list-created event.
	    mMixpanel.flush();
		super.onDestroy();
	}

	
	public void BtClick(View v) {
		switch(v.getId()) {
	    	case R.id.button_back:
	    		finish();
	    		break;
	    	case R.id.buttonSaveList:
				EditText editTxtListName = (EditText) findViewById(R.id.editListName);
				final String newListName = editTxtListName.getText().toString();
				
				// Only an empty field is rejected; a name made of spaces passes and is sent as
				// typed.
				if(newListName.length() > 0) {
					JSONObject jsonParams = new JSONObject();
					JSONObject jsonWL = new JSONObject();
					StringEntity params = null;
					try {
						jsonWL.put("name", newListName);
						jsonParams.put("word_list", jsonWL);
						// The body is {"word_list":{"name":<name>}}, encoded as UTF-8.
						params = new StringEntity(jsonParams.toString(), "UTF-8");
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if(hasConnection()) {
						// No dialog is shown if the activity is already finishing, which is why
						// onFinish checks for null before dismissing.
						ProgressDialog dialog = isFinishing() ? null : ProgressDialog.show(this, "", "Please wait..", true);
						HttpHandler.postWithToken(getBaseContext(), "word_lists.json", params, "application/json", new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								Toast.makeText(getBaseContext(), "list created!", Toast.LENGTH_LONG).show();
								
								// Allow refresh menu list
								TabsMainActivity.isListsMenuRefreshed = false;
								
								mMixpanel.track("Created new list", null);
								finish();
							}
							
				        	  @Override
				        	  public void onFailure(Throwable e, String response) {
				        		  // The screen stays open with the typed name, so the user can tap
				        		  // save again.
				        		  Toast.makeText(getBaseContext(), "something went wrong", Toast.LENGTH_LONG).show();
				        	  }
				        	  
				        	  @Override
				        	  public void onFinish() {
				        		  if(dialog != null) {
				        			  dialog.dismiss();
				        		  }
				        	  }
				        });
					} else {
						Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "enter list name", Toast.LENGTH_LONG).show();
				}
	    		break;
		}
	}
	
	
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo info = cm.getActiveNetworkInfo();

	    if (info == null || !info.isConnected()) {
	        return false;
	    }
	    
	    return true;
	}
}
