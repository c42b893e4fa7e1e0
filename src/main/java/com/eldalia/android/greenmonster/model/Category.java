/*
 * A parcelable category with an int id, a slug and a name, set through plain setters.
 * writeToParcel writes the fields and the Parcel constructor reads them back in the same order.
 * CREATOR is what Android uses to rebuild a Category from a parcel.
 */
package com.eldalia.android.greenmonster.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A show's category; parcel order is id, slug, name.
 */
public class Category extends DefaultEntity<Category> {

    private int _id;
    private String _slug;
    private String _name;

    /**
     * Android looks this field up by the name CREATOR, so it has to stay public, static and under
     * that name.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getSlug() {
        return _slug;
    }

    public void setSlug(String slug) {
        _slug = slug;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Category() {
    }

    /**
     * Changing the read order here without changing writeToParcel to match would shift every later
     * field.
     */
    public Category(Parcel in) {
        _id = in.readInt();
        _slug = in.readString();
        _name = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_slug);
        dest.writeString(_name);
    }
}
