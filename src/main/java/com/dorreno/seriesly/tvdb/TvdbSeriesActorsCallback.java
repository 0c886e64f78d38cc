/*
 * Receives a series' actors sorted by sortOrder, or null on failure.
 */
package com.dorreno.seriesly.tvdb;

import com.dorreno.seriesly.classes.Actor;

import java.util.ArrayList;

public interface TvdbSeriesActorsCallback {
    void getActors(ArrayList<Actor> actors);
}
