/*
 * Installs a process-wide default socket factory for HttpsURLConnection. The factory wraps the
 * socket factory of a TLSv1.2 SSLContext. Each createSocket overload creates the socket through
 * the wrapped factory and passes it through enable() before returning it. Only connections created
 * after install() get the wrapper, so it has to run before the first HTTPS request that needs TLS
 * 1.2.
 */
package com.github.tvbox.osc.util;

import android.os.Build;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Turns on TLS 1.1 and 1.2 for HttpsURLConnection on Android 4.1 to 4.4W (API 16-20), where they
 * are supported but off by default. Newer Android has them on, and install() does nothing there.
 */
public class TlsCompat {
    public static void install() {
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 20) return;
        try {
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make the context use the
            // provider defaults, so certificate checking is unchanged.
            ctx.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(ctx.getSocketFactory()));
        } catch (Throwable ignored) {
            // No TLS 1.2 provider: connections keep the platform default.
        }
    }

    // Wraps the platform factory and enables TLS 1.0 to 1.2 on each new socket.
    private static class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        Tls12SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Sockets that are not SSLSocket come back untouched; for SSL sockets the array replaces
         * the whole enabled list, so any protocol not named, such as SSLv3, is switched off.
         */
        private static Socket enable(Socket s) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
            }
            return s;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites pass straight through; the wrapper changes only the enabled protocols.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws java.io.IOException {
            // Layers TLS over the already connected socket s; autoClose decides whether closing
            // the TLS socket also closes s.
            return enable(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws java.io.IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws java.io.IOException {
            return enable(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws java.io.IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws java.io.IOException {
            return enable(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
