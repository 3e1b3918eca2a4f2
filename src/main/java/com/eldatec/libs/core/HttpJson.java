/*
 * Sends one JSON POST with HttpURLConnection and returns the whole response body as UTF-8 text, or
 * throws IOException. The connection is disconnected in the finally block whether the call returns
 * or throws.
 */
package com.eldatec.libs.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The JSON POST that the libraries' clients make to their servers.
 */
public class HttpJson {

    /**
     * Applies to both connecting and reading, so a stalled server fails the call after 15 seconds
     * at either stage.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * POSTs body with the given headers and returns the answer's text. A network error or an
     * answer outside 2xx throws.
     */
    public static String post(String address, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Set before the caller's headers, so a caller header with the same name replaces it.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Asking for the code sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // A 204 passes and its empty body yields an empty string, while a 304 or 500 throws
            // without the body being read.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream; the loop stops on any value not above 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return answer.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }
}
