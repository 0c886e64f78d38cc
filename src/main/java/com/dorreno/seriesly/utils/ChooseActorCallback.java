/*
 * Single-method listener that hands a chosen Actor back to the caller.
 */
package com.dorreno.seriesly.utils;

import com.dorreno.seriesly.classes.Actor;

public interface ChooseActorCallback {
    void choseActor(Actor actor);
}
