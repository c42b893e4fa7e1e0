/*
 * Turns one JSON episode object into an Episode. It reads the scalar fields first, then the
 * published time, an image map, a map of video targets by quality and the ordered segment list.
 * VideoTargetParser and SegmentParser build the video targets and segments. Every field read with
 * a get method is required, so a missing key or wrong type throws JSONException and no Episode is
 * returned.
 */
package com.eldalia.android.greenmonster.model.parsing;

import com.apache.util.ISO8601DateParser;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.model.Segment;
import com.eldalia.android.greenmonster.model.VideoTarget;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeParser extends DefaultParser {

    public static final String NODE_THREAD_IDENT = "thread_ident";
    public static final String NODE_NUMBER = "number";
    public static final String NODE_PUBLISHED = "published";
    public static final String NODE_DURATION = "duration";
    public static final String NODE_IMAGE_LARGE = "large";
    public static final String NODE_IMAGE_MEDIUM = "medium";
    public static final String NODE_IMAGE_SMALL = "small";
    public static final String NODE_IMAGE_MINI = "mini";
    public static final String NODE_QUALITY_HD720P30 = "hd720p30";
    public static final String NODE_QUALITY_HD = "hd";
    /**
     * This is the same text as NODE_IMAGE_LARGE, which causes no clash because one is looked up in
     * the media object and the other in the images object.
     */
    public static final String NODE_QUALITY_LARGE = "large";
    public static final String NODE_QUALITY_SMALL = "small";
    public static final String NODE_SEGMENTS = "segments";
    public static final String NODE_SHOW_ID = "show_id";

    public static Episode parse(JSONObject node) throws JSONException {
        Episode result = new Episode();
        result.setId(node.getInt(NODE_ID));
        result.setName(node.getString(NODE_NAME));
        result.setNumber(node.getString(NODE_NUMBER));
        result.setSummary(node.getString(NODE_SUMMARY));
        result.setDuration(node.getInt(NODE_DURATION));
        result.setThreadIdent(node.getString(NODE_THREAD_IDENT));
        try {
            // ISO8601DateParser reports failure as ParseException, so it is rewrapped with its
            // cause and parse throws only JSONException.
            result.setPublished(ISO8601DateParser.parse(node.getString(NODE_PUBLISHED)));
        }
        catch(ParseException e) {
            JSONException je = new JSONException("failed to parse ISO8601 date: ");
            je.initCause(e);
            throw je;
        }

        Map<Episode.Image, String> imageUrls = new HashMap<Episode.Image, String>();
        JSONObject imagesNode = node.getJSONObject(NODE_IMAGES);
        Iterator<?> imagesIterator = imagesNode.keys();
        // Only the four known size keys are kept and any others are ignored, so the map may hold
        // fewer than four entries, or none when the images object is empty.
        while(imagesIterator.hasNext()) {
            String key = (String)imagesIterator.next();
            if(NODE_IMAGE_MINI.equals(key)) {
                imageUrls.put(Episode.Image.MINI, imagesNode.getString(key));
            }
            else if(NODE_IMAGE_SMALL.equals(key)) {
                imageUrls.put(Episode.Image.SMALL, imagesNode.getString(key));
            }
            else if(NODE_IMAGE_MEDIUM.equals(key)) {
                imageUrls.put(Episode.Image.MEDIUM, imagesNode.getString(key));
            }
            else if(NODE_IMAGE_LARGE.equals(key)) {
                imageUrls.put(Episode.Image.LARGE, imagesNode.getString(key));
            }
        }
        result.setImageUrls(imageUrls);

        Map<Episode.Qualities, VideoTarget> targets = new HashMap<Episode.Qualities, VideoTarget>();
        JSONObject mediaNode = node.getJSONObject(NODE_MEDIA);
        Iterator<?> mediaIterator = mediaNode.keys();
        while(mediaIterator.hasNext()) {
            String key = (String)mediaIterator.next();
            // Each entry is fetched as an object before its key is checked, so every media entry,
            // even one with an unknown quality key, must be a JSON object or the whole parse
            // fails.
            JSONObject current = mediaNode.getJSONObject(key);
            if(NODE_QUALITY_HD720P30.equals(key)) {
                targets.put(Episode.Qualities.HD720P30, VideoTargetParser.parse(current));
            }
            else if(NODE_QUALITY_HD.equals(key)) {
                targets.put(Episode.Qualities.HD, VideoTargetParser.parse(current));
            }
            else if(NODE_QUALITY_LARGE.equals(key)) {
                targets.put(Episode.Qualities.LARGE, VideoTargetParser.parse(current));
            }
            else if(NODE_QUALITY_SMALL.equals(key)) {
                targets.put(Episode.Qualities.SMALL, VideoTargetParser.parse(current));
            }
        }
        result.setTargets(targets);

        JSONArray segmentNodes = node.getJSONArray(NODE_SEGMENTS);
        // Segments keep the array's order; an empty array gives an empty list.
        List<Segment> segments = new ArrayList<Segment>(segmentNodes.length());
        for(int i = 0; i < segmentNodes.length(); i++) {
            segments.add(SegmentParser.parse(segmentNodes.getJSONObject(i)));
        }
        result.setSegments(segments);
        return result;
    }

    /**
     * Reads only the show id from an episode object, boxed to Integer; a missing or non-numeric
     * show_id throws JSONException.
     */
    public static Integer getShowId(JSONObject node) throws JSONException {
        return node.getInt(NODE_SHOW_ID);
    }
}
