/*
 * Holds the JSON key names shared by the parsers in this package; each subclass adds its own keys
 * and offers a static parse method rather than instance methods.
 */
package com.eldalia.android.greenmonster.model.parsing;

public abstract class DefaultParser implements IParser {
    public static final String NODE_ID = "id";
    public static final String NODE_SLUG = "slug";
    public static final String NODE_NAME = "name";
    public static final String NODE_SUMMARY = "summary";
    public static final String NODE_DESCRIPTION = "description";
    public static final String NODE_MEDIA = "media";
    public static final String NODE_IMAGES = "images";
    public static final String NODE_IMAGE_LOGO = "logo";
    public static final String NODE_IMAGE_LOGO_100 = "logo_100";
}
