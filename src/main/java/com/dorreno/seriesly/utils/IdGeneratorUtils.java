/*
 * Builds image ids as prefix, then userID, then current epoch milliseconds: "p", "u7", 1234 gives
 * "pu71234".
 */
package com.dorreno.seriesly.utils;

import java.util.Calendar;

public class IdGeneratorUtils {

    public static String generateImageID(String userID, String prefix){
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // Without a user the prefix is dropped.
        if (userID == null){
            return  "weird" + time;
        }
        return prefix.concat(userID.concat(time));
    }

}
