/*
 * Runs each API call in two halves. The caller posts a progress-start callback, and a shared
 * background pool sends the request and wraps the answer or failure in a ConsumerAPIResponse. The
 * main-thread handler then delivers progress end, followed by the data or the error. Every
 * callback passes through post, so each one asks the listener first.
 */
package com.quatalor.core.apiclientv2;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends API calls as JSON over HTTP to the API base URL on a background thread. The listener hears
 * progress start, then progress end followed by either the model ConsumerAPIResultProcessor built
 * or the error, all on the main thread; a callback is dropped when onBeforeAPICallback is false.
 */
public class ConsumerAPIClient {

    /**
     * Static, so all clients share one pool. A cached pool starts a thread whenever none is idle,
     * so calls run in parallel and may finish in any order.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final ConsumerAPIClientListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ConsumerAPIClient(ConsumerAPIClientListener listener) {
        mListener = listener;
    }

    public void getMappingFields(String progressText, int requestCode, JSONObject body) {
        call(new ConsumerAPIClientParams(APIEndpoint.GET_MAPPED_FIELDS, requestCode, progressText, body, null));
    }

    /**
     * Splits a free-text address into components, delivered as a FillrAddressComponentList.
     */
    public void getPlaceDetails(String progressText, int requestCode, String addressText) {
        call(new ConsumerAPIClientParams(APIEndpoint.GET_PLACE_DETAILS, requestCode, progressText, null, addressText));
    }

    private void call(final ConsumerAPIClientParams params) {
        final int requestCode = params.getRequestCode();
        final APIEndpoint endpoint = params.getEndpoint();
        // This is posted before the request starts. The result is posted later to the same
        // main-thread handler, which runs its queue in order, so progress start comes first.
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onConsumerAPICallProgressStart(requestCode, params.getProgressText());
            }
        });
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConsumerAPIResponse response;
                try {
                    String json = send(params);
                    response = new ConsumerAPIResponse(ConsumerAPIResultProcessor.getModelObjectFromJSON(json, params), params);
                } catch (ConsumerClientException e) {
                    response = new ConsumerAPIResponse(e, params);
                } catch (Exception e) {
                    // Any other failure, such as a timeout, is wrapped with the endpoint's
                    // description, e.g. "mapped fields: java.net.SocketTimeoutException".
                    response = new ConsumerAPIResponse(new ConsumerClientException(endpoint.getDesc() + ": " + e), params);
                }
                final ConsumerAPIResponse result = response;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConsumerAPICallProgressEnd(requestCode, result);
                        try {
                            // When getData throws, the exception goes to onConsumerAPIError
                            // instead. After progress end, the listener gets either the data or an
                            // error.
                            mListener.onConsumerAPIData(requestCode, endpoint, result.getData());
                        } catch (ConsumerClientException e) {
                            mListener.onConsumerAPIError(requestCode, endpoint, e);
                        }
                    }
                });
            }
        });
    }

    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs on the main thread when the callback runs, not when it is posted.
                // A listener that stops accepting callbacks in the meantime gets none.
                if (mListener.onBeforeAPICallback()) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Returns the body of a 2xx answer; any other status becomes a ConsumerClientException carrying it.
     */
    private static String send(ConsumerAPIClientParams params) throws Exception {
        String url = params.getEndpoint().getUrl().toString();
        if (params.getQuery() != null) {
            // URLEncoder uses form encoding, so "1 Main St" becomes "?q=1+Main+St".
            url += "?q=" + URLEncoder.encode(params.getQuery(), "UTF-8");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A body makes the call a POST of the JSON text. Without a body the connection keeps
            // its default method, GET.
            if (params.getBody() != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(params.getBody().toString().getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 301 or 500
            // throws.
            if (status / 100 != 2) {
                throw new ConsumerClientException(status, params.getEndpoint().getDesc() + ": HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs whether send returns or throws, so the connection is released either way.
            conn.disconnect();
        }
    }
}
