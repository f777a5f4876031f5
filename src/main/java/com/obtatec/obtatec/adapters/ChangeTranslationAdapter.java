package com.obtatec.obtatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.obtatec.EditWordActivity;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.models.MemoWord;

import java.util.List;

// Adapter for definition/translation values, presented in a overlay while selecting variants for the word
public class ChangeTranslationAdapter extends ArrayAdapter<MemoWord> {

	/**
	 * Must be an Activity, because it is cast to inflate rows and to finish after a pick.
	 */
	Context context;
	int layoutResourceId;
	public List<MemoWord> data = null;

	// initialize the adapter
	public ChangeTranslationAdapter(Context context, int listItemResourceId,
			List<MemoWord> data) {
		super(context, listItemResourceId, data);
		this.layoutResourceId = listItemResourceId;
		this.context = context;
		this.data = data;
	}

	// returns custom view for single row in the popup
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TranslationHolder holder;
		
		// if there is no old row
		if (row == null) {
			// create new instance of row and holder
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new TranslationHolder();
			// and set references to UI elements to the holder
			holder.txtTranslation = (TextView) row.findViewById(R.id.txtTranslation);
			holder.imageTick = (ImageView) row.findViewById(R.id.imageTick);

			row.setTag(holder);
		} else {
			// or use the old holder
			holder = (TranslationHolder) row.getTag();
		}

		// extracting values for UI from MemoWord data structure
		MemoWord mw = data.get(position);
		
		// putting values into UI
		holder.txtTranslation.setText(mw.definition);

		// show tick icon next to selected value
		if (EditWordActivity.memoWord._definitionId==data.get(position)._definitionId) {
			// Both branches set the tick, since a recycled row may still show the previous row's
			// tick.
			holder.imageTick.setVisibility(View.VISIBLE);
		}else{
			holder.imageTick.setVisibility(View.INVISIBLE);
		}
		
		// attaching action
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position is captured when the row is bound. The listener is replaced on every
				// bind, so a recycled row always uses its current position.
				MemoWord memoWord = data.get(position);
				
				// Only the definition fields are copied into the word being edited; its other
				// fields stay as they were.
				EditWordActivity.memoWord._definitionId = memoWord._definitionId;
				EditWordActivity.memoWord.definition = memoWord.definition;
				EditWordActivity.memoWord.definitionFakes = memoWord.definitionFakes;
				
				((Activity) context).finish();		
			}
		});
		
		return row;
	}
		
	static class TranslationHolder {
		ImageView imageTick;
		TextView txtTranslation;
	}

}
