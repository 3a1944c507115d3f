// Stand-in for the app's API server (form field mapping, profile schema, place details, performance stats).
package com.quatalor.apistub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves, on the loopback address:
 * POST /mapping: a signed mapping request; maps its form fields onto schema namespaces.
 * GET /schema: the profile XSD with an ETag; 304 for a matching If-None-Match.
 * GET /place?q=text: the text split into address components.
 * POST /stats: performance stats, printed.
 * Dev keys, secrets and the schema path come from stubs/apistub.properties.
 */
public class ApiServer {

    /** One valid dev key and secret from the settings file. */
    public static final String DEV_KEY = "stand-in-dev-key";
    public static final String SECRET = "stand-in-secret";

    /** Keys FillrMappings.buildRequest adds after signing the payload. */
    private static final String[] ENVELOPE = {"device", "sdk", "user", "version", "user_id", "signature"};

    private final HttpServer mServer;
    private final Properties mSettings = new Properties();

    private ApiServer(int port) throws IOException {
        InputStream in = new FileInputStream("stubs/apistub.properties");
        try {
            mSettings.load(in);
        } finally {
            in.close();
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/mapping", new Handler() {
            void handle(HttpExchange ex, byte[] body) throws Exception {
                onMapping(ex, body);
            }
        });
        mServer.createContext("/schema", new Handler() {
            void handle(HttpExchange ex, byte[] body) throws Exception {
                onSchema(ex);
            }
        });
        mServer.createContext("/place", new Handler() {
            void handle(HttpExchange ex, byte[] body) throws Exception {
                onPlace(ex);
            }
        });
        mServer.createContext("/stats", new Handler() {
            void handle(HttpExchange ex, byte[] body) throws Exception {
                System.out.println("stats: " + new String(body, StandardCharsets.UTF_8));
                ex.sendResponseHeaders(204, -1);
            }
        });
        mServer.start();
    }

    /** Starts a server on the given loopback port, 0 for a free one. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Runs on the port given as the first argument (default 8080) until killed. */
    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at " + server.getBaseUrl());
    }

    private File schemaFile() {
        return new File(mSettings.getProperty("schema.file", "src/main/assets/schema.xsd"));
    }

    private void onMapping(HttpExchange ex, byte[] body) throws Exception {
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 400, error("BAD_REQUEST"));
            return;
        }
        JsonObject sdk = object(request, "sdk");
        JsonObject signature = object(request, "signature");
        String secret = mSettings.getProperty("devkey." + string(sdk, "dev_key"));
        String hmac = string(signature, "hmac");
        JsonObject payload = request.deepCopy();
        for (String key : ENVELOPE) {
            payload.remove(key);
        }
        if (secret == null || hmac == null || !MessageDigest.isEqual(
                hmac.getBytes(StandardCharsets.UTF_8), sign(secret, payload).getBytes(StandardCharsets.UTF_8))) {
            send(ex, 401, error("UNAUTHORISED"));
            return;
        }

        JsonArray formFields = payload.has("fields") && payload.get("fields").isJsonArray()
                ? payload.getAsJsonArray("fields") : new JsonArray();
        FieldMapper mapper = FieldMapper.read(schemaFile());
        String fillId = UUID.randomUUID().toString();
        JsonArray fields = new JsonArray();
        JsonArray infoFields = new JsonArray();
        for (int i = 0; i < formFields.size(); i++) {
            JsonObject field = formFields.get(i).isJsonObject() ? formFields.get(i).getAsJsonObject() : new JsonObject();
            String name = string(field, "name");
            String namespace = mapper.map(name, string(field, "label"), string(field, "autocomplete"));
            if (namespace != null) {
                JsonObject mapped = new JsonObject();
                JsonArray params = new JsonArray();
                params.add(namespace);
                mapped.add("params", params);
                fields.add(mapped);

                JsonObject info = new JsonObject();
                info.addProperty("index", i);
                info.addProperty("name", name);
                info.addProperty("namespace", namespace);
                infoFields.add(info);
            }
        }
        JsonObject mappingInfo = new JsonObject();
        mappingInfo.addProperty("fill_id", fillId);
        mappingInfo.addProperty("domain", string(object(payload, "location"), "domain"));
        mappingInfo.add("fields", infoFields);

        JsonArray errors = new JsonArray();
        if (formFields.size() == 0) {
            errors.add("NO_INPUT");
        } else if (fields.size() == 0) {
            errors.add("NO_FIELDS");
        }
        JsonObject response = new JsonObject();
        response.addProperty("fill_id", fillId);
        response.add("fields", fields);
        response.add("mapping_info", mappingInfo);
        response.add("errors", errors);
        send(ex, 200, response);
    }

    private void onSchema(HttpExchange ex) throws Exception {
        byte[] xsd = Files.readAllBytes(schemaFile().toPath());
        StringBuilder etag = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(xsd)) {
            etag.append(String.format("%02x", b & 0xff));
        }
        etag.append('"');
        ex.getResponseHeaders().set("ETag", etag.toString());
        if (etag.toString().equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(200, xsd.length);
        OutputStream out = ex.getResponseBody();
        out.write(xsd);
        out.close();
    }

    private void onPlace(HttpExchange ex) throws Exception {
        String text = "";
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("q=")) {
                    text = URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
        }
        JsonArray components = new JsonArray();
        for (Map.Entry<String, String> part : AddressSplitter.split(text).entrySet()) {
            JsonObject component = new JsonObject();
            component.addProperty("long_name", part.getValue());
            JsonArray types = new JsonArray();
            types.add(part.getKey());
            component.add("types", types);
            components.add(component);
        }
        JsonObject response = new JsonObject();
        response.add("address_components", components);
        send(ex, 200, response);
    }

    /**
     * The client's signature: lower-case hex HMAC-SHA256 of the canonical JSON text (see
     * canonical) keyed with the secret's UTF-8 bytes; an empty key is the same as one zero byte.
     */
    static String sign(String secret, JsonElement payload) throws Exception {
        StringBuilder text = new StringBuilder();
        canonical(text, payload);
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.length > 0 ? key : new byte[1], "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Sorted keys, no whitespace, minimal string escapes, plain decimal numbers. */
    private static void canonical(StringBuilder out, JsonElement value) {
        if (value.isJsonObject()) {
            Map<String, JsonElement> sorted = new TreeMap<String, JsonElement>();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                sorted.put(e.getKey(), e.getValue());
            }
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, JsonElement> e : sorted.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                quote(out, e.getKey());
                out.append(':');
                canonical(out, e.getValue());
            }
            out.append('}');
        } else if (value.isJsonArray()) {
            out.append('[');
            JsonArray arr = value.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                canonical(out, arr.get(i));
            }
            out.append(']');
        } else if (value.isJsonNull()) {
            out.append("null");
        } else {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isNumber()) {
                out.append(new BigDecimal(p.getAsString()).stripTrailingZeros().toPlainString());
            } else if (p.isBoolean()) {
                out.append(p.getAsBoolean());
            } else {
                quote(out, p.getAsString());
            }
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    private static JsonObject object(JsonObject obj, String key) {
        return obj != null && obj.has(key) && obj.get(key).isJsonObject() ? obj.getAsJsonObject(key) : null;
    }

    private static String string(JsonObject obj, String key) {
        return obj != null && obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : null;
    }

    private static JsonObject error(String code) {
        JsonObject json = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(code);
        json.add("errors", errors);
        return json;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Reads the request body, then answers; an exception becomes a 500. */
    private abstract static class Handler implements HttpHandler {
        abstract void handle(HttpExchange ex, byte[] body) throws Exception;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                handle(ex, body.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        }
    }
}
