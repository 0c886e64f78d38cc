package com.dorreno.seriesly.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * The User class holds all the user's data, including nickname,
 * image references, friends list and series list
 *
 */
public class User {
    public String id;
    public String token;

    // publisher:
    public String email;

    // publisher:
    public String profilePhotoID;

    // publisher:
    public String coverPhotoID;

    // publisher:
    public String nickname;

    // publisher:
    private int points;

    // reader only:
    private List<String> friendsIDs = new ArrayList<>();

    // reader only:
    private List<String> postsIDs = new ArrayList<>();

    // publisher:
    public List<SmallSeries> series = new ArrayList<>();


    public User() {
    }

    public User(String id) {
        this.id = id;
    }

    /**
     * The given lists are stored as passed, so a null argument replaces the empty default list.
     * series is left as an empty list.
     */
    public User(String id, String email, String profilePhotoID, String coverPhotoID, String nickname, int points, List<String> friendsIDs, List<String> postsIDs) {
        this.id = id;
        this.email = email;
        this.profilePhotoID = profilePhotoID;
        this.coverPhotoID = coverPhotoID;
        this.nickname = nickname;
        this.points = points;
        this.friendsIDs = friendsIDs;
        this.postsIDs = postsIDs;
    }
}
