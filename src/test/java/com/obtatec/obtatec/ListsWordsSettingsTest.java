/*
 * Covers the main tabs' editing flows through the UI against the test backend. These are adding
 * and skipping suggested cards; selecting, deleting and moving words; searching a word and saving
 * it with its own translation in a chosen list; making, deleting and sharing lists; and changing
 * the name, country and sound setting. Most checks look at three places: the screen, the local
 * ActiveAndroid tables, and the backend as read with the user's token through server. The helpers
 * use the app's own screens. newList makes a list, pulls the menu to refresh and reads the new id
 * off its row; yes confirms the latest alert; nextWhenStarted waits for a screen started only
 * after an answer arrives.
 */
package com.obtatec.obtatec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.WordsList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lists tab, move words, new-word cards, search and edit a word, new list, share list,
 * change name, settings.
 */
public class ListsWordsSettingsTest extends AppTestCase {

	@Test
	public void suggestedCardIsAddedToMainListOrSkipped() throws Exception {
		startAsGuest();
		NewWordActivity nw = newWordTab();
		// A new guest's first suggested card; after it come "water" and "book".
		assertEquals("house", text(nw, R.id.textProposedWord));
		click(nw, R.id.btnAddWord);
		waitFor(() -> {
			// Add stays off until the next card is shown, so a card can't be posted twice.
			assertFalse(nw.findViewById(R.id.btnAddWord).isClickable() && text(nw, R.id.textProposedWord).equals("house"));
			return text(nw, R.id.textProposedWord).equals("water");
		});
		// After one added word the onboarding banner is visible and counts 4.
		assertEquals(View.VISIBLE, nw.findViewById(R.id.onboardingAddMoreWords).getVisibility());
		assertEquals("4", text(nw, R.id.onboardingAddMoreWordsCount));
		// executeSingle returns the only stored word, the one just added.
		assertEquals("house", ((MemoWord) new Select().from(MemoWord.class).executeSingle()).wordValue);
		// Skipping moves on to the next card without saving it: the main list's count stays 1.
		click(nw, R.id.btnIKnowIt);
		waitFor(() -> text(nw, R.id.textProposedWord).equals("book"));
		assertEquals(1, WordsList.getMainWordsList().wordsCount);
	}

	@Test
	public void listsTabShowsWordsSelectsAndDeletesCheckedOnes() throws Exception {
		startAsGuest();
		addSuggested(3);
		TabsMainActivity.getTabHost().setCurrentTab(1); // a new user's lists tab is on the main list
		ListsActivity la = ListsActivity.that;
		waitFor(() -> ListsActivity.adapter.getCount() == 3);
		answersLanded(); // the tab's fetch of the list would undo a delete made before it lands
		// The delete-list button is hidden on the main list, and with nothing trained progress
		// reads 0%.
		assertEquals(View.INVISIBLE, la.findViewById(R.id.button_delete_list).getVisibility());
		assertEquals("0%", text(la, R.id.txtProgressPercent));
		click(la, R.id.button_list_selectall);
		assertEquals(View.VISIBLE, la.findViewById(R.id.button_list_unselectall).getVisibility());
		click(la, R.id.button_list_unselectall);
		assertEquals(View.GONE, la.findViewById(R.id.button_list_delete_word).getVisibility());
		wordRow(0).findViewById(R.id.checkBox1).performClick(); // newest first: "book"
		click(la, R.id.button_list_delete_word);
		synchronized (backend) { // the backend answers once this block ends
			yes();
			wordRow(1).findViewById(R.id.checkBox1).performClick(); // ticked while the delete is on its way
		}
		// Only the word ticked before confirming is deleted; the one ticked during the request
		// stays.
		waitFor(() -> "words deleted!".equals(toast()));
		// Three words minus "book" leaves 2.
		assertEquals(2, ListsActivity.adapter.getCount());
		// The backend's copy of the list no longer holds the deleted word.
		assertFalse(server("word_lists/" + TabsMainActivity.currentWordsListId + "/memo_words.json").toString().contains("\"value\":\"book\""));
		// After a pull to refresh, the newest remaining word, "water", is first.
		la.pullToRefreshView.setRefreshing();
		waitFor(() -> !la.pullToRefreshView.isRefreshing());
		assertEquals("water", ListsActivity.adapter.getItem(0).wordValue);
		// Each button starts its own screen; assertStarted consumes each started intent in turn.
		click(la, R.id.button_start_training);
		assertStarted(TrainingActivity.class);
		click(la, R.id.button_start_test);
		assertStarted(TestActivity.class);
	}

	@Test
	public void checkedWordMovesToAnotherList() throws Exception {
		TabsMainActivity tabs = startAsGuest();
		addSuggested(2);
		// newList returns the new list's id as text, used below for the local and backend lookups.
		String verbs = newList(tabs, "Verbs");
		ListsActivity la = openList("Main list");
		waitFor(() -> ListsActivity.adapter.getCount() == 2);
		answersLanded(); // a list's answer landing after the move's would show "water" again
		wordRow(0).findViewById(R.id.checkBox1).performClick(); // "water"
		click(la, R.id.button_list_move_to_list);
		MoveWordsToListActivity move = next(MoveWordsToListActivity.class);
		// Tapping a target list in the move screen moves the checked word at once.
		listRow(move.listView, "Verbs").performClick();
		waitFor(() -> "changes saved!".equals(toast()));
		// Only "house" is left on the lists tab; the local counts below confirm each list holds
		// one word.
		assertEquals("house", ListsActivity.adapter.getItem(0).wordValue);
		assertEquals(1, ListsActivity.adapter.getCount());
		assertEquals(1, WordsList.getMainWordsList().wordsCount);
		assertEquals(1, ((WordsList) new Select().from(WordsList.class).where("_Id = ?", verbs).executeSingle()).wordsCount);
		// The backend has the moved word in the new list.
		assertTrue(server("word_lists/" + verbs + "/memo_words.json").toString().contains("\"value\":\"water\""));
	}

	@Test
	public void searchedWordIsSavedWithOwnTranslationInChosenList() throws Exception {
		TabsMainActivity tabs = startAsGuest();
		String travel = newList(tabs, "Travel");
		NewWordActivity nw = newWordTab();
		// An unknown word gives a toast and makes the search button clickable again.
		search(nw, "unicorn");
		waitFor(() -> "Sorry, we can't find this word.".equals(toast()) && nw.findViewById(R.id.newWordAdd).isClickable());
		search(nw, "friend");
		// The edit screen is started only after the lookup's answer arrives, hence the wait.
		EditWordActivity edit = nextWhenStarted(EditWordActivity.class);
		assertEquals("amigo", text(edit, R.id.txtWordTranslation));
		click(edit, R.id.buttonChangeTranslation);
		EditWordChangeTranslationActivity own = next(EditWordChangeTranslationActivity.class);
		// The typed translation replaces the looked-up "amigo" when saved.
		type(own, R.id.editOwnTranslation, "compañero");
		click(own, R.id.btnOwnTranslationSave);
		click(edit, R.id.buttonChangeList);
		listRow(next(EditWordChangeListActivity.class).listView, "Travel").performClick();
		click(edit, R.id.buttonSave);
		waitFor(edit::isFinishing);
		MemoWord saved = new Select().from(MemoWord.class).executeSingle();
		assertEquals("compañero", saved.definition);
		// The id is compared as text because newList read it from a TextView.
		assertEquals(travel, "" + saved.wordsList._id);
		// Saving a searched word leaves the same count, 4, that one added card gives in the first
		// test.
		assertEquals("4", text(nw, R.id.onboardingAddMoreWordsCount));
	}

	@Test
	public void tappedWordIsEditedWithPickedTranslationAndMovedToAnotherList() throws Exception {
		TabsMainActivity tabs = startAsGuest();
		addSuggested(1);
		newList(tabs, "Travel");
		openList("Main list");
		waitFor(() -> ListsActivity.adapter.getCount() == 1);
		wordRow(0).performClick();
		EditWordActivity edit = nextWhenStarted(EditWordActivity.class);
		assertEquals("Edit Word", text(edit, R.id.titleTopBar));
		// The tapped word's current translation; row 1 of the pick screen below gives "hogar".
		assertEquals("casa", text(edit, R.id.txtWordTranslation));
		click(edit, R.id.buttonChangeTranslation);
		EditWordChangeTranslationActivity pick = next(EditWordChangeTranslationActivity.class);
		// Picks the second translation offered.
		pick.listView.getAdapter().getView(1, null, pick.listView).performClick();
		click(edit, R.id.buttonChangeList);
		ListView lists = next(EditWordChangeListActivity.class).listView;
		View row = lists.getAdapter().getView(0, null, lists);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageTick).getVisibility()); // the word's list
		row = lists.getAdapter().getView(1, row, lists); // the row, scrolled away, shows another list
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageTick).getVisibility());
		listRow(lists, "Travel").performClick();
		click(edit, R.id.buttonSave);
		waitFor(() -> "changes saved!".equals(toast()));
		assertEquals("hogar", ((MemoWord) new Select().from(MemoWord.class).executeSingle()).definition);
		ListView menu = TabsMainActivity.pullToRefreshView.getRefreshableView();
		// The menu's counts follow the move: the main list drops to 0 and "Travel" rises to 1.
		assertEquals("0", ((TextView) listRow(menu, "Main list").findViewById(R.id.txtWordsCount)).getText().toString());
		assertEquals("1", ((TextView) listRow(menu, "Travel").findViewById(R.id.txtWordsCount)).getText().toString());
	}

	/** New list, and the lists tab's delete-list button (hidden on the main list). */
	@Test
	public void newListNeedsANameOpensFromMenuAndIsDeleted() throws Exception {
		TabsMainActivity tabs = startAsGuest();
		click(tabs, R.id.buttonNewList);
		// Saving with no name is refused with a toast.
		click(next(NewListActivity.class), R.id.buttonSaveList);
		assertEquals("enter list name", toast());
		newList(tabs, "Animals");
		ListsActivity la = openList("Animals");
		assertEquals("Animals", text(la, R.id.titleTopBar));
		click(la, R.id.button_delete_list);
		yes();
		waitFor(() -> "list deleted!".equals(toast()));
		// With the list gone, the lists tab is back on the main list, which hides delete-list, and
		// the menu holds one list.
		assertEquals(View.INVISIBLE, la.findViewById(R.id.button_delete_list).getVisibility());
		assertEquals(1, TabsMainActivity.adapter.getCount());
		// The backend's lists no longer include it.
		assertFalse(server("word_lists.json").toString().contains("Animals"));
	}

	/** Share list, and the lists tab's shared-list button with its downloads count. */
	@Test
	public void listIsSharedOnlyWithNameAndDescription() throws Exception {
		TabsMainActivity tabs = startAsGuest();
		newList(tabs, "Kitchen");
		ListsActivity la = openList("Kitchen");
		click(la, R.id.button_list_share);
		ShareListActivity share = next(ShareListActivity.class);
		// The share form starts with the list's own name filled in.
		assertEquals("Kitchen", text(share, R.id.editListName));
		type(share, R.id.editListName, "");
		click(share, R.id.buttonShareList);
		assertEquals("Please provide list name", toast());
		type(share, R.id.editListName, "Kitchen words");
		click(share, R.id.buttonShareList);
		assertEquals("Please provide list description", toast());
		type(share, R.id.editListDescription, "Things at home");
		click(share, R.id.buttonShareList);
		waitFor(share::isFinishing);
		assertEquals("list shared", toast());
		// Sharing starts no activity; it switches to the library tab, index 3.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(3, TabsMainActivity.getTabHost().getCurrentTab());
		ListsStoreActivity store = ListsStoreActivity.that;
		waitFor(() -> store.listYour.getVisibility() == View.VISIBLE && store.adapterYour.getCount() == 1);
		assertEquals("Kitchen words", store.adapterYour.getItem(0).sharedName);
		click(la, R.id.button_sliding_menu_left); // the menu was flagged: it syncs
		waitFor(() -> TabsMainActivity.isListsMenuRefreshed);
		openList("Kitchen");
		// The shared list now shows the shared button with its downloads count.
		assertEquals(View.VISIBLE, la.findViewById(R.id.button_list_shared).getVisibility());
		assertEquals("0", text(la, R.id.redDot));
		click(la, R.id.button_list_shared);
		assertEquals(3, TabsMainActivity.getTabHost().getCurrentTab());
		// The shared button opens the library on its "your" list.
		assertEquals("your", ListsStoreActivity.currentList);
	}

	@Test
	public void nameIsChangedFromSettingsAndABlankOneRefused() throws Exception {
		startAsGuest();
		SettingsActivity settings = settings();
		click(settings, R.id.buttonChangeName);
		ChangeNameActivity cn = next(ChangeNameActivity.class);
		String guest = Settings.getValue("name");
		assertEquals(guest, text(cn, R.id.userName));
		type(cn, R.id.userName, "");
		click(cn, R.id.buttonChangeName);
		// The backend refuses a blank name, and the stored name stays the guest's.
		waitFor(() -> "something goes wrong".equals(toast()));
		assertEquals(guest, Settings.getValue("name"));
		type(cn, R.id.userName, "Ann");
		click(cn, R.id.buttonChangeName);
		waitFor(cn::isFinishing);
		assertEquals("Ann", Settings.getValue("name"));
		// The backend's ranking shows the new name.
		assertTrue(server("rank.json").toString().contains("\"name\":\"Ann\""));
	}

	@Test
	public void settingsStoreCountryAndSoundDownloadChoice() throws Exception {
		startAsGuest();
		SettingsActivity settings = settings();
		ListView countries = settings.listView;
		// Taps country row 2, whose code in the resource arrays is ES; it is stored only once the
		// request succeeds.
		countries.performItemClick(countries.getAdapter().getView(2, null, countries), 2, 0);
		waitFor(() -> "ES".equals(Settings.getValue("country_code")));
		assertTrue(server("rank.json").toString().contains("\"country_code\":\"ES\""));
		click(settings, R.id.switchDownloadSounds);
		assertEquals("enabled", Settings.getValue("download_sounds_without_wifi"));
		// A freshly opened settings screen reads the stored value to set the switch.
		CompoundButton sounds = (CompoundButton) settings().findViewById(R.id.switchDownloadSounds);
		assertTrue(sounds.isChecked());
		// Toggling off stores "disabled".
		sounds.performClick();
		assertEquals("disabled", Settings.getValue("download_sounds_without_wifi"));
	}

	// ---- helpers: the app's own ways to get words and lists ----

	/** Makes a list with the menu's new-list screen, then lets the menu sync; returns its id. */
	private static String newList(TabsMainActivity tabs, String name) {
		click(tabs, R.id.buttonNewList);
		NewListActivity nl = next(NewListActivity.class);
		type(nl, R.id.editListName, name);
		click(nl, R.id.buttonSaveList);
		waitFor(nl::isFinishing);
		// Pulls the menu to refresh so it resyncs and shows the new list's row along with its id.
		TabsMainActivity.pullToRefreshView.setRefreshing();
		ListView menu = TabsMainActivity.pullToRefreshView.getRefreshableView();
		waitFor(() -> !TabsMainActivity.pullToRefreshView.isRefreshing() && TabsMainActivity.isListsMenuRefreshed);
		// The id is read from the row's hidden-or-shown txtListId view.
		return ((TextView) listRow(menu, name).findViewById(R.id.txtListId)).getText().toString();
	}

	private static SettingsActivity settings() {
		// Settings is reached from the dashboard's button.
		click(DashboardActivity.that, R.id.button_settings);
		return next(SettingsActivity.class);
	}

	private static View wordRow(int i) {
		// Builds a new row view for position i, with no recycled view passed in.
		return ListsActivity.adapter.getView(i, null, ListsActivity.that.pullToRefreshView.getRefreshableView());
	}

	private static void search(NewWordActivity nw, String word) {
		type(nw, R.id.txtSearchWord, word);
		click(nw, R.id.newWordAdd);
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static void yes() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !d.isShowing()); // the dialog hands the click on through the looper
	}

	private static <T extends Activity> T nextWhenStarted(Class<T> c) {
		// peek does not consume the intent, so next can still take it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(c);
	}

	private static void assertStarted(Class<?> c) {
		// getNextStartedActivity consumes the intent, so a following check sees the next started
		// screen.
		assertEquals(c.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
