/*
 * Decides at launch where the app goes next. A user key stored in the private "settings"
 * preferences leads to a login request; no key leads after a one-second delay to PagerActivity, as
 * does a server answer of error 2. A successful login starts MainActivity with the server
 * settings, the session id and the extras this activity was started with, then closes the splash.
 * Other answers stay on the splash screen and write a message into its error view.
 */
package com.syvozo.fmtaxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		String userKey = getSharedPreferences("settings", MODE_PRIVATE).getString("userKey", null);
		// A stored empty string counts as no key, so both cases skip the network and go to
		// activation.
		if (userKey == null || userKey.equals("")) {
			scheduleActivation();
		} else {
			login(userKey);
		}
	}

	/**
	 * Posts the stored key to the login service and branches on the numeric "error" field of the
	 * JSON reply.
	 */
	private void login(String key) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("svc", "login");
		String lang = Locale.getDefault().getLanguage();
		// The params value is JSON text built by hand: JSONObject.quote turns the key into an
		// escaped quoted string, the version goes in as a bare number, and an empty device
		// language falls back to "en".
		params.put("params", "{\"userKey\":" + JSONObject.quote(key) + ",\"version\":" + 2.1
				+ ",\"language\":\"" + (lang.equals("") ? "en" : lang) + "\"}");
		client.post("https://sdk.service-host.example/app/sdkuser", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("Login", "error: " + response.optInt("error"));
				if (response.has("error")) {
					int error = response.optInt("error");
					switch (error) {
					// Code 0 is success: the reply's settings and sid reach MainActivity as string
					// extras.
					case 0:
						Intent intent = new Intent(SplashActivity.this, MainActivity.class);
						if (response.has("settings") && response.optJSONArray("settings") != null) {
							JSONArray settings = response.optJSONArray("settings");
							// Each settings entry adds at most one extra, checked in the order
							// tfc, tfr, tcpPort, tcpHost. For example, {"tfc":"a","tcpHost":"b"}
							// copies only tfc, and a later entry with the same key overwrites the
							// earlier extra.
							for (int i = 0; i < settings.length(); i++) {
								JSONObject setting = settings.optJSONObject(i);
								if (setting != null && setting.has("tfc")) {
									intent.putExtra("tfc", setting.optString("tfc"));
								} else if (setting != null && setting.has("tfr")) {
									intent.putExtra("tfr", setting.optString("tfr"));
								} else if (setting != null && setting.has("tcpPort")) {
									intent.putExtra("tcpPort", setting.optString("tcpPort"));
								} else if (setting != null && setting.has("tcpHost")) {
									intent.putExtra("tcpHost", setting.optString("tcpHost"));
								}
							}
						}
						// Flags from the intent that started this screen are passed on with their
						// payload, so the main screen can act on them after login; a missing lat
						// or lon is forwarded as 0.
						if (getIntent().getBooleanExtra("driver_review", false)) {
							intent.putExtra("driver_review", true);
						}
						if (getIntent().getBooleanExtra("show_check", false)) {
							intent.putExtra("show_check", true);
							intent.putExtra("check_json", getIntent().getStringExtra("check_json"));
						}
						if (getIntent().getBooleanExtra("show_message", false)) {
							intent.putExtra("show_message", true);
							intent.putExtra("notification_event", getIntent().getStringExtra("notification_event"));
							intent.putExtra("notification_title", getIntent().getStringExtra("notification_title"));
							intent.putExtra("notification_text", getIntent().getStringExtra("notification_text"));
						}
						if (getIntent().getBooleanExtra("center_map", false)) {
							intent.putExtra("center_map", true);
							intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
							intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
						}

						intent.putExtra("sid", response.optString("sid"));
						startActivity(intent);
						finish();
						break;
					// Error 2 takes the same path as having no stored key.
					case 2:
						scheduleActivation();
						break;
					case 500:
						Utils.showUpdateRequiredMessage(SplashActivity.this);
						break;
					default:
						((TextView)findViewById(R.id.error)).setText(getString(R.string.unknown_error) + " (" +
								Constants.getErrorText(response.optInt("error"), getApplicationContext()) + ")");
						break;
					}
				} else {
					((TextView)findViewById(R.id.error)).setText(getString(R.string.unknown_error) + " (" +
							Constants.getErrorText(response.optInt("error"), getApplicationContext()) + ")");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

				// When an error body is present, its JSON text is appended to the message.
				if (errorResponse != null) {
					((TextView)findViewById(R.id.error)).setText(getString(R.string.unknown_error) + " (" +
							errorResponse + ")");
				} else {
					((TextView)findViewById(R.id.error)).setText(getString(R.string.unknown_error));
				}
			}
		});
	}

	/**
	 * Called from onCreate when there is no key and from the login callback on error 2.
	 */
	private void scheduleActivation() {
		// After 1000 ms PagerActivity replaces this screen, unless the user has left it. The task
		// runs on the Timer's own thread, which it ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				if (isFinishing()) return;
				startActivity(new Intent(SplashActivity.this, PagerActivity.class));
				finish();
			}
		}, 1000L);
	}
}
