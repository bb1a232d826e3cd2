/*
 * Runs the app in Robolectric one activity at a time. It builds each activity from the intent that
 * started it and polls the main looper until that activity starts another or settles. Every screen
 * is drawn to a PNG named by its order and class. The screen counter, the tap index and a single
 * deadline are shared by the whole run.
 */
package com.syvozo.fmtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): plays the device's part. It launches the activity the manifest
 * marks as launcher, follows each activity the app starts for a bounded time and saves a
 * screenshot of every screen to target/screens. -Dstart.tap=id[,id] names views to tap, one
 * per screen that waits for the user (a person's taps), and -Dstart.seconds bounds the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // With no property the split gives one empty entry, so nothing is ever tapped.
        String[] taps = System.getProperty("start.tap", "").split(",");
        // The default is 60 seconds, so the deadline lands 60000 ms from now and bounds both
        // loops.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        int screen = 0;
        int tap = 0;
        while (intent != null && System.currentTimeMillis() < end) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Cleared so the outer loop ends unless this activity is seen to start another before
            // the deadline.
            intent = null;
            // A screen counts as waiting for the user once three seconds pass without it starting
            // another activity.
            long settle = System.currentTimeMillis() + 3000;
            boolean saved = false;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent without a component is consumed but not followed. An activity that
                // moves on before it settles is still captured once, e.g. as 1-SplashActivity.png.
                if (next != null && next.getComponent() != null) {
                    if (!saved) save(activity, new File(dir, ++screen + "-" + type.getSimpleName() + ".png"));
                    intent = next;
                    break;
                }
                if (!saved && System.currentTimeMillis() > settle) {
                    save(activity, new File(dir, ++screen + "-" + type.getSimpleName() + ".png"));
                    saved = true;
                    if (tap < taps.length && !taps[tap].isEmpty()) {
                        // If the name matches no view in this activity, view is null and the tap
                        // is skipped.
                        int id = activity.getResources().getIdentifier(taps[tap++], "id", activity.getPackageName());
                        View view = activity.findViewById(id);
                        if (view != null) view.performClick();
                    }
                }
                Thread.sleep(50);
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the decor at the exact display size, 360 by 640 pixels under the
        // mdpi qualifiers, so the image covers the full screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
