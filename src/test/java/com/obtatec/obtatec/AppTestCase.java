package com.obtatec.obtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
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
	}

	@After
	public void stopBackend() {
		// Answers still on their way land in this test, not in the next one's main looper.
		ThreadPoolExecutor requests = ReflectionHelpers.getField(
				ReflectionHelpers.getStaticField(HttpHandler.class, "client"), "threadPool");
		int[] quiet = { 0 };
		waitFor(() -> (quiet[0] = requests.getActiveCount() == 0 ? quiet[0] + 1 : 0) > 5);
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

	/** Starts the activity the app last asked for, as Android would, and checks which it is. */
	protected static <T extends Activity> T next(Class<T> expected) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(expected, i).setup().get();
	}

	/** Starts the activity the manifest names as launcher, as the home screen would. */
	protected static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** A new user through the tour: a guest account is made, the plugin step skipped, then the main tabs. */
	protected static TabsMainActivity startAsGuest() throws ClassNotFoundException {
		launch();
		click(next(TourWhatIsObtatecActivity.class), R.id.btnNext);
		TourChoseLanguageActivity language = next(TourChoseLanguageActivity.class);
		click(language, R.id.btnNext);
		waitFor(() -> language.isFinishing());
		click(next(TourPluginActivity.class), R.id.btnSkip);
		click(next(TourGoProActivity.class), R.id.buttonStartFree);
		TabsMainActivity tabs = next(TabsMainActivity.class);
		waitFor(() -> TabsMainActivity.isListsMenuRefreshed);
		return tabs;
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
