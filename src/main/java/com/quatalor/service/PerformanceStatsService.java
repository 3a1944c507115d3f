/*
 * Builds a JSON body from three intent extras, opens a connection to the stats endpoint, posts the
 * body as UTF-8 and reads the status code. An IO or JSON failure, or a status outside 2xx, is only
 * logged, so the caller never learns whether the stats arrived.
 */
package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.quatalor.core.apiclientv2.APIEndpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one fill's performance stats (mapping round trip in ms, fill id, filled or cancelled) to
 * the API. Stops when done.
 */
public class PerformanceStatsService extends IntentService {

    private static final String TAG = PerformanceStatsService.class.getSimpleName();

    public PerformanceStatsService() {
        super("PerformanceStatsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            JSONObject stats = new JSONObject();
            stats.put("fill_id", intent.getStringExtra("PerformanceStatsServiceFillID"));
            // A missing elapsed-time extra is sent as 0.
            stats.put("elapsed_ms", intent.getDoubleExtra("PerformanceStatsServiceElapsedTime", 0));
            stats.put("filled", intent.getBooleanExtra("PerformanceStatsServiceFilled", false));
            HttpURLConnection conn = (HttpURLConnection) APIEndpoint.POST_PERFORMANCE_STATS.getUrl().openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(stats.toString().getBytes("UTF-8"));
                out.close();
                // Reading the response code sends the request and waits for the reply.
                int status = conn.getResponseCode();
                // Integer division keeps the hundreds digit: 204/100 is 2 and passes, while
                // 404/100 is 4 and is logged.
                if (status / 100 != 2) {
                    Log.e(TAG, "stats not accepted: HTTP " + status);
                }
            } finally {
                // This sits in finally so the connection is released even when the write throws.
                conn.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "stats not sent: " + e);
        }
    }
}
