package com.dorreno.seriesly.classes;

import java.io.Serializable;

/**
 * No equals or hashCode override, so two Actor objects are equal only if they are the same
 * instance.
 */
public class Actor implements Serializable {
    // The id of the TV Series to which this person belongs.
    public int seriesId;
    // The name of this Actor
    public String name;
    // A URL to the image of this Actor.
    public String image;
    // The role that this Actor has in the TV Series.
    public String role;

    public int id;

    // The order of the Actor (represented as an integer).
    public int sortOrder;
}
