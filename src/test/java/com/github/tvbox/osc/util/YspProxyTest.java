/*
 * Tests YspProxy against a real loopback HTTP server. The tests cover the proxy's start and stop
 * cycle and port range, and how each route's upstream URL is set, either directly or from
 * encrypted server config. They also cover app files and device ids in Android storage, the HTTP
 * helpers' header modes and their status-prefixed answers, and the parsing and merging of
 * per-channel headers. The handler keeps the last request's headers and body in static fields,
 * which each test reads right after its call. For that reason the tests must not run in parallel.
 * stopProxy runs after every test, so each test begins with the proxy stopped.
 */
package com.github.tvbox.osc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.github.tvbox.osc.bean.LiveChannelItem;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YspProxyTest {
    private static HttpServer server;
    private static String base;
    /**
     * Volatile because the handler writes these on the server's thread while the test thread reads
     * them.
     */
    private static volatile Headers lastHeaders;
    private static volatile byte[] lastBody;

    // Records each request; /redirect answers 302, /missing 404 with a body, anything else 200.
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            lastHeaders = ex.getRequestHeaders();
            // The body is read in full before answering, so the POST test can compare the exact
            // bytes sent.
            lastBody = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            byte[] body = ("ok:" + path).getBytes(StandardCharsets.UTF_8);
            int code = 200;
            if (path.equals("/redirect")) {
                ex.getResponseHeaders().set("Location", base + "/target");
                code = 302;
            } else if (path.equals("/missing")) {
                body = "gone".getBytes(StandardCharsets.UTF_8);
                code = 404;
            }
            // The length is always body.length, so a 302 still carries "ok:/redirect" as its body.
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void stopProxy() {
        YspProxy.stop();
    }

    // "code body" from the 4-byte big-endian code prefix and the body.
    private static String codeAndBody(byte[] out) {
        // Masking with 0xFF stops negative bytes from sign-extending; for example 0,0,0x01,0x94
        // gives 256+148 = 404.
        int code = ((out[0] & 0xFF) << 24) | ((out[1] & 0xFF) << 16) | ((out[2] & 0xFF) << 8) | (out[3] & 0xFF);
        return code + " " + new String(out, 4, out.length - 4, StandardCharsets.UTF_8);
    }

    private static String route(String path) {
        // Asks the proxy on its own port without following redirects, so a configured route shows
        // as "302 <upstream>" and an unconfigured one as "503 ".
        return codeAndBody(YspProxy.httpGetNoRedirectWithCode("http://127.0.0.1:" + YspProxy.getPort() + path, null, null));
    }

    // Encrypts the way unnamed.DecryptHelper decrypts, with its placeholder key.
    private static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Uses the same key string and transformation as DecryptHelper, so the apply*ServerConfig
        // methods can decrypt the output.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_DECRYPT_KEY".getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String kh(String json) {
        // URL-safe Base64 with no padding, the form the kh query parameter carries.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // Formatter adds 2^8 to a negative Byte, so -1 prints as ff and every byte prints as
            // exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Arguments alternate key and value; a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void proxyStartsOnceStopsAndStartsAgain() {
        int port = YspProxy.start();
        // start() is expected to choose a port from 9516 to 9599, and calling it again returns the
        // same port rather than opening a second one.
        assertTrue(port >= 9516 && port <= 9599);
        assertEquals(port, YspProxy.start());
        assertEquals(port, YspProxy.getPort());
        YspProxy.stop();
        assertEquals(0, YspProxy.getPort());
        assertTrue(YspProxy.start() > 0);
    }

    @Test
    public void withoutLibyspNothingStarts() throws Exception {
        // As if System.loadLibrary("ysp") had failed in the static block.
        java.lang.reflect.Field loaded = YspProxy.class.getDeclaredField("libraryLoaded");
        loaded.setAccessible(true);
        // The field is static, hence the null target; the finally block restores it so later tests
        // still see the library as loaded.
        loaded.setBoolean(null, false);
        try {
            // -1 reports that the proxy could not start, and getPort() stays 0.
            assertEquals(-1, YspProxy.start());
            assertEquals(0, YspProxy.getPort());
            YspProxy.setCctvConfig("http://up/cctv");
            // With no proxy running, local URLs are left exactly as given.
            assertEquals("http://127.0.0.1:9520/cctv1", YspProxy.rewriteListText("http://127.0.0.1:9520/cctv1"));
        } finally {
            loaded.setBoolean(null, true);
        }
    }

    @Test
    public void eachSetConfigRedirectsItsRoute() {
        YspProxy.start();
        YspProxy.setConfig("http://up/ckey", "token", "http://up/ysp-u");
        YspProxy.setCctvConfig("http://up/cctv-u");
        YspProxy.setCctvnewsConfig("http://up/cctvnews-u");
        YspProxy.setMiguConfig("http://up/migu-u");
        YspProxy.setZgsjConfig("http://up/zgsj-u");
        YspProxy.setZgstConfig("http://up/zgst-u");
        YspProxy.setJiliuConfig("token", "http://up/jiliu-u");
        for (String r : new String[] {"ysp", "cctv", "cctvnews", "migu", "zgsj", "zgst", "jiliu"}) {
            assertEquals("302 http://up/" + r + "-u/list?a=1", route("/" + r + "/list?a=1"));
        }
        // A null URL reaches the proxy as "", which leaves the route unconfigured.
        YspProxy.setMiguConfig(null);
        // An unconfigured route answers 503 with an empty body.
        assertEquals("503 ", route("/migu/1"));
    }

    @Test
    public void applyServerConfigsDecryptIntoTheirRoutes() throws Exception {
        YspProxy.start();
        // ysp and jiliu expect JSON with their extra fields, cctv and migu accept a bare URL, and
        // the rest take channels_url from JSON.
        YspProxy.applyServerConfig(encrypt("{\"ckey_url\":\"http://k\",\"api_token\":\"t\",\"channels_url\":\"http://s/ysp-u\"}"));
        YspProxy.applyCctvServerConfig(encrypt("http://s/cctv-u"));
        YspProxy.applyCctvnewsServerConfig(encrypt("{\"channels_url\":\"http://s/cctvnews-u\"}"));
        YspProxy.applyMiguServerConfig(encrypt("http://s/migu-u"));
        YspProxy.applyZgsjServerConfig(encrypt("{\"channels_url\":\"http://s/zgsj-u\"}"));
        YspProxy.applyZgstServerConfig(encrypt("{\"channels_url\":\"http://s/zgst-u\"}"));
        YspProxy.applyJiliuServerConfig(encrypt("{\"token\":\"t\",\"channels_url\":\"http://s/jiliu-u\"}"));
        for (String r : new String[] {"ysp", "cctv", "cctvnews", "migu", "zgsj", "zgst", "jiliu"}) {
            assertEquals("302 http://s/" + r + "-u/x", route("/" + r + "/x"));
        }
    }

    @Test
    public void unusableServerConfigKeepsTheEarlierUrl() throws Exception {
        YspProxy.start();
        YspProxy.setConfig("", "", "http://old/ysp");
        YspProxy.setZgsjConfig("http://old/zgsj");
        YspProxy.setZgstConfig("http://old/zgst");
        YspProxy.setMiguConfig("http://old/migu");
        // Each of these inputs is rejected in turn: a bare URL where ysp needs JSON, an ftp
        // scheme, a missing field, text that will not decrypt, and null. Every route keeps its
        // earlier URL.
        YspProxy.applyServerConfig(encrypt("http://bare/ysp"));
        YspProxy.applyZgsjServerConfig(encrypt("{\"channels_url\":\"ftp://new/zgsj\"}"));
        YspProxy.applyZgstServerConfig(encrypt("{}"));
        YspProxy.applyMiguServerConfig("not a cipher");
        YspProxy.applyMiguServerConfig(null);
        assertEquals("302 http://old/ysp", route("/ysp"));
        assertEquals("302 http://old/zgsj", route("/zgsj"));
        assertEquals("302 http://old/zgst", route("/zgst"));
        assertEquals("302 http://old/migu", route("/migu"));
        // A JSON cctv config without channels_url still passes "" on.
        YspProxy.setCctvConfig("http://old/cctv");
        YspProxy.applyCctvServerConfig(encrypt("{}"));
        assertEquals("503 ", route("/cctv"));
    }

    @Test
    public void appFilesAreReplacedAndReadTrimmed() {
        assertTrue(YspProxy.writeAppFile("cfg.txt", "first"));
        // The second write replaces the first, and reading trims the surrounding whitespace while
        // keeping the non-ASCII é.
        assertTrue(YspProxy.writeAppFile("cfg.txt", "  é second\n"));
        assertEquals("é second", YspProxy.readAppFile("cfg.txt"));
        // A missing file and a null name both read as "" rather than null.
        assertEquals("", YspProxy.readAppFile("none.txt"));
        assertEquals("", YspProxy.readAppFile(null));
    }

    @Test
    public void deviceIdsNeedBothHalves() throws Exception {
        assertTrue(YspProxy.saveYspDeviceIds("g1", "e1"));
        JSONObject ids = new JSONObject(YspProxy.loadYspDeviceIds());
        assertEquals("g1", ids.getString("guid"));
        assertEquals("e1", ids.getString("estid"));
        // saveYspDeviceIds refuses an empty estid and returns false.
        assertEquals(false, YspProxy.saveYspDeviceIds("g2", ""));
        RuntimeEnvironment.getApplication().getSharedPreferences("ysp_device", Context.MODE_PRIVATE)
                .edit().remove("estid").commit();
        // loadYspDeviceIds needs both stored values; once estid is removed it returns "".
        assertEquals("", YspProxy.loadYspDeviceIds());
    }

    @Test
    public void fingerprintUsesAndroidIdOrItsPlaceholder() throws Exception {
        // Robolectric lets the test write ANDROID_ID directly.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        JSONObject o = new JSONObject(YspProxy.getDeviceFingerprint());
        assertEquals("a1b2", o.getString("androidId"));
        assertEquals(Build.MANUFACTURER, o.getString("manufacturer"));
        assertEquals(Build.MODEL, o.getString("model"));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // An empty ANDROID_ID is replaced by a fixed placeholder rather than sent empty.
        assertEquals("0000000000000000", new JSONObject(YspProxy.getDeviceFingerprint()).getString("androidId"));
    }

    @Test
    public void httpGetWithCodeSendsEachHeaderMode() throws Exception {
        // YSP_CKEY mode sends the token as X-Api-Token and adds X-Timestamp, plus X-Sign as the
        // MD5 hex of that timestamp followed by the sign-key string.
        assertEquals("200 ok:/echo", codeAndBody(YspProxy.httpGetWithCode(base + "/echo", "UA/1", "YSP_CKEY", "tok")));
        assertEquals("UA/1", lastHeaders.getFirst("User-Agent"));
        assertEquals("tok", lastHeaders.getFirst("X-Api-Token"));
        assertEquals(md5Hex(lastHeaders.getFirst("X-Timestamp") + "YOUR_YSP_SIGN_KEY"), lastHeaders.getFirst("X-Sign"));

        YspProxy.httpGetWithCode(base + "/echo", null, "MIGU", null);
        // MIGU mode adds a fixed AppVersion and a ClientId of 32 lowercase hex digits; no token is
        // passed.
        assertEquals("2600034600", lastHeaders.getFirst("AppVersion"));
        assertTrue(lastHeaders.getFirst("ClientId").matches("[0-9a-f]{32}"));

        // MULTI_HEADERS reads "Name: value" lines and trims names and values, so " Accept :
        // text/plain" is sent as Accept. Lines without a colon, or with an empty name, are
        // dropped.
        YspProxy.httpGetWithCode(base + "/echo", null, "MULTI_HEADERS", "A: 1\nno colon\n: x\n Accept : text/plain\n");
        assertEquals("1", lastHeaders.getFirst("A"));
        assertEquals("text/plain", lastHeaders.getFirst("Accept"));
        assertNull(lastHeaders.getFirst("No colon"));

        // Any other mode string is used as the header name, with the token as its value.
        YspProxy.httpGetWithCode(base + "/echo", null, "X-Token", "v");
        assertEquals("v", lastHeaders.getFirst("X-Token"));

        // httpGet returns the body alone, without the code prefix.
        assertArrayEquals("ok:/echo".getBytes(StandardCharsets.UTF_8), YspProxy.httpGet(base + "/echo", null));
    }

    @Test
    public void httpGetReportsErrorsFollowsRedirectsAndFailures() throws Exception {
        // An error body is still returned behind its 404 code, and httpGetWithCode follows the 302
        // through to /target.
        assertEquals("404 gone", codeAndBody(YspProxy.httpGetWithCode(base + "/missing", null, "", "")));
        assertEquals("200 ok:/target", codeAndBody(YspProxy.httpGetWithCode(base + "/redirect", null, "", "")));
        int closed;
        // Binds and then closes a socket to get a port nothing listens on, so a connection there
        // is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        // A refused connection and a null URL both give four zero bytes, meaning code 0 and an
        // empty body; httpGet gives an empty array.
        assertArrayEquals(new byte[4], YspProxy.httpGetWithCode("http://127.0.0.1:" + closed + "/", null, "", ""));
        assertArrayEquals(new byte[4], YspProxy.httpGetWithCode(null, null, "", ""));
        assertArrayEquals(new byte[0], YspProxy.httpGet("http://127.0.0.1:" + closed + "/", null));
    }

    @Test
    public void httpGetNoRedirectReturnsTheLocation() {
        // In no-redirect mode the body is the Location value, and the third argument uses the
        // "Name: value" header format.
        assertEquals("302 " + base + "/target",
                codeAndBody(YspProxy.httpGetNoRedirectWithCode(base + "/redirect", "UA/2", "Sign: s1")));
        assertEquals("UA/2", lastHeaders.getFirst("User-Agent"));
        assertEquals("s1", lastHeaders.getFirst("Sign"));
        assertEquals("404 gone", codeAndBody(YspProxy.httpGetNoRedirectWithCode(base + "/missing", null, null)));
    }

    @Test
    public void httpPostSendsUtf8JsonBody() {
        String json = "{\"n\":\"é\"}";
        // The body is sent as UTF-8 bytes with application/json by default; a Content-Type in the
        // headers overrides it, and a null body sends zero bytes.
        assertEquals("200 ok:/post", codeAndBody(YspProxy.httpPostWithCode(base + "/post", null, "X-A: 1", json)));
        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), lastBody);
        assertEquals("application/json", lastHeaders.getFirst("Content-Type"));
        assertEquals("1", lastHeaders.getFirst("X-A"));
        YspProxy.httpPostWithCode(base + "/post", null, "Content-Type: text/plain", null);
        assertEquals("text/plain", lastHeaders.getFirst("Content-Type"));
        assertEquals(0, lastBody.length);
    }

    @Test
    public void channelHeadersAreStrippedFromUrls() {
        // Values in the "$$" JSON are stored as strings, so n:1 becomes "1", and the URL comes
        // back without the suffix.
        assertEquals("http://h/live.m3u8", YspProxy.parseChannelHeadersUrl("http://h/live.m3u8$${\"Referer\":\"r\",\"n\":1}"));
        assertEquals(map("Referer", "r", "n", "1"), YspProxy.channelHeaders);

        String val = kh("{\"User-Agent\":\"u\"}");
        // The kh parameter is removed from the middle, first or only position, and the remaining
        // query stays well formed.
        assertEquals("http://h/a?x=1&y=2", YspProxy.ensureChannelUrl("http://h/a?x=1&kh=" + val + "&y=2"));
        assertEquals(map("User-Agent", "u"), YspProxy.channelHeaders);
        assertEquals("http://h/a?y=2", YspProxy.stripAndStoreChannelHeaders("http://h/a?kh=" + val + "&y=2"));
        assertEquals("http://h/a", YspProxy.parseChannelHeadersUrl("http://h/a?kh=" + val));
        assertEquals(map("User-Agent", "u"), YspProxy.channelHeaders);
        // A percent-encoded value, as query values often are, is taken whole.
        assertEquals("http://h/a?y=2", YspProxy.parseChannelHeadersUrl("http://h/a?kh=eyJLIjoidnYifQ%3D%3D&y=2"));
        assertEquals(map("K", "vv"), YspProxy.channelHeaders);
    }

    @Test
    public void channelHeaderRulesPrecedenceAndBadValues() {
        // "$$" wins over kh, and "&kh=" over "?kh=".
        assertEquals("http://h/a", YspProxy.parseChannelHeadersUrl("http://h/a?kh=" + kh("{\"K\":\"kh\"}") + "$${\"D\":\"1\"}"));
        assertEquals(map("D", "1"), YspProxy.channelHeaders);
        // The earlier ?kh=x is not used and stays in the URL as an ordinary parameter.
        assertEquals("http://h/a?kh=x", YspProxy.parseChannelHeadersUrl("http://h/a?kh=x&kh=" + kh("{\"K\":\"2\"}")));
        assertEquals(map("K", "2"), YspProxy.channelHeaders);
        // A kh value that can't be decoded, a non-object and a bare "$$" store nothing.
        assertEquals("http://h/a", YspProxy.parseChannelHeadersUrl("http://h/a?kh=abcde"));
        // A failed parse sets channelHeaders to null rather than keeping the previous map.
        assertNull(YspProxy.channelHeaders);
        assertEquals("http://h/b", YspProxy.parseChannelHeadersUrl("http://h/b$$[1]"));
        assertNull(YspProxy.channelHeaders);
        assertEquals("http://h/c", YspProxy.parseChannelHeadersUrl("http://h/c$$"));
        assertNull(YspProxy.channelHeaders);
        assertNull(YspProxy.parseChannelHeadersUrl(null));
    }

    @Test
    public void headersMergeFromCacheLastParseOrItem() {
        Map<String, String> given = map("A", "0", "C", "3");
        YspProxy.parseChannelHeadersUrl("http://h/one$${\"A\":\"1\"}");
        YspProxy.parseChannelHeadersUrl("http://h/two$${\"B\":\"2\"}");
        // With a URL, the headers cached for that URL override the given keys (A goes from 0 to 1,
        // C is kept). The given map itself is not modified, as the later assertion checks.
        assertEquals(map("A", "1", "C", "3"), YspProxy.mergeChannelHeadersMap(given, "http://h/one"));
        // Without a URL, the most recent parse (B=2) is merged, and given's A=0 stays because that
        // parse has no A.
        assertEquals(map("A", "0", "B", "2", "C", "3"), YspProxy.mergeChannelHeadersMap(given));
        assertEquals(map("A", "0", "C", "3"), given);
        YspProxy.parseChannelHeadersUrl("http://h/none");
        // When nothing is found for the URL and the last parse stored nothing, the given map
        // itself is returned, not a copy.
        assertSame(given, YspProxy.mergeChannelHeadersMap(given, "http://h/unknown"));

        LiveChannelItem item = new LiveChannelItem();
        // An item with no headers, or a null item, returns given unchanged; an item's headers
        // override matching keys.
        assertSame(given, YspProxy.mergeItemChannelHeaders(given, item));
        item.setChannelHeaders(map("A", "9"));
        assertEquals(map("A", "9", "C", "3"), YspProxy.mergeItemChannelHeaders(given, item));
        assertSame(given, YspProxy.mergeItemChannelHeaders(given, null));
    }

    @Test
    public void localUrlsPointAtTheRunningPort() {
        String text = "http://127.0.0.1:9516/ysp/1\nhttp://localhost:9599/cctvnews/2\nhttp://127.0.0.1:9530/cctv5\n"
                + "http://127.0.0.1:9530/cctvplus\nhttp://127.0.0.1:9515/ysp/x\nhttp://127.0.0.1:9600/migu\n"
                + "http://127.0.0.1:9520/other\nhhttp://localhost:9520/zgsj/3";
        // Even while stopped, "hhttp" is corrected to "http", but no port changes.
        assertEquals(text.replace("hhttp", "http"), YspProxy.rewriteListText(text));
        int p = YspProxy.start();
        assertEquals("http://127.0.0.1:" + p + "/ysp/1\nhttp://127.0.0.1:" + p + "/cctvnews/2\nhttp://127.0.0.1:" + p + "/cctv5\n"
                + "http://127.0.0.1:9530/cctvplus\nhttp://127.0.0.1:9515/ysp/x\nhttp://127.0.0.1:9600/migu\n"
                + "http://127.0.0.1:9520/other\nhttp://127.0.0.1:" + p + "/zgsj/3", YspProxy.rewriteListText(text));
    }

    @Test
    public void rewriteUrlKeepsHeadersUnderTheRewrittenUrl() {
        int p = YspProxy.start();
        String rewritten = YspProxy.rewriteUrl("http://localhost:9520/jiliu/ch?kh=" + kh("{\"Referer\":\"j\"}"));
        assertEquals("http://127.0.0.1:" + p + "/jiliu/ch", rewritten);
        YspProxy.parseChannelHeadersUrl("http://h/none");
        // The merge still finds the jiliu headers after the last parse cleared channelHeaders, so
        // rewriteUrl must have cached them under the rewritten URL.
        assertEquals(map("Referer", "j"), YspProxy.mergeChannelHeadersMap(null, rewritten));
    }
}
