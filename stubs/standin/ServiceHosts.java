/*
 * Stand-in for the servers that the app names by host (config.example, updates.example,
 * management.example and the others), which can't be had here. The test run's hosts file
 * (-Djdk.net.hosts.file in pom.xml) points those names at this machine, and this answers HTTPS on
 * its port 443 with the files that a tester puts in its folder, as <folder>/<host>/<path>, or for
 * a request that names an action (the sample catalogue's Xtream API, .../player_api.php?...&action=A)
 * as <folder>/<host>/<path without .php>/A.json; a request that names an operation in its query
 * (management.php?op=O, api.php?op=O) gets <folder>/<host>/<path without .php>/O.json where that
 * file is there, else the path's own file; any other path answers 404. A file answers with the
 * HTTP status that a file beside it, <file>.status, holds (e.g. 403 with the file as its body), else
 * 200. Each request is written to
 * <folder>/requests.log as "host path". Its certificate is made at start with the JDK's keytool,
 * and this JVM is told to trust it. The licence endpoint (license.php) refuses every request: no licence is given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ServiceHosts {
    private static final String HOSTS = "dns:config.example,dns:updates.example,dns:management.example,"
            + "dns:service.example,dns:media.example,dns:media-app.example,dns:portal.example,"
            + "dns:app.example,dns:player.example,dns:es.relay1.example,dns:line.relay1.example";
    private static final String FOLDER_PROPERTY = "standin.hosts.folder";
    private static final char[] PASSWORD = "standin".toCharArray();

    private ServiceHosts() {
    }

    /**
     * Starts the stand-in once per JVM and returns its folder. A second call, also from another
     * class loader of the same JVM, returns the folder that the running one serves.
     */
    public static synchronized File start() throws Exception {
        String known = System.getProperty(FOLDER_PROPERTY);
        if (known != null) return new File(known);
        File folder = Files.createTempDirectory("standin-hosts").toFile();
        File keys = new File(folder, ".keys.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=standin", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        // Robolectric puts Conscrypt first once a test starts, and the JDK's own TLS then fails to
        // set itself up; it uses Conscrypt where it is there, else the JDK's, set up at once.
        Provider tls = null;
        for (Provider provider : Security.getProviders()) {
            if (tls == null && provider.getClass().getName().startsWith("org.conscrypt.")) tls = provider;
        }
        SSLContext serverContext = tls != null ? SSLContext.getInstance("TLS", tls) : SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext clientContext = tls != null ? SSLContext.getInstance("TLS", tls) : SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        if (tls == null) clientContext.getSocketFactory().createSocket().close();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            server.createContext("/", exchange -> answer(folder, exchange));
            server.start();
        } catch (BindException e) {
            throw new IOException("port 443 of this machine is taken", e);
        }
        System.setProperty(FOLDER_PROPERTY, folder.getPath());
        return folder;
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null || !path.endsWith(".php") ? new String[0] : query.split("&")) {
                String named = path.substring(0, path.length() - 4) + "/" + pair.substring(pair.indexOf('=') + 1) + ".json";
                if (pair.startsWith("action=")
                        || pair.startsWith("op=") && new File(new File(folder, String.valueOf(host)), named).isFile()) {
                    path = named;
                }
            }
            Files.writeString(new File(folder, "requests.log").toPath(), host + " " + path + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            File file = new File(new File(folder, String.valueOf(host)), path);
            boolean inside = file.getCanonicalPath().startsWith(new File(folder, String.valueOf(host)).getCanonicalPath() + File.separator);
            if (path.endsWith("/license.php") || !inside || !file.isFile()) {
                exchange.sendResponseHeaders(path.endsWith("/license.php") ? 403 : 404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            File status = new File(file.getPath() + ".status");
            exchange.sendResponseHeaders(status.isFile() ? Integer.parseInt(Files.readString(status.toPath()).trim()) : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
