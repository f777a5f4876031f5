/*
 * Binds WordsList entries to rows showing a shortened name, the word count and the list's _id,
 * reusing inflated rows through a holder stored in each row's tag.
 */
package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtatec.obtatec.R;
import com.obtatec.obtatec.models.WordsList;

import java.util.List;

public class WordsListAdapter extends ArrayAdapter<WordsList>
{

	/**
	 * Must be an Activity, because getView casts it to obtain the layout inflater.
	 */
	Context context;
	int layoutResourceId;
	public List<WordsList> data = null;

	public WordsListAdapter(Context context, int layoutResourceId, List<WordsList> data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		WordsListHolder holder = null;

		if (row == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new WordsListHolder();
			holder.txtWordsCount = (TextView) row.findViewById(R.id.txtWordsCount);
			holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			holder.txtListId = (TextView) row.findViewById(R.id.txtListId);

			row.setTag(holder);
		} else
		{
			holder = (WordsListHolder) row.getTag();
		}

		WordsList wordList = data.get(position);

		String txtTitle = wordList.name;
		// A name over 15 characters keeps its first 14 plus "...", so "Irregular verbs list" (20
		// characters) shows as "Irregular verb...".
		if (txtTitle.length() > 15)
			txtTitle = txtTitle.substring(0, 14) + "...";

		holder.txtTitle.setText(txtTitle);
		// Concatenating with "" turns the count and the id into display strings.
		holder.txtWordsCount.setText("" + wordList.wordsCount);
		holder.txtListId.setText("" + wordList._id);

		return row;
	}

	/**
	 * Caches the three text views of a row so recycled rows skip findViewById.
	 */
	static class WordsListHolder
	{
		TextView txtTitle;
		TextView txtWordsCount;
		TextView txtListId;
	}
}
