package com.eldalia.android.greenmonster.activity;

import static com.eldalia.android.greenmonster.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eldalia.android.greenmonster.API;
import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.StandIn;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.util.IPaginatedProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListsTest {
	/**
	 * The intent MainActivity hands on: the first page of episodes and the total.
	 */
	static Intent firstPage(Class<?> activity, int size) throws Exception {
		StandIn.use("");
		final List<Episode> episodes = new ArrayList<Episode>();
		// The listener ignores the reported total; the intent gets a fixed total of 25 instead.
		API.get().getShowEpisodes(new IPaginatedProgressListener<Episode>() {
			public void publishProgress(Episode e) { episodes.add(e); }
			public void setTotal(int total) { }
		}, 0, size);
		Intent i = new Intent();
		i.setClassName("com.eldalia.android.show.filmstate", activity.getName());
		// The cast picks the putExtra overload for Parcelable arrays.
		i.putExtra("episodes", (Parcelable[]) episodes.toArray(new Episode[episodes.size()]));
		i.putExtra("total", 25);
		return i;
	}

	/**
	 * Scrolls to the end until nothing more is pending, and gives the item count.
	 */
	static int scrollToTheEnd(final AbsListView list) throws Exception {
		// A list can't select the pending row, so it selects the episode before it; a grid can.
		int back = list instanceof ListView ? 2 : 1;
		// The pending row is the only item that is no episode.
		for (int i = 0; i < 10 && list.getAdapter().getItem(list.getAdapter().getCount() - 1) == null
				&& ShadowDialog.getLatestDialog() == null; i++) {
			// The count is taken before the selection, so the wait can notice when a new page
			// arrives. The loop gives up after 10 pages or as soon as a dialog appears.
			final int count = list.getAdapter().getCount();
			list.setSelection(count - back);
			StandIn.waitFor(() -> list.getAdapter().getCount() != count || ShadowDialog.getLatestDialog() != null);
		}
		return list.getAdapter().getCount();
	}

	@Test
	public void theListPagesToTheTotalWithThumbnails() throws Exception {
		ListEpisodesActivity a = Robolectric.buildActivity(ListEpisodesActivity.class, firstPage(ListEpisodesActivity.class, 10)).setup().get();
		final AbsListView list = a.getListView();
		StandIn.waitFor(() -> list.getChildCount() > 2);
		// Child 0 is the header; adapter item 1 is the newest episode, number 25.
		assertEquals("EPISODES", text(list.getChildAt(0), R.id.title));
		View row = list.getChildAt(1);
		Episode newest = (Episode) list.getAdapter().getItem(1);
		assertEquals("Episode 25 - " + Util.SHORT_DATE_ONLY.format(newest.getPublished()), text(row, R.id.title));
		assertEquals("Sequel Season", text(row, R.id.subtitle));
		final View shadow = row.findViewById(R.id.shadow);
		StandIn.waitFor(() -> shadow.getVisibility() == View.VISIBLE);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		assertEquals(64, image.getDrawable().getIntrinsicWidth());

		// header, 10 episodes and the loading row
		assertEquals(12, list.getAdapter().getCount());
		// Index 11 is the loading row that comes after the header and the 10 episodes.
		View pending = list.getAdapter().getView(11, null, list);
		assertEquals("Loading Episodes…", text(pending, R.id.loading_text));
		// The second page loads without any scrolling: the header, 20 episodes and the loading row
		// make 22.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 22);
		// 26 is the header plus all 25 episodes; once the total is reached there is no loading
		// row.
		assertEquals(26, scrollToTheEnd(list));
		assertEquals("1", ((Episode) list.getAdapter().getItem(25)).getNumber());
	}

	@Test
	public void tappingARowOpensItsEpisode() throws Exception {
		ListEpisodesActivity a = Robolectric.buildActivity(ListEpisodesActivity.class, firstPage(ListEpisodesActivity.class, 10)).setup().get();
		final AbsListView list = a.getListView();
		StandIn.waitFor(() -> list.getChildCount() > 3);
		// Position 3 is the third episode after the header: 25, 24, then 23.
		list.performItemClick(list.getChildAt(3), 3, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewEpisodeActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("23", ((Episode) view.getParcelableExtra("episode")).getNumber());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void theGridPagesByTwelveAndOpensATappedCell() throws Exception {
		// The xlarge qualifier stands for a tablet-sized screen, and the grid loads 12 episodes
		// per page.
		GridEpisodesActivity a = Robolectric.buildActivity(GridEpisodesActivity.class, firstPage(GridEpisodesActivity.class, 12)).setup().get();
		final AbsListView grid = a.getGridView();
		assertEquals("EPISODES", text(a.findViewById(R.id.heading), R.id.title));
		StandIn.waitFor(() -> grid.getChildCount() > 3);
		assertEquals("Sequel Season", text(grid.getChildAt(0), R.id.title));
		// The grid adapter has no header item (the heading is a separate view), so this is 12
		// episodes plus the pending cell.
		assertEquals(13, grid.getAdapter().getCount());
		assertEquals(25, scrollToTheEnd(grid));
		// Position 14 holds episode 25 − 14 = 11.
		grid.performItemClick(grid.getChildAt(0), 14, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals("11", ((Episode) view.getParcelableExtra("episode")).getNumber());
	}

	@Test
	public void aPageThatFailsOffersOnlyTheWayOut() throws Exception {
		Intent intent = firstPage(ListEpisodesActivity.class, 10);
		// The intent was built while the server worked; the prefix now makes every later page
		// request fail.
		StandIn.use("/down");
		ListEpisodesActivity a = Robolectric.buildActivity(ListEpisodesActivity.class, intent).setup().get();
		scrollToTheEnd(a.getListView());
		ErrorDialog dialog = (ErrorDialog) ShadowDialog.getLatestDialog();
		// The failing page offers no try-again, only the quit button with its own label.
		assertEquals(View.GONE, dialog.findViewById(R.id.button_try_again).getVisibility());
		assertEquals("Get me out of here", text(dialog.findViewById(R.id.button_quit).getRootView(), R.id.button_quit));
		dialog.findViewById(R.id.button_quit).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aStopBeforeTheFirstPageStillFillsTheRows() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// The held server keeps every request waiting until the gate opens.
		StandIn.hold(gate);
		// BY_SHOW mode with no episodes in the intent, so each activity must fetch its first page
		// itself.
		Intent byShow = new Intent().putExtra("mode", (Parcelable) ListEpisodesActivity.Mode.BY_SHOW);
		ActivityController<ListEpisodesActivity> list = Robolectric.buildActivity(ListEpisodesActivity.class, byShow).setup();
		ActivityController<GridEpisodesActivity> grid = Robolectric.buildActivity(GridEpisodesActivity.class, byShow).setup();
		// Runs the work already posted to the main looper, so both requests have started before
		// the stop.
		StandIn.idleFor(0);
		// A full stop-and-restart cycle while the first page is still held back.
		list.pause().stop().restart().start().resume();
		grid.pause().stop().restart().start().resume();
		gate.countDown();
		final AbsListView rows = list.get().getListView();
		final AbsListView cells = grid.get().getGridView();
		// More than 2 rows means the list has the header and at least one episode; the grid has no
		// header, so more than 1 cell is enough.
		StandIn.waitFor(() -> rows.getAdapter().getCount() > 2 && cells.getAdapter().getCount() > 1);
		assertEquals("Sequel Season", text(rows.getAdapter().getView(1, null, rows), R.id.subtitle));
		assertEquals("Sequel Season", text(cells.getAdapter().getView(0, null, cells), R.id.title));
		// The episode rows must be enabled and so tappable, not left as placeholders.
		assertTrue(rows.getAdapter().isEnabled(1) && cells.getAdapter().isEnabled(0));
	}

	@Test
	public void aRotationKeepsTheLoadedPages() throws Exception {
		ActivityController<ListEpisodesActivity> controller = Robolectric.buildActivity(ListEpisodesActivity.class, firstPage(ListEpisodesActivity.class, 10)).setup();
		final AbsListView list = controller.get().getListView();
		final ListAdapter before = list.getAdapter();
		// Selecting row 10 brings the loading row into reach and starts the second page.
		list.setSelection(10);
		StandIn.waitFor(() -> before.getCount() == 22);
		controller.recreate();
		ListAdapter after = controller.get().getListView().getAdapter();
		assertNotSame(before, after);
		assertEquals(22, after.getCount());
		// After the header, item k holds episode 26 − k, so item 11 is episode 15.
		assertEquals("15", ((Episode) after.getItem(11)).getNumber());
	}
}
