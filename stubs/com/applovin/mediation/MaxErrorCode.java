/*
 * Stand-in for the AppLovin MAX SDK: error codes. The stand-in contacts no ad network and answers
 * every ad request with NO_FILL.
 */
package com.applovin.mediation;

public class MaxErrorCode {

    public static final int NO_FILL = 204;

    static final String NO_FILL_MESSAGE = "No Fill";

    /** The error every stand-in ad object reports for a load. */
    public static MaxError noFill() {
        return new MaxError(NO_FILL, NO_FILL_MESSAGE);
    }
}
