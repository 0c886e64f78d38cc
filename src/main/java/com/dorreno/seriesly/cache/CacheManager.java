package com.dorreno.seriesly.cache;

import android.graphics.Bitmap;

import com.dorreno.seriesly.classes.User;

/**
 * this class saves the user object and his images for later use
 * but such that the user object is not updated
 * the purpose of this class is to prevent duplicate image downloads and saves time
 */
public class CacheManager {

    public User user;
    public Bitmap profileBitmap, coverBitmap;

    /**
     * Created on the first getInstance call and shared for the rest of the process.
     */
    private static CacheManager ourInstance;

    public static CacheManager getInstance() {
        if (ourInstance == null)
            ourInstance = new CacheManager();
        return ourInstance;
    }

    private CacheManager() {
    }

    public boolean hasProfile(){
        // A recycled bitmap can no longer be drawn, so it counts as absent.
        return (profileBitmap != null && !profileBitmap.isRecycled());
    }

    public boolean hasCover(){
        return (coverBitmap != null && !coverBitmap.isRecycled());
    }

    /**
     * Only drops the references. The bitmaps are not recycled here.
     */
    public void reset(){
        user = null;
        profileBitmap = null;
        coverBitmap = null;
    }
}
