/*
 * Accepts every ELD data piece passed in by returning true.
 */
package com.galnovo.background;

class BackgroundFunctions {

    private static String previousOdometerString = "";

    static boolean getELDdata(String myData, String source) {
        return true;
    }

}
