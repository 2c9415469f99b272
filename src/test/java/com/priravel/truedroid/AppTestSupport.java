package com.priravel.truedroid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.app.TrueDroidService;
import com.priravel.truedroid.server.TrueDroidCryptography;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared test support. startService() starts UPnP (4320) and the servlets; s = session(true)
 * GETs /session from 127.0.0.1 (true: allow_visit, no dialog), s.code() waits for the status,
 * s.next() for each stream line (null at the end). soap(...) posts an encrypted action and
 * decrypts the answer; http(...) is plain HTTP to 4320. waitFor() idles the paused main looper
 * while it waits. Call shutdown() in @After so the next test can bind the ports again.
 */
public final class AppTestSupport {
    static {
        System.setProperty("http.keepAlive", "false");
    }

    private static ServiceController<TrueDroidService> sService;

    /** body: decrypted by soap(); raw: as received. */
    public record Resp(int code, String body, String raw) {
    }

    public static TrueDroidAppImpl app() {
        return (TrueDroidAppImpl) RuntimeEnvironment.getApplication();
    }

    public static TrueDroidService startService() {
        return (sService = Robolectric.buildService(TrueDroidService.class).create()).get();
    }

    public static void shutdown() {
        if (sService != null) {
            app().getMediaServer().getSesionControl().closeSession(4004, "test end");
            sService.destroy();
            sService = null;
        }
        app().forceFullyExit();
    }

    /** Runs main looper tasks until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** Encrypted action at .../svc/<namespace>/<serviceId>/action; typeUrn is the service type. */
    public static Resp soap(String namespace, String serviceId, String typeUrn, String action, String args)
            throws Exception {
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + typeUrn + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        Resp r = http("POST", "/upnp/dev/" + app().getConfiguration().getServerUDN() + "/svc/" + namespace + "/"
                + serviceId + "/action", TrueDroidCryptography.encode(envelope));
        return new Resp(r.code, TrueDroidCryptography.decode(r.raw), r.raw);
    }

    public static Resp http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:4320" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), UTF_8);
        c.disconnect();
        return new Resp(code, text, text);
    }

    /** GET /session from 127.0.0.1; allowVisit sets the QR link flag. */
    public static Session session(boolean allowVisit) throws Exception {
        app().getSharedPreferences("visit_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("allow_visit", allowVisit).commit();
        return new Session("127.0.0.1", "GET /session HTTP/1.0\r\n\r\n");
    }

    public static final class Session {
        private static final String EOF = "\u0000EOF";
        private final BlockingQueue<String> mLines = new LinkedBlockingQueue<>();
        public final Socket socket;

        /** Sends a raw HTTP/1.0 request from a loopback address (e.g. 127.0.0.2) to 4320. */
        public Session(String from, String request) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), 4320, InetAddress.getByName(from), 0);
            socket.getOutputStream().write(request.getBytes(UTF_8));
            Thread t = new Thread(() -> {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                    for (String line = r.readLine(); line != null; line = r.readLine()) {
                        mLines.add(line);
                    }
                } catch (Exception ignored) {
                }
                mLines.add(EOF);
            });
            t.setDaemon(true);
            t.start();
        }

        /** Call once first: the response status, read with the headers. */
        public int code() throws Exception {
            int code = Integer.parseInt(next().split(" ")[1]);
            while (!"".equals(next())) {
                // headers
            }
            return code;
        }

        /** The next line, or null when the stream ended. */
        public String next() throws InterruptedException {
            String[] line = new String[1];
            waitFor(() -> (line[0] = mLines.poll()) != null);
            return line[0] == EOF ? null : line[0];
        }
    }
}
