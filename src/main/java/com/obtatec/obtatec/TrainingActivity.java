/*
 * Runs a flashcard session over one words list. initTraining loads up to 60 words of the list
 * chosen in TabsMainActivity, taking those with the lowest RidCoefficient, shuffles them and shows
 * the first card. Each card tap either flips to the definition side or slides to the next word.
 * BtClick, slideCard and a delayed callback steer this through the shared cardSide, card_num and
 * sliding fields. Ending a session saves a Training record of the seen word ids, shows the finish
 * panel and calls SynchronizationHandler.trainingFinish. For pro users a flip can also play the
 * word's sound.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Collections;
import java.util.List;

public class TrainingActivity extends Activity {
	
	/**
	 * Words for this session in shuffled order, indexed by card_num; stays null when no list with
	 * the current id exists.
	 */
	private List<MemoWord> data;
	/**
	 * BtClick flips the card when this is FRONT and otherwise slides to the next card, resetting
	 * it to FRONT before the slide.
	 */
	private String cardSide = "FRONT";
	/**
	 * Index in data of the card on screen, starting at 0; only the callback posted by slideCard
	 * raises it, so during a slide it still names the old card.
	 */
	int card_num = 0;
	/**
	 * True while a slide runs, until card_num points at the new card; card taps are ignored then.
	 */
	private boolean sliding = false;
	/**
	 * Reread from the play_speech setting on every resume; any stored value other than "false",
	 * including none at all, counts as on.
	 */
	private boolean playSpeech = true;

	// initializes the activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, or requesting the window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_training);
		
		// initialize google analytics
		GAServiceManager.getInstance().setDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
		mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(getResources().getString(R.string.ga_trackingId));
        
        mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));
        
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); // for correct media player volume buttons control
		
		// Runs after the trackers are set up because initTraining sends a view through mGaTracker.
		initTraining();
	}
	
	@Override
	protected void onResume() {
		// Repeated on each resume, so changes to the pro state or to play_speech made while
		// another activity was in front show up on return.
		handleGoPro();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Sends any events still queued in Mixpanel, such as GoProSelected, before the activity
		// goes away.
		mMixpanel.flush();
		super.onDestroy();
	}
	
	private void handleGoPro(){
		// Non-pro users get the go-pro button in place of the speaker toggle, so only pro users
		// can switch speech on or off.
		playSpeech = (Settings.getValue("play_speech") == null || !Settings.getValue("play_speech").equals("false"));
		if(Settings.isPro()){
			if(playSpeech)  ((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_on);
			else ((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_off);
			
			findViewById(R.id.buttonGoPro).setVisibility(View.GONE);
			findViewById(R.id.buttonSpeaker).setVisibility(View.VISIBLE);
			
		}else{
			findViewById(R.id.buttonGoPro).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSpeaker).setVisibility(View.GONE);
		}
	}
	
	// google analytics tracker 
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	private MixpanelAPI mMixpanel;
	
	// initialize the flashcard training
	public void initTraining(){
		
		// An id with no matching row leaves list null, which closes the activity.
		String list_id = TabsMainActivity.currentWordsListId;
		
		// getting active words list
		WordsList list = new Select()
			.from(WordsList.class)
			.where("_id = ?", list_id)
			.executeSingle();
		
		if (list != null) {
			// if there is a list available load the words from it
			data = new Select()
					.from(MemoWord.class)
					.where("WordsList = ?", list.getId())
					.orderBy("RidCoefficient ASC, _Id ASC")
					.limit("60")
					.execute();		
			// The query kept the 60 words with the lowest RidCoefficient, with ties broken by _Id;
			// shuffling only changes their order, so a longer list still yields at most those 60.
			Collections.shuffle(data);
		} else {
			// or finish the activity and use the previous activity
			finish();
		}
		
		// Reset so that calling initTraining again starts from the first card.
		card_num = 0;
		
		// prepare front and backside of the card
		if(data != null && data.size() > 0){

			mGaTracker.sendView("Started flashcard");
			
			findViewById(R.id.trainingContent).setVisibility(View.VISIBLE);
			findViewById(R.id.trainingFinish).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.textCardFront)).setText(data.get(0).wordValue);
			((TextView) findViewById(R.id.textCardBack)).setText(data.get(0).definition);
			((TextView) findViewById(R.id.textWordsRevised)).setText("1");

		} else {
			// Reached with an empty list as well as a missing one; the user is told before the
			// activity closes.
			Toast.makeText(getBaseContext(), "No words on the list yet!", Toast.LENGTH_LONG).show();
			finish();			
		}
	}

	// all click bindings
	public void BtClick(View v){
		
		// One click handler serves every button and both card containers; the id of the tapped
		// view picks the action.
		switch (v.getId()) {
			case R.id.buttonGoPro:
				mMixpanel.track("GoProSelected", null);
				Intent intentGoPro = new Intent(this, GoProActivity.class);
				startActivity(intentGoPro);
				break;
			case R.id.buttonSpeaker:
				// The field and the stored play_speech value change together, so the choice
				// outlasts the activity and handleGoPro reads it back on resume.
				if(playSpeech){
					playSpeech = false;
					Settings.createOrUpdateField("play_speech", "false");
					((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_off);
				}else{
					playSpeech = true;
					Settings.createOrUpdateField("play_speech", "true");
					((ImageButton) findViewById(R.id.buttonSpeaker)).setImageResource(R.drawable.speaker_on);
				}
				break;
			case R.id.buttonFinish:
				finish();
				break;
			case R.id.buttonFinishTop:
				// Saves only the cards slid past, not the one on screen: after two slides card_num
				// is 2, so the ids of cards 0 and 1 are saved.
				saveResults(card_num);
				showFinishScreen();
				SynchronizationHandler.trainingFinish(getBaseContext());
				break;
			case R.id.card_container1:
			case R.id.card_container2:
				if (sliding)
					break;
				// if front side then flip to back
				if (cardSide == "FRONT") {
					// The side changes before the flip starts, so the next tap takes the slide
					// path.
					cardSide = "BACK";
					flipCard();
					findViewById(R.id.trainingInfo1).setVisibility(View.GONE);
					findViewById(R.id.trainingInfo2).setVisibility(View.VISIBLE);
					
					// Sound plays only for pro users, even when play_speech is on.
					if(playSpeech && Settings.isPro()){
						// A new player is made on every flip; it releases itself once playback
						// completes, or at once when the sound can't be loaded.
						MediaPlayer mp = new MediaPlayer();
						try {
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						        @Override
						        public void onCompletion(MediaPlayer mp) {
						            mp.release();
						        }
						    });
		
							// card_num names the card on screen here, because taps are only
							// accepted outside a slide.
							mp.setDataSource(data.get(card_num).word().speechFilePath());
							// prepare() loads the file synchronously on the calling thread before
							// playback starts.
							mp.prepare();
							mp.start();
							
						} catch (IOException e) {
							// Load errors are only logged and the player released; the card has
							// already flipped and simply plays no sound.
							mp.release();
							e.printStackTrace();
						}catch (NullPointerException  e) {
							mp.release();
							e.printStackTrace();
						}catch (IllegalArgumentException  e) {
							mp.release();
							e.printStackTrace();
						}
					}
					
					break;
				} 
				// if already at the end, then finish
				if ((card_num+1) >= data.size()) {
					// A tap on the back of the last card ends the session instead of sliding. That
					// card is saved too.
					saveResults(card_num + 1);
					// With 5 cards the last has card_num 4, and 4+1 >= 5 sends it here, so all 5
					// ids are saved and the finish panel reports 5 words.
					showFinishScreen();
					SynchronizationHandler.trainingFinish(getBaseContext());
					break;
				}
				// or show the new card
				cardSide = "FRONT";
				// The front-side info returns before the slide, so the next card starts face up.
				findViewById(R.id.trainingInfo1).setVisibility(View.VISIBLE);
				findViewById(R.id.trainingInfo2).setVisibility(View.GONE);
				// The next word's text is set only halfway through, while the cards are off
				// screen.
				slideCard();
				break;
			case R.id.buttonDoTest:
				Intent intentTest = new Intent(this, TestActivity.class);
				startActivity(intentTest);
				// This activity closes as the test starts, so leaving the test does not return to
				// this session.
				finish();
				break;
			default:
				break;
		}
	}

	// saving results to DB
	private void saveResults(int cardsDone){
		// Comma-separated ids of the first cardsDone cards. For example, 3 gives the ids of cards
		// 0, 1 and 2, and 0 gives "".
		String ids = "";
		for(int i = 0; i < data.size() && i < cardsDone; i++){
			ids+= (i==0 ? "" : ",") + data.get(i)._id;
		}
		Training t = new Training("flashcard", ids);
		t.save();
	}
	
	// showing finish screen
	private void showFinishScreen(){
		mGaTracker.sendView("Finished flashcard");
		findViewById(R.id.trainingContent).setVisibility(View.GONE);
		// Shows card_num + 1 whichever way the session ended.
		findViewById(R.id.trainingFinish).setVisibility(View.VISIBLE);
    	((TextView) findViewById(R.id.textTrainingFinishWordsCount)).setText((card_num + 1) + " words");
	}
	
	// flip card
	private void flipCard() {
		FrameLayout card_container1 = (FrameLayout) findViewById(R.id.card_container1);
		FrameLayout card_container2 = (FrameLayout) findViewById(R.id.card_container2);
		// Zero-length steps first snap container1 visible and container2 hidden, whatever state a
		// previous flip or slide left.
		ObjectAnimator upAnimator = ObjectAnimator.ofFloat(card_container1, "alpha", 0, 1f);
		upAnimator.setDuration(0);
		ObjectAnimator downAnimator = ObjectAnimator.ofFloat(card_container2, "alpha", 1f, 0);
		downAnimator.setDuration(0);
		// Container1 turns edge-on over 360 ms. At that moment the visibility swaps and container2
		// turns from -90 to 0 over the next 360 ms, so a flip takes 720 ms.
		ObjectAnimator flipAnimator1 = ObjectAnimator.ofFloat(card_container1, "rotationY", 0, 90f);
		flipAnimator1.setDuration(360);
		ObjectAnimator flipAnimatorAlpha = ObjectAnimator.ofFloat(card_container1, "alpha", 1f, 0);
		flipAnimatorAlpha.setStartDelay(360);
		flipAnimatorAlpha.setDuration(0);
		ObjectAnimator upAnimatorAlpha = ObjectAnimator.ofFloat(card_container2, "alpha", 0, 1f);
		upAnimatorAlpha.setStartDelay(360);
		upAnimatorAlpha.setDuration(0);
		ObjectAnimator flipAnimator2 = ObjectAnimator.ofFloat(card_container2, 
		        "rotationY", -90f, 0);
		flipAnimator2.setStartDelay(360);
		flipAnimator2.setDuration(360);
		// playTogether starts every animator at once; the order comes only from their start
		// delays.
		AnimatorSet set = new AnimatorSet();
		set.playTogether(upAnimator, downAnimator,
				flipAnimator1, flipAnimatorAlpha, upAnimatorAlpha, flipAnimator2);
		set.start();
	}
	
	// slide to the next card
	private void slideCard() {
		RelativeLayout cards_container = (RelativeLayout) findViewById(R.id.cards_container);
		FrameLayout card_container1 = (FrameLayout) findViewById(R.id.card_container1);
		FrameLayout card_container2 = (FrameLayout) findViewById(R.id.card_container2);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width is the slide distance, so the cards leave the screen fully.
		int displayWidth = dm.widthPixels;
		
		// The container moves left over 360 ms, then jumps to the right edge and slides back in
		// over another 360 ms.
		ObjectAnimator slideLeft = ObjectAnimator.ofFloat(cards_container, "translationX", 0, -displayWidth);
		slideLeft.setDuration(360);
		ObjectAnimator slideFromRight = ObjectAnimator.ofFloat(cards_container, "translationX", displayWidth, 0);
		slideFromRight.setStartDelay(360);
		slideFromRight.setDuration(360);
		
		// At the 360 ms midpoint, while off screen, container1 is shown, container2 hidden and
		// container1's flip rotation reset to 0, so the next card appears front up.
		ObjectAnimator upAnimatorAlpha = ObjectAnimator.ofFloat(card_container1, "alpha", 0, 1f);
		upAnimatorAlpha.setStartDelay(360);
		upAnimatorAlpha.setDuration(0);
		ObjectAnimator downAnimatorAlpha = ObjectAnimator.ofFloat(card_container2, "alpha", 1f, 0);
		downAnimatorAlpha.setStartDelay(360);
		downAnimatorAlpha.setDuration(0);
		
		ObjectAnimator upAnimatorRotation = ObjectAnimator.ofFloat(card_container1, "rotationY", 0, 0);
		upAnimatorRotation.setStartDelay(360);
		upAnimatorRotation.setDuration(0);
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(slideLeft, slideFromRight, upAnimatorAlpha, downAnimatorAlpha, upAnimatorRotation);
		set.start();
		
		// Cleared by the delayed runnable at the same 360 ms midpoint.
		sliding = true;
		final Handler handler = new Handler();
		// Fires together with the midpoint animators, so the text changes while the cards are off
		// screen.
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			// after the slide (1/2 of animation time) update translation and load next card
			card_num++;
			sliding = false;
			// Guards against indexing past the end of data.
			if (data.size() > card_num) {
				((TextView) findViewById(R.id.textCardFront)).setText(data.get(card_num).wordValue);
				((TextView) findViewById(R.id.textCardBack)).setText(data.get(card_num).definition);
				((TextView) findViewById(R.id.textWordsRevised)).setText("" + (card_num+1));
			}
		  }
		}, 360);
	}
}
