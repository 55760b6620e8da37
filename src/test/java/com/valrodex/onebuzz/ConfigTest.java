/*
 * Pins down the Config rules with tables of inputs: which URIs count as the app's own, which pages
 * yield a buzzer token, and which strings are valid tokens. It runs under Robolectric so that
 * android.net.Uri parses for real.
 */
package com.valrodex.onebuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the app's own links and tokens. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * The string is 38 characters long and holds every kind of character a token may use:
     * lower-case letters, underscore, hyphen and digits. At that length it is valid on its own.
     */
    private static final String T = "abcdefghijklmnopqrstuvwxyz_-0123456789";

    @Test
    public void ownUrlIsHttpsOnTheOwnHostAndPort() {
        // Scheme and host match in any case, an explicit :443 equals the default port, and the
        // path may be empty.
        for (String own : new String[]{"https://pickup-alerts.example/", "HTTPS://Pickup-Alerts.Example/x",
                "https://pickup-alerts.example:443/customer/", "https://pickup-alerts.example"}) {
            assertTrue(own, Config.isOwnUrl(Uri.parse(own)));
        }
        // Foreign: plain http, another port, a host that only begins with the own host, the own
        // host in the path, file:, and a string with no scheme.
        for (String other : new String[]{"http://pickup-alerts.example/", "https://pickup-alerts.example:8443/",
                "https://pickup-alerts.example.evil/", "https://evil.example/pickup-alerts.example/",
                "file:///customer/", "pickup-alerts.example/customer/"}) {
            assertFalse(other, Config.isOwnUrl(Uri.parse(other)));
        }
        assertFalse(Config.isOwnUrl(null));
    }

    @Test
    public void buzzerTokenComesFromBuzzerAndJoinPagesOnly() {
        String base = "https://pickup-alerts.example/customer/";
        assertEquals(T, Config.buzzerToken(Uri.parse(base + "buzzer.php?t=" + T)));
        // join.php yields the token too, other parameters are ignored, and when t repeats the
        // first value wins.
        assertEquals(T, Config.buzzerToken(Uri.parse(base + "join.php?x=1&t=" + T + "&t=other" + T)));
        // The path must be exactly buzzer.php or join.php in that case, the token must be valid,
        // and the link must be the app's own.
        for (String not : new String[]{base + "buzzer.php/?t=" + T, base + "Buzzer.php?t=" + T,
                base + "menu.php?t=" + T, base + "buzzer.php?t=short", base + "buzzer.php",
                "http://pickup-alerts.example/customer/buzzer.php?t=" + T}) {
            assertNull(not, Config.buzzerToken(Uri.parse(not)));
        }
        assertEquals(base + "buzzer.php?t=" + T, Config.buzzerUrl(T));
    }

    @Test
    public void validTokenIs32To100SafeCharacters() {
        assertTrue(Config.validToken("a".repeat(32)));
        // 38 + 62 = 100 characters, the upper bound; 101 fails below.
        assertTrue(Config.validToken(T + "A".repeat(62)));
        assertFalse(Config.validToken("a".repeat(31)));
        assertFalse(Config.validToken("a".repeat(101)));
        assertFalse(Config.validToken(T + "!"));
        assertFalse(Config.validToken(T + "\n"));
        assertFalse(Config.validToken(null));
    }
}
