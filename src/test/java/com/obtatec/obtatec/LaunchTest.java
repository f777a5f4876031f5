package com.obtatec.obtatec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** J1 (the launcher's two routes) and J2 (tour intro). */
public class LaunchTest extends AppTestCase {

	@Test
	public void newUserSeesTourWhoseNextOpensLanguageScreen() throws Exception {
		Activity launcher = launch();
		assertTrue(launcher.isFinishing());
		TourWhatIsObtatecActivity tour = next(TourWhatIsObtatecActivity.class);
		click(tour, R.id.btnNext);
		next(TourChoseLanguageActivity.class);
	}

	@Test
	public void loggedInUserGoesStraightToMainTabs() throws Exception {
		startAsGuest();
		launch();
		next(TabsMainActivity.class);
	}
}
