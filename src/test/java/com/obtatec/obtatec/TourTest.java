/*
 * Drives the tour under Robolectric against the test backend: a chosen language yields a signed-in
 * guest account and the plugin screen; a signup refused for a wrong salt, or unanswered once the
 * backend stops, shows its own toast and leaves Next tappable; emailed instructions lead on to the
 * go-pro screen.
 */
package com.obtatec.obtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.obtatec.obtatec.models.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The language screen (guest account, refused signup) and the plugin instructions. */
public class TourTest extends AppTestCase {

	@Test
	public void pickedLanguageMakesGuestAccountThenPluginScreen() throws Exception {
		TourChoseLanguageActivity language = languageScreen();
		click(language, R.id.btnNativeLang);
		// Index 7 must stay the Polski entry, because the "pl" assertion below depends on it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7); // Polski
		click(language, R.id.btnNext);
		waitFor(language::isFinishing);
		assertEquals("pl", Settings.getValue("definitions_language_symbol"));
		assertTrue(Settings.getValue("name").startsWith("guest"));
		assertEquals("true", Settings.getValue("is_quest"));
		assertTrue(Settings.isLoggedIn());
		next(TourPluginActivity.class);
	}

	@Test
	public void refusedOrUnansweredSignupSaysWhyAndLetsNextBeTappedAgain() throws Exception {
		String salt = Settings.user_salt;
		// Settings.user_salt is static, so the wrong value makes the backend refuse this signup,
		// and it is put back in finally so later tests keep the real salt.
		Settings.user_salt = "wrong";
		try {
			TourChoseLanguageActivity language = languageScreen();
			click(language, R.id.btnNext);
			waitFor(() -> "bad data entered".equals(toast()));
			// Next must be clickable again after a failure, or the user could not retry.
			assertTrue(language.findViewById(R.id.btnNext).isClickable());
			assertFalse(language.isFinishing());
			assertFalse(Settings.isLoggedIn());
			backend.stop(); // no answer at all
			click(language, R.id.btnNext);
			waitFor(() -> "Server error. Try again later.".equals(toast()));
			assertTrue(language.findViewById(R.id.btnNext).isClickable());
		} finally {
			Settings.user_salt = salt;
		}
	}

	@Test
	public void instructionsSentToEmailThenGoProTour() throws Exception {
		TourChoseLanguageActivity language = languageScreen();
		click(language, R.id.btnNext);
		waitFor(language::isFinishing);
		TourPluginActivity plugin = next(TourPluginActivity.class);
		((EditText) plugin.findViewById(R.id.editEmail)).setText("ann@example.com");
		click(plugin, R.id.btnSendInstructions);
		waitFor(plugin::isFinishing);
		assertEquals("instructions sent", toast());
		next(TourGoProActivity.class);
	}
}
