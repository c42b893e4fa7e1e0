/*
 * Builds a Promo from JSON and parses its nested show and episode objects with ShowParser and
 * EpisodeParser, so a failure in either one fails the whole promo.
 */
package com.eldalia.android.greenmonster.model.parsing;

import com.eldalia.android.greenmonster.model.Promo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoParser extends DefaultParser {

    public static final String NODE_SHOW = "show";
    public static final String NODE_EPISODE = "episode";
    public static final String NODE_IMAGE_LARGE = "large";

    public static Promo parse(JSONObject node) throws JSONException {
        Promo promo = new Promo();
        promo.setId(node.getInt(NODE_ID));
        promo.setName(node.getString(NODE_NAME));
        promo.setDescription(node.getString(NODE_DESCRIPTION));
        Map<Promo.Image, String> imageUrls = new HashMap<Promo.Image, String>();
        // The image map always holds exactly one LARGE entry; a missing images object or large key
        // throws.
        imageUrls.put(Promo.Image.LARGE, node.getJSONObject(NODE_IMAGES).getString(NODE_IMAGE_LARGE));
        promo.setImageUrls(imageUrls);
        promo.setShow(ShowParser.parse(node.getJSONObject(NODE_SHOW)));
        promo.setEpisode(EpisodeParser.parse(node.getJSONObject(NODE_EPISODE)));
        return promo;
    }

}
