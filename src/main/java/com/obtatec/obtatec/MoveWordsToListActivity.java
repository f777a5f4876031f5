package com.obtatec.obtatec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.obtatec.obtatec.adapters.MoveToListAdapter;
import com.obtatec.obtatec.models.WordsList;

import java.util.List;

/**
 * Offers every locally stored word list as the target of the words checked on the lists tab. A
 * tap on a list moves them through MoveToListAdapter.
 */
public class MoveWordsToListActivity extends Activity {
	ListView listView;
	MoveToListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_move_words_to_list);

		List<WordsList> data = new Select().from(WordsList.class).execute();

		listView = (ListView) findViewById(R.id.listWordsList);
		adapter = new MoveToListAdapter(this, R.layout.row_change_list, data);
		listView.setAdapter(adapter);
	}

	public void BtClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
		}
	}
}
