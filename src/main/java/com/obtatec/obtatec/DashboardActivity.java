/*
 * Shows the daily progress screen. It compares today's points with a goal that steps up through
 * bronze, silver and gold badges, shows either a start-here hint or a test button, and opens the
 * test, the settings and TabsMainActivity's left sliding menu. Every number comes from a string
 * setting parsed to an int. The static that field and the public drawDashboard let other code
 * redraw the live screen. On create it identifies the user to Mixpanel by the stored email, draws,
 * and calls SynchronizationHandler.trainingFinish; Mixpanel is flushed on destroy.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.slidingmenu.lib.SlidingMenu;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.WordsList;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends Activity {
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static DashboardActivity that;

	private MixpanelAPI mMixpanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard);

		that = this;
		
		mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token) );

		mMixpanel.identify(Settings.getValue("email"));
		mMixpanel.getPeople().identify(Settings.getValue("email"));

		mMixpanel.getPeople().set("$email", Settings.getValue("email"));
		
		drawDashboard();
		
		SynchronizationHandler.trainingFinish(getBaseContext());
	}
	
	@Override
	protected  void onDestroy() {
	    // Flush mixPanel
	    mMixpanel.flush();

	    super.onDestroy();
	}

	/**
	 * Each setting is parsed as an int. If any of them fails to parse, the exception is swallowed
	 * and the rest of the drawing is skipped. Because initTexts runs first, a bad points_total
	 * leaves the texts updated but the visibility toggles below untouched. Prefixing with "" turns
	 * a missing value into "null", which also fails to parse.
	 */
	public void drawDashboard() {
		try {
			initTexts(Integer.parseInt(Settings.getValue("points_today")), Integer.parseInt(Settings.getValue("daily_goal")));

			// With no points yet, a start hint is shown and its arrow bounces 20 px up and back
			// every 800 ms, repeating forever.
			if ( Integer.parseInt(""+Settings.getValue("points_total")) > 0) {
				findViewById(R.id.startHere).setVisibility(View.GONE);
				findViewById(R.id.doTestRowProgressBar).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.doTestRowProgressBar).setVisibility(View.GONE);
				findViewById(R.id.startHere).setVisibility(View.VISIBLE);
				
				View startHereArrow = findViewById(R.id.startHereArrow);
			    ObjectAnimator anim = ObjectAnimator.ofFloat(startHereArrow, "translationY", -20, 0, -20);
			    anim.setDuration(800);
			    anim.setRepeatCount(ValueAnimator.INFINITE);
			    anim.start(); 
			
			}

			// The test button appears if any memo word is stored or any list has WordsCount > 0.
			// Showing it also hides the progress bar turned on above, so that bar stays visible
			// only when the user has points but nothing to test.
			if (new Select().from(MemoWord.class).execute().size() > 0 || new Select().from(WordsList.class).where("WordsCount > 0").execute().size() > 0) {
				findViewById(R.id.button_do_test).setVisibility(View.VISIBLE);
				findViewById(R.id.doTestRowProgressBar).setVisibility(View.GONE);
			} else {
				findViewById(R.id.button_do_test).setVisibility(View.GONE);			
			}
		} catch(NumberFormatException nFE) {
			
		}
	}

	/**
	 * Goal steps: with goal 10 and 12 points, 12 >= 10 gives silver with goal 30, and 12 < 30
	 * stops there, leaving 18 points and 12*100/30 = 40% progress. With 35 points, silver (goal
	 * 30) is passed too, giving gold with goal 60, 25 left and 58% progress. With 60 or more,
	 * points_left <= 0 and the finished box is shown instead.
	 */
	private void initTexts(int points_today, int daily_goal) {
		String badge_type = "bronze";
		
		if (points_today >= daily_goal) {
			daily_goal = daily_goal * 3;
			badge_type = "silver";
		}
		if (points_today >= daily_goal) {
			daily_goal = daily_goal * 2;
			badge_type = "gold";
		}
		
		TextView t;
		
		t = (TextView) findViewById(R.id.pointsTodayText);
		t.setText(""+points_today);
		
		int points_left = daily_goal - points_today;
		

		ImageView imgBadge = (ImageView) findViewById(R.id.imgBadge);
		findViewById(R.id.boxProgressProgressBar).setVisibility(View.GONE);

		if (points_left > 0) {
			t = (TextView) findViewById(R.id.points_left_text);
			t.setText(""+points_left);
			
			if (badge_type == "bronze")
				imgBadge.setImageResource(R.drawable.lava_bbrown);
			else if (badge_type == "silver")
				imgBadge.setImageResource(R.drawable.lava_bsilver);
			else
				imgBadge.setImageResource(R.drawable.lava_bgold);
			
			// Integer division truncates, so progress is rounded down to a whole percent of the
			// current goal.
			int progress = points_today*100 / daily_goal;
			
			drawProgress(progress);

			findViewById(R.id.boxProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.boxYey).setVisibility(View.GONE);
		} else {
			imgBadge.setImageResource(R.drawable.lava_3_badges);
			findViewById(R.id.boxProgress).setVisibility(View.GONE);
			findViewById(R.id.boxYey).setVisibility(View.VISIBLE);
		}
	}

	public void drawProgress(int progress) {
		ProgressBar p = (ProgressBar) findViewById(R.id.progressBar1);
		
		p.setProgress(progress);
	}

	public void BtClick(View v) {
		switch (v.getId()) {
			case R.id.button_sliding_menu_left:
				TabsMainActivity.getMenuLeft().showMenu();
				// Opening the menu starts a list refresh only when online and only if
				// TabsMainActivity has not yet marked the lists as refreshed.
				if (hasConnection() && TabsMainActivity.isListsMenuRefreshed == false)
					TabsMainActivity.pullToRefreshView.setRefreshing();
				break;
			case R.id.button_do_test:
				
				JSONObject object = new JSONObject();

				try {
					object.put("place", "dashboard");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Intent i = new Intent(this, TestActivity.class);
				startActivity(i);
				break;
			case R.id.button_settings:
				Intent si = new Intent(this, SettingsActivity.class);
				startActivity(si);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sliding menu; only when the menu is closed does it leave the
		// activity.
		SlidingMenu menuLeft = TabsMainActivity.getMenuLeft();

		if ( menuLeft.isMenuShowing() )
			menuLeft.showContent();
		else
			super.onBackPressed();
	}
	
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		return (activeNetwork != null && activeNetwork.isConnected());
	}
	
	/**
	 * Clears application state through LoginActivity, opens the login screen, and finishes this
	 * one so back does not return to the dashboard.
	 */
	public void logoutUser() {
		LoginActivity.clearApplicationAfterLogout();
		
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);

		finish();
	}
}
