/*
 * Reads one segment's name, integer timecode and summary from JSON; each key is required, so a
 * missing one throws JSONException. EpisodeParser calls this for each segment entry.
 */
package com.eldalia.android.greenmonster.model.parsing;

import com.eldalia.android.greenmonster.model.Segment;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentParser extends DefaultParser {

    public static final String NODE_TIMECODE = "timecode";

    public static Segment parse(JSONObject node) throws JSONException {
        Segment result = new Segment();
        result.setName(node.getString(NODE_NAME));
        result.setTimecode(node.getInt(NODE_TIMECODE));
        result.setSummary(node.getString(NODE_SUMMARY));
        return result;
    }
}
