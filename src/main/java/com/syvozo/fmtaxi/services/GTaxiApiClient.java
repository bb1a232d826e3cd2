/*
 * Wraps the calls of the taxi service API. Each call runs on a fresh AsyncHttpClient and reports
 * back through the caller's handler. Most calls go through post, which builds the params text by
 * hand. Numbers are concatenated as they are, and strings pass through JSONObject.quote, so quotes
 * or backslashes in user input still give valid JSON. The social sign-in, image download and image
 * upload build their own requests.
 */
package com.syvozo.fmtaxi.services;

import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Calls of the taxi service API. Each posts the form fields svc, sid and params (a JSON text).
 */
public class GTaxiApiClient {

    private static final String URL = "https://sdk.taxi.example/api/sdkuser";

    /**
     * This sends the three fields as a form post to URL; the svc value names the operation on the
     * service.
     */
    private static void post(String svc, String sid, String params, JsonHttpResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("svc", svc);
        requestParams.put("sid", sid);
        // a null params is left out
        requestParams.put("params", params);
        new AsyncHttpClient().post(URL, requestParams, handler);
    }

    /** params is the network's JSON, e.g. {"accessToken":"..."}. */
    public static void registrateUserViaSocialNetwork(String network, String params, JsonHttpResponseHandler handler) {
        // Unlike post, this request carries no sid and adds the network field.
        RequestParams requestParams = new RequestParams();
        requestParams.put("svc", "registrate_user_via_social_network");
        requestParams.put("network", network);
        requestParams.put("params", params);
        new AsyncHttpClient().post(URL, requestParams, handler);
    }

    public static void getUserStatus(String sid, JsonHttpResponseHandler handler) {
        post("get_user_status", sid, null, handler);
    }

    public static void getTripInfo(String sid, int flags, JsonHttpResponseHandler handler) {
        // flags is sent as a bare number, e.g. flags 3 gives {"flags":3}.
        post("get_trip_info", sid, "{\"flags\":" + flags + "}", handler);
    }

    public static void rejectOrder(String sid, int orderId, JsonHttpResponseHandler handler) {
        post("reject_order", sid, "{\"orderId\":" + orderId + "}", handler);
    }

    public static void locate(String sid, double lat, double lon, JsonHttpResponseHandler handler) {
        // The coordinates go through Double.toString, e.g. 50.45 and 30.52 give
        // {"lat":50.45,"lon":30.52}.
        post("locate", sid, "{\"lat\":" + lat + ",\"lon\":" + lon + "}", handler);
    }

    public static void getUserImage(String sid, BinaryHttpResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("svc", "get_user_image");
        requestParams.put("sid", sid);
        // The image is fetched with GET, with svc and sid in the query string, and the bytes go to
        // the binary handler.
        new AsyncHttpClient().get(URL, requestParams, handler);
    }

    /** Uploads the file at uri as the multipart field "file". */
    public static void sendUserImage(String sid, Uri uri, JsonHttpResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("svc", "update_user_image");
        requestParams.put("sid", sid);
        try {
            // uri.getPath() must name a local file. If the file is missing, the error is printed
            // and the request still goes out without the file part.
            requestParams.put("file", new File(uri.getPath()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // svc and sid travel both in the query string and in the multipart body.
        new AsyncHttpClient().post(URL + "?svc=update_user_image&sid=" + sid, requestParams, handler);
    }

    /** Asks for an SMS code to the new phone. */
    public static void updatePhone1(String sid, String phone, JsonHttpResponseHandler handler) {
        // quote escapes the value and wraps it in quotes, e.g. the phone +380 50 gives
        // {"phone":"+380 50"}.
        post("update_phone1", sid, "{\"phone\":" + JSONObject.quote(phone) + "}", handler);
    }

    /** Confirms the new phone with the SMS code. */
    public static void updatePhone2(String sid, String code, JsonHttpResponseHandler handler) {
        post("update_phone2", sid, "{\"code\":" + JSONObject.quote(code) + "}", handler);
    }

    public static void updateUser(String sid, String name, String surname, JsonHttpResponseHandler handler) {
        post("update_user", sid, "{\"name\":" + JSONObject.quote(name) + ",\"surname\":"
                + JSONObject.quote(surname) + "}", handler);
    }
}
