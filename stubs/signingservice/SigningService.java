// Stand-in for the signing web service, which can't be had. It answers BarSigner's requests on
// 127.0.0.1 the way the program expects: registrations, signatures (RDK and PBDT), certificates,
// and token links. Its state is a folder of Properties files.
package signingservice;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.rim.device.codesigning.barsigner.HmacProperties;
import net.rim.device.codesigning.barsigner.Pbkdf2;
import net.rim.device.codesigning.crypto.CipherKey;
import net.rim.device.codesigning.crypto.StreamCipher;
import net.rim.device.codesigning.crypto.SymmetricCipher;
import net.rim.device.codesigning.crypto.SymmetricKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Commands (java -cp target/barsigner.jar signingservice.SigningService COMMAND ...):
 * <pre>
 *   serve       -dir D -port P
 *   issue-csj   -dir D -port P -signer RDK|PBDT -pin PIN -company NAME -out FILE
 *   issue-token -dir D -password PW [-days N] [-out FILE]
 *   pubkeys     -dir D [-out FILE]
 * </pre>
 * State in D: keys.properties (RDK, PBDT and CA keys, CA certificates), clients.properties
 * (issued CSJ clients and their registered keys), tokens.properties (issued tokens, their HMAC
 * keys and links) and ids.properties (author, package and application ids, dates).
 * Requests are POSTed Properties; every answer is a Properties body with HTTP 200, a refusal being
 * Version=1 with Error (and ErrorCode).
 */
public class SigningService
{
    private static final String[] SIGNERS = { "RDK", "PBDT" };
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final File dir;
    private final HttpServer server;
    private boolean log;

    private SigningService(File dir, int port) throws Exception
    {
        this.dir = dir;
        keys(dir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on dir (created on first use) and port (0 for any free port). */
    public static SigningService start(File dir, int port) throws Exception
    {
        return new SigningService(dir, port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        Map<String, String> opt = new HashMap<String, String>();
        for (int i = 1; i + 1 < args.length; i += 2)
        {
            opt.put(args[i], args[i + 1]);
        }
        String command = args.length > 0 ? args[0] : "";
        if (!opt.containsKey("-dir") || !(command.equals("serve") || command.equals("issue-csj")
                                          || command.equals("issue-token") || command.equals("pubkeys")))
        {
            System.err.println("usage: SigningService serve -dir D -port P\n"
                               + "       SigningService issue-csj -dir D -port P -signer RDK|PBDT -pin PIN -company NAME -out FILE\n"
                               + "       SigningService issue-token -dir D -password PW [-days N] [-out FILE]\n"
                               + "       SigningService pubkeys -dir D [-out FILE]");
            System.exit(2);
        }
        File dir = new File(opt.get("-dir"));
        if (command.equals("serve"))
        {
            SigningService service = start(dir, Integer.parseInt(opt.getOrDefault("-port", "8080")));
            service.log = true;
            System.out.println("Signing service on http://127.0.0.1:" + service.getPort() + "/, state in " + dir);
            Thread.currentThread().join();
        }
        else if (command.equals("issue-csj"))
        {
            System.out.println(issueCsj(dir, Integer.parseInt(opt.get("-port")), opt.get("-signer"), opt.get("-pin"),
                                        opt.get("-company"), new File(opt.get("-out"))));
        }
        else if (command.equals("issue-token"))
        {
            File out = new File(opt.getOrDefault("-out", "bbidtoken.csk"));
            System.out.println(issueToken(dir, opt.get("-password"), Integer.parseInt(opt.getOrDefault("-days", "30")), out));
        }
        else if (opt.containsKey("-out"))
        {
            File out = new File(opt.get("-out"));
            java.nio.file.Files.write(out.toPath(), pubkeys(dir).getBytes(StandardCharsets.US_ASCII));
            System.out.println(out);
        }
        else
        {
            System.out.print(pubkeys(dir));
        }
    }

    //////////////////////////////
    // Admin commands           //
    //////////////////////////////

    /** Writes a CSJ file for a new client of signer (RDK or PBDT) and records the client. */
    public static synchronized File issueCsj(File dir, int port, String signer, String pin, String company, File out)
        throws Exception
    {
        if (!isSigner(signer) || pin == null || company == null)
        {
            throw new IllegalArgumentException("need -signer RDK|PBDT, -pin and -company");
        }
        keys(dir);
        Properties clients = load(dir, "clients.properties");
        String clientId;
        do
        {
            clientId = Long.toString(1000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 9000000000L);
        }
        while (clients.containsKey(clientId + ".SignerID"));
        clients.setProperty(clientId + ".SignerID", signer);
        clients.setProperty(clientId + ".PIN", pin);
        clients.setProperty(clientId + ".Company", company);
        save(dir, "clients.properties", clients);

        Properties csj = new Properties();
        csj.setProperty("Version", "0");
        csj.setProperty("SignerID", signer);
        csj.setProperty("ClientID", clientId);
        csj.setProperty("URL", "http://localhost:" + port + "/signingservice");
        csj.setProperty("Company", company);
        // CsjFile reads Company as UTF-8 bytes, so the file is written as UTF-8 text, not escaped
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))
        {
            csj.store(w, "Client " + clientId + " of the signing service stand-in");
        }
        return out;
    }

    /** Writes a token file (BbidToken format) locked with password, valid for days, and records it. */
    public static synchronized File issueToken(File dir, String password, int days, File out) throws Exception
    {
        if (password == null)
        {
            throw new IllegalArgumentException("need -password");
        }
        keys(dir);
        String token = UUID.randomUUID().toString();
        byte[] hmacKey = random(32);
        byte[] salt = random(8);
        long expiry = System.currentTimeMillis() + days * DAY;
        Properties tokens = load(dir, "tokens.properties");
        tokens.setProperty(token + ".HmacKey", b64(hmacKey));
        tokens.setProperty(token + ".Expiry", Long.toString(expiry));
        save(dir, "tokens.properties", tokens);

        byte[] k = new Pbkdf2(MessageDigest.getInstance("SHA-512")).deriveKey(password, salt, 1000, 256);
        byte[] locked = hmacKey.clone();
        new StreamCipher(new CipherKey(k, 0, 256)).update(locked, 0, locked.length);
        Properties file = new Properties();
        file.setProperty("Version", "1");
        file.setProperty("Token", token);
        file.setProperty("Expiry", Long.toString(expiry));
        file.setProperty("Salt", b64(salt));
        file.setProperty("HmacKey", b64(locked));
        file.setProperty("KeyCheck", b64(MessageDigest.getInstance("SHA-256").digest(hmacKey)));
        try (OutputStream o = new FileOutputStream(out))
        {
            file.store(o, "Token of the signing service stand-in");
        }
        return out;
    }

    /** The RDK and PBDT public keys in the format of BarSigner's -pubkeys file. */
    public static synchronized String pubkeys(File dir) throws Exception
    {
        Properties keys = keys(dir);
        StringBuilder text = new StringBuilder();
        for (String signer : SIGNERS)
        {
            ECPublicKey key = (ECPublicKey)publicKey(keys.getProperty(signer + ".Public"));
            byte[] point = new byte[133];
            point[0] = 4;
            System.arraycopy(fixed(key.getW().getAffineX(), 66), 0, point, 1, 66);
            System.arraycopy(fixed(key.getW().getAffineY(), 66), 0, point, 67, 66);
            text.append("ID = ").append(signer).append("\nPublic Key =");
            for (byte b : point)
            {
                text.append(String.format(" %02x", b & 0xff));
            }
            text.append("\n\n");
        }
        return text.toString();
    }

    //////////////////////////////
    // Requests                 //
    //////////////////////////////

    private void handle(HttpExchange exchange) throws IOException
    {
        Properties request = new Properties();
        Properties response = new Properties();
        response.setProperty("Version", "1");
        try (InputStream in = exchange.getRequestBody())
        {
            request.load(in);
            String command = String.valueOf(request.getProperty("Command"));
            synchronized (SigningService.class)
            {
                if (command.equals("Register Request"))
                {
                    register(request);
                }
                else if (command.equals("CSK Link Request"))
                {
                    link(request);
                }
                else if (command.equals("Signature Request"))
                {
                    signBar(request, response);
                }
                else if (command.equals("Certificate Request"))
                {
                    certificate(request, response);
                }
                else
                {
                    throw new Refusal("Unknown command " + command);
                }
            }
            response.setProperty("Response", command.replace("Request", "Response"));
            response.setProperty("Confirm", "OK");
            if (log)
            {
                System.out.println(command + ": done");
            }
        }
        catch (Exception e)
        {
            response = new Properties();
            response.setProperty("Version", "1");
            response.setProperty("Error", e instanceof Refusal ? e.getMessage() : "Internal error: " + e);
            if (e instanceof Refusal && ((Refusal)e).code != null)
            {
                response.setProperty("ErrorCode", ((Refusal)e).code);
            }
            if (log)
            {
                System.out.println(request.getProperty("Command") + ": " + response.getProperty("Error"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.store(body, null);
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody())
        {
            body.writeTo(out);
        }
    }

    private void register(Properties request) throws Exception
    {
        Properties clients = load(dir, "clients.properties");
        String clientId = client(request, clients);
        byte[] pinKey = new Pbkdf2(MessageDigest.getInstance("SHA-512"))
                            .deriveKey(clients.getProperty(clientId + ".PIN"), new byte[0], 1, 128);
        checkHmac(request, pinKey, "HmacSHA512", "Wrong PIN for client " + clientId);
        byte[] point;
        try
        {
            point = HexFormat.of().parseHex(String.valueOf(request.getProperty("PublicKey")));
        }
        catch (IllegalArgumentException e)
        {
            throw new Refusal("Invalid public key");
        }
        new SymmetricCipher(new SymmetricKey(pinKey, 0, 128)).encrypt(point, 0, point.length);
        if (point.length != 133 || point[0] != 4)
        {
            throw new Refusal("Invalid public key");
        }
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec("secp521r1"));
        ECPoint w = new ECPoint(new BigInteger(1, slice(point, 1, 66)), new BigInteger(1, slice(point, 67, 66)));
        PublicKey key;
        try
        {
            key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, p.getParameterSpec(ECParameterSpec.class)));
        }
        catch (Exception e)
        {
            throw new Refusal("Invalid public key");
        }
        checkSignature(request, key);
        if (clients.containsKey(clientId + ".PublicKey"))
        {
            throw new Refusal("Client " + clientId + " is already registered");
        }
        clients.setProperty(clientId + ".PublicKey", b64(key.getEncoded()));
        save(dir, "clients.properties", clients);
    }

    private void link(Properties request) throws Exception
    {
        Properties clients = load(dir, "clients.properties");
        String clientId = client(request, clients);
        checkSignature(request, registeredKey(clients, clientId));
        Properties tokens = load(dir, "tokens.properties");
        String token = token(request, tokens);
        String linked = tokens.getProperty(token + ".ClientID");
        if (linked != null && !linked.equals(clientId))
        {
            throw new Refusal("The token is linked to another client");
        }
        tokens.setProperty(token + ".ClientID", clientId);
        save(dir, "tokens.properties", tokens);
    }

    private void signBar(Properties request, Properties response) throws Exception
    {
        String signer = signer(request);
        String company = load(dir, "clients.properties").getProperty(authenticate(request) + ".Company");
        IManifest manifest = BarLibrary.createManifest(new ByteArrayInputStream(b64(request, "MF")));
        byte[] sf = b64(request, "SF");
        if (b64(request, "DevCert").length == 0)
        {
            throw new Refusal("No DevCert");
        }
        boolean application = PackageType.APPLICATION.equals(manifest.getPackageType());
        boolean debugToken = PackageType.DEBUG_TOKEN.equals(manifest.getPackageType());

        // The same author, package and version get the same ids and dates again
        Properties ids = load(dir, "ids.properties");
        String authorId = id(ids, "Author/" + company);
        String packageVersion = value(manifest, "Package", "Package-Version");
        String packageId = id(ids, "Package/" + authorId + "/" + value(manifest, "Package", "Package-Name"));
        String versionId = id(ids, "Package-Version/" + packageId + "/" + packageVersion);
        String issued = ids.getProperty("Issued/" + versionId, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        ids.setProperty("Issued/" + versionId, issued);
        response.setProperty("Package-Author-Id", authorId);
        response.setProperty("Package-Id", packageId);
        response.setProperty("Package-Version-Id", versionId);
        response.setProperty("Package-Issue-Date", issued);
        if (application)
        {
            String applicationId = id(ids, "Application/" + packageId);
            response.setProperty("Application-Id", applicationId);
            response.setProperty("Application-Version-Id",
                                 id(ids, "Application-Version/" + applicationId + "/" + value(manifest, "Application", "Application-Version")));
        }
        if (debugToken)
        {
            response.setProperty("Package-Version", packageVersion == null ? "1.0.0.0" : packageVersion);
            response.setProperty("Debug-Token-Expiry-Date", Instant.parse(issued).plus(30, ChronoUnit.DAYS).toString());
            String actions = value(manifest, "Debug-Token", "Debug-Token-System-Actions");
            if (actions != null)
            {
                response.setProperty("Debug-Token-System-Actions", actions);
            }
        }
        save(dir, "ids.properties", ids);

        // Sign the .SF that BarSigner will write once it has put these values into the manifest
        apply(manifest, response);
        byte[] signed = signatureFile(manifest, sf);
        PrivateKey key = privateKey(keys(dir).getProperty(signer + ".Private"));
        byte[] rs = sign(key, "SHA512withECDSAinP1363Format", signed);
        response.setProperty("Signature", b64(rs));
    }

    private void certificate(Properties request, Properties response) throws Exception
    {
        authenticate(request);
        PKCS10CertificationRequest csr;
        try
        {
            csr = new PKCS10CertificationRequest(b64(request, "CSR"));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider())
                                          .build(csr.getSubjectPublicKeyInfo())))
            {
                throw new Refusal("The CSR signature does not verify");
            }
        }
        catch (Refusal r)
        {
            throw r;
        }
        catch (Exception e)
        {
            throw new Refusal("Invalid CSR: " + e.getMessage());
        }
        Properties keys = keys(dir);
        byte[] caCert = Base64.getDecoder().decode(keys.getProperty("CA.Certificate"));
        byte[] cert = issue(new X509CertificateHolder(caCert).getSubject(), privateKey(keys.getProperty("CA.Private")),
                            csr.getSubject(), csr.getSubjectPublicKeyInfo(), 5 * 365, false);
        response.setProperty("Certificate", b64(cert));
        response.setProperty("CACertificate", b64(caCert));
        response.setProperty("RootCertificate", keys.getProperty("Root.Certificate"));
    }

    /** Checks a version 1 request (client key) or a version 2 one (linked token); returns the client. */
    private String authenticate(Properties request) throws Exception
    {
        if ("2".equals(request.getProperty("Version")))
        {
            Properties tokens = load(dir, "tokens.properties");
            String clientId = tokens.getProperty(token(request, tokens) + ".ClientID");
            if (clientId == null)
            {
                throw new Refusal("The token is not linked to a CSK (use -linkcsk)");
            }
            return clientId;
        }
        Properties clients = load(dir, "clients.properties");
        String clientId = client(request, clients);
        checkSignature(request, registeredKey(clients, clientId));
        return clientId;
    }

    private static String client(Properties request, Properties clients) throws Refusal
    {
        String clientId = request.getProperty("ClientID");
        String signer = clients.getProperty(clientId + ".SignerID");
        if (signer == null || !signer.equals(request.getProperty("SignerID")))
        {
            throw new Refusal("Unknown client " + clientId + " for signer " + request.getProperty("SignerID"));
        }
        return clientId;
    }

    private static PublicKey registeredKey(Properties clients, String clientId) throws Exception
    {
        String key = clients.getProperty(clientId + ".PublicKey");
        if (key == null)
        {
            throw new Refusal("Client " + clientId + " is not registered");
        }
        return publicKey(key);
    }

    /** Checks that the token is known and unexpired and that the request's HMAC is its. */
    private static String token(Properties request, Properties tokens) throws Exception
    {
        String token = request.getProperty("Token");
        String key = tokens.getProperty(token + ".HmacKey");
        if (key == null)
        {
            throw new Refusal("Unknown token");
        }
        if (Long.parseLong(tokens.getProperty(token + ".Expiry")) < System.currentTimeMillis())
        {
            throw new Refusal("49", "The token has expired");
        }
        checkHmac(request, Base64.getDecoder().decode(key), "HmacSHA256", "The request's HMAC does not match the token");
        return token;
    }

    private static String signer(Properties request) throws Refusal
    {
        if (!isSigner(request.getProperty("SignerID")))
        {
            throw new Refusal("Unknown signer " + request.getProperty("SignerID"));
        }
        return request.getProperty("SignerID");
    }

    /** The HMAC covers every entry but HMAC and Signature, as HmacProperties computes it. */
    private static void checkHmac(Properties request, byte[] key, String algorithm, String refusal) throws Exception
    {
        HmacProperties expected = new HmacProperties(algorithm, false);
        for (String name : request.stringPropertyNames())
        {
            if (!name.equals("HMAC") && !name.equals("Signature"))
            {
                expected.setProperty(name, request.getProperty(name));
            }
        }
        expected.computeHmac(key);
        if (!expected.getProperty("HMAC").equals(request.getProperty("HMAC")))
        {
            throw new Refusal(refusal);
        }
    }

    /** The signature covers every other entry as SignedProperties signs it: raw r||s in Base64. */
    private static void checkSignature(Properties request, PublicKey key) throws Exception
    {
        Signature verifier = Signature.getInstance("SHA512withECDSAinP1363Format");
        verifier.initVerify(key);
        for (String name : new TreeSet<String>(request.stringPropertyNames()))
        {
            if (!name.equals("Signature"))
            {
                verifier.update(name.getBytes(StandardCharsets.UTF_8));
                verifier.update(request.getProperty(name).getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean valid;
        try
        {
            byte[] rs = b64(request, "Signature");
            valid = rs.length == 132 && verifier.verify(rs);
        }
        catch (Exception e)
        {
            valid = false;
        }
        if (!valid)
        {
            throw new Refusal("The request's signature does not verify");
        }
    }

    //////////////////////////////
    // Manifest and .SF         //
    //////////////////////////////

    /** Puts the response's values into the manifest as BarSignerClient.processSignatureResponse does. */
    private static void apply(IManifest manifest, Properties response)
    {
        ISection section = manifest.getSection("Package");
        put(section, "Package-Author-Id", response);
        put(section, "Package-Id", response);
        put(section, "Package-Version-Id", response);
        if (manifest.getVersion().isGreaterThanOrEqualTo(new Version(1, 2)))
        {
            put(section, "Package-Issue-Date", response);
        }
        if (PackageType.APPLICATION.equals(manifest.getPackageType()))
        {
            put(manifest.getSection("Application"), "Application-Id", response);
            put(manifest.getSection("Application"), "Application-Version-Id", response);
        }
        if (PackageType.DEBUG_TOKEN.equals(manifest.getPackageType()))
        {
            put(section, "Package-Version", response);
            ISection debugToken = manifest.getSection("Debug-Token");
            put(debugToken, "Debug-Token-Expiry-Date", response);
            if (response.getProperty("Debug-Token-System-Actions") == null)
            {
                debugToken.removeAttribute("Debug-Token-System-Actions");
            }
            else
            {
                put(debugToken, "Debug-Token-System-Actions", response);
            }
        }
    }

    private static void put(ISection section, String name, Properties response)
    {
        if (section.containsAttribute(name))
        {
            section.setAttributeValue(name, response.getProperty(name));
        }
        else
        {
            section.addAttribute(new Attribute(name, response.getProperty(name)));
        }
    }

    /**
     * The .SF BarSigner.buildManifest makes for the manifest: the main attributes of the one it sent
     * (Signature-Version, Created-By, the digest names and their order) with the manifest digests
     * computed again, and one entry per Archive-Asset section.
     */
    private static byte[] signatureFile(IManifest manifest, byte[] sent) throws Exception
    {
        Manifest sf = new Manifest();
        Attributes main = sf.getMainAttributes();
        List<String> algorithms = new java.util.ArrayList<String>();
        for (Map.Entry<Object, Object> e : new Manifest(new ByteArrayInputStream(sent)).getMainAttributes().entrySet())
        {
            String name = e.getKey().toString();
            String value = (String)e.getValue();
            if (name.endsWith("-Digest-Manifest"))
            {
                String algorithm = name.substring(0, name.length() - "-Digest-Manifest".length());
                algorithms.add(algorithm);
                value = digest(algorithm, manifest::write);
            }
            else if (name.endsWith("-Digest-Manifest-Main-Attributes"))
            {
                IManifest mainAttributes = new com.garrobex.tools.bar.internal.manifest.Manifest();
                for (ISection section : manifest.getSections())
                {
                    if (section.getName() != null && section.getName().equals("Archive-Asset"))
                    {
                        break;
                    }
                    mainAttributes.addSection(section);
                }
                value = digest(name.substring(0, name.length() - "-Digest-Manifest-Main-Attributes".length()),
                               mainAttributes::write);
            }
            main.putValue(name, value);
        }
        for (ISection section : manifest.getSections("Archive-Asset"))
        {
            IAttribute path = section.getAttribute("Archive-Asset-Name");
            if (path != null)
            {
                Attributes entry = new Attributes();
                for (String algorithm : algorithms)
                {
                    entry.putValue(algorithm + "-Digest", digest(algorithm, section::write));
                }
                sf.getEntries().put(path.getValue(), entry);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sf.write(out);
        return out.toByteArray();
    }

    private interface Content
    {
        void write(Writer writer) throws IOException;
    }

    /** Digest of UTF-8 text with LF made CRLF, in unpadded URL-safe Base64, as BarSigner digests. */
    private static String digest(String algorithm, Content content) throws Exception
    {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(text, StandardCharsets.UTF_8);
        content.write(writer);
        writer.flush();
        ByteArrayOutputStream crlf = new ByteArrayOutputStream();
        byte[] bytes = text.toByteArray();
        for (int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] == '\n' && (i == 0 || bytes[i - 1] != '\r'))
            {
                crlf.write('\r');
            }
            crlf.write(bytes[i]);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                   MessageDigest.getInstance(algorithm).digest(crlf.toByteArray()));
    }

    private static String value(IManifest manifest, String sectionName, String name)
    {
        ISection section = manifest.getSection(sectionName);
        IAttribute attribute = section == null ? null : section.getAttribute(name);
        return attribute == null ? null : attribute.getValue();
    }

    /** The stored id for name, made on first use: 20 random bytes in unpadded URL-safe Base64. */
    private static String id(Properties ids, String name)
    {
        if (ids.getProperty(name) == null)
        {
            ids.setProperty(name, Base64.getUrlEncoder().withoutPadding().encodeToString(random(20)));
        }
        return ids.getProperty(name);
    }

    //////////////////////////////
    // Keys and certificates    //
    //////////////////////////////

    /** The service's keys, made on first use: RDK, PBDT, and a root and an intermediate CA. */
    private static synchronized Properties keys(File dir) throws Exception
    {
        if (new File(dir, "keys.properties").isFile())
        {
            return load(dir, "keys.properties");
        }
        dir.mkdirs();
        Properties keys = new Properties();
        for (String signer : SIGNERS)
        {
            KeyPair pair = keyPair();
            keys.setProperty(signer + ".Private", b64(pair.getPrivate().getEncoded()));
            keys.setProperty(signer + ".Public", b64(pair.getPublic().getEncoded()));
        }
        KeyPair root = keyPair();
        KeyPair ca = keyPair();
        X500Name rootName = new X500Name("O=Example Vendor, CN=Signing Service Stand-in Root");
        X500Name caName = new X500Name("O=Example Vendor, CN=Signing Service Stand-in CA");
        keys.setProperty("Root.Private", b64(root.getPrivate().getEncoded()));
        keys.setProperty("Root.Certificate", b64(issue(rootName, root.getPrivate(), rootName,
                         SubjectPublicKeyInfo.getInstance(root.getPublic().getEncoded()), 20 * 365, true)));
        keys.setProperty("CA.Private", b64(ca.getPrivate().getEncoded()));
        keys.setProperty("CA.Certificate", b64(issue(rootName, root.getPrivate(), caName,
                         SubjectPublicKeyInfo.getInstance(ca.getPublic().getEncoded()), 10 * 365, true)));
        save(dir, "keys.properties", keys);
        return keys;
    }

    private static byte[] issue(X500Name issuer, PrivateKey issuerKey, X500Name subject, SubjectPublicKeyInfo key,
                                int days, boolean ca) throws Exception
    {
        long now = System.currentTimeMillis();
        return new X509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM), new Date(now - DAY),
                                            new Date(now + days * DAY), subject, key)
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
            .addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                                                                    : KeyUsage.digitalSignature))
            .build(new JcaContentSignerBuilder("SHA512withECDSA").build(issuerKey)).getEncoded();
    }

    private static KeyPair keyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp521r1"), RANDOM);
        return generator.generateKeyPair();
    }

    private static PrivateKey privateKey(String base64) throws Exception
    {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static PublicKey publicKey(String base64) throws Exception
    {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static byte[] sign(PrivateKey key, String algorithm, byte[] data) throws Exception
    {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    //////////////////////////////
    // Utilities                //
    //////////////////////////////

    private static boolean isSigner(String signer)
    {
        return "RDK".equals(signer) || "PBDT".equals(signer);
    }

    private static Properties load(File dir, String name) throws IOException
    {
        Properties p = new Properties();
        File f = new File(dir, name);
        if (f.isFile())
        {
            try (InputStream in = new FileInputStream(f))
            {
                p.load(in);
            }
        }
        return p;
    }

    private static void save(File dir, String name, Properties p) throws IOException
    {
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name)))
        {
            p.store(out, "Signing service stand-in state");
        }
    }

    private static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] b64(Properties request, String name) throws Refusal
    {
        try
        {
            return Base64.getMimeDecoder().decode(String.valueOf(request.getProperty(name)));
        }
        catch (IllegalArgumentException e)
        {
            throw new Refusal("Invalid " + name);
        }
    }

    private static byte[] slice(byte[] bytes, int offset, int length)
    {
        byte[] part = new byte[length];
        System.arraycopy(bytes, offset, part, 0, length);
        return part;
    }

    private static byte[] fixed(BigInteger value, int length)
    {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    /**
     * A request the service turns down: answered with Version=1, Error and, where BarSigner's
     * messages have a Websigner text for it, ErrorCode (49 only: "refused", for an expired token).
     */
    private static class Refusal extends Exception
    {
        final String code;

        Refusal(String message)
        {
            this(null, message);
        }

        Refusal(String code, String message)
        {
            super(message);
            this.code = code;
        }
    }
}
