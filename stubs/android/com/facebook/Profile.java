// Stand-in for the Facebook SDK's Profile.
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile current;

    private final String id;
    private final String firstName;
    private final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * This stub only sets a static field; the SDK also caches the profile and broadcasts the
     * change.
     */
    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The picture is served by the service stand-in. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.example/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
