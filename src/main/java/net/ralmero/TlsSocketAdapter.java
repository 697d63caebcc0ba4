package net.ralmero;

import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;

/**
 * Interface for TLS extensions, Protocol Negotiation.
 */
public interface TlsSocketAdapter {

    /**
     * Checks a given socket, while supportsTlsExtensions below takes no socket at all.
     */
    boolean isSupported(SSLSocket sslSocket);

    String getSelectedProtocol(SSLSocket sslSocket);

    boolean supportsTlsExtensions();

    /**
     * Configure TLS extensions on {@code sslSocket}.
     *
     * @param hostname The destination address.
     */
    void configureTlsExtensions(
            SSLSocket sslSocket, String hostname, List<? extends Protocol> protocols);

}
