/*
 * Sends field-mapping requests to the ApiServer stub through ConsumerAPIClient and checks the
 * results. requestMapping builds the body with FillrMappings.buildRequest, starts the call, and
 * then pumps the main looper until the progress-end callback marks the listener ended. One test
 * checks the parsed FillrMappedFields, and the other checks that a wrong secret leaves no data and
 * a 401 error.
 */
package com.quatalor.core.apiclientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quatalor.apistub.ApiServer;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.core.model.ModelBase;

import java.util.Arrays;

import net.nordedex.schema.FillrSchemaConst;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsumerAPIClientTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, and its address is published before any
        // request is built.
        server = ApiServer.start(0);
        System.setProperty("quatalor.api.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void mappingRequestComesBackAsMappedFields() throws Exception {
        Listener listener = requestMapping("{\"fields\":["
                + "{\"name\":\"fname\",\"label\":\"First name\",\"autocomplete\":\"given-name\"},"
                + "{\"name\":\"q\",\"label\":\"Search\"},"
                + "{\"name\":\"email\",\"label\":\"E-mail\",\"autocomplete\":\"email\"}],"
                + "\"location\":{\"domain\":\"shop.example\"}}", ApiServer.SECRET);

        FillrMappedFields fields = (FillrMappedFields) listener.data;
        // Three fields go in but two namespaces come back, in request order: the search field q,
        // which has no autocomplete hint, is left unmapped.
        assertEquals(Arrays.asList(FillrSchemaConst.FIRSTNAMEPATH, "ContactDetails.Emails.Email.Address"), fields.getFieldNamespaces());
        assertNotNull(fields.getFillId());
        assertEquals("shop.example", fields.getMappingInfo().getString("domain"));
        assertTrue(fields.getMappingErrors().isEmpty());
    }

    @Test
    public void wrongSecretGives401() throws Exception {
        Listener listener = requestMapping("{\"fields\":[{\"name\":\"fname\"}]}", "not the secret");

        assertNull(listener.data);
        // With a wrong secret no data callback arrives, and the error carries the HTTP status.
        assertEquals(401, listener.error.getResponseCode());
    }

    private static Listener requestMapping(String fieldsJson, String secret) throws Exception {
        JSONObject body = FillrMappings.buildRequest(RuntimeEnvironment.getApplication(), fieldsJson, "1", "1.0", ApiServer.DEV_KEY, secret);
        Listener listener = new Listener();
        new ConsumerAPIClient(listener).getMappingFields("getting mapping data", 1, body);
        // Up to 500 rounds of a 10 ms sleep, about 5 s, give the request time to complete, and
        // idling the main looper delivers the listener callbacks; the assertion below fails if it
        // never ended.
        for (int i = 0; i < 500 && !listener.ended; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(listener.ended);
        return listener;
    }

    /**
     * Records what the client reports: ended is set on progress end, which the polling loop waits
     * for, and data or error hold the result.
     */
    private static class Listener implements ConsumerAPIClientListener {
        boolean ended;
        ModelBase data;
        ConsumerClientException error;

        public boolean onBeforeAPICallback() {
            return true;
        }

        public void onConsumerAPILog(int requestId, String log) {
        }

        public void onConsumerAPICallProgressStart(int requestId, String progressText) {
        }

        public void onConsumerAPICallProgressEnd(int requestId, ConsumerAPIResponse response) {
            ended = true;
        }

        public void onConsumerAPIError(int requestId, APIEndpoint endpoint, ConsumerClientException exception) {
            error = exception;
        }

        public void onConsumerAPIData(int requestId, APIEndpoint endpoint, ModelBase data) {
            this.data = data;
        }
    }
}
