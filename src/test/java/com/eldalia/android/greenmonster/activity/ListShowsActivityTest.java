/*
 * Runs ListShowsActivity under Robolectric in its current and archived modes and checks the rows
 * each mode lists, the row click that starts ListEpisodesActivity, and the error dialog's Try
 * again and Nevermind buttons. Each test sets the server behaviour through StandIn before opening
 * the activity, because the load begins during setup. Rows appear only after the load and a layout
 * pass, so the tests poll the ListView with StandIn.waitFor rather than asserting at once.
 */
package com.eldalia.android.greenmonster.activity;

import static com.eldalia.android.greenmonster.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.StandIn;
import com.eldalia.android.greenmonster.model.Show;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ListShowsActivityTest {
	/**
	 * The mode travels as a Parcelable extra under "mode". setup() takes the activity through
	 * create, start and resume, so its load is already under way when this returns.
	 */
	static ListShowsActivity open(ListShowsActivity.Mode mode) {
		Intent i = new Intent();
		i.putExtra("mode", (Parcelable) mode);
		return Robolectric.buildActivity(ListShowsActivity.class, i).setup().get();
	}

	@Test
	public void currentShowsListUnderTheirHeadingWithLogos() throws Exception {
		// The stand-in's answer is held back until the loading row has been seen.
		CountDownLatch gate = new CountDownLatch(1);
		StandIn.hold(gate);
		ListShowsActivity a = open(ListShowsActivity.Mode.CURRENT);
		final ListView list = a.getListView();
		// Two children at this point: the heading and the loading row, which the next assertion
		// reads at index 1.
		StandIn.waitFor(() -> list.getChildCount() == 2);
		assertEquals("Loading Shows…", text(list.getChildAt(1), R.id.text));
		gate.countDown();
		// A layout, here for a new size, between the first show and the end of the load finds the
		// list told of that show.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			// After the gate opens, the main looper stays idle until the released load posts its
			// first result, so this spins in real time until that happens.
			Thread.sleep(10);
		}
		// Runs only that one posted task, so the layout below falls between the first show and the
		// rest of the load.
		shadowOf(Looper.getMainLooper()).runOneTask();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
		// Four children: the heading and three show rows; the row at index 2 is not checked here.
		StandIn.waitFor(() -> list.getChildCount() == 4);
		assertEquals("SHOWS", text(list.getChildAt(0), R.id.title));
		View row = list.getChildAt(1);
		assertEquals("Film State", text(row, R.id.title));
		assertEquals("Movies, made and watched", text(row, R.id.subtitle));
		assertEquals("Short Ends", text(list.getChildAt(3), R.id.title));
		final View shadow = row.findViewById(R.id.shadow);
		// The shadow view turns visible later than the rows are built, so its state is polled
		// rather than asserted.
		StandIn.waitFor(() -> shadow.getVisibility() == View.VISIBLE);
	}

	@Test
	public void archivedShowsListUnderTheirHeading() throws Exception {
		StandIn.use("");
		final ListView list = open(ListShowsActivity.Mode.ARCHIVED).getListView();
		// Three children are the heading and two archived shows. The subtitle check waits until
		// the last child is a full show row.
		StandIn.waitFor(() -> list.getChildCount() == 3 && list.getChildAt(2).findViewById(R.id.subtitle) != null);
		assertEquals("ARCHIVED SHOWS", text(list.getChildAt(0), R.id.title));
		assertEquals("Nitrate", text(list.getChildAt(1), R.id.title));
		assertEquals("Drive-In", text(list.getChildAt(2), R.id.title));
	}

	@Test
	public void tappingAShowOpensItsEpisodes() throws Exception {
		StandIn.use("");
		ListShowsActivity a = open(ListShowsActivity.Mode.CURRENT);
		final ListView list = a.getListView();
		StandIn.waitFor(() -> list.getChildCount() == 4);
		// The click goes to the row's R.id.main view, not to the ListView item; index 2 is the
		// second show under the heading.
		list.getChildAt(2).findViewById(R.id.main).performClick();
		Intent episodes = shadowOf(a).getNextStartedActivity();
		assertEquals(ListEpisodesActivity.class.getName(), episodes.getComponent().getClassName());
		assertEquals(ListEpisodesActivity.Mode.BY_SHOW, episodes.getParcelableExtra("mode"));
		assertEquals("Reel Talk", ((Show) episodes.getParcelableExtra("show")).getName());
		// Only the path's end is checked, so the host part of the URL can vary.
		assertTrue(episodes.getStringExtra("mini_logo_url").endsWith("/images/mini_logo.png"));
	}

	@Test
	public void aFailedLoadOffersTryAgainAndNevermind() throws Exception {
		// With "/down" the load fails, which the wait for an ErrorDialog confirms.
		StandIn.use("/down");
		ListShowsActivity a = open(ListShowsActivity.Mode.CURRENT);
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
		ErrorDialog dialog = (ErrorDialog) ShadowDialog.getLatestDialog();
		assertEquals("Nevermind", text(dialog.getWindow().getDecorView(), R.id.button_quit));
		// Switched back before Try again so the retried load succeeds and fills the list.
		StandIn.use("");
		dialog.findViewById(R.id.button_try_again).performClick();
		final ListView list = a.getListView();
		StandIn.waitFor(() -> list.getChildCount() == 4 && list.getChildAt(3).findViewById(R.id.subtitle) != null);
		assertEquals("Short Ends", text(list.getChildAt(3), R.id.title));

		StandIn.use("/down");
		ListShowsActivity b = open(ListShowsActivity.Mode.ARCHIVED);
		// The first dialog stays the latest until the new activity's dialog shows, so the wait
		// compares identity.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_quit).performClick();
		// Nevermind finishes the activity instead of retrying.
		assertTrue(b.isFinishing());
	}
}
