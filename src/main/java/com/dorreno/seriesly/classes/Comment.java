/*
 * Holds a comment on a post: the post and publisher ids, its text and its time.
 */
package com.dorreno.seriesly.classes;

public class Comment {

    public String commentID;
    public String postID;
    public String publisherID;
    public String text;
    public long timeStamp;


    public Comment() {
    }

    public Comment(String id, String publisherID, String text, long timeStamp) {
        this.publisherID = publisherID;
        this.postID = id;
        this.text = text;
        this.timeStamp = timeStamp;
        // The comment id is the post id followed by the decimal timestamp, so post "p1" at 1700
        // gives "p11700".
        this.commentID = id.concat("" + timeStamp);
    }

}
