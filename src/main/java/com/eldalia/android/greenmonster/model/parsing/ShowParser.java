/*
 * Turns one JSON show object into a Show, filling the text fields, an image map and a category
 * list built with CategoryParser. The result always has a non-null image map and category list,
 * and Show.writeToParcel dereferences both when the show is parcelled.
 */
package com.eldalia.android.greenmonster.model.parsing;

import com.eldalia.android.greenmonster.model.Category;
import com.eldalia.android.greenmonster.model.Show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowParser extends DefaultParser {

    public static final String NODE_TAGLINE = "tagline";
    public static final String NODE_IMAGE_MINI_LOGO = "mini";
    public static final String NODE_CATEGORIES = "categories";

    public static Show parse(JSONObject node) throws JSONException {
        Show result = new Show();
        result.setId(node.getInt(NODE_ID));
        result.setName(node.getString(NODE_NAME));
        result.setSlug(node.getString(NODE_SLUG));
        result.setTagline(node.getString(NODE_TAGLINE));
        // The description comes from the summary key, not the description key.
        result.setDescription(node.getString(NODE_SUMMARY));

        Map<Show.Image, String> imageUrls = new HashMap<Show.Image, String>();
        JSONObject images = node.getJSONObject(NODE_IMAGES);
        // LOGO is taken from the "logo_100" key and is required, so a missing one throws; the mini
        // logo is kept only when the show has one.
        imageUrls.put(Show.Image.LOGO, images.getString(NODE_IMAGE_LOGO_100));
        if (images.has(NODE_IMAGE_MINI_LOGO)) {
            imageUrls.put(Show.Image.MINI_LOGO, images.getString(NODE_IMAGE_MINI_LOGO));
        }
        result.setImageUrls(imageUrls);

        List<Category> cats = new ArrayList<Category>();
        // Categories keep the array's order; an empty array yields an empty list, and one bad
        // entry fails the whole show.
        JSONArray categories = node.getJSONArray(NODE_CATEGORIES);
        for(int i = 0; i < categories.length(); i++) {
            cats.add(CategoryParser.parse(categories.getJSONObject(i)));
        }
        result.setCategories(cats);

        return result;
    }
}
