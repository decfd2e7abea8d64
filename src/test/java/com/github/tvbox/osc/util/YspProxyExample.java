/*
 * Starts the proxy, asks its /cctv route for a playlist without following redirects, and prints
 * the URL rewriting, stored headers, app-file and device-id round trips and the fingerprint before
 * stopping. Nothing is asserted.
 */
package com.github.tvbox.osc.util;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: runs on the Robolectric host (mvn -q test -Dtest=YspProxyExample) and prints what
 * YspProxy's helpers give back.
 */
@RunWith(RobolectricTestRunner.class)
public class YspProxyExample {
    @Test
    public void run() {
        int port = YspProxy.start();
        System.out.println("proxy port: " + port);
        YspProxy.setCctvConfig("http://example.invalid/cctv");
        byte[] answer = YspProxy.httpGetNoRedirectWithCode("http://127.0.0.1:" + port + "/cctv/1.m3u8", null, null);
        // Only bytes 2 and 3 of the 4-byte big-endian prefix are read, which is enough for HTTP
        // codes; for example 0x01,0x2E gives 256+46 = 302.
        int code = ((answer[2] & 0xFF) << 8) | (answer[3] & 0xFF);
        System.out.println("/cctv/1.m3u8 answers " + code + " -> " + new String(answer, 4, answer.length - 4, StandardCharsets.UTF_8));
        // The "$$" suffix carries JSON headers, and the next line shows what was stored.
        System.out.println("rewritten: " + YspProxy.rewriteUrl("http://localhost:9516/ysp/cctv1$${\"Referer\":\"http://example.invalid/\"}"));
        System.out.println("headers: " + YspProxy.channelHeaders);
        System.out.println("app file written: " + YspProxy.writeAppFile("example.txt", "hello\n")
                + ", read back: " + YspProxy.readAppFile("example.txt"));
        System.out.println("device ids saved: " + YspProxy.saveYspDeviceIds("guid-1", "estid-1")
                + ", loaded: " + YspProxy.loadYspDeviceIds());
        System.out.println("fingerprint: " + YspProxy.getDeviceFingerprint());
        YspProxy.stop();
        // Per YspProxyTest, getPort() reads 0 once stopped.
        System.out.println("stopped, port: " + YspProxy.getPort());
    }
}
