/*
 * Exercises the library tab with shared lists seeded in the backend. It checks that the hot list
 * pages when scrolled to the end, that own lists appear newest first with one invite form open at
 * a time, and that a search result's download joins the user's lists. It also checks that paging
 * stops after an empty page until the tab reloads. The helper seeds other users' lists before
 * starting as a guest, and the guest's own lists after, once its name exists.
 */
package com.obtatec.obtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obtatec.obtatec.models.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The library tab (ListsStoreActivity) and its paging rule. */
public class LibraryTest extends AppTestCase {

	/** A guest on the library tab, with shared lists by another user and the guest's own shared lists. */
	private ListsStoreActivity library(int others, String... own) throws Exception {
		for (int i = 0; i < others; i++)
			backend.addSharedList("ann", "Pets " + i, "cats and dogs", "dog", "cat");
		startAsGuest();
		// The guest's name is only in Settings after startAsGuest, which is why own lists are
		// added here rather than before it.
		for (String name : own)
			backend.addSharedList(Settings.getValue("name"), name, "my words", "house");
		TabsMainActivity.getTabHost().setCurrentTab(3);
		ListsStoreActivity s = ListsStoreActivity.that;
		// Waits until the hot list has laid out rows, which means the first page has landed.
		waitFor(() -> s.listHot.getChildCount() > 0);
		return s;
	}

	private static void scrollToEnd(ListView l) {
		// The row to reach is taken once: a page asked for meanwhile may land and add rows.
		int last = l.getCount() - 1;
		l.setSelection(last);
		waitFor(() -> l.getLastVisiblePosition() >= last);
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsOthersAndOwnListsPagesOnScrollAndSendsInvites() throws Exception {
		ListsStoreActivity s = library(10, "Mine", "Mine too");
		waitFor(() -> s.adapterPopular.getCount() == 10 && s.adapterYour.getCount() == 2);
		scrollToEnd(s.listHot);
		// Scrolling to the end requests the next page: ten other lists plus two own lists gives
		// 12.
		waitFor(() -> s.adapterHot.getCount() == 12);
		click(s, R.id.buttonYour);
		waitFor(() -> s.listYour.getChildCount() == 2);
		// "Mine too" was added last and is shown first.
		assertEquals("Mine too", s.adapterYour.getItem(0).name);
		View row = s.listYour.getChildAt(1);
		row.findViewById(R.id.buttonInviteShow).performClick();
		// Opening the second row's form must leave the first row's form hidden.
		waitFor(() -> shown(row, R.id.contentInviteForm) && !shown(s.listYour.getChildAt(0), R.id.contentInviteForm));
		EditText emails = (EditText) row.findViewById(R.id.editEmails);
		shadowOf(s).setCurrentFocus(emails);
		emails.setText("cy@example.com");
		row.findViewById(R.id.buttonInviteSend).performClick();
		waitFor(() -> shown(row, R.id.contentInviteThanks));
	}

	@Test
	public void searchFindsAListWhoseDownloadJoinsTheUsersLists() throws Exception {
		// One other user's list, described "cats and dogs", so the "dogs" search finds exactly
		// that one.
		ListsStoreActivity s = library(1);
		shadowOf(s).setCurrentFocus(s.editSearch);
		s.editSearch.setText("dogs");
		s.editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> s.listSearch.getChildCount() == 1);
		View row = s.listSearch.getChildAt(0);
		row.findViewById(R.id.buttonDownload).performClick();
		waitFor(() -> shown(row, R.id.buttonDownloadDisabled));
		assertEquals("list downloaded!", toast());
		TabsMainActivity.pullToRefreshView.setRefreshing();
		waitFor(() -> TabsMainActivity.isListsMenuRefreshed);
		// After the menu resyncs, the downloaded copy is in its data, flagged cloned under the
		// original name.
		assertTrue(TabsMainActivity.adapter.data.stream().anyMatch(l -> l.cloned && l.name.equals("Pets 0")));
	}

	@Test
	public void pagingStopsAtAnEmptyPageUntilTheTabReloads() throws Exception {
		ListsStoreActivity s = library(10);
		scrollToEnd(s.listHot);
		// The progress dialog of the request for page two, which comes back empty.
		Dialog page2 = ShadowDialog.getLatestDialog();
		// The answer is parsed on another thread: give it time after the request's dialog closes.
		long t = System.currentTimeMillis() + 500;
		waitFor(() -> !page2.isShowing() && System.currentTimeMillis() > t);
		s.listHot.setSelection(0);
		scrollToEnd(s.listHot);
		// Still the same dialog: scrolling to the end again after an empty page sent no new
		// request.
		assertSame(page2, ShadowDialog.getLatestDialog());
		for (int i = 10; i < 17; i++)
			backend.addSharedList("ann", "Pets " + i, "cats and dogs", "dog", "cat");
		// Clearing the last refresh time lets re-selecting the tab reload it.
		ListsStoreActivity.lastRefreshTime = null; // a minute later
		TabsMainActivity.getTabHost().setCurrentTab(0);
		TabsMainActivity.getTabHost().setCurrentTab(3);
		// The reload puts the newest list, "Pets 16", first.
		waitFor(() -> s.adapterHot.getCount() > 0 && s.adapterHot.getItem(0).name.equals("Pets 16"));
		scrollToEnd(s.listHot);
		// Paging works again after the reload: 17 lists in all.
		waitFor(() -> s.adapterHot.getCount() == 17);
	}
}
