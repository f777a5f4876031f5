package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obtatec.obtatec.EditWordActivity;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.models.WordsList;

import java.util.List;

// Adapter for words lists, presented in a overlay while selecting list for word
public class ChangeListAdapter extends ArrayAdapter<WordsList> {

	/**
	 * Must be an Activity, because it is cast both to inflate rows and to finish after a pick.
	 */
	Context context;
	int layoutResourceId;
	public List<WordsList> data = null;

	// initialize the adapter
	public ChangeListAdapter(Context context, int listItemResourceId,
			List<WordsList> data) {
		super(context, listItemResourceId, data);
		this.layoutResourceId = listItemResourceId;
		this.context = context;
		this.data = data;
	}

	// returns custom view for single list item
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
			// put references to UI elements into holder
			holder.txtTitle = (TextView) row.findViewById(R.id.txtListName);
			holder.imageTick = (ImageView) row.findViewById(R.id.imageTick);
			holder.txtListId = (TextView) row.findViewById(R.id.txtListId);

			row.setTag(holder);
		} else {
			// or use the old holder
			holder = (WordsListHolder) row.getTag();
		}

		// extracting values for UI from WordsList data structure
		WordsList wordList = data.get(position);
		String txtTitle = wordList.name;
		// Names over 15 characters are cut to the first 14 plus "...", so a 20-character name
		// shows as 17.
		if (txtTitle.length() > 15) {
			txtTitle = txtTitle.substring(0, 14) + "...";
		}
		
		// putting values into UI
		holder.txtTitle.setText(txtTitle);
		// The click handler reads the list id back from this view, not from the position.
		holder.txtListId.setText(""+wordList._id);

		// show tick icon next to selected value
		if (EditWordActivity.wordsList._id==wordList._id) {
			// Compares against the list currently set on the static EditWordActivity.wordsList.
			holder.imageTick.setVisibility(View.VISIBLE);
		} else {
			// A recycled row may still show the tick of the list it showed before.
			holder.imageTick.setVisibility(View.INVISIBLE);
		}

		// attaching action to events
		
		row.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				TextView txtListId = (TextView)v.findViewById(R.id.txtListId);
				// Parses the id written into the row when it was bound.
				int listId = Integer.parseInt(txtListId.getText().toString());
				
				WordsList wl = new Select()
				.from(WordsList.class)
				.where("_Id = ?", listId)
				.executeSingle();
				
				// The selection is passed on only through this static field, just before the
				// screen closes.
				EditWordActivity.wordsList = wl;
				
				((Activity) context).finish();			
			}
		});
		
		return row;
	}

	static class WordsListHolder {
		ImageView imageTick;
		TextView txtTitle;
		TextView txtListId;
	}
}
