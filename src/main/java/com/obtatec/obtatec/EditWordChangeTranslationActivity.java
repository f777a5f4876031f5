/*
 * Lets the user choose a translation for EditWordActivity.memoWord, either from the shared
 * availableTranslations list shown through ChangeTranslationAdapter or by typing one. It reads and
 * writes EditWordActivity's static fields directly, and EditWordActivity redraws from them in
 * onResume once this screen closes.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.obtatec.adapters.ChangeTranslationAdapter;
import com.obtatec.obtatec.models.MemoWord;

import java.util.List;

public class EditWordChangeTranslationActivity extends Activity {
	ListView listView;
	ChangeTranslationAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_word_change_translation);

		List<MemoWord> data = EditWordActivity.availableTranslations;
		
		listView = (ListView) findViewById(R.id.listTranslations);
		adapter = new ChangeTranslationAdapter(this, R.layout.row_change_translation, data);
		listView.setAdapter(adapter);
		
		TextView txtWordValue = (TextView) findViewById(R.id.txtWordValue);
		txtWordValue.setText(EditWordActivity.memoWord.wordValue);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void BtClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.btnOwnTranslationSave:
				EditText e = (EditText) findViewById(R.id.editOwnTranslation);
				// The typed text becomes the definition and _definitionId -1 marks it as custom,
				// so the next save sends custom_definition_string instead of a definition id.
				// Empty text is accepted as is.
				EditWordActivity.memoWord.definition = e.getText().toString();
				EditWordActivity.memoWord._definitionId = -1;
				finish();
				break;
		}
	}
}
