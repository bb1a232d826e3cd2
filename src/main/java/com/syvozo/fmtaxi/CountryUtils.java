/*
 * Loads the country list bundled with the app for phone number entry. requestCountriesList reads
 * the asset file on a new thread through readCountries, which parses each entry into a Country
 * with its flag bitmap. It then posts the finished list to the listener on the main thread. A
 * Country's identity rests on its code alone, and its text form is what a phone code field
 * displays.
 */
package com.syvozo.fmtaxi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The countries shipped with the app in assets/countries.json, flags in assets/flags/<code>.png.
 */
public class CountryUtils {

    public interface CountriesListener {
        void onCountries(List<Country> list);
    }

    public static class Country {
        /** ISO code, lower case, e.g. "ua". */
        public String code;
        /** Phone code without "+", e.g. "380". */
        public String phoneCode;
        public String name;
        public Bitmap bitmap;

        /**
         * Two countries are equal only when both have the same non-null code, so a country with a
         * null code equals nothing, not even itself.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Country && code != null && code.equals(((Country) o).code);
        }

        @Override
        public int hashCode() {
            // This matches equals: countries with the same code share a hash, and a null code
            // hashes to 0.
            return code != null ? code.hashCode() : 0;
        }

        /** The text the phone code field shows, e.g. "+380". */
        @Override
        public String toString() {
            return "+" + phoneCode;
        }
    }

    /**
     * Reads the list on a background thread and hands it to the listener on the main thread.
     */
    public static void requestCountriesList(final CountriesListener listener, Context context) {
        // Taking the assets from the application context keeps the background thread from holding
        // a reference to the calling activity.
        final AssetManager assets = context.getApplicationContext().getAssets();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Country> countries = readCountries(assets);
                // The list is posted even when a read failure left it empty, so the listener
                // always runs on the main thread and may touch views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCountries(countries);
                    }
                });
            }
        }).start();
    }

    private static List<Country> readCountries(AssetManager assets) {
        List<Country> countries = new ArrayList<>();
        try {
            InputStream in = assets.open("countries.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; each chunk is at most
            // 4096 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Country country = new Country();
                country.code = object.getString("code");
                country.phoneCode = object.getString("phoneCode");
                country.name = object.getString("name");
                // The flag file name comes from the code, e.g. "ua" opens flags/ua.png; a missing
                // flag throws and ends the loop.
                InputStream flag = assets.open("flags/" + country.code + ".png");
                country.bitmap = BitmapFactory.decodeStream(flag);
                flag.close();
                countries.add(country);
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON or a missing flag, stops parsing; the countries
            // added before it are still returned.
            e.printStackTrace();
        }
        return countries;
    }
}
