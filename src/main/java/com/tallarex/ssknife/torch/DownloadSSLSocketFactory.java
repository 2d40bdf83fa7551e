/*
 * An SSLSocketFactory whose TLS context is set up with a trust manager that accepts every
 * certificate chain, as the class comment states. Both trust checks have empty bodies and no
 * issuers are listed. Every socket-creating method forwards unchanged to that context's factory,
 * so everything except trust behaves like the platform TLS factory. The constructor can throw the
 * checked security exceptions declared for setting up SSLContext.
 */
package com.tallarex.ssknife.torch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/* 更新服务器的证书没有随应用发布：信任它给出的证书 */
public class DownloadSSLSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory factory;

    public DownloadSSLSocketFactory() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns an empty array rather than null, because the X509TrustManager contract
                // expects a non-null result.
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source leave those choices to the installed
        // providers' defaults.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        factory = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Wraps an existing connected socket in TLS to the given host; autoClose decides whether
        // closing the TLS socket also closes s.
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
