/*
 * Persists word lists with their server id, cached counts and sharing fields. memoWords loads a
 * list's MemoWord rows by local row id. totalWordsCount sums the cached counts of every list.
 * getMainWordsList returns the row flagged as main.
 */
package com.obtatec.obtatec.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "WordsList")
public class WordsList extends Model {
	@Column(name = "_Id")
	public int _id;

	@Column(name = "MainList")
	public boolean mainList = false;

	@Column(name = "Shared")
	public boolean shared = false;

	@Column(name = "WordsCount")
	public int wordsCount = 0;

	@Column(name = "DownloadsCount")
	public int downloadsCount;

	@Column(name = "BaseWordListId")
	public int baseWordListId;

	@Column(name = "Name")
	public String name;

	@Column(name = "SharedName")
	public String sharedName;

	@Column(name = "AuthorName")
	public String authorName;

	@Column(name = "SharedDescription")
	public String sharedDescription;

	@Column(name = "Cloned")
	public boolean cloned;

	public List<MemoWord> memoWords() {
		// Matches the local ActiveAndroid id, because a Model reference column stores the related
		// row's id; this differs from MemoWord's lookup by server _Id. Gives an empty list when
		// nothing matches.
		return new Select().from(MemoWord.class).where("WordsList = ?", this.getId()).execute();
	}

    public WordsList() {
        super();
    }

	public WordsList(String name, String shared_description) {
		super();
		this.name = name;
		this.sharedDescription = shared_description;
	}

    /**
     * Sums the stored wordsCount fields rather than counting MemoWord rows, so the total is only
     * as current as those fields. Returns 0 when there are no lists.
     */
    public static int totalWordsCount() {
        List<WordsList> lists = new Select()
                .from(WordsList.class)
                .execute();

        int res = 0;
        for (int i = 0; i < lists.size(); i++) {
            res += lists.get(i).wordsCount;
        }

        return res;
    }

    /**
     * Booleans are stored as 1 or 0. Returns null when no list is flagged, and one arbitrary row
     * when several are.
     */
    public static WordsList getMainWordsList() {
        return new Select()
                    .from(WordsList.class)
                    .where("MainList = 1")
                    .executeSingle();
    }
}
