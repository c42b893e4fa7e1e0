/*
 * Wraps the show's web API as one shared instance: each public call builds a query string and
 * hands it to fetch, which prepends the base URL from the api.url system property and the api_key
 * resource, makes the GET and parses the body as a JSON object. The caller then walks the returned
 * array and publishes each parsed item to its listener. Any IOException or JSONException, a
 * non-200 status included, is logged and turns into a not-good result. Items already published
 * before a later failure stay published.
 */
package com.eldalia.android.greenmonster;

import android.util.Log;

import com.eldalia.android.greenmonster.model.Comment;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Show;
import com.eldalia.android.greenmonster.model.parsing.CommentParser;
import com.eldalia.android.greenmonster.model.parsing.EpisodeParser;
import com.eldalia.android.greenmonster.model.parsing.ShowParser;
import com.eldalia.android.greenmonster.util.ICursoredProgressListener;
import com.eldalia.android.greenmonster.util.IOperationResult;
import com.eldalia.android.greenmonster.util.IPaginatedProgressListener;
import com.eldalia.android.greenmonster.util.IProgressListener;
import com.eldalia.android.greenmonster.util.OperationResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The show's web API. Each call makes one GET, reports each parsed item to its listener and is good
 * only if both the request and the parse succeeded.
 */
public class API {
	private static final String LOG_TAG = API.class.getSimpleName();

	/**
	 * Used when the api.url system property is not set.
	 */
	public static final String DEFAULT_URL = "http://api.example/v1";
	public static final String PROPERTY_URL = "api.url";

	/**
	 * Created eagerly. It holds no per-call state, so one instance serves every caller.
	 */
	private static final API INSTANCE = new API();

	public static API get() {
		return INSTANCE;
	}

	public IOperationResult getShowEpisodes(IPaginatedProgressListener<Episode> listener, int offset, int limit) {
		try {
			JSONObject root = fetch("/episodes", "show_id=" + encode(getString(R.string.show_id))
					+ "&offset=" + offset + "&limit=" + limit);
			JSONArray episodes = root.getJSONArray("episodes");
			// The total is set before any item is published, so the listener already knows it when
			// the first episode arrives.
			listener.setTotal(root.getInt("total"));
			for (int i = 0; i < episodes.length(); i++) {
				listener.publishProgress(EpisodeParser.parse(episodes.getJSONObject(i)));
			}
			return OperationResult.from(true);
		} catch (IOException | JSONException e) {
			Log.e(LOG_TAG, "getShowEpisodes failed", e);
		}
		// Also reached after a parse failure part-way through the array, when some episodes have
		// already gone to the listener.
		return OperationResult.from(false);
	}

	public IOperationResult getCurrentShows(IProgressListener<Show> listener) {
		return getShows(listener, "current");
	}

	public IOperationResult getArchivedShows(IProgressListener<Show> listener) {
		return getShows(listener, "archived");
	}

	/**
	 * The grouping is put into the query without encoding; the only callers pass "current" or
	 * "archived".
	 */
	private IOperationResult getShows(IProgressListener<Show> listener, String grouping) {
		try {
			JSONArray shows = fetch("/shows", "grouping=" + grouping).getJSONArray("shows");
			for (int i = 0; i < shows.length(); i++) {
				listener.publishProgress(ShowParser.parse(shows.getJSONObject(i)));
			}
			return OperationResult.from(true);
		} catch (IOException | JSONException e) {
			Log.e(LOG_TAG, "getShows(" + grouping + ") failed", e);
		}
		return OperationResult.from(false);
	}

	/**
	 * A null cursor asks for the first page; the next page's cursor, null after the last, is
	 * handed to setCursor.
	 */
	public IOperationResult getComments(ICursoredProgressListener<Comment> listener, String threadIdent, String cursor, int limit) {
		try {
			JSONObject root = fetch("/comments", "thread=" + encode(threadIdent) + "&limit=" + limit
					+ (cursor == null ? "" : "&cursor=" + encode(cursor)));
			JSONArray posts = root.getJSONArray("comments");
			CommentParser.parse(listener, posts);
			// Without the isNull check, org.json's getString would pass a JSON null on as the text
			// "null" rather than as a Java null.
			listener.setCursor(root.isNull("cursor") ? null : root.getString("cursor"));
			// Only an empty first page marks the thread as empty; an empty later page does not.
			// setCursor has already run by this point.
			if (cursor == null && posts.length() == 0) {
				listener.notifyEmpty();
			}
			return OperationResult.from(true);
		} catch (IOException | JSONException e) {
			Log.e(LOG_TAG, "getComments failed", e);
		}
		return OperationResult.from(false);
	}

	private JSONObject fetch(String path, String query) throws IOException, JSONException {
		// The property is read on every call, so tests can point the client at another server
		// between calls.
		String base = System.getProperty(PROPERTY_URL, DEFAULT_URL);
		String url = base + path + "?api_key=" + encode(getString(R.string.api_key)) + "&" + query;
		Log.d(LOG_TAG, "GET " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int status = connection.getResponseCode();
			// A non-200 status becomes an IOException, so callers handle it through the same catch
			// as network errors.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return new JSONObject(Util.convertStreamToString(in));
			} finally {
				in.close();
			}
		} finally {
			// Runs even when the status check or the parse throws.
			connection.disconnect();
		}
	}

	private static String getString(int id) {
		return ShowApplication.getInstance().getString(id);
	}

	/**
	 * URLEncoder's UnsupportedEncodingException is an IOException, so callers catch it together
	 * with network errors.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
