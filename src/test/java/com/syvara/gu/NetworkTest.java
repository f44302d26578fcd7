package com.syvara.gu;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** HTTP GET and HTTP POST against a server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    HttpServer server;
    String base;
    volatile String seen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            seen = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body;
            byte[] reply = ("reply to " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/created") ? 201 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Engine.reset();
    }

    @Test
    public void downloadDeliversTheBodyOr399() throws InterruptedException {
        Network.startDownload(base + "/file", 5);
        assertEquals("passDownloadedResult 5 200 reply to /file", Engine.await("passDownloadedResult 5"));
        assertTrue(seen.startsWith("GET "));

        // Another success status is reported once, with no body.
        Network.startDownload(base + "/created", 8);
        assertEquals("passDownloadedResult 8 201 ", Engine.await("passDownloadedResult 8"));
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getSimpleName().equals("DownloadThread")) t.join(5000);
        assertEquals(1, Engine.calls("passDownloadedResult 8").size());

        Network.startDownload(base + "/missing", 6);
        assertEquals("passDownloadedResult 6 404 ", Engine.await("passDownloadedResult 6"));
        Network.startDownload("not a url", 7);
        assertEquals("passDownloadedResult 7 399 ", Engine.await("passDownloadedResult 7"));
    }

    @Test
    public void postSendsAFormOrAMultipartBody() throws Exception {
        Network.setPostValue("name", "a b&c", 10);
        Network.startPost(base + "/form", 10);
        assertEquals("passDownloadedResult 10 200 reply to /form", Engine.await("passDownloadedResult 10"));
        assertEquals("POST application/x-www-form-urlencoded;charset=UTF-8\nname=a+b%26c", seen);

        File file = File.createTempFile("upload", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 1, 2, (byte) 0xFF});
        }
        Network.setPostValue("k", "Grüße – 東京", 11);
        Network.setPostFile("pic", file.getAbsolutePath(), 11);
        Network.startPost(base + "/upload", 11);
        assertEquals("passDownloadedResult 11 200 reply to /upload", Engine.await("passDownloadedResult 11"));
        String boundary = seen.substring(seen.indexOf("boundary=") + 9, seen.indexOf('\n'));
        assertTrue(seen.startsWith("POST multipart/form-data;boundary=xxfvibfsklndvh"));
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"k\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + new String("Grüße – 東京".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\";filename=\"pic\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + "\u0000\u0001\u0002\u00FF\r\n--" + boundary + "--\r\n", seen.substring(seen.indexOf('\n') + 1));

        // A reused id posts only its new fields.
        Network.setPostValue("name", "x", 11);
        Network.startPost(base + "/form", 11);
        Engine.await("passDownloadedResult 11", 2);
        assertEquals("POST application/x-www-form-urlencoded;charset=UTF-8\nname=x", seen);

        // Files alone make a multipart post too; a missing file fails the post.
        Network.setPostFile("pic", "/no/such/file", 12);
        Network.startPost(base + "/upload", 12);
        assertEquals("passDownloadedResult 12 399 ", Engine.await("passDownloadedResult 12"));
    }
}
