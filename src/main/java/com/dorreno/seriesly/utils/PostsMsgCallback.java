/*
 * Listener whose refreshMsg receives a number of posts from the caller.
 */
package com.dorreno.seriesly.utils;

public interface PostsMsgCallback {
    void refreshMsg(int numOfPosts);
}
