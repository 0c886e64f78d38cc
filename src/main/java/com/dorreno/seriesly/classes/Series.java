package com.dorreno.seriesly.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Series implements Serializable {
    public String id;
    public String name;
    public String overview;
    public ArrayList<String> genres;
    // The IMDB id for this TV Series.
    public String imdbId;
    // A URL to an image for this TV Series.
    public String banner;
    // The rating of this TV Series.
    public String rating;
    // The network of this TV Series.
    public String network;
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Series) {
            // Equality is by id only. Objects of other types fall back to identity.
            return ((Series) obj).id.equals(this.id);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // id must hold a decimal int, otherwise this throws NumberFormatException.
        return Integer.valueOf(id);
    }

}
