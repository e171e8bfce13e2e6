package com.galronix.faucet;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Posts JSON to the app's backend, whose base URL is the backend_url string resource. */
final class BackendClient {
    private final String baseUrl;

    BackendClient(Context context) {
        baseUrl = context.getString(R.string.backend_url).trim();
    }

    boolean configured() {
        return !baseUrl.isEmpty();
    }

    /** Throws when the backend can't be reached or answers other than 2xx. */
    void request(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Backend answered " + code + " for " + path);
            }
        } finally {
            connection.disconnect();
        }
    }
}
