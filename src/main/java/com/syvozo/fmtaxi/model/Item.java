package com.syvozo.fmtaxi.model;

import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.syvozo.fmtaxi.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * A car on the map. The TCP link fills the position fields; get_car_properties fills the rest.
 */
public class Item {

    public int id;
    public double lat;
    public double lon;
    public Integer carClass;
    public int course;
    public boolean isMale = true;
    /** Hides the car when it has not moved for a while. */
    public Timer timer;

    public String clr;
    public int numPls;
    public String regPlt;
    public String mdlNm;
    public String manufNm;
    public String drNm;
    public String country;
    public String drDscr;
    public String img;
    public List<String> imgs;
    public int drComNum;
    public Double drRt;
    /** The "props" JSON array as text. */
    public String props;
    public int carClass_;
    public int year;
    public String cmpNm;
    public String drPh;
    public boolean isSecondaryDataLoaded;
    /** The "prices" JSON array as text. */
    public String prices;
    public Double minForDeposit;
    public Double kmForDeposit;
    public Double deposit;
    public String cur;
    public String name;

    public static Item getItemById(List<Item> items, int id) {
        if (items == null) {
            return null;
        }
        for (Item item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** The image addresses of the array; a missing array gives an empty list. */
    public static List<String> parseImages(JSONArray array) {
        List<String> images = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                images.add(array.optString(i));
            }
        }
        return images;
    }

    /**
     * Shows the driver's picture "img" rounded in the view. It is downloaded once into the cache
     * directory and taken from there afterwards.
     */
    public void showItemImage(final ImageView imageView) {
        if (img == null || img.length() == 0) {
            return;
        }
        final File file = new File(Utils.getCacheDir(imageView.getContext()),
                "item_" + Integer.toHexString(img.hashCode()));
        if (file.exists()) {
            Utils.showRoundedItemImage(imageView, file);
            return;
        }
        new AsyncHttpClient().get(img, new BinaryHttpResponseHandler(
                new String[]{"image/png.*", "image/jpeg.*", "application/octet-stream.*"}) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(binaryData);
                    out.close();
                    Utils.showRoundedItemImage(imageView, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }
        });
    }
}
