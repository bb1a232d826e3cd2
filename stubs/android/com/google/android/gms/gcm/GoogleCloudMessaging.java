// Stand-in for the Play Services GoogleCloudMessaging: registration gives an id made here.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();
    private static final String REGISTRATION_ID = "standin-gcm-" + UUID.randomUUID();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /** The same id for the whole process. */
    public String register(String... senderIds) throws IOException {
        return REGISTRATION_ID;
    }
}
