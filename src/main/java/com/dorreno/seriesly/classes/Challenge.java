/*
 * Holds one challenge between a challenger and a challenged user, with its state, goal episode and
 * series, deadline and spoiler.
 */
package com.dorreno.seriesly.classes;

import java.io.Serializable;

public class Challenge implements Serializable {
    public String id;
    public String challengedId;
    public String challengerId;
    public ChallengeState challengeState;
    public Episode goalEpidose;
    public SmallSeries goalSmallSeries;
    public Long deadLine;
    public String spoiler;
}
