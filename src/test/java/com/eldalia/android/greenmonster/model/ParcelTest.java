/*
 * Round-trips Episode, Show and Promo through an Android Parcel and checks that nested data
 * survives: images, quality targets, segments, categories, and a promo's show and episode. Input
 * comes from JSON fixtures in ParsingTest, parsed by EpisodeParser and ShowParser, except the
 * Promo, which is built by hand. Robolectric supplies a working Parcel on the JVM.
 */
package com.eldalia.android.greenmonster.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.eldalia.android.greenmonster.model.parsing.EpisodeParser;
import com.eldalia.android.greenmonster.model.parsing.ShowParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
	@SuppressWarnings("unchecked")
	static <T extends Parcelable> T roundTrip(T entity, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		entity.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	@Test
	public void episodeKeepsImagesTargetsAndSegments() throws Exception {
		Episode e = roundTrip(EpisodeParser.parse(new JSONObject(ParsingTest.EPISODE)), Episode.CREATOR);
		assertEquals("Seven", e.getName());
		assertEquals(1278565200000L, e.getPublished().getTime());
		assertEquals("http://h/m.png", e.getImageUrls().get(Episode.Image.MINI));
		// Both targets survive, each with its bitrate, here 1800 for HD720P30.
		assertEquals(2, e.getTargets().size());
		assertEquals(1800, e.getTargets().get(Episode.Qualities.HD720P30).getBitrate());
		assertEquals("Main", e.getSegments().get(1).getName());
		assertEquals("t7", e.getThreadIdent());
	}

	@Test
	public void showKeepsCategories() throws Exception {
		Show s = roundTrip(ShowParser.parse(new JSONObject(ParsingTest.SHOW)), Show.CREATOR);
		assertEquals("T", s.getTagline());
		assertEquals("http://h/mini.png", s.getImageUrls().get(Show.Image.MINI_LOGO));
		assertEquals("How-To", s.getCategories().get(0).getName());
	}

	@Test
	public void aShowWithoutAMiniLogoParsesAndRoundTrips() throws Exception {
		JSONObject node = new JSONObject(ParsingTest.SHOW);
		// Removing the "mini" key checks that a missing map entry stays null after parsing and
		// parceling, while the other images remain.
		node.getJSONObject("images").remove("mini");
		Show s = roundTrip(ShowParser.parse(node), Show.CREATOR);
		assertEquals("http://h/logo.png", s.getImageUrls().get(Show.Image.LOGO));
		assertEquals(null, s.getImageUrls().get(Show.Image.MINI_LOGO));
		assertEquals("How-To", s.getCategories().get(0).getName());
	}

	@Test
	public void promoKeepsItsShowAndEpisode() throws Exception {
		Promo p = new Promo();
		p.setId(4);
		p.setName("P");
		p.setImageUrls(new HashMap<Promo.Image, String>());
		p.getImageUrls().put(Promo.Image.LARGE, "http://h/p.png");
		p.setShow(ShowParser.parse(new JSONObject(ParsingTest.SHOW)));
		p.setEpisode(EpisodeParser.parse(new JSONObject(ParsingTest.EPISODE)));
		Promo copy = roundTrip(p, Promo.CREATOR);
		assertEquals("http://h/p.png", copy.getImageUrls().get(Promo.Image.LARGE));
		// The nested show and episode are rebuilt inside the promo, down to the timecode of the
		// episode's second segment.
		assertEquals(3, copy.getShow().getId());
		assertEquals(90, copy.getEpisode().getSegments().get(1).getTimecode());
	}
}
