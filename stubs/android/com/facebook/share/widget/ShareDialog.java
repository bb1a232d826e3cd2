// Stand-in for the Facebook SDK's ShareDialog: hands the link on to Android's share chooser.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The SDK opens Facebook's own share UI; here only the URL and title go out as text.
     */
    public void show(ShareLinkContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        if (content.getContentTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        }
        activity.startActivity(Intent.createChooser(send, null));
    }
}
