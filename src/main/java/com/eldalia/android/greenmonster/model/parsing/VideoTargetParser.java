/*
 * Reads a bitrate integer and a URL string from one JSON media entry into a VideoTarget; both keys
 * are required, and a missing one throws JSONException.
 */
package com.eldalia.android.greenmonster.model.parsing;

import com.eldalia.android.greenmonster.model.VideoTarget;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTargetParser extends DefaultParser {

    public static final String NODE_BITRATE = "bitrate";
    public static final String NODE_URL = "url";

    public static VideoTarget parse(JSONObject node) throws JSONException {
        VideoTarget result = new VideoTarget();
        result.setBitrate(node.getInt(NODE_BITRATE));
        result.setUrl(node.getString(NODE_URL));
        return result;
    }

}
