/*
 * Checks that DownloadSchemaService fetches the schema file from a local ApiServer and keeps its
 * ETag. It then checks that a second run leaves the deleted file absent and the ETag unchanged.
 * The server's base URL is put in the "quatalor.api.url" system property before the service is
 * built.
 */
package com.quatalor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatalor.apistub.ApiServer;

import java.io.File;

import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.SchemaFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadSchemaServiceTest {

    @Test
    public void downloadWithCurrentETagGets304() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("quatalor.api.url", server.getBaseUrl());
        try {
            DownloadSchemaService service = Robolectric.buildIntentService(DownloadSchemaService.class).create().get();
            File file = SchemaFactory.getDownloadedSchemaFile(service);

            // onHandleIntent is called directly, so the download runs on the test thread and has
            // finished before the assertions.
            service.onHandleIntent(new Intent());
            assertTrue(file.exists());
            String etag = AuthenticationStore_.getInstance_(service).xsdETag();
            assertFalse(etag.isEmpty());

            // With the stored ETag the server answers 304, so nothing is written again.
            assertTrue(file.delete());
            service.onHandleIntent(new Intent());
            assertFalse(file.exists());
            assertEquals(etag, AuthenticationStore_.getInstance_(service).xsdETag());
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop();
        }
    }
}
