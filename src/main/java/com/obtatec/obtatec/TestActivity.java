/*
 * Runs a timed multiple-choice vocabulary test over up to 60 words of the current list. Each card
 * shows a definition, and four buttons hold the right word and three fakes in shuffled order.
 * onCreate sets up analytics, then initTest loads the words and shows the first card. Each answer
 * tap goes through markGoodBadAnswers, addPoints and setPoints, then a delayed runnable either
 * slides to the next card or saves results and shows the finish screen. The steps share
 * question_num, points and blockAnswering, and once the current card is answered, question_num -
 * points + 1 is the count of wrong answers.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.Training;
import com.obtatec.obtatec.models.WordsList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity {	
	
	// PROPERTIES
	private List<MemoWord> data;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private MixpanelAPI mMixpanel;
	
	int training_time = 0;
	/**
	 * Zero-based index into data of the card on screen; slideCard raises it only after the
	 * answered card's id has been recorded.
	 */
	int question_num = 0;
	/**
	 * Correct answers in this session only; points earned earlier today are kept apart in
	 * points_today.
	 */
	int points = 0;
	/**
	 * Default of 50, replaced by the stored setting; the badge thresholds are daily_goal, three
	 * times it and six times it.
	 */
	int daily_goal = 50;
	/**
	 * Points already stored for today when the test started; saveResults adds this session's
	 * points to the stored value.
	 */
	int points_today = 0;
	/**
	 * One-based button number of the last tap; addPoints reads answers at choosen_answer - 1.
	 */
	int choosen_answer;
	/**
	 * Gathers comma-separated ids of correctly and wrongly answered words, which saveResults later
	 * reads back.
	 */
	private Training testResult;
	/**
	 * The test ends once wrong answers reach this count, so a fifth mistake finishes it.
	 */
	int max_bad_answers = 5;
	/**
	 * Set on the first answer tap and cleared by setQuestionData for the next card, so extra taps
	 * during the delay are ignored.
	 */
	private boolean blockAnswering = false;	
	// Runs what follows an answer; the top finish button cancels it, as it ends the test itself.
	private Handler answerHandler = new Handler();
	/**
	 * The four options in button order after shuffling; index 0 belongs to buttonAnswer1.
	 */
	List<testAnswer> answers = new ArrayList<testAnswer>();
	
	
	// SETUP
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_test);		

		// Initialize the Analytics Service
		GAServiceManager.getInstance().setDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(getResources().getString(R.string.ga_trackingId));
		
		// Initialize MixPanel
		mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));
		
		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Runs after setContentView because initTest looks up views and fills in the first card.
		initTest();
	}
	
	@Override
	protected void onDestroy() {
		
		// Sends queued Mixpanel events before the activity goes away.
		this.mMixpanel.flush();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		
		// Runs on every resume, so after returning from GoProActivity the pro state and speaker
		// setting are read again.
		this.handleGoPro();
		super.onResume();
	}
	
	private boolean playSpeech = true;
	
	private void handleGoPro() {
		
		// Speech is on by default; only the stored string "false" turns it off.
		this.playSpeech = Settings.getValue("play_speech") == null || !Settings.getValue("play_speech").equals("false");
		
		// Pro users get the speaker toggle, and everyone else gets the go-pro button in its place.
		if (Settings.isPro())
		{
			if (this.playSpeech)
				((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_on);
			else
				((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_off);
			
			findViewById(R.id.buttonGoPro).setVisibility(View.GONE);
			findViewById(R.id.buttonSpeaker).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.buttonGoPro).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSpeaker).setVisibility(View.GONE);
		}
	}
	
	
	// INTERNAL METHODS
	private void initTest() {
		
		// Integer.parseInt throws NumberFormatException if the stored value is not a whole number.
		String daily_goal_string = Settings.getValue("daily_goal");
		if (daily_goal_string != null) this.daily_goal = Integer.parseInt(daily_goal_string);
		
		String points_today_string = Settings.getValue("points_today");
		if (points_today_string != null) this.points_today = Integer.parseInt(points_today_string);
		
		findViewById(R.id.trainingContent).setVisibility(View.VISIBLE);
		findViewById(R.id.trainingFinish).setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.textPoints)).setText("0");
		
		String l_id = TabsMainActivity.currentWordsListId;
		
		// Get words list
		WordsList list = new Select().from(WordsList.class).where("_id = ?", l_id).executeSingle();
		
		// Words are ordered by lowest RidCoefficient first, then by id, and capped at 60, so the
		// test starts with the words whose coefficient is lowest.
		if (list != null)
		{
			// TODO: Put this number to a constant
			this.data = new Select().from(MemoWord.class).where("WordsList = ?", list.getId()).orderBy("RidCoefficient ASC, _Id ASC").limit("60").execute();
		}
		else
			this.finish();
		
		// With question_num at -1, setPoints counts -1 - 0 + 1 = 0 wrong answers and shows five
		// stars; the index is then reset to the first card.
		points = 0; question_num = -1;
		this.setPoints();
		question_num = 0;
		
		// An empty list shows a toast and closes the activity instead of showing a card.
		if (data != null && data.size() > 0)
		{
			this.setQuestionData();
			
			this.mGaTracker.sendView("Started time test");
		}
		else
		{
			Toast.makeText(getBaseContext(), "No words on the list yet!", Toast.LENGTH_LONG).show();
			this.finish();
		}		
	
		// Recreated on every start, so the next-test button begins with empty id lists.
		testResult = new Training("time_limit", "", "");
	}
	
	
	// BUTTON CLICKS
	public void BtClick(View v)
	{
		// Handles taps for every button in the layout, picking the action by view id.
		switch(v.getId())
		{
			// Leaves without saving, so answers given so far do not change any word.
			case R.id.button_back:
				if (ListsActivity.that != null)
					ListsActivity.that.refreshCurrentMemoWordsListIfNeeded();
				if (TabsMainActivity.getTabHost().getCurrentTabTag().equals("dashboard"))
					SynchronizationHandler.getDashboard(false);
				this.finish();
			break;
			
			case R.id.buttonFinish:
				TabsMainActivity.refreshedListsIds.remove(TabsMainActivity.currentWordsListId);
				if (ListsActivity.that != null)
					ListsActivity.that.refreshCurrentMemoWordsListIfNeeded();
				if (TabsMainActivity.getTabHost().getCurrentTabTag().equals("dashboard")) 
				{
					DashboardActivity.that.drawDashboard();
					SynchronizationHandler.getDashboard(false);
				}
				this.finish();
			break;
			
			case R.id.buttonNextTest:
				JSONObject training_date1 = new JSONObject();
				try { training_date1.put("place", "time_limit"); } catch (JSONException e) { e.printStackTrace(); }
				TabsMainActivity.refreshedListsIds.remove(TabsMainActivity.currentWordsListId);
				// Starts over on the same list; initTest resets points, question_num and the
				// result record.
				this.initTest();
			break;
			
			case R.id.buttonAnswer1:
			case R.id.buttonAnswer2:
			case R.id.buttonAnswer3:
			case R.id.buttonAnswer4:
				if (!this.blockAnswering)
				{
					this.blockAnswering = true;
					switch(v.getId())
					{
						case R.id.buttonAnswer1: choosen_answer = 1; break;
						case R.id.buttonAnswer2: choosen_answer = 2;break;
						case R.id.buttonAnswer3: choosen_answer = 3;break;
						case R.id.buttonAnswer4: choosen_answer = 4;break;
					}
					
					// Snapshot taken before scoring, so comparing it with points afterwards shows
					// whether this tap was correct.
					int temp_points = points;

					this.markGoodBadAnswers();
					this.addPoints();
					this.setPoints();
					
					// A wrong answer keeps the marked buttons on screen for 2000 ms, and a correct
					// one for 1000 ms.
					int delay_time = 2000;
					if (points > temp_points) delay_time = 1000;
					
					// Equality works because points rise by one per correct answer, so each
					// threshold is hit once. With goal 50 and 48 points earlier today, the second
					// correct answer makes 50 and shows bronze.
					int curr_points = points + this.points_today;
					if (points > temp_points && (curr_points == daily_goal || curr_points == daily_goal * 3 || curr_points == daily_goal * 6)) this.showWow();
					
					// Speech plays unless this answer was the fifth wrong one, which ends the
					// test.
					if (question_num < data.size() && question_num - points + 1 < max_bad_answers)
					{
						if (this.playSpeech && Settings.isPro())
						{
							// Call mediaPlayer
							MediaPlayer mp = new MediaPlayer();
							try
							{
								// The player releases itself when playback ends, or at once on an audio
								// error. Errors are swallowed so a missing speech file does not stop
								// the test.
								mp.setOnCompletionListener(new OnCompletionListener(){
								    public void onCompletion(MediaPlayer mp) {
								       mp.release();
								    }
								});
								// Uses the card still at question_num, because the index only
								// moves in slideCard.
								mp.setDataSource(this.data.get(this.question_num).word().speechFilePath());
								mp.prepare();
								mp.start();
							}
							catch (IOException e) { mp.release(); }
							catch (NullPointerException e) {
								mp.release();
								e.printStackTrace();
							} 
							catch (IllegalArgumentException e) { mp.release(); }
						}
					}
					
					// After the delay, the test moves on only if a further card exists and fewer
					// than five answers were wrong. With 60 words, answering index 59 gives 60 <
					// 60, which is false, so the test finishes. With question_num 7 and 3 points,
					// 7 - 3 + 1 = 5 wrong, so it also finishes.
					answerHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							if (TestActivity.this.question_num + 1 < data.size() && TestActivity.this.question_num - points + 1 < max_bad_answers)
							{
								TestActivity.this.slideCard();
							}
							else
							{
								TestActivity.this.saveResults();
								TestActivity.this.showFinishScreen();
								
								SynchronizationHandler.trainingFinish(getBaseContext());
							}
						}
					}, delay_time);
				}
			break;
			
			case R.id.buttonGoPro:
				// Logs the tap to Mixpanel before opening the upgrade screen.
				this.mMixpanel.track("GoProSelected", null);
				Intent intentGoPro= new Intent(this, GoProActivity.class);
				startActivity(intentGoPro);
			break;
			
			case R.id.buttonSpeaker:
			{
				// The choice is stored in Settings, so handleGoPro restores it on the next resume.
				if (this.playSpeech)
				{
					this.playSpeech = false;
					Settings.createOrUpdateField("play_speech", "false");
					((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_off);
				}
				else
				{
					this.playSpeech = true;
					Settings.createOrUpdateField("play_speech", "true");
					((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_on);
				}
			}break;
			
			case R.id.buttonFinishTop:
				this.answerHandler.removeCallbacksAndMessages(null);
				// A card shown but not answered yet is not counted (showFinishScreen counts the
				// card at question_num as answered).
				if (!this.blockAnswering) this.question_num--;
				// Saving must come before showFinishScreen, which reads the updated points_today.
				this.saveResults();
				this.showFinishScreen();
				SynchronizationHandler.trainingFinish(getBaseContext());
			break;
		}
	}
	
	
	// GUI METHODS
	private void showWow(){
		
		ImageView imgBadge = (ImageView) findViewById(R.id.imgBadgeWow);
		TextView txtBadge = (TextView) findViewById(R.id.txtBadgeWow);
		
		int curr_points = this.points + this.points_today;
		
		// showWow is only called at one of the three exact thresholds, so the final branch covers
		// six times the goal, which is gold.
		if (curr_points == this.daily_goal) {
			imgBadge.setImageResource(R.drawable.lava_bbrown_medium);
			txtBadge.setText("Congrats! Bronze Badge collected!");
		}
		else if (curr_points == this.daily_goal * 3) {
			imgBadge.setImageResource(R.drawable.lava_bsilver_medium);
			txtBadge.setText("Congrats! Silver Badge collected!");
		}
		else {
			imgBadge.setImageResource(R.drawable.lava_bgold_medium);
			txtBadge.setText("Congrats! Gold Badge collected!");
		}
		
		findViewById(R.id.boxWow).setVisibility(View.VISIBLE);
		// The HUD is hidden while the banner shows and returns after 3000 ms.
		findViewById(R.id.boxHud).setVisibility(View.INVISIBLE);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.boxWow).setVisibility(View.INVISIBLE);
				findViewById(R.id.boxHud).setVisibility(View.VISIBLE);
			}
		}, 3000);
	}
	
	private void markGoodBadAnswers()
	{
		// The right answer always turns green; the tapped button turns red only when it was wrong;
		// the other buttons stay as they are.
		if (this.answers.get(0).isTrue)
		{
			findViewById(R.id.buttonAnswer1).setBackgroundResource(R.drawable.test_answer_button_green);
			((Button) findViewById(R.id.buttonAnswer1)).setTextColor(Color.WHITE);
		}
		else if (this.choosen_answer == 1)
		{
			findViewById(R.id.buttonAnswer1).setBackgroundResource(R.drawable.test_answer_button_red);
			((Button) findViewById(R.id.buttonAnswer1)).setTextColor(Color.WHITE);
		}
		
		if (this.answers.get(1).isTrue)
		{
			findViewById(R.id.buttonAnswer2).setBackgroundResource(R.drawable.test_answer_button_green);
			((Button) findViewById(R.id.buttonAnswer2)).setTextColor(Color.WHITE);
		}
		else if (this.choosen_answer == 2)
		{
			findViewById(R.id.buttonAnswer2).setBackgroundResource(R.drawable.test_answer_button_red);
			((Button) findViewById(R.id.buttonAnswer2)).setTextColor(Color.WHITE);
		}
		
		if (this.answers.get(2).isTrue)
		{
			findViewById(R.id.buttonAnswer3).setBackgroundResource(R.drawable.test_answer_button_green);
			((Button) findViewById(R.id.buttonAnswer3)).setTextColor(Color.WHITE);
		}
		else if (this.choosen_answer == 3)
		{
			findViewById(R.id.buttonAnswer3).setBackgroundResource(R.drawable.test_answer_button_red);
			((Button) findViewById(R.id.buttonAnswer3)).setTextColor(Color.WHITE);
		}
		
		if (this.answers.get(3).isTrue)
		{
			findViewById(R.id.buttonAnswer4).setBackgroundResource(R.drawable.test_answer_button_green);
			((Button) findViewById(R.id.buttonAnswer4)).setTextColor(Color.WHITE);
		}
		else if (this.choosen_answer == 4)
		{
			findViewById(R.id.buttonAnswer4).setBackgroundResource(R.drawable.test_answer_button_red);
			((Button) findViewById(R.id.buttonAnswer4)).setTextColor(Color.WHITE);
		}
	}
	
	private void addPoints()
	{
		 // Converts the one-based button number to the answers index.
		 if (this.answers.get(this.choosen_answer - 1).isTrue)
		 {
			 // Add points
			 this.points++;
			 
			 // The first id goes in without a comma and later ones get one, building lists such as
			 // "12,15,20" for the IN clauses in saveResults.
			 if ((this.testResult.correctIds + "").equals(""))
				 this.testResult.correctIds += this.data.get(this.question_num)._id;
			 else
				 this.testResult.correctIds += "," + this.data.get(this.question_num)._id;
		 }
		 else
		 {
			 if ((this.testResult.badIds + "").equals(""))
				 this.testResult.badIds += this.data.get(this.question_num)._id;
			 else
				 this.testResult.badIds += "," + this.data.get(this.question_num)._id;
		 }
	}
	
	private void saveResults()
	{
		// Update ridCoefficient
		List<MemoWord> cwords = new Select().from(MemoWord.class).where("_id in ("+ this.testResult.correctIds + ")").execute();
		List<MemoWord> bwords = new Select().from(MemoWord.class).where("_id in ("+ this.testResult.badIds + ")").execute();
		
		// The step is half the number of answered cards, using integer division. With 7 answered,
		// each correct word gains 3 and each wrong word loses 3; with one answered, nothing
		// changes.
		int points_to_add = cwords.size() + bwords.size();
		points_to_add = points_to_add / 2;
		
		// All word updates are saved in one transaction, and setTransactionSuccessful must come
		// before endTransaction for them to be committed.
		ActiveAndroid.beginTransaction();
			
		for (int i = 0; i < cwords.size(); i++)
		{
			MemoWord w = cwords.get(i);
			w.ridCoefficient += points_to_add;
			w.progress += points_to_add;
			// Progress stays within 0 to 100, while ridCoefficient is not clamped.
			if (w.progress > 100) w.progress = 100;
			w.save();
		}
		for (int i = 0; i < bwords.size(); i++)
		{
			MemoWord w = bwords.get(i);
			w.ridCoefficient -= points_to_add;
			w.progress -= points_to_add;
			if (w.progress < 0) w.progress = 0;
			w.save();
		}
		
		ActiveAndroid.setTransactionSuccessful();
		ActiveAndroid.endTransaction();	
		
		this.testResult.save();
		
		// Reads the points_today row directly and expects it to exist with a numeric value, then
		// adds this session's points to it.
		Settings points_t = new Select().from(Settings.class).where("name = 'points_today'").executeSingle();
		points_t.value = "" + (this.points + Integer.parseInt(points_t.value));
		points_t.save();
	}
	
	private void showFinishScreen()
	{
		// Turns the zero-based index into the number of answered cards. With 8 points and
		// question_num 9 after this step, the screen shows "8/1" and (int) 88.8 = 88%. With
		// nothing answered, 0/0 is NaN, which casts to 0, so it shows "0%".
		this.question_num++;
		
		((TextView) findViewById(R.id.textTestPointsEarned)).setText("" + this.points);
		
		((TextView) findViewById(R.id.textResultPoints)).setText("" + points);
		((TextView) findViewById(R.id.textResultGoodBad)).setText(points + "/" + (question_num - points));
		((TextView) findViewById(R.id.textResultEfficacy)).setText((int) (100.0f * ((float) points / question_num)) + "%");
		
		// Reads the totals from Settings after saveResults has written the new points_today.
		this.initTexts(Integer.parseInt(Settings.getValue("points_today")), Integer.parseInt(Settings.getValue("daily_goal")));
		
		findViewById(R.id.trainingContent).setVisibility(View.GONE);
		findViewById(R.id.trainingFinish).setVisibility(View.VISIBLE);
		
		this.mGaTracker.sendView("Finished time test");
	}
	
	/**
	 * Picks the next badge not yet reached: the goal, then three times it, then six times it. With
	 * goal 50 and 170 points, the target goes to 150 and then to 300 (gold), leaving 130 points,
	 * and the bar shows 170 * 100 / 300 = 56.
	 */
	private void initTexts(int points_today, int daily_goal)
	{
        TextView t = (TextView) findViewById(R.id.points_left_text);
        int points_left;
        String badge_type = "bronze";
        
        if (points_today >= daily_goal)
        {
        	daily_goal = daily_goal*3;
        	badge_type = "silver";
        }
        if (points_today >= daily_goal)
        {
        	daily_goal = daily_goal*2;
        	badge_type = "gold";
        }

    	points_left = daily_goal - points_today;
    	
        ImageView imgBadge = (ImageView) findViewById(R.id.imgBadge);
        
    	// With six times the goal reached, points_left is zero or less, and the all-badges box
    	// replaces the progress box.
    	if (points_left > 0)
    	{
	        t.setText(""+ points_left);
	        if(badge_type == "bronze"){
	        	imgBadge.setImageResource(R.drawable.lava_bbrown_medium);
	        }
	        else if(badge_type == "silver"){
	        	imgBadge.setImageResource(R.drawable.lava_bsilver_medium);
	        }
	        else imgBadge.setImageResource(R.drawable.lava_bgold_medium);
	        
	        // Integer percentage of the current target, computed before the division so it is not
	        // truncated to zero.
	        int progress = points_today*100/daily_goal;
	        this.drawProgress(progress);
	        findViewById(R.id.boxProgress).setVisibility(View.VISIBLE);
        	findViewById(R.id.boxYey).setVisibility(View.GONE);
    	}
    	else
    	{
    		imgBadge.setImageResource(R.drawable.lava_3_badges_medium);
        	findViewById(R.id.boxProgress).setVisibility(View.GONE);
        	findViewById(R.id.boxYey).setVisibility(View.VISIBLE);
    	}
	}
	
	public void drawProgress(int progress)
	{
		ProgressBar p = (ProgressBar) findViewById(R.id.progressBar1);
		p.setProgress(progress);
	}
	
	/**
	 * Pairs an option's text with whether it is the real word.
	 */
	private class testAnswer
	{
		public String value;
		public boolean isTrue;
		
		public testAnswer(String v, boolean isTrue) {
			this.value = v;
			this.isTrue = isTrue;
		}
	}
	
	private void setPoints()
	{
		((TextView) findViewById(R.id.textPoints)).setText("" + points);
		
		int bad_ans = 0;
		ImageView imgStars = (ImageView) findViewById(R.id.imgStars);
		// Counts wrong answers with the current card treated as answered, clamped to 0 to 5, and
		// shows one star fewer for each.
		bad_ans = question_num - points + 1;
		if (bad_ans < 0) bad_ans = 0;
		if (bad_ans > 5) bad_ans = 5;
		switch (bad_ans)
		{
			case 0: imgStars.setImageResource(R.drawable.lava_5_stars); break;
			case 1: imgStars.setImageResource(R.drawable.lava_4_stars); break;
			case 2: imgStars.setImageResource(R.drawable.lava_3_stars); break;
			case 3: imgStars.setImageResource(R.drawable.lava_2_stars); break;
			case 4: imgStars.setImageResource(R.drawable.lava_1_stars); break;
			case 5: imgStars.setImageResource(R.drawable.lava_0_stars); break;
		}
		
		((TextView) findViewById(R.id.textGoal)).setText(points + "/" + (question_num + 1 - points));
		
		int score_bar = 100;

		int curr_points = this.points + this.points_today;
		
		ImageView imgGoal = (ImageView) findViewById(R.id.imgGoal);
		TextView textGoal = (TextView) findViewById(R.id.textGoal);
        // Shows progress toward whichever badge is next. With goal 50 and 120 points in total, the
        // silver range gives 120 * 100 / 150 = 80 %.
        if (curr_points < this.daily_goal){
        	imgGoal.setImageResource(R.drawable.lava_bronze_badge_mini);
        	int per = curr_points * score_bar / daily_goal;
        	textGoal.setText(per + " %");
        }
        
        else if (curr_points < this.daily_goal * 3){
        	imgGoal.setImageResource(R.drawable.lava_silver_badge_mini);
        	int per = curr_points * score_bar / (daily_goal * 3);
        	textGoal.setText(per + " %");
        }
        
        else if (curr_points < this.daily_goal * 6){
        	imgGoal.setImageResource(R.drawable.lava_golden_badge_mini);
        	int per = curr_points * score_bar / (daily_goal * 6);
        	textGoal.setText(per + " %");
        }
        
        else {
        	imgGoal.setImageResource(R.drawable.lava_3_badges_mini);
        	textGoal.setText("Yey!");
        }
	}
	
	private void setQuestionData()
	{
		// Re-enables answering now that a fresh card is shown.
		this.blockAnswering = false;
		MemoWord memo_word = this.data.get(this.question_num);		
		TextView question = (TextView) findViewById(R.id.textQuestion);
		question.setText(memo_word.definition);
		question.setVisibility(View.INVISIBLE);
		question.setVisibility(View.VISIBLE);
		
		answers.clear();
		// The real word goes in first, then the first three strings of the fakes JSON array; the
		// shuffle below decides which button gets the right answer.
		answers.add(new testAnswer(memo_word.wordValue, true));
		try {
			JSONArray fakes_a = new JSONArray(memo_word.fakes);
			answers.add(new testAnswer(fakes_a.getString(0), false));
			answers.add(new testAnswer(fakes_a.getString(1), false));
			answers.add(new testAnswer(fakes_a.getString(2), false));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Collections.shuffle(answers);
		((Button) findViewById(R.id.buttonAnswer1)).setText(this.answers.get(0).value);
		((Button) findViewById(R.id.buttonAnswer2)).setText(this.answers.get(1).value);
		((Button) findViewById(R.id.buttonAnswer3)).setText(this.answers.get(2).value);
		((Button) findViewById(R.id.buttonAnswer4)).setText(this.answers.get(3).value);
		
		// Clears the green and red marks left from the previous card.
		findViewById(R.id.buttonAnswer1).setBackgroundResource(R.drawable.test_answer_button);
		findViewById(R.id.buttonAnswer2).setBackgroundResource(R.drawable.test_answer_button);
		findViewById(R.id.buttonAnswer3).setBackgroundResource(R.drawable.test_answer_button);
		findViewById(R.id.buttonAnswer4).setBackgroundResource(R.drawable.test_answer_button);
		
		((Button) findViewById(R.id.buttonAnswer1)).setTextColor(Color.BLACK);
		((Button) findViewById(R.id.buttonAnswer2)).setTextColor(Color.BLACK);
		((Button) findViewById(R.id.buttonAnswer3)).setTextColor(Color.BLACK);
		((Button) findViewById(R.id.buttonAnswer4)).setTextColor(Color.BLACK);
	}
	
	private void slideCard()
	{
		// Slide card animation		
		this.question_num++;
		// Each half of the slide takes 150 ms. The card leaves to the left from 0 to 150 ms, then
		// comes back from the right edge over the next 150 ms.
		int delay_time = 150;
		TextView textQuestion = (TextView) findViewById(R.id.textQuestion);
		LinearLayout testButtons = (LinearLayout) findViewById(R.id.testButtons);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		 
		ObjectAnimator animation0 = ObjectAnimator.ofFloat(textQuestion, "translationX", 0f, -width);
		animation0.setDuration(delay_time);
		ObjectAnimator animation01 = ObjectAnimator.ofFloat(testButtons, "translationX", 0f, -width);
		animation01.setDuration(delay_time);
		ObjectAnimator animation1 = ObjectAnimator.ofFloat(textQuestion, "translationX", width, 0f);
		animation1.setStartDelay(delay_time);
		animation1.setDuration(delay_time);
		ObjectAnimator animation11 = ObjectAnimator.ofFloat(testButtons, "translationX", width, 0f);
		animation11.setStartDelay(delay_time);
		animation11.setDuration(delay_time);
		 
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animation0, animation01, animation1, animation11);
		set.start();
		
		// The new text is filled in at 150 ms, while the card is off screen between the two halves
		// of the slide.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				TestActivity.this.setQuestionData();
			}
		}, delay_time);
	}
}
