/*
 * Checks TypeServer's HTTP routes over raw sockets. Before every test, MainActivity is set up,
 * which starts the server. Each test then sends requests through call(), which opens one
 * connection per request and reads until the server closes it. json() parses the reply body, and
 * room() creates a fresh room so that its revision count starts from the beginning.
 */
package com.jaldalin.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The only tests that start TypeServer, on 127.0.0.1:8787, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class TypeServerTest {

    @Before
    public void launch() {
        // This runs before every test, and the server may not be listening yet, which is why
        // call() retries refused connections.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startAnswersOnPort8787() throws Exception {
        assertTrue(call("GET", "/", "").startsWith("HTTP/1.1 "));
    }

    @Test
    public void createGivesIdAndPageUrl() throws Exception {
        JSONObject out = json(call("POST", "/api/type", ""));
        String id = out.getString("id");
        // The id must be exactly 16 lowercase hex digits; passing it as the message shows the
        // failing value.
        assertTrue(id, id.matches("[0-9a-f]{16}"));
        String pageUrl = out.getString("pageUrl");
        // An empty pageUrl is accepted; otherwise it must end in the /teclado/ path that
        // phonePageServesTheRoom fetches.
        assertTrue(pageUrl, pageUrl.isEmpty() || pageUrl.endsWith("/teclado/" + id));
    }

    @Test
    public void updateKeepsTheWriteRules() throws Exception {
        String path = "/api/type/" + room();
        JSONObject body = new JSONObject();
        // These values are oversized on purpose: label 100→80, inputMode 30→20, maxLength 999→400
        // and value 500→400 chars are the clamps asserted below.
        body.put("label", "L".repeat(100));
        body.put("inputMode", "m".repeat(30));
        body.put("maxLength", 999);
        body.put("value", "v".repeat(500));
        body.put("type", "password");
        body.put("writer", "phone");
        JSONObject room = json(call("POST", path, body.toString()));
        assertEquals(80, room.getString("label").length());
        assertEquals(20, room.getString("inputMode").length());
        assertEquals(400, room.getInt("maxLength"));
        assertEquals(400, room.getString("value").length());
        assertEquals("password", room.getString("type"));
        assertEquals("phone", room.getString("writer"));
        // The first write on a fresh room gives revision 1, and each accepted write adds one.
        assertEquals(1, room.getInt("rev"));

        // Fields left out are not asserted. maxLength -5 clamps to 0, "number" is refused so
        // "password" stays, and an unknown writer becomes "tv" rather than keeping "phone".
        room = json(call("POST", path, "{\"maxLength\":-5,\"type\":\"number\",\"writer\":\"x\"}"));
        assertEquals(0, room.getInt("maxLength"));
        assertEquals("password", room.getString("type"));
        assertEquals("tv", room.getString("writer"));
        assertEquals(2, room.getInt("rev"));
        // A GET must return exactly the state that the last POST reply showed, compared as JSON
        // text.
        assertEquals(room.toString(), json(call("GET", path, "")).toString());
    }

    @Test
    public void errorsAndPreflight() throws Exception {
        // A well-formed unknown id and a malformed id must both give the same 404 error.
        for (String id : new String[] {"0123456789abcdef", "ABC"}) {
            String reply = call("GET", "/api/type/" + id, "");
            assertTrue(reply, reply.startsWith("HTTP/1.1 404"));
            assertEquals("Sala expirada", json(reply).getString("error"));
        }
        String preflight = call("OPTIONS", "/api/type", "");
        assertTrue(preflight, preflight.startsWith("HTTP/1.1 204"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Origin: *"));
        String other = call("GET", "/nada", "");
        // Unknown paths get a plain-text body, so the reply ends with the message itself.
        assertTrue(other, other.startsWith("HTTP/1.1 404") && other.endsWith("Nao encontrado"));
    }

    @Test
    public void phonePageServesTheRoom() throws Exception {
        String id = room();
        String page = call("GET", "/teclado/" + id, "");
        assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("Content-Type: text/html"));
        assertTrue(page.contains(id));
        // The page's room placeholder must be fully replaced by the id.
        assertFalse(page.contains("__ROOM__"));
        String gone = call("GET", "/teclado/0123456789abcdef", "");
        assertTrue(gone, gone.startsWith("HTTP/1.1 404") && gone.contains("Sala expirada"));
    }

    private static String room() throws Exception {
        return json(call("POST", "/api/type", "")).getString("id");
    }

    private static JSONObject json(String reply) throws Exception {
        // The body starts after the first blank line (CRLF CRLF) that ends the HTTP head.
        return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
    }

    /** One request to the server on this machine; the full reply, head and body. */
    private static String call(String method, String path, String body) throws Exception {
        // Content-Length counts UTF-8 bytes, not chars.
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", 8787)) {
                OutputStream out = socket.getOutputStream();
                out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: "
                        + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(content);
                out.flush();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // This reads until the server closes the socket, so a server that kept the
                // connection open would hang here.
                in.transferTo(reply);
                return reply.toString(StandardCharsets.UTF_8);
            } catch (ConnectException notYet) {
                // Attempts 0 to 49 each sleep 100 ms, so refusals are retried for about 5 s before
                // the 51st is thrown.
                if (attempt >= 50) throw notYet;
                Thread.sleep(100);
            }
        }
    }
}
