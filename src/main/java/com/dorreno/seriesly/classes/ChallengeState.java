/*
 * Lists the states a challenge can be in; each constant overrides getNoChallengesMsg to give the
 * text shown for an empty list in that state.
 */
package com.dorreno.seriesly.classes;

public enum ChallengeState {
    ACTIVE
            {
                @Override
                public String getNoChallengesMsg() {
                    return "No active challenges";
                }
            },
    PENDING
            {
                @Override
                public String getNoChallengesMsg() {
                    return "No pending challenges";
                }
            },
    WON
            {
                @Override
                public String getNoChallengesMsg() {
                    return "No challenges won";
                }
            },
    LOST
            {
                @Override
                public String getNoChallengesMsg() {
                    return "No challenges lost";
                }
            };
    /**
     * Base version returns null, but all four constants override it, so none of them returns null.
     */
    public String getNoChallengesMsg(){
        return null;
    };
}
