/*
 * Runs ViewEpisodeActivity under Robolectric for a fetched episode and checks the heading, the
 * segments and comments tabs, sharing, the quality buttons with their saved choice, and the error
 * dialog after the player cancels. The episode helper loads one episode through API.get(), and the
 * open helper passes it as the "episode" extra. showTab clicks a tab, checks that the ViewAnimator
 * shows the matching widget, and returns that widget's ListView once it has rows. Server behaviour
 * is switched with StandIn.use, and rows that fill in later are polled with StandIn.waitFor.
 */
package com.eldalia.android.greenmonster.activity;

import static com.eldalia.android.greenmonster.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.eldalia.android.greenmonster.API;
import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.StandIn;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Episode.Qualities;
import com.eldalia.android.greenmonster.util.IPaginatedProgressListener;
import com.eldalia.android.greenmonster.view.EpisodeComments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewEpisodeActivityTest {
	/**
	 * The query suffix expected on every media URL handed to the player.
	 */
	static final String FINGERPRINT = "?fingerprint=com.eldalia.android.show.filmstate%2F1.0";

	static Episode episode(int number) throws Exception {
		// use("") is called inside the helper, so any earlier "/down" setting is reset each time
		// an episode is fetched.
		StandIn.use("");
		final Episode[] found = new Episode[1];
		API.get().getShowEpisodes(new IPaginatedProgressListener<Episode>() {
			public void publishProgress(Episode e) { found[0] = e; }
			public void setTotal(int total) { }
		}, 25 - number, 1);
		return found[0];
	}

	static ViewEpisodeActivity open(Episode episode) {
		Intent i = new Intent();
		i.putExtra("episode", episode);
		return Robolectric.buildActivity(ViewEpisodeActivity.class, i).setup().get();
	}

	/**
	 * Checks a tab and gives the list its content shows, once laid out.
	 */
	static ListView showTab(Activity a, int tab, int widget) throws Exception {
		a.findViewById(tab).performClick();
		ViewAnimator content = (ViewAnimator) a.findViewById(R.id.tab_content);
		// The displayed child must be the requested widget's index, or the list below would not be
		// the one on screen.
		assertEquals(content.indexOfChild(a.findViewById(widget)), content.getDisplayedChild());
		final ListView list = (ListView) a.findViewById(widget).findViewById(android.R.id.list);
		// The list gets children only after layout, so it is polled.
		StandIn.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	@Test
	public void theHeadingTabsAndSummaryShowTheEpisode() throws Exception {
		Episode e = episode(25);
		ViewEpisodeActivity a = open(e);
		assertEquals("Episode 25 - " + Util.SHORT_DATE_ONLY.format(e.getPublished()), text(a.findViewById(R.id.heading), R.id.title));
		View tabs = a.findViewById(R.id.episode_tabs);
		assertEquals("Sequel Season", text(tabs, R.id.title));
		assertEquals("Running time 22:30", text(tabs, R.id.running_time));
		assertEquals("Episode 25: Sequel Season.", text(a.getWindow().getDecorView(), R.id.summary).trim());
		assertEquals(0, ((ViewAnimator) a.findViewById(R.id.tab_content)).getDisplayedChild());
	}

	@Test
	public void segmentsListAndPlayFromTheirTimecode() throws Exception {
		ViewEpisodeActivity a = open(episode(25));
		ListView list = showTab(a, R.id.tab_segments, R.id.widget_segments);
		// Three segments in the adapter, of which the second is "Feature".
		assertEquals(3, list.getAdapter().getCount());
		View feature = list.getChildAt(1);
		assertEquals("Feature", text(feature, R.id.title));
		assertEquals("02:00", text(feature, R.id.timecode));
		assertEquals("A closer look at sequel season.", text(feature, R.id.details));

		list.performItemClick(feature, 1, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("url").endsWith("/media/25-large.mp4" + FINGERPRINT));
		assertEquals("Sequel Season", play.getStringExtra("title"));
		// The start is the segment's timecode in seconds: 02:00 gives 120. The end is 425, whereas
		// the last segment, clicked below, passes -1, the value that play() in PlayerActivityTest
		// treats as no end.
		assertEquals(120, play.getIntExtra("startIndex", 0));
		assertEquals(425, play.getIntExtra("endIndex", 0));
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertEquals(-1, shadowOf(a).getNextStartedActivity().getIntExtra("endIndex", 0));
	}

	@Test
	public void anEpisodeWithoutSegmentsSaysSo() throws Exception {
		ViewEpisodeActivity a = open(episode(24));
		ListView list = showTab(a, R.id.tab_segments, R.id.widget_segments);
		assertEquals("No segments available.", text(list.getChildAt(0), R.id.text));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The message row is not a segment, so clicking it starts nothing.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void commentsPageByCursorToTheEndOfTheThread() throws Exception {
		ViewEpisodeActivity a = open(episode(25));
		final ListView list = showTab(a, R.id.tab_comments, R.id.widget_comments);
		// The first page gives 16 adapter items; scrolling later brings the count to 18.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 16);
		View first = list.getChildAt(0);
		assertEquals("ann", text(first, R.id.title));
		assertEquals("Comment 1 from ann.", text(first, R.id.details));
		assertEquals("07.01.2011  8:15 AM", text(first, R.id.timestamp));
		final View avatar = first.findViewById(R.id.image);
		// The avatar begins with the placeholder drawable and is replaced once its image loads.
		StandIn.waitFor(() -> shadowOf(((android.widget.ImageView) avatar).getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
		// Comment rows can't be selected, so the list is scrolled to the pending row.
		StandIn.waitFor(() -> {
			// The scroll sits inside the poll so it is repeated on each try until the next page
			// arrives.
			list.scrollListBy(2000);
			return list.getAdapter().getCount() == 18;
		});
		// Index 17 is the last item of the 18.
		assertEquals("rex", ((com.eldalia.android.greenmonster.model.Comment) list.getAdapter().getItem(17)).getUser());
	}

	@Test
	public void anEmptyOrFailingThreadShowsItsMessageRow() throws Exception {
		ViewEpisodeActivity a = open(episode(24));
		final ListView empty = showTab(a, R.id.tab_comments, R.id.widget_comments);
		// Episode 24's thread has no comments, so a single message row fills the list.
		StandIn.waitFor(() -> "No comments yet.".equals(text(empty.getChildAt(0), R.id.loading_text)));
		assertEquals(1, empty.getAdapter().getCount());

		Episode e = episode(25);
		// Set after the fetch, since the episode helper resets the server to working.
		StandIn.use("/down");
		ViewEpisodeActivity b = open(e);
		final ListView failed = showTab(b, R.id.tab_comments, R.id.widget_comments);
		StandIn.waitFor(() -> "The comments could not be loaded.".equals(text(failed.getChildAt(0), R.id.loading_text)));

		// A later page that fails leaves only its message, in the first row.
		ViewEpisodeActivity c = open(episode(25));
		final ListView later = showTab(c, R.id.tab_comments, R.id.widget_comments);
		StandIn.waitFor(() -> later.getAdapter().getCount() == 16);
		StandIn.use("/down");
		// Once the failing page is reached, the adapter drops all loaded comments and keeps one
		// message row.
		StandIn.waitFor(() -> {
			later.scrollListBy(2000);
			return later.getAdapter().getCount() == 1;
		});
		StandIn.waitFor(() -> "The comments could not be loaded.".equals(text(later.getChildAt(0), R.id.loading_text)));
		// In the message row the comment body view is hidden.
		assertEquals(View.GONE, later.getChildAt(0).findViewById(R.id.main).getVisibility());
	}

	@Test
	public void anotherEpisodesCommentsReplaceTheFirstOnes() throws Exception {
		ViewEpisodeActivity a = open(episode(24));
		final ListView list = showTab(a, R.id.tab_comments, R.id.widget_comments);
		StandIn.waitFor(() -> "No comments yet.".equals(text(list.getChildAt(0), R.id.loading_text)));
		((EpisodeComments) a.findViewById(R.id.widget_comments)).setEpisode(episode(25));
		// Waits for both the data and the laid-out rows, so that child 0 is the first comment of
		// episode 25.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 16 && list.getChildCount() > 1);
		assertEquals("ann", text(list.getChildAt(0), R.id.title));
	}

	@Test
	public void shareSendsTheEpisodesLink() throws Exception {
		Episode e = episode(25);
		ViewEpisodeActivity a = open(e);
		View share = a.findViewById(R.id.heading).findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text contains the episode link built from the episode's id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://episodes.example/" + e.getId()));
	}

	@Test
	public void watchButtonsFollowTheQualitiesAndRememberTheChoice() throws Exception {
		ViewEpisodeActivity a = open(episode(15));
		assertTrue(a.findViewById(R.id.small).isEnabled());
		assertTrue(a.findViewById(R.id.large).isEnabled());
		// Episode 15 has no HD target, so its HD button is disabled.
		assertFalse(a.findViewById(R.id.hd).isEnabled());

		ViewEpisodeActivity b = open(episode(25));
		assertTrue(b.findViewById(R.id.hd).isEnabled());
		b.findViewById(R.id.hd).performClick();
		// The watch buttons start the player for a result, unlike segment clicks, which the tests
		// read with getNextStartedActivity.
		Intent play = shadowOf(b).getNextStartedActivityForResult().intent;
		assertTrue(play.getStringExtra("url").endsWith("/media/25-hd720p30.mp4" + FINGERPRINT));
		assertEquals("Sequel Season", play.getStringExtra("title"));
		// The choice is saved in the "playback" preferences under "quality" as the quality's enum
		// name.
		assertEquals("HD720P30", b.getSharedPreferences("playback", Context.MODE_PRIVATE).getString("quality", null));
		b.findViewById(R.id.small).performClick();
		assertTrue(shadowOf(b).getNextStartedActivityForResult().intent.getStringExtra("url").contains("/media/25-small.mp4"));

		// The segments play at the saved quality, or at any the episode has when it lacks that one.
		ListView segments = showTab(b, R.id.tab_segments, R.id.widget_segments);
		segments.performItemClick(segments.getChildAt(0), 0, 0);
		// The segment plays at SMALL, the quality that the tap above saved.
		assertTrue(shadowOf(b).getNextStartedActivity().getStringExtra("url").contains("/media/25-small.mp4"));
		Episode noSmall = episode(20);
		assertFalse(noSmall.getTargets().containsKey(Qualities.SMALL));
		ViewEpisodeActivity c = open(noSmall);
		ListView other = showTab(c, R.id.tab_segments, R.id.widget_segments);
		other.performItemClick(other.getChildAt(0), 0, 0);
		// Episode 20 lacks SMALL, so only the episode's path prefix is checked, since a fallback
		// quality is chosen.
		assertTrue(shadowOf(c).getNextStartedActivity().getStringExtra("url").contains("/media/20-"));
	}

	@Test
	public void aCancelledPlayerShowsThePlaybackErrorDialog() throws Exception {
		ViewEpisodeActivity a = open(episode(25));
		a.findViewById(R.id.large).performClick();
		Intent play = shadowOf(a).getNextStartedActivityForResult().intent;
		// A cancel without an intent, as a back press gives, is no error.
		shadowOf(a).receiveResult(play, Activity.RESULT_CANCELED, null);
		assertEquals(null, ShadowDialog.getLatestDialog());
		// A cancel that carries "errorMessage" is treated as an error. The dialog shows a fixed
		// message rather than the message text.
		shadowOf(a).receiveResult(play, Activity.RESULT_CANCELED, new Intent().putExtra("errorMessage", "server died"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ErrorDialog && dialog.isShowing());
		assertEquals("The video could not be played.", text(dialog.getWindow().getDecorView(), R.id.message));
		// The playback error dialog hides Try again and relabels Quit as "Alright", which only
		// dismisses it.
		assertEquals(View.GONE, dialog.findViewById(R.id.button_try_again).getVisibility());
		assertEquals("Alright", text(dialog.getWindow().getDecorView(), R.id.button_quit));
		dialog.findViewById(R.id.button_quit).performClick();
		assertFalse(dialog.isShowing());
	}
}
