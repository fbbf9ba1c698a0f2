/*
 * Implements the Apache HttpClient layered socket factory. It opens TLS sockets from the
 * SDKSSLContextHandler context and checks the server name with the platform's default
 * HostnameVerifier. connectSocket connects a new or supplied socket using timeouts taken from
 * HttpParams, then handshakes and verifies. createSocket(Socket, ...) layers TLS over an already
 * open connection and verifies in the same way. A failed check closes the socket and throws
 * SSLPeerUnverifiedException.
 */
package com.netease.yunxin.base.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TokenSSLSocketFactory implements LayeredSocketFactory {


    @Override
    public Socket connectSocket(final Socket socket, final String host,
                                final int port, final InetAddress localAddress,
                                int localPort, final HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        final int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        final int soTimeout = HttpConnectionParams.getSoTimeout(params);

        // create and connect SSL socket, but don't do hostname/certificate verification yet
        final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // The cast requires any supplied socket to be an SSLSocket; a plain Socket would throw
        // ClassCastException here.
        final SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

        // Binds only when a local address or a positive port is given. A negative port paired with
        // an address is turned into 0, which lets the system pick an ephemeral port.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }
        // A connect timeout of 0 from the params means Socket.connect waits indefinitely.
        sslSocket.connect(remoteAddress, connTimeout);

        // Setting the read timeout before verifyHostname means it also bounds the handshake.
        sslSocket.setSoTimeout(soTimeout);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    private static void verifyHostname(SSLSocket sslSocket, String host) throws IOException {
        // The explicit handshake makes TLS failures surface here as exceptions before the session
        // is inspected.
        sslSocket.startHandshake();
        SSLSession session = sslSocket.getSession();
        // A missing session counts as a failed verification, just like a rejected name.
        if (session == null || !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return SDKSSLContextHandler.getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        final SSLSocket sslSocket = (SSLSocket) SDKSSLContextHandler.getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        try {
            // verifyHostname closes the socket only on a name mismatch, so this catch also closes
            // it when the handshake itself throws, before rethrowing.
            verifyHostname(sslSocket, host);
        } catch (IOException e) {
            sslSocket.close();
            throw e;
        }
        return sslSocket;
    }

    @Override
    public boolean equals(Object obj) {
        // Every instance of exactly this class is equal to every other, matching the constant
        // hashCode below.
        return ((obj != null) && obj.getClass().equals(TokenSSLSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return TokenSSLSocketFactory.class.hashCode();
    }


    @Override
    public boolean isSecure(Socket arg0) throws IllegalArgumentException {
        // Reports every socket as secure without inspecting the argument.
        return true;
    }
}
