/*
 * Socket factory for the Apache HTTP client that does TLS through its own SSLContext, whose server
 * trust is decided by EasyX509TrustManager over the given KeyStore. Both createSocket overrides
 * route through that context rather than the base class's. The file also has a hostname verifier
 * that delegates to the platform default and a recursive helper that extracts comma-terminated
 * values following a key.
 */
package com.dradavex.miraplace.api;

import com.dradavex.miraplace.utils.Utility;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
    SSLContext mSSLContext;

    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates to the platform default verifier captured at class load.
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    public static final boolean TRUSTED_HOST(String s){
        return true;
    };

    public MySSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);
        this.mSSLContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; a null SecureRandom lets
        // the platform pick one.
        this.mSSLContext.init(null, new TrustManager[]{new EasyX509TrustManager(keyStore)}, null);
    }

    @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes that one.
        return this.mSSLContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket() throws IOException {
        return this.mSSLContext.getSocketFactory().createSocket();
    }

    /**
     * Collects each value after delimiter plus "=" up to the next comma, recursing on the rest;
     * "CN=a,CN=b," with "CN" gives [a, b].
     */
    public static List<String> parse(String data, String delimiter) {
        if(data == null) return null;

        if(!delimiter.endsWith("=")) delimiter += "=";

        if(!data.contains(delimiter)) return null;

        List<String> stringList = new ArrayList<>();
        // The value starts a fixed three characters after the match start, the width of a key like
        // "CN=".
        int dataStart = data.indexOf(delimiter) + 3;
        int length = data.indexOf(',', dataStart) - dataStart;
        // With no comma after the value the length is negative, so null is returned; in recursion
        // that only ends the list, e.g. "CN=a,CN=b" gives [a].
        if(length <= 0 || dataStart+length > data.length()){
            Utility.Error("parse data", "data=" + data + "delimiter=" + delimiter);
            return null;
        }
        if(length>0){
            stringList.add(data.substring(dataStart, dataStart+length));
            // The remainder begins at the terminating comma, so the next search starts past the
            // value just taken.
            List<String> upperList = parse(data.substring(dataStart + length),delimiter);
            if(upperList != null)
                stringList.addAll(upperList);
        }
        else {
            stringList.add(data.substring(dataStart));
        }

        return stringList;
    }


    public static class EasyX509TrustManager implements X509TrustManager {
        private X509TrustManager standardTrustManager = null;
 
        public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
            // Uses the first manager the default-algorithm factory builds for the keystore; a null
            // keystore makes the factory use its default trust store.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keystore);
            TrustManager[] trustmanagers = factory.getTrustManagers();
            if (trustmanagers.length == 0) throw new NoSuchAlgorithmException("no trust manager found");
            this.standardTrustManager = (X509TrustManager)trustmanagers[0];
        }
 
        @Override
        public void checkClientTrusted(X509Certificate[] x509certificates, String s) throws java.security.cert.CertificateException {
            standardTrustManager.checkClientTrusted(x509certificates, s);
        }
 
        @Override
        public void checkServerTrusted(X509Certificate[] x509certificates, String s) throws java.security.cert.CertificateException {
            // A null chain is rejected before delegation.
            if(x509certificates == null){
                Utility.Error("CA Validation checkServerTrusted = null");
                throw new CertificateException("Device Not trusted!-no certificates!");
            }
            try{
                // The outcome is logged either way; a failure is rethrown, which aborts the
                // handshake.
                standardTrustManager.checkServerTrusted(x509certificates, s);
                Utility.Error("CA Validation default Cert");
            }catch(CertificateException e){
                Utility.Error("CA Validation default Cert failed");
                Utility.Error(e.getMessage());
                throw e;
            }
        }
 
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return standardTrustManager.getAcceptedIssuers();
        }
    }
}
