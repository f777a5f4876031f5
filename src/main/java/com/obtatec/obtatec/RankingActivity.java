/*
 * Shows leaderboards for three periods, daily, monthly and total, in a pull-to-refresh list, plus
 * a panel with the user's own entry. Data is loaded through SynchronizationHandler.getRanking on
 * creation when online and again on every pull. The adapter holds one dataset per period, and
 * displayCurrentRanking copies the selected one into the visible list. The toggle buttons change
 * the static currentRanking and redraw, and displayMyRanking fills the user's panel from the
 * matching RankingData. Most state is static and shared across instances.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtatec.obtatec.adapters.RankingAdapter;
import com.obtatec.obtatec.adapters.RankingData;

import java.util.ArrayList;

public class RankingActivity extends Activity {
	
	public static PullToRefreshListView listView;
	public static RankingAdapter adapterRanking;
	public static RankingData myDailyRanking;
	public static RankingData myTotalRanking;
	public static RankingData myMonthlyRanking;
	public static RankingActivity that;
	/**
	 * Static, so the chosen period persists for the process across recreations of the activity;
	 * any value other than the three names makes displayCurrentRanking do nothing.
	 */
	public static String currentRanking = "daily";
	
	public boolean needRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_ranking);
	    that = this;
		listView = (PullToRefreshListView) findViewById (R.id.listRanking);

		adapterRanking = new RankingAdapter(this, R.layout.row_ranking_data, new ArrayList<RankingData>());
		listView.setAdapter(adapterRanking);
		
		// Set listener for every refresh
    	listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
    		// Every pull fetches again without the connection check that guards the first load in
    		// onCreate.
    		@Override
    		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    			SynchronizationHandler.getRanking(that);
    		}
    	});
		
		if(hasConnection()) {
        	SynchronizationHandler.getRanking(that);
        } else {
        	Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
    public void onResume() {
        super.onResume();
	}
	
	public void displayCurrentRanking() {
		 // Each branch checks exactly one toggle so the three act as a radio group, then rebuilds
		 // the list from that period's dataset.
		 if(currentRanking.equals("daily")) {
			((ToggleButton) findViewById(R.id.buttonRankingDaily)).setChecked(true);
	 		((ToggleButton) findViewById(R.id.buttonRankingMonthly)).setChecked(false);
	 		((ToggleButton) findViewById(R.id.buttonRankingTotal)).setChecked(false);
	 		// Under ArrayAdapter rules, clear and each add notify the list only while
	 		// notify-on-change is on; the setNotifyOnChange(true) after the loop keeps that flag
	 		// on for later changes.
	 		adapterRanking.clear();
	 		
		 	for(int i=0; i < adapterRanking.dataDaily.size(); i++) {
				adapterRanking.add(adapterRanking.dataDaily.get(i));
			}
		 	adapterRanking.setNotifyOnChange(true);
			
			displayMyRanking(myDailyRanking);
	 	} else if(currentRanking.equals("monthly")) {
	 		((ToggleButton) findViewById(R.id.buttonRankingDaily)).setChecked(false);
	 		((ToggleButton) findViewById(R.id.buttonRankingMonthly)).setChecked(true);
	 		((ToggleButton) findViewById(R.id.buttonRankingTotal)).setChecked(false);
	 		adapterRanking.clear();

	 		for(int i=0; i < adapterRanking.dataMonthly.size(); i++) {
	 			adapterRanking.add(adapterRanking.dataMonthly.get(i));
			}
		 	adapterRanking.setNotifyOnChange(true);
			
			displayMyRanking(myMonthlyRanking);
	 	} else if(currentRanking.equals("total")) {
	 		((ToggleButton) findViewById(R.id.buttonRankingDaily)).setChecked(false);
	 		((ToggleButton) findViewById(R.id.buttonRankingMonthly)).setChecked(false);
	 		((ToggleButton) findViewById(R.id.buttonRankingTotal)).setChecked(true);
	 		adapterRanking.clear();

	 		for(int i=0; i < adapterRanking.dataTotal.size(); i++) {
	 			adapterRanking.add(adapterRanking.dataTotal.get(i));
			}
		 	adapterRanking.setNotifyOnChange(true);
			
			displayMyRanking(myTotalRanking);
	 	}
	}
	
	
	public void BtClick(View v) {
		switch(v.getId()) {
	    	case R.id.button_sliding_menu_left:
				TabsMainActivity.getMenuLeft().showMenu();
				// Opens the lists menu and starts its pull-to-refresh only when online and the
				// menu has not been refreshed yet.
				if(hasConnection() && !TabsMainActivity.isListsMenuRefreshed) {
					TabsMainActivity.pullToRefreshView.setRefreshing();
				}
	    		break;
		}
	}
	
	
	/**
	 * A tap on an already-checked ToggleButton unchecks it first, but displayCurrentRanking checks
	 * it again, so the tapped period stays selected.
	 */
	public void ToggleRankingButtons(View v) {
		switch(v.getId()) {
	    	case R.id.buttonRankingDaily:
	    		currentRanking = "daily";
	    		displayCurrentRanking();
	    		break;
	    	case R.id.buttonRankingMonthly:
	    		currentRanking = "monthly";
	    		displayCurrentRanking();
	    		break;
	    	case R.id.buttonRankingTotal:
	    		currentRanking = "total";
	    		displayCurrentRanking();
	    		break;
		}
	}
	
	
	private void displayMyRanking(RankingData rd) {
		// A null entry leaves the panel's previous contents unchanged.
		if(rd != null) {
	 		((TextView) findViewById(R.id.myRankingName)).setText(rd.name);
	 		((TextView) findViewById(R.id.myRankingPoints)).setText(rd.points);
	 		((TextView) findViewById(R.id.myRankingPosition)).setText(rd.position);
	 		
	 		ImageView myFlag = (ImageView) findViewById(R.id.myImgFlag);
	 		// The flag drawable is looked up by name at runtime; getIdentifier returns 0 when no
	 		// drawable has that name.
	 		myFlag.setImageResource(getResources().getIdentifier(rd.getFlagImageName(), "drawable", getPackageName()));
	 		
	 		// A badge box is shown with a count such as x3 only when the count is positive; zero
	 		// uses INVISIBLE rather than GONE, so the other badges keep their positions.
	 		if(rd.bronze > 0) {
	 			((TextView) findViewById(R.id.myTxtBadgeBronze)).setText("x"+rd.bronze);
	 			findViewById(R.id.myBoxBadgeBronze).setVisibility(View.VISIBLE);
	 		} else {
	 			findViewById(R.id.myBoxBadgeBronze).setVisibility(View.INVISIBLE);
	 		}
	 		if(rd.silver > 0) {
	 			((TextView) findViewById(R.id.myTxtBadgeSilver)).setText("x"+rd.silver);
	 			findViewById(R.id.myBoxBadgeSilver).setVisibility(View.VISIBLE);
	 		} else {
	 			findViewById(R.id.myBoxBadgeSilver).setVisibility(View.INVISIBLE);
	 		}
	 		if(rd.golden > 0) {
	 			((TextView) findViewById(R.id.myTxtBadgeGolden)).setText("x"+rd.golden);
	 			findViewById(R.id.myBoxBadgeGolden).setVisibility(View.VISIBLE);
	 		} else {
	 			findViewById(R.id.myBoxBadgeGolden).setVisibility(View.INVISIBLE);
	 		}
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
