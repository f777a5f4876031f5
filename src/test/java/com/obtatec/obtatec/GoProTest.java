/*
 * Drives the paid flows through the UI against the test backend and the billing helper. The
 * helpers chain: goPro starts a guest and opens Go Pro once its buy buttons are clickable,
 * signupScreen taps the one-month Buy, and signUp fills the form and waits for either outcome. The
 * tests check the prices shown, which subscription reaches sign-up, that registering relaunches Go
 * Pro with its buy pending, that a taken email is refused, and that pro status needs both a
 * billing purchase and the backend marking that order paid.
 */
package com.obtatec.obtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The go-pro tour, Go Pro, sign-up, congratulations, and the rule that only a paid purchase makes a user pro. */
public class GoProTest extends AppTestCase {
	/**
	 * The one-month SKU, under which the tests register billing purchases.
	 */
	static final String MONTH = GoProActivity.SKU_MONTH_SUBSCRIPTION;

	/** A guest's Go Pro screen, opened from the main tabs' menu, its prices loaded. */
	private static GoProActivity goPro() throws Exception {
		click(startAsGuest(), R.id.buttonGoPro);
		GoProActivity p = next(GoProActivity.class);
		// Buy turns clickable once prices have loaded, so the price assertions that follow do not
		// race the load.
		waitFor(() -> p.findViewById(R.id.buttonBuy1).isClickable());
		return p;
	}

	/** The sign-up screen a guest reaches through Go Pro's one-month Buy. */
	private static SignupActivity signupScreen() throws Exception {
		click(goPro(), R.id.buttonBuy1);
		return next(SignupActivity.class);
	}

	/** Signs a guest up with this email. */
	private static SignupActivity signUp(String email) throws Exception {
		SignupActivity s = signupScreen();
		((EditText) s.findViewById(R.id.editEmail)).setText(email);
		((EditText) s.findViewById(R.id.editPassword)).setText("secret");
		s.findViewById(R.id.buttonSignup).performClick();
		// Checked straight after performClick, without running the looper.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the request doesn't hold the UI thread
		// Either outcome ends the wait: success finishes the screen, and a refusal makes the
		// button clickable again.
		waitFor(() -> s.isFinishing() || s.findViewById(R.id.buttonSignup).isClickable());
		return s;
	}

	@Test
	public void tourShowsBillingPriceAndBuyOpensSignUpOverMainTabs() throws Exception {
		TourGoProActivity tour = goProTour();
		waitFor(() -> tour.findViewById(R.id.btnBuy).isClickable());
		assertEquals("$4.99", text(tour, R.id.txtPrice));
		click(tour, R.id.btnBuy);
		// The tour's Buy starts the main tabs first and sign-up second, and both are consumed here
		// in that order.
		next(TabsMainActivity.class);
		SignupActivity s = next(SignupActivity.class);
		assertEquals(s.getString(R.string.signup_subscription_one_month_title), text(s, R.id.txtSubscriptionTitle));
		assertEquals("$4.99", text(s, R.id.txtSubscriptionPrice));
	}

	@Test
	public void goProShowsPricesAndSendsAGuestToSignUpWithTheChosenSubscription() throws Exception {
		GoProActivity p = goPro();
		assertEquals("$4.99 $11.99 $14.99", text(p, R.id.txtPrice1) + " " + text(p, R.id.txtPrice2) + " " + text(p, R.id.txtPrice3));
		click(p, R.id.buttonBuy2);
		assertTrue(p.isFinishing());
		SignupActivity s = next(SignupActivity.class);
		assertEquals(GoProActivity.SKU_THREE_MONTHS_SUBSCRIPTION, SignupActivity.skuSubscription);
		assertEquals("$11.99", text(s, R.id.txtSubscriptionPrice));
		assertEquals(s.getString(R.string.signup_subscription_three_months_title), text(s, R.id.txtSubscriptionTitle));
	}

	@Test
	public void signUpOpensWithNoSubscriptionChosen() {
		// Clears the static SKU, so the screen has no chosen subscription to show.
		SignupActivity.skuSubscription = null; // as after the app's process was restarted
		SignupActivity s = Robolectric.buildActivity(SignupActivity.class).setup().get();
		assertEquals("", text(s, R.id.txtSubscriptionTitle)); // the layout's own text
	}

	@Test
	public void signUpRegistersTheGuestThenBuysWhichBillingLeavesUnpaid() throws Exception {
		signUp("dan@example.com");
		assertFalse(Settings.isGuest());
		assertEquals("dan@example.com", Settings.getValue("email"));
		assertTrue(GoProActivity.launchBuyOnStart);
		GoProActivity p = next(GoProActivity.class);
		// Runs the looper about 320 ms so Go Pro's start-up work runs and consumes
		// launchBuyOnStart.
		idle(320);
		// No purchase exists in billing, so the buy triggered on start makes nobody pro and leaves
		// the screen open.
		assertFalse(GoProActivity.launchBuyOnStart);
		assertFalse(Settings.isPro() || p.isFinishing());
	}

	@Test
	public void signUpWithATakenEmailIsRefused() throws Exception {
		backend.addUser("eve", "eve@example.com", "pw");
		signUp("eve@example.com");
		assertEquals("email has already been taken", toast());
		assertTrue(Settings.isGuest());
	}

	@Test
	public void facebookSignUpRegistersOnlyTheSuppliedUser() throws Exception {
		SignupActivity s = signupScreen();
		// Tapped while no session is signed in: the user stays a guest after the wait.
		click(s, R.id.buttonSignUpFb);
		idle(320);
		assertTrue(Settings.isGuest());
		Session.signInAs(new GraphUser("7", "Fay Lee", "fay@example.com"));
		click(s, R.id.buttonSignUpFb);
		waitFor(() -> s.isFinishing());
		assertEquals("Fay Lee fay@example.com", Settings.getValue("name") + " " + Settings.getValue("email"));
		next(GoProActivity.class);
	}

	@Test
	public void onlyAPurchasePaidInBillingAndAtTheBackendMakesTheUserPro() throws Exception {
		signUp("ann@example.com");
		GoProActivity p = next(GoProActivity.class);
		idle(320);
		// A purchase that billing knows of, but whose order the backend has not yet marked paid.
		IabHelper.addTestPurchase(MONTH, "order-1");
		click(p, R.id.buttonBuy1);
		idle(320);
		assertFalse(Settings.isPro() || p.isFinishing());
		// Only after this does the same purchase count.
		backend.markOrderPaid("order-1");
		// The same tap as before now finishes Go Pro and makes the user pro.
		click(p, R.id.buttonBuy1);
		waitFor(() -> p.isFinishing());
		assertTrue(Settings.isPro());
		next(GoProCongratulationsActivity.class);
	}

	@Test
	public void congratulationsStartReturnsToLiveMainTabsElseOpensThem() throws Exception {
		signUp("cy@example.com");
		IabHelper.addTestPurchase(MONTH, "order-2");
		backend.markOrderPaid("order-2");
		GoProActivity p = next(GoProActivity.class);
		// The purchase is already in billing and paid at the backend, so the buy run on start
		// finishes Go Pro with no tap.
		waitFor(() -> p.isFinishing());
		GoProCongratulationsActivity c = next(GoProCongratulationsActivity.class);
		click(c, R.id.buttonStart);
		assertTrue(c.isFinishing());
		// With the main tabs still alive, Start only finishes, and no activity is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Once the tabs are gone, Start has to open them afresh.
		TabsMainActivity.tma.finish();
		click(c, R.id.buttonStart);
		next(TabsMainActivity.class);
	}
}
