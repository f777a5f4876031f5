package com.obtatec.obtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.WordsList;

import java.net.HttpURLConnection;
import java.net.URL;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Backend;

/**
 * Runs each test against a fresh backend stand-in, with the app's static screen state reset the
 * way a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Backend backend;

	@Before
	public void startBackend() {
		// Host setup: frames come after a delay, as on a device, so the dashboard's endless
		// animation does not keep the looper busy forever.
		ShadowChoreographer.setPostFrameCallbackDelay(16);
		backend = Backend.start();
		System.setProperty("obtatec.server", backend.url());
		LoginActivity.clearApplicationAfterLogout();
		TabsMainActivity.startSignUpActivity = false;
		ListsStoreActivity.lastRefreshTime = null;
		ListsStoreActivity.currentList = "hot";
		RankingActivity.currentRanking = "daily";
		GoProActivity.launchBuyOnStart = false;
		SignupActivity.subscriptionPrice = null;
	}

	@After
	public void stopBackend() {
		// Answers still on their way land in this test, not in the next one's main looper.
		answersLanded();
		backend.stop();
		System.clearProperty("obtatec.server");
	}

	/**
	 * Runs the main looper, a frame at a time, until the condition holds; answers arrive from
	 * other threads.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time; last toast: " + toast());
	}

	/** Runs the main looper until no request is on its way and the answers have been handled. */
	protected static void answersLanded() {
		ThreadPoolExecutor requests = ReflectionHelpers.getField(
				ReflectionHelpers.getStaticField(HttpHandler.class, "client"), "threadPool");
		int[] quiet = { 0 };
		waitFor(() -> (quiet[0] = requests.getActiveCount() == 0 ? quiet[0] + 1 : 0) > 5);
	}

	/** Starts the activity the app last asked for, as Android would, and checks which it is. */
	protected static <T extends Activity> T next(Class<T> expected) {
		return nextController(expected).get();
	}

	/** As next, handing back the activity's lifecycle, for a test that leaves and returns to it. */
	protected static <T extends Activity> ActivityController<T> nextController(Class<T> expected) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(expected, i).setup();
	}

	/** Starts the activity the manifest names as launcher, as the home screen would. */
	protected static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** From the launcher through the tour's intro to the language screen. */
	protected static TourChoseLanguageActivity languageScreen() throws ClassNotFoundException {
		launch();
		click(next(TourWhatIsObtatecActivity.class), R.id.btnNext);
		return next(TourChoseLanguageActivity.class);
	}

	/** A new user through the language screen (a guest account is made), past the plugin step. */
	protected static TourGoProActivity goProTour() throws ClassNotFoundException {
		TourChoseLanguageActivity language = languageScreen();
		click(language, R.id.btnNext);
		waitFor(language::isFinishing);
		click(next(TourPluginActivity.class), R.id.btnSkip);
		return next(TourGoProActivity.class);
	}

	/** A new user through the tour, starting free: the main tabs, their lists synced. */
	protected static TabsMainActivity startAsGuest() throws ClassNotFoundException {
		click(goProTour(), R.id.buttonStartFree);
		TabsMainActivity tabs = next(TabsMainActivity.class);
		waitFor(() -> TabsMainActivity.isListsMenuRefreshed);
		return tabs;
	}

	/** The new-word tab, its first suggested card shown. */
	protected static NewWordActivity newWordTab() {
		TabsMainActivity.getTabHost().setCurrentTab(2);
		NewWordActivity nw = NewWordActivity.that;
		waitFor(() -> !text(nw, R.id.textProposedWord).isEmpty());
		return nw;
	}

	/** Adds the next n suggested cards to the main list (house, water, book, ...). */
	protected static void addSuggested(int n) {
		NewWordActivity nw = newWordTab();
		for (int i = 0; i < n; i++) {
			String shown = text(nw, R.id.textProposedWord);
			click(nw, R.id.btnAddWord);
			waitFor(() -> !text(nw, R.id.textProposedWord).equals(shown) && nw.findViewById(R.id.btnAddWord).isClickable());
		}
	}

	/** Taps the list in the sliding menu, which shows it on the lists tab. */
	protected static ListsActivity openList(String name) {
		ListView menu = TabsMainActivity.pullToRefreshView.getRefreshableView();
		menu.performItemClick(listRow(menu, name), 0, 0);
		// A list not yet fetched shows "Please wait.." until its words have landed.
		waitFor(() -> text(ListsActivity.that, R.id.titleTopBar).equals(name)
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ListsActivity.that;
	}

	protected static View listRow(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((WordsList) lv.getAdapter().getItem(i)).name.equals(name))
				return lv.getAdapter().getView(i, null, lv);
		throw new AssertionError("no list " + name);
	}

	/** What the backend holds, asked with the user's token. */
	protected static JSONObject server(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("obtatec.server") + "/mobile/" + path).openConnection();
		c.setRequestProperty("auth_token", Settings.getValue("AUTHENTICATION_TOKEN"));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/**
	 * Runs the main looper 10 ms at a time for about ms, so delayed tasks posted meanwhile run too
	 * and answers come even where nothing changes to wait for.
	 */
	protected static void idle(int ms) {
		for (int i = 0; i < ms; i += 10)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
