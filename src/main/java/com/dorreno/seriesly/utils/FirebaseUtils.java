/*
 * Central place for the Firestore and Storage paths the app uses, plus helpers that update post
 * counters and remove a post with its data. Collection names are turned into references only here,
 * so renaming a constant moves every read and write that goes through these getters. Every
 * database and storage call returns at once, and results either arrive later through listeners or
 * are not awaited.
 */
package com.dorreno.seriesly.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.classes.Post;

public class FirebaseUtils {

    // top-level collections
    public static String USERS_COLLECTION = "Users";
    public static String POSTS_COLLECTION = "Posts";
    public static String POSTS_IMAGES_COLLECTION = "PostsImages";
    public static String USERS_DATA_COLLECTION = "UsersData";

    // user
    public static String CHALLENGES_SUBCOLLECTION = "Challenges";
    public static String FOLLOWERS_SUBCOLLECTION = "followers";
    public static String FOLLOWING_SUBCOLLECTION = "following";

    // posts
    public static String CLAPERS_SUBCOLLECTION = "clapers";
    public static String COMMENTS_SUBCOLLECTION = "comments";
    public static String REPORTERS_SUBCOLLECTION = "reporters";


    /**
     * Compares against the signed-in user's uid; with nobody signed in getUid gives null and the
     * result is false. userID must not be null.
     */
    public static boolean isConnectedUser(String userID){
        return userID.equals(FirebaseAuth.getInstance().getUid());
    }

    public static CollectionReference getDatabaseUsersRef(){
        return FirebaseFirestore.getInstance().collection(USERS_COLLECTION);
    }

    public static CollectionReference getDatabasePostsRef(){
        return FirebaseFirestore.getInstance().collection(POSTS_COLLECTION);
    }

    /**
     * Stores the number of clapper documents the post has now as its count, not a caller's local
     * total, which may not have loaded yet or may miss claps by others since.
     */
    public static void updateNumOfClaps(String postID){
        // Only a success listener is attached, so if the read fails the stored count stays as it
        // was.
        getDatabasePostsRef().document(postID).collection(CLAPERS_SUBCOLLECTION).get().addOnSuccessListener(clapers ->
                getDatabasePostsRef().document(postID).update("numOfClaps", clapers.getDocuments().size()));
    }

    /**
     * Writes the caller's count as given, unlike updateNumOfClaps, which recounts.
     */
    public static void updateNumOfReporters(String postID, int numOfReports){
        getDatabasePostsRef().document(postID).update("reportCounter", numOfReports);
    }

    /**
     * Firestore does not delete subcollections together with their parent document, so clapers,
     * comments and reporters are cleared separately. Those deletes finish asynchronously and may
     * complete after the post document is already gone.
     */
    public static void deletePost(Post post){
        deletePostSubcollections(post);
        getDatabasePostsRef().document(post.postID).delete();
        deletePostImage(post);
    }

    private static void deletePostSubcollections(Post post){
        deletePostSubcollection(post.postID, CLAPERS_SUBCOLLECTION);
        deletePostSubcollection(post.postID, COMMENTS_SUBCOLLECTION);
        deletePostSubcollection(post.postID, REPORTERS_SUBCOLLECTION);
    }

    /**
     * Deletes each document read from the subcollection one by one; an empty subcollection deletes
     * nothing, and a failed read is logged.
     */
    private static void deletePostSubcollection(String postID, String subcollection){
        getDatabasePostsRef().document(postID).collection(subcollection).get().addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                for(DocumentSnapshot document : task.getResult()){
                    document.getReference().delete();
                }
            }
            else{
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });
    }

    /**
     * Only a post whose hasImage is true touches Storage, at PostsImages/<imageID>.
     */
    private static void deletePostImage(Post post){
        if(post.hasImage()){
            getPostImageRef(post.imageID).delete();
        }
    }

    private static StorageReference getStorageUsersDataRef(){
        return FirebaseStorage.getInstance().getReference(USERS_DATA_COLLECTION);
    }

    private static StorageReference getStoragePostsImagesRef(){
        return FirebaseStorage.getInstance().getReference(POSTS_IMAGES_COLLECTION);
    }

    /**
     * Profile and cover pictures share the path UsersData/<userID>/<id>, and only the id passed
     * keeps them apart.
     */
    public static StorageReference getProfilePicRef(String userID, String profilePicID){
        return getStorageUsersDataRef().child(userID).child(profilePicID);
    }

    public static StorageReference getCoverPhotoRef(String userID, String coverPhotoID){
        return getStorageUsersDataRef().child(userID).child(coverPhotoID);
    }

    public static StorageReference getPostImageRef(String postImageICD){
        return getStoragePostsImagesRef().child(postImageICD);
    }

}
