/*
 * Runs a one-request-per-connection HTTP server on port 8787 that holds shared JSON state per
 * room, so a phone page and the TV can exchange one field's text. A single accept thread hands
 * each socket to a pooled worker. handle parses the request, route picks the endpoint, and reply
 * builds the raw bytes. rooms and touched share the same 16-hex ids and are pruned together on
 * every request except OPTIONS.
 */
package com.jaldalin.iptv;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Servidor http minimo dentro do proprio app, na porta 8787.
 *
 * Um estado por sala, na memoria; a sala sem uso por 10 minutos expira.
 *   POST /api/type   -> cria a sala e devolve o id e a url da pagina.
 *   GET  /api/type/<id>
 *   POST /api/type/<id>
 *   GET  /teclado/<id> -> pagina do celular
 */
public final class TypeServer {

    private static final int PORT = 8787;
    /**
     * 10 × 60 × 1000 = 600000 ms; the L suffix makes the product a long.
     */
    private static final long IDLE_MS = 10 * 60 * 1000L;
    /**
     * Each room's JSONObject is also the lock that serializes its reads and writes.
     */
    private static final Map<String, JSONObject> rooms = new ConcurrentHashMap<>();
    /**
     * Last-use times from elapsedRealtime, which keeps counting through sleep and ignores
     * wall-clock changes.
     */
    private static final Map<String, Long> touched = new ConcurrentHashMap<>();
    private static volatile boolean started = false;

    private TypeServer() {}

    public static void start(Context context) {
        if (started) return;
        started = true;
        // Only the application context is kept, so long-lived workers never hold the activity.
        final Context app = context.getApplicationContext();
        final ExecutorService pool = Executors.newCachedThreadPool();
        new Thread(() -> {
            // If binding or accept throws, the loop ends and the error is logged. The server then
            // stays down, because started remains true.
            try (ServerSocket server = new ServerSocket(PORT)) {
                while (true) {
                    final Socket socket = server.accept();
                    pool.execute(() -> handle(socket, app));
                }
            } catch (Exception error) {
                Log.e("TypeServer", "porta fechada", error);
            }
        }, "type-server").start();
    }

    /**
     * Reads a head of at most 8192 bytes byte by byte, then a body of at most 8192 bytes, and
     * writes one response. Any error or timeout just closes the socket.
     */
    private static void handle(Socket socket, Context context) {
        try (Socket s = socket) {
            s.setSoTimeout(8000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            int last = 0;
            int endings = 0;
            while (header.size() < 8192) {
                int b = in.read();
                if (b < 0) return;
                header.write(b);
                // Counts consecutive CRLF pairs. A lone CR keeps the count and any other byte
                // resets it, so \r\n\r\n reaches 2 and ends the head.
                if (last == '\r' && b == '\n') endings++;
                else if (b != '\r') endings = 0;
                last = b;
                if (endings >= 2) break;
            }
            // ISO-8859-1 maps each byte to one char, so no byte is lost or merged.
            String raw = header.toString(StandardCharsets.ISO_8859_1.name());
            int split = raw.indexOf("\r\n\r\n");
            // With no blank line inside 8192 bytes, the connection closes without a reply.
            if (split < 0) return;
            String[] head = raw.substring(0, split).split("\r\n");
            String[] first = head[0].split(" ");
            if (first.length < 2) return;
            String method = first[0];
            String path = first[1];
            int cut = path.indexOf('?');
            // The query string is dropped, so /api/type?x=1 routes like /api/type.
            if (cut >= 0) path = path.substring(0, cut);

            int length = 0;
            for (String line : head) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:". A repeated header keeps the last
                    // value, and a non-numeric one throws and closes the connection.
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            if (length < 0 || length > 8192) length = 0;
            byte[] rawBody = new byte[length];
            int got = 0;
            // read may return fewer bytes than asked. On early EOF, only the got bytes are
            // decoded.
            while (got < length) {
                int n = in.read(rawBody, got, length - got);
                if (n < 0) break;
                got += n;
            }
            String body = new String(rawBody, 0, got, StandardCharsets.UTF_8);

            byte[] reply = route(context, method, path, body);
            s.getOutputStream().write(reply);
            s.getOutputStream().flush();
        } catch (Exception ignore) {
            // conexao caida no meio do caminho nao derruba o servidor
        }
    }

    private static byte[] route(Context context, String method, String path, String body) throws Exception {
        if ("OPTIONS".equals(method)) {
            // A CORS preflight gets an empty 204 without pruning or refreshing rooms.
            return reply(204, "text/plain", "");
        }
        long now = SystemClock.elapsedRealtime();
        // ConcurrentHashMap allows removal while iterating. Example: touched at 0 with now 600001
        // drops the room, while exactly 600000 keeps it.
        for (Map.Entry<String, Long> seen : touched.entrySet()) {
            if (now - seen.getValue() > IDLE_MS) {
                touched.remove(seen.getKey());
                rooms.remove(seen.getKey());
            }
        }
        if ("POST".equals(method) && "/api/type".equals(path)) {
            // 8 random bytes become 16 lowercase hex digits, the form valid accepts.
            byte[] raw = new byte[8];
            new SecureRandom().nextBytes(raw);
            StringBuilder hex = new StringBuilder(16);
            // b & 0xff turns a signed byte such as -1 into 255, printed as ff.
            for (byte b : raw) hex.append(String.format("%02x", b & 0xff));
            String id = hex.toString();
            rooms.put(id, blank());
            touched.put(id, now);
            String ip = lanIp();
            // Without a non-loopback IPv4 address, the client gets the id and an empty pageUrl.
            String pageUrl = ip.isEmpty() ? "" : ("http://" + ip + ":" + PORT + "/teclado/" + id);
            JSONObject out = new JSONObject();
            out.put("id", id);
            out.put("pageUrl", pageUrl);
            return reply(200, "application/json; charset=utf-8", out.toString());
        }
        if (path.startsWith("/api/type/")) {
            String id = path.substring("/api/type/".length());
            // A malformed id skips the lookup and gets the same 404 as an expired room.
            JSONObject room = valid(id) ? rooms.get(id) : null;
            if (room == null) {
                return reply(404, "application/json; charset=utf-8", "{\"error\":\"Sala expirada\"}");
            }
            touched.put(id, now);
            // The room lock keeps a write and the serialized reply consistent when phone and TV
            // arrive together.
            synchronized (room) {
                if ("POST".equals(method)) {
                    // A POST with an empty body still resets writer to tv and bumps rev. Invalid
                    // JSON throws, so no reply is sent.
                    write(room, body.isEmpty() ? new JSONObject() : new JSONObject(body));
                }
                return reply(200, "application/json; charset=utf-8", room.toString());
            }
        }
        if ("GET".equals(method) && path.startsWith("/teclado/")) {
            String id = path.substring("/teclado/".length());
            if (valid(id) && rooms.containsKey(id)) {
                String html;
                try (InputStream in = context.getAssets().open("teclado.html")) {
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) >= 0) page.write(buffer, 0, read);
                    // Every __ROOM__ in the asset page is replaced by the room id.
                    html = page.toString(StandardCharsets.UTF_8.name())
                            .replace("__ROOM__", id);
                }
                return reply(200, "text/html; charset=utf-8", html);
            }
            return reply(404, "text/plain; charset=utf-8", "Sala expirada. Aponte de novo o QR da TV.");
        }
        return reply(404, "text/plain; charset=utf-8", "Nao encontrado");
    }

    private static JSONObject blank() throws Exception {
        JSONObject room = new JSONObject();
        room.put("label", "");
        room.put("type", "text");
        room.put("inputMode", "");
        room.put("maxLength", 0);
        room.put("value", "");
        room.put("writer", "tv");
        room.put("rev", 0);
        return room;
    }

    /**
     * Merges only known fields, clipping strings and clamping maxLength to 0..400, so 999 stores
     * 400 and -5 stores 0. writer is always rewritten, and rev always grows by one.
     */
    private static void write(JSONObject room, JSONObject body) throws Exception {
        if (body.has("label")) room.put("label", cut(body.optString("label"), 80));
        String type = body.optString("type", "");
        if ("password".equals(type) || "text".equals(type)) room.put("type", type);
        if (body.has("inputMode")) room.put("inputMode", cut(body.optString("inputMode"), 20));
        if (body.has("maxLength")) room.put("maxLength", Math.max(0, Math.min(400, body.optInt("maxLength"))));
        if (body.has("value")) room.put("value", cut(body.optString("value"), 400));
        room.put("writer", "phone".equals(body.optString("writer")) ? "phone" : "tv");
        room.put("rev", room.optInt("rev") + 1);
    }

    private static boolean valid(String id) {
        // Exactly 16 lowercase hex chars; uppercase or other lengths fail.
        return id != null && id.matches("[a-f0-9]{16}");
    }

    private static String cut(String value, int max) {
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Returns the first IPv4 address on an up, non-loopback interface, or empty if there is none
     * or on error.
     */
    private static String lanIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Content-Length is the UTF-8 byte count. Every status other than 200 or 204 is labelled Not
     * Found.
     */
    private static byte[] reply(int status, String type, String body) {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 204 ? "No Content" : "Not Found";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Headers: Content-Type\r\n"
                + "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[headBytes.length + content.length];
        System.arraycopy(headBytes, 0, out, 0, headBytes.length);
        System.arraycopy(content, 0, out, headBytes.length, content.length);
        return out;
    }
}
