/*
 * Walks a JSON array of comment objects and hands each approved one, as a Comment, to the listener
 * through publishProgress as soon as it is built. Unapproved entries are skipped without reading
 * their other fields. A missing field or an unreadable date throws JSONException and stops the
 * walk, and any comments already published stay with the listener.
 */
package com.eldalia.android.greenmonster.model.parsing;

import com.apache.util.ISO8601DateParser;
import com.eldalia.android.greenmonster.model.Comment;
import com.eldalia.android.greenmonster.util.ICursoredProgressListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser extends DefaultParser {

    public static final String NODE_CREATED_AT = "createdAt";
    public static final String NODE_MESSAGE = "message";
    public static final String NODE_AVATAR = "avatar";
    public static final String NODE_CACHE = "cache";
    public static final String NODE_PARENT = "parent";
    public static final String NODE_IS_APPROVED = "isApproved";
    public static final String NODE_AUTHOR = "author";

    /**
     * SimpleDateFormat is not thread-safe, so concurrent calls sharing this instance can garble
     * dates. The pattern has no zone part, so it reads times without a zone in the default time
     * zone; a time with a zone suffix goes to ISO8601DateParser, which honours it.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static void parse(ICursoredProgressListener<Comment> listener, JSONArray posts) throws JSONException {
        int numPosts = posts.length();

        for(int i = 0; i < numPosts; i++) {
            JSONObject node = posts.getJSONObject(i);
            boolean isApproved = node.getBoolean(NODE_IS_APPROVED);
            if(isApproved) {
                Comment result = new Comment();
                JSONObject authorObj = node.getJSONObject(NODE_AUTHOR);
                result.setUser(authorObj.getString(NODE_NAME));
                result.setAvatarUrl(authorObj.getJSONObject(NODE_AVATAR).getString(NODE_CACHE));

                try {
                    String createdAtStr = node.getString(NODE_CREATED_AT);
                    // Length picks the parser: the zone-less pattern formats to exactly 19
                    // characters (4+1+2+1+2+1+2+1+2+1+2). A longer value, such as one with a zone
                    // suffix, goes to ISO8601DateParser, and one of 19 characters or fewer goes to
                    // DATE_FORMAT.
                    Date createdAt = createdAtStr.length() > 19 ? ISO8601DateParser.parse(createdAtStr) : DATE_FORMAT.parse(createdAtStr);
                    result.setPosted(createdAt);
                }
                catch(ParseException e) {
                    // Wrapped so callers only handle JSONException; initCause keeps the original
                    // ParseException, and the message carries the raw value.
                    JSONException je = new JSONException("failed to parse ISO8601 date: " + node.getString(NODE_CREATED_AT));
                    je.initCause(e);
                    throw je;
                }
                result.setContent(node.getString(NODE_MESSAGE));
                result.setId(node.getString(NODE_ID));
                listener.publishProgress(result);
            }
        }
    }

}
