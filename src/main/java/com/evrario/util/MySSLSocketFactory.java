/*
 * Wraps the socket factory of a given SSLContext: every socket that any of the six createSocket
 * overloads gets from it passes through enable before it is returned. The cipher-suite queries are
 * answered by the wrapped factory unchanged, so only the protocol list differs from the plain
 * factory.
 */
package com.evrario.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the given TLS context that turns on every TLS version the platform supports, so
 * TLS 1.1 and 1.2 are also used on old devices that have them off by default.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public MySSLSocketFactory(SSLContext sslContext) {
        delegate = sslContext.getSocketFactory();
    }

    /**
     * Keeps only supported protocols whose names start with TLS, so a supported list of SSLv3,
     * TLSv1, TLSv1.1 and TLSv1.2 becomes TLSv1, TLSv1.1 and TLSv1.2, and SSLv3 is switched off
     * even if it was enabled. A socket that is not an SSLSocket is returned untouched.
     */
    private Socket enable(Socket socket) {
        if (socket instanceof SSLSocket) {
            List<String> tls = new ArrayList<>();
            for (String protocol : ((SSLSocket) socket).getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) tls.add(protocol);
            }
            ((SSLSocket) socket).setEnabledProtocols(tls.toArray(new String[0]));
        }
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
     * The unconnected socket is set up here too, before connect is called, so its handshake also
     * uses the enabled list.
     */
    @Override
    public Socket createSocket() throws IOException {
        return enable(delegate.createSocket());
    }

    /**
     * Layers TLS over an already open socket s; autoClose decides whether closing the TLS socket
     * also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enable(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
