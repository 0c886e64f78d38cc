package com.dorreno.seriesly.classes;

import java.io.Serializable;

public class Episode implements Serializable {
    // The internal TVDB id for this Episode.
    public String id;
    // The TVDB id for this Episode's TV Series.
    public String seriesID;

    // The Episode name.
    public String name;

    /**
     * The IMDB id for this Episode.
     */
    public String imdbId;

    /**
     * The number of the season to which this Episode belongs.
     */
    public int airedSeason;

    /**
     * The number of this Episode in the season to which it belongs.
     */
    public int airedEpisodeNumber;

    /**
     * The absolute episode number of this Episode.
     * For example, some TV series do not record seasons and episodes
     * and rather keep track of which number episode aired
     * during the entire lifetime of the TV series.
     */
    public int absoluteNumber;

    /**
     * A URL to the thumbnail of this episode.
     */
    public String image;

    /**
     * A summary of plot description of the episode.
     */
    public String overview;

    /**
     * The date on which the Episode first aired.
     * Dates are specified in ISO-8601 format (yyyy-mm-dd).
     */
    public String firstAired;

    @Override
    public int hashCode() {
        // id must hold a decimal int, otherwise this throws NumberFormatException. Equal ids give
        // equal hashes, which keeps this consistent with equals.
        return Integer.valueOf(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Episode) {
            // Two episodes are equal only when their ids match. All other fields are ignored, and
            // a null id on this side throws.
            return ((Episode) obj).id.equals(this.id);
        }
        return false;
    }
}
