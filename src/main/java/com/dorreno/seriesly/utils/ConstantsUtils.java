/*
 * Shared app-wide values: no-picture marker, dim amount and spoilers threshold.
 */
package com.dorreno.seriesly.utils;

public class ConstantsUtils {

    public static String NO_PICTURE = "empty";
    public static Float DIM_AMOUNT = 0.6f;

    public static int SPOILERS_THRESHOLD = 3;

}
