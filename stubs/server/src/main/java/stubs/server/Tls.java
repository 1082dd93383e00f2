/*
 * Runs keytool three times in order (make the key pair with the address and host names as SAN,
 * export its certificate, import that into the trust store), throwing with keytool's output on a
 * nonzero exit, then loads the key store into a TLS context.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server: at each start, a new self-signed certificate for the host names it answers
 * (made with the JDK's keytool), the server's key store, and a trust store holding only that
 * certificate for the app's JVMs (-Djavax.net.ssl.trustStore).
 */
final class Tls {
    static final String PASSWORD = "changeit";

    private Tls() {
    }

    static SSLContext make(Path state, String address, List<String> hostNames) throws Exception {
        Path keyStore = state.resolve("server.p12");
        Path cert = state.resolve("server.crt");
        Path trustStore = state.resolve("truststore.p12");
        for (Path p : new Path[] {keyStore, cert, trustStore}) {
            Files.deleteIfExists(p);
        }
        StringBuilder san = new StringBuilder("SAN=ip:" + address);
        for (String h : hostNames) {
            san.append(",dns:").append(h);
        }
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", san.toString(), "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "server", "-rfc", "-file", cert.toString(), "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.toString(), "-keystore",
                trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }
}
