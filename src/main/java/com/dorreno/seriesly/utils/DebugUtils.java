/*
 * Wraps Log.wtf with fixed tags: "guy" for plain messages, and suffixed tags for missing documents
 * and for failed tasks, the latter including the exception.
 */
package com.dorreno.seriesly.utils;

import android.util.Log;

public class DebugUtils {

    private static String TAG_GUY = "guy";

    public static void logWithTAGGuy(String message){
        Log.wtf(TAG_GUY ,message);
    }

    public static void errorNoSuchDocument(){
        Log.wtf(TAG_GUY + "_document", "No such document");
    }

    public static void errorTaskNotSuccessful(Exception exception){
        Log.wtf(TAG_GUY + "_task_no_successful", "get failed with ", exception);
    }

}
