/*
 * Holds a post by a user, optionally with an image and tied to a series and episode. It also
 * checks the post against the user cached in CacheManager. Both checks return false when no user
 * is cached.
 */
package com.dorreno.seriesly.classes;

import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.utils.DebugUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Post implements Serializable {
    public String postID;
    public String publisherID;
    private List<Comment> commentsList;
    public int numOfClaps;
    public String text;
    public String imageID;
    public long timeStamp;
    public SmallSeries series;
    public Episode episode;
    private int reportCounter;

    public Post() {
        // Firestore's toObject needs this no-argument constructor; claps start at 0 and the
        // comment list starts empty.
        numOfClaps = 0;
        commentsList = new LinkedList<>();
    }

    public Post(String postID, String publisherID, String text, String imageID, long timeStamp, int reportCounter, SmallSeries series, Episode episode) {
        this.publisherID = publisherID;
        this.postID = postID;
        this.text = text;
        this.imageID = imageID;
        this.timeStamp = timeStamp;
        this.reportCounter = reportCounter;
        this.numOfClaps = 0;
        this.commentsList = new LinkedList<>();
        this.series = series;
        this.episode = episode;
    }

    public boolean hasImage(){
        // Any non-null imageID counts as an image, including an empty string.
        return imageID != null;
    }

    public boolean IsLoggedUserPost() {
        CacheManager cm = CacheManager.getInstance();
        User user = cm.user;
        if (user == null) {
            DebugUtils.logWithTAGGuy("cache user is null");
            return false;
        }
        // A post with neither series nor episode counts as the user's own.
        return IsNullPost() || publisherID.equals(cm.user.id);
    }

    public boolean IsSpoilerToConnectedUser() {
        CacheManager cm = CacheManager.getInstance();
        User user = cm.user;
        if (user == null) {
            DebugUtils.logWithTAGGuy("cache user is null");
            return false;
        }

        // True when the post has neither series nor episode, the user doesn't follow its series
        // (matched by seriesID), it has no episode, or the episode id isn't in that series'
        // watchedEpisodes. The contains check runs before get, so get only sees a valid index. For
        // a user who watched "e1" in "s1", a post on s1/e1 gives false and one on s1/e2 gives
        // true.
        return IsNullPost()|| !cm.user.series.contains(this.series) || cm.user.series.indexOf(this.series) == -1 || episode == null || !cm.user.series.get(cm.user.series.indexOf(this.series)).watchedEpisodes.contains(episode.id);
    }

    private boolean IsNullPost() {
        return this.series == null && this.episode == null;
    }
}
