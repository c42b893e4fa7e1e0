/*
 * Holds one show's details, image URLs and categories, and passes them between processes as an
 * Android Parcelable. writeToParcel writes the fields in a fixed order. The Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so a new field must go at the same
 * position in both. Image URLs travel as a string array of key, delimiter and URL entries, and
 * categories travel as a parcelable array.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Show extends DefaultEntity<Show> {

    private int _id;
    private String _name;
    private String _slug;
    private String _tagline;
    private String _description;
    private Map<Image, String> _imageUrls;
    private List<Category> _categories;

    public static final Parcelable.Creator<Show> CREATOR = new Parcelable.Creator<Show>() {
        public Show createFromParcel(Parcel in) {
            return new Show(in);
        }

        public Show[] newArray(int size) {
            return new Show[size];
        }
    };

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getSlug() {
        return _slug;
    }

    public void setSlug(String slug) {
        _slug = slug;
    }

    public String getTagline() {
        return _tagline;
    }

    public void setTagline(String tagline) {
        _tagline = tagline;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public Map<Image, String> getImageUrls() {
        return _imageUrls;
    }

    public void setImageUrls(Map<Image, String> imageUrls) {
        _imageUrls = imageUrls;
    }

    public List<Category> getCategories() {
        return _categories;
    }

    public void setCategories(List<Category> categories) {
        _categories = categories;
    }

    public Show() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch would shift every
     * later value.
     */
    public Show(Parcel in) {
        _id = in.readInt();
        _name = in.readString();
        _slug = in.readString();
        _tagline = in.readString();
        _description = in.readString();
        _imageUrls = new HashMap<Image, String>();
        // Takes the array at the length written, which is one entry per image URL that is set.
        String[] imageUrls = in.createStringArray();
        for(String s: imageUrls) {
            // split takes a regular expression, so the escaped delimiter is used here while the
            // plain one is used when writing; only the first two pieces are kept.
            String[] pieces = s.split(DELIMITER_ESCAPED);
            // Entries whose URL part is empty are skipped, so the rebuilt map never holds an empty
            // URL.
            if(pieces.length > 1 && pieces[1].length() > 0) {
                _imageUrls.put(Image.valueOf(pieces[0]), pieces[1]);
            }
        }
        _categories = new ArrayList<Category>();
        // The Category class loader lets the parcel find Category when unmarshalling; the check
        // below drops anything that is not a Category, including nulls.
        Parcelable[] parcelables = in.readParcelableArray(Category.class.getClassLoader());
        for(Parcelable parc: parcelables) {
            if(parc instanceof Category) {
                _categories.add((Category)parc);
            }
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeString(_slug);
        dest.writeString(_tagline);
        dest.writeString(_description);
        // each URL is written as "KEY||url" so it stays associated with its entry
        List<String> imageUrls = new ArrayList<String>();
        // Walking Image.values() instead of the HashMap fixes the order to LOGO then MINI_LOGO;
        // for example, a map holding only MINI_LOGO gives a one-element array.
        Image[] potentialValues = Image.values();
        for(Image im: potentialValues) {
            if(_imageUrls.containsKey(im)) {
                imageUrls.add(im.toString() + DELIMITER + _imageUrls.get(im));
            }
        }
        dest.writeStringArray(imageUrls.toArray(new String[imageUrls.size()]));
        dest.writeParcelableArray(_categories.toArray(new Category[_categories.size()]), flags);
    }

    public enum Image {
        LOGO,
        MINI_LOGO,
    }
}
