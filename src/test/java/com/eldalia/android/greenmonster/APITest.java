package com.eldalia.android.greenmonster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldalia.android.greenmonster.model.Comment;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Show;
import com.eldalia.android.greenmonster.util.ICursoredProgressListener;
import com.eldalia.android.greenmonster.util.IPaginatedProgressListener;
import com.eldalia.android.greenmonster.util.IProgressListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class APITest {
	static class Episodes implements IPaginatedProgressListener<Episode> {
		List<Episode> items = new ArrayList<Episode>();
		/**
		 * Starts at -1, so a missing setTotal call can't pass for a real total.
		 */
		int total = -1;
		public void publishProgress(Episode e) { items.add(e); }
		public void setTotal(int t) { total = t; }
	}

	static class Comments implements ICursoredProgressListener<Comment> {
		List<Comment> items = new ArrayList<Comment>();
		/**
		 * Starts at a non-null marker, so a setCursor(null) call can be told apart from no call at
		 * all.
		 */
		String cursor = "unset";
		boolean empty;
		public void publishProgress(Comment c) { items.add(c); }
		public void setCursor(String c) { cursor = c; }
		public void notifyEmpty() { empty = true; }
	}

	@Test
	public void episodesPageByOffsetAndLimitWithTheTotal() throws Exception {
		StandIn.use("");
		Episodes first = new Episodes();
		assertTrue(API.get().getShowEpisodes(first, 0, 10).isGood());
		assertEquals(25, first.total);
		assertEquals(10, first.items.size());
		// Episodes come newest first: with 25 in all, the first page starts at number 25, and the
		// page at offset 20 ends at number 1.
		assertEquals("25", first.items.get(0).getNumber());
		Episodes last = new Episodes();
		assertTrue(API.get().getShowEpisodes(last, 20, 10).isGood());
		assertEquals(5, last.items.size());
		assertEquals("1", last.items.get(4).getNumber());
	}

	@Test
	public void showsComeByGrouping() throws Exception {
		StandIn.use("");
		final List<String> names = new ArrayList<String>();
		IProgressListener<Show> listener = new IProgressListener<Show>() {
			public void publishProgress(Show s) { names.add(s.getName()); }
		};
		assertTrue(API.get().getCurrentShows(listener).isGood());
		assertEquals(3, names.size());
		names.clear();
		assertTrue(API.get().getArchivedShows(listener).isGood());
		assertEquals("[Nitrate, Drive-In]", names.toString());
	}

	@Test
	public void commentsPageByCursorAndTellAnEmptyThread() throws Exception {
		StandIn.use("");
		Comments first = new Comments();
		assertTrue(API.get().getComments(first, "fs-25", null, 15).isGood());
		assertEquals(15, first.items.size());
		// Thread fs-25 holds 18 comments: a first page of 15, then a second page of 3 that returns
		// a null cursor.
		assertEquals("15", first.cursor);
		Comments second = new Comments();
		assertTrue(API.get().getComments(second, "fs-25", first.cursor, 15).isGood());
		assertEquals(3, second.items.size());
		assertEquals("rex", second.items.get(2).getUser());
		assertNull(second.cursor);
		// Only an empty first page counts as empty, so the non-empty second page must not set the
		// flag.
		assertFalse(second.empty);
		Comments none = new Comments();
		assertTrue(API.get().getComments(none, "fs-24", null, 15).isGood());
		assertTrue(none.empty);
	}

	@Test
	public void anHttpErrorOrAMalformedBodyIsNotGood() throws Exception {
		// The /missing prefix goes in front of every API path, so the episode request gets a
		// non-200 answer.
		StandIn.use("/missing");
		assertFalse(API.get().getShowEpisodes(new Episodes(), 0, 10).isGood());
		// Port 0 makes the system pick a free port.
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbage.createContext("/", exchange -> {
			// The status is 200 but the body stops inside the array, so the JSONException path is
			// what gets tested.
			byte[] body = "{\"total\": 3, \"episodes\": [".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbage.start();
		try {
			// The next test's StandIn.use sets the property again, so no reset is needed here.
			System.setProperty(API.PROPERTY_URL, "http://127.0.0.1:" + garbage.getAddress().getPort());
			assertFalse(API.get().getShowEpisodes(new Episodes(), 0, 10).isGood());
			assertFalse(API.get().getComments(new Comments(), "fs-25", null, 15).isGood());
		} finally {
			garbage.stop(0);
		}
	}
}
