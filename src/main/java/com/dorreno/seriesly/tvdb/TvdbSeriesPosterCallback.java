/*
 * Receives the best-rated poster URL; it is never called on failure.
 */
package com.dorreno.seriesly.tvdb;

public interface TvdbSeriesPosterCallback {
    void getPoster(String url);
}
