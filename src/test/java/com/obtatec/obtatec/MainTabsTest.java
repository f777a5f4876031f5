/*
 * Drives login and the main tabs through the app's screens while the test backend holds the users,
 * points and shared lists each test seeds. The private login helper walks from the language screen
 * to the login form and submits it, and the seeded-user helper builds on it, waiting until the
 * main tabs exist and their lists menu has refreshed before any test inspects them. The remaining
 * tests check what login stores in Settings, the refusal of a wrong password, the forced-update
 * dialog, the dashboard, logout on a token the server rejects, and the sliding menu's rows and
 * buttons.
 */
package com.obtatec.obtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.WordsList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, the main tabs, the dashboard (with the unauthorized logout) and the sliding menu. */
public class MainTabsTest extends AppTestCase {

	/**
	 * Starts from the language screen and returns the login activity right after the submit tap,
	 * so callers decide whether to wait for success or for an error.
	 */
	private static LoginActivity logIn(String email, String password) throws Exception {
		click(languageScreen(), R.id.btnLogin);
		LoginActivity login = next(LoginActivity.class);
		((EditText) login.findViewById(R.id.editEmail)).setText(email);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		click(login, R.id.buttonLogin);
		return login;
	}

	/** Ann, with 60 points today and a list of two words, logs in. */
	private TabsMainActivity ann() throws Exception {
		// The points and the two-word list must exist on the backend before login, because the
		// main tabs fetch them while starting.
		backend.addUser("ann", "ann@example.com", "secret");
		backend.addPoints("ann", 60, 0);
		backend.addSharedList("ann", "Animals", "Pets", "cat", "dog");
		LoginActivity login = logIn("ann@example.com", "secret");
		// Login has succeeded only once its activity finishes; the main tabs are looked up after
		// that.
		waitFor(login::isFinishing);
		TabsMainActivity tabs = next(TabsMainActivity.class);
		// The lists menu is filled asynchronously, and tests read its adapter right after this
		// returns.
		waitFor(() -> TabsMainActivity.isListsMenuRefreshed);
		return tabs;
	}

	@Test
	public void loginStoresTheUserAndOpensMainTabs() throws Exception {
		ann();
		assertEquals("ann", Settings.getValue("name"));
		assertEquals("ann@example.com", Settings.getValue("email"));
		// A real login stores the text "false" here, unlike the guest start the other tests use.
		assertEquals("false", Settings.getValue("is_quest"));
		assertTrue(Settings.isLoggedIn());
	}

	@Test
	public void wrongPasswordKeepsLoginScreen() throws Exception {
		backend.addUser("ann", "ann@example.com", "secret");
		LoginActivity login = logIn("ann@example.com", "wrong");
		// The error toast marks the failed reply; checking the screen before it arrives would pass
		// trivially.
		waitFor(() -> "wrong email or password".equals(toast()));
		assertFalse(login.isFinishing());
		// The login button must be tappable again after the failure, so the user can retry.
		assertTrue(login.findViewById(R.id.buttonLogin).isClickable());
		assertFalse(Settings.isLoggedIn());
	}

	@Test
	public void mainTabsSyncListsAndPointsOfferGoProAndAskForUpdate() throws Exception {
		// Setting a minimum version on the backend makes the main tabs show the "no longer
		// supported" dialog during this run.
		backend.setMinimumVersion(2);
		TabsMainActivity tabs = ann();
		assertEquals(5, TabsMainActivity.getTabHost().getTabWidget().getTabCount());
		assertEquals(2, TabsMainActivity.adapter.getCount());
		assertEquals("Animals", TabsMainActivity.adapter.getItem(1).name);
		// Today's points arrive after the tabs open, so they are awaited; the daily goal of 50 is
		// then read without waiting.
		waitFor(() -> "60".equals(Settings.getValue("points_today")));
		assertEquals("50", Settings.getValue("daily_goal"));
		// The Go Pro popup shows for this logged-in user, while the guest in the sliding-menu test
		// sees it gone.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.popupGoPro).getVisibility());
		assertEquals("ann@example.com", text(tabs, R.id.txtUserName));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("no longer supported"));
		// Accepting the dialog must finish the tabs and open the app's store page, which the next
		// started intent carries.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(tabs::isFinishing);
		assertEquals("market://details?id=com.obtatec.obtatec",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void dashboardShowsPointsBadgeAndTestButtonAndOpensSettings() throws Exception {
		ann();
		DashboardActivity dashboard = DashboardActivity.that;
		// Both the points text and the test button are filled asynchronously, so the test waits
		// for both together.
		waitFor(() -> "60".equals(text(dashboard, R.id.pointsTodayText))
				&& dashboard.findViewById(R.id.button_do_test).getVisibility() == View.VISIBLE);
		assertEquals("90", text(dashboard, R.id.points_left_text)); // silver: 3 x 50 - 60
		assertEquals(R.drawable.lava_bsilver, shadowOf(((ImageView) dashboard.findViewById(R.id.imgBadge))
				.getDrawable()).getCreatedFromResId());
		// The settings button must open the settings screen from the dashboard tab.
		click(dashboard, R.id.button_settings);
		next(SettingsActivity.class);
	}

	@Test
	public void unknownTokenLogsOutToLoginScreen() throws Exception {
		startAsGuest();
		// Replacing the guest's token with one the backend does not know makes the next sync fail
		// as unauthorized.
		Settings.createOrUpdateField("AUTHENTICATION_TOKEN", "forgotten");
		launch();
		next(TabsMainActivity.class);
		// The logout is detected as the next started activity, which must be the login screen.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		next(LoginActivity.class);
		assertFalse(Settings.isLoggedIn());
		// Logging out this way also deletes every locally stored word list.
		assertEquals(0, new Select().from(WordsList.class).execute().size());
	}

	@Test
	public void slidingMenuListsRefreshOpenNewListGoProAndLogOut() throws Exception {
		TabsMainActivity tabs = startAsGuest();
		assertEquals(View.GONE, tabs.findViewById(R.id.popupGoPro).getVisibility());
		// The shared list is added on the backend after the guest start, so only a pull-to-refresh
		// can bring it into the menu.
		int id = backend.addSharedList(Settings.getValue("name"), "Animals", "Pets", "cat", "dog");
		TabsMainActivity.pullToRefreshView.setRefreshing();
		// Waiting for refreshing to stop as well keeps the later clicks from racing the refresh.
		waitFor(() -> TabsMainActivity.adapter.getCount() == 2 && !TabsMainActivity.pullToRefreshView.isRefreshing());
		ListView lv = TabsMainActivity.pullToRefreshView.getRefreshableView();
		View row = TabsMainActivity.adapter.getView(1, null, lv);
		assertEquals("2", ((TextView) row.findViewById(R.id.txtWordsCount)).getText().toString());
		// Tapping the shared list's row switches to the lists tab and makes that list the current
		// one, keyed by its backend id as a string.
		lv.performItemClick(row, 1, 1);
		assertEquals(1, TabsMainActivity.getTabHost().getCurrentTab());
		waitFor(() -> "Animals".equals(text(ListsActivity.that, R.id.titleTopBar)));
		assertEquals("" + id, TabsMainActivity.currentWordsListId);
		// The menu's buttons are looked up in the parent of the pull-to-refresh view.
		View menu = (View) TabsMainActivity.pullToRefreshView.getParent();
		menu.findViewById(R.id.buttonNewList).performClick();
		next(NewListActivity.class);
		menu.findViewById(R.id.buttonGoPro).performClick();
		next(GoProActivity.class);
		// Logout returns to the language tour, finishes the tabs and clears the local lists.
		menu.findViewById(R.id.buttonLogout).performClick();
		next(TourChoseLanguageActivity.class);
		assertTrue(tabs.isFinishing());
		assertFalse(Settings.isLoggedIn());
		assertEquals(0, new Select().from(WordsList.class).execute().size());
	}
}
