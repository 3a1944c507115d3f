package com.quatalor.core.utilities;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs request payloads for the API.
 */
public class PayloadSigningUtil {

    /**
     * Lower-case hex HMAC-SHA256, keyed with the UTF-8 bytes of the secret (null counts as ""), of
     * the payload's canonical JSON text in UTF-8: object keys sorted, no whitespace, strings escaping
     * only quote, backslash and control characters (as \\u00xx), numbers in plain decimal without
     * trailing zeros (1.0 gives 1).
     */
    public static String calculateSignature(JSONObject payload, String merchantHMAC) throws JSONException {
        StringBuilder text = new StringBuilder();
        appendCanonical(text, payload);
        try {
            byte[] key = (merchantHMAC != null ? merchantHMAC : "").getBytes("UTF-8");
            Mac mac = Mac.getInstance("HmacSHA256");
            // HMAC pads its key with zero bytes, so an empty key equals one zero byte, which the
            // key spec accepts.
            mac.init(new SecretKeySpec(key.length > 0 ? key : new byte[1], "HmacSHA256"));
            byte[] digest = mac.doFinal(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void appendCanonical(StringBuilder out, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            List<String> keys = new ArrayList<String>();
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                appendString(out, keys.get(i));
                out.append(':');
                appendCanonical(out, obj.get(keys.get(i)));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                appendCanonical(out, arr.get(i));
            }
            out.append(']');
        } else if (value instanceof Number) {
            out.append(new BigDecimal(value.toString()).stripTrailingZeros().toPlainString());
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else {
            appendString(out, value.toString());
        }
    }

    private static void appendString(StringBuilder out, String s) {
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
}
