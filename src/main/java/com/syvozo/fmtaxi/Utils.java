package com.syvozo.fmtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import java.io.File;

public class Utils {

    public static void showUpdateRequiredMessage(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.error_update_required)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The external cache directory when there is one, else the internal one; created if missing.
     */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Decodes the file, crops it to a circle and shows it. A file that does not decode leaves the
     * view as is.
     */
    public static void showRoundedItemImage(ImageView imageView, File file) {
        Bitmap source = BitmapFactory.decodeFile(file.getPath());
        if (source == null) {
            return;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // centres the square crop on the picture
        canvas.translate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        paint.setShader(shader);
        canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, size / 2f, paint);
        imageView.setImageBitmap(rounded);
    }

    /**
     * The string resource with this name, or "" when there is none.
     */
    public static String getStringWithIdentifier(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    public static String getStringWithIdentifier(Context context, String name, String suffix) {
        return getStringWithIdentifier(context, name + suffix);
    }

    /** Keeps only the digits: "+380 (50) 123-45-67" gives "380501234567". */
    public static String clearPhoneNumber(String phone) {
        return phone.replaceAll("\\D", "");
    }
}
