/*
 * Shows the words of the current list, whose server id is held in
 * TabsMainActivity.currentWordsListId. The rows come from the local ActiveAndroid database and go
 * into a static adapter. onResume rebuilds the rows and the toolbar from that database each time
 * the screen returns. A pull on the list, or refreshCurrentMemoWordsList, asks
 * SynchronizationHandler to fetch the list from the server. BtClick dispatches the toolbar
 * buttons; its delete dialogs send the request to the server first and change local rows only on
 * success. The static adapter and `that` let other code reach the ticked ids and this instance.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtatec.obtatec.adapters.MemoWordAdapter;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.WordsList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListsActivity extends Activity {
	
 	/**
 	 * Static, so reachable without an instance; it is replaced whenever initMemoWordsList runs, so
 	 * a reference kept from earlier points at an adapter no longer shown.
 	 */
 	public static MemoWordAdapter adapter;
 	/**
 	 * Set to the newest instance in onCreate and used as the dialog context and the target handed
 	 * to SynchronizationHandler; nothing here clears it.
 	 */
 	public static ListsActivity that = null;
 	PullToRefreshListView pullToRefreshView;
 	
 	/**
 	 * Obtained in onCreate with the token from resources and flushed in onDestroy before the
 	 * activity goes.
 	 */
 	private MixpanelAPI mMixpanel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lists);

		that = this;
		
        mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));
	    
		// Must follow setContentView, since it looks the list view up in the inflated layout; it
		// leaves the adapter empty, and onResume fills it.
		initMemoWordsList();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
		// Rereads the current list from the database on each return, so changes stored while the
		// screen was hidden are shown.
		setCurrentMemoWordsList();
    }

    @Override
    protected void onDestroy() {
    	mMixpanel.flush();
        super.onDestroy();
    }
	
	public void initMemoWordsList(){
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.listView1);
	    
        adapter = new MemoWordAdapter(this, R.layout.row_memo_word_list_activity, new ArrayList<MemoWord>());
		pullToRefreshView.setAdapter(adapter);
	    
	    pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
            	// Finds the current list by its server id; if it is not stored locally, no request
            	// is made and the spinner stops at once.
            	WordsList wl = new Select().
				from(WordsList.class).
				where("_Id = ?", TabsMainActivity.currentWordsListId).executeSingle();
            	if (wl != null) {
            		if (hasConnection()) {
		            	// Passes the refresh view along; the branches below that send no request
		            	// stop the spinner themselves.
		            	SynchronizationHandler.getWordsList(""+wl._id, that, refreshView, false);
            		} else {
            			Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
						refreshView.onRefreshComplete();
					}
            	} else {
            		refreshView.onRefreshComplete();
            	}
            }
        });
	}
	
	/**
	 * Same request as a pull but with no refresh view, so no spinner is involved; does nothing
	 * when the current list is not stored locally.
	 */
	public void refreshCurrentMemoWordsList() {
		WordsList wl = new Select().
				from(WordsList.class).
				where("_Id = ?", TabsMainActivity.currentWordsListId).executeSingle();
		if (wl != null) {
            SynchronizationHandler.getWordsList(""+wl._id, that, null, false);
        }
	}
	
	/**
	 * An id already in refreshedListsIds counts as synced, so only the local rows are redrawn; any
	 * other list is fetched from the server first.
	 */
	public void refreshCurrentMemoWordsListIfNeeded() {
		if (TabsMainActivity.refreshedListsIds.contains(TabsMainActivity.currentWordsListId)) {
			that.setCurrentMemoWordsList();
		} else {
			that.refreshCurrentMemoWordsList();
		}
	}
	
	public void setCurrentMemoWordsList(){
		setMemoWordsList(TabsMainActivity.currentWordsListId);
		setListMenuButtons();
	}
	
	private void setMemoWordsList(String wordsListId){
		// choose current memo word list
		WordsList wl = new Select().
				from(WordsList.class).
				where("_Id = ?", wordsListId).
				executeSingle();
		if (wl != null) {
			// set memo words
			List<MemoWord> mwl = new Select()
									.from(MemoWord.class)
									.where("WordsList = ?", wl.getId())
									.orderBy("_Id desc")
									.execute();
			
		    adapter.clear();
		    for(int i=0; i< mwl.size(); i++){
		    	adapter.add(mwl.get(i));
		    }
		    // Ticks are dropped because they name rows that may no longer be shown;
		    // setCurrentMemoWordsList then draws the buttons for an empty selection.
		    adapter.checkedCheckboxes.clear();
		    adapter.notifyDataSetChanged();
		    
		    // set title
		    String listTitle = wl.name;
		    // A 20-character name shows its first 14 characters plus "...", 17 in all; a name of
		    // 15 characters or fewer is shown whole.
		    if (wl.name.length() > 15) {
		    	listTitle = wl.name.substring(0, 14) + "...";
		    }
			setTitleTopBar(listTitle);
			
			// hide delete list button (for main list)
			if (wl.mainList) {
				findViewById(R.id.button_delete_list).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.button_delete_list).setVisibility(View.VISIBLE);
			}
			
			// The list view is hidden only when no word exists at all, no list has a positive
			// WordsCount, and points_total is missing or at most zero; any one of these failing
			// keeps it visible.
			if(
				(new Select()
				.from(MemoWord.class)
				.execute().size() <= 0
				)
				&&
				(new Select()
				.from(WordsList.class)
				.where("WordsCount > 0")
				.execute().size() <= 0)
				&&
				(
					(Settings.getValue("points_total") == null
						||
						Integer.parseInt(Settings.getValue("points_total")) <= 0
					)
				)
			){
				pullToRefreshView.setVisibility(View.GONE);
			} else {
				pullToRefreshView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setTitleTopBar (String title) {
		TextView tv = (TextView)findViewById(R.id.titleTopBar);
		tv.setText(title);
	}
	
	public void drawProgress(int progress) {
		ProgressBar p = (ProgressBar)findViewById(R.id.progressBar1);
		p.setProgress(progress);
		TextView tv = (TextView)findViewById(R.id.txtProgressPercent);
		tv.setText(progress + "%");
    }
	
	/**
	 * Nothing ticked: share buttons appear only for a list that is neither cloned nor the main
	 * list, with a shared list showing its download count in the red dot. Any tick: only move and
	 * delete-word are offered.
	 */
	public void setListMenuButtons(){
		
		WordsList wl = new Select().
				from(WordsList.class).
				where("_Id = ?", TabsMainActivity.currentWordsListId).executeSingle();
		
		if(adapter.checkedCheckboxes.size() == 0){
			
			if (wl != null && wl.cloned == false && wl.mainList == false) {
				if (wl.shared) {
					((TextView)findViewById(R.id.redDot)).setText(""+wl.downloadsCount);
					findViewById(R.id.button_list_shared).setVisibility(View.VISIBLE);
		            findViewById(R.id.redDot).setVisibility(View.VISIBLE);
		            findViewById(R.id.button_list_share).setVisibility(View.GONE);
				} else {
					findViewById(R.id.button_list_shared).setVisibility(View.GONE);
		            findViewById(R.id.redDot).setVisibility(View.GONE);
					findViewById(R.id.button_list_share).setVisibility(View.VISIBLE);
				}
			}else{
				findViewById(R.id.button_list_share).setVisibility(View.GONE);
				findViewById(R.id.button_list_shared).setVisibility(View.GONE);
	            findViewById(R.id.redDot).setVisibility(View.GONE);
	        }
			
			findViewById(R.id.button_list_move_to_list).setVisibility(View.GONE);
			findViewById(R.id.button_list_delete_word).setVisibility(View.GONE);
			
		}else{
			findViewById(R.id.redDot).setVisibility(View.GONE);
			findViewById(R.id.button_list_shared).setVisibility(View.GONE);
			findViewById(R.id.button_list_share).setVisibility(View.GONE);
			findViewById(R.id.button_list_move_to_list).setVisibility(View.VISIBLE);
			findViewById(R.id.button_list_delete_word).setVisibility(View.VISIBLE);
		}
		
		// Compares counts only; with an empty list both are 0, so unselect-all is shown.
		if(adapter.checkedCheckboxes.size() == adapter.data.size()){
			findViewById(R.id.button_list_selectall).setVisibility(View.GONE);
			findViewById(R.id.button_list_unselectall).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.button_list_selectall).setVisibility(View.VISIBLE);
			findViewById(R.id.button_list_unselectall).setVisibility(View.GONE);
		}
		
		drawProgress(adapter.getProgress());
	}
	
	/**
	 * Dispatches on the clicked view's id, one case per toolbar button.
	 */
	public void BtClick(View v) {
		switch (v.getId()) {
		case R.id.button_sliding_menu_left:
			TabsMainActivity.getMenuLeft().showMenu();
			// Opens the side menu and, when online and the lists menu is not yet marked refreshed,
			// starts its pull-to-refresh.
			if (hasConnection() && !TabsMainActivity.isListsMenuRefreshed) {
				TabsMainActivity.pullToRefreshView.setRefreshing();
			}
			break;
			
		case R.id.button_delete_list:
			new AlertDialog.Builder(that)
		    .setMessage("Are you sure you want to delete this list?")
		    .setCancelable(false)
		    .setNegativeButton("No", null)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	//delete list
		        	if (hasConnection()) {
			        	// Captured when Yes is pressed, so the callback removes that list even if
			        	// the current list changes while the request is out.
			        	final String listId = TabsMainActivity.currentWordsListId;
			        	// Local rows are removed only in onSuccess, so a failed request or a
			        	// missing connection leaves the database unchanged.
			        	HttpHandler.deleteWithToken(getBaseContext(), 
			                    "word_lists/"+listId+".json",
			                    new JsonHttpResponseHandler() {
			            @Override
			            public void onSuccess(JSONObject json) {
			            	Toast.makeText(getBaseContext(), "list deleted!", Toast.LENGTH_LONG).show();
			            	// Words go first, matched on the list's local row id, because they are
			            	// found through the list row deleted next.
			            	new Delete().from(MemoWord.class).where("WordsList = ?", 
							new Select().
							from(WordsList.class).
							where("_Id = ?", listId).
							executeSingle().getId()
							).execute();
							new Delete().from(WordsList.class).where("_Id = ?", listId).execute();
							// The main list becomes current, since this screen never lets it be
							// deleted.
							TabsMainActivity.currentWordsListId = ""+((WordsList) new Select().
							from(WordsList.class).
							where("mainList = 1").
							executeSingle())._id;
							
							ListsActivity.this.setCurrentMemoWordsList();
							TabsMainActivity.updateMenu();
			            }
			
			            @Override
			            public void onFailure(Throwable e, String json) {
			            	Toast.makeText(getBaseContext(), "something went wrong",
			            				Toast.LENGTH_LONG).show();
			            }
			        });
		        } else {
        			Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
        		}
				
		        }
		    })
		    .show();
			break;
		
		case R.id.button_start_training: {
			JSONObject object = new JSONObject();
			try {
				object.put("place", "list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// No extras are put on the intent.
			Intent i = new Intent(this, TrainingActivity.class);
			startActivity(i);
			break;
		}
			
		case R.id.button_start_test:
			JSONObject object2 = new JSONObject();
			try {
				object2.put("place", "list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent testIntent = new Intent(this, TestActivity.class);
			startActivity(testIntent);
			break;

		case R.id.button_list_selectall:
			adapter.checkedCheckboxes.clear();
			// Ticks the server id of every row now held by the adapter.
			for(int i = 0; i < adapter.data.size(); i++){
				adapter.checkedCheckboxes.add(adapter.data.get(i)._id);
			}
			adapter.notifyDataSetChanged();
			setListMenuButtons();
			break;

		case R.id.button_list_unselectall:
			adapter.checkedCheckboxes.clear();
			adapter.notifyDataSetChanged();
			setListMenuButtons();
			break;

		case R.id.button_list_share:
			Intent sl = new Intent(this, ShareListActivity.class);
			startActivity(sl);
			break;
			
		case R.id.button_list_shared:
			ListsStoreActivity.currentList = "your";
        	// Sets the store to the user's own lists before switching to tab index 3.
        	TabsMainActivity.getTabHost().setCurrentTab(3);
        	break;
            
		case R.id.button_list_move_to_list:
			Intent mwtl = new Intent(this, MoveWordsToListActivity.class);
			startActivity(mwtl);
			break;
			
		case R.id.button_list_delete_word:
			new AlertDialog.Builder(that)
		    .setMessage("Are you sure?")
		    .setCancelable(false)
		    .setNegativeButton("No", null)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	//delete words
		        	// A copy: the adapter's own list changes with ticks and refreshes while the
		        	// request is on its way.
		        	final List<Integer> ids = new ArrayList<Integer>(adapter.checkedCheckboxes);
		        	// Builds repeated array parameters; ticked ids 5 and 9 give
		        	// memo_words_ids[]=5&memo_words_ids[]=9.
		        	String stringParams = "";
		  
		        	for(int i = 0; i < ids.size(); i++){
		        		if (i > 0) {
		        			stringParams += "&";
		        		}
		        		stringParams += "memo_words_ids[]=" + ids.get(i);
		        	}
		        	// Read before the request so the callback updates the list the words were
		        	// deleted from.
		        	final String listId = TabsMainActivity.currentWordsListId;
		        	if (hasConnection()) {
			        	HttpHandler.deleteWithToken(getBaseContext(), 
			                    "word_lists/" + listId + "/memo_words_collection.json?" + stringParams,
			                    new JsonHttpResponseHandler() {
			            @Override
			            public void onSuccess(JSONObject json) {
			                // The ids sent with the request, as they were when it was sent.
			                String idsToDelete = "";
			                for (int i = 0; i < ids.size(); i++) {
			                	if (i == 0) {
			                        idsToDelete += ids.get(i);
			                	} else {
			                		idsToDelete += "," + ids.get(i);
			                	}
			                }
			                // For ids 5 and 9 the clause becomes _Id in (5,9); the ids are
			                // integers, so they go into the SQL as they are.
			                new Delete()
			                .from(MemoWord.class)
			                .where("_Id in (" + idsToDelete + ")")
			                .execute();
			                
			                // Runs after the rows are gone; it also clears every tick and redraws
			                // the toolbar.
			                ListsActivity.this.setCurrentMemoWordsList();
			                
			                WordsList list = new Select()
					                        .from(WordsList.class)
					                        .where("_Id = ?", listId)
					                        .executeSingle();
			                // WordsCount is recounted from the remaining rows, which keeps the
			                // menu counts and the visibility check in setMemoWordsList in step.
			                list.wordsCount = list.memoWords().size();
			                list.save();
			            	
			                TabsMainActivity.updateMenu();
				            	
			            	Toast.makeText(getBaseContext(), "words deleted!",
			            			Toast.LENGTH_LONG).show();
			            }
			
			            @Override
			            public void onFailure(Throwable e, String json) {
			            	 Toast.makeText(getBaseContext(), "something went wrong",
			            			 Toast.LENGTH_LONG).show();
			            }
			        	});
		        	} else {
						Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
					}
		        }
		    })
		    .show();
			break;
		}
	}

	/**
	 * True only when an active network exists and reports itself connected; it says nothing of
	 * whether the server answers.
	 */
	private boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}
