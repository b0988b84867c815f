/*
 * Checks that -register can reach the signing service through an authenticating HTTP proxy, and
 * that each proxy option is refused without its partner. TestProxy is a small forwarding proxy on
 * the JDK HttpServer. A request whose Proxy-Authorization header is not the expected Basic value
 * gets a 407 challenge. Any other request is replayed to its target with no proxy. Two counters
 * record both outcomes, so the test can prove the client was first challenged and then got
 * through.
 */
package net.rim.device.codesigning.barsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ProxyTest {

    @TempDir
    File root;

    /** A forwarding HTTP proxy on 127.0.0.1 that asks for user:pass and counts what it did. */
    static class TestProxy implements AutoCloseable {
        final HttpServer server;
        /**
         * The handler updates these while the test thread reads them afterwards, hence atomic
         * counters.
         */
        final AtomicInteger challenged = new AtomicInteger();
        final AtomicInteger forwarded = new AtomicInteger();

        TestProxy(String user, String pass) throws Exception {
            // The header value is precomputed as user and password joined by a colon, UTF-8
            // encoded, then standard Base64 after the Basic prefix.
            String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
            // Port 0 lets the system pick a free port; port() reads the bound one back for
            // -proxyport.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // A missing or different header, including one built from a wrong password, gets
                // 407 with no body and is never forwarded.
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    challenged.incrementAndGet();
                    exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
                    exchange.sendResponseHeaders(407, -1);
                    exchange.close();
                    return;
                }
                // A proxied request carries an absolute URI, so it can be opened directly;
                // NO_PROXY keeps the forwarded call from going through any configured proxy.
                HttpURLConnection c = (HttpURLConnection) exchange.getRequestURI().toURL()
                    .openConnection(Proxy.NO_PROXY);
                c.setRequestMethod(exchange.getRequestMethod());
                c.setDoOutput(true);
                c.getOutputStream().write(exchange.getRequestBody().readAllBytes());
                int code = c.getResponseCode();
                // Bodies of 400-and-up responses are on getErrorStream, which may be null; that
                // case becomes an empty body.
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                forwarded.incrementAndGet();
                // -1 tells HttpServer there is no body, since a length of 0 would mean a chunked
                // response of unknown length.
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        String port() {
            return String.valueOf(server.getAddress().getPort());
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    @Test
    void registersThroughAProxyThatAsksForCredentials() throws Exception {
        try (Service service = new Service(root); TestProxy proxy = new TestProxy("puser", "ppass")) {
            // An empty http.nonProxyHosts makes the JDK take localhost through the proxy too
            Cli.Result result = service.cli.runWith(new String[] {"-Dhttp.nonProxyHosts="},
                "-register", "-storepass", "secret1", "-csjpin", Service.PIN,
                "-proxyhost", "127.0.0.1", "-proxyport", proxy.port(),
                "-proxyusername", "puser", "-proxypassword", "ppass", service.csj("RDK").getPath());
            assertEquals(0, result.code, result.toString());
            assertTrue(result.out.contains(Messages.getString("Helper.28")), result.toString());
            // Both must be positive: at least one 407 challenge followed by at least one forwarded
            // request.
            assertTrue(proxy.challenged.get() > 0 && proxy.forwarded.get() > 0,
                proxy.challenged + " challenged, " + proxy.forwarded + " forwarded");
            DbFile db = new DbFile(service.cli.storage().getPath(), "barsigner.db");
            assertTrue(db.isRegistered("RDK"));

            // With the wrong proxy password every request stops at the 407, so registering PBDT
            // fails with exit code 1.
            Cli.Result refused = service.cli.runWith(new String[] {"-Dhttp.nonProxyHosts="},
                "-register", "-storepass", "secret1", "-csjpin", Service.PIN,
                "-proxyhost", "127.0.0.1", "-proxyport", proxy.port(),
                "-proxyusername", "puser", "-proxypassword", "wrong", service.csj("PBDT").getPath());
            assertEquals(1, refused.code, refused.toString());
            assertTrue(refused.out.contains(Messages.getString("ServerInteraction.4")), refused.toString());
        }
    }

    @Test
    void proxyOptionsNeedTheirPartners() throws Exception {
        Cli cli = new Cli(root);
        // Each row holds the expected message key, then one proxy option and its value given
        // without its partner option.
        String[][] cases = {
            {"BarSigner.149", "-proxyhost", "127.0.0.1"},
            {"BarSigner.151", "-proxyport", "3128"},
            {"BarSigner.153", "-proxyusername", "puser"},
            {"BarSigner.155", "-proxypassword", "ppass"},
        };
        for (String[] c : cases) {
            Cli.Result result = cli.run("-storepass", "secret1", c[1], c[2], "app.bar");
            assertEquals(1, result.code, result.toString());
            assertTrue(result.err.contains(Messages.getString("CsjFile.62") + Messages.getString(c[0])),
                result.toString());
        }
    }
}
