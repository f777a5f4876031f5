/*
 * Add-or-edit screen for one memo word, driven by static fields that callers set before starting
 * it: memoWord, wordsList, availableTranslations and isNew. The translation and list pickers it
 * opens write into those same fields, and onResume redraws the texts from them on return. Save
 * builds a memo_word JSON body. A new word is POSTed to the chosen list; an edit is PUT to the
 * word's current list. On success, local rows and list word counts are updated and the screen
 * closes. A progress dialog covers the request and is dismissed in onFinish.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.WordsList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EditWordActivity extends Activity {
	/**
	 * These statics persist between openings and are shared with the picker screens, so a caller
	 * must set all of them before each start.
	 */
	public static MemoWord memoWord = new MemoWord();
	public static WordsList wordsList = new WordsList();
	public static List<MemoWord> availableTranslations = new ArrayList<MemoWord>();
	/**
	 * Chooses POST versus PUT on save, which body keys are sent, and the screen title.
	 */
	public static boolean isNew = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_word);

		initTexts();
	}

	@Override
	public void onResume() {
		super.onResume();
		initTexts();
	}  

	@Override
	protected  void onDestroy() {
	    super.onDestroy();
	}

	public void BtClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.buttonChangeTranslation:
				Intent ct = new Intent(this, EditWordChangeTranslationActivity.class);
				startActivity(ct);
				break;
			case R.id.buttonChangeList:
				Intent cl = new Intent(this, EditWordChangeListActivity.class);
				startActivity(cl);
				break;
			case R.id.buttonSave:
				JSONObject jsonParams = new JSONObject();
				JSONObject jsonMW = new JSONObject();
				StringEntity params = null;
				
				try {
					// Only a new word sends word_id; an edit is addressed by the memo word id in
					// the URL instead.
					if (isNew == true)
						jsonMW.put("word_id", memoWord._id);
					// A _definitionId above -1 means a listed definition was picked, sent as
					// definition_id for new words or current_definition_id for edits. The value
					// -1, set by the own-translation screen, sends the typed text as
					// custom_definition_string instead.
					if (memoWord._definitionId > -1)
						if (isNew == true)
							jsonMW.put("definition_id", memoWord._definitionId);
						else
							jsonMW.put("current_definition_id", memoWord._definitionId);
					else
						jsonMW.put("custom_definition_string", memoWord.definition);
					// For an edit, this names the chosen list while the URL names the word's
					// current list.
					jsonMW.put("word_list_id", wordsList._id);
					
					jsonParams.put("memo_word", jsonMW);
					// If building the body throws, the exception is only printed and params
					// remains null.
					params = new StringEntity(jsonParams.toString(), "UTF-8");
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				if (hasConnection() == true) {
					if (isNew == true) {
						
						// The dialog is shown only when the activity is not finishing. The final
						// copy below lets the handler reach it, and it may be null.
						ProgressDialog dialog = null;
						if ( !isFinishing() )
        		         	dialog = ProgressDialog.show(EditWordActivity.this, "", "Please wait..", true);

						final ProgressDialog dialog2 = dialog;

        				HttpHandler.postWithToken(getBaseContext(), "word_lists/"+wordsList._id+"/memo_words.json", params, "application/json", new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								JSONObject object = new JSONObject();
								try {
									object.put("place", "single");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									// The saved row comes from the server's answer. Its list's
									// word count is raised, and the list id is removed from
									// refreshedListsIds so that list is fetched again.
									MemoWord mw = new MemoWord(response.getJSONObject("memo_word"));
									mw.save();
									
									WordsList wl = mw.wordsList;
									wl.wordsCount++;
									wl.save();
									TabsMainActivity.refreshedListsIds.remove("" + wl._id);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								TabsMainActivity.updateMenu();
								// Onboarding count. After the 3rd word, 5 - 3 = 2 prompts to add
								// two more; after the 5th, 0 sends the user toward the dashboard;
								// from the 6th on, only a toast appears. NewWordActivity.that must
								// be set for this to run.
								NewWordActivity.that.wordAdded++;
								final int wordsToAdd = 5 - NewWordActivity.that.wordAdded;
								if (wordsToAdd > 0)
									NewWordActivity.that.showOnboardingAddMoreWords(wordsToAdd);
								else if (wordsToAdd == 0)
									NewWordActivity.that.showOnboardingGoToDashboard();
								else
									Toast.makeText(getBaseContext(), "word added to list!", Toast.LENGTH_LONG).show();
								// Closes only on success; on failure the screen stays open so the
								// user can retry.
								finish();
							}

							@Override
							public void onFailure(
									Throwable e,
									String response) {
								Toast.makeText(getBaseContext(), "something went wrong", Toast.LENGTH_LONG).show();
							}
							
							@Override
				            public void onFinish() {
								
								if (dialog2 != null)
				                	dialog2.dismiss();
				            }
						});	
					} else {
						 ProgressDialog dialog = null;
						 if ( !isFinishing() )
		        		         	dialog = ProgressDialog.show(EditWordActivity.this, "", "Please wait..", true);

						 	final ProgressDialog dialog2 = dialog;
						
        				HttpHandler.putWithToken(getBaseContext(), "word_lists/"+memoWord.wordsList._id+"/memo_words/"+memoWord._id+".json", params, "application/json", new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								// Reloads the stored row by its server id so the answer's
								// attributes are applied to the persisted object.
								MemoWord mw = new Select().from(MemoWord.class).where("_Id = ?", memoWord._id).executeSingle();
								// The word's list before the answer, kept apart: the answer sets the
								// row's list, and the row may be the very object in memoWord.
								WordsList oldList = mw.wordsList;
								
								try {
									mw.setAttributes(response.getJSONObject("memo_word"));
									mw.save();
									

									if (ListsActivity.that != null)
										ListsActivity.that.setCurrentMemoWordsList();
									
								} catch (JSONException e) {
									// If the answer cannot be read, both the chosen list and the
									// word's current list are marked for re-fetching.
									TabsMainActivity.refreshedListsIds.remove("" + wordsList._id);
									TabsMainActivity.refreshedListsIds.remove("" + memoWord.wordsList._id);
									e.printStackTrace();
									
								}

								// When the saved word's list differs from its list before the edit,
								// the old list loses one word and the word's list gains one.
								if (oldList._id != mw.wordsList._id) {
									oldList.wordsCount--;
									oldList.save();
									
									WordsList wl = mw.wordsList;
									wl.wordsCount++;
									wl.save();

									TabsMainActivity.updateMenu();
								}
								
								Toast.makeText(getBaseContext(), "changes saved!", Toast.LENGTH_LONG).show();
								
								finish();
							}

							@Override
							public void onFailure(
									Throwable e,
									String response) {
								Toast.makeText(getBaseContext(), "something went wrong", Toast.LENGTH_LONG).show();
							}
						
							@Override
							public void onFinish() {
								
								if (dialog2 != null)
				                	dialog2.dismiss();
				            }
						});
					}
				} else {
					Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * If either memoWord or wordsList is null, the screen is finished, but the title and text size
	 * below are still set in the same call. Translations longer than 20 characters are drawn at
	 * 10sp, others at 16sp.
	 */
	private void initTexts() {
		final TextView titleTop = (TextView) findViewById(R.id.titleTopBar);
		final TextView wordValue = (TextView) findViewById(R.id.txtWordValue);
		final TextView wordTranslation = (TextView) findViewById(R.id.txtWordTranslation);
		final TextView txtWordsList = (TextView) findViewById(R.id.txtWordsList);

		if (memoWord != null && wordsList != null) {
			wordValue.setText(memoWord.wordValue);
			wordTranslation.setText(memoWord.definition);
			txtWordsList.setText(wordsList.name);
		} else {
			finish();
		}

		if (isNew == true)
			titleTop.setText("Add Word");
		else
			titleTop.setText("Edit Word");
		
		if (wordTranslation.getText().toString().length() > 20)
			wordTranslation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		else
			wordTranslation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

	}
	
	/**
	 * Online only when an active network exists and reports connected.
	 */
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		return (activeNetwork != null && activeNetwork.isConnected());
	}
}
