/*
 * Exercises the practice features: ranking tables, flashcard training, the multiple-choice test
 * with its points, stars, badges and end rules, and downloaded word sounds. Each test starts as a
 * guest, adds suggested words to the main list through the helpers below, and then taps through
 * the screens. Because answers and syncs complete after a delay, the helpers let answer delays
 * pass and wait for awaited state instead of reading it at once. Results are checked both on
 * screen and against the backend's JSON, and a saved Training row counts as sent once the local
 * Training table is empty again.
 */
package com.obtatec.obtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.obtatec.obtatec.adapters.RankingData;
import com.obtatec.obtatec.models.MemoWord;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.Training;
import com.obtatec.obtatec.util.IabHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Ranking, flashcards, the test (points, badges, end rules) and speech sounds. */
public class PracticeTest extends AppTestCase {
	/**
	 * The four answer buttons tap searches, in this order, for the right or a wrong choice.
	 */
	static final int[] ANSWERS = {R.id.buttonAnswer1, R.id.buttonAnswer2, R.id.buttonAnswer3, R.id.buttonAnswer4};

	@Test
	public void flashcardsFlipNextFinishAndSendTheTraining() throws Exception {
		// The first flashcard run happens before any words are added, so training must finish at
		// once with a toast.
		startAsGuest();
		openList("Main list");
		TrainingActivity t = flashcards();
		assertTrue(t.isFinishing());
		assertTrue(ShadowToast.showedToast("No words on the list yet!"));
		addWords(2);
		t = flashcards();
		String first = text(t, R.id.textCardFront);
		// Tapping the front card flips it and shows the second info panel.
		click(t, R.id.card_container1);
		assertEquals(View.VISIBLE, t.findViewById(R.id.trainingInfo2).getVisibility());
		click(t, R.id.card_container2);
		// The 400 ms idle lets the card change finish before the revised count and new front are
		// read.
		idle(400);
		assertEquals("2", text(t, R.id.textWordsRevised));
		String second = text(t, R.id.textCardFront);
		assertFalse(first.equals(second));
		click(t, R.id.card_container1);
		t.findViewById(R.id.card_container2).performClick();
		// Flipping and advancing past the second card ends the session and saves one Training row
		// listing both words' ids in the order they were shown.
		Training sent = new Select().from(Training.class).executeSingle();
		assertEquals("flashcard " + word("WordValue", first)._id + "," + word("WordValue", second)._id, sent.trainingType + " " + sent.correctIds);
		assertEquals("2 words", text(t, R.id.textTrainingFinishWordsCount));
		// The saved row disappears from the local table once the training is sent.
		waitFor(() -> new Select().from(Training.class).execute().isEmpty());
		click(t, R.id.buttonFinish);
		assertTrue(t.isFinishing());
	}

	@Test
	public void testScoresMovesWordsSendsResultAndStartsNext() throws Exception {
		startAsGuest();
		addWords(3);
		TestActivity t = testFromDashboard();
		// Right then wrong then right: a right answer adds one point and a wrong one adds none,
		// giving 1 after two answers and 2 after three.
		answer(t, true);
		answer(t, false);
		assertEquals("1", text(t, R.id.textPoints));
		assertEquals(R.drawable.lava_4_stars, stars(t));
		answer(t, true);
		// Two points, two right and one wrong; 2 of 3 is 66.7, shown truncated as 66%.
		assertEquals("2 2/1 66%", results(t));
		assertEquals("2", Settings.getValue("points_today"));
		waitFor(() -> new Select().from(Training.class).execute().isEmpty());
		assertEquals(2, server("points_report.json").getInt("points_today"));
		JSONArray a = server("word_lists/main/memo_words.json").getJSONArray("memo_words");
		String server = "", local = "";
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			MemoWord m = word("_Id", o.getString("id"));
			server += o.getInt("learning_progress") + "/" + o.getInt("rid_coefficient") + " ";
			local += m.progress + "/" + (int) m.ridCoefficient + " ";
		}
		// Each word's progress and rid coefficient in the server's order: the two answered right
		// hold 1/1 and the one answered wrong holds 0/-1.
		assertEquals("1/1 0/-1 1/1 ", local);
		assertEquals(local, server);
		click(t, R.id.buttonNextTest);
		assertEquals("0", text(t, R.id.textPoints));
		// The next test first asks the word that was answered wrong, the only one with coefficient
		// -1.
		assertEquals(word("RidCoefficient", "-1").definition, text(t, R.id.textQuestion));
	}

	/** The badge pops on the answer that reaches 1x, 3x or 6x the daily goal; the finish screen counts to the next. */
	@Test
	public void badgesPopAtGoalThresholdsAndFinishScreenCountsOn() throws Exception {
		startAsGuest();
		String me = Settings.getValue("name");
		addWords(2);
		// Starting at 48, two below the first goal, makes the second right answer the one that
		// reaches it.
		backend.addPoints(me, 48, 0);
		TabsMainActivity.getTabHost().setCurrentTab(0);
		String[] badge = {"Bronze", "Silver", "Gold"};
		int[] goal = {50, 150, 300};
		for (int i = 0; i < 3; i++) {
			// Each round starts two points short of its goal, so the first right answer stays
			// below it and the second reaches it.
			int before = goal[i] - 2;
			// The dashboard must have loaded the backend's points before the test starts, or the
			// test would count from a stale total.
			waitFor(() -> ("" + before).equals(Settings.getValue("points_today")));
			TestActivity t = testFromDashboard();
			answer(t, true);
			assertEquals(View.INVISIBLE, t.findViewById(R.id.boxWow).getVisibility());
			answer(t, true);
			assertEquals(View.VISIBLE, t.findViewById(R.id.boxWow).getVisibility());
			assertEquals("Congrats! " + badge[i] + " Badge collected!", text(t, R.id.txtBadgeWow));
			assertEquals("2 2/0 100%", results(t));
			// The finish screen shows the distance to the next goal: 150 - 50 = 100 after bronze
			// and 300 - 150 = 150 after silver.
			if (i < 2)
				assertEquals("" + (goal[i + 1] - goal[i]), text(t, R.id.points_left_text));
			else
				assertEquals(View.VISIBLE, t.findViewById(R.id.boxYey).getVisibility());
			// The result must be sent before backend points are added, or the send would not build
			// on the backend's total.
			waitFor(() -> new Select().from(Training.class).execute().isEmpty());
			if (i < 2)
				backend.addPoints(me, goal[i + 1] - goal[i] - 2, 0);
			click(t, R.id.buttonFinish);
		}
	}

	@Test
	public void finishOnTopWhileTheLastAnswerShowsSavesTheTestOnce() throws Exception {
		startAsGuest();
		addWords(1);
		TestActivity t = testFromDashboard();
		// Tapping without the answer delay leaves the last answer showing when the top finish
		// button is pressed.
		tap(t, true);
		click(t, R.id.buttonFinishTop);
		// After the delay the delayed step has also run, yet the answer is counted once: one
		// point, and today's total is 1, not 2.
		idle(2200);
		assertEquals("1 1/0 100%", results(t));
		assertEquals("1", Settings.getValue("points_today"));
	}

	@Test
	public void fiveWrongAnswersEndTheTest() throws Exception {
		startAsGuest();
		// Six words keep the test from running out of questions before the fifth wrong answer.
		addWords(6);
		click(ListsActivity.that, R.id.button_start_test);
		TestActivity t = next(TestActivity.class);
		for (int i = 0; i < 5; i++)
			answer(t, false);
		assertEquals(View.VISIBLE, t.findViewById(R.id.trainingFinish).getVisibility());
		assertEquals("0 0/5 0%", results(t));
		assertEquals(R.drawable.lava_0_stars, stars(t));
	}

	@Test
	public void rankingTablesShowOwnRowAndRefreshOnPull() throws Exception {
		startAsGuest();
		String me = Settings.getValue("name");
		backend.addPoints(me, 5, 0);
		backend.addPoints("carol", 10, 0);
		// These two calls differ in their second number: as the assertions show, points with 3
		// count in the monthly and total tables but not the daily one, and points with 10 only in
		// the total.
		backend.addPoints("bob", 20, 3);
		backend.addPoints("bob", 100, 10);
		TabsMainActivity.getTabHost().setCurrentTab(4);
		RankingActivity r = RankingActivity.that;
		// Daily: the own row ranks second with 5, below the row with 10.
		table(r, 0, "2 " + me + " 5 | carol 10"); // daily shows first
		table(r, R.id.buttonRankingMonthly, "3 " + me + " 5 | bob 20");
		// The total adds both entries, 20 + 100 = 120.
		table(r, R.id.buttonRankingTotal, "3 " + me + " 5 | bob 120");
		backend.addPoints(me, 200, 0);
		RankingActivity.listView.setRefreshing();
		// After 200 more points the own row leads with 5 + 200 = 205, so it is also the top row.
		table(r, 0, "1 " + me + " 205 | " + me + " 205");
	}

	/** Sounds come after asking (no wifi); a user who has paid hears them once the subscription check ran, not before. */
	@Test
	public void soundsDownloadAfterAskingAndOnlyProUsersHearThem() throws Exception {
		// Mounted external storage lets the sound files be written under the external files
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media player the app creates is collected, so its data source and state can be
		// checked later.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		// Gives every data source a 60000 ms duration so players can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The purchase and its paid order exist before start, but pro status is known only after
		// the subscription check of a later launch.
		IabHelper.addTestPurchase(GoProActivity.SKU_MONTH_SUBSCRIPTION, "order-1");
		backend.markOrderPaid("order-1");
		startAsGuest();
		addWords(2);
		// The progress dialog is skipped, because the awaited dialog is the question about
		// downloading without WIFI.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("WIFI"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> words().stream().allMatch(m -> new File(sound(m)).exists()));
		click(flashcards(), R.id.card_container1);
		// Before the relaunch the user is not yet pro, so flipping a card plays nothing.
		assertTrue(players.isEmpty());
		// Relaunching runs the subscription check, which makes the user pro.
		launch();
		next(TabsMainActivity.class);
		assertTrue(Settings.isPro());
		TrainingActivity t = flashcards();
		click(t, R.id.card_container1);
		// The first player plays the sound of the word on the card's front.
		assertEquals(DataSource.toDataSource(sound(word("WordValue", text(t, R.id.textCardFront)))), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		click(t, R.id.buttonDoTest);
		TestActivity test = next(TestActivity.class);
		String asked = sound(word("Definition", text(test, R.id.textQuestion)));
		answer(test, true);
		// Answering in the test plays the asked word's sound on a second player.
		assertEquals(DataSource.toDataSource(asked), players.get(1).getDataSource());
	}

	/** Adds the next n suggested words to the main list, then shows it on the lists tab. */
	static void addWords(int n) {
		addSuggested(n);
		openList("Main list");
	}

	static TrainingActivity flashcards() {
		TabsMainActivity.getTabHost().setCurrentTab(1);
		// With an empty list this returns a training that is already finishing.
		click(ListsActivity.that, R.id.button_start_training);
		return next(TrainingActivity.class);
	}

	static TestActivity testFromDashboard() {
		TabsMainActivity.getTabHost().setCurrentTab(0);
		// The tab asks for today's points; a late answer would overwrite the test's own.
		answersLanded();
		// The test button appears only once the dashboard has loaded, so it is awaited before the
		// tap.
		waitFor(() -> DashboardActivity.that.findViewById(R.id.button_do_test).getVisibility() == View.VISIBLE);
		click(DashboardActivity.that, R.id.button_do_test);
		return next(TestActivity.class);
	}

	/** Taps the right answer (or a wrong one) to the question shown, then lets the answer's delay pass. */
	static void answer(TestActivity t, boolean right) {
		tap(t, right);
		idle(2200);
	}

	/** Taps the right answer (or a wrong one) to the question shown. */
	static void tap(TestActivity t, boolean right) {
		// The question shows a word's definition; its word value is the right answer's text.
		String w = word("Definition", text(t, R.id.textQuestion)).wordValue;
		// Clicks the first button whose text matches (or, for a wrong tap, does not match); if
		// none qualifies, nothing is tapped.
		for (int id : ANSWERS)
			if (text(t, id).equals(w) == right) {
				click(t, id);
				break;
			}
	}

	static List<MemoWord> words() {
		return new Select().from(MemoWord.class).execute();
	}

	static MemoWord word(String column, String value) {
		// Looks up a single word by one column and value, such as its definition or id.
		return new Select().from(MemoWord.class).where(column + " = ?", value).executeSingle();
	}

	/**
	 * Joins points, right/wrong counts and efficacy with spaces, such as "2 2/1 66%".
	 */
	static String results(TestActivity t) {
		return text(t, R.id.textResultPoints) + " " + text(t, R.id.textResultGoodBad) + " " + text(t, R.id.textResultEfficacy);
	}

	static int stars(TestActivity t) {
		return shadowOf(((ImageView) t.findViewById(R.id.imgStars)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a table's toggle (0: none), then waits for its own row (position, name, points) and first row. */
	static void table(RankingActivity r, int toggle, String expected) {
		if (toggle != 0)
			click(r, toggle);
		waitFor(() -> {
			// An empty table gives an empty top part, so the expected text ends in "| ".
			RankingData top = RankingActivity.adapterRanking.getCount() > 0 ? RankingActivity.adapterRanking.getItem(0) : null;
			// The joined texts are compared inside the wait, so a table that is still loading is
			// simply checked again.
			return expected.equals(text(r, R.id.myRankingPosition) + " " + text(r, R.id.myRankingName) + " "
					+ text(r, R.id.myRankingPoints) + " | " + (top == null ? "" : top.name + " " + top.points));
		});
	}

	static String sound(MemoWord m) {
		// Each word's sound is a wav file named after its word id in the speechfiles folder of the
		// external files directory.
		return new File(TabsMainActivity.tma.getExternalFilesDir(null), "speechfiles/word_" + m.wordId + ".wav").getPath();
	}

}
