package com.eldatec.libs.billing.google;

import com.eldatec.libs.core.HttpJson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

/**
 * The HTTP exchange with one receipt verifier: POSTs the verification request and reads the
 * verifier's answer. The verifiers' base address is a setting; when it is set, each request goes
 * to it with the path of the address it was given, so runs and tests reach a local server.
 */
public class ReceiptVerifierServer {

    /** The receipt verifiers' base address; unset, each verifier's own address is used. */
    static final String SERVER_SETTING = "com.eldatec.libs.billing.google.server";

    public enum Code {
        SUCCESS,
        KEEP_TRYING,
        FAILURE
    }

    public static class Result {
        public final Code code;
        public final String signature;
        public final long timestamp;
        public final long subscriptionExpireTimestampSec;

        Result(Code code, String signature, long timestamp, long subscriptionExpireTimestampSec) {
            this.code = code;
            this.signature = signature;
            this.timestamp = timestamp;
            this.subscriptionExpireTimestampSec = subscriptionExpireTimestampSec;
        }
    }

    /**
     * A network error or an answer that is not a verifier's throws.
     */
    public Result verify(String address, JSONObject request) throws IOException, JSONException {
        String base = System.getProperty(SERVER_SETTING);
        // Only the address's path is kept; its host, port and query are dropped. The path starts
        // with '/', so the base is given without a trailing one.
        String target = base == null ? address : base + new URL(address).getPath();
        JSONObject answer = new JSONObject(HttpJson.post(target, null, request.toString()));
        // A missing "code" throws JSONException and an unknown one throws
        // IllegalArgumentException. The other fields are optional: a missing signature reads as ""
        // and a missing timestamp as 0.
        return new Result(Code.valueOf(answer.getString("code")),
                answer.optString("signature"),
                answer.optLong("timestamp"),
                answer.optLong("subscriptionExpireTimestampSec"));
    }
}
