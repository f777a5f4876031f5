/*
 * Maps one word being memorised to an ActiveAndroid row, filled from a server JSON object by
 * setAttributes. The JSON's nested "definition" and "word" objects are flattened into columns
 * here. The owning list is looked up locally by its server id. word() loads the matching Word row
 * on demand through the stored wordId.
 */
package com.obtatec.obtatec.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "MemoWord")
public class MemoWord extends Model {
	@Column(name = "_Id")
	public int _id;

	@Column(name = "WordValue")
	public String wordValue;

	@Column(name = "Progress")
	public int progress;

	@Column(name = "WordsList")
	public WordsList wordsList;

	@Column(name = "RidCoefficient")
	public float ridCoefficient;

	@Column(name = "Definition")
	public String definition;

	@Column(name = "_DefinitionId")
	public int _definitionId;

	@Column(name = "DefinitionFakes")
	public String definitionFakes;

	@Column(name = "Fakes")
	public String fakes;

	@Column(name = "WordId")
	public int wordId;

	/**
	 * Returns null when no Word row carries this wordId.
	 */
	public Word word() {
		return new Select().from(Word.class).where("WordId = ?", wordId)
				.executeSingle();
	}

	public MemoWord() {
		super();
	}

	public MemoWord(JSONObject memo_word) throws JSONException {
		super();
		setAttributes(memo_word);
	}

	/**
	 * A missing key or wrong type throws JSONException partway through, so the fields assigned
	 * before it have already been overwritten.
	 */
	public void setAttributes(JSONObject jsonMemoWord) throws JSONException {
		_id = jsonMemoWord.getInt("id");
		wordValue = jsonMemoWord.getString("value");
		progress = jsonMemoWord.getInt("learning_progress");

		// This matches the server id kept in WordsList._id, not the local row id. If no such list
		// row has been saved yet, executeSingle gives null and wordsList is set to null.
		wordsList = new Select().from(WordsList.class)
				.where("_Id = ?", jsonMemoWord.getInt("word_list_id"))
				.executeSingle();

		ridCoefficient = (float) jsonMemoWord.getDouble("rid_coefficient");

		JSONObject jsonDefinition = jsonMemoWord.getJSONObject("definition");

		definition = jsonDefinition.getString("value");

		_definitionId = jsonDefinition.getInt("id");

		definitionFakes = jsonDefinition.getString("fakes");

		JSONObject jsonWord = jsonMemoWord.getJSONObject("word");

		fakes = jsonWord.getString("fakes");

		wordId = jsonWord.getInt("id");
	}

}
