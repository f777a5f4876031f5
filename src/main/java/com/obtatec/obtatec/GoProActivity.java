package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.util.IabHelper;
import com.obtatec.obtatec.util.IabResult;
import com.obtatec.obtatec.util.Inventory;
import com.obtatec.obtatec.util.Purchase;
import com.obtatec.obtatec.util.Security;
import com.obtatec.obtatec.util.SkuDetails;
import com.obtatec.obtatec.util.ObtatecMonetizationApiHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription screen. The buy buttons stay unclickable until the inventory query has filled the
 * price fields, because the guest path in BtClick reads skuDetailsMonth and skuDetailsThreeMonths.
 */
public class GoProActivity extends Activity {
	/**
	 * Read only when launchBuyOnStart is true, so a caller must set both before starting this
	 * activity.
	 */
	public static String skuLaunchSubscription; // sku purchased on start when launchBuyOnStart is set
	public final static String SKU_MONTH_SUBSCRIPTION = "one_month_subscription";
	public final static String SKU_THREE_MONTHS_SUBSCRIPTION = "three_months_subscription";
	/**
	 * Queried only to show a struck-through reference price; this screen never buys or consumes
	 * it.
	 */
	final static String SKU_THREE_MONTHS_SUBSCRIPTION_REGULAR = "three_months_subscription_regular_price";
	GoProActivity that;
	
	private MixpanelAPI mMixpanel;

	// Debug tag, for logging
	static final String TAG = "Obtatec";

	// The helper object
	IabHelper mHelper;
	/**
	 * Null until the inventory query succeeds.
	 */
	SkuDetails skuDetailsMonth;
	SkuDetails skuDetailsThreeMonths;
	SkuDetails skuDetailsThreeMonthsRegular;
	
	// used to make the activity launch a subscription on his own after query is finished and that's it
	public static boolean launchBuyOnStart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_go_pro);

		that = this;

		mMixpanel = MixpanelAPI.getInstance(
				this,
				getResources().getString(
				R.string.mx_token));
		
		// disabling buy buttons
		findViewById(R.id.buttonBuy1).setClickable(false);
		findViewById(R.id.buttonBuy2).setClickable(false);

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, Security.getIabKey());

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);

		Log.d(TAG, "Starting setup.");
		// Setup runs asynchronously. On failure the buttons stay unclickable and the progress bar
		// stays visible.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Hooray, IAB is fully set up. Now, let's get an inventory of
				// stuff we own.
				// We need to query for items we own to recover existing
				// subscriptions.
				if (null != mHelper) {
					Log.d(TAG, "Setup successful. Querying inventory.");
					// Every SKU whose price is shown must be listed here, or the inventory holds
					// no details for it.
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(SKU_MONTH_SUBSCRIPTION);
					additionalSkuList.add(SKU_THREE_MONTHS_SUBSCRIPTION);
					additionalSkuList.add(SKU_THREE_MONTHS_SUBSCRIPTION_REGULAR);					
					mHelper.queryInventoryAsync(true, additionalSkuList,
							mGotInventoryListener);
				}
			}
		});
	}


	@Override
	protected void onDestroy() {
		mMixpanel.flush();
		super.onDestroy();
		
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			skuDetailsMonth = inventory.getSkuDetails(SKU_MONTH_SUBSCRIPTION);
			skuDetailsThreeMonths = inventory.getSkuDetails(SKU_THREE_MONTHS_SUBSCRIPTION);
			skuDetailsThreeMonthsRegular = inventory.getSkuDetails(SKU_THREE_MONTHS_SUBSCRIPTION_REGULAR);
			
			TextView price1 = (TextView)findViewById(R.id.txtPrice1);
			TextView price2 = (TextView)findViewById(R.id.txtPrice2);
			TextView price3 = (TextView)findViewById(R.id.txtPrice3);
			
			
			price1.setText(skuDetailsMonth.getPrice());
			price2.setText(skuDetailsThreeMonths.getPrice());
			price3.setText(skuDetailsThreeMonthsRegular.getPrice());
			// OR-ing keeps the existing paint flags and only adds strike-through.
			price3.setPaintFlags(price3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			findViewById(R.id.buyContainer1).setVisibility(View.VISIBLE);
			findViewById(R.id.buyContainer2).setVisibility(View.VISIBLE);
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			if (GoProActivity.launchBuyOnStart) {
				// Cleared before launching, so a later inventory query does not start a second
				// purchase.
				GoProActivity.launchBuyOnStart = false;
				mHelper.launchPurchaseFlow(that, skuLaunchSubscription, RC_REQUEST, mPurchaseFinishedListener);
			}
			
			// Send any owned purchases to backend and consume them once sent
			
			ObtatecMonetizationApiHandler monetizationApiHandler = new ObtatecMonetizationApiHandler();
			
			// A purchase is consumed only after the backend has accepted it. A failed send leaves
			// it owned, so the next query on this screen sends it again.
			Purchase  tempPurchase = inventory.getPurchase(SKU_MONTH_SUBSCRIPTION);
			if (monetizationApiHandler.sendPurchase(tempPurchase)) {
				Log.d(TAG, "send purchase one ok");
				mHelper.consumeAsync(tempPurchase, mConsumeFinishedListener);
			}
			else Log.d(TAG, "send purchase one error");
			
			tempPurchase = inventory.getPurchase(SKU_THREE_MONTHS_SUBSCRIPTION);
			if (monetizationApiHandler.sendPurchase(tempPurchase)) {
				Log.d(TAG, "send purchase three ok");
				mHelper.consumeAsync(tempPurchase, mConsumeFinishedListener);
			}
			else Log.d(TAG, "send purchase three error");
			
			// Setting buy buttons clickable again
			findViewById(R.id.buttonBuy1).setClickable(true);
			findViewById(R.id.buttonBuy2).setClickable(true);
			
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				return;
			}

			Log.d(TAG, "Purchase successful.");
			
			// Only the two buyable SKUs are reported to the backend; any other SKU is ignored.
			if (purchase.getSku().equals(SKU_MONTH_SUBSCRIPTION) || purchase.getSku().equals(SKU_THREE_MONTHS_SUBSCRIPTION)) {
				// send the purchase to backend, then show the congratulation screen if the user is pro
				ObtatecMonetizationApiHandler monetizationApiHandler = new ObtatecMonetizationApiHandler();
				// If sending fails, the purchase is not consumed and the screen stays open; the
				// next inventory query retries the send.
				if(monetizationApiHandler.sendPurchase(purchase)) {
					// After sending we can consume the purchased product
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					monetizationApiHandler = new ObtatecMonetizationApiHandler();
					monetizationApiHandler.checkSubscriptionStatus(); // After sending the purchase, we send request to ask subscription status 
					// Either way the screen closes. Only users who are already pro see the
					// congratulations screen.
					if (Settings.isPro()) {
						Intent gpc = new Intent(that, GoProCongratulationsActivity.class);
						startActivity(gpc);
						finish();
					} else finish();
				}
					
			}
			
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The consume result, success or failure, is not acted on.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
	};

	/**
	 * Request code for the purchase flow; mHelper matches it in handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// Results go through mHelper first so that mPurchaseFinishedListener runs. Results it does
		// not handle fall through to super.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Click handler for the back and buy buttons. Pro users just leave. Guests are sent to signup
	 * with the chosen SKU and price instead of buying.
	 */
	public void BtClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		
		case R.id.buttonBuy1: 
			if (!Settings.isGuest()) {
				if (Settings.isPro()) {
					finish();
					break;
				}
				JSONObject params = new JSONObject();
				try {
					// The "type" value is the subscription length in months: 1 here, 3 for
					// buttonBuy2.
					params.put("type", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mMixpanel.track("BuySelected",
						params);

				mHelper.launchPurchaseFlow(this, SKU_MONTH_SUBSCRIPTION,
						RC_REQUEST, mPurchaseFinishedListener);	
			} else {
				// finish() only schedules closing. The static signup fields below are still set
				// before SignupActivity starts.
				finish();
				SignupActivity.subscriptionPrice = skuDetailsMonth.getPrice();
				SignupActivity.skuSubscription = GoProActivity.SKU_MONTH_SUBSCRIPTION;
				Intent intentSignUp = new Intent(this, SignupActivity.class);
				startActivity(intentSignUp);
			}
			
			break;
		
		case R.id.buttonBuy2: 
			if (!Settings.isGuest()) {
				
				if (Settings.isPro()) {
					finish();
					break;
				}
				
				JSONObject params = new JSONObject();
				try {
					params.put("type", 3);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mMixpanel.track("BuySelected",
						params);

				mHelper.launchPurchaseFlow(this, SKU_THREE_MONTHS_SUBSCRIPTION,
						RC_REQUEST, mPurchaseFinishedListener);	
			} else {
				finish();
				SignupActivity.subscriptionPrice = skuDetailsThreeMonths.getPrice();
				SignupActivity.skuSubscription = GoProActivity.SKU_THREE_MONTHS_SUBSCRIPTION;
				Intent intentSignUp = new Intent(this, SignupActivity.class);
				startActivity(intentSignUp);
			}
			break;
		}
	}

}
