/*
 * Lets the user look up a word and add suggested words to the main list. A search calls
 * words/search.json, packs the first definition and every definition into MemoWord objects, and
 * hands them to EditWordActivity through its static fields before opening it. Suggested words come
 * from the static proposedMemoWords queue: setProposedWord shows the head and stores its id,
 * btnAddWord posts that id to the main list, and slideCard animates the card and shows the next
 * word. The add button's clickable state doubles as the in-flight flag, and wordAdded drives the
 * five-word onboarding prompts.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.WordsList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWordActivity extends Activity {
	private int currentMemoWordId;
	/**
	 * Static reference to the most recently created instance, used as the Context for toasts
	 * raised from response callbacks.
	 */
	public static NewWordActivity that;
	/**
	 * Queue of suggested words, replaced by an empty list on each onCreate; setProposedWord takes
	 * words from its front.
	 */
	public static List<MemoWord> proposedMemoWords;
	/**
	 * Starts from WordsList.totalWordsCount() rather than zero, so the five-word onboarding goal
	 * counts words saved before this screen opened.
	 */
	public int wordAdded = 0;
	
	private static MixpanelAPI mMixpanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_new_word);
	    that = this;
	    mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));
	    
	    proposedMemoWords = new ArrayList<MemoWord>();
		
	    wordAdded = WordsList.totalWordsCount();
	}
	
	@Override
    public void onResume() {
        super.onResume();
	}
	
	@Override
	protected void onDestroy() {
	    mMixpanel.flush();
		super.onDestroy();
	}
	
	
	public static void mxProposedWordAdd() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("place", "proposed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void BtClick(View v) {
		switch(v.getId()) {
			case R.id.button_sliding_menu_left:
				TabsMainActivity.getMenuLeft().showMenu();
				// Pull-to-refresh on the lists menu is triggered only when online and the menu is
				// not yet marked refreshed.
				if(hasConnection() && !TabsMainActivity.isListsMenuRefreshed) {
					TabsMainActivity.pullToRefreshView.setRefreshing();
				}
				break;
			case R.id.newWordAdd:
				EditText editTxtSearchWord = (EditText) findViewById(R.id.txtSearchWord);
				final String wordValue = editTxtSearchWord.getText().toString();
				
				if(hasConnection()) {
					// Disabled so a second tap cannot start another search; onFinish enables it
					// again whatever the outcome.
					v.setClickable(false);
					
					ProgressDialog dialog = isFinishing() ? null : ProgressDialog.show(this, "", "Please wait..", true);
					
					RequestParams params = new RequestParams();
					params.put("value", wordValue);
				  	HttpHandler.getWithToken("words/search.json", params, new JsonHttpResponseHandler() {
					      @Override
					      public void onSuccess(JSONObject obj) {
					    	  MemoWord mw = new MemoWord();
					    	  // ActiveAndroid lookup of the currently selected list; executeSingle
					    	  // yields null when no row matches, and that value is passed on as
					    	  // is.
					    	  WordsList wl = new Select().from(WordsList.class).where("_Id = ?", TabsMainActivity.currentWordsListId).executeSingle();
					    	  List<MemoWord> availableTranslations = new ArrayList<MemoWord>();
					    	  JSONObject word;
							try {
								word = obj.getJSONObject("word");
								mw.wordValue = word.getString("value");
						    	mw._id = word.getInt("id");
						    	// The first definition becomes the word's default; if definitions
						    	// is empty, getJSONObject(0) throws, the catch below swallows it,
						    	// and mw keeps only its value and id while availableTranslations
						    	// stays empty.
						    	mw.definition = word.getJSONArray("definitions").getJSONObject(0).getJSONObject("definition").getString("value");
						    	mw._definitionId = word.getJSONArray("definitions").getJSONObject(0).getJSONObject("definition").getInt("id");
						    	
						    	JSONArray definitions = word.getJSONArray("definitions");

						    	// Every definition, the first included, becomes a candidate
						    	// translation sharing the word's id and carrying its own fakes
						    	// string.
						    	for(int i=0; i<definitions.length(); i++) {
						    		MemoWord tran = new MemoWord();
						    		JSONObject def = ((JSONObject) definitions.get(i)).getJSONObject("definition");
						    		tran._id = mw._id;
						    		tran._definitionId = def.getInt("id");
						    		tran.definition = def.getString("value");
						    		tran.definitionFakes = def.getString("fakes");
						    		availableTranslations.add(tran);
						    	}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// The result reaches EditWordActivity only through these static
							// fields, since the Intent below carries no extras, so they are set
							// before startActivity.
							EditWordActivity.memoWord = mw;
							EditWordActivity.wordsList = wl;
							EditWordActivity.availableTranslations = availableTranslations;
							EditWordActivity.isNew = true;
							
					    	
					    	// Clear edit text
					    	((EditText) findViewById(R.id.txtSearchWord)).setText("");
					    	
					    	Intent i = new Intent(getBaseContext(), EditWordActivity.class);
							startActivity(i);
					      }
					      
					      @Override
					      public void onFinish() {
					    	  findViewById(R.id.newWordAdd).setClickable(true);
					    	  if(dialog != null) {
					    		  dialog.dismiss();
					    	  }
					      }
					      
					      @Override
					      public void onFailure(Throwable e, JSONObject error) {
					    	  Toast.makeText(NewWordActivity.that, "Sorry, we can't find this word.", Toast.LENGTH_SHORT).show();
					      }
					});
				} else {
					Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
				}
				break;
	    	case R.id.btnAddWord:
	    		JSONObject jsonParams = new JSONObject();
	    		JSONObject jsonMW = new JSONObject();
				StringEntity paramsString = null;
				try {
					jsonMW.put("word_id", currentMemoWordId);
					jsonParams.put("memo_word", jsonMW);
					paramsString = new StringEntity(jsonParams.toString(), "UTF-8");
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if(hasConnection()) {
					// Button is disabled and greyed until the next word is shown, or onFinish after
					// a failure, so one proposed word cannot be posted twice.
					v.setClickable(false);
					((ImageButton) v).setImageResource(R.drawable.addword_btn_disabled);
		        	  HttpHandler.postWithToken(this, "word_lists/main/memo_words.json", paramsString, "application/json", new JsonHttpResponseHandler() {
		        	      // After an add, setProposedWord enables the button with the next word.
		        	      boolean added = false;

		        	      @Override
		        	      public void onSuccess(JSONObject obj) {
		        	    	  added = true;
		        	    	  // The main list's cached count is bumped locally so the menu shows
		        	    	  // the new total without refetching.
		        	    	  WordsList wl = WordsList.getMainWordsList();
		        	    	  wl.wordsCount++;
		        	    	  wl.save();
		        	    	  TabsMainActivity.updateMenu();
		        	    	  
		        	    	  TabsMainActivity.refreshedListsIds.remove(wl._id+"");
		        	    	  
		        	    	  try {
		        	    		  MemoWord mw = new MemoWord(obj.getJSONObject("memo_word"));
		        	    		  mw.save();
		        	    	  } catch (JSONException e) {
		        	    		// If there was some error get whole list later
		        	    		TabsMainActivity.refreshedListsIds.remove(wl._id+"");
		        	    		e.printStackTrace();
		        	    	  }
		        	    	  
		        	    	  mxProposedWordAdd();
		        	    	  slideCard();
		        	    	  
		        	    	  // Example: with 3 words already saved, wordAdded becomes 4,
		        	    	  // wordsToAdd is 1 and the add-more prompt shows 1; the next add
		        	    	  // gives 0 and the dashboard prompt; any later add gives a negative
		        	    	  // value and a plain toast.
		        	    	  wordAdded++;
		        	    	  
		        	    	  int wordsToAdd = 5-wordAdded;
		        	    	  if(wordsToAdd > 0) {
		        	    		  showOnboardingAddMoreWords(wordsToAdd);
		        	    	  } else if (wordsToAdd == 0){
		        	    		  // 5 words added
		        	    		  showOnboardingGoToDashboard();
		        	    	  } else {
		        	    		  Toast.makeText(that, "Word added to Main list!", Toast.LENGTH_LONG).show();
		        	    	  }
		        	      }
		        	      
		        	      @Override
		        	      public void onFailure(Throwable e, String error) {
		        	    	  Toast.makeText(that, "something went wrong", Toast.LENGTH_LONG).show();
		        	      }
		        	      
		        	      @Override
		        	      public void onFinish() {
		        	    	  if (added)
		        	    		  return;
		        	    	  // Reached only when the add did not succeed, so the card stays on
		        	    	  // the same word and the button is restored for a retry.
		        	    	  ImageButton v = (ImageButton) findViewById(R.id.btnAddWord);
		        	    	  v.setClickable(true);
		        	    	  v.setImageResource(R.drawable.addword_btn);
		        	      }
		        	});
				} else {
					Toast.makeText(that, "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
				}
	    		break;
	    	case R.id.btnIKnowIt:
	    		ImageButton b = (ImageButton) findViewById(R.id.btnAddWord);
	    		// The add button is unclickable while an add is pending, so a skip is ignored
	    		// until that request fails or the next word appears.
	    		if(b.isClickable()) {
	    			slideCard();
	    		}
	    		break;
		}
	}
	
	
	/**
	 * Reports only whether an active network is connected; it does not check that the server can
	 * be reached.
	 */
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo info = cm.getActiveNetworkInfo();

	    if (info == null || !info.isConnected()) {
	        return false;
	    }
	    
	    return true;
	}
	

	private void slideCard() {
		// Requests more suggestions through SynchronizationHandler once fewer than two remain
		// queued.
		if(proposedMemoWords.size() < 2) {
			SynchronizationHandler.getSuggestedWords(null);
		}
		
		LinearLayout cards_container = (LinearLayout) findViewById(R.id.proposedWord);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		
		// Both animators run in one set: the first slides the card off to the left over 360 ms,
		// the second waits 360 ms then slides it in from the right; on a 1080-pixel-wide screen
		// translationX goes from 0 to -1080, jumps to 1080, and ends at 0 after 720 ms.
		ObjectAnimator animation0 = ObjectAnimator.ofFloat(cards_container, "translationX", 0, -width);
		animation0.setDuration(360);
		ObjectAnimator animation1 = ObjectAnimator.ofFloat(cards_container, "translationX", width, 0);
		animation1.setStartDelay(360);
		animation1.setDuration(360);
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animation0, animation1);
		set.start();
		
		Handler handler = new Handler();
		// The word is swapped after 360 ms, while the card is off screen, so the new text appears
		// as it slides back in.
		handler.postDelayed(new Runnable() {
	     	@Override
	        public void run() {
	     		setProposedWord();
	     	}
		}, 360);	// Start with delay = animation duration
	}
	
	
	public void setProposedWord() {
		// With an empty queue nothing changes: the old word stays and the add button keeps its
		// state, which after a successful add means disabled.
		if(proposedMemoWords.size() > 0) {
			MemoWord word = proposedMemoWords.get(0);
			proposedMemoWords.remove(0);

			((TextView) findViewById(R.id.textProposedWord)).setText(word.wordValue);
			// Animate text change
			findViewById(R.id.textProposedWord).setVisibility(View.GONE);
			findViewById(R.id.textProposedWord).setVisibility(View.VISIBLE);
			
			// btnAddWord posts this id, so it has to change together with the displayed text.
			currentMemoWordId = word._id;
			
			// Enable addword_btn
			((ImageButton) findViewById(R.id.btnAddWord)).setImageResource(R.drawable.addword_btn);
			// Re-enabling here is what lets the next add or skip go through after a successful
			// add.
			findViewById(R.id.btnAddWord).setClickable(true);
		}
	}
	
	
	/**
	 * Shows how many more words are needed, for example 2, and hides the banner 2000 ms later
	 * through a Handler on the UI thread.
	 */
	public void showOnboardingAddMoreWords(int num) {
		final View v = findViewById(R.id.onboardingAddMoreWords);
		final TextView tv = (TextView) findViewById(R.id.onboardingAddMoreWordsCount);
		
		tv.setText(num+"");
		v.setVisibility(View.VISIBLE);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	     	@Override
	        public void run() {
	     		v.setVisibility(View.GONE);
	     	}
		}, 2000);
	}
	
	/**
	 * Records the milestone in Mixpanel and shows the dashboard prompt for 4000 ms.
	 */
	public void showOnboardingGoToDashboard() {
		mMixpanel.track("5 words added", null);
		final View v = findViewById(R.id.onboardingGoToDashboard);
		v.setVisibility(View.VISIBLE);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	     	@Override
	        public void run() {
	     		v.setVisibility(View.GONE);
	     	}
		}, 4000);
	}
}
