/*
 * Shows every stored word list so the user can pick a new list for the word being edited. The rows
 * and their selection come from ChangeListAdapter; the screen's own only action is closing on
 * back.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.obtatec.obtatec.adapters.ChangeListAdapter;
import com.obtatec.obtatec.models.WordsList;

import java.util.List;

public class EditWordChangeListActivity extends Activity {
	ListView listView;
	ChangeListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_word_change_list);

		// Read once in onCreate; lists added while this screen is open are not shown.
		List<WordsList> data = new Select().from(WordsList.class).execute();
		
		listView = (ListView) findViewById(R.id.listWordsList);
		adapter = new ChangeListAdapter(this, R.layout.row_change_list, data);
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
