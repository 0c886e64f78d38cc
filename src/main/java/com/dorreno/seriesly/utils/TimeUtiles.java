/*
 * Turns a past epoch-millisecond timestamp into an English relative phrase, picking the largest
 * unit that stays under its limit; integer division truncates each step.
 */
package com.dorreno.seriesly.utils;

import java.util.Calendar;

public class TimeUtiles {

    public static String getTimeFormat(long time){
        long timeInSeconds = Calendar.getInstance().getTimeInMillis() - time ;
        timeInSeconds = timeInSeconds/1000;
        if (timeInSeconds == 1){
            return "a second ago";
        }
        if (timeInSeconds < 60 ){
            return timeInSeconds + " seconds ago";
        }
        // For example, 7,500,000 ms gives 7500 s, then 125 min, then 2 h, which returns "2 hours
        // ago"; less than one second gives "0 seconds ago".
        long timeInMinutes = timeInSeconds / 60;
        if (timeInMinutes == 1){
            return "a minute ago";
        }
        if (timeInMinutes < 60 ){
            return timeInMinutes + " minutes ago";
        }
        long timeInHours = timeInMinutes / 60;
        if (timeInHours == 1){
            return "an hour ago";
        }
        if (timeInHours < 24 ){
            return timeInHours + " hours ago";
        }
        long timeInDays = timeInHours / 24;
        if (timeInDays == 1){
            return "1 day ago";
        }
        return timeInDays + " days ago";
    }

}
