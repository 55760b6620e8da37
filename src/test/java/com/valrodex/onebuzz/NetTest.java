/*
 * Calls Net.request against the running stubs.Pager, whose recorded requests show what went on the
 * wire. The tests check how status codes and JSON bodies end up in Net.Result. The last test
 * builds Results by hand, to fix the ok() and retryable() rules apart from any network.
 */
package com.valrodex.onebuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Pager;

/** Net.request, the JSON-over-HTTPS plumbing of every job, against the pager stand-in. */
public class NetTest extends OnPhone {

    @Test
    public void requestSendsHeadersAndJsonAndReadsTheData() throws Exception {
        // A non-ASCII business name checks that the reply is decoded as UTF-8.
        pager.order("A12", "Café Ünï", "");
        String token = pager.find("A12").token;
        JSONObject body = new JSONObject().put("event_id", JSONObject.NULL).put("note", "Grüße");
        Net.Result r = Net.request("POST", Config.API_URL + "buzzer/coming.php", token, body, "agent/1");
        assertTrue(r.ok());
        assertEquals(200, r.code);
        assertEquals("Café Ünï", r.data().getJSONObject("business").getString("name"));
        Pager.Request sent = pager.requests.get(0);
        Headers h = sent.headers;
        assertEquals("application/json", h.getFirst("Accept"));
        assertEquals("agent/1", h.getFirst("User-Agent"));
        assertEquals("agent/1", h.getFirst("X-OneBuzz-App"));
        assertEquals(token, h.getFirst("X-Buzzer-Token"));
        assertEquals("application/json; charset=utf-8", h.getFirst("Content-Type"));
        // Content-Length counts UTF-8 bytes, not chars: ü and ß take two bytes each, so the header
        // exceeds the string's length.
        assertEquals(String.valueOf(body.toString().getBytes(StandardCharsets.UTF_8).length), h.getFirst("Content-Length"));
        assertEquals(body.toString(), sent.body);
        assertEquals("POST", sent.method);

        // A GET with no token and no body sends no token header and an empty body.
        Net.request("GET", Config.API_URL + "app/push-config.php", null, null, "agent/1");
        assertNull(pager.requests.get(1).headers.getFirst("X-Buzzer-Token"));
        assertEquals("", pager.requests.get(1).body);
    }

    @Test
    public void failuresAreReadIntoTheResult() {
        Net.Result missing = Net.request("GET", Config.API_URL + "buzzer/status.php", "t".repeat(40), null, "a");
        assertEquals(404, missing.code);
        assertEquals("BUZZER_NOT_FOUND", missing.errorCode);
        assertEquals("This buzzer does not exist.", missing.errorMessage);
        assertFalse(missing.ok());
        assertFalse(missing.retryable());

        // The home page answers 404 with no JSON, so json stays null and errorCode is empty rather
        // than null.
        Net.Result page = Net.request("GET", Config.HOME_URL, null, null, "a");
        assertEquals(404, page.code);
        assertNull(page.json);
        assertEquals("", page.errorCode);

        // The pager answers the next request with 503.
        pager.fail(503, 1);
        Net.Result down = Net.request("GET", Config.API_URL + "app/push-config.php", null, null, "a");
        assertEquals("UNAVAILABLE", down.errorCode);
        assertTrue(down.retryable());

        // Nothing answers on port 9, so the result has code 0 and still counts as retryable.
        Net.Result unreachable = Net.request("GET", "https://pickup-alerts.example:9/api/", null, null, "a");
        assertEquals(0, unreachable.code);
        assertNull(unreachable.json);
        assertTrue(unreachable.retryable());
    }

    @Test
    public void onlySuccessIsOkAndOnlyPassingFaultsAreRetried() throws Exception {
        Net.Result r = new Net.Result();
        r.code = 200;
        // A 200 alone isn't ok: the body must also carry success true, and even then only code 200
        // passes.
        assertFalse(r.ok());
        r.json = new JSONObject().put("success", false);
        assertFalse(r.ok());
        r.json.put("success", true);
        assertTrue(r.ok());
        r.code = 302;
        assertFalse(r.ok());
        // Retried: no response (0), request timeout, too many requests and server errors. Success
        // and other client errors are not retried.
        for (int code : new int[]{0, 408, 429, 500, 503}) {
            r.code = code;
            assertTrue(r.retryable());
        }
        for (int code : new int[]{200, 400, 401, 404, 409}) {
            r.code = code;
            assertFalse(r.retryable());
        }
    }
}
