/*
 * Listener with a single argument-free method, refreshPosts, for the implementer to act on.
 */
package com.dorreno.seriesly.utils;

public interface RefreshSeriesPostsCallback {
    void refreshPosts();
}
