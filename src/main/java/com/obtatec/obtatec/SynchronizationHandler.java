/*
 * Keeps the local ActiveAndroid database in step with the server and fills screens from its JSON
 * replies. Each static method starts one token-authenticated request through HttpHandler and does
 * its work in the asynchronous callbacks. Success handlers upsert rows by server id inside a
 * transaction and delete rows the reply left out; finish handlers close dialogs and redraw
 * screens. Shared state lives in static fields of the activities, mainly
 * TabsMainActivity.currentWordsListId and refreshedListsIds, which getWordsLists and getWordsList
 * use so that a list's words are fetched once per session unless the fetch fails. A successful
 * word fetch goes on to fetch speech filenames, which can start DownloadSoundsTask.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obtatec.obtatec.adapters.RankingAdapter;
import com.obtatec.obtatec.adapters.RankingData;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.Training;
import com.obtatec.obtatec.models.Word;
import com.obtatec.obtatec.models.WordsList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizationHandler {

	/**
	 * Fetches all of the user's word lists, replaces the local WordsList table with them and then
	 * makes sure the current list has its words; refreshView may be null, and
	 * forceShowProgressDialog is only passed on to getWordsList.
	 */
	public static void getWordsLists(final PullToRefreshBase<ListView> refreshView, final boolean forceShowProgressDialog){
	    HttpHandler.getWithToken("word_lists.json", null, new JsonHttpResponseHandler() {
	    	@Override
	        public void onSuccess(JSONObject response) {
	    		// The upserts and the delete share one transaction: if parsing throws,
	    		// setTransactionSuccessful is skipped and endTransaction in the finally block
	    		// rolls everything back, so the table is never left with half the lists.
	    		ActiveAndroid.beginTransaction();
	    	    try {
	                JSONArray lists = response.getJSONArray("word_lists");
	                String lists_ids = "";
	                
	                for (int i=0; i<lists.length(); i++){
	                	JSONObject list = (JSONObject) lists.get(i);
		    	        // Lookup is by server id (_id), so a list already stored is updated in
		    	        // place rather than stored twice.
		    	        WordsList wl = new Select().from(WordsList.class).where("_id = ?", list.getInt("id")).executeSingle();
		    	        if (wl == null)
		    	        	wl = new WordsList();
		    	        
		    	        wl._id = list.getInt("id");
		    	        wl.name = list.getString("name");
		    	        wl.sharedName = list.getString("shared_name");
		    	        wl.sharedDescription = list.getString("shared_description");
		    	        wl.cloned = list.getBoolean("cloned");
		    	        wl.shared = list.getBoolean("shared");
		    	        wl.mainList = list.getBoolean("main");
		    	        wl.wordsCount = list.getInt("memo_words_count");
		    	        wl.authorName = list.getString("author_name");
		    	        wl.downloadsCount = list.getInt("downloads_count");
		    	        // org.json returns the text "null" for a JSON null, so the id is parsed
		    	        // only when present; otherwise the field keeps its old value.
		    	        String bid = list.getString("base_word_list_id");
		    	        if (!"null".equals(bid))
		    	        	wl.baseWordListId = Integer.parseInt(bid);

		    	        wl.save();
		    	        // Builds a comma-separated id string, e.g. ids 4, 9 and 12 give "4,9,12",
		    	        // which the delete below splices into its not-in clause.
		    	        if (i == 0)
		    	        	lists_ids += wl._id;
		    	        else
		    	        	lists_ids += "," + wl._id;
	    	        }
	                
	                // remove lists not refreshed
	    	        new Delete().from(WordsList.class).where("_id not in ("+lists_ids+")").execute();
	    			ActiveAndroid.setTransactionSuccessful();

		    		TabsMainActivity.isListsMenuRefreshed = true;
	    			// When the current list has no words stored locally, its words are fetched
	    			// right away instead of waiting for onFinish.
	    			if (TabsMainActivity.currentWordsListId != null){
	    				// try load not refreshed current list
		    	        // A word's WordsList column holds the list's local row id, not its server id.
		    	        List<MemoWord> memowords = new Select().from(MemoWord.class).where("WordsList = (SELECT Id FROM WordsList WHERE _Id = ?)", TabsMainActivity.currentWordsListId).execute();
		    	        if (memowords.size() == 0)
		    	        	getWordsList(TabsMainActivity.currentWordsListId, null, null, forceShowProgressDialog);
		    	    }
    	        } catch (JSONException e) {
    	            e.printStackTrace();
    	        } catch (NullPointerException e) {
    	        	e.printStackTrace();
    	        } finally {
    	    		ActiveAndroid.endTransaction();
    	    		TabsMainActivity.updateMenu();
    	        }
	        }

	        // onFinish runs after success and after failure, so the fallback and word fetch below
	        // also work offline from the lists already stored.
	        @Override
	        public void onFinish() {
	        	// if current list was deleted, switch to main list
	        	WordsList currList = new Select().from(WordsList.class).where("_id = ?", TabsMainActivity.currentWordsListId).executeSingle();
	        	if (currList == null){
	    	        // The fallback is the list the server flagged as main; its id is stored as a
	    	        // string because currentWordsListId is compared with the strings in
	    	        // refreshedListsIds.
	    	        WordsList wlMain = new Select().from(WordsList.class).where("MainList = 1").executeSingle();
	        		if (wlMain != null)
	        			TabsMainActivity.currentWordsListId = ""+wlMain._id;
	        	}
	        	
	        	// active list - not refreshed during this session
	        	WordsList currList2 = new Select().from(WordsList.class).where("_id = ?", TabsMainActivity.currentWordsListId).executeSingle();
	        	if (currList2 != null)
			        if (!TabsMainActivity.refreshedListsIds.contains(TabsMainActivity.currentWordsListId))
			        	getWordsList(TabsMainActivity.currentWordsListId, null, null, forceShowProgressDialog);

	            // The pull-to-refresh view can throw once its screen is gone; those exceptions are
	            // swallowed so the callback ends quietly.
	            try {
	    	    	if (refreshView != null)
	    	    		if (refreshView.isRefreshing())
	    	    			refreshView.onRefreshComplete();
	    	    } catch (IllegalArgumentException e) {
	    	    } catch (IllegalStateException e2) {
                } catch (NullPointerException e) {
	    	    	e.printStackTrace();
	    	    }
	        }
	        
	        @Override
	        public void onFailure(Throwable e, String response) {
	        	// The error toast is shown only while a pull-to-refresh is in progress, that is,
	        	// when the user asked for the refresh.
	        	if (refreshView != null)
		    		if (refreshView.isRefreshing()){
		    			 Toast.makeText(TabsMainActivity.tma, "Ooops, we can't connect. Try again later.", Toast.LENGTH_SHORT).show();
		    		}
	        }
	     });
	 }
	 
	 /**
	  * Fetches the memo words of one list, given by server id, and replaces that list's local
	  * words with them; la and refreshView may be null.
	  */
	 public static void getWordsList(final String listId, final ListsActivity la, final PullToRefreshBase<ListView> refreshView, final boolean forceShowProgressDialog){
			ProgressDialog tempDialog;
			tempDialog = null;

			// Forced dialogs attach to TabsMainActivity.tma; otherwise a dialog is shown only when
			// la is given, not finishing and has no pull-to-refresh spinner running. A
			// BadTokenException from a gone window is swallowed and leaves the dialog null.
			if (forceShowProgressDialog) {
    			try {
    				tempDialog = ProgressDialog.show(TabsMainActivity.tma, "", "Please wait..", true);
    			} catch (WindowManager.BadTokenException e) {}  
			} else {
    			try {
    				if (la != null) // only for usual list activity
    					if (!la.isFinishing())
    						if (refreshView == null) // and not when refreshing list (in ListsActivity)
    							tempDialog = ProgressDialog.show(la, "", "Please wait..", true);
    						else if (!refreshView.isRefreshing())
    							tempDialog = ProgressDialog.show(la, "", "Please wait..", true);
    			} catch (WindowManager.BadTokenException e) {} 
			}
			// A final copy is needed because the anonymous handler below captures it.
			final ProgressDialog dialog = tempDialog;
			
			// The id is marked before the request, so calls made while it is in flight skip it
			// too; onFailure removes it again.
			if (!TabsMainActivity.refreshedListsIds.contains(""+listId))
				TabsMainActivity.refreshedListsIds.add(""+listId);
			
	    	 HttpHandler.getWithToken("word_lists/"+listId+"/memo_words.json", null, new JsonHttpResponseHandler() {
	    		 	@Override
	    		 	public void onSuccess(JSONObject response) {
		    			// The list is looked up by server id because the delete below needs its
		    			// local row id; if it is not stored, list.getId() throws
		    			// NullPointerException, which is caught, and the transaction rolls back.
		    			WordsList list = new Select().from(WordsList.class).where("_id = ?", listId).executeSingle();
	    		 		ActiveAndroid.beginTransaction();

		    	    	try {
	    	                JSONArray memo_words = response.getJSONArray("memo_words");
	    	                String memo_words_ids = "";
	    	                
	    	                for (int i=0; i<memo_words.length(); i++){	                
	    	                	JSONObject memo_word = memo_words.getJSONObject(i);
	    	
	    			    		// Upsert by the word's server id, filled from the JSON object by
	    			    		// setAttributes.
	    			    		MemoWord mw = new Select().from(MemoWord.class).where("_id = ?", memo_word.getInt("id")).executeSingle();
	    			    		if (mw == null)
	    			    			mw = new MemoWord();
	    			    		mw.setAttributes(memo_word);
	    	    				mw.save();
	    	    				if (i == 0)
	    	    					memo_words_ids += mw._id;
	    	    				else
	    	    					memo_words_ids += "," + mw._id;
	    	    			}
	    	                // remove words not refreshed
	    	                new Delete().from(MemoWord.class).where("wordsList = ? and _id not in ("+memo_words_ids+")",list.getId()).execute();
		    				ActiveAndroid.setTransactionSuccessful();
	    	            } catch (JSONException e) {
	    	                e.printStackTrace();
	    	            } catch (NullPointerException e) {
	    	            	e.printStackTrace();
	    	            } finally {
				        	// The finally block runs even when parsing failed, so the dashboard
				        	// and the list screen are redrawn either way.
				        	if (DashboardActivity.that != null)
				        		DashboardActivity.that.drawDashboard();
	    		 			
		    				ActiveAndroid.endTransaction();
	
	    	            	if (la != null)
	    	            		la.setCurrentMemoWordsList();

		    				// Speech filenames are fetched only with a connection and mounted
		    				// external storage, and with the list's local row id, which is what
		    				// the WordsList column of MemoWord holds.
		    				if (TabsMainActivity.hasConnection()){
		    					try {
		    						// Converts the Long row id to int through a string; a null
		    						// list throws NullPointerException here, which the empty catch
		    						// swallows.
		    						int tempListId = Integer.parseInt(""+list.getId());

			    					boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
			    			    	if (isSDPresent)
			    			    		getWordsListSpeechFilenames(tempListId);
		    					} catch (NullPointerException e){}
		    				}
		    	            
	    	            }
	    		 	}
	    		 	
	    		 	@Override
	    	        public void onFinish() {
			            // Dismisses the dialog, stops the pull-to-refresh spinner and redraws the
			            // list screen, whether the request succeeded or failed.
			            try {
	    					 if (dialog != null)
	    						 dialog.dismiss();
	    						
	    					 if (refreshView != null)
	    						 if (refreshView.isRefreshing())
	    							 refreshView.onRefreshComplete();
	    				            
    						 // Redraws the open ListsActivity as well, so a list screen not passed
    						 // in as la also shows the new words.
    						 if (ListsActivity.that != null)
    							 ListsActivity.that.setCurrentMemoWordsList();
	    					
	    				} catch (IllegalArgumentException e) {
	    				} catch (IllegalStateException e2) {
                        } catch (NullPointerException e) {
	    			    	e.printStackTrace();
	    			    }
	    		 	}
	    		 	
	    		 	@Override
	    	        public void onFailure(Throwable e, String response) {
			        	// Removing the id lets getWordsLists or a later call fetch this list again
			        	// in the same session.
			        	if (TabsMainActivity.refreshedListsIds.contains(""+listId))
			        		TabsMainActivity.refreshedListsIds.remove(""+listId);
						if (la != null)
							if (!la.isFinishing()){
			    			 Toast.makeText(TabsMainActivity.tma, "Ooops, we can't connect. Try again later.", Toast.LENGTH_SHORT).show();
							}
	    		 	}
	    	 });
	     }
		
	    /**
	     * Looks up speech filenames for all words of a list, given by local row id, in batches of
	     * 500 word ids per request, then downloads missing sounds.
	     */
	    public static void getWordsListSpeechFilenames(final int wordsListId){
	    	List<MemoWord> memowords = new Select().from(MemoWord.class).where("WordsList = ?", wordsListId).execute();
	    	int response_start_pos = 0;
	    	// With 1200 words, batches start at 0, 500 and 1000, the last one holding 200 ids;
	    	// after it the start is 1500, above 1200, and the loop ends.
	    	while (memowords.size()>=response_start_pos){
	    		String words_ids = "";
	    		for (int i=response_start_pos; (i<memowords.size() && i<response_start_pos+500); i++)
	    			  words_ids += i==response_start_pos ? (""+memowords.get(i).wordId) : (","+memowords.get(i).wordId);
		    	response_start_pos += 500;
		    	
		    	final RequestParams p = new RequestParams();
		    	p.put("word_id", words_ids);
		    	// response_start_pos keeps changing in the loop, so each handler gets its own
		    	// final copy of its batch's start index.
		    	final int response_start_pos2 = response_start_pos-500;
		    	HttpHandler.getWithToken("speech_files.json", p, new JsonHttpResponseHandler() {
				    	@Override
				        public void onSuccess(JSONObject response) {
				    		ActiveAndroid.beginTransaction();
			    	    	try {
				                JSONArray items = response.getJSONArray("speech_files");
				                for (int i=0; i<items.length(); i++){	                
			    	                JSONObject item = items.getJSONObject(i);
				    				// Word rows are keyed by WordId; a word not stored yet is
				    				// created with that id before its filename is set.
				    				Word word = new Select().from(Word.class).where("WordId = ?", item.getInt("word_id")).executeSingle();
				    				if (word == null){
					    				word = new Word();
				    					word.wordId = item.getInt("word_id");
				    				}
			    					word.speechFilename = item.getString("filename");
			    					word.save();
				    			}
				    			ActiveAndroid.setTransactionSuccessful();
				            } catch (JSONException e) {
				                e.printStackTrace();
				            } catch (NullPointerException e) {
				            	e.printStackTrace();
				            } finally {
				    			ActiveAndroid.endTransaction();
				    			
								// After the filenames are saved, collects the ids of this batch's
								// words that still lack a speech file.
								int tempWithSoundsCount = 0;
				    			// tempSize starts as the batch length capped at 500, e.g. 1200
				    			// words and a start of 1000 give 200.
				    			int tempSize = memowords.size()-response_start_pos2;
				    			if (tempSize>500)
				    				tempSize=500;
				    			String[] temp = new String[tempSize];
				    			for (int i=response_start_pos2; (i<memowords.size() && i<response_start_pos2+500); i++){
				    				Word tempw = memowords.get(i).word();
				    				// Words with a sound or without a Word row shift later ids
				    				// down: with three words where the second has a sound, temp
				    				// gets ids at 0 and 1 and tempSize ends at 2.
				    				if (tempw != null && !tempw.hasSpeechFile)
				    					temp[i-response_start_pos2-tempWithSoundsCount] = ""+tempw.wordId;
				    				else{
				    					tempWithSoundsCount++;
				    					tempSize--;
				    				}
				    			}
				    			// When every word of the batch already has its sound, nothing is
				    			// downloaded.
				    			if (tempSize > 0){
					    			final String[] temp1 = new String[tempSize];
					    			System.arraycopy(temp, 0, temp1, 0, tempSize);
					    			// The setting holds "enabled" or "disabled"; null is treated
					    			// as "not set", which makes the code ask the user.
					    			String soundsStatus = Settings.getValue("download_sounds_without_wifi");
					    			if (soundsStatus == null)
					    				soundsStatus = "not set";
					    			// Downloads start at once on Wi-Fi or when mobile downloads
					    			// are allowed; "disabled" skips them silently; any other value
					    			// opens the question dialog.
					    			if (TabsMainActivity.hasWifiConnection() || soundsStatus.equals("enabled")){
						    			SynchronizationHandler sh = new SynchronizationHandler();
						    			// DownloadSoundsTask is an inner, non-static class, so an
						    			// enclosing SynchronizationHandler instance must exist to
						    			// create it.
						    			DownloadSoundsTask t = sh.new DownloadSoundsTask();
						    			t.execute(temp1);
					    			} else if (!soundsStatus.equals("disabled")){
			    						try {
											new AlertDialog.Builder(TabsMainActivity.tma)
											.setMessage("You don't have WIFI connection. Do you still want do download sounds? (You can change it in Settings)")
											.setCancelable(false)
											.setNegativeButton("No", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// The answer is stored, so the dialog is not shown
													// again on later batches or sessions.
													Settings.createOrUpdateField("download_sounds_without_wifi", "disabled");
												}
											})
											.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// Storing "enabled" lets later batches download
													// without asking.
													Settings.createOrUpdateField("download_sounds_without_wifi", "enabled");
								    				SynchronizationHandler sh = new SynchronizationHandler();
								    				DownloadSoundsTask t = sh.new DownloadSoundsTask();
								    				t.execute(temp1);
												}
											}).show();
						    			} catch (WindowManager.BadTokenException e) {}
					    			}
					    		}
				    			    
				            }
			    	    }	    
				    	@Override
				        public void onFailure(Throwable e, String response) {}
				    	
				    	public void onFinish(){}
		    	});
	    	}
		 }
	    
	    /**
	     * Fetches suggested words and hands them to NewWordActivity; the MemoWord objects are
	     * built in memory only and never saved.
	     */
	    public static void getSuggestedWords(final Activity activity){
			final ProgressDialog dialog;
	 		if (activity != null)
	 			if (!activity.isFinishing())
	 				dialog = ProgressDialog.show(activity, "", "Please wait..", true);
	 			else dialog = null;
	 		else dialog = null;

	 		HttpHandler.getWithToken("memo_words/suggested.json", null, new JsonHttpResponseHandler() {
	 			@Override
	    		public void onSuccess(JSONObject response) {
	 			 	List<MemoWord> memo_words = new ArrayList<MemoWord>();
    	    		try {
    	                JSONArray suggested_words = response.getJSONArray("suggested_words");
    	                int i = 0;
    	                while (i<suggested_words.length()){   
    	                	JSONObject sw = suggested_words.getJSONObject(i);
    	    				
    	    				MemoWord temp = new MemoWord();
    	    				temp.wordValue = sw.getString("value");
    	    				temp._id = sw.getInt("id");
    	    				// Only the first definition is used; a missing definition throws
    	    				// JSONException, which ends parsing before the add loop, so none of
    	    				// the suggestions reach NewWordActivity.
    	    				temp.definition = sw.getJSONArray("definitions").getJSONObject(0).getJSONObject("definition").getString("value");
    	    				temp.definitionFakes = sw.getJSONArray("definitions").getJSONObject(0).getJSONObject("definition").getString("fakes");

    	    				temp._definitionId = sw.getJSONArray("definitions").getJSONObject(0).getJSONObject("definition").getInt("id");
    	    				temp.fakes = sw.getString("fakes");
    	    				temp.progress = 0;
    	    				
    	    				memo_words.add(temp);
    	    				i++;
    	    			}
    	                
    	    			i = 0;
    	  				while(i<memo_words.size()){
    	    				// Suggestions are appended, so ones still pending from an earlier call
    	    				// stay in the list.
    	    				NewWordActivity.proposedMemoWords.add(memo_words.get(i));
    	    				i++;
    	    			}
    	    			// When NewWordActivity is not open, that is null and the
    	    			// NullPointerException is caught.
    	    			NewWordActivity.that.setProposedWord();

    		 		} catch (JSONException e) {
    	                e.printStackTrace();
    	            } catch (NullPointerException e) {
    	            	e.printStackTrace();
    	            }
    	    	}
    	       
    	    	@Override
    	        public void onFinish() {
	    	    	try {
    		 			 if (dialog != null)
    		 				 dialog.dismiss();
    			    } catch (IllegalArgumentException e) {
    			    } catch (IllegalStateException e2) {
	                } catch (NullPointerException e) {
    			    	e.printStackTrace();
    			    }
    	    	}
    	    	
    	    	@Override
    	        public void onFailure(Throwable e, String response) {
    	        	Toast.makeText(TabsMainActivity.tma, "Ooops, we can't connect. Try again later.", Toast.LENGTH_SHORT).show();
    	    	}
			 });
		}
		
		/**
		 * Fetches the daily, weekly and monthly rankings into the adapter of RankingActivity and
		 * then shows the current one.
		 */
		public static void getRanking(final RankingActivity ra){			
    		final ProgressDialog dialog;
    		// No dialog while the pull-to-refresh spinner already shows progress.
    		if (RankingActivity.listView != null && RankingActivity.listView.isRefreshing())
    			dialog = null;
    		else
    			dialog = ProgressDialog.show(ra, "", "Please wait..", true);

			HttpHandler.getWithToken("rank.json", null, new JsonHttpResponseHandler() {
				 	@Override
		    		public void onSuccess(JSONObject response) {
		 				try {
			 	 			RankingAdapter rankingAdapter = RankingActivity.adapterRanking;
		 					// The adapter is cleared first, so if parsing throws later it shows at
		 					// most the rows added before the failure.
		 					rankingAdapter.clear();
		 					JSONObject rank = response.getJSONObject("daily");
		 					JSONArray rankTop = rank.getJSONArray("top");
		 					JSONObject me = rank.getJSONObject("me");
		 					String position = rank.getString("position");
		 					JSONObject meGoalsReached = me.getJSONObject("goals_reached");
		 					RankingActivity.myDailyRanking = new RankingData(position, me.getString("level"), me.getString("points"), me.getString("name"), true, me.getString("country_code"), meGoalsReached.getInt("bronze"), meGoalsReached.getInt("silver"), meGoalsReached.getInt("golden"));
		 					rankingAdapter.dataDaily.clear();
		 					for (int i = 0; i<rankTop.length(); i++){
		 						JSONObject tempRankObject = rankTop.getJSONObject(i);
		 						JSONObject tempGoalsReached = tempRankObject.getJSONObject("goals_reached");
		 						// Marks the row whose 1-based rank equals the user's position,
		 						// e.g. position "3" flags the third entry (i = 2); a position
		 						// outside the top list flags no row.
		 						boolean isMe = (position.equals(""+(i+1))) ? true : false;
								RankingData rd = new RankingData(""+(i+1), tempRankObject.getString("level"), ""+tempRankObject.getInt("points"), tempRankObject.getString("nick"), isMe, tempRankObject.getString("country_code"), tempGoalsReached.getInt("bronze"), tempGoalsReached.getInt("silver"), tempGoalsReached.getInt("golden"));
		 						rankingAdapter.dataDaily.add(rd);
		 					}
		 					// The server's weekly section fills myMonthlyRanking and dataMonthly;
		 					// the monthly section below fills myTotalRanking and dataTotal.
		 					rank = response.getJSONObject("weekly");
		 					rankTop = rank.getJSONArray("top");
		 					me = rank.getJSONObject("me");
		 					position = rank.getString("position");
		 					meGoalsReached = me.getJSONObject("goals_reached");		
		 					RankingActivity.myMonthlyRanking = new RankingData(position, me.getString("level"), me.getString("points"), me.getString("name"), true, me.getString("country_code"), meGoalsReached.getInt("bronze"), meGoalsReached.getInt("silver"), meGoalsReached.getInt("golden"));
		 					rankingAdapter.dataMonthly.clear();
		 					for (int i = 0; i<rankTop.length(); i++){
		 						JSONObject tempRankObject = rankTop.getJSONObject(i);
		 						JSONObject tempGoalsReached = tempRankObject.getJSONObject("goals_reached");
		 						boolean isMe = (position.equals(""+(i+1))) ? true : false;
								RankingData rd = new RankingData(""+(i+1), tempRankObject.getString("level"), ""+tempRankObject.getInt("points"), tempRankObject.getString("nick"), isMe, tempRankObject.getString("country_code"), tempGoalsReached.getInt("bronze"), tempGoalsReached.getInt("silver"), tempGoalsReached.getInt("golden"));
		 						rankingAdapter.dataMonthly.add(rd);
		 					}	 					
		 					rank = response.getJSONObject("monthly");
		 					rankTop = rank.getJSONArray("top");
		 					me = rank.getJSONObject("me");	
		 					position = rank.getString("position");
		 					meGoalsReached = me.getJSONObject("goals_reached");
		 					RankingActivity.myTotalRanking = new RankingData(position, me.getString("level"), me.getString("points"), me.getString("name"), true, me.getString("country_code"), meGoalsReached.getInt("bronze"), meGoalsReached.getInt("silver"), meGoalsReached.getInt("golden"));
		 					rankingAdapter.dataTotal.clear();
		 					for (int i = 0; i<rankTop.length(); i++){
		 						JSONObject tempRankObject = rankTop.getJSONObject(i);
		 						JSONObject tempGoalsReached = tempRankObject.getJSONObject("goals_reached");
		 						boolean isMe = (position.equals(""+(i+1))) ? true : false;
								RankingData rd = new RankingData(""+(i+1), tempRankObject.getString("level"), ""+tempRankObject.getInt("points"), tempRankObject.getString("nick"), isMe, tempRankObject.getString("country_code"), tempGoalsReached.getInt("bronze"), tempGoalsReached.getInt("silver"), tempGoalsReached.getInt("golden"));
		 						rankingAdapter.dataTotal.add(rd);
		 					}
		 					// The adapter shows the daily rows first; the other two sets stay in
		 					// its fields for displayCurrentRanking to switch to.
		 					for (int i=0; i<rankingAdapter.dataDaily.size(); i++)
		 						rankingAdapter.add(rankingAdapter.dataDaily.get(i));					
		 					rankingAdapter.notifyDataSetChanged();
		 					// needRefresh is cleared only when all three sections parsed.
		 					RankingActivity.that.needRefresh = false;
	    	    		} catch (JSONException e) {
	    	                e.printStackTrace();
	    	            } catch (NullPointerException e) {
    	    	            e.printStackTrace();
    	    	        }
			     	}
				 	 
				 	@Override
	    	        public void onFailure(Throwable e, String response) {
	    	        	Toast.makeText(ra, "Ooops, we can't connect. Pull to try again.", Toast.LENGTH_SHORT).show();
		    	    }
				 	
				 	@Override
		 	        public void onFinish() {
		 	            try {
		 		 			 if (dialog != null)
		 		 				 dialog.dismiss();
		 			    
	    			    	if (RankingActivity.listView != null)
	    			    		if (RankingActivity.listView.isRefreshing())
	    			    			RankingActivity.listView.onRefreshComplete();
		 					
		 					// Runs after success or failure, so the screen is redrawn from
		 					// whatever data the adapter holds.
		 					ra.displayCurrentRanking();
		 				} catch (IllegalArgumentException e) {
		 				} catch (IllegalStateException e2) {
	                    } catch (NullPointerException e) {
		 			    	e.printStackTrace();
		 			    }
		 	        }
		     });
		}
		
		/**
		 * Fetches the user's goal, rank and points and stores them in Settings for the dashboard
		 * to draw.
		 */
		public static void getDashboard(final boolean forceShowProgressDialog){
			final ProgressDialog dialog;
	 		if (forceShowProgressDialog)
			    dialog = ProgressDialog.show(TabsMainActivity.tma, "", "Please wait...", true);
	 		else dialog = null;
	 		
		 	 HttpHandler.getWithToken("points_report.json", null, new JsonHttpResponseHandler() {				 		
			 	 	@Override
			         public void onSuccess(JSONObject response) {
				    	try {
				    		String daily_goal = response.getString("daily_goal");
				    		// Each value is stored as a string under the same key as its JSON
				    		// field.
				    		Settings.createOrUpdateField("daily_goal", daily_goal);
				    		String rank_today = response.getString("rank_today");
				    		Settings.createOrUpdateField("rank_today", rank_today);
				    		String points_today = response.getString("points_today");
				    		Settings.createOrUpdateField("points_today", points_today);
				    		String points_total = response.getString("points_total");
				    		Settings.createOrUpdateField("points_total", points_total);

			            } catch (JSONException e) {
			                e.printStackTrace();
			            } catch (NullPointerException e) {
    	    	            e.printStackTrace();
    	    	        }
			        }
				 		    
				    @Override
				    public void onFailure(Throwable throwable, JSONObject error) {
				    	try{
					    	String errorStr = error.getString("error");
					    	if (errorStr.equals("unauthorized"))
					    		DashboardActivity.that.logoutUser();
				    	} catch (JSONException e) {
			                e.printStackTrace();
			            } catch (NullPointerException e) {
			            	e.printStackTrace();
			            }
				    }

				    @Override
					public void onFailure(Throwable e, String response) {
	    	        	Toast.makeText(TabsMainActivity.tma, "Ooops, we can't connect. Try again later.", Toast.LENGTH_SHORT).show();
					}
				    
				    @Override
			        public void onFinish() {
			        	if (dialog != null)
			        		dialog.dismiss();
			        	try{
			        		// The dashboard is redrawn after either outcome; the empty catch
			        		// covers DashboardActivity not being open.
			        		DashboardActivity.that.drawDashboard();
			        	} catch (NullPointerException e){}
				    }
		 	 });
		 }
		 
		 /**
		  * Sends every stored training result in one JSON body and deletes the Training rows sent
		  * once the server accepts it.
		  */
		 public static void trainingFinish(final Context context){
			 // All stored Training rows are read and sent in one request.
			 final List<Training> trainings = new Select().from(Training.class).execute();
			 
			 JSONObject jsonParams = new JSONObject();
			 JSONObject tf;
			 JSONArray trainingFeedbackArray, ga, ba;
			 StringEntity entity = null;
			 try {
				 trainingFeedbackArray = new JSONArray();
				 for (int i=0; i<trainings.size(); i++){
					 tf = new JSONObject();
					 tf.put("type", trainings.get(i).trainingType);
					 
					 // The stored id string is wrapped in brackets and parsed as a JSON array,
					 // e.g. "3,7" becomes [3,7]; an empty string gives [] and the key is left out.
					 ga = new JSONArray("["+trainings.get(i).correctIds+"]");
					 if (ga.length() > 0)
						 tf.put("good_answer_ids", ga);
					 ba = new JSONArray("["+trainings.get(i).badIds+"]");
					 if (ba.length() > 0)
						 tf.put("bad_answer_ids", ba);
					 tf.put("timestamp", trainings.get(i).timestamp);
					 
					 trainingFeedbackArray.put(tf);
				 }
				 jsonParams.put("training_feedback", trainingFeedbackArray);
				 entity = new StringEntity(jsonParams.toString(), "UTF-8");
		    } catch (UnsupportedEncodingException e) {
		    	e.printStackTrace();
		    } catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
            	e.printStackTrace();
            }
		    
		    // No request is sent when nothing is stored.
		    if (trainings.size() > 0)
		    	HttpHandler.postWithToken(context, "trainings/finish.json", entity, "application/json", new AsyncHttpResponseHandler() {
					    	@Override
					        public void onSuccess(String response) {
			    	    		// Only the rows sent go: one stored meanwhile has a higher id.
			    	    		new Delete().from(Training.class).where("Id <= ?", trainings.get(trainings.size() - 1).getId()).execute();
					        }
					    	@Override
	    			        public void onFailure(Throwable e, String response) {}
		    	});
		 }
		 
		 // Sounds

			class DownloadSoundsTask extends AsyncTask<String, Integer, String> {	
				/**
				 * Stays null when TabsMainActivity is gone or finishing; the later callbacks check
				 * for that.
				 */
				ProgressDialog dialog;
				/**
				 * Runs on the UI thread before doInBackground, so the dialog exists before the
				 * first progress update.
				 */
				protected void onPreExecute() {
					if (TabsMainActivity.tma != null)
						if (!TabsMainActivity.tma.isFinishing()){
							dialog = new ProgressDialog(TabsMainActivity.tma);
							dialog.setMessage("Downloading sounds...");
							dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							dialog.setProgress(0);
							dialog.setCancelable(false);
							dialog.show();
						}
			    }
				@Override
				protected String doInBackground(String... wordsIds) {			 
					for (int i=0; i<wordsIds.length; i++){		
						try {
							// A word with no Word row throws NullPointerException, which is
							// swallowed, and the loop goes on to the next id.
							Word w = new Select().from(Word.class).where("WordId = ?", wordsIds[i]).executeSingle();
							w.DownloadSound();	
						} catch (NullPointerException e){}
						// Progress is the zero-based index and the total: three ids publish 0 of
						// 3, 1 of 3 and 2 of 3.
						publishProgress(new Integer[]{i, wordsIds.length});
					}	 
					return "";
				}
				
				protected void onProgressUpdate(Integer... progress) {
					if (dialog != null){
						// The maximum is set again on each update, after the progress.
						dialog.setProgress(progress[0]);
						dialog.setMax(progress[1]);
					}
				}
				
				@Override
				protected void onPostExecute(String result) {
					if (dialog != null)
						dialog.dismiss();
				}
	    }

}
