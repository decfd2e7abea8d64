/*
 * Loads the native ysp library once and wraps its local proxy: start, stop, port queries and
 * per-upstream configuration setters, each of which does nothing or returns a sentinel when
 * loading failed. Server-issued ciphertexts go through DecryptHelper.decryptAES, then JSON or
 * bare-URL parsing, before reaching those setters. The Java HTTP helpers return a packed array
 * whose first four bytes are the big-endian status code, with four zero bytes on failure. Channel
 * URLs pass through parseChannelHeadersUrl, which strips embedded header payloads into the shared
 * channelHeaders field and headerCache map. rewriteListText then points local proxy links at the
 * live port, and rewriteUrl chains these and carries the cached headers over to the rewritten URL.
 */
package com.github.tvbox.osc.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.github.tvbox.osc.bean.LiveChannelItem;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bridge to the native local proxy (libysp) that serves live channel routes on 127.0.0.1,
 * plus HTTP, storage and channel-header helpers.
 */
public class YspProxy {
    /**
     * Set only in the static initializer. Each public wrapper around a native method checks it
     * first, so a missing library turns calls into no-ops or sentinel returns instead of
     * UnsatisfiedLinkError.
     */
    private static volatile boolean libraryLoaded;

    static {
        try {
            // Throwable is caught because a missing or incompatible .so raises
            // UnsatisfiedLinkError, which is an Error rather than an Exception.
            System.loadLibrary("ysp");
            libraryLoaded = true;
        } catch (Throwable ignored) {
            // libysp.so missing or failed to load
            libraryLoaded = false;
        }
        // Runs after the load attempt whatever its outcome, so TlsCompat.install is invoked even
        // when the native proxy is unavailable.
        TlsCompat.install();
    }

    // Current Application obtained reflectively through ActivityThread; null if unavailable.
    private static Context appContext() {
        try {
            // currentApplication is a hidden static method, so it is reached by reflection.
            // Callers treat a null result as "no storage" and fall back to empty strings, false or
            // placeholder JSON.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static native int nativeStart();

    private static native int nativeGetPort();

    private static native void nativeSetConfig(String ckeyUrl, String apiToken, String channelsUrl);

    private static native void nativeSetCctvConfig(String channelsUrl);

    private static native void nativeSetCctvnewsConfig(String channelsUrl);

    private static native void nativeSetMiguConfig(String channelsUrl);

    // Start the proxy (returns the bound port, or -1 if the library is not loaded).
    public static int start() {
        if (!libraryLoaded) return -1;
        // Asking for the port first means a repeat call returns the existing positive port instead
        // of calling nativeStart a second time.
        int p = nativeGetPort();
        if (p > 0) return p;
        // The native start result is passed back unchanged as the port value.
        return nativeStart();
    }

    // Stop the proxy.
    public static void stop() {
        if (libraryLoaded) nativeStop();
    }

    private static native void nativeStop();

    // Return the bound port, or 0 if the library is not loaded.
    public static int getPort() {
        // rewriteListText treats any value of 0 or below as "no proxy" and leaves playlist text
        // untouched.
        if (!libraryLoaded) return 0;
        return nativeGetPort();
    }

    // Configure the yangshipin upstream. Null arguments are passed as empty strings.
    public static void setConfig(String ckeyUrl, String apiToken, String channelsUrl) {
        if (!libraryLoaded) return;
        // Because nulls become empty strings here, the native side receives non-null strings for
        // all three arguments.
        nativeSetConfig(
                ckeyUrl == null ? "" : ckeyUrl,
                apiToken == null ? "" : apiToken,
                channelsUrl == null ? "" : channelsUrl);
    }

    // Configure the CCTV upstream channels URL.
    public static void setCctvConfig(String baseUrl) {
        if (!libraryLoaded) return;
        nativeSetCctvConfig(baseUrl == null ? "" : baseUrl);
    }

    // Configure the CCTV News upstream channels URL.
    public static void setCctvnewsConfig(String channelsUrl) {
        if (!libraryLoaded) return;
        nativeSetCctvnewsConfig(channelsUrl == null ? "" : channelsUrl);
    }

    // Configure the Migu upstream channels URL.
    public static void setMiguConfig(String baseUrl) {
        if (!libraryLoaded) return;
        nativeSetMiguConfig(baseUrl == null ? "" : baseUrl);
    }

    // Apply server-issued encrypted CCTV config to the local proxy.
    // base64Cipher decrypts to JSON with "channels_url" or to a bare URL.
    // No-op if decryption yields nothing usable.
    public static void applyCctvServerConfig(String base64Cipher) {
        // A null or empty ciphertext returns before decryption. Any exception from decryption or
        // JSON parsing is swallowed, so the native CCTV config is left as it was.
        if (base64Cipher == null || base64Cipher.length() == 0) return;
        try {
            String decrypted = unnamed.DecryptHelper.decryptAES(base64Cipher);
            if (decrypted == null || decrypted.length() == 0) return;
            String url;
            if (decrypted.startsWith("http")) {
                url = decrypted;
            } else {
                org.json.JSONObject o = new org.json.JSONObject(decrypted);
                // A JSON payload without channels_url still reaches setCctvConfig, with an empty
                // string.
                url = o.optString("channels_url", "");
            }
            setCctvConfig(url);
        } catch (Throwable ignored) {
        }
    }

    // Same, for the CCTV News category (own cctvnews proxy route).
    public static void applyCctvnewsServerConfig(String base64Cipher) {
        // Same decrypt-then-URL-or-JSON steps as applyCctvServerConfig, with the same handling of
        // empty input and exceptions.
        if (base64Cipher == null || base64Cipher.length() == 0) return;
        try {
            String decrypted = unnamed.DecryptHelper.decryptAES(base64Cipher);
            if (decrypted == null || decrypted.length() == 0) return;
            String url;
            if (decrypted.startsWith("http")) {
                url = decrypted;
            } else {
                org.json.JSONObject o = new org.json.JSONObject(decrypted);
                url = o.optString("channels_url", "");
            }
            // Uses the cctvnews native setter, so the /cctv and /cctvnews routes are configured
            // independently.
            setCctvnewsConfig(url);
        } catch (Throwable ignored) {
        }
    }

    // Apply server-issued encrypted Migu config to the local proxy.
    // base64Cipher decrypts to JSON with "channels_url" or to a bare URL.
    // No-op if decryption yields nothing usable.
    public static void applyMiguServerConfig(String base64Cipher) {
        // Same steps as the CCTV variant. A JSON payload without channels_url passes an empty
        // string to setMiguConfig.
        if (base64Cipher == null || base64Cipher.length() == 0) return;
        try {
            String decrypted = unnamed.DecryptHelper.decryptAES(base64Cipher);
            if (decrypted == null || decrypted.length() == 0) return;
            String url;
            if (decrypted.startsWith("http")) {
                url = decrypted;
            } else {
                org.json.JSONObject o = new org.json.JSONObject(decrypted);
                url = o.optString("channels_url", "");
            }
            setMiguConfig(url);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike the CCTV and Migu variants, the decrypted text must be a JSON object. Its ckey_url,
     * api_token and channels_url fields, each defaulting to empty, are passed together to
     * setConfig for the yangshipin upstream.
     */
    public static void applyServerConfig(String base64Cipher) {
        if (base64Cipher == null || base64Cipher.length() == 0) return;
        try {
            String decrypted = unnamed.DecryptHelper.decryptAES(base64Cipher);
            if (decrypted == null || decrypted.length() == 0) return;
            org.json.JSONObject o = new org.json.JSONObject(decrypted);
            String ckeyUrl = o.optString("ckey_url", "");
            String apiToken = o.optString("api_token", "");
            String channelsUrl = o.optString("channels_url", "");
            setConfig(ckeyUrl, apiToken, channelsUrl);
        } catch (Throwable ignored) {
        }
    }

    // Read/write files in the app's private files directory.
    public static String readAppFile(String path) {
        // The path names a file in the app's private files directory. A missing file, a null
        // context or any read error all give an empty string, so callers cannot tell an empty file
        // from a failure.
        if (path == null) return "";
        try {
            android.content.Context ctx = appContext();
            if (ctx == null) return "";
            java.io.FileInputStream fis = ctx.openFileInput(path);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads 4 KB at a time until read reports end of stream, collecting everything in
            // memory.
            while ((n = fis.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            fis.close();
            // The content is decoded as UTF-8 and trimmed, so surrounding whitespace and trailing
            // newlines are dropped from the result.
            return new String(bos.toByteArray(), "UTF-8").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file. Null content writes an empty file, and true is
     * returned only after the bytes are written and the stream is closed.
     */
    public static boolean writeAppFile(String path, String content) {
        if (path == null) return false;
        if (content == null) content = "";
        try {
            android.content.Context ctx = appContext();
            if (ctx == null) return false;
            java.io.FileOutputStream fos = ctx.openFileOutput(path, android.content.Context.MODE_PRIVATE);
            fos.write(content.getBytes("UTF-8"));
            fos.close();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // YSP device IDs (guid/estid) persisted in SharedPreferences.
    public static String loadYspDeviceIds() {
        // Returns a JSON string with guid and estid only when both preferences are non-empty. If
        // either one is missing, the result is an empty string rather than a partial object.
        try {
            android.content.Context ctx = appContext();
            if (ctx == null) return "";
            android.content.SharedPreferences sp =
                ctx.getSharedPreferences("ysp_device", android.content.Context.MODE_PRIVATE);
            String guid = sp.getString("guid", "");
            String estid = sp.getString("estid", "");
            if (guid == null || guid.length() == 0) return "";
            if (estid == null || estid.length() == 0) return "";
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("guid", guid);
            o.put("estid", estid);
            return o.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Null or empty ids are rejected before any write. Both keys go into a single synchronous
     * commit, whose success flag is returned.
     */
    public static boolean saveYspDeviceIds(String guid, String estid) {
        if (guid == null || estid == null) return false;
        if (guid.length() == 0 || estid.length() == 0) return false;
        try {
            android.content.Context ctx = appContext();
            if (ctx == null) return false;
            android.content.SharedPreferences sp =
                ctx.getSharedPreferences("ysp_device", android.content.Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor ed = sp.edit();
            ed.putString("guid", guid);
            ed.putString("estid", estid);
            return ed.commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Device info JSON (androidId / manufacturer / model), with placeholder values when unavailable.
    public static String getDeviceFingerprint() {
        // A null context, a missing ANDROID_ID or any exception falls back to placeholder values,
        // so every path returns a JSON object with the same three keys.
        try {
            Context ctx = appContext();
            if (ctx == null) {
                return "{\"androidId\":\"0000000000000000\",\"manufacturer\":\"unknown\",\"model\":\"unknown\"}";
            }
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.length() == 0) androidId = "0000000000000000";
            JSONObject o = new JSONObject();
            o.put("androidId", androidId);
            String manufacturer = Build.MANUFACTURER;
            o.put("manufacturer", manufacturer == null ? "unknown" : manufacturer);
            String model = Build.MODEL;
            o.put("model", model == null ? "unknown" : model);
            return o.toString();
        } catch (Throwable ignored) {
            return "{\"androidId\":\"0000000000000000\",\"manufacturer\":\"unknown\",\"model\":\"unknown\"}";
        }
    }

    // Plain GET returning only the body (code prefix stripped); empty array if there is no body.
    public static byte[] httpGet(String url, String userAgent) {
        // Empty headerMode and headerValue send only the default headers. Only a result longer
        // than four bytes carries a body: a 10-byte result yields a 6-byte body, while a failure
        // or an empty response yields an empty array, so the status code is not visible here.
        byte[] withCode = httpGetWithCode(url, userAgent, "", "");
        if (withCode != null && withCode.length > 4) {
            byte[] body = new byte[withCode.length - 4];
            System.arraycopy(withCode, 4, body, 0, body.length);
            return body;
        }
        return new byte[0];
    }

    // Applies "Key: Value" lines (one header per line) to the connection.
    private static void applyMultiHeaders(HttpURLConnection conn, String headers) {
        // Lines are split on newline only; a trailing carriage return from CRLF input is removed
        // by trim.
        if (conn == null || headers == null) return;
        for (String line : headers.split("\n")) {
            if (line == null) continue;
            String trimmed = line.trim();
            if (trimmed.length() == 0) continue;
            int colon = trimmed.indexOf(':');
            if (colon <= 0) continue;
            String name = trimmed.substring(0, colon).trim();
            String value = trimmed.substring(colon + 1).trim();
            if (name.length() != 0) {
                // setRequestProperty replaces any value already set under that name, so a line
                // here overrides defaults set earlier, such as User-Agent or Content-Type.
                conn.setRequestProperty(name, value);
            }
        }
    }

    // HTTP GET with "code + body" format.
    // First 4 bytes are the big-endian int32 HTTP code; remaining bytes are the body.
    // headerMode selects the extra request headers:
    //   "YSP_CKEY"      - headerValue is the X-Api-Token; X-Timestamp and
    //                     X-Sign = MD5(timestamp + signing key) in hex are added
    //   "MIGU"          - fixed Migu client headers plus ClientId = MD5(System.nanoTime()) in hex
    //   "MULTI_HEADERS" - headerValue holds "Key: Value" lines
    //   other non-empty - sent as a single header named headerMode with value headerValue
    public static byte[] httpGetWithCode(String url, String userAgent, String headerMode, String headerValue) {
        // A null URL returns four zero bytes, the same shape as any failure, which callers read as
        // status 0.
        if (url == null) return new byte[4];
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL u = new java.net.URL(url);
            conn = (java.net.HttpURLConnection)
                u.openConnection(java.net.Proxy.NO_PROXY);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            if (userAgent != null && userAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "*/*");
            if ("YSP_CKEY".equals(headerMode)) {
                conn.setRequestProperty("X-Api-Token", headerValue);
                // The timestamp is in whole seconds and is concatenated with the signing key
                // before hashing, e.g. ts "100" hashes the text "100" followed by the key.
                String ts = String.valueOf(System.currentTimeMillis() / 1000L);
                conn.setRequestProperty("X-Timestamp", ts);
                String signKey = "YOUR_YSP_SIGN_KEY";
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                byte[] sign = md.digest((ts + signKey).getBytes());
                StringBuilder hexBuilder = new StringBuilder();
                for (byte b : sign) {
                    // Each byte is masked to 0..255 and written as lowercase hex, left-padded to
                    // two digits: 0x0a gives "0a" and -1 gives "ff", so the signature is 32
                    // characters.
                    String hex = Integer.toString(b & 0xFF, 16);
                    if (hex.length() == 1) hexBuilder.append("0");
                    hexBuilder.append(hex);
                }
                conn.setRequestProperty("X-Sign", hexBuilder.toString());
            } else if ("MIGU".equals(headerMode)) {
                conn.setRequestProperty("AppVersion", "2600034600");
                conn.setRequestProperty("TerminalId", "android");
                conn.setRequestProperty("X-UP-CLIENT-CHANNEL-ID", "YOUR_MIGU_CHANNEL_ID");
                conn.setRequestProperty("appCode", "miguvideo_default_android");
                java.security.MessageDigest mdmigu = java.security.MessageDigest.getInstance("MD5");
                // nanoTime changes between calls, so ClientId is a different 32-character hex
                // string on each request.
                String cidSrc = String.valueOf(System.nanoTime());
                byte[] cidHash = mdmigu.digest(cidSrc.getBytes());
                StringBuilder cidHex = new StringBuilder();
                for (byte b : cidHash) {
                    String hex = Integer.toString(b & 0xFF, 16);
                    if (hex.length() == 1) cidHex.append("0");
                    cidHex.append(hex);
                }
                conn.setRequestProperty("ClientId", cidHex.toString());
            } else if ("MULTI_HEADERS".equals(headerMode)) {
                // Multiple header lines ("Key: Value" per line)
                if (headerValue != null) {
                    applyMultiHeaders(conn, headerValue);
                }
            } else if (headerMode != null && headerMode.length() > 0 && headerValue != null) {
                conn.setRequestProperty(headerMode, headerValue);
            }
            // Calling getResponseCode sends the request; the headers set above must all be in
            // place before this point.
            int code = conn.getResponseCode();
            java.io.InputStream is;
            // 2xx and 3xx read the normal stream. Other codes read getErrorStream, which can be
            // null when there is no error body, leaving the body empty.
            if (code >= 200 && code < 400) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    baos.write(buf, 0, n);
                }
                is.close();
            }
            conn.disconnect();
            byte[] body = baos.toByteArray();
            byte[] out = new byte[4 + body.length];
            // The code is packed big-endian, e.g. 404 (0x194) becomes bytes 00 00 01 94. A reader
            // rebuilds it by masking each byte and shifting it back into place.
            out[0] = (byte)((code >> 24) & 0xFF);
            out[1] = (byte)((code >> 16) & 0xFF);
            out[2] = (byte)((code >> 8) & 0xFF);
            out[3] = (byte)(code & 0xFF);
            System.arraycopy(body, 0, out, 4, body.length);
            return out;
        } catch (Throwable ignored) {
            // Disconnecting also closes a stream left open by the failure.
            if (conn != null) conn.disconnect();
            // Four zero bytes decode to status 0, which separates network, URL or read failures
            // from any real HTTP code.
            return new byte[4];
        }
    }

    // Like httpGetWithCode but does not follow redirects: for a 3xx response the
    // Location header is returned as the body. headers holds "Key: Value" lines.
    public static byte[] httpGetNoRedirectWithCode(String url, String userAgent, String headers) {
        // Same null-URL and failure shape as httpGetWithCode.
        if (url == null) return new byte[4];
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL u = new java.net.URL(url);
            conn = (java.net.HttpURLConnection)
                u.openConnection(java.net.Proxy.NO_PROXY);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            // With redirects off, a 3xx response reaches getResponseCode directly instead of the
            // final target's status.
            conn.setInstanceFollowRedirects(false);
            if (userAgent != null && userAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // Unlike httpGetWithCode, no Accept header is set here; a caller can supply one
            // through headers.
            conn.setRequestProperty("Connection", "Keep-Alive");
            if (headers != null && headers.length() > 0) {
                applyMultiHeaders(conn, headers);
            }
            int code = conn.getResponseCode();
            byte[] body;
            if (code >= 300 && code < 400) {
                // The Location value is returned as-is, so a relative target such as "/path" is
                // not resolved against url. A 3xx without Location yields an empty body.
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                body = (loc != null ? loc : "").getBytes();
            } else {
                // This branch sees only codes outside 300..399, so the check reduces to 2xx versus
                // everything else.
                java.io.InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                if (is != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                    is.close();
                }
                conn.disconnect();
                body = baos.toByteArray();
            }
            byte[] out = new byte[4 + body.length];
            out[0] = (byte)((code >> 24) & 0xFF);
            out[1] = (byte)((code >> 16) & 0xFF);
            out[2] = (byte)((code >> 8) & 0xFF);
            out[3] = (byte)(code & 0xFF);
            System.arraycopy(body, 0, out, 4, body.length);
            return out;
        } catch (Throwable ignored) {
            // Disconnecting also closes a stream left open by the failure.
            if (conn != null) conn.disconnect();
            return new byte[4];
        }
    }

    // JSON POST in the same "code + body" format: first 4 bytes are the big-endian
    // response code, the rest is the body. headers holds "Key: Value" lines.
    public static byte[] httpPostWithCode(String url, String userAgent, String headers, String postBody) {
        // Same null-URL and failure shape as the GET helpers; a null postBody is sent as an empty
        // body.
        if (url == null) return new byte[4];
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL u = new java.net.URL(url);
            conn = (java.net.HttpURLConnection)
                u.openConnection(java.net.Proxy.NO_PROXY);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(true);
            if (userAgent != null && userAgent.length() > 0) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "*/*");
            // Content-Type is set before applyMultiHeaders, so a Content-Type line in headers
            // replaces application/json.
            conn.setRequestProperty("Content-Type", "application/json");
            if (headers != null && headers.length() > 0) {
                applyMultiHeaders(conn, headers);
            }
            byte[] body = (postBody != null ? postBody : "").getBytes("UTF-8");
            // The declared length is the UTF-8 byte count, e.g. {"a":1} is 7 bytes, and the body
            // is streamed without buffering. The write below must match this length exactly.
            conn.setFixedLengthStreamingMode(body.length);
            java.io.OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();
            // The response code is read only after the output stream is closed, which completes
            // the request body.
            int code = conn.getResponseCode();
            java.io.InputStream is;
            if (code >= 200 && code < 400) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    baos.write(buf, 0, n);
                }
                is.close();
            }
            conn.disconnect();
            byte[] respBody = baos.toByteArray();
            byte[] out = new byte[4 + respBody.length];
            out[0] = (byte)((code >> 24) & 0xFF);
            out[1] = (byte)((code >> 16) & 0xFF);
            out[2] = (byte)((code >> 8) & 0xFF);
            out[3] = (byte)(code & 0xFF);
            System.arraycopy(respBody, 0, out, 4, respBody.length);
            return out;
        } catch (Throwable ignored) {
            // Disconnecting also closes a stream left open by the failure.
            if (conn != null) conn.disconnect();
            return new byte[4];
        }
    }

    // Headers from the most recent parseChannelHeadersUrl call.
    public static HashMap<String, String> channelHeaders = null;

    // Parsed headers keyed by cleaned channel URL.
    private static HashMap<String, HashMap<String, String>> headerCache = new HashMap<>();

    // Strips "$$<json>" and "&kh=" / "?kh=" (base64url JSON) header parts from a channel URL,
    // stores the headers in channelHeaders and headerCache, and returns the cleaned URL.
    public static String parseChannelHeadersUrl(String url) {
        // A null URL returns null and leaves channelHeaders untouched. Every other call resets it,
        // so after the call it holds only headers found in this URL.
        if (url == null) return null;
        // Reset on each call so headers do not leak to the next URL.
        channelHeaders = null;
        String mainUrl = url;
        // "$$" suffix: raw JSON headers
        int dollarIdx = url.indexOf("$$");
        if (dollarIdx >= 0) {
            mainUrl = url.substring(0, dollarIdx);
            // A URL ending in "$$" keeps only its prefix and stores no headers.
            if (dollarIdx + 2 < url.length()) {
                String headersJson = url.substring(dollarIdx + 2).trim();
                // The headers are cached under mainUrl. If a kh parameter is also present, the
                // cleaned URL returned later differs from this cache key.
                storeChannelHeadersJson(headersJson, mainUrl);
            }
        }
        // "&kh=" takes precedence over "?kh="
        int ampIdx = mainUrl.indexOf("&kh=");
        int qIdx = mainUrl.indexOf("?kh=");
        int idx = -1;
        boolean foundAmp = false;
        // When both forms appear, "&kh=" wins even if "?kh=" comes first, e.g. "u?kh=A&kh=B" takes
        // B and returns "u?kh=A".
        if (ampIdx >= 0) {
            idx = ampIdx;
            foundAmp = true;
        } else if (qIdx >= 0) {
            idx = qIdx;
        } else {
            return mainUrl;
        }
        int khStart = idx + 4;
        // An empty value, such as a trailing "?kh=", returns mainUrl unchanged with the parameter
        // still in it.
        if (khStart >= mainUrl.length()) return mainUrl;
        // The value ends at the first character outside the base64 / base64url alphabet and '%',
        // which keeps a percent-encoded value whole for the decode below.
        int khValEnd = mainUrl.length();
        for (int i = khStart; i < mainUrl.length(); i++) {
            char c = mainUrl.charAt(i);
            if (!((c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '+' || c == '/' || c == '-' || c == '_'
                || c == '=' || c == '%')) {
                khValEnd = i;
                break;
            }
        }
        String kh = mainUrl.substring(khStart, khValEnd);
        String cleaned;
        if (foundAmp) {
            // Drop "&kh=..." and keep whatever follows it.
            cleaned = mainUrl.substring(0, idx) + mainUrl.substring(khValEnd);
        } else if (khValEnd < mainUrl.length()) {
            // Keep the '?' and skip the separator after the value.
            cleaned = mainUrl.substring(0, idx + 1) + mainUrl.substring(khValEnd + 1);
        } else {
            cleaned = mainUrl.substring(0, idx);
        }
        // Only decode kh when "$$" did not already supply headers.
        if (channelHeaders == null) {
            try {
                // Percent-decoding comes first, so an encoded "%3D" becomes "=" before the base64
                // handling.
                String raw = android.net.Uri.decode(kh.trim());
                android.util.Log.e("KU9HDR", "kh.raw length=" + raw.length());
                // urlsafe base64: -_ replaced with +/
                raw = raw.replace('-', '+').replace('_', '/');
                // Padding is restored from the length mod 4: length 10 gives 2, so two '=' bring
                // it to 12. A remainder of 1 gets three '=', which does not decode, and the error
                // is caught below.
                int pad = raw.length() % 4;
                if (pad != 0) {
                    StringBuilder sb = new StringBuilder(raw);
                    for (int i = pad; i < 4; i++) sb.append('=');
                    raw = sb.toString();
                }
                byte[] decoded = android.util.Base64.decode(raw, android.util.Base64.DEFAULT);
                String json = new String(decoded, "UTF-8");
                // The headers are stored under the cleaned URL, the same string that is returned,
                // so rewriteUrl can copy them under the rewritten URL.
                storeChannelHeadersJson(json.trim(), cleaned);
            } catch (Throwable e) {
                android.util.Log.e("KU9HDR", "b64/store fail", e);
                // On a decode or parse failure, the URL is still returned without its kh parameter
                // and channelHeaders stays null.
                return cleaned;
            }
            android.util.Log.e("KU9HDR", "parse.static keys="
                    + (channelHeaders == null ? null : channelHeaders.keySet()));
        }
        return cleaned;
    }

    // Parses a JSON object of headers into channelHeaders and caches it under key.
    private static void storeChannelHeadersJson(String json, String key) {
        // Only text whose first character is '{' is parsed, so a leading space or a JSON array is
        // ignored. Both callers trim the text first.
        if (json == null || json.length() == 0 || json.charAt(0) != '{') return;
        try {
            JSONObject obj = new JSONObject(json);
            HashMap<String, String> map = new HashMap<>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                // optString turns non-string values into text, e.g. the number 1 becomes "1" and a
                // nested object becomes its JSON text.
                String v = obj.optString(k);
                map.put(k, v);
            }
            // An empty object stores nothing, leaving channelHeaders and the cache unchanged.
            if (!map.isEmpty()) {
                channelHeaders = map;
                if (key != null) {
                    // headerCache is created at declaration; this re-creates it only if it has
                    // been set to null.
                    if (headerCache == null) headerCache = new HashMap<>();
                    // A later parse of the same key replaces the earlier map; the shown code only
                    // adds cache entries and never removes them.
                    headerCache.put(key, map);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Makes headers cached under oldKey also available under newKey.
    private static void copyHeaderCache(String oldKey, String newKey) {
        // Null keys and identical keys return early. The same map object is then shared by both
        // keys, not copied.
        if (oldKey == null || newKey == null || oldKey.equals(newKey)) return;
        if (headerCache == null) return;
        HashMap<String, String> v = headerCache.get(oldKey);
        if (v != null) headerCache.put(newKey, v);
    }

    // Parses channel headers, rewrites the URL to the local proxy and keeps the headers
    // reachable under the rewritten URL.
    public static String rewriteUrl(String url) {
        if (url == null) return null;
        try {
            String parsed = parseChannelHeadersUrl(url);
            String rewritten = rewriteListText(parsed);
            copyHeaderCache(parsed, rewritten);
            return rewritten;
        } catch (Throwable t) {
            // Fall back to a plain rewrite, then to the original URL.
            try { return rewriteListText(url); } catch (Throwable t2) { return url; }
        }
    }

    /**
     * Alias of parseChannelHeadersUrl, with the same result and side effects on channelHeaders and
     * headerCache.
     */
    public static String ensureChannelUrl(String url) {
        return parseChannelHeadersUrl(url);
    }

    /**
     * Alias of parseChannelHeadersUrl, with the same result and side effects.
     */
    public static String stripAndStoreChannelHeaders(String url) {
        return parseChannelHeadersUrl(url);
    }

    // Merges parsed headers into the given headers.
    // Looks up by channel URL first (headerCache[url]) and falls back to the static
    // channelHeaders from the last parse; parsed headers win over the given ones.
    public static Map<String, String> mergeChannelHeadersMap(Map<String, String> channelHeaders) {
        // Passes no URL, so only the static channelHeaders from the most recent parse can be
        // merged.
        return mergeChannelHeadersMap(channelHeaders, null);
    }

    /**
     * The parameter named channelHeaders hides the static field, so the field is read through
     * YspProxy.channelHeaders below.
     */
    public static Map<String, String> mergeChannelHeadersMap(Map<String, String> channelHeaders, String channelUrl) {
        HashMap<String, String> src = null;
        if (channelUrl != null && headerCache != null) src = headerCache.get(channelUrl);
        if (src == null) src = YspProxy.channelHeaders;
        // When there is nothing to add, the caller's own map is returned (possibly null), not a
        // copy.
        if (src == null || src.isEmpty()) return channelHeaders;
        Map<String, String> merged = new HashMap<>();
        if (channelHeaders != null) merged.putAll(channelHeaders);
        // Parsed headers are added last, so on a shared key such as User-Agent the parsed value
        // wins. Keys are case-sensitive, so "user-agent" and "User-Agent" would both remain.
        merged.putAll(src);
        return merged;
    }

    /**
     * The item's headers override the given ones. Neither input map is modified; a new map is
     * built only when the item has headers.
     */
    public static Map<String, String> mergeItemChannelHeaders(Map<String, String> channelHeaders, LiveChannelItem channelItem) {
        if (channelItem == null) return channelHeaders;
        Map<String, String> itemHeaders = channelItem.getChannelHeaders();
        if (itemHeaders == null || itemHeaders.isEmpty()) return channelHeaders;
        Map<String, String> mergedHeaders = new HashMap<>();
        if (channelHeaders != null) mergedHeaders.putAll(channelHeaders);
        mergedHeaders.putAll(itemHeaders);
        return mergedHeaders;
    }

    // Points local proxy URLs (127.0.0.1 / localhost on ports 9516-9599) at the current proxy port.
    public static String rewriteListText(String text) {
        // Null returns null and an empty string returns itself, before any other step.
        if (text == null) return null;
        if (text.length() == 0) return text;

        // Fix broken scheme (hhttp:// instead of http://)
        text = text.replace("hhttp://", "http://");

        // A quick substring check skips all the regex work when no route name appears. "/cctv"
        // here also covers "/cctvnews".
        if (!text.contains("/ysp") && !text.contains("/migu") && !text.contains("/cctv") && !text.contains("/jiliu") && !text.contains("/zgsj") && !text.contains("/zgst")) {
            return text;
        }
        // getPort returns 0 without the library. A non-positive port leaves the text unchanged
        // apart from the hhttp repair.
        int port = getPort();
        if (port <= 0) {
            return text;
        }

        // ysp
        String replacement_ysp = "http://127.0.0.1:" + port + "/ysp";
        // The port alternatives cover 9516-9519 and 9520-9599, so :9516 and :9587 match while
        // :9515 and :9600 do not. Whatever matches is replaced by the current port.
        String pattern_ysp1 = "http://127\\.0\\.0\\.1:(951[6-9]|95[2-9][0-9])/ysp";
        String pattern_ysp2 = "http://localhost:(951[6-9]|95[2-9][0-9])/ysp";
        // replaceAll rewrites every occurrence in multi-line playlist text. quoteReplacement keeps
        // '$' and '\' in the replacement literal.
        text = java.util.regex.Pattern.compile(pattern_ysp1).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_ysp));
        text = java.util.regex.Pattern.compile(pattern_ysp2).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_ysp));

        // Migu
        String replacement_migu = "http://127.0.0.1:" + port + "/migu";
        String pattern_migu1 = "http://127\\.0\\.0\\.1:(951[6-9]|95[2-9][0-9])/migu";
        String pattern_migu2 = "http://localhost:(951[6-9]|95[2-9][0-9])/migu";
        text = java.util.regex.Pattern.compile(pattern_migu1).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_migu));
        text = java.util.regex.Pattern.compile(pattern_migu2).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_migu));

        // CCTV News: own /cctvnews route, kept apart from /cctv.
        String replacement_cctvnews = "http://127.0.0.1:" + port + "/cctvnews";
        // These patterns run before the /cctv ones, and the lookahead there keeps the rewritten
        // /cctvnews links out of that pass.
        String pattern_cctvnews1 = "http://127\\.0\\.0\\.1:(951[6-9]|95[2-9][0-9])/cctvnews";
        String pattern_cctvnews2 = "http://localhost:(951[6-9]|95[2-9][0-9])/cctvnews";
        text = java.util.regex.Pattern.compile(pattern_cctvnews1).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_cctvnews));
        text = java.util.regex.Pattern.compile(pattern_cctvnews2).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_cctvnews));

        // Jiliu: /jiliu route
        String replacement_jiliu = "http://127.0.0.1:" + port + "/jiliu";
        String pattern_jiliu1 = "http://127\\.0\\.0\\.1:(951[6-9]|95[2-9][0-9])/jiliu";
        String pattern_jiliu2 = "http://localhost:(951[6-9]|95[2-9][0-9])/jiliu";
        text = java.util.regex.Pattern.compile(pattern_jiliu1).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_jiliu));
        text = java.util.regex.Pattern.compile(pattern_jiliu2).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_jiliu));

        // ZGSJ: /zgsj route
        String replacement_zgsj = "http://127.0.0.1:" + port + "/zgsj";
        String pattern_zgsj1 = "http://127\\.0\\.0\\.1:(951[6-9]|95[2-9][0-9])/zgsj";
        String pattern_zgsj2 = "http://localhost:(951[6-9]|95[2-9][0-9])/zgsj";
        text = java.util.regex.Pattern.compile(pattern_zgsj1).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_zgsj));
        text = java.util.regex.Pattern.compile(pattern_zgsj2).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_zgsj));

        // ZGST: /zgst route
        String replacement_zgst = "http://127.0.0.1:" + port + "/zgst";
        String pattern_zgst1 = "http://127\\.0\\.0\\.1:(951[6-9]|95[2-9][0-9])/zgst";
        String pattern_zgst2 = "http://localhost:(951[6-9]|95[2-9][0-9])/zgst";
        text = java.util.regex.Pattern.compile(pattern_zgst1).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_zgst));
        text = java.util.regex.Pattern.compile(pattern_zgst2).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_zgst));

        // CCTV TV channels: rewrite to /cctv. The (?![a-zA-Z]) lookahead excludes the
        // /cctvnews route just rewritten above, so it is not double-renamed.
        String replacement_cctv = "http://127.0.0.1:" + port + "/cctv";
        // The lookahead rejects only a following letter, so "/cctv/", "/cctv?" and "/cctv1" are
        // rewritten while "/cctvnews" is not.
        String pattern_cctv1 = "http://127\\.0\\.0\\.1:(951[6-9]|95[2-9][0-9])/cctv(?![a-zA-Z])";
        String pattern_cctv2 = "http://localhost:(951[6-9]|95[2-9][0-9])/cctv(?![a-zA-Z])";
        text = java.util.regex.Pattern.compile(pattern_cctv1).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_cctv));
        text = java.util.regex.Pattern.compile(pattern_cctv2).matcher(text).replaceAll(
                java.util.regex.Matcher.quoteReplacement(replacement_cctv));

        // Everything after each matched prefix, including paths and query strings, is left
        // untouched.
        return text;
    }

    /**
     * Unlike the CCTV variants, the payload must be JSON and channels_url must start with "http";
     * otherwise the native config is left as it was.
     */
    public static void applyZgsjServerConfig(String base64Cipher) {
        if (base64Cipher == null || base64Cipher.length() == 0) return;
        try {
            String decrypted = unnamed.DecryptHelper.decryptAES(base64Cipher);
            if (decrypted == null || decrypted.length() == 0) return;
            org.json.JSONObject o = new org.json.JSONObject(decrypted);
            String url = o.optString("channels_url", "");
            if (url != null && url.startsWith("http")) {
                setZgsjConfig(url);
            }
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * A null URL is passed to the native setter as an empty string.
     */
    public static void setZgsjConfig(String baseUrl) {
        if (!libraryLoaded) return;
        nativeSetZgsjConfig(baseUrl == null ? "" : baseUrl);
    }

    private static native void nativeSetZgsjConfig(String url);

    /**
     * Same rules as applyZgsjServerConfig: JSON only and an http-prefixed channels_url, feeding
     * the /zgst route.
     */
    public static void applyZgstServerConfig(String base64Cipher) {
        if (base64Cipher == null || base64Cipher.length() == 0) return;
        try {
            String decrypted = unnamed.DecryptHelper.decryptAES(base64Cipher);
            if (decrypted == null || decrypted.length() == 0) return;
            org.json.JSONObject o = new org.json.JSONObject(decrypted);
            String url = o.optString("channels_url", "");
            if (url != null && url.startsWith("http")) {
                setZgstConfig(url);
            }
        } catch (Throwable ignored) {
        }
    }
    
    public static void setZgstConfig(String baseUrl) {
        if (!libraryLoaded) return;
        nativeSetZgstConfig(baseUrl == null ? "" : baseUrl);
    }

    private static native void nativeSetZgstConfig(String url);
    
    /**
     * token and channels_url are read with empty defaults and both passed on even when empty,
     * unlike the Zgsj and Zgst checks.
     */
    public static void applyJiliuServerConfig(String base64Cipher) {
        if (base64Cipher == null || base64Cipher.length() == 0) return;
        try {
            String decrypted = unnamed.DecryptHelper.decryptAES(base64Cipher);
            if (decrypted == null || decrypted.length() == 0) return;
            org.json.JSONObject o = new org.json.JSONObject(decrypted);
            String token = o.optString("token", "");
            String channels_url = o.optString("channels_url", "");
            setJiliuConfig(token, channels_url);
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * Each null argument becomes an empty string before the native call.
     */
    public static void setJiliuConfig(String token, String channelsUrl) {
        if (!libraryLoaded) return;
        nativeSetJiliuConfig(token == null ? "" : token, channelsUrl == null ? "" : channelsUrl);
    }

    private static native void nativeSetJiliuConfig(String token, String channelsUrl);
}
