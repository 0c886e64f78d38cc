/*
 * Listener that receives the chosen cover option as a plain string.
 */
package com.dorreno.seriesly.utils;

public interface ChooseCoverCallback {
    void choseCover(String option);
}
