/*
 * Pairs a series id and name with the ids of the episodes watched in it; equality and hashing use
 * only seriesID, so list lookups match any entry with the same id.
 */
package com.dorreno.seriesly.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// holds for each series the ID and the IDs of the watched episodes
public class SmallSeries implements Serializable {
    public String seriesID;
    public String name;
    /**
     * Starts empty rather than null, so contains can be called on a freshly built instance.
     */
    public List<String> watchedEpisodes = new ArrayList<>();

    public SmallSeries() {
    }

    public SmallSeries(String seriesID) {
        this.seriesID = seriesID;
    }

    public SmallSeries(String id, String name) {
        this.seriesID = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SmallSeries) {
            return ((SmallSeries) obj).seriesID.equals(this.seriesID);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // seriesID must be a non-null decimal integer string, since it is parsed to give the hash.
        return Integer.valueOf(seriesID);
    }
}
