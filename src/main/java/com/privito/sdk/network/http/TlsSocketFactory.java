/*
 * SSLSocketFactory wrapper around Android's SSLCertificateSocketFactory. On every socket it
 * creates, it enables all supported protocols whose names do not begin with SSL. Each createSocket
 * overload passes its arguments to the delegate unchanged, then adjusts the protocols before
 * returning the socket. Cipher suites come straight from the delegate. HttpClient installs this
 * factory on its HTTPS connections, passing its timeout and optional session cache to the static
 * factory methods.
 */
package com.privito.sdk.network.http;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {

    /**
     * The wrapped factory, which creates every socket before its protocols are adjusted.
     */
    private final SSLSocketFactory delegate;

    private TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * The timeout and session cache are passed through to SSLCertificateSocketFactory.getDefault,
     * where a null cache means no session caching.
     */
    static TlsSocketFactory getDefault(int socketOperationTimeout, SSLSessionCache sslSessionCache) {
        return new TlsSocketFactory(SSLCertificateSocketFactory
                .getDefault(socketOperationTimeout, sslSessionCache));
    }

    static TlsSocketFactory getInsecure(int socketOperationTimeout, SSLSessionCache sslSessionCache) {
        return new TlsSocketFactory(SSLCertificateSocketFactory
                .getDefault(socketOperationTimeout, sslSessionCache));
    }

    /**
     * Enables every protocol the given socket supports, except obsolete SSL versions.
     *
     * @param socket A socket, to which all TLS protocols should be enabled.
     */
    private static void enableAllProtocols(Socket socket) {
        // Sockets that are not SSLSocket instances are returned without changes.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Example: supported SSLv3, TLSv1, TLSv1.1 and TLSv1.2 become enabled TLSv1, TLSv1.1
            // and TLSv1.2; the filter works on the name prefix, so no fixed list of versions is
            // needed.
            List<String> allProtocols = new ArrayList<String>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (!protocol.startsWith("SSL")) {
                    allProtocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(allProtocols.toArray(new String[0]));
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        final Socket socket = delegate.createSocket();
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        final Socket socket = delegate.createSocket(host, port);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        final Socket socket = delegate.createSocket(host, port, localHost, localPort);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        final Socket socket = delegate.createSocket(host, port);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        final Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        enableAllProtocols(socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        final Socket mSocket = delegate.createSocket(socket, host, port, autoClose);
        enableAllProtocols(mSocket);
        return mSocket;
    }
}
