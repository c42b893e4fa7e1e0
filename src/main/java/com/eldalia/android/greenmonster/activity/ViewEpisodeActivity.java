/*
 * Shows one episode passed in through the launching intent: a heading with its number and publish
 * date plus a share action, tabs fed the same episode, and three quality buttons that start the
 * player. Each quality button is enabled only when the episode has a matching video target. A
 * click takes that target's URL, appends a fingerprint query parameter, saves the chosen quality
 * to shared preferences and starts PlayerActivity for a result. The episode is read once from the
 * intent and cached, and the other methods reach it through getEpisode. When the player returns
 * canceled with an error intent, a managed error dialog is shown; analytics sessions open in
 * onStart and close in onStop.
 */
package com.eldalia.android.greenmonster.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Episode.Qualities;
import com.eldalia.android.greenmonster.model.VideoTarget;
import com.eldalia.android.greenmonster.view.EpisodeTabs;
import com.eldalia.android.greenmonster.view.Heading;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class ViewEpisodeActivity extends Activity {
	/**
	 * Name of the shared preferences file, with the key below, under which recordQualityPreference
	 * stores the last chosen quality.
	 */
	public static final String PREFERENCES_PLAYBACK = "playback";
	public static final String PREFERENCE_PLAYBACK_QUALITY = "quality";
	public static final String PARAM_EPISODE = "episode";
	private static final String LOG_TAG = ViewEpisodeActivity.class.getSimpleName();
	/**
	 * Request code that all three quality buttons pass to startActivityForResult; onActivityResult
	 * ignores results carrying any other code.
	 */
	static final int REQUEST_PLAYER = 1337;

	/**
	 * Dialog id handled by onCreateDialog; showDialog with it builds the dialog once and reuses it
	 * afterwards.
	 */
	static final int DIALOG_PLAYER_ERROR = 0;

	private EpisodeTabs _tabs;
	/**
	 * Cache filled on the first call to getEpisode; the share listener reads it directly, which
	 * works because onCreate has already filled it before any click.
	 */
	private Episode _episode;

	
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.episode_details);

        ViewGroup group = (ViewGroup)findViewById(R.id.root);
        // Only logs focus changes on the root layout; it changes no state.
        group.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("Root", "onFocusChange view=" + v + " hasFocus=" + hasFocus);
            }
        });

        Heading heading = (Heading)findViewById(R.id.heading);
        // The title fills the string resource's format with the episode number and its published
        // date formatted by Util.SHORT_DATE_ONLY.
        heading.setTitle(String.format(getResources().getString(R.string.episode_details_title_format),
        		getEpisode().getNumber(), Util.SHORT_DATE_ONLY.format(getEpisode().getPublished())));
        heading.setActionButton(new Button.OnClickListener() {
			public void onClick(View v) {
				// The share link fills a resource format with the numeric episode id, and the link
				// is then placed into the share text.
				String url = String.format(getString(R.string.rev3_episode_url), _episode.getId());
				String text = String.format(getString(R.string.share_text), url);
				
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, text);
				
				// Wrapping the intent in a chooser lets the user pick any app that accepts
				// plain-text ACTION_SEND.
				startActivity(Intent.createChooser(i, getString(R.string.share_title)));  
			}
		});
        
        _tabs = (EpisodeTabs)findViewById(R.id.episode_tabs);
        _tabs.setEpisode(getEpisode());
        
        // One typeface, loaded from the asset path named in a string resource, is shared by the
        // watch-now label and all three buttons.
        Typeface gotham_medium = Typeface.createFromAsset(getAssets(), 
                getResources().getString(R.string.gotham_medium));

        TextView watchNow = (TextView)findViewById(R.id.watch_now_text);
        watchNow.setTypeface(gotham_medium);

        Button small = (Button)findViewById(R.id.small);
        small.setTypeface(gotham_medium);
        small.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ViewEpisodeActivity.this, PlayerActivity.class);
				Qualities targetQuality = Qualities.SMALL;
				// Assumes a SMALL target exists; the button is disabled below when it does not, so
				// a click cannot reach this with the key absent.
				String mediaURL = getEpisode().getTargets().get(targetQuality).getUrl();
				List <NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("fingerprint", ShowApplication.getInstance().getFingerprint()));
				// Encodes the single pair as fingerprint=value in UTF-8; for example, a target URL
				// ending in v.mp4 becomes v.mp4?fingerprint=abc.
				String q = URLEncodedUtils.format(params, "utf8");
				mediaURL += "?" + q;
				Log.d(LOG_TAG, "mediaURL: " + mediaURL);
				i.putExtra(PlayerActivity.PARAM_MEDIA_URL, mediaURL);
				i.putExtra(PlayerActivity.PARAM_TITLE, getVideoTitle());
				// Saved before the player starts, so the choice is stored even if playback then
				// fails.
				recordQualityPreference(targetQuality);
				
				Log.i(LOG_TAG, "starting player activity.");
				// The result comes back through onActivityResult under REQUEST_PLAYER.
				startActivityForResult(i, REQUEST_PLAYER);
			}
		});
        small.setBackgroundResource(R.drawable.lozenge_left);
        
        ColorStateList colors = null;
        // Each button's text colors come from the same resource; if parsing throws, the error is
        // logged and colors is still null when passed to setTextColor.
        XmlResourceParser parser = getResources().getXml(R.color.button_fg);
        try {
			colors = ColorStateList.createFromXml(getResources(), parser);
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "XmlPullParserException loading button_fg ColorStateList", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException loading button_fg ColorStateList", e);
		}
        // The parser is closed whether or not parsing succeeded, since both exceptions are caught
        // above.
        parser.close();
        small.setTextColor(colors);
        small.setEnabled(getEpisode().getTargets().containsKey(Episode.Qualities.SMALL));
        
        Button large = (Button)findViewById(R.id.large);
        large.setTypeface(gotham_medium);
        large.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ViewEpisodeActivity.this, PlayerActivity.class);
				
				Qualities targetQuality = Qualities.LARGE;
				// Same precondition as the small button: the large button is disabled when no
				// LARGE target exists.
				String mediaURL = getEpisode().getTargets().get(targetQuality).getUrl();
				
				List <NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("fingerprint", ShowApplication.getInstance().getFingerprint()));
				String q = URLEncodedUtils.format(params, "utf8");
				mediaURL += "?" + q;
				Log.d(LOG_TAG, "mediaURL: " + mediaURL);

				i.putExtra(PlayerActivity.PARAM_MEDIA_URL, mediaURL);
				i.putExtra(PlayerActivity.PARAM_TITLE, getVideoTitle());
				recordQualityPreference(targetQuality);
				
				Log.i(LOG_TAG, "starting player activity.");
				startActivityForResult(i, REQUEST_PLAYER);
			}
		});
        large.setBackgroundResource(R.drawable.lozenge_middle);

        // Reset so that a failed second parse does not leave the first list in place.
        colors = null;
        parser = getResources().getXml(R.color.button_fg);
        try {
			colors = ColorStateList.createFromXml(getResources(), parser);
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "XmlPullParserException loading button_fg ColorStateList", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException loading button_fg ColorStateList", e);
		}
        parser.close();
        large.setTextColor(colors);
        large.setEnabled(getEpisode().getTargets().containsKey(Episode.Qualities.LARGE));
        
        // HD is offered if either HD variant exists; final so the click listener below can capture
        // it.
        final boolean hdEnabled = (getEpisode().getTargets().containsKey(Episode.Qualities.HD)
        		|| getEpisode().getTargets().containsKey(Episode.Qualities.HD720P30));
        Button hd = (Button)findViewById(R.id.hd);
        hd.setTypeface(gotham_medium);
        hd.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ViewEpisodeActivity.this, PlayerActivity.class);
				Qualities targetQuality;
				// When both exist, HD720P30 wins: targets {HD, HD720P30} play the HD720P30 URL and
				// record "HD720P30" as the preference.
				if (getEpisode().getTargets().containsKey(Qualities.HD720P30)) {
					targetQuality = Qualities.HD720P30;
				} else {
					targetQuality = Qualities.HD;
				}
				String mediaURL = getEpisode().getTargets().get(targetQuality).getUrl();

				List <NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("fingerprint", ShowApplication.getInstance().getFingerprint()));
				String q = URLEncodedUtils.format(params, "utf8");
				mediaURL += "?" + q;
				Log.d(LOG_TAG, "mediaURL: " + mediaURL);
				i.putExtra(PlayerActivity.PARAM_MEDIA_URL, mediaURL);
				i.putExtra(PlayerActivity.PARAM_TITLE, getVideoTitle());
				recordQualityPreference(targetQuality);
				
				Log.i(LOG_TAG, "starting player activity.");
				startActivityForResult(i, REQUEST_PLAYER);
			}
		});
        hd.setBackgroundResource(R.drawable.lozenge_right);
        // The HD button reuses the list parsed for the large button instead of parsing a third
        // one.
        hd.setTextColor(colors);
        hd.setEnabled(hdEnabled);
	}

	/**
	 * Stores the enum constant's name, such as "LARGE", in private preferences; commit writes
	 * synchronously before returning.
	 */
	private void recordQualityPreference(Qualities quality) {
	    SharedPreferences preferences = getSharedPreferences(PREFERENCES_PLAYBACK, MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString(PREFERENCE_PLAYBACK_QUALITY, quality.toString());
	    editor.commit();
	}
	
	// FlurryAgent callbacks
	@Override
    protected void onStart() {
    	super.onStart();
    	
    	// Starts an analytics session keyed by a string resource; onStop ends it, so the two calls
    	// stay paired around the visible lifetime.
    	FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }

	// FlurryAgent callbacks
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Clears the episode given to the tabs in onCreate.
    	_tabs.setEpisode(null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "onActivityResult! resultCode=" + resultCode + " intent=" + data);

        // Results from other request codes are ignored; success only logs, so nothing on this
        // screen changes after normal playback.
        if (requestCode == REQUEST_PLAYER) {
	        if (resultCode == RESULT_OK) {
	            Log.d(LOG_TAG, "player activity completed successfully");
	        } else if (resultCode == RESULT_CANCELED && data != null) {
	            // The player's errors come with an intent; a cancel without one, such as a plain
	            // back press, is no error and falls through to the log below.
	            String errorMessage = data.getExtras().getString(PlayerActivity.ERROR_MESSAGE);
	            Log.e(LOG_TAG, "player canceled due to error: " + errorMessage);
	            // The message is only logged; the dialog always shows the default playback error
	            // text set in onCreateDialog.
	            showDialog(DIALOG_PLAYER_ERROR);
	        } else {
	        	Log.w(LOG_TAG, "unknown result for player: " + resultCode);
	        }
        }
    }
    
	/**
	 * The player title is the episode name.
	 */
	private String getVideoTitle() {
		return getEpisode().getName();
	}
    
    /**
     * Gets an Episode from the parcelable extra
     */
    private Episode getEpisode() {
    	// Reads the parcelable extra only on the first call and returns the cached instance
    	// afterwards, so the launching intent must carry an Episode under PARAM_EPISODE.
    	if (null == _episode) {
    		_episode = (Episode)getIntent().getExtras().getParcelable(PARAM_EPISODE);
    	}
    	return _episode;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Returns null for any id other than DIALOG_PLAYER_ERROR.
    	Dialog result = null;
    	switch (id) {
	    	case DIALOG_PLAYER_ERROR:
	    		// Dismiss is the quit action
	    		View.OnClickListener quitListener = new View.OnClickListener() {
	    			public void onClick(View v) {
	    				// Dismissing keeps the dialog cached by the activity for the next
	    				// showDialog call.
	    				dismissDialog(DIALOG_PLAYER_ERROR);
	    			}
	    		};
	    		ErrorDialog ed = ErrorDialog.create(this, quitListener, null);
	    		// Player error = default
	    		ed.setMessage(getString(R.string.playback_error_default));
	    		// Override the quit text
	    		ed.setQuitText(getString(R.string.alright));
	    		result = ed;	    		
	    		break;
	    	default:
	    		break;
    	}
    	return result;
    }
}
