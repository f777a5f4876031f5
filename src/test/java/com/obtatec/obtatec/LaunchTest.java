/*
 * Checks the launcher's two routes. A fresh install goes to the tour intro, whose Next disables
 * itself after one tap and is usable again once the screen comes back to the foreground. A user
 * who has been through guest setup is sent straight to the main tabs.
 */
package com.obtatec.obtatec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The launcher's two routes and the tour intro. */
public class LaunchTest extends AppTestCase {

	@Test
	public void newUserSeesTourWhoseNextOpensLanguageScreenAgainAfterBack() throws Exception {
		Activity launcher = launch();
		assertTrue(launcher.isFinishing());
		ActivityController<TourWhatIsObtatecActivity> tour = nextController(TourWhatIsObtatecActivity.class);
		View nextButton = tour.get().findViewById(R.id.btnNext);
		// Tapped once here, so the disabled check below shows a second tap would be ignored.
		click(tour.get(), R.id.btnNext);
		assertFalse(nextButton.isClickable()); // a double tap opens it once
		// Moves the tour to the background before Back closes the language screen, then returns it
		// to the foreground.
		tour.pause().stop();
		next(TourChoseLanguageActivity.class).onBackPressed();
		// Coming back to the foreground is what re-enables Next.
		tour.restart().start().resume();
		assertTrue(nextButton.isClickable());
		click(tour.get(), R.id.btnNext);
		next(TourChoseLanguageActivity.class);
	}

	@Test
	public void loggedInUserGoesStraightToMainTabs() throws Exception {
		startAsGuest();
		launch();
		next(TabsMainActivity.class);
	}
}
