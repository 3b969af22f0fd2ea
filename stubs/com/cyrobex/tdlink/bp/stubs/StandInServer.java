package com.cyrobex.tdlink.bp.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not part of the app: the HTTPS server on 127.0.0.1:443 behind the fixed content and
 * telehealth host names, which stubs/hosts points at this machine. It holds the FAQ content server
 * (/app/content/, from stubs/content) and the telehealth gateway (/DeliverData/, /WebService/),
 * so the app reaches both at the addresses it names. Its certificate is stubs/stand-ins.p12,
 * self-signed for those names, which the runs also take as their trust store (surefire's argLine).
 * Port 443 needs root.
 * Alone: java -cp target/test-classes com.cyrobex.tdlink.bp.stubs.StandInServer
 */
public final class StandInServer {

    public static final String KEYSTORE = "stubs/stand-ins.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();

    public final HttpsServer server;
    public final ContentServer content;
    public final TelehealthGateway gateway;

    /** Starts both stand-ins on 127.0.0.1:443. */
    public StandInServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        content = new ContentServer(new File("stubs/content"), server);
        gateway = new TelehealthGateway(server);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new StandInServer();
        System.out.println("FAQ content server and telehealth gateway on https://127.0.0.1:443");
    }
}
