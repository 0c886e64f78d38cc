/*
 * Receives a series' episodes from Tvdb, with one inner list per season.
 */
package com.dorreno.seriesly.tvdb;

import com.dorreno.seriesly.classes.Episode;

import java.util.ArrayList;

public interface TvdbGetEpisodesCallback {
    void getEpisodes(ArrayList<ArrayList<Episode>> episodes);
}
