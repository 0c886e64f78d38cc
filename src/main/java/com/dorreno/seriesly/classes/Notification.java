package com.dorreno.seriesly.classes;

/**
 * Plain data holder. When unset, timestamp defaults to 0 and seen to false.
 */
public class Notification {
    public String userId;


    public String notificationType;
    public String title;
    public String body;
    public String text;
    public String data;
    public long timestamp;
    public boolean seen;
    public String nickname;

}
