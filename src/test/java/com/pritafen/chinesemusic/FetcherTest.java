package com.pritafen.chinesemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetcher against a local HTTP server, and the tag rules of PlaylistData.
 */
public class FetcherTest {

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", ex -> {
            ex.getResponseHeaders().add("icy-name", "Radio One");
            ex.getResponseHeaders().add("icy-genre", "Folk");
            send(ex, new byte[4096]);
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /** A stream's body does not end: the handler holds it open until the test is over. */
    private void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.flush();
        try {
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        ex.close();
    }

    /** Runs a fetch and records its calls in order. */
    private static final class Recorder implements Fetcher.FetchListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        FetchResult result;

        Recorder fetch(String url) throws InterruptedException {
            new Fetcher(url, this).start();
            assertTrue("no onResult for " + url, done.await(5, TimeUnit.SECONDS));
            return this;
        }

        @Override
        public void onResult(FetchResult result) {
            this.result = result;
            calls.add("result:" + (result != null));
            done.countDown();
        }

        @Override
        public void onError(String message, int code) {
            calls.add("error:" + code + ":" + (message != null));
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void fetchReadsIcyHeadersOfAnEndlessStream() throws Exception {
        // the stream never ends; the fetch stops after the first bytes
        PlaylistData icy = PlaylistData.from(new Recorder().fetch(url("/stream")).result);
        assertEquals("Radio One|Folk|", icy.title + "|" + icy.genre + "|" + icy.artist);
    }

    @Test
    public void failuresReportCodeThenNullResult() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("[error:-1:true, result:false]",
                new Recorder().fetch("http://127.0.0.1:" + closedPort + "/x.mp3").calls.toString());
    }

    @Test
    public void tagRules() {
        // v2.3 sizes are plain integers, v2.4 sizes syncsafe: a 200-character title tells them apart
        String longTitle = new String(new char[200]).replace('\0', 'a');
        assertEquals(longTitle, parse(tag(3, frame("TIT2", 0, longTitle, false))).title);
        assertEquals(longTitle, parse(tag(4, frame("TIT2", 0, longTitle, true))).title);

        // encodings 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8; the first value of a list
        PlaylistData data = parse(tag(3, frame("TIT2", 0, "Caf\u00e9", false), frame("TPE1", 1, "\u9093\u4e3d\u541b", false),
                frame("TALB", 2, "\u5c0f\u57ce", false), frame("TCON", 3, "\u6c11\u8c23\u0000Folk", false)));
        assertEquals("Caf\u00e9|\u9093\u4e3d\u541b|\u5c0f\u57ce|\u6c11\u8c23",
                data.title + "|" + data.artist + "|" + data.album + "|" + data.genre);

        // no tag, a tag without the four frames, an unknown version, no result
        assertNull(parse(new byte[20]));
        assertNull(parse(tag(3, frame("COMM", 0, "x", false))));
        assertNull(parse(tag(2, frame("TIT2", 0, "x", false))));
        assertNull(PlaylistData.from(null));
    }

    private static PlaylistData parse(byte[] body) {
        return PlaylistData.from(new FetchResult(new HashMap<>(), body));
    }

    private static byte[] frame(String id, int encoding, String text, boolean syncsafe) {
        byte[] value = encoding == 1 ? ("\ufeff" + text).getBytes(StandardCharsets.UTF_16LE)
                : text.getBytes(encoding == 0 ? StandardCharsets.ISO_8859_1
                        : encoding == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
        int size = value.length + 1;
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size(size, syncsafe), new byte[2],
                new byte[] {(byte) encoding}, value);
    }

    private static byte[] tag(int version, byte[]... frames) {
        byte[] body = concat(concat(frames), new byte[16]);
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, size(body.length, true), body);
    }

    private static byte[] size(int n, boolean syncsafe) {
        int shift = syncsafe ? 7 : 8, mask = syncsafe ? 0x7f : 0xff;
        return new byte[] {(byte) (n >> 3 * shift & mask), (byte) (n >> 2 * shift & mask), (byte) (n >> shift & mask),
                (byte) (n & mask)};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
