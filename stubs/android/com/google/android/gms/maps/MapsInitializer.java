// Stand-in for the Play Services MapsInitializer: there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
