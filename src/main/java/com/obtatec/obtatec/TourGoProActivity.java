package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.obtatec.obtatec.util.IabHelper;
import com.obtatec.obtatec.util.IabResult;
import com.obtatec.obtatec.util.Inventory;
import com.obtatec.obtatec.util.Security;
import com.obtatec.obtatec.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Final tour step. It asks in-app billing for the monthly subscription price, shows it, and only
 * then enables Buy.
 */
public class TourGoProActivity extends Activity {
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	TourGoProActivity that;

	SkuDetails skuDetailsMonth;
	static final String TAG = "Obtatec";
	
	// The helper object
    IabHelper mHelper;
    
    static final int RC_REQUEST = 10001;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // This SKU id must match the one added to the query list in onCreate.
            skuDetailsMonth = inventory.getSkuDetails("one_month_subscription");
            TextView price = (TextView) findViewById(R.id.txtPrice);
            price.setText(skuDetailsMonth.getPrice());
    		// Buy becomes clickable only here. If setup or the query fails, it stays disabled.
    		findViewById(R.id.btnBuy).setClickable(true);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		that = this;
		GAServiceManager.getInstance().setDispatchPeriod(this.getResources().getInteger(R.integer.ga_dispatchPeriod));
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(this.getResources().getString(R.string.ga_trackingId));
		
		mGaTracker.sendView("Tour go pro");
		setContentView(R.layout.activity_tour_go_pro);
		
		// Disabled until the inventory query has filled in the price.
		findViewById(R.id.btnBuy).setClickable(false);
		
		Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, Security.getIabKey());
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);
        
		Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            	
            	Log.d(TAG, "Setup finished.");
            	
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                
                Log.d(TAG, "Setup successful. Querying inventory.");
                List<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add("one_month_subscription");
                // Passing true requests SKU details and not just ownership, which is what makes
                // getPrice available in the listener.
                mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
            }
        });
	}
	
	public void BtClick (View v) {
	  switch (v.getId()) {
	    case R.id.btnBuy:
	    	// Buy does not start a purchase here. It hands off to TabsMainActivity with the
	    	// sign-up flag set, and this activity is not finished.
	    	v.setClickable(false);
	    	((ImageButton)v).setImageResource(R.drawable.btn_go_pro_tour_inverted);
	    	// open the main screen and go straight to sign-up
	    	TabsMainActivity.startSignUpActivity = true;
	    	SignupActivity.subscriptionPrice = skuDetailsMonth.getPrice();
			Intent intent = new Intent(TourGoProActivity.this, TabsMainActivity.class);
	    	startActivity(intent);
	    	break;
	    	
	    case R.id.buttonStartFree:
	    	v.setClickable(false);
	    	((ImageButton)v).setImageResource(R.drawable.btn_start_free_inverted);
	      	Intent i = new Intent(this, TabsMainActivity.class);
			startActivity(i);
	    	break;
	  }
	}
	
	/**
	 * The helper consumes results of flows it started, and anything else goes to the default
	 * handling.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
