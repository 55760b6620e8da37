package com.valrodex.onebuzz;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal JSON-over-HTTP plumbing built on {@link HttpURLConnection}.
 *
 * Calls are synchronous and must stay off the main thread.
 */
final class Net {

    /** Outcome of one request. */
    static final class Result {
        /**
         * An HTTP status, or 0 when the request failed before a status was read.
         */
        int code;
        JSONObject json;

        /** Machine-readable error code, when the API refused the call. */
        String errorCode = "";
        String errorMessage = "";

        /** True only for a 2xx with success set. */
        boolean ok() {
            // A 2xx without a parseable body, or with success missing, is not ok.
            return code >= 200 && code < 300 && json != null && json.optBoolean("success", false);
        }

        JSONObject data() {
            return json == null ? null : json.optJSONObject("data");
        }

        /** A transport failure, timeout, rate limit or server-side fault is worth retrying later. */
        boolean retryable() {
            // Example: 404 is final, while 0, 408, 429 and 503 may succeed later.
            return code == 0 || code == 408 || code == 429 || code >= 500;
        }
    }

    private Net() {
    }

    /** The package's version name, or "1.0" when it can't be read. */
    static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The fallback "1.0" is also used when versionName is unset.
            return info.versionName == null ? "1.0" : info.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return "1.0";
        }
    }

    /** The package's version code, or 1 when it can't be read. */
    static int versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int cast keeps only the low 32 bits of the long version code.
            return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return 1;
        }
    }

    /** Sent with the app's traffic so the server can recognise it. */
    static String appToken(Context context) {
        return "OneBuzzApp/" + versionName(context) + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Performs one request. I/O and runtime failures are reported as code 0 instead of thrown.
     *
     * @param token  sent as X-Buzzer-Token when non-null
     * @param body   serialised as JSON when non-null
     */
    static Result request(String method, String endpoint, String token,
                          JSONObject body, String agent) {
        Result result = new Result();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", agent);
            // The agent string goes out twice, as User-Agent and as X-OneBuzz-App.
            conn.setRequestProperty("X-OneBuzz-App", agent);
            if (token != null) conn.setRequestProperty("X-Buzzer-Token", token);

            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends Content-Length as the UTF-8 byte count, not the
                // character count.
                conn.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(payload);
                }
            }

            result.code = conn.getResponseCode();
            // 4xx and 5xx bodies come from the error stream, which may be null; in that case raw
            // stays empty.
            InputStream in = result.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String raw = in == null ? "" : readAll(in);

            if (!raw.isEmpty()) {
                try {
                    result.json = new JSONObject(raw);
                } catch (JSONException ignored) {
                    // Not JSON; leave json unset.
                    result.json = null;
                }
            }
            // Error details are filled only when success is false and an "error" object exists;
            // otherwise they stay "".
            if (result.json != null && !result.json.optBoolean("success", false)) {
                JSONObject error = result.json.optJSONObject("error");
                if (error != null) {
                    result.errorCode = error.optString("code", "");
                    result.errorMessage = error.optString("message", "");
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Transport failure: report code 0 so the caller treats it as retryable.
            result.code = 0;
            result.json = null;
        } finally {
            // Runs on every path, including failures.
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            int total = 0;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
                // Stops once more than 524,288 bytes are read; one 8,192-byte buffer can
                // overshoot, so at most 532,480 bytes are kept. A cut reply usually fails JSON
                // parsing, leaving json null.
                if (total > 512 * 1024) break; // cap the size of a reply
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
