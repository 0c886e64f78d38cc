/*
 * Listener that receives the SmallSeries picked by the user.
 */
package com.dorreno.seriesly.utils;

import com.dorreno.seriesly.classes.SmallSeries;

public interface ChooseSeriesCalback {

    void choseSeries(SmallSeries series);
}
