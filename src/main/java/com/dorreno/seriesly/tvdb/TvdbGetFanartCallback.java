/*
 * Receives fanart URLs, best rated first, or null on failure.
 */
package com.dorreno.seriesly.tvdb;

import java.util.ArrayList;

public interface TvdbGetFanartCallback {
    void getFanarts(ArrayList<String> url);
}
