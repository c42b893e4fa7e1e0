package com.eldalia.android.greenmonster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.eldalia.android.greenmonster.model.parsing.CommentParser;
import com.eldalia.android.greenmonster.model.parsing.EpisodeParser;
import com.eldalia.android.greenmonster.model.parsing.PromoParser;
import com.eldalia.android.greenmonster.model.parsing.ShowParser;
import com.eldalia.android.greenmonster.util.ICursoredProgressListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
	static final String EPISODE = "{\"id\":7,\"name\":\"Seven\",\"number\":\"7\",\"summary\":\"<b>s</b>\",\"duration\":600,"
			+ "\"thread_ident\":\"t7\",\"published\":\"2010-07-07T22:00:00-07:00\","
			+ "\"images\":{\"mini\":\"http://h/m.png\",\"large\":\"http://h/l.png\",\"other\":\"x\"},"
			+ "\"media\":{\"hd720p30\":{\"url\":\"http://h/hd.mp4\",\"bitrate\":1800},\"small\":{\"url\":\"http://h/s.mp4\",\"bitrate\":300}},"
			+ "\"segments\":[{\"name\":\"Intro\",\"timecode\":0,\"summary\":\"a\"},{\"name\":\"Main\",\"timecode\":90,\"summary\":\"b\"}]}";
	static final String SHOW = "{\"id\":3,\"slug\":\"three\",\"name\":\"Three\",\"tagline\":\"T\",\"summary\":\"About\","
			+ "\"images\":{\"logo_100\":\"http://h/logo.png\",\"mini\":\"http://h/mini.png\"},"
			+ "\"categories\":[{\"id\":19,\"slug\":\"how-to\",\"name\":\"How-To\"}]}";

	static JSONObject without(String json, String key) throws JSONException {
		JSONObject node = new JSONObject(json);
		node.remove(key);
		return node;
	}

	@Test
	public void parsesEpisodeWithTargetsImagesAndSegments() throws Exception {
		Episode e = EpisodeParser.parse(new JSONObject(EPISODE));
		assertEquals(7, e.getId());
		assertEquals("t7", e.getThreadIdent());
		assertEquals(2, e.getImageUrls().size());
		assertEquals("http://h/l.png", e.getImageUrls().get(Episode.Image.LARGE));
		assertEquals("http://h/hd.mp4", e.getTargets().get(Episode.Qualities.HD720P30).getUrl());
		assertEquals(300, e.getTargets().get(Episode.Qualities.SMALL).getBitrate());
		assertNull(e.getTargets().get(Episode.Qualities.LARGE));
		assertEquals(90, e.getSegments().get(1).getTimecode());
		// 22:00 at -07:00 is 05:00 UTC the next day
		assertEquals(1278565200000L, e.getPublished().getTime());
	}

	@Test
	public void episodeDatesTakeZuluAndRejectOthers() throws Exception {
		JSONObject node = new JSONObject(EPISODE);
		node.put("published", "2010-07-08T05:00:00Z");
		assertEquals(1278565200000L, EpisodeParser.parse(node).getPublished().getTime());
		node.put("published", "July 8th");
		try {
			EpisodeParser.parse(node);
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void parsesShowAndItsCategories() throws Exception {
		Show s = ShowParser.parse(new JSONObject(SHOW));
		assertEquals("About", s.getDescription());
		assertEquals("http://h/logo.png", s.getImageUrls().get(Show.Image.LOGO));
		assertEquals("http://h/mini.png", s.getImageUrls().get(Show.Image.MINI_LOGO));
		assertEquals("how-to", s.getCategories().get(0).getSlug());
		assertEquals(19, s.getCategories().get(0).getId());
	}

	@Test
	public void parsesPromoWithShowAndEpisode() throws Exception {
		JSONObject node = new JSONObject("{\"id\":1,\"name\":\"P\",\"description\":\"D\",\"images\":{\"large\":\"http://h/p.png\"}}");
		node.put("show", new JSONObject(SHOW));
		node.put("episode", new JSONObject(EPISODE));
		Promo p = PromoParser.parse(node);
		assertEquals("http://h/p.png", p.getImageUrls().get(Promo.Image.LARGE));
		assertEquals("Three", p.getShow().getName());
		assertEquals("Seven", p.getEpisode().getName());
	}

	@Test
	public void commentsSkipUnapprovedPostsAndKeepTheirZone() throws Exception {
		JSONArray posts = new JSONArray("[{\"id\":\"1\",\"isApproved\":true,\"createdAt\":\"2011-01-02T03:04:05\",\"message\":\"hi\","
				+ "\"author\":{\"name\":\"ann\",\"avatar\":{\"cache\":\"http://h/a.png\"}}},"
				+ "{\"id\":\"2\",\"isApproved\":false}]");
		final List<Comment> comments = new ArrayList<Comment>();
		ICursoredProgressListener<Comment> listener = new ICursoredProgressListener<Comment>() {
			public void publishProgress(Comment c) { comments.add(c); }
			public void setCursor(String cursor) { }
			public void notifyEmpty() { }
		};
		CommentParser.parse(listener, posts);
		assertEquals(1, comments.size());
		assertEquals("ann", comments.get(0).getUser());
		assertEquals("http://h/a.png", comments.get(0).getAvatarUrl());
		assertEquals("hi", comments.get(0).getContent());

		// A zone suffix counts: 03:04:05 at -07:00 is 10:04:05 UTC.
		posts.getJSONObject(0).put("createdAt", "2011-01-02T03:04:05-07:00");
		CommentParser.parse(listener, posts);
		assertEquals(1293962645000L, comments.get(1).getPosted().getTime());
	}

	@Test
	public void aMissingRequiredKeyFailsTheParse() throws Exception {
		String[][] cases = { { EPISODE, "thread_ident" }, { EPISODE, "segments" }, { SHOW, "tagline" }, { SHOW, "categories" } };
		for (String[] c : cases) {
			try {
				if (c[0] == EPISODE) {
					EpisodeParser.parse(without(c[0], c[1]));
				} else {
					ShowParser.parse(without(c[0], c[1]));
				}
				fail("parsed without " + c[1]);
			} catch (JSONException expected) {
			}
		}
	}
}
