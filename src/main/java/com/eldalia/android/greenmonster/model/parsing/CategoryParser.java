/*
 * Turns one JSON category object into a Category with its id, slug and name; getInt and getString
 * throw JSONException when any of the three is missing.
 */
package com.eldalia.android.greenmonster.model.parsing;

import com.eldalia.android.greenmonster.model.Category;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser extends DefaultParser {

    public static Category parse(JSONObject node) throws JSONException {
        Category result = new Category();

        result.setId(node.getInt(NODE_ID));
        result.setSlug(node.getString(NODE_SLUG));
        result.setName(node.getString(NODE_NAME));

        return result;
    }

}
