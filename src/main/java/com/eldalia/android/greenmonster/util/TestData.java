/*
 * Builds three sample model objects once, when the class is first loaded, by parsing embedded JSON
 * literals through the model parsers into public static fields. Each literal takes the same path:
 * a JSONTokener reads one value, a value that is not an object is turned into a JSONException, and
 * the parsed result is stored. The fixtures are parsed independently, so a failure leaves only
 * that field null. Failures are logged rather than thrown, so code reading these fields must
 * handle null.
 */
package com.eldalia.android.greenmonster.util;

import android.util.Log;

import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Promo;
import com.eldalia.android.greenmonster.model.Show;
import com.eldalia.android.greenmonster.model.parsing.EpisodeParser;
import com.eldalia.android.greenmonster.model.parsing.PromoParser;
import com.eldalia.android.greenmonster.model.parsing.ShowParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static state, all set in the static initializer below, which the JVM runs once on
 * first use of the class, so reading any one field triggers all three parses.
 */
public class TestData {
	
	/**
	 * Public, static and not final, so any caller can overwrite this shared instance; null when
	 * the promo literal failed to tokenize or parse.
	 */
	public static Promo TEST_PROMO;
	/**
	 * Null when the show literal failed; it is set independently of TEST_PROMO, so one can be null
	 * while the other is not.
	 */
	public static Show TEST_SHOW;
	/**
	 * Null when the episode literal failed; it is parsed last, after the promo and show fixtures.
	 */
	public static Episode TEST_EPISODE;

	
	static {
		// The promo literal is one top-level object that embeds a full show object and an episode
		// object with its own images, media and segments, so PromoParser is exercised on nested
		// data.
		String json = "{\"id\":\"879\",\"name\":\"Augmented Reality Roundup: Junaio GLUE\",\"description\":\"News on PayPal vs. OpenCamp, & Sony's latest PS3 news! Spoiler: it's white, slim and sexy!\",\"images\":{\"large\":\"http://videos.media.example/media/images/promos/879-geekbeat_06.jpg\"},\"show\":{\"id\":\"66\",\"slug\":\"geekbeattv\",\"name\":\"GeekBeat.TV\",\"tagline\":\"Hotness in gadgets, tech, and on the web\",\"summary\":\"GeekBeat.TV presents the day's hottest stories, tips, trends, and news all in one place. It's the next can't-miss show for anyone looking to keep their finger on the pulse of the wired world.\",\"images\":{\"large\":\"http://videos.media.example/media/images/shows/geekbeattv/geekbeattv_yahoo_large.png\",\"small\":\"http://videos.media.example/media/images/shows/geekbeattv/geekbeattv_yahoo_small.png\",\"logo\":\"http://videos.media.example/media/images/shows/geekbeattv/geekbeattv.jpg\",\"logo_100\":\"http://videos.media.example/media/images/shows/geekbeattv/geekbeattv_100x100.jpg\",\"leaf\":\"http://videos.media.example/media/images/shows/geekbeattv/geekbeattv_leaf.png\"},\"categories\":[]},\"episode\":{\"id\":\"6329\",\"show_id\":\"66\",\"number\":\"6\",\"slug\":\"geekbeattv/2010-07-06\",\"name\":\"Augmented Reality Roundup, New PS3 Announcements, PayPal Harasses OpenCamp, Stop Motion iPhone 4 Teardown\",\"summary\":\"There's a lot going on in augmented reality, and we've got the news. New announcements from Sony about the PS3 system. Why is PayPal harassing Open Camp?. And a stop motion teardown of an iPhone 4.\",\"duration\":\"342\",\"published\":\"1969-12-31T16:00:00-08:00\",\"images\":{\"mini\":\"http://videos.media.example/media/images/shows/geekbeattv/0006/geekbeattv--0006--2010-07-06--mini.thumb.jpg\",\"small\":\"http://videos.media.example/media/images/shows/geekbeattv/0006/geekbeattv--0006--2010-07-06--small.thumb.jpg\",\"medium\":\"http://videos.media.example/media/images/shows/geekbeattv/0006/geekbeattv--0006--2010-07-06--medium.thumb.jpg\",\"large\":\"http://videos.media.example/media/images/shows/geekbeattv/0006/geekbeattv--0006--2010-07-06--large.thumb.jpg\"},\"media\":{\"hd720p30\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/geekbeattv/0006/geekbeattv--0006--2010-07-06--hd720p30.h264.mp4\",\"bitrate\":1869},\"hd\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/geekbeattv/0006/geekbeattv--0006--2010-07-06--hd.h264.mp4\",\"bitrate\":1535},\"large\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/geekbeattv/0006/geekbeattv--0006--2010-07-06--large.h264.mp4\",\"bitrate\":1199},\"small\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/geekbeattv/0006/geekbeattv--0006--2010-07-06--small.h264.mp4\",\"bitrate\":318}},\"segments\":[{\"name\":\"Augmented Reality Roundup\",\"timecode\":\"23\",\"summary\":\"Junaio brings more augmented reality to your iPhone, while BMW plans to build AR into their cars' GPS units, and Qualcomm sponsors a $200,000 augmented reality developer contest.\"},{\"name\":\"New PS3 Announcements\",\"timecode\":\"66\",\"summary\":\"A white PS3 Slim has been announced with a 160GB hard drive and Sony has a release date for their PS3 Surround Sound System.\"},{\"name\":\"PayPal Harasses OpenCamp\",\"timecode\":\"113\",\"summary\":\"Is PayPal getting too big to care about their customers? Given the grilling, harassment and account lockdown that OpenCamp has experienced, the answer is looking like yes.\"},{\"name\":\"Stop Motion iPhone 4 Teardown\",\"timecode\":\"244\",\"summary\":\"Sit back and enjoy this stop motion look at the guts of an iPhone 4. Everything you wanted to know but didn't dare do to your own!\"}],\"show\":{\"id\":\"66\",\"slug\":\"geekbeattv\",\"name\":\"GeekBeat.TV\"}}}";
		// Each literal gets a fresh tokenizer, and nextValue reads only the first complete value
		// from the string.
		JSONTokener promoTokenizer = new JSONTokener(json);
		// Starts as null so that the assignment after the try stores null whenever parsing is
		// abandoned.
		Promo promo = null;
		try {
			Object value = promoTokenizer.nextValue();
			// A literal whose top-level value is an array, string or number is rejected here
			// instead of being passed to the parser.
			if (value instanceof JSONObject) {
				JSONObject promoJSON = (JSONObject) value;
				// A JSONException thrown inside PromoParser lands in the same catch as tokenizer
				// and type errors.
				promo = PromoParser.parse(promoJSON);
			} 
			else {
				// Routing the wrong-type case through a JSONException lets one catch block log
				// every failure kind the same way.
				throw new JSONException("invalid JSON object");
			}
		} catch (JSONException e) {
			// The exception is logged with its stack trace and then swallowed, so initialization
			// goes on to the show fixture; an unchecked exception from a parser is not caught here
			// and would fail initialization of the whole class.
			Log.e("TEST_PROMO", "%%%%% BAD TEST PROMO", e);
		}
		// Assigned outside the try so the field is written on both the success and the failure
		// path.
		TEST_PROMO = promo;
		
		// Reuses the json variable, since TEST_PROMO already holds the parsed promo; this literal
		// is a standalone show object with one category.
		json = "{\"id\":\"61\",\"slug\":\"foodmob\",\"name\":\"Food Mob\",\"tagline\":\"Social Cooking Community\",\"summary\":\"Chef Alex Morgan brings you a new kind of culinary show for a new kind of chef (aka: those looking to learn their way around the kitchen). The show invigorates a robust online community where viewers are sharing, suggesting, and learning from each other's cooking.\",\"images\":{\"nav\":\"http://videos.media.example/media/images/shows/foodmob/foodmob_iphone_nav.png\",\"logo\":\"http://videos.media.example/media/images/shows/foodmob/foodmob.jpg\",\"logo_100\":\"http://videos.media.example/media/images/shows/foodmob/foodmob_100x100.jpg\",\"leaf\":\"http://videos.media.example/media/images/shows/foodmob/foodmob_leaf.png\"},\"categories\":[{\"id\":\"19\",\"slug\":\"how-to\",\"name\":\"How-To\"}]}";
		// A tokenizer is bound to the string it was built from, so each literal needs its own.
		JSONTokener showTokenizer = new JSONTokener(json);
		Show show = null;
		try {
			// Same steps as for the promo: read one value, require an object, then hand it to
			// ShowParser.
			Object value = showTokenizer.nextValue();
			if (value instanceof JSONObject) {
				JSONObject showJSON = (JSONObject) value;
				show = ShowParser.parse(showJSON);
			} 
			else {
				// A wrong-type top-level value for the show is reported through the catch below,
				// leaving show null.
				throw new JSONException("invalid JSON object");
			}
		} catch (JSONException e) {
			// Only the show fixture is lost on failure; the episode parse below still runs.
			Log.e("TEST_SHOW", "%%%%% BAD TEST SHOW", e);
		}
		TEST_SHOW = show;
		
		// Episode literal whose show_id and embedded show stub carry the same id as the show
		// literal above, so the two fixtures refer to the same show by id.
		json = "{\"id\":\"3251\",\"show_id\":\"61\",\"number\":\"12\",\"slug\":\"foodmob/veggiestuffedpotatoes\",\"name\":\"Veggie Stuffed Potatoes\",\"summary\":\"Finally on Foodmob we decided it was time to take the plunge and go with a Vegetarian dish to keep all our veggie fans happy but meat fans shouldn't worry because we have added a little optional bacon to keep you all happy! You have to taste one of these stuffed potatoes to realize just how good they actually are and they work perfectly as either an appetizer or starter! ::: :::Finally on Foodmob we decided it was time to take the plunge and go with a Vegetarian dish to keep all our veggie fans happy but meat fans shouldn't worry because we have added a little optional bacon to keep you all happy! You have to taste one of these stuffed potatoes to realize just how good they actually are and they work perfectly as either an appetizer or starter! \",\"duration\":\"1437\",\"published\":\"2010-07-07T22:00:00-07:00\",\"images\":{\"mini\":\"http://videos.media.example/media/images/shows/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--mini.thumb.jpg\",\"small\":\"http://videos.media.example/media/images/shows/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--small.thumb.jpg\",\"medium\":\"http://videos.media.example/media/images/shows/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--medium.thumb.jpg\",\"large\":\"http://videos.media.example/media/images/shows/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--large.thumb.jpg\"},\"media\":{\"hd720p30\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--hd720p30.h264.mp4\",\"bitrate\":1826},\"hd\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--hd.h264.mp4\",\"bitrate\":1494},\"large\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--large.h264.mp4\",\"bitrate\":1212},\"small\":{\"url\":\"http://www.podtrac.com/pts/redirect.mp4/videos.media.example/media/web/foodmob/0012/foodmob--0012--veggiestuffedpotatoes--small.h264.mp4\",\"bitrate\":319}},\"segments\":[{\"name\":\"Last Week's Recipes\",\"timecode\":\"0\",\"summary\":\"We are getting more and more pics, tweets, emails and comments everyday. Before we delved into this week's recipe, we went through some of our favorites from the last week. Check out this segment to see if your pic was featured!  Here's some of our favorite tweets and photos, more next week! Thanks again to everyone who interacted with us and participated. We wanna see even more next week.\"},{\"name\":\"New potatoes stuffed with blue cheese, walnuts, spinach and pears.\",\"timecode\":\"181\",\"summary\":\"Alex shows you how to make this amazing dish in Jordan's kitchen!\"},{\"name\":\"Alex cooks for the crowd\",\"timecode\":\"1042\",\"summary\":\"This week we are over in San Fransisco cooking for the lucky first 4 fans who have joined the line for the Showcast 5 year party. Alex cooks them a BBQ treat and meets some of the passionate Showcast fans.\"}],\"show\":{\"id\":\"61\",\"slug\":\"foodmob\",\"name\":\"Food Mob\"}}";
		JSONTokener episodeTokenizer = new JSONTokener(json);
		Episode episode = null;
		try {
			// Reads only the first value; trailing text after the closing brace would be ignored
			// rather than rejected.
			Object value = episodeTokenizer.nextValue();
			if (value instanceof JSONObject) {
				JSONObject episodeJSON = (JSONObject) value;
				// EpisodeParser receives the object with its media variants and segment list still
				// nested inside.
				episode = EpisodeParser.parse(episodeJSON);
			} 
			else {
				throw new JSONException("invalid JSON object");
			}
		} catch (JSONException e) {
			// Last failure point; after logging, initialization finishes with TEST_EPISODE null.
			Log.e("TEST_EPISODE", "%%%%% BAD TEST EPISODE", e);
		}
		// Once this runs, all three fields hold either their parsed value or null, and class
		// initialization completes.
		TEST_EPISODE = episode;
	}
}
