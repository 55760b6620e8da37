package com.valrodex.onebuzz;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Decides which URLs are the app's own.
 *
 * Only its own origin over HTTPS counts.
 */
final class Config {

    static final String BASE_URL = "https://pickup-alerts.example/";
    static final String HOME_URL = BASE_URL + "customer/";
    static final String API_URL = BASE_URL + "api/";

    private static final Uri BASE = Uri.parse(BASE_URL);

    // A whole-string match on the token character class and length.
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{32,100}");

    private Config() {}

    /**
     * Whether this is our scheme, host and port, under our base path.
     *
     * Scheme and host compare exactly and case-insensitively.
     */
    static boolean isOwnUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !"https".equalsIgnoreCase(scheme)
                || !host.equalsIgnoreCase(BASE.getHost())) {
            return false;
        }
        int port = uri.getPort();
        // -1 means no port was given. An explicit 443 is accepted as the HTTPS default.
        if (port != -1 && port != 443) {
            return false;
        }

        // A URI with no path is treated as the root.
        String path = uri.getPath() == null ? "/" : uri.getPath();
        String prefix = BASE.getPath() == null ? "/" : BASE.getPath();
        // startsWith is a plain string prefix test. The second test accepts the base path written
        // without its trailing slash, so an empty path becomes "/" and matches.
        return path.startsWith(prefix) || (path + "/").equals(prefix);
    }

    /** Whether the string is a well-formed token. */
    static boolean validToken(String t) {
        // matches() requires the whole string to fit: 32 to 100 of these characters. Null is
        // rejected.
        return t != null && TOKEN.matcher(t).matches();
    }

    // --- native buzzer ---

    /** Our buzzer.php for a token. */
    static String buzzerUrl(String t) {
        // Encoding keeps any reserved characters in the token from breaking the query.
        return BASE_URL + "customer/buzzer.php?t=" + Uri.encode(t);
    }

    /**
     * The well-formed token from one of our buzzer.php or join.php URLs, or null.
     */
    static String buzzerToken(Uri uri) {
        if (!isOwnUrl(uri)) {
            return null;
        }
        String path = uri.getPath();
        // Compared exactly, so a trailing slash or different case rejects the URL.
        String buzzer = BASE.getPath() + "customer/buzzer.php";
        String join = BASE.getPath() + "customer/join.php";
        if (path == null || !(path.equals(buzzer) || path.equals(join))) {
            return null;
        }
        try {
            // With several t parameters only the first is read. Any runtime failure while parsing
            // the query counts as no token.
            String t = uri.getQueryParameter("t");
            return validToken(t) ? t : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

}
