package com.syvozo.fmtaxi;

import android.app.Application;

/**
 * The application. stateTrack is 1 while MainActivity is started and 0 otherwise.
 */
public class App extends Application {

    public static int stateTrack;
}
