package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtatec.obtatec.HttpHandler;
import com.obtatec.obtatec.ListsStoreActivity;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.TabsMainActivity;
import com.obtatec.obtatec.models.WordsList;

import java.util.List;

import org.json.JSONObject;

// Adapter for words lists presented in the store
public class ListStoreAdapter extends ArrayAdapter<WordsList> {
	
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	Context context;
	int layoutResourceId;
	public List<WordsList> data = null;
	
	// initialize adapter
	public ListStoreAdapter(Context context, int listItemResourceId, List<WordsList> data) {
		super(context, listItemResourceId, data);
		this.layoutResourceId = listItemResourceId;
		this.context = context;
		this.data = data;	
	}

	// returns custom view for single list presented in the store
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		WordsListHolder holder;

		// if there is no old row 
		if (row == null) {   
			// create new instance of row and holder
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new WordsListHolder();
			// init reference to UI elements
			holder.txtWordsCount = (TextView) row.findViewById(R.id.txtWordsCount);
			holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			holder.txtListId = (TextView) row.findViewById(R.id.txtListId);
			holder.txtDownloadsCount = (TextView) row.findViewById(R.id.txtDownloadsCount);
			holder.txtAuthorName = (TextView) row.findViewById(R.id.txtAuthorName);	
			holder.txtDescription = (TextView) row.findViewById(R.id.txtDescription);	
			// The download listener is attached once per inflated row. It reads the list id from
			// the row at click time, so it stays correct after the row is recycled for another
			// list.
			holder.buttonDownload = (ImageButton) row.findViewById(R.id.buttonDownload);

			// attaching action for the "download" button
		    holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(final View v) {
		    	 
		    	 // get the list id 
		    	 TextView txtListId = (TextView)((View)v.getParent()).findViewById(R.id.txtListId);
		    	 // The id comes from the txtListId sibling under the button's parent, which the
		    	 // binding below fills in.
		    	 final Integer listId = Integer.parseInt(txtListId.getText().toString());

		    	 // if there is an active internet connection
		 		if (hasConnection()) {
		 			
		 			// show loading state
		 			final ProgressDialog dialog = ProgressDialog.show(context, "",
		 					"Please wait..", true);

			 			// Sends the download request with the stored token. The progress dialog
			 			// stays up until onFinish.
			 			HttpHandler.postWithToken("store/word_lists/"+listId+"/download.json", null, new JsonHttpResponseHandler() {
			 				@Override
			 				public void onSuccess(JSONObject response) {
			 					// On success the download button is replaced by its disabled twin,
			 					// so the same list cannot be requested twice from this row.
			 					Toast.makeText(context, "list downloaded!", Toast.LENGTH_LONG).show();
			 					
			 					// change UI, track the download and mark the lists menu for refresh
		    					((View)v.getParent()).findViewById(R.id.buttonDownloadDisabled).setVisibility(View.VISIBLE);
		    					v.setVisibility(View.GONE);
		    					ListsStoreActivity.mxListDownload();
		    					TabsMainActivity.isListsMenuRefreshed = false;
								
			 				}
			 				@Override
			 				public void onFailure(Throwable e, JSONObject response) {
			 					// On failure the button comes back so the user can retry.
			 					Toast.makeText(context, "something went wrong", Toast.LENGTH_LONG).show();
			 					((View)v.getParent()).findViewById(R.id.buttonDownloadDisabled).setVisibility(View.GONE);
		    					v.setVisibility(View.VISIBLE);	
			 				}      		      

			 				@Override
			 				public void onFinish() {
			 					// Called after either success or failure, so the dialog is always
			 					// dismissed.
			 					dialog.dismiss();
			 				}

			 			});

		 		} else {
		 			Toast.makeText(context, "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();

		 			}
		    	
		     }
		    });
		    
		    

			row.setTag(holder);
		} else {
			// or use the old holder if there is one
			holder = (WordsListHolder) row.getTag();
		}

		// get the repecteable words list for the current view
		WordsList wordList = data.get(position);
		String txtTitle = wordList.name;	

		// if the list name has more than 15 characters then split and add dots
		if (txtTitle.length()>15) {	
			// For example, a 20-character name is shown as 14 characters plus "...".
			txtTitle = txtTitle.substring(0, 14) + "...";
		}

		// assign values to the UI elements
		holder.txtTitle.setText(txtTitle);
		holder.txtWordsCount.setText(""+wordList.wordsCount);
		holder.txtListId.setText(""+wordList._id);
		holder.txtDownloadsCount.setText(""+wordList.downloadsCount);
		holder.txtDescription.setText(wordList.sharedDescription);
		holder.txtAuthorName.setText(wordList.authorName);
		
		// if the list is already downloaded then do not show "download" buttong
		List<WordsList> downloadedList = new Select()
			.from(WordsList.class)
			.where("Cloned = 1 and BaseWordListId = ?", wordList._id)
			.execute();
		
		// A local list with Cloned = 1 and this BaseWordListId means the list is already
		// downloaded. Both buttons are set in every case because the row may be recycled.
		if(downloadedList.size() > 0){
			row.findViewById(R.id.buttonDownload).setVisibility(View.GONE);
			row.findViewById(R.id.buttonDownloadDisabled).setVisibility(View.VISIBLE);
		}else{
			row.findViewById(R.id.buttonDownload).setVisibility(View.VISIBLE);
			row.findViewById(R.id.buttonDownloadDisabled).setVisibility(View.GONE);
		}

		return row;
	}
	
	// checks if there is acitve internet connection
	private boolean hasConnection(){
	    // No active network, or one that is not connected, counts as offline, and then no request
	    // is sent.
	    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    if (info == null || !info.isConnected()) {
	      return false;
	    }
	    return true;
	}
	
	static class WordsListHolder {
		TextView txtWordsCount;
		TextView txtTitle;
		TextView txtListId;
		TextView txtDownloadsCount;
		TextView txtAuthorName;
		TextView txtDescription;
		ImageButton buttonDownload;
    }
}
