/*
 * Runs one conditional GET per intent on the IntentService worker thread. A 200 body is streamed
 * into a .part file beside the schema file and renamed over it. Only then is the new ETag saved
 * and the shared Schema reloaded. An IOException anywhere before the ETag is saved leaves the
 * stored ETag unchanged; it is logged and the intent ends.
 */
package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.quatalor.core.apiclientv2.APIEndpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.SchemaFactory;
import net.nordedex.schema.Schema_;

/**
 * Asks the API for the profile schema with the stored ETag. A newer schema is kept where
 * SchemaFactory looks first, its ETag stored, and the shared schema reloaded; a 304 leaves all as
 * it is. Stops when done.
 */
public class DownloadSchemaService extends IntentService {

    private static final String TAG = DownloadSchemaService.class.getSimpleName();

    public DownloadSchemaService() {
        super("DownloadSchemaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AuthenticationStore store = AuthenticationStore_.getInstance_(this);
        try {
            HttpURLConnection conn = (HttpURLConnection) APIEndpoint.GET_SCHEMA.getUrl().openConnection();
            try {
                String etag = store.xsdETag();
                // With no stored ETag the request is unconditional, so the server sends the full
                // schema.
                if (etag != null && etag.length() > 0) {
                    conn.setRequestProperty("If-None-Match", etag);
                }
                // Any status other than 200, including 304, skips the write and leaves the file
                // and ETag as they were.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File file = SchemaFactory.getDownloadedSchemaFile(this);
                    // Writing to a separate .part file leaves the existing schema file untouched
                    // until the rename switches it.
                    File part = new File(file.getPath() + ".part");
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    in.close();
                    if (!part.renameTo(file)) {
                        throw new IOException("could not replace " + file);
                    }
                    // Saved only after the file is in place, so a failed download retries with the
                    // old tag next time.
                    store.setXsdETag(conn.getHeaderField("ETag"));
                    Schema_.getInstance_(this).forceLoadSchema(this);
                }
            } finally {
                // Runs on both success and failure, so each intent releases its connection.
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "schema download failed: " + e);
        }
    }
}
