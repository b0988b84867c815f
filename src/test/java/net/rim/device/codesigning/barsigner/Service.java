/*
 * Starts a SigningService in root/service and gives the tool its own root/home directory through
 * Cli. It writes the service's public keys to root/keys.txt for -verify -pubkeys. csj and token
 * write their files into that home, and register issues both CSJ files and registers them in one
 * run. close stops the server, so tests hold a Service in try-with-resources.
 */
package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import signingservice.SigningService;

/**
 * The signing-service stand-in for one test, with a user home registered against it.
 */
class Service implements AutoCloseable {

    static final String PIN = "746398";

    final File dir;
    final SigningService server;
    final Cli cli;
    final File keys;

    Service(File root) throws Exception {
        dir = new File(root, "service");
        server = SigningService.start(dir, 0);
        File home = new File(root, "home");
        home.mkdirs();
        cli = new Cli(home);
        keys = new File(root, "keys.txt");
        Files.write(keys.toPath(), SigningService.pubkeys(dir).getBytes(StandardCharsets.UTF_8));
    }

    String url() {
        // RegisterTest compares this with the URL stored in barsigner.db, so it must match what
        // registration records.
        return "http://localhost:" + server.getPort() + "/signingservice";
    }

    File csj(String signer) throws Exception {
        return SigningService.issueCsj(dir, server.getPort(), signer, PIN, "Example Co",
            new File(cli.home, "client-" + signer + ".csj"));
    }

    File token(String password, int days) throws Exception {
        return SigningService.issueToken(dir, password, days, new File(cli.home, "bbidtoken-" + days + ".csk"));
    }

    /** Registers RDK and PBDT with the CSK and author keystore under secret1. */
    Cli.Result register() throws Exception {
        return cli.run("-register", "-storepass", "secret1", "-csjpin", PIN,
            csj("RDK").getPath(), csj("PBDT").getPath());
    }

    @Override
    public void close() {
        server.stop();
    }
}
