/*
 * Signs and verifies BAR archives, and manages their signing credentials. A BAR is a ZIP file
 * whose META-INF/MANIFEST.MF holds one Archive-Asset section, with digests, for each file. run
 * acts on the mode flags that parseArgs sets: delete or check the CSK file, register CSJ files,
 * verify a BAR, link a CSK to a token, request certificates into a keystore, or, by default, sign.
 * Signing runs loadArchive once to refresh the manifest digests into an ArchiveContext, then
 * buildSignedEntry for each target, then writeSignedBar to write the manifest, each .SF and
 * signature block, and the remaining entries. The keystore, key, chain, passwords and
 * certificate-validity flags are instance fields shared by these steps, and wipeSecrets overwrites
 * the password arrays when run finishes.
 */
package net.rim.device.codesigning.barsigner;

import biz.source_code.base64Coder.Base64Coder;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.IVersion;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.SigningType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.garrobex.tools.bar.internal.manifest.Section;
import com.certicom.ecc.jcae.CurveList;
import com.pribenix.asn.AsnException;
import com.pribenix.asn.AsnObject;
import com.pribenix.asn.AsnObjectId;
import com.pribenix.asn.AsnSequence;
import com.pribenix.asn.AsnSetOfAny;
import com.pribenix.asn.AsnString;
import com.pribenix.pkcs.pkcs10.CertificationRequest;
import com.pribenix.pkcs.pkcs10.CertificationRequestInfo;
import com.pribenix.pkcs.pkcs12.PFX;
import com.pribenix.pkcs.pkcs12.PKCS12;
import com.pribenix.pkcs.pkcs12.PKCS12PasswordKey;
import com.pribenix.pkcs.pkcs7.ContentInfo;
import com.pribenix.pkcs.pkcs7.DigestAlgorithmIdentifier;
import com.pribenix.pkcs.pkcs7.DigestAlgorithmIdentifiers;
import com.pribenix.pkcs.pkcs7.DigestEncryptionAlgorithmIdentifier;
import com.pribenix.pkcs.pkcs7.ExtendedCertificateOrCertificate;
import com.pribenix.pkcs.pkcs7.ExtendedCertificatesAndCertificates;
import com.pribenix.pkcs.pkcs7.IgnorableAttributes;
import com.pribenix.pkcs.pkcs7.IssuerAndSerialNumber;
import com.pribenix.pkcs.pkcs7.SignedData;
import com.pribenix.pkcs.pkcs7.SignerInfo;
import com.pribenix.pkcs.pkcs7.SignerInfos;
import com.pribenix.pkix.pkix1explicit.AttributeTypeAndValue;
import com.pribenix.pkix.pkix1explicit.Certificate;
import com.pribenix.pkix.pkix1explicit.Name;
import com.pribenix.pkix.pkix1explicit.RDNSequence;
import com.pribenix.pkix.pkix1explicit.RelativeDistinguishedName;
import com.pribenix.pkix.pkix1explicit.SubjectPublicKeyInfo;
import com.pribenix.pkix.pkix1explicit.Validity;
import com.pribenix.pkix.pkix1explicit.X509Name;
import com.pribenix.pkix.pkix1explicit.X520CommonName;
import com.pribenix.security.SecurityUtils;
import com.pribenix.utils.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.rim.device.codesigning.keytool.KeyTool;

import sun.security.provider.Sun;

/**
 * One instance serves one command line: main builds it, parseArgs fills the option fields, and run
 * dispatches. The signing helpers then read and replace the keystore fields (pkcs12, privateKey,
 * certChain) as each target is handled, so the methods below depend on being called in the order
 * run uses.
 */
public class BarSigner
{
    /**
     * Printed by printVersion, which both -version and the usage text show before exiting.
     */
    private static final String version = "3.1.1";
    /**
     * Limit on the -keystore value: parseArgs exits with status 1 when the path is longer, so a
     * path of exactly 255 characters still passes.
     */
    private final int maxKeystorePathLength = 255;

    /**
     * Mode flags set by parseArgs. run tests them in the fixed order cskDelete, cskSetup,
     * register, verify, linkCskRequested, passCert, and falls back to signing, so when several are
     * given only the first in that order runs. The only combinations rejected outright are
     * -csksetup with -verify or -register, and -register with -verify.
     */
    boolean cskDelete = false;
    boolean cskSetup = false;
    boolean register = false;
    boolean verify = false;
    /**
     * Used by verifyBar only. Together with verbose it prints each signer chain and its validity
     * under the entry. Whenever it is set, verifyBar skips its separate pass that flags expired or
     * soon-to-expire signer certificates.
     */
    boolean printCerts = false;
    /**
     * Both increments happen in loadArchive, before any .SF is built, so the raised
     * Package-Version or Application-Version is covered by every signature written in the same
     * run.
     */
    boolean incrementAppVersion = false;
    boolean incrementPackageVersion = false;
    /**
     * Proxy settings from the -proxy* options. parseArgs requires host and port together, allows a
     * username or password only with a host, and then installs them for the whole JVM.
     */
    String proxyHost;
    String proxyPort;
    String proxyUsername;
    String proxyPassword;
    /**
     * 0 prints everything. 1 or more hides the verifyBar summary, the signing success line and the
     * keystore-fallback note in loadKeystore. 2 or more also hides the certificate-validity
     * warnings at the end of writeSignedBar. run temporarily raises it to 2 for every signing
     * target except the last.
     */
    int suppressLevel = 0;
    boolean verbose = false;
    /**
     * Value of -bbidtoken, handed unchanged to BbidToken. bbidTokenGiven tells BbidToken whether
     * the option was given at all, since this field stays null otherwise.
     */
    String bbidToken;
    /**
     * Password given with -bbidcskpass. linkCsk copies cskPassword into it when it is missing, and
     * the other way round, so afterwards both fields may refer to one array.
     */
    char[] bbidCskPassword;
    /**
     * Server address from -url. parseArgs exits when it is empty or starts with a digit, and it is
     * only passed to the token-based server calls.
     */
    String url;
    boolean linkCskRequested = false;
    boolean bbidTokenGiven = false;
    boolean passCert = false;
    /**
     * Default keystore file name for -passcert and for the bbpass signing target, placed in the
     * directory returned by getLocalStorageDir.
     */
    private final String bbPassFileName = "bbpass.p12";
    /**
     * caName, orgName and cardHolderPkiName, together with the author id returned by the server,
     * make up the subject name of the certificate request built in requestSigningCerts.
     */
    private final String caName = "CA";
    private final String orgName = "BlackBerry Limited";
    private final String cardHolderPkiName = "BlackBerry CardHolder PKI";
    /**
     * Identifier passed to the server calls in linkCsk and requestSigningCerts.
     */
    private final String rdkId = "RDK";
    /**
     * passCertRequestHead, Body and Tail are sent to BarSignerClient.requestAuthorId as the bytes
     * of the Base64 text itself; nothing in this class decodes them.
     */
    private final String passCertRequestHead = "QXJjaGl2ZS1NYW5pZmVzdC1WZXJzaW9uOiAxLjENCkFyY2hpdmUtVW5rbm93bi0xOiB3aGF0ZXZlcg0KQXJjaGl2ZS1DcmVhdGVkLUJ5OiBCbGFja0JlcnJ5IEJhciBQYWNrYWdlciB2MS4wDQpBcmNoaXZlLVVua25vd24tMjogd2hhdGV2ZXINCg0KUGFja2FnZS1UeXBlOiBhcHBsaWNhdGlvbg0KUGFja2FnZS1BdXRob3I6IEZha2UgQ2VydA0KUGFja2FnZS1OYW1lOiBlYy50ZXN0DQpQYWNrYWdlLURlc2NyaXB0aW9uOiBUaGlzIGlzIGEgc2FtcGxlIGFwcGxpY2F0aW9uLg0KUGFja2FnZS1BcmNoaXRlY3R1cmU6IGhhcmR3YXJlSWQNClBhY2thZ2UtVW5rbm93bi0xOiB3aGF0ZXZlcg0KUGFja2FnZS1Mb2NhbGU6IGVuLCBmciwgZXMNClBhY2thZ2UtVW5rbm93bi0yOiB3aGF0ZXZlcg0KUGFja2FnZS1WZXJzaW9uOiAwLjAuMC4xMzANClBhY2thZ2UtQXV0aG9yLUNlcnRpZmljYXRlLUhhc2g6IHNJcFl4OTFhaEpVdVdoVFNPLU1raVV2TndDTklZN21tR2pVZzhSN1hyZ1l6QTBnOFVtRDc1cmFfd3RJOUZGNF93RmdWcW1BVlZKdDFUdkJEZklwVUt3DQpQYWNrYWdlLUF1dGhvci1JZDogYmJiYmJiYmJiYmJiYmJiYmJiYmJiYmJiYmJiDQpQYWNrYWdlLUlkOiBjY2NjY2NjY2NjY2NjY2NjY2NjY2NjY2NjY2MNClBhY2thZ2UtVmVyc2lvbi1JZDogZGRkZGRkZGRkZGRkZGRkZGRkZGRkZGRkZGRkDQoNCkFwcGxpY2F0aW9uLU5hbWU6IFRlc3QgQXBwbGljYXRpb24NCkFwcGxpY2F0aW9uLURlc2NyaXB0aW9uOiBUaGlzIGlzIGEgc2FtcGxlIGFwcGxpY2F0aW9uLg0KQXBwbGljYXRpb24tQ2F0ZWdvcnk6IEdhbWUNCkFwcGxpY2F0aW9uLVVua25vd24tMTogd2hhdGV2ZXINCkFwcGxpY2F0aW9uLVJlcXVpcmVzLVN5c3RlbTogQmxhY2tCZXJyeSBUYWJsZXQgT1MvMS4wLjAuMA0KQXBwbGljYXRpb24tVW5rbm93bi0yOiB3aGF0ZXZlcg0KQXBwbGljYXRpb24tVmVyc2lvbjogMC4wLjAuMTMwDQpBcHBsaWNhdGlvbi1JZDogZWVlZWVlZWVlZWVlZWVlZWVlZWVlZWVlZWVlDQpBcHBsaWNhdGlvbi1WZXJzaW9uLUlkOiBmZmZmZmZmZmZmZmZmZmZmZmZmZmZmZmZmZmYNCg0KRW50cnktUG9pbnQtTmFtZTogRW50cnkgTmFtZSAxDQpFbnRyeS1Qb2ludC1UeXBlOiBxbngvYWlyDQpFbnRyeS1Qb2ludDogZW50cnkxDQpFbnRyeS1Qb2ludC1JY29uOiByZXNvdXJjZS9lbnRyeTEucG5nDQpFbnRyeS1Qb2ludC1JY29uLUZvY3VzOiByZXNvdXJjZS9lbnRyeTEtZm9jdXMucG5nDQpFbnRyeS1Qb2ludC1PcmllbnRhdGlvbjogYXV0bw0KRW50cnktUG9pbnQtU3BsYXNoLVNjcmVlbjogcmVzb3VyY2Uvc3BsYXNoMS5wbmcNCkVudHJ5LVBvaW50LVVzZXItQWN0aW9uczogdXNlX2NhbWVyYSx1c2VfbG9jYXRpb24NCkVudHJ5LVBvaW50LVVua25vd24tMTogd2hhdGV2ZXINCkVudHJ5LVBvaW50LVVua25vd24tMjogd2hhdGV2ZXINCg0KRW50cnktUG9pbnQtTmFtZTogRW50cnkgTmFtZSAyDQpFbnRyeS1Qb2ludC1UeXBlOiBxbngvYWlyDQpFbnRyeS1Qb2ludDogZW50cnkyDQpFbnRyeS1Qb2ludC1JY29uOiByZXNvdXJjZS9lbnRyeTIucG5nDQpFbnRyeS1Qb2ludC1JY29uLUZvY3VzOiByZXNvdXJjZS9lbnRyeTItZm9jdXMucG5nDQpFbnRyeS1Qb2ludC1PcmllbnRhdGlvbjogbGFuZHNjYXBlDQpFbnRyeS1Qb2ludC1TcGxhc2gtU2NyZWVuOiByZXNvdXJjZS9zcGxhc2gyLnBuZw0KRW50cnktUG9pbnQtVXNlci1BY3Rpb25zOiB1c2VfcmFkaW8sdXNlX3NkY2FyZA0KRW50cnktUG9pbnQtVW5rbm93bi0xOiB3aGF0ZXZlcg0KRW50cnktUG9pbnQtVW5rbm93bi0yOiB3aGF0ZXZlcg0KDQpBcmNoaXZlLUFzc2V0LU5hbWU6IGFpci9oZWxsby50eHQNCkFyY2hpdmUtVW5rbm93bi0xOiB3aGF0ZXZlcg0KQXJjaGl2ZS1Bc3NldC1UeXBlOiB0ZXh0L3BsYWluDQpBcmNoaXZlLVVua25vd24tMjogd2hhdGV2ZXINCkFyY2hpdmUtQXNzZXQtU0hBLTUxMi1EaWdlc3Q6IG0zSFNKTDFpODNoZGx0UnEwLW85Y3pHYi04S0pES3JhNHRfM0pSbG5QS2NqSThQWm02WEJIWHg2ekc0VXVNWGFERVpqUjF3dVhEcmU5Rzl6dk43QVF3DQoNCkFyY2hpdmUtQXNzZXQtTmFtZTogYWlyL2hlbGxvMi50eHQNCkFyY2hpdmUtVW5rbm93bi0xOiB3aGF0ZXZlcg0KQXJjaGl2ZS1Bc3NldC1UeXBlOiBtdWx0aXBhcnQvc2lnbmVkDQpBcmNoaXZlLVVua25vd24tMjogd2hhdGV2ZXINCkFyY2hpdmUtQXNzZXQtU0hBLTUxMi1EaWdlc3Q6IGhpcjFySGlyLUxNZ1pCOVJIaEJKQXBLQk5YVGRHcmR3Z3RCemc5STVvT05xcEZ3RWhWU2pzYWQwN0NITVV2ay1DVkpvN0Fqeko0V1U5bVl1Zy1kb053DQoNCkFyY2hpdmUtQXNzZXQtTmFtZTogTUVUQS1JTkYvTUFOSUZFU1RfZXMuYmJyDQpBcmNoaXZlLUFzc2V0LVNIQS01MTItRGlnZXN0OiBIdkdsaWN4bGFCWHJheEJKMFI3RnNoaXBrdVdlUENYOWJ0M1FuVEFoZVp6dVAzX1NTcWo2dHMydnEzQkRXOFNyZDZiUHNVSHgwRy02clZoZGpFTGl1UQ0KDQpBcmNoaXZlLUFzc2V0LU5hbWU6IE1FVEEtSU5GL01BTklGRVNUX2ZyLmJicg0KQXJjaGl2ZS1Bc3NldC1TSEEtNTEyLURpZ2VzdDogbGc2U2l0Z2N3VkR3X2ZqblFuejZEbjRxV2tpYlNuM3Q0TFFzRldzczJ2Z0tIZk5xUDY1clJkM2VrLVhXTkIwc1NRcGt3X3hMSnYzUHY1WlFUSTFRUXcNCg0K";
    private final String passCertRequestBody = "U2lnbmF0dXJlLVZlcnNpb246IDEuMA0KU0hBLTUxMi1EaWdlc3QtTWFuaWZlc3Q6IEx1RjltUU5VTkRxSzQ2eE9YdE9VTEpWcEtDS3NNbWgwWFVMc1lEd0lnMURrRA0KIF8yUldBMmc3cWpqSTc2bzBVeFRnTTFfMlBNTkRhYkotemFkRlpjS1hRDQpTSEEtNTEyLURpZ2VzdC1NYW5pZmVzdC1NYWluLUF0dHJpYnV0ZXM6IEFSbHlNeUJMYWxEUkZKU2x4eWU5Ulh6VkZndlpaDQogOWZOb1pySWRGZFZsbTAyWlBEZXgyZmtmeWhjdFRuRHdVcFNnU0JCS1lEcERKWmdQZ2dSYUs3UkJnDQpDcmVhdGVkLUJ5OiAxLjAgKFJJTSBCYXJTaWduZXIgVG9vbCkNCg0KTmFtZTogTUVUQS1JTkYvTUFOSUZFU1RfZnIuYmJyDQpTSEEtNTEyLURpZ2VzdDogVGxOM2J2OVV6dTgwMjdQVThWTnlrNGc4UGwwSmVZWmRocWIxNW51OXlseEFRaXFub0FwS1U0DQogcDN4VlB4SHE3VG5PVExPZ1VOSFg4d3drMEJDa2VCeHcNCg0KTmFtZTogYWlyL2hlbGxvLnR4dA0KU0hBLTUxMi1EaWdlc3Q6IGZWaDVKazBTdVI3cVBpVi1UQ3Q0cXdfbTkycTNJVDd1el9vUVRKZkF6UWxzdTh4cjk2NzFaTA0KIHMyWlRlZnVvYUh2bjJ0c0xBaFQ2bW5yQl9vbXkzWEFRDQoNCk5hbWU6IE1FVEEtSU5GL01BTklGRVNUX2VzLmJicg0KU0hBLTUxMi1EaWdlc3Q6IEVsWEU0S2N4OElZX1Q1REJoTDBnR2lzaktFTHBFLVlCZWNVOWptLVlyNUNrMmdIb2VXUFVZUg0KIGRTaVQ4d19VbVgzMTJsSGswcUtkOWZSc0ZoQWRqNDNRDQoNCk5hbWU6IGFpci9oZWxsbzIudHh0DQpTSEEtNTEyLURpZ2VzdDogeV9uNTN2LWVic3lTM1hzT0tfRE0yWGRPWUt5UzJBTFIwT3NZSzh3UzNZMzVXWktoR09oSE96DQogd1NLenYtcE5jRWhLbFdsYU9LUlhsU1BXRjlNalFfRXcNCg0K";
    private final String passCertRequestTail = "MIIBXjCBv6ADAgECAgROPCsNMAwGCCqGSM49BAMEBQAwFDESMBAGA1UEAxMJRmFrZSBDZXJ0MB4XDTExMDgwNTE3NDAyOVoXDTMxMDczMTE3NDAyOVowFDESMBAGA1UEAxMJRmFrZSBDZXJ0MFgwEAYHKoZIzj0CAQYFK4EEACMDRAADAeNO62YSElpB0ZAC33fHeoX8w+Pxs5rCeMK3YFVwa0vBjyJ0SmOv/sBluCpbaicIbdT4F0PQwiAX+CRare7I81SPMAwGCCqGSM49BAMEBQADgYsAMIGHAkIA47HWLEfxNQxE1HhE7Ax3DJyRRYCvLgQ3rDD+Fotlp4bN9/TuRzeeEA4JTSH+e7g91UFQpyKZblxJ2msrJmrtwmECQWTOFCY2Gwwu9cfqO+x01qEjesRohpkk39JycwUht1GBeMgwSa3X/1lY5R9+R5Ix2WVID8nfD2CaXT5vRqjVMtB1";

    /**
     * Both start empty, and parseArgs grows them one element at a time from the trailing
     * arguments. An empty signTargets after parsing is replaced by RDK then AUTHOR.
     */
    String[] signTargets = new String[0];
    String[] registerTargets = new String[0];
    /**
     * Secrets are held as char arrays so wipeSecrets can overwrite them in place when run ends.
     * cskPassword may end up sharing the storePassword array when the code falls back to it.
     */
    char[] csjPin;
    char[] cskPassword;
    /**
     * Null until -keystore is given. The register branch, the -passcert handling and loadKeystore
     * fill in a default, and once filled the same path is reused for every later target in the
     * run.
     */
    String keystorePath;
    char[] storePassword;
    /**
     * barPath is the first positional argument. signedBarPath comes from -signedbar and is set
     * back to null when it names the input file ignoring case; writeSignedBar then replaces the
     * input in place.
     */
    String barPath;
    String signedBarPath;
    /**
     * From -sigfile. A locally signed entry uses it as its alias instead of the target name, and
     * parseArgs allows it only with a single signing target.
     */
    String sigFileName;
    /**
     * From -sigalg; when null, computeSignature derives the algorithm from the key type.
     */
    String sigAlgorithm = null;
    /**
     * Names of the digest algorithms for the manifest and .SF. parseArgs adds SHA-512 when the
     * list is empty, and loadArchive creates one MessageDigest per name in list order.
     */
    LinkedList digestAlgorithms;
    /**
     * pkcs12, privateKey and certChain are replaced by every loadKeystore call, so they describe
     * the keystore loaded for the target currently being signed. certChain[0] is taken as the
     * signer certificate.
     */
    PKCS12 pkcs12;
    PrivateKey privateKey;
    Certificate[] certChain;
    /**
     * Sticky flags: once any checked certificate sets one, it stays set for the rest of the run
     * and produces a warning at the end of verifyBar or writeSignedBar.
     */
    boolean certNotYetValid = false;
    boolean expiresWithinSixMonths = false;
    boolean expired = false;
    /**
     * Static, and null unless -datadir is given; passed through to the CSK, CSJ, database and
     * server helpers.
     */
    static String dataDir;

    /**
     * Compared with a case-sensitive startsWith in loadArchive and writeSignedBar, whereas
     * isSignatureFile upper-cases the path before comparing.
     */
    final String metaInfPrefix = "META-INF/";
    /**
     * Path of the manifest inside the archive. loadArchive requires it, and writeSignedBar writes
     * it as the first entry of the output.
     */
    final String manifestFilePath = "META-INF/MANIFEST.MF";

    // RDK public key, X coordinate
    byte[] rdkKeyX = new byte[] {
          0x01, (byte) 0xc0, (byte) 0xf0, (byte) 0xa0, (byte) 0x96, 0x19,
          (byte) 0xcd, 0x4a, 0x76, 0x68, 0x4c, (byte) 0xe7, ( byte) 0xda,
          0x41, (byte) 0x97, 0x20, (byte) 0x8b, 0x59, (byte) 0xc1, 0x7d,
          (byte) 0x91, 0x1f, 0x02, 0x01, 0x5f, (byte) 0xe3, 0x74,
          (byte) 0xed, 0x51, (byte) 0xe9, 0x76, 0x2f, (byte) 0xa7, 0x10,
          (byte) 0xba, 0x12, (byte) 0xf8, (byte) 0xa9, 0x3e, (byte) 0xa6,
          (byte) 0xa4, 0x69, (byte) 0xbc, 0x1e, (byte) 0xa0, 0x03,
          (byte) 0x8e, 0x1f, 0x61, 0x2c, 0x0f, (byte) 0x86, 0x3c, 0x33,
          0x2a, (byte) 0xf0, 0x16, (byte) 0xfe, 0x44, 0x54, (byte) 0xfc,
          (byte) 0x84, 0x46, (byte) 0xe5, (byte) 0xc3, 0x60 };

    // RDK public key, Y coordinate
    byte[] rdkKeyY = new byte[] {
          0x00, 0x38, 0x43, (byte) 0x9f, (byte) 0xc4, (byte) 0x86, 0x70,
          0x2e, (byte) 0x89, 0x41, 0x0f, 0x19, (byte) 0x96, (byte) 0xb0,
          (byte) 0x93, (byte) 0xab, 0x39, (byte) 0x82, (byte) 0x83,
          0x44, (byte) 0xfa, 0x03, 0x1a, (byte) 0xab, 0x12, 0x70, 0x4b,
          0x2f, 0x38, (byte) 0xf9, 0x24, 0x66, (byte) 0xd3, 0x73, 0x6d,
          (byte) 0xd0, (byte) 0x87, (byte) 0xb7, 0x1c, (byte) 0xc7,
          0x5f, (byte) 0xe6, (byte) 0xaa, 0x11, 0x71, 0x6a, 0x23, 0x46,
          (byte) 0xfe, (byte) 0xca, (byte) 0xcc, 0x74, (byte) 0xa7,
          (byte) 0x86, (byte) 0x9c, 0x40, 0x4a, (byte) 0xb1, (byte) 0x9d,
          0x64, 0x56, 0x0a, (byte) 0xc5, (byte) 0x9a, 0x1c, (byte) 0x95 };

    // PBDT public key, X coordinate
    byte[] pbdtKeyX = new byte[] {
          0x01, (byte) 0xff, 0x7a, (byte) 0x90, 0x24, 0x66, 0x0c,
          (byte) 0xb0, (byte) 0xfe, (byte) 0x9b, 0x4e, 0x4d, (byte) 0xb3,
          (byte) 0xe5, 0x4d, 0x26, (byte) 0xda, 0x07, (byte) 0xae,
          (byte) 0xae, 0x6e, 0x5e, (byte) 0x90, 0x61, (byte) 0xad,
          (byte) 0xfb, 0x5f, 0x1a, 0x56, (byte) 0xa9, 0x0d, 0x4a, 0x6d,
          0x1b, (byte) 0xe7, 0x34, 0x6b, (byte) 0xf3, (byte) 0xbf, 0x08,
          0x6c, (byte) 0xd9, 0x51, 0x5b, 0x2d, (byte) 0xeb, 0x00, 0x22,
          0x66, 0x24, 0x6f, (byte) 0x90, (byte) 0xb3, (byte) 0x8d,
          (byte) 0xf8, (byte) 0xbe, (byte) 0xce, 0x7e, 0x7c, 0x2b, 0x59,
          0x0f, (byte) 0xa8, 0x78, 0x45, (byte) 0xcf};

    // PBDT public key, Y coordinate
    byte[] pbdtKeyY = new byte[] {
          0x00, (byte) 0xcc, (byte) 0x9f, 0x48, (byte) 0xa8, (byte) 0xf2,
          0x53, (byte) 0xe9, (byte) 0xd3, 0x06, 0x47, 0x69, 0x03, 0x36,
          0x7f, (byte) 0xee, (byte) 0xca, 0x27, 0x62, 0x21, 0x76,
          (byte) 0xc9, 0x4b, 0x10, (byte) 0x87, (byte) 0xc7, 0x4a,
          (byte) 0xf9, (byte) 0x9b, 0x7a, 0x0d, 0x37, 0x42, (byte) 0xf7,
          (byte) 0xc5, (byte) 0xcb, (byte) 0xdc, 0x12, 0x6a, (byte) 0xcf,
          0x3d, 0x30, (byte) 0xbf, 0x54, (byte) 0xb8, (byte) 0xa8, 0x3e,
          0x36, 0x47, (byte) 0xfe, 0x1f, 0x60, 0x55, (byte) 0xe5,
          (byte) 0x95, (byte) 0xb5, (byte) 0xa5, 0x42, (byte) 0x82, 0x6d,
          (byte) 0x9f, 0x4a, 0x69, 0x3b, (byte) 0xb5, (byte) 0xb1};

    /**
     * Entry point. An exception that escapes run ends the JVM with a stack trace, while most
     * failures inside run call System.exit directly.
     */
    public static void main(String[] args) throws Exception
    {
        // Inserting the ECC provider at position 1 makes it the first choice for every later
        // getInstance call that names no provider, such as the digests in loadArchive and the
        // Signature in computeSignature.
        Security.insertProviderAt(new com.certicom.ecc.jcae.Certicom(), 1);
        new BarSigner().run(args);
    }

    /**
     * Runs exactly one mode, chosen by the flags from parseArgs. Most failures print a message and
     * call System.exit, which ends the JVM without running the finally block. Exceptions that
     * escape a mode are printed, wrapped and rethrown, and wipeSecrets runs on that path and on
     * normal return.
     */
    public void run(String[] args) throws Exception
    {
        // parseArgs sees the list as returned by HexDumper.preprocessArgs. It may itself exit for
        // usage, version or invalid options before anything below runs, and it runs outside the
        // try block.
        parseArgs(HexDumper.preprocessArgs(args));
        try
        {
            // cskDelete only removes the barsigner.csk file; no archive or keystore is opened.
            if (cskDelete)
            {
                // Delete CSK
                BarSignerClient.deleteCskKey(verbose, dataDir, "barsigner.csk");
            }
            else if (cskSetup)
            {
                // Setup CSK
                if (verify || register)
                {
                    // -csksetup cannot be combined with -verify or -register; the process exits
                    // with status 1 before the CSK file is read.
                    System.err.println(Messages.getString("CsjFile.62") 
                                                    + Messages.getString("BarSigner.10"));
                    System.exit(1);
                }
                try 
                {
                    // cskPassword is non-null here because parseArgs exits when -csksetup is given
                    // without it.
                    String cskPass = new String(cskPassword);
                    BarSignerClient.verifyCskFile(verbose, dataDir, cskPass, "barsigner.csk");
                }
                catch (Exception e)
                {
                    System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                    System.exit(1);
                }
            }
            else if (register)
            {
                // Register the CSJ files
                if (verify)
                {
                    System.err.println(Messages.getString("CsjFile.62") 
                                                    + Messages.getString("BarSigner.10"));
                    System.exit(1);
                }
                try
                {
                    // The CSK password defaults to the keystore password, so -storepass alone is
                    // enough for registration.
                    if (cskPassword == null) 
                    {
                        if (storePassword == null)
                        {
                            System.out.println(Messages.getString("BarSigner.24"));
                            System.exit(1);
                        }
                        cskPassword = storePassword;
                    }

                    String cskPass = new String(cskPassword);
                    // parseArgs requires -csjpin for -register, so csjPin is non-null here.
                    String csjPinText = new String(csjPin);

                    // Create CSK if necessary
                    CskFile file = null;
                    try {
                        // Opens barsigner.csk with the CSK password and creates the file when it
                        // is not valid, before any CSJ file is registered. A failure here exits
                        // with status 1.
                        file = new CskFile(verbose, dataDir, cskPass, "barsigner.csk");
                        if (!file.isValid())
                        {
                            file.createFile();
                            System.out.println(Messages.getString("BarSigner.1") 
                                                            + Messages.getString("Helper.25"));
                        }
                    } catch(Exception e) {
                        System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                        System.exit(1);
                    }

                    // Create Author keystore if necessary
                    if (storePassword != null) 
                    {
                        // A new author keystore is only made when no usable one exists. Without
                        // -keystore the candidates are author.p12 in the local storage directory,
                        // then .keystore in the user's home, and keystorePath is set to the
                        // author.p12 path only when both are missing. With -keystore, a missing
                        // file at that path is created.
                        boolean needCert = false;

                        // Check if existing Author Keystore
                        if (keystorePath == null)
                        {
                            String storageKeystore = getLocalStorageDir()
                                                      + File.separator + "author.p12";
                            if (!new File(storageKeystore).isFile()) 
                            {
                                String userKeystore = System.getProperty("user.home")
                                                      + File.separator + ".keystore";
                                if (!new File(userKeystore).isFile())
                                {
                                    keystorePath = storageKeystore;
                                    needCert = true;
                                }
                            }
                        }
                        else
                        {
                            if (!new File(keystorePath).isFile())
                            {
                                needCert = true;
                            }
                        }

                        // Create keystore if necessary
                        if (needCert) 
                        {
                            // Use CSJ file to get company name
                            CsjFile csj = new CsjFile(verbose, dataDir, cskPass,
                                                    csjPinText, registerTargets[0], "barsigner");
                            // Only the first CSJ file is used to read the company name, which
                            // becomes the CN of the new keystore. When it is null, no keystore is
                            // created and registration continues.
                            String company = csj.getCompany();

                            if (company != null)
                            {
                                // Create new keystore
                                createAuthorKeystore(company);
                                // The company is also recorded in the CSK file opened above.
                                file.setCompany(company);
                                System.out.println(Messages.getString("BarSigner.1")
                                        + MessageFormat.format(Messages.getString("BarSigner.457"), 
                                                                         keystorePath));
                            }
                        }
                    }

                    // Registers the CSJ files in command-line order. The first failure jumps to
                    // the catch blocks below and exits, so later files are not registered.
                    for (int i = 0; i < registerTargets.length; i++) 
                    {
                        BarSignerClient.registerSigner(verbose, dataDir, cskPass, "barsigner", 
                                                                  csjPinText, registerTargets[i]);
                    }
                }
                catch (IllegalStateException e)
                {
                    // A message equal to the ServerInteraction.4 text gets the longer report with
                    // contact lines from reportStateFailure; any other IllegalStateException
                    // prints only its message.
                    if (Messages.getString("ServerInteraction.4").equals(e.getMessage()))
                    {
                        reportStateFailure(e, Messages.getString("BarSigner.307"));
                    }
                    else
                    {
                        System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                    }
                    System.exit(1);
                }
                catch (UnknownHostException e)
                {
                    // An unknown host gets its own prefix before the host name taken from the
                    // exception.
                    System.out.println(Messages.getString("BarSigner.17") + e.getMessage());
                    System.exit(1);
                }
                catch (Exception e)
                {
                    System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                    System.exit(1);
                }
            }
            else if (verify)
            {
                // verifyBar handles its own failures by printing the message and exiting with
                // status 1.
                verifyBar();
            }
            else if (linkCskRequested)
            {
                linkCsk();
            }
            else if (passCert)
            {
                try 
                {
                    // Generates a key pair, obtains certificates from the server and stores them
                    // in keystorePath, which parseArgs already defaulted for -passcert.
                    requestSigningCerts();
                }
                catch (MalformedURLException e)
                {
                    System.out.println(Messages.getString("CsjFile.62") 
                                                    + Messages.getString("ServerInteraction.6"));
                    System.exit(1);
                }
                catch (Exception e)
                {
                    // An exception without a message exits with status 1 and prints nothing.
                    if (e.getMessage()!=null)
                    {
                        System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                    }
                    System.exit(1);
                }
            }
            else
            {
                // Open the registration database
                DbFile dbFile = new DbFile(verbose ,dataDir, "barsigner.db");

                // Load the archive and initialize its structures
                int suppress = suppressLevel;

                // The archive is loaded and its manifest digests refreshed once. Every target
                // below signs from this shared context, and manifest edits made by a server-side
                // target stay in it for later targets and for writeSignedBar.
                ArchiveContext ctx = loadArchive();

                // For each signing target, determine whether to perform server-side signing
                // or local signing.
                SignedEntry[] signedEntries = new SignedEntry[signTargets.length];
                // Signs the targets in command-line order, which parseArgs has checked so that RDK
                // and PBDT precede AUTHOR. Each element of signedEntries is filled or the process
                // exits, so writeSignedBar never sees a null element.
                for (int i = 0; i < signTargets.length; i++) 
                {
                    // Every target except the last runs at suppress level 2, so per-target notes
                    // such as the keystore fallback in loadKeystore appear only for the last one.
                    // The user's level returns for the last target and stays for writeSignedBar.
                    // With targets RDK and AUTHOR at level 0, RDK runs at 2 and AUTHOR at 0.
                    if ((i + 1) < signTargets.length)
                    {
                        // Suppress warnings message only on last signature
                        suppressLevel = 2;
                    }
                    else
                    {
                        suppressLevel = suppress;
                    }

                    String target = signTargets[i];
                    // HexDumper.isServerTarget takes an array, so each target is wrapped on its
                    // own.
                    String targets[] = new String[1];
                    targets[0] = target;
                
                    // Local signing is chosen when the target is not registered in barsigner.db,
                    // or the database is not valid, and isServerTarget does not claim it. Every
                    // other target is signed through the server.
                    if ((!dbFile.isValid() || !dbFile.isRegistered(target))
                                                                   && !HexDumper.isServerTarget(targets))
                    {
                        // Load the signer keystore
                        try
                        {
                            // The keystore for this target must hold a key whose friendly name
                            // equals the target ignoring case; an unusable or mismatched keystore
                            // ends the process.
                            loadKeystore(target);
                            // checkCertValidity only sets the validity flags: an expired
                            // certificate still signs, and writeSignedBar reports it as a warning.
                            checkCertValidity();
                            checkKeystoreOwner(target);

                            // With -sigfile, the .SF and block are named after that value instead
                            // of the target. The key must still belong to the target, because
                            // checkKeystoreOwner ran with the target name.
                            if (sigFileName != null) 
                            {
                                signedEntries[i] = buildSignedEntry(ctx, sigFileName, false);
                            } 
                            else 
                            {
                                signedEntries[i] = buildSignedEntry(ctx, target, false);
                            }
                        }
                        catch (Exception e)
                        {
                            if (e.getMessage()!=null)
                            {
                                System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                            }
                            System.exit(1);
                        }
                    }
                    else
                    {
                        // Server-side signing (will clash with contents of sigFile)
                        if (sigFileName != null)
                        {
                            // A custom -sigfile name cannot be used with server-side signing, so
                            // the process exits with status 1.
                            System.err.println(Messages.getString("CsjFile.62")
                                                        + Messages.getString("BarSigner.105"));
                            System.exit(1);
                        }

                        // Server-side signing needs a CSK password. -storepass is used when
                        // -cskpass was not given, and the process exits when neither was.
                        if (cskPassword == null)
                        {
                            if (storePassword == null) 
                            {
                                System.err.println(Messages.getString("CsjFile.62")
                                                        + Messages.getString("BarSigner.24"));
                                System.exit(1);
                            }
                            cskPassword = storePassword;
                        }

                        // Load the signer keystore
                        try
                        {
                            // Whatever the target, server-side signing uses the keystore key named
                            // author to supply the certificate chain and the Package-Author
                            // fields.
                            loadKeystore("author");
                            checkCertValidity();
                            checkKeystoreOwner("author");

                            // Passing true makes buildSignedEntry edit the Package section and
                            // send the .SF to the server.
                            signedEntries[i] = buildSignedEntry(ctx, target, true);
                        }
                        catch (Exception e)
                        {
                            if (e.getMessage()!=null)
                            {
                                System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                            }
                            System.exit(1);
                        }
                    }
                }

                // Write out the signed BAR
                writeSignedBar(ctx, signedEntries);
            }
        }
        catch (Exception e)
        {
            // Prints the message, when there is one, and rethrows the exception wrapped, so main
            // ends with a stack trace.
            if (e.getMessage()!=null)
            {
                System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
            }
            throw new Exception(e);
        }
        finally
        {
            // Overwrites the password and PIN arrays whether the mode returned normally or threw.
            wipeSecrets();
        }
    }

    /**
     * Fills the option fields from the command line and enforces the rules between options,
     * exiting through System.exit on every error. Options come first, positional arguments follow.
     */
    private void parseArgs(String[] args)
    {
        // printUsage exits with status 0, so nothing below runs for an empty command line.
        if (args.length < 1)
        {
            printUsage();
        }
        // Reset on each call, so the SHA-512 default below applies whenever parsing adds no
        // algorithm.
        digestAlgorithms = new LinkedList();
        int i;
        // Option names match ignoring case. The loop stops at the first argument that does not
        // start with a dash, and i keeps that index for the positional handling after the loop. A
        // value option takes the next argument even when it starts with a dash.
        for (i = 0; i < args.length; i++)
        {
            if (!args[i].startsWith("-"))
            {
                break;
            }
            else if (args[i].equalsIgnoreCase("-cskdelete"))
            {
                cskDelete = true;
            }
            else if (args[i].equalsIgnoreCase("-csksetup"))
            {
                cskSetup = true;
            }
            else if (args[i].equalsIgnoreCase("-register"))
            {
                register = true;
            }
            else if (args[i].equalsIgnoreCase("-verify"))
            {
                verify = true;
            }
            else if (args[i].equalsIgnoreCase("-certs"))
            {
                printCerts = true;
            }
            else if (args[i].equalsIgnoreCase( "-incrementApplicationVersion"))
            {
                incrementAppVersion = true;
            }
            else if (args[i].equalsIgnoreCase( "-incrementPackageVersion"))
            {
                incrementPackageVersion = true;
            }
            else if (args[i].equalsIgnoreCase("-linkcsk"))
            {
                linkCskRequested = true;
            }
            else if (args[i].equalsIgnoreCase("-passcert")) 
            {
                passCert = true;
            }
            else if (args[i].equalsIgnoreCase("-bbidtoken"))
            {
                // Every option that takes a value advances i first and exits with status 1 when no
                // argument is left.
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                "-bbidtoken"));
                    System.exit(1);
                }
                bbidToken = args[i];
                bbidTokenGiven = true;
            }
            else if (args[i].equalsIgnoreCase("-bbidcskpass") ) 
            {
                i++;
                if ( i >= args.length ) 
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-bbidcskpass"));
                    System.exit(1);
                }
                bbidCskPassword = args[i].toCharArray();
            }
            else if (args[i].equalsIgnoreCase( "-oldcskpass" ))
            {
                i++;
                if ( i >= args.length ) 
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                                MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                            "-oldcskpass"));
                    System.exit(1);
                }
                cskPassword = args[i].toCharArray();
            }
            else if (args[i].equalsIgnoreCase( "-url" ))
            {
                i++;
                if ( i >= args.length ) 
                {
                    System.err.println(Messages.getString("CsjFile.62")
                                                + MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                            "-url"));
                    System.exit(1);
                }
                // An empty value, or one whose first character is a digit, is rejected with status
                // 1; any other text is accepted unchanged.
                if (args[i].length() < 1 
                    || (args[i].charAt(0) >= '0' && args[i].charAt( 0 ) <= '9'))
                {
                    System.err.println(Messages.getString("CsjFile.62") 
                                        + Messages.getString("BarSigner.466"));
                    System.exit(1);
                }
                url = args[i]; 
            }
            else if (args[i].equalsIgnoreCase("-proxyhost"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                                MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                        "-proxyhost"));
                    System.exit(1);
                }
                proxyHost = args[i];
            }
            else if (args[i].equalsIgnoreCase("-proxyport"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                               MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                        "-proxyport"));
                    System.exit(1);
                }
                proxyPort = args[i];
            }
            else if (args[i].equalsIgnoreCase("-proxyusername"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                               MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                        "-proxyusername"));
                    System.exit(1);
                }
                proxyUsername = args[i];
            }
            else if (args[i].equalsIgnoreCase("-proxypassword"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                              MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                       "-proxypassword"));
                    System.exit(1);
                }
                proxyPassword = args[i];
            }
            else if (args[i].equalsIgnoreCase("-suppress"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                                    MessageFormat.format(Messages.getString("BarSigner.35"),
                                                                         "-suppress"));
                    System.exit(1);
                }
                // A non-numeric value throws NumberFormatException, which nothing here catches. It
                // propagates out of run, because parseArgs is called before run's try block.
                suppressLevel = Integer.parseInt(args[i]);
            }
            else if (args[i].equalsIgnoreCase("-verbose"))
            {
                verbose = true;
            }
            else if (args[i].equalsIgnoreCase("-csjpin"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-csjpin"));
                    System.exit(1);
                }
                csjPin = args[i].toCharArray();
            }
            else if (args[i].equalsIgnoreCase("-cskpass"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-cskpass"));
                    System.exit(1);
                }
                cskPassword = args[i].toCharArray();
            }
            else if (args[i].equalsIgnoreCase("-keystore"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-keystore"));
                    System.exit(1);
                }
                keystorePath = args[i];
                if (keystorePath.length() > maxKeystorePathLength) 
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                                   Messages.getString("BarSigner.358"));
                    System.exit(1);
                }
            }
            else if (args[i].equalsIgnoreCase("-storepass"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-storepass"));
                    System.exit(1);
                }
                storePassword = args[i].toCharArray();
            }
            else if (args[i].equalsIgnoreCase("-signedbar"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-signedbar"));
                    System.exit(1);
                }
                signedBarPath = args[i];
            }
            else if (args[i].equalsIgnoreCase("-sigalg"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-sigalg"));
                    System.exit(1);
                }
                sigAlgorithm = args[i];
            }
            else if (args[i].equalsIgnoreCase("-datadir"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-datadir"));
                    System.exit(1);
                }
                dataDir = args[i];
            }
            else if (args[i].equalsIgnoreCase("-sigfile"))
            {
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), "-sigfile"));
                    System.exit(1);
                }
                sigFileName = args[i];
            }
            else if (args[i].equalsIgnoreCase("-storetype"))
            {
                // not used, ignore
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"),
                                                              "-storetype"));
                    System.exit(1);
                }
                // -storetype still takes its value, so the value is not read as the archive path,
                // then prints a notice and changes nothing.
                System.out.println();
                System.out.println(Messages.getString("BarSigner.140"));
                System.out.println();
            }
            else if (args[i].equalsIgnoreCase("-pubkeys"))
            {
                // Reads replacement RDK and PBDT public keys from a text file. Each line beginning
                // ID = RDK or ID = PBDT is followed by a line beginning Public Key =, which
                // supplies 132 bytes: the first 66 overwrite the X array, the last 66 the Y array.
                // Any read or parse error prints a stack trace and exits with status 1.
                i++;
                if (i >= args.length)
                {
                    System.err.println(Messages.getString("CsjFile.62") + 
                                         MessageFormat.format(Messages.getString("BarSigner.35"), 
                                                                 "-pubkeys"));
                    System.exit(1);
                }
                try
                {
                    // Use this InputStream to get a DataInputStream.
                     FileInputStream fstream = new FileInputStream(args[i]);
                     // Get the object of DataInputStream
                     DataInputStream in = new DataInputStream(fstream);
                     BufferedReader br = new BufferedReader(new InputStreamReader(in));
                     String strLine;

                     // Read File Line By Line
                     while ((strLine = br.readLine()) != null)
                     {
                         // After an RDK block is read, strLine holds its Public Key line, so the
                         // PBDT test below fails for that line and the outer loop moves on. When
                         // the inner search reaches end of file, strLine is null, which the PBDT
                         // test guards against.
                         if (strLine.startsWith("ID = RDK")) {
                             while ((strLine = br.readLine()) != null)
                             {
                                 if (strLine.startsWith("Public Key = ")) {
                                     // Hex text begins at index 16, three characters after the
                                     // 13-character Public Key = prefix.
                                     int offset = 16;
                                     String keyText = strLine.substring(offset);

                                     // Byte x comes from the hex characters at positions 3x and
                                     // 3x+1, so one separator character between pairs is skipped.
                                     // For x = 0, characters 0 and 1 give the first X byte; for x
                                     // = 66, characters 198 and 199 give the first Y byte. The
                                     // text needs at least 395 characters, or charAt throws and
                                     // the catch below exits.
                                     for (int x=0; x <132; x++) {
                                         int offset1 = 3*x;
                                         // The high digit is shifted four bits and the low digit
                                         // added: the pair c0 gives 12*16+0 = 192, stored as the
                                         // byte 0xc0.
                                         byte key = (byte) ((Character.digit(keyText.charAt(offset1), 16) << 4)
                                                          + Character.digit(keyText.charAt(offset1+1), 16));
                                         if (x<66) {
                                             rdkKeyX[x] = key;
                                         } else {
                                             rdkKeyY[x-66] = key;
                                         }
                                     }
                                     // Only the first Public Key line after each ID line is used.
                                     break;
                                 }
                             }
                         }
                         if (strLine != null && strLine.startsWith("ID = PBDT")) {
                             while ((strLine = br.readLine()) != null)
                             {
                                 if (strLine.startsWith("Public Key = ")) {
                                     int offset = 16;
                                     String keyText = strLine.substring(offset);

                                     for (int x=0; x <132; x++) {
                                         int offset1 = 3*x;
                                         byte key = (byte) ((Character.digit(keyText.charAt(offset1), 16) << 4)
                                                          + Character.digit(keyText.charAt(offset1+1), 16));
                                         if (x<66) {
                                             pbdtKeyX[x] = key;
                                         } else {
                                             pbdtKeyY[x-66] = key;
                                         }
                                     }
                                     break;
                                 }
                             }
                         }
                     }
                     //Close the input stream
                     in.close();
                }
                catch (Exception e)
                {//Catch exception if any
                    e.printStackTrace();
                    System.exit(1);
                }
            }
            else if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help") )
            {
                // printUsage exits, so options after -h are never parsed, and it overwrites any
                // password read before it.
                printUsage();
            }
            else if (args[i].equalsIgnoreCase ("-version"))
            {
                // Prints the version and exits with status 0 without running any mode.
                printVersion();
                System.exit(0);
            }
            else
            {
                System.err.println(Messages.getString("CsjFile.62") +
                                        Messages.getString("BarSigner.131") + args[i]);
                System.exit(1);
            }
        }

        // -passcert defaults the keystore to bbpass.p12 in the local storage directory, requires
        // -storepass, and uses that password for the CSK when -cskpass is absent.
        if (passCert) 
        {
            if (keystorePath == null)
            {
                keystorePath = getLocalStorageDir() + File.separator + bbPassFileName;
            }
            if (storePassword == null) 
            {
                System.err.println(Messages.getString("BarSigner.465"));
                System.exit(1);
            }
            if (cskPassword == null)
            {
                cskPassword = storePassword;
            }
        }

        // If no message-digest algorithms were specified, use SHA-512
        if (digestAlgorithms.size() == 0)
        {
            digestAlgorithms.add("SHA-512");
        }

        // Every mode except -csksetup, -cskdelete, -linkcsk and -passcert needs at least one
        // positional argument: the BAR path, or the CSJ files for -register.
        if (!cskSetup && !cskDelete && !linkCskRequested && !passCert)
        {
            if (i >= args.length)
            {
                // Need one more (non - '-' prefixed) argument:
                // the archive path
                // (or one or more CSJ files if registering)
                System.err.println(Messages.getString("CsjFile.62") + 
                                                Messages.getString("BarSigner.133"));
                System.exit(1);
            }

            // All remaining arguments become CSJ files to register, in order.
            if (register)
            {
                // Collect the CSJ files to register
                while (i < args.length)
                {
                    // Grows the array by one for each file, copying the old elements first.
                    String[] newTargets = new String[registerTargets.length + 1];
                    System.arraycopy(registerTargets, 0, newTargets, 0, registerTargets.length);
                    registerTargets = newTargets;
                    registerTargets[registerTargets.length - 1] = args[i++];
                }
            }
            else
            {
                // The first positional argument is the archive. When signing, the rest are the
                // targets handled below; with -verify, any extra arguments are ignored.
                barPath = args[i++];

                // If -signedbar just duplicates barPath, set to null to indicate
                // that we must overwrite the source bar
                if (barPath.equalsIgnoreCase(signedBarPath))
                {
                    signedBarPath = null;
                }
            }
        }
        // Signing mode only: every remaining argument names a signing target, and with none given
        // the default is RDK then AUTHOR.
        if (!verify && !cskSetup && !cskDelete && !register && !linkCskRequested && !passCert)
        {
            // Set up signing arguments
            while (i < args.length)
            {
                String[] newTargets = new String[ signTargets.length + 1 ];
                System.arraycopy(signTargets, 0, newTargets, 0, signTargets.length);
                signTargets = newTargets;
                signTargets[signTargets.length-1] = args[i++];
            }
            if (signTargets.length == 0)
            {
                // If no signature keys were specified, sign using rdk and author.
                this.signTargets = new String[2];
                signTargets[0] = "RDK";
                signTargets[1] = "AUTHOR";
            }

            // Make sure that RDK and PBDT come before AUTHOR
            boolean authorFound = false;
            // Rejects RDK or PBDT after AUTHOR. AUTHOR is matched ignoring case, RDK and PBDT
            // exactly. RDK AUTHOR passes, AUTHOR RDK exits with status 1, and AUTHOR PBDT exits
            // with the PBDT message.
            for (i=0; i<signTargets.length; i++)
            {
                if (signTargets[i].compareToIgnoreCase("AUTHOR")==0)
                {
                    authorFound = true;
                }
                if (signTargets[i].equals("RDK") && authorFound)
                {
                    System.err.println(Messages.getString("CsjFile.62")
                                             + Messages.getString("BarSigner.452"));
                    System.exit(1);
                }
                if (signTargets[i].equals("PBDT") && authorFound)
                {
                    System.err.println(Messages.getString("CsjFile.62")
                                             + Messages.getString("BarSigner.453"));
                    System.exit(1);
                }
            }

            // Verify that -sigfile matches only one signature key
            if (sigFileName != null && signTargets.length > 1)
            {
                System.err.println(Messages.getString("CsjFile.62") 
                                            + Messages.getString("BarSigner.104"));
                System.exit(1);
            }
        }

        // Enforce arguments that have dependencies
        if (cskSetup)
        {
            // -csksetup needs -cskpass; this check does not accept the keystore password in its
            // place.
            if (cskPassword == null)
            {
                System.err.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.145"));
                System.exit(1);
            }
        }
        if (register)
        {
            // && binds tighter than ||, so registration exits when both passwords are missing or
            // when the CSJ PIN is missing.
            if ((cskPassword == null) && (storePassword == null) || (csjPin == null))
            {
                System.err.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.147"));
                System.exit(1);
            }
        }
        // Proxy options must agree: host and port come together, and a username or password
        // requires a host.
        if (proxyHost != null && proxyPort == null)
        {
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.149"));
            System.exit(1);
        }
        if (proxyHost == null && proxyPort != null)
        {
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.151"));
            System.exit(1);
        }
        if (proxyHost == null && proxyUsername != null)
        {
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.153"));
            System.exit(1);
        }
        if (proxyHost == null && proxyPassword != null)
        {
            System.err.println(Messages.getString("CsjFile.62") + Messages.getString("BarSigner.155"));
            System.exit(1);
        }

        // Enable proxy for client web service calls
        if (proxyHost != null) 
        {
            // These system properties apply to the whole JVM, so every later HTTP connection in
            // the process goes through the proxy.
            System.getProperties().setProperty("proxySet", "true");
            System.getProperties().setProperty("http.proxyHost", proxyHost);
            System.getProperties().setProperty("http.proxyPort", proxyPort);
            // Installs a default Authenticator for the whole process, which answers proxy
            // challenges with the given credentials. It is installed whenever a host is set, even
            // without a username.
            Authenticator.setDefault(new ProxyAuthenticator(proxyUsername, proxyPassword));
        }
    }

    /**
     * Supplies fixed proxy credentials whenever a connection asks the default Authenticator.
     */
    private static class ProxyAuthenticator extends Authenticator
    {
        private String proxyUser = null;
        private String proxyPass = null;

        /**
         * Leaves both credentials null; parseArgs uses the two-argument constructor.
         */
        private ProxyAuthenticator()
        {
        }

        private ProxyAuthenticator(String proxyUser, String proxyPass)
        {
            this.proxyUser = proxyUser;
            this.proxyPass = proxyPass;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
            // A missing password becomes the empty string so that toCharArray does not fail; the
            // username is passed as given, possibly null.
            if (proxyPass == null)
            {
                proxyPass = "";
            }

            return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
        }
    }

    // Destroy passwords & overwrite in memory
    private void wipeSecrets()
    {
        // Each secret array is overwritten with random values, and then the field is nulled.
        // Because the arrays change in place, another field holding the same array sees the
        // overwritten contents too: cskPassword after it fell back to storePassword, or
        // bbidCskPassword after linkCsk.
        SecureRandom rand = new SecureRandom();
        byte[] randBytes = null;
        if (cskPassword != null)
        {
            randBytes = new byte[cskPassword.length];
            rand.nextBytes(randBytes);
            for (int i = 0; i < cskPassword.length; i++)
            {
                // A random byte cast to char gives 0 to 127, or for negative bytes the
                // sign-extended values 0xFF80 to 0xFFFF. The exact values do not matter, only that
                // the original characters are gone.
                cskPassword[i] = (char) randBytes[i];
            }
            cskPassword = null;
        }
        if (csjPin != null)
        {
            randBytes = new byte[csjPin.length];
            rand.nextBytes(randBytes);
            for (int i = 0; i < csjPin.length; i++)
            {
                csjPin[i] = (char) randBytes[i];
            }
            csjPin = null;
        }
        if (storePassword != null)
        {
            randBytes = new byte[storePassword.length];
            rand.nextBytes(randBytes);
            for (int i = 0; i < storePassword.length; i++) 
            {
                storePassword[i] = (char) randBytes[i];
            }
            storePassword = null;
        }
    }

    /**
     * Result of signing one target. alias names META-INF/<alias>.SF and its signature block,
     * signatureBytes holds the encoded PKCS#7 block, algorithm is the private key's algorithm, and
     * isAuthor marks server-side signing.
     */
    private static class SignedEntry
    {
        public String alias;
        public byte[] signatureBytes;
        public String algorithm;
        /**
         * When true, writeSignedBar names the block <alias>.EC; otherwise the key algorithm
         * becomes the extension, such as RSA.
         */
        public boolean isAuthor;
    }

    /**
     * Archive state shared from loadArchive, through every buildSignedEntry call, to
     * writeSignedBar.
     */
    private static class ArchiveContext 
    {
        /**
         * The parsed manifest, updated in memory with fresh asset digests and any version or
         * author edits; only writeSignedBar writes it out.
         */
        public IManifest manifest;
        public File file;
        /**
         * Open on the input archive until the finally block of writeSignedBar closes it and sets
         * it to null.
         */
        public ZipFile zipFile;
        /**
         * Every entry whose name starts with META-INF/, collected by loadArchive so that
         * writeSignedBar can copy the ones it does not replace.
         */
        ArrayList zipEntries;
        /**
         * One digest per requested algorithm, reused for every entry. Each digest() call returns
         * the value and resets the object for the next entry.
         */
        MessageDigest[] digests;
    }

    /**
     * Unchecked carrier for the status of a blocked System.exit call, thrown by
     * ExitBlockingManager and caught around library calls.
     */
    @SuppressWarnings("serial")
    private static class ExitException extends SecurityException
    {
        public final int exitCode; 
        public ExitException(int exitCode)
        {
           super();
           this.exitCode = exitCode;
        }
    }

    /**
     * Security manager that permits every action except process exit, which it turns into an
     * ExitException. While it is installed, System.exit in this class also throws; that is why
     * each guarded block restores the previous manager before calling System.exit.
     */
    private static class ExitBlockingManager extends SecurityManager
    {
        /**
         * Both checkPermission overloads accept everything, so only checkExit changes behaviour.
         */
        @Override
        public void checkPermission(java.security.Permission perm)
        {
            // Allow other activities by default
        }
 
        @Override
        public void checkPermission(java.security.Permission perm, Object o)
        {
            // Allow other activities by default
        }
 
        @Override
        public void checkExit(int status)
        {
            // The superclass check goes through checkPermission, which allows it, so the
            // ExitException below is always thrown.
            super.checkExit(status);
            throw new ExitException(status);
        }
    }

    /**
     * Creates the author keystore at keystorePath by running KeyTool with -genkeypair, the store
     * password, a CN of the company name and the alias author. KeyTool runs under the exit guard.
     * An exit with status 0 counts as success and the method returns. A non-zero status or any
     * other exception ends the process with that status or 1.
     */
    private void createAuthorKeystore(String company) throws Exception
    {
        // Nine arguments, filled in order; the array size must match the number of entries written
        // below.
        String[] keyToolArgs = new String[9];
        int argIndex = 0;
        keyToolArgs[argIndex++] = "-genkeypair";
        keyToolArgs[argIndex++] = "-keystore";
        keyToolArgs[argIndex++] = keystorePath;
        keyToolArgs[argIndex++] = "-storepass";
        keyToolArgs[argIndex++] = new String(storePassword);
        keyToolArgs[argIndex++] = "-dname";
        keyToolArgs[argIndex++] = "CN=\"" + company + "\"";
        keyToolArgs[argIndex++] = "-alias";
        keyToolArgs[argIndex++] = "author";

        // Block System.exit() from keytool clobbering our program
        SecurityManager oldSecMan = installExitGuard();
        try
        {
            KeyTool.main(keyToolArgs);
        }
        catch(ExitException ee)
        {
            // Status 0 from KeyTool means success; the finally block restores the manager and the
            // method returns normally.
            int exitCode = ee.exitCode;

            if (exitCode != 0)
            {
                // The old manager must be back before System.exit, otherwise the guard would turn
                // this exit into another ExitException.
                restoreSecurityManager(oldSecMan);
                System.exit(exitCode);
            }
        }
        catch(Exception e)
        {
            // Any other failure in KeyTool ends the process with status 1 after the manager is
            // restored.
            restoreSecurityManager(oldSecMan);
            System.exit(1);
        }
        finally
        {
            restoreSecurityManager(oldSecMan);
        }
    }

    void printVersion()
    {
        System.out.println(Messages.getString("BarSigner.160") + " " + version);
    }

    /**
     * Prints the usage text and the example command lines, wipes any secrets read so far, and
     * exits with status 0; callers never continue after it.
     */
    void printUsage()
    {
        printVersion();
        System.out.println(Messages.getString("BarSigner.161"));
        System.out.println("");
        System.out.println(Messages.getString("BarSigner.162"));
        System.out.println("");
        System.out.println(Messages.getString("BarSigner.163"));
        System.out.println(Messages.getString("BarSigner.467"));
        System.out.println(Messages.getString("BarSigner.470"));
        System.out.println(Messages.getString("BarSigner.169"));
        System.out.println(Messages.getString("BarSigner.164"));
        System.out.println(Messages.getString("BarSigner.166"));
        System.out.println("");
        System.out.println(Messages.getString("BarSigner.167"));
        System.out.println(Messages.getString("BarSigner.168"));
        System.out.println("");
        System.out.println(Messages.getString("BarSigner.170"));
        System.out.println(Messages.getString("BarSigner.175"));
        System.out.println(Messages.getString("BarSigner.173"));
        System.out.println(Messages.getString("BarSigner.182"));
        System.out.println(Messages.getString("BarSigner.172"));
        System.out.println(Messages.getString("BarSigner.176"));
        System.out.println(Messages.getString("BarSigner.180"));
        System.out.println("");
        System.out.println(Messages.getString("BarSigner.177"));
        System.out.println(Messages.getString("BarSigner.458"));
        System.out.println(Messages.getString("BarSigner.459"));
        System.out.println(Messages.getString("BarSigner.174"));
        System.out.println(Messages.getString("BarSigner.186"));
        System.out.println(Messages.getString("BarSigner.190"));
        System.out.println(Messages.getString("BarSigner.191"));
        System.out.println(Messages.getString("BarSigner.202"));
        System.out.println(Messages.getString("BarSigner.203"));
        System.out.println(Messages.getString("BarSigner.204"));
        System.out.println(Messages.getString("BarSigner.205"));
        System.out.println(Messages.getString("BarSigner.468"));
        System.out.println(Messages.getString("BarSigner.469"));
        System.out.println("");
        System.out.println(Messages.getString("BarSigner.206"));
        System.out.println(Messages.getString("BarSigner.210"));
        System.out.println("      blackberry-signer -bbidtoken bbidtoken.csk -storepass newrocket11 application.bar RDK");
        System.out.println();
        System.out.println(Messages.getString("BarSigner.211"));
        System.out.println("      blackberry-signer -linkcsk -bbidtoken bbidtoken.csk -oldcskpass rocket11 -bbidcskpass newrocket11");
        System.out.println();
        System.out.println(Messages.getString("BarSigner.207"));
        System.out.println("      blackberry-signer -register -storepass rocket11 -csjpin 746398 client-RDK-7364904417.csj client-PBDT-7364904417.csj");
        System.out.println();
        System.out.println(Messages.getString("BarSigner.209"));
        System.out.println("      blackberry-signer -storepass rocket11 application.bar");
        System.out.println();
        System.out.println(Messages.getString("BarSigner.213"));
        System.out.println("      blackberry-signer -verify application.bar");
        wipeSecrets();
        System.exit(0);
    }

    /**
     * Checks a BAR and prints a report. Pass one pairs each signature block with its .SF content
     * and verifies it against the built-in RDK and PBDT keys and its own signer infos. It then
     * checks the .SF digests against the manifest and records which asset paths each signer
     * covers. Pass two walks every entry, recomputes its listed digests, and tracks unsigned
     * entries, coverage and signer-certificate validity. Any failure prints its message and exits
     * with status 1.
     */
    void verifyBar() throws Exception
    {
        boolean seenAtLeastOneUnsignedEntry = false;
        ZipFile bar = null;
        try
        {
            // Open the BAR file
            IManifest barManifest = BarLibrary.createBarFromArchive(new File(barPath)).getManifest();
            // The manifest comes from BarLibrary, while the raw entries are read again through
            // this ZipFile; both use the same path.
            bar = new ZipFile(new File(barPath), ZipFile.OPEN_READ);

            boolean rdkEntryFound = false;
            boolean pbdtEntryFound = false;
            boolean authorEntryFound = false;
            // The coverage flags start true and are ANDed with each non-META-INF file in pass two,
            // so an archive without such files leaves them true.
            boolean rdkCoversAllEntries = true;
            boolean pbdtCoversAllEntries = true;
            boolean authorCoversAllEntries = true;
            boolean unprocessableEntriesFound = false;
            ArrayList<String> unprocessableEntries = new ArrayList<String>();

            // Enumerate all signature entries in META-INF 
            Map blockEntries = new LinkedHashMap();
            Map sfEntries = new LinkedHashMap();
            Enumeration e = bar.entries();
            while (e.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry)e.nextElement();
                String entryPath = entry.getName().toUpperCase();
                // Signature files are keyed by the upper-cased path without its extension, so
                // META-INF/RDK.SF and META-INF/RDK.EC share the key META-INF/RDK. Two blocks with
                // the same base name, such as AUTHOR.EC and AUTHOR.RSA, get one key, and the later
                // entry replaces the earlier.
                if (!entry.isDirectory() && isSignatureFile(entryPath))
                {
                    String baseName = entryPath.substring(0, entryPath.lastIndexOf("."));
                    if (entryPath.endsWith(".SF"))
                    {
                        sfEntries.put(baseName, entry);
                    }
                    else
                    {
                        blockEntries.put(baseName, entry);
                    }
                }
            }

            // Process each signature block entry
            Hashtable manifestResults = new Hashtable();
            // Asset paths covered by each kind of signer. manifestResults maps a path to the list
            // of certificate chains whose signatures cover it.
            ArrayList rdkCoveredEntries = new ArrayList();
            ArrayList pbdtCoveredEntries = new ArrayList();
            ArrayList authorCoveredEntries = new ArrayList();
            for (Iterator x = blockEntries.entrySet().iterator(); x.hasNext();)
            {
                Map.Entry mapEntry = (Map.Entry)x.next();

                // Derive the signature file entry
                ZipEntry blockEntry = (ZipEntry)mapEntry.getValue();
                String blockPath = blockEntry.getName().toUpperCase();
                // Upper-cased like the key, so the AUTHOR test below compares against
                // META-INF/AUTHOR in capitals.
                String sigFilePath = blockPath.substring(0, blockPath.lastIndexOf("."));

                // Parse the signature block
                ContentInfo contentInfo = new ContentInfo();
                contentInfo.decode(bar.getInputStream(blockEntry), 2);
                SignedData signedData = (SignedData)contentInfo.getContent();

                // Use the signature file content embedded in the block, if any
                byte[] sigFileBytes = signedData.getData();

                // If not embedded, then read signature file content from the .SF file
                if (sigFileBytes == null)
                {
                    // A block without embedded content and without a matching .SF entry is
                    // skipped, with no error reported.
                    ZipEntry sigFileEntry = (ZipEntry)sfEntries.get(mapEntry.getKey());
                    if (sigFileEntry == null)
                    {
                        continue;
                    }

                    // Read signature file content from the .SF file
                    sigFileBytes = new byte[(int)sigFileEntry.getSize()];
                    // The buffer size is the entry's recorded size, and readFully reads exactly
                    // that many bytes.
                    DataInputStream in = new DataInputStream(bar.getInputStream(sigFileEntry));
                    in.readFully(sigFileBytes, 0, sigFileBytes.length);
                    in.close();
                }

                // Parse the signature file
                Manifest sigFile = new Manifest();
                // The .SF content is read as a java.util.jar.Manifest: its main attributes hold
                // the manifest-level digests, and its named entries the per-asset digests.
                sigFile.read(new ByteArrayInputStream(sigFileBytes));

                // Check the signature against the built-in RDK and PBDT keys
                boolean rdkSignatureVerified = verifyEcSignature(signedData, sigFileBytes, rdkKeyX, rdkKeyY);
                boolean pbdtSignatureVerified = verifyEcSignature(signedData, sigFileBytes, pbdtKeyX, pbdtKeyY);

                // Verify Signer Infos
                SignerInfos signerInfos = (SignerInfos) signedData.getValue(5);
                int size = signerInfos.size();
                SignerInfo signerInfoThatVerifies = null;
                // signerInfoThatVerifies ends as the last SignerInfo seen while verifySignatures
                // returned true; an IllegalArgumentException from verification counts as not
                // verified.
                for (int i = 0; i < size; i++) 
                {
                    SignerInfo si = (SignerInfo) signerInfos.getValue(i);
                    try 
                    {
                        if (signedData.verifySignatures(null, sigFileBytes)) 
                        {
                            signerInfoThatVerifies = si;
                        } 
                    } 
                    catch (IllegalArgumentException iae) 
                    {
                        // Treated as not verified
                    }
                }

                // A block passes when any of the three checks succeeded. Otherwise the exception
                // reaches the outer catch, and the whole verification exits with status 1.
                if ((signerInfoThatVerifies == null) 
                    && !rdkSignatureVerified && !pbdtSignatureVerified)
                {
                    throw new SecurityException("Cannot verify signature " + sigFilePath);
                }

                // Extract author cert and cert chain
                ArrayList certChain = collectCertChain(signedData, signerInfoThatVerifies);

                // Verify digests for the main attributes of the signature file
                if (!verifyDigests(sigFile.getMainAttributes(), "-DIGEST-MANIFEST", null, barManifest))
                    throw new SecurityException("Invalid signature file digest for Manifest.");
                // verifyDigests selects .SF attributes by upper-cased suffix.
                // SHA-512-Digest-Manifest matches only -DIGEST-MANIFEST, and
                // SHA-512-Digest-Manifest-Main-Attributes matches only the longer suffix, so each
                // check sees just its own attributes. A mismatch in either rejects the block.
                if (!verifyDigests(sigFile.getMainAttributes(), "-DIGEST-MANIFEST-MAIN-ATTRIBUTES", null, barManifest))
                    throw new SecurityException("Invalid signature file digest for Manifest's main attributes.");

                // Verify digests for each individual section
                Map entries = sigFile.getEntries();
                for (Iterator i = entries.entrySet().iterator(); i.hasNext();)
                {
                    Map.Entry sfEntry = (Map.Entry)i.next();
                    String entryPath = (String)sfEntry.getKey();
                    // A section digest mismatch throws inside verifyDigests, and a match records
                    // coverage. AUTHOR coverage depends only on the block's file name, not on
                    // which check verified it.
                    if (verifyDigests((Attributes)sfEntry.getValue(), "-DIGEST", entryPath, barManifest))
                    {
                        if (certChain != null)
                        {
                            ArrayList previouslyCollectedCerts = (ArrayList)manifestResults.get(entryPath);
                            if (previouslyCollectedCerts == null)
                            {
                                previouslyCollectedCerts = new ArrayList();
                                manifestResults.put(entryPath, previouslyCollectedCerts);
                            }
                            // One chain is added per covering block, so an entry signed by two
                            // blocks lists two chains.
                            previouslyCollectedCerts.add(certChain);
                        }
                        if (rdkSignatureVerified)
                        {
                            rdkCoveredEntries.add(entryPath);
                        }
                        if (pbdtSignatureVerified)
                        {
                            pbdtCoveredEntries.add(entryPath);
                        }
                        if (sigFilePath.equals("META-INF/AUTHOR"))
                        {
                            authorCoveredEntries.add(entryPath);
                        }
                    }
                }
            }

            // Print the table header
            if (barManifest!=null)
            {
                if (verbose)
                {
                    System.out.println();
                }

                // Read and process each BAR file entry
                Enumeration a = bar.entries();
                // Entry digests here are computed with the Sun provider named explicitly, not the
                // provider that main inserted first.
                Sun sunProvider = new Sun();
                // Sections are removed from this list as entries match them. Whatever remains
                // afterwards names assets that the manifest lists but the archive lacks.
                List manifestSections = barManifest.getSections("Archive-Asset");
                while (a.hasMoreElements())
                {
                    ZipEntry entry = (ZipEntry)a.nextElement();
                    String path = entry.getName();
                    ArrayList certChains = null;
                    boolean needRdk = false;
                    boolean needPbdt = false;
                    boolean needAuthor = false;
                    boolean verifiers = false;
                    ISection section = null;

                    // Find the Manifest section matching this entry
                    for (Iterator b = manifestSections.iterator(); b.hasNext();)
                    {
                        ISection s = (ISection)b.next();
                        IAttribute attribute = s.getAttribute("Archive-Asset-Name");
                        // Names are compared exactly, including case, with the archive entry name.
                        if (attribute != null && attribute.getValue().equals(path))
                        {
                            section = s;
                            break;
                        }
                    }

                    // Don't bother verifying digest of directory entries
                    if (!entry.isDirectory()
                        && (manifestResults.get(path) != null
                            || rdkCoveredEntries.contains(path)
                            || pbdtCoveredEntries.contains(path))
                        && section != null)
                    {
                        // Get the list of digests to check
                        List digests = section.getAttributes();
                        // Reached only for files that at least one signer covers and that have a
                        // manifest section; other entries skip digest recomputation but still feed
                        // the flags below.
                        byte[] buffer = new byte[8192];

                        for (Iterator i = digests.iterator(); i.hasNext();)
                        {
                            IAttribute attribute = (IAttribute)i.next();
                            String name = attribute.getName();
                            // Every Archive-Asset-<alg>-Digest attribute is checked:
                            // Archive-Asset-SHA-512-Digest gives the algorithm SHA-512. A mismatch
                            // throws SecurityException, which the catch at the end of the method
                            // handles.
                            if (name.startsWith("Archive-Asset-")
                                && name.endsWith("-Digest"))
                            {
                                String algorithm = name.substring("Archive-Asset-".length(), 
                                                                  name.lastIndexOf("-Digest"));

                                MessageDigest digester = MessageDigest.getInstance(algorithm, sunProvider);

                                // Compute the entry digest
                                digester.reset();
                                // The entry is read again from the start for each digest
                                // attribute.
                                InputStream in = bar.getInputStream(entry);
                                for (int bytesRead; (bytesRead = in.read(buffer, 0, buffer.length)) != -1; )
                                {
                                    digester.update(buffer, 0, bytesRead);
                                }
                                in.close();

                                // Stored digests are Base64url text without padding;
                                // decodeBase64Url restores the padding before decoding.
                                if (!MessageDigest.isEqual(digester.digest(), 
                                                           decodeBase64Url(attribute.getValue())))
                                {
                                    throw new SecurityException(
                                            digester.getAlgorithm() + " digest error for " + path);
                                }
                            }
                            // Set for any attribute in the section, digest or not; verbose output
                            // shows it as m in the first column, next to s for signed.
                            verifiers = true;
                        }

                        // Get the list of verifiers that touched this entry
                        certChains = (ArrayList)manifestResults.get(path);
                        needRdk = rdkCoveredEntries.contains(path);
                        needPbdt = pbdtCoveredEntries.contains(path);
                        needAuthor = authorCoveredEntries.contains(path);
                    }

                    if (section != null)
                    {
                        // Remove matched sections; whatever remains was not found in the archive
                        manifestSections.remove(section);
                    }

                    // An entry counts as signed when a verified PKCS#7 chain, the RDK key or the
                    // PBDT key covers it.
                    boolean entrySignedAtLeastOnce = (certChains != null || needRdk || needPbdt);

                    // Directories, the manifest, META-INF/ itself and top-level signature files
                    // never count as unsigned; other files under META-INF/ do.
                    seenAtLeastOneUnsignedEntry |= (!entry.isDirectory()
                            && !entrySignedAtLeastOnce
                            && !isMetaInfEntry(path));

                    // Each signature block is found by its exact upper-cased name, such as
                    // META-INF/RDK.EC; a block with another extension does not count.
                    rdkEntryFound |= isRdkEntry(path);
                    pbdtEntryFound |= isPbdtEntry(path);
                    authorEntryFound |= isAuthorEntry(path);

                    // Coverage looks only at files outside META-INF. One uncovered file makes the
                    // matching flag false for the rest of the walk.
                    if (!isMetaInfEntry(path) && !entry.isDirectory())
                    {
                        rdkCoversAllEntries &= needRdk; 
                        pbdtCoversAllEntries &= needPbdt; 
                        authorCoversAllEntries &= needAuthor; 
                    }

                    // Print the values in each column
                    if (verbose)
                    {
                        // Print the first column
                        System.out.print((entrySignedAtLeastOnce ? "s" : " ")
                                + (verifiers ? "m" : " ")
                                + "    ");

                        // Print the second column
                        String len = Long.toString(entry.getSize());
                        // Right-aligns the size in six columns: 1234 gets two leading spaces, and
                        // sizes of seven or more digits print unpadded.
                        for (int x = 0; x < 6 - len.length(); x++)
                        {
                            System.out.print(" ");
                        }
                        System.out.println(len + " "
                                         + new Date(entry.getTime()).toString()
                                         + " " + entry.getName());

                        if (printCerts)
                        {
                            String indent = "      ";
                            if (needRdk)
                            {
                                System.out.println();
                                System.out.println(indent + Messages.getString("BarSigner.227"));
                            }
                            if (needPbdt)
                            {
                                System.out.println();
                                System.out.println(indent + Messages.getString("BarSigner.228"));
                            }
                            if (certChains != null)
                            {
                                for (Iterator x = certChains.iterator(); x.hasNext();)
                                {
                                    ArrayList chain = (ArrayList) x.next();

                                    System.out.println();
                                    for (Iterator y = chain.iterator(); y.hasNext();)
                                    {
                                        Certificate cert = (Certificate) y.next();
                                        String dnName = String.valueOf(cert.getSubjectName().getRDNSequence());
                                        HexDumper.printLine(indent + "X.509, " + dnName);

                                        System.out.print(indent + "[");

                                        // Every certificate in each chain is checked here, not
                                        // only the signer, and each result sets the matching
                                        // sticky flag used in the warnings at the end.
                                        Validity validity = cert.getValidity();
                                        Calendar start = (Calendar)validity.getStart();
                                        Calendar end = (Calendar)validity.getExpiration();
                                        Calendar now = Calendar.getInstance();

                                        // Check validity period
                                        if (now.before(start))
                                        {
                                            certNotYetValid = true;
                                            Object[] args = { start.getTime() };

                                            MessageFormat validityMsg = new MessageFormat(Messages.getString("BarSigner.254"));
                                            System.out.print(validityMsg.format(args));
                                        }
                                        else if (now.after(end))
                                        {
                                            expired = true;
                                            Object[] args = { end.getTime() };

                                            MessageFormat validityMsg = new MessageFormat(Messages.getString("BarSigner.253"));
                                            System.out.print(validityMsg.format(args));
                                        }
                                        else
                                        {
                                            // Six-month look-ahead: with today 1 March and expiry
                                            // 1 July, today plus six months is 1 September, after
                                            // the expiry, so the soon-to-expire flag is set.
                                            now.add(Calendar.MONTH, 6);
                                            if (now.after(end))
                                            {
                                                expiresWithinSixMonths = true;
                                                Object[] args = { end.getTime() };

                                                MessageFormat validityMsg = new MessageFormat(Messages.getString("BarSigner.251"));
                                                System.out.print(validityMsg.format(args));
                                            }
                                            else
                                            {
                                                Object[] args = { start.getTime(), end.getTime() };

                                                MessageFormat validityMsg = new MessageFormat(Messages.getString("BarSigner.252"));
                                                System.out.print(validityMsg.format(args));
                                            }
                                        }
                                        System.out.println("]");
                                    }
                                }
                                System.out.println();
                            }
                        }
                    }

                    // Track certificate expiry
                    if (entrySignedAtLeastOnce)
                    {
                        if (certChains != null)
                        {
                            for (Iterator x = certChains.iterator(); x.hasNext();)
                            {
                                ArrayList chain = (ArrayList) x.next();
                                // Outside printCerts mode, only the first certificate of each
                                // chain, the signer, is checked, and only for expired or expiring
                                // within six months; not-yet-valid is not tested here.
                                Certificate cert = (Certificate) chain.get(0);

                                // Check validity period
                                if (!printCerts)
                                {
                                    Calendar end = (Calendar)cert.getValidity().getExpiration();
                                    Calendar now = Calendar.getInstance();

                                    if (now.after(end))
                                    {
                                        expired = true;
                                    }
                                    else
                                    {
                                        now.add(Calendar.MONTH, 6);
                                        if (now.after(end))
                                        {
                                            expiresWithinSixMonths = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Track manifest sections that matched no archive entry
                if (!manifestSections.isEmpty())
                {
                    // Leftover sections mean the manifest lists assets missing from the archive.
                    // Sections without a name attribute set the flag but add no name to the list.
                    unprocessableEntriesFound = true;
                    for (Iterator i = manifestSections.iterator(); i.hasNext();)
                    {
                        ISection entry = (ISection)i.next();
                        IAttribute attribute = entry.getAttribute("Archive-Asset-Name");
                        if (attribute != null)
                        {
                            unprocessableEntries.add(attribute.getValue());
                        }
                    }
                }
            }

            // Print the table footer
            if (verbose)
            {
                System.out.println();
                System.out.println(Messages.getString("BarSigner.229"));
                System.out.println(Messages.getString("BarSigner.230"));
                System.out.println(Messages.getString("BarSigner.231"));
                System.out.println(Messages.getString("BarSigner.232"));
                System.out.println();
                if (unprocessableEntriesFound)
                {
                    System.out.println(Messages.getString("BarSigner.461"));
                    for (String entry : unprocessableEntries)
                    {
                        System.out.println("  " + entry);
                    }
                    System.out.println();
                }
            }

            // With no manifest the table is skipped and this notice printed; the summary then
            // treats the package as not a debug token.
            if ( null == barManifest ) 
            {
                System.out.println(Messages.getString("BarSigner.233"));
            }

            // Debug token packages must carry PBDT and AUTHOR blocks covering every file; every
            // other package type needs RDK and AUTHOR.
            boolean isDebugToken = barManifest != null && barManifest.getPackageType() != null 
                    && barManifest.getPackageType().equals(PackageType.DEBUG_TOKEN);

            // Print the summary
            if (suppressLevel < 1)
            {
                // Only reached below suppress level 1; the unsigned-entry and validity warnings
                // after this block print at any level.
                if (isDebugToken)
                {
                    // Success needs no unmatched manifest assets, both blocks present, and both
                    // covering every non-META-INF file. Otherwise each missing part is reported on
                    // its own.
                    if (!unprocessableEntriesFound && pbdtEntryFound && authorEntryFound)
                    {
                        if (pbdtCoversAllEntries && authorCoversAllEntries)
                        {
                            System.out.println(Messages.getString("BarSigner.1")
                                                + Messages.getString("BarSigner.235")); 
                        }
                        else
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.460"));
                        }
                    }
                    else
                    {
                        if (!pbdtEntryFound)
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.455"));
                        }
                        if (!authorEntryFound)
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.456"));
                        }
                        if (unprocessableEntriesFound)
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.462"));
                        }
                    }
                }
                else
                {
                    if (!unprocessableEntriesFound && rdkEntryFound && authorEntryFound)
                    {
                        if (rdkCoversAllEntries && authorCoversAllEntries)
                        {
                            System.out.println(Messages.getString("BarSigner.1")
                                                + Messages.getString("BarSigner.235")); 
                        }
                        else
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.460")); 
                        }
                    }
                    else
                    {
                        if (!rdkEntryFound)
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.454"));
                        }
                        if (!authorEntryFound)
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.456"));
                        }
                        if (unprocessableEntriesFound)
                        {
                            System.out.println(Messages.getString("CsjFile.62") 
                                                + Messages.getString("BarSigner.462"));
                        }
                    }
                }
            }

            if (seenAtLeastOneUnsignedEntry)
            {
                System.out.println(Messages.getString("CsjFile.62")
                                                + Messages.getString("BarSigner.240"));
            }

            // Check validity period
            if (expired)
            {
                System.out.println(Messages.getString("BarSigner.236")
                                        + Messages.getString("BarSigner.241"));
            }
            if (expiresWithinSixMonths)
            {
                System.out.println(Messages.getString("BarSigner.236")
                                        + Messages.getString("BarSigner.242"));
            }
            if (certNotYetValid)
            {
                System.out.println(Messages.getString("BarSigner.236")
                                        + Messages.getString("BarSigner.243"));
            }
        }
        catch (Exception e)
        {
            // Every failure during verification ends here, with status 1.
            System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
            System.exit(1);
        }
        finally
        {
            if (bar != null) bar.close();
        }
    }

    /**
     * Walks the subject RDNs in order and returns the first common-name value found, or null when
     * there is none. buildSignedEntry uses it as Package-Author.
     */
    static String getCommonName(Certificate cert)
    {
        RDNSequence rdnSeq = cert.getSubjectName().getRDNSequence();
        for (int i = 0; i < rdnSeq.size(); i++) 
        {
            RelativeDistinguishedName relDN = (RelativeDistinguishedName)rdnSeq.getValue(i);
            for (int j = 0; j < relDN.size(); j++) 
            {
                AttributeTypeAndValue attTV = (AttributeTypeAndValue)relDN.getValue(j);
                for (int k = 0; k < attTV.size(); k++) 
                {
                    AsnObject attValue = attTV.getValue(k);

                    // PKIX Common name
                    if (attValue instanceof X520CommonName) 
                    {
                        return ((X520CommonName)attValue).getValue();
                    }
                }
            }
        }

        return null; // not found
    }

    /**
     * Opens the archive, parses its manifest and validates it against the unsigned rule set, then
     * drops asset sections that point at nothing. It recomputes the digest of every entry into the
     * manifest held in the returned context, adding sections for new files, and applies any
     * requested version increments. The returned context keeps the ZipFile open for
     * writeSignedBar.
     */
    ArchiveContext loadArchive() throws Exception
    {
        ArchiveContext ctx = new ArchiveContext();
        ctx.manifest = null;

        ctx.file = new File(barPath);
        // A missing BAR exits with status 1 before anything is opened.
        if (!ctx.file.exists())
        {
            System.err.println(Messages.getString("CsjFile.62") + 
                                    MessageFormat.format(Messages.getString("BarSigner.106"), barPath));
            System.exit(1);
        }

        ctx.zipFile = new ZipFile(this.barPath);
        ctx.zipEntries = new ArrayList();
		try 
        {
			// MessageDigest.getInstance without a provider name takes the first installed provider
			// that supports the name.
			ctx.digests = new MessageDigest[this.digestAlgorithms.size()];
			ListIterator it = this.digestAlgorithms.listIterator();
			int idx = 0;
			while (it.hasNext()) 
            {
				ctx.digests[idx++] = MessageDigest.getInstance( (String) it.next());
			}

			// Read existing manifest
			ZipEntry manifestEntry = ctx.zipFile.getEntry (manifestFilePath );
			if (manifestEntry==null)
			{
                // A RuntimeException is not caught by the IOException handler at the end. It
                // leaves loadArchive and reaches run's outer catch, which prints it and rethrows.
                throw new RuntimeException(Messages.getString("BarSigner.233"));
			}

            // Create manifest
            SecurityManager oldManager = installExitGuard();
            // The BarLibrary calls run under the exit guard. Every path that exits restores the
            // old manager first, so that System.exit ends the process; an ExitException with
            // status 0 counts as a normal return.
            try
            {
                ctx.manifest = BarLibrary.createManifest(ctx.zipFile.getInputStream(manifestEntry));

                IVersion version = ctx.manifest.getVersion();
                if (version == null)
                {
                    System.out.print(Messages.getString("BarSigner.281"));
                    System.out.println(Messages.getString("BarSigner.100"));
                    restoreSecurityManager(oldManager);
                    System.exit(1);
                }
    
                PackageType packageType = ctx.manifest.getPackageType();
                if (packageType == null)
                {
                    System.out.print(Messages.getString("BarSigner.281"));
                    System.out.println(Messages.getString("BarSigner.101"));
                    restoreSecurityManager(oldManager);
                    System.exit(1);
                }
    
                // Validation here uses the rules for an unsigned package, since no signature
                // exists yet. Each failure message is printed, then the process exits with status
                // 1.
                IRuleSet ruleSet = BarLibrary.getRuleSet(version, packageType, SigningType.UNSIGNED);
                IResultSet resultSet = ctx.manifest.validate(ruleSet);
                if (!resultSet.isValid())
                {
                    List messages = resultSet.getMessages();
                    for (Iterator iterator = messages.iterator(); iterator.hasNext(); )
                    {
                        System.out.print(Messages.getString("BarSigner.281"));
                        System.err.println((IResultMessage) iterator.next());
                    }
                    restoreSecurityManager(oldManager);
                    System.exit(1);
                }
            }
            catch(ExitException ee)
            {
                int exitCode = ee.exitCode;

                if (exitCode != 0)
                {
                    restoreSecurityManager(oldManager);
                    System.exit(exitCode);
                }
            }
            catch(Exception e)
            {
                System.out.print(Messages.getString("BarSigner.281"));
                System.err.println(e.getMessage());
                restoreSecurityManager(oldManager);
                System.exit(1);
            }
            finally
            {
                restoreSecurityManager(oldManager);
            }

            // System packages get an empty section just before the first Archive-Asset section
            // when the section before it is named Package. With sections [main, Package,
            // Archive-Asset a, ...], index ends at 2 and the empty section goes at position 2.
            if (ctx.manifest.getPackageType() != null 
                && ctx.manifest.getPackageType().equals(PackageType.SYSTEM) )
            {
                int index = 0;
                ISection lastPackageSection = null;
                List manifestSections = ctx.manifest.getSections();
                Iterator b = manifestSections.iterator();
                // Runs once in effect: continue steps over non-asset sections, and the first asset
                // section, or the end of the list, falls through to the check and the break.
                while (true) 
                {
                    // find index of first asset
                    if (b.hasNext())
                    {
                        ISection s = (ISection) b.next();
                        if (s.getName() == null || !s.getName().equals("Archive-Asset")) 
                        {
                            lastPackageSection = s;
                            index++;
                            continue;
                        }
                    }
                    if (lastPackageSection.getName() != null 
                        && lastPackageSection.getName().equals("Package")) 
                    {
                        // Insert empty section before 1st asset for all system packages
                        ISection newSection = new Section();
                        manifestSections.add(index, newSection);                        
                    }
                    break;
                }
            }

            // Enumerate over archive assets
            List manifestSections = ctx.manifest.getSections("Archive-Asset");

            // Only concerned with valid asset sections, see which ones are invalid
            List deadSections = new LinkedList(); 

            // Iterate over the sections
            for (Iterator b = manifestSections.iterator(); b.hasNext();) 
            {
                // Get asset name.
                ISection assetSection = (ISection) b.next();
                IAttribute nameAttribute = assetSection.getAttribute("Archive-Asset-Name");

                boolean knownEntry = false;
                if (nameAttribute != null) 
                {
                    String assetName = nameAttribute.getValue();
                    ZipEntry entry = ctx.zipFile.getEntry(assetName);
                    // A section stays only when its name is a file in the archive and not one of
                    // the signature-related META-INF names. A section with no name attribute is
                    // left untouched.
                    knownEntry = entry != null && !entry.isDirectory() 
                                                    && !isMetaInfEntry(assetName);

                    if (!knownEntry) 
                    {
                        deadSections.add(assetSection);
                    }
                }
            }

            // Remove all invalid asset sections
            for (Iterator os = deadSections.iterator(); os.hasNext();) 
            {
                ISection deadSection = (ISection) os.next();
                // Removal happens after the scan, so the list being iterated is not changed during
                // the iteration.
                ctx.manifest.removeSection(deadSection);
            }

            Enumeration ee = ctx.zipFile.entries();
            while (ee.hasMoreElements()) 
            {
                // Read every entry in the archive
                ZipEntry entry = (ZipEntry)ee.nextElement();

                // Every META-INF/ entry is remembered for writeSignedBar. The manifest and
                // signature files are then skipped, but other META-INF files are digested and get
                // sections like ordinary assets.
                if (entry.getName().startsWith(metaInfPrefix)) 
                {
                    ctx.zipEntries.add(entry);
                    if (isMetaInfEntry(entry.getName())) 
                    {
                        // Ignore META-INF
                        continue;
                    }
                }

                // Find the Manifest section matching this entry 
                ISection matchingSection = null;
                // Each entry's section is found by a linear scan by exact name.
                for (Iterator b = ctx.manifest.getSections("Archive-Asset").iterator(); b.hasNext();) 
                {
                    ISection s = (ISection) b.next();
                    IAttribute nameAttribute = s.getAttribute("Archive-Asset-Name");
                    if (nameAttribute != null && nameAttribute.getValue().equals(entry.getName())) 
                    {
                        matchingSection = s;
                        break;
                    }
                }

                // Feed the entry content into the digests
                if (matchingSection != null || !entry.isDirectory())
                {
                    // Content is read whenever the entry has a section or is a file, and each read
                    // is followed below by a digest() call that resets the digests; that pairing
                    // keeps one entry's bytes out of the next entry's digest.
                    InputStream in = null;
                    try 
                    {
                        in = ctx.zipFile.getInputStream(entry);
                        long remainingLen = entry.getSize();
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // Reading stops after the size recorded for the entry or at end of stream,
                        // whichever comes first.
                        while (remainingLen > 0 
                            && (bytesRead = in.read(buffer)) != -1) 
                        {
                            remainingLen -= bytesRead;
                            for (int i = 0; i < ctx.digests.length; i++) 
                            {
                                ctx.digests[i].update(buffer, 0, bytesRead);
                            }
                        }
                    } 
                    finally 
                    {
                        if (in != null) in.close();
                    }
                }

                // Update the digests for this entry
                if (matchingSection != null) 
                {
                    // Digest attributes for algorithms not requested in this run are removed, then
                    // one attribute per requested algorithm is set or added. With only SHA-512
                    // requested, an existing Archive-Asset-SHA-1-Digest is dropped.
                    List attributes = matchingSection.getAttributes();

                    // Only want to process valid entries. 
                    // To prevent concurrent modification exceptions the attributes are processed
                    // separately and then removed
                    List markForDeletion = new LinkedList(); 

                    // Iterate over the section attributes
                    for (Iterator ai = attributes.iterator(); ai.hasNext();) 
                    {
                        IAttribute att = (IAttribute) ai.next();
                        String name = att.getName();
                        if (name.startsWith("Archive-Asset-") && name.endsWith("-Digest")) 
                        {
                            // Extract digest
                            int length = "Archive-Asset-".length();
                            String digestAlgName = name.substring(length,name.lastIndexOf("-Digest"));

                            // Keep only digests computed with one of the requested algorithms
                            boolean knownAlgorithm = false;
                            for (int i = 0; i < ctx.digests.length; i++) 
                            {
                                // Matching ignores case, so sha-512 in the manifest is kept when
                                // SHA-512 is requested.
                                if (ctx.digests[i].getAlgorithm().equalsIgnoreCase(digestAlgName)) 
                                {
                                    knownAlgorithm = true;
                                    break;
                                }
                            }

                            if (!knownAlgorithm) 
                            {
                                markForDeletion.add(att);
                            }
                        }
                    }

                    // Now remove everything
                    for (Iterator dels = markForDeletion.iterator(); dels.hasNext();) 
                    {
                        IAttribute att = (IAttribute) dels.next();
                        matchingSection.removeAttribute(att.getName());
                    }

                    // Update all digest values for this.
                    for (int i = 0; i < ctx.digests.length; i++) 
                    {
                        // digest() finishes and resets the digest. The value is stored as
                        // Base64url without padding, 86 characters for a 64-byte SHA-512 value.
                        String digestValue = encodeBase64Url(ctx.digests[i].digest());
                        String digestName = "Archive-Asset-" + ctx.digests[i].getAlgorithm() 
                                                                            + "-Digest";
                        IAttribute digestAttribute = matchingSection.getAttribute(digestName);
                        if (digestAttribute == null) 
                        {
                            // Add new digest if missing
                            matchingSection.addAttribute(new Attribute(digestName, digestValue));
                        } 
                        else if (!digestValue.equalsIgnoreCase(digestAttribute.getValue())) 
                        {
                            // Update existing value correctly.
                            digestAttribute.setValue(digestValue);
                        }
                    }
                } 
                else 
                {
                    // A file with no section gets a new one at the end of the manifest, with its
                    // name and one digest per algorithm; a directory without a section is left
                    // out.
                    if (!entry.isDirectory()) 
                    {
                        // New file entry, add entries to manifest
                        ISection newSection = new Section();
                        Attribute nameAttribute = new Attribute("Archive-Asset-Name", 
                                                                        entry.getName());
                        newSection.addAttribute(nameAttribute);

                        // Put the digest values in section
                        for (int i = 0; i < ctx.digests.length; i++) 
                        {
                            Attribute digestAttribute = new Attribute("Archive-Asset-" 
                                                            + ctx.digests[i].getAlgorithm()
                                                            + "-Digest", encodeBase64Url(ctx.digests[i]
                                                                          .digest()));
                            newSection.addAttribute(digestAttribute);
                        }

                        ctx.manifest.addSection(newSection);
                    }
                }
            }

            // Increment package version if requested
            if (this.incrementPackageVersion) 
            {
                // Package-Version needs four dot-separated numbers. Fewer parts throw
                // ArrayIndexOutOfBoundsException, non-numeric parts NumberFormatException, and the
                // IOException handler catches neither.
                String packageVersion = ctx.manifest.getAttributeValue("Package-Version");
                String[] versionParts = packageVersion.split("\\.");

                // Start from the last element and work your way backwards till you reach a 
                // number below 65535
                check: 
                for (int i = 3; i >= 0; i--) 
                {
                    int f = Integer.parseInt(versionParts[i]);
                    if (f >= 65535) 
                    {
                        // reset to 0 and keep moving backwards
                        versionParts[i] = "0";

                        if (i == 0) 
                        {
                            throw new RuntimeException(Messages.getString("BarSigner.450"));
                        }
                    } 
                    else 
                    {
                        // Increment and exit
                        versionParts[i] = (f + 1) + "";
                        break check;
                    }
                }

                // Reconstruct the package version and put back in manifest
                String newPackageVersion = versionParts[0] + "." + versionParts[1] + "."
                                           + versionParts[2] + "." + versionParts[3];
                ctx.manifest.setAttributeValue("Package-Version", newPackageVersion);
            }

            // Application-Version is raised only for application packages, with the same four-part
            // carry rule as Package-Version.
            boolean isApplicationPackage = (ctx.manifest.getPackageType() != null
                    && ctx.manifest.getPackageType().equals(PackageType.APPLICATION));

            // Now increment application versions
            if (isApplicationPackage) 
            {
                if (this.incrementAppVersion) 
                {
                    String applicationVersion = ctx.manifest.getAttributeValue("Application-Version");
                    String[] versionParts = applicationVersion.split("\\.");

                    // Start from the last element and work your way backwards till you reach a 
                    // number below 65535
                    check: 
                    for (int i = 3; i >= 0; i--) 
                    {
                        int f = Integer.parseInt(versionParts[i]);
                        if (f >= 65535) 
                        {
                            // reset to 0 and keep moving backwards
                            versionParts[i] = "0";

                            if (i == 0) 
                            {
                                throw new RuntimeException(Messages.getString("BarSigner.451"));
                            }
                        } 
                        else 
                        {
                            // Increment and exit
                            versionParts[i] = (f + 1) + "";
                            break check;
                        }
                    }

                    // Reconstruct the application version and put back in manifest
                    String newApplicationVersion = versionParts[0] + "." + versionParts[1] + "."
                                                   + versionParts[2] + "." + versionParts[3];
                    ctx.manifest.setAttributeValue("Application-Version", newApplicationVersion);
                }
            }
        } 
        catch (IOException e) 
        {
            // Read failures end the process through fail, with status 1.
            fail(Messages.getString("BarSigner.303") + e);
        } 

        return ctx;
    }

    /**
     * Produces the SignedEntry for one target. It derives the alias and, for server-side signing,
     * edits and revalidates the Package and Application sections. It then builds the .SF from the
     * current manifest and signs it. Every error exits the process, so a returned entry always has
     * its signature bytes.
     */
    SignedEntry buildSignedEntry(ArchiveContext ctx, String signatureTarget, boolean serverSideSigning) throws Exception
    {
        // Derive the alias from the signature target
        char[] aliasChars = null;
        // The alias is at most eight characters, upper-cased, with anything outside 0-9, A-Z, -
        // and _ replaced by _: author gives AUTHOR, and my.key.store gives MY.KEY.S and then
        // MY_KEY_S.
        if (signatureTarget.length() > 8)
        {
            aliasChars = signatureTarget.substring(0, 8).toUpperCase().toCharArray();
        }
        else
        {
            aliasChars = signatureTarget.toUpperCase().toCharArray();
        }
        for (int i = 0; i < aliasChars.length; i++)
        {
            // Allowed ranges are 0 to 9, A to Z, "-" and "_"
            if ((aliasChars[i] != '_')
                    && (aliasChars[i] != '-')
                    && ((aliasChars[i] < '0') || (aliasChars[i] > '9'))
                    && ((aliasChars[i] < 'A') || (aliasChars[i] > 'Z')))
            {
                aliasChars[i] = '_';
            }
        }

        SignedEntry s = new SignedEntry();
        s.alias = new String(aliasChars);
        // Key algorithm of the keystore loaded just before this call; writeSignedBar uses it as
        // the block extension for local signing.
        s.algorithm = privateKey.getAlgorithm();
        // This flag decides the .EC block name in writeSignedBar and the EC treatment in
        // buildPkcs7.
        s.isAuthor = serverSideSigning;

        try {
            // Server-side signing rewrites author and identity fields in the manifest before the
            // .SF is built, so the signature covers the edited values.
            if (serverSideSigning)
            {
                // Get common name from keystore for package author
                String commonName = getCommonName(certChain[0]);
                // A certificate without a common name ends the process, since Package-Author
                // cannot be empty.
                if ((commonName == null) || (commonName.length()<=0))
                {
                    fail(Messages.getString("BarSigner.284"));
                }
                ctx.manifest.setAttributeValue("Package-Author", 
                                                        commonName);

                // Create/Update section
                ISection section = ctx.manifest.getSection("Package");

                // Update the Package-Author-Certificate-Hash field
                byte[] encodedBytes = certChain[0].getTBSCertificate().encode(2);
                if (this.verbose)
                {
                    System.out.println( Messages.getString("BarSigner.286"));
                    HexDumper.dump(encodedBytes);
                }
                // The certificate hash is SHA-512 over the encoded to-be-signed part of the first
                // certificate, stored as Base64url without padding in
                // Package-Author-Certificate-Hash.
                MessageDigest digester = MessageDigest.getInstance("SHA-512");

                // Compute the certificate digest
                digester.update(encodedBytes);
                byte[] digestBytes = digester.digest();
                if (this.verbose)
                {
                    System.out.println(Messages.getString("BarSigner.288"));
                    HexDumper.dump(digestBytes);
                }
                String encodedCertHash = encodeBase64Url(digestBytes);
                if (this.verbose)
                {
                    System.out.println(Messages.getString("BarSigner.289"));
                    HexDumper.dump(encodedCertHash.getBytes());
                }
                // Each field below is updated in place when present and appended otherwise, so
                // signing again does not duplicate attributes.
                if (section.containsAttribute("Package-Author-Certificate-Hash"))
                {
                    section.setAttributeValue("Package-Author-Certificate-Hash", 
                                                        encodedCertHash);
                }
                else
                {
                    section.addAttribute(new Attribute("Package-Author-Certificate-Hash", 
                                                        encodedCertHash));
                }

                // Set the Package-Author-Id field
                String packageAuthorId = "bbbbbbbbbbbbbbbbbbbbbbbbbbb";
                // The id fields receive fixed strings of repeated letters written here, not values
                // taken from the certificate or the server.
                if (section.containsAttribute("Package-Author-Id"))
                {
                    section.setAttributeValue("Package-Author-Id", 
                                                        packageAuthorId);
                }
                else
                {
                    section.addAttribute(new Attribute("Package-Author-Id", 
                                                        packageAuthorId));
                }

                // Set the Package-Id field
                String packageId = "ccccccccccccccccccccccccccc";
                if (section.containsAttribute("Package-Id"))
                {
                    section.setAttributeValue("Package-Id", packageId);
                }
                else
                {
                    section.addAttribute(new Attribute("Package-Id", packageId));
                }

                // Set the Package-Version-Id field
                String packageVersionId = "ddddddddddddddddddddddddddd";
                if (section.containsAttribute("Package-Version-Id"))
                {
                    section.setAttributeValue("Package-Version-Id", 
                                                        packageVersionId);
                }
                else
                {
                    section.addAttribute(new Attribute("Package-Version-Id", 
                                                        packageVersionId));
                }

                // Set the Package-Issue-Date field
                if (ctx.manifest.getVersion()
                        .isGreaterThanOrEqualTo(new Version(1, 2)))
                {
                    // Package-Issue-Date is written only when the manifest version is 1.2 or
                    // higher, using a fixed timestamp.
                    String issuedDate = "2011-01-01T00:00:00Z";
                    if (section.containsAttribute("Package-Issue-Date"))
                    {
                        section.setAttributeValue("Package-Issue-Date", 
                                                            issuedDate);
                    }
                    else
                    {
                        section.addAttribute(new Attribute("Package-Issue-Date", 
                                                            issuedDate));
                    }
                }

                // The Application section is only touched for application packages.
                boolean isApplicationPackage = (ctx.manifest.getPackageType() != null 
                        && ctx.manifest.getPackageType().equals(PackageType.APPLICATION));

                if (isApplicationPackage)
                {
                    // Update the Application section
                    ISection applicationSection = ctx.manifest.getSection("Application");

                    // Set the Application-Id field
                    String applicationId = "eeeeeeeeeeeeeeeeeeeeeeeeeee";
                    if (applicationSection.containsAttribute("Application-Id"))
                    {
                        applicationSection.setAttributeValue("Application-Id", 
                                                                applicationId);
                    }
                    else
                    {
                        applicationSection.addAttribute(new Attribute("Application-Id", 
                                                                 applicationId));
                    }

                    // Set the Application-Version-Id field
                    String applicationVersionId = "fffffffffffffffffffffffffff";
                    if (applicationSection.containsAttribute("Application-Version-Id"))
                    {
                        applicationSection.setAttributeValue("Application-Version-Id", 
                                                                applicationVersionId);
                    }
                    else
                    {
                        applicationSection.addAttribute(new Attribute("Application-Version-Id", 
                                                             applicationVersionId));
                    }
                }

                // Validate the manifest
                SecurityManager oldManager = installExitGuard();
                // Revalidates the edited manifest against the signed-package rules, under the same
                // exit-guard pattern as loadArchive.
                try
                {
                    IRuleSet ruleSet = BarLibrary.getRuleSet(ctx.manifest.getVersion(), 
                                                                 ctx.manifest.getPackageType(), 
                                                                 SigningType.SIGNED);
                    IResultSet resultSet = ctx.manifest.validate(ruleSet);
                    if (!resultSet.isValid())
                    {
                        @SuppressWarnings("unchecked")
                        List<IResultMessage> msgs = resultSet.getMessages();
                        for (IResultMessage msg : msgs)
                        {
                            System.out.print(Messages.getString("BarSigner.281"));
                            System.err.println(msg);
                        }
                        restoreSecurityManager(oldManager);
                        System.exit(1);
                    }
                }
                catch(ExitException ee)
                {
                    int exitCode = ee.exitCode;

                    if (exitCode != 0)
                    {
                        restoreSecurityManager(oldManager);
                        System.exit(exitCode);
                    }
                }
                catch(Exception e)
                {
                    System.out.print(Messages.getString("BarSigner.281"));
                    System.err.println(e.getMessage());
                    restoreSecurityManager(oldManager);
                    System.exit(1);
                }
                finally
                {
                    restoreSecurityManager(oldManager);
                }
            }

            // Generate the .sf file content
            Manifest sigFile = buildManifest(ctx.digests, ctx.manifest);

            // The .SF comes from ctx.manifest after the edits above; computeSignature signs its
            // serialized bytes.
            try
            {
                // Compute signature over the .sf file
                s.signatureBytes = computeSignature(ctx.manifest, s.alias, sigFile, serverSideSigning);
            }
            catch (java.net.SocketTimeoutException ste)
            {
                // A timeout ends the process with status 1 and prints the proxy and connection
                // hints.
                fail(Messages.getString("BarSigner.303") 
                                    + Messages.getString("BarSigner.304") 
                                    + Messages.getString("BarSigner.305") 
                                    + Messages.getString("BarSigner.306") + "\n" 
                                    + Messages.getString("BarSigner.202") + "\n"
                                    + Messages.getString("BarSigner.203") + "\n" 
                                    + Messages.getString("BarSigner.204") + "\n"
                                    + Messages.getString("BarSigner.205"));
                System.exit(1);
            }
            catch (IllegalStateException e)
            {
                // Server-state failures get the long report. A message equal to the Websigner.49
                // text exits with status 2, apart from the status 1 used for every other failure
                // here.
                if (Messages.getString("ServerInteraction.4").equals(e.getMessage()))
                {
                    reportStateFailure(e, Messages.getString("BarSigner.303"));
                    System.exit(1);
                } 
                else if (Messages.getString("Websigner.49").equals(e.getMessage()))
                {
                    if (e.getMessage() != null) 
                    {
                        System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                    }
                    System.exit(2);
                }
                else
                {
                    if (e.getMessage() != null)
                    {
                        System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                    }
                    System.exit(1);
                }
            }
            catch (MalformedURLException mue)
            {
                System.out.println(Messages.getString("CsjFile.62")
                                        + Messages.getString("ServerInteraction.6"));
                System.exit(1);
            }
            catch (Exception e)
            {
                if (e.getMessage() != null)
                {
                    System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                }
                System.exit(1);
            }
        } 
        catch (IOException e) 
        {
            fail(Messages.getString("BarSigner.303") + e);
        } 
        return s;
    }

    /**
     * Writes the signed archive: the updated manifest first, then a .SF and signature block for
     * each SignedEntry, then the old META-INF entries not replaced, then every other entry copied
     * unchanged. Without -signedbar the output goes to a .sig file that then replaces the input.
     * Certificate-validity warnings and the success line follow, filtered by suppressLevel.
     */
    void writeSignedBar(ArchiveContext ctx, SignedEntry[] entries) throws Exception 
    {
        // Now output the signed BAR
        File outputFile = null;
        FileOutputStream archiveOut = null;
        ZipOutputStream signedBAROutputStream = null;
        try
        {
            // Serialize the updated manifest
            ByteArrayOutputStream manifestContent = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(manifestContent,"UTF-8");
            ctx.manifest.write(writer);
            writer.flush();

            // The manifest is serialized the way digestManifest does it, UTF-8 then toCrlf, so the
            // bytes written match the Digest-Manifest value in the .SF; changing one serialization
            // without the other breaks verification.
            byte[] manifestBytes = toCrlf(manifestContent.toByteArray());

            // Generate the .sf file content
            Manifest sigFile = buildManifest(ctx.digests, ctx.manifest);

            // Add ZIP entry to output stream.
            ZipEntry manifestEntry = new ZipEntry(manifestFilePath);
            if (verbose) 
            {
                System.out.println(Messages.getString("BarSigner.319") + manifestEntry.getName());
            }

            // Open the output archive BAR
            String outputPath = signedBarPath;
            // Without -signedbar the output is written next to the input as <bar>.sig and moved
            // into place after the archive is closed.
            if (outputPath == null) 
            {
                outputPath = barPath + ".sig";
            }
            try
            {
                outputFile = new File(outputPath);
                archiveOut = new FileOutputStream(outputFile);
            } 
            catch (IOException e) 
            {
                fail(Messages.getString("BarSigner.320") + outputPath);
            }
            signedBAROutputStream = new ZipOutputStream(archiveOut);

            // The manifest is the first entry of the output archive.
            signedBAROutputStream.putNextEntry(manifestEntry);
            signedBAROutputStream.write(manifestBytes);
            // One .SF content, rebuilt from the final manifest, is written under every alias; each
            // signature block was computed earlier in buildSignedEntry over the .SF built at that
            // time.
            for (int i = 0; i < entries.length; i++) 
            {
                String sigFileName = metaInfPrefix + entries[i].alias + ".SF";
                String sigFileAlgExt = metaInfPrefix + entries[i].alias + ".EC";
                // Server-signed blocks are always named .EC; local ones use the key algorithm, so
                // an RSA key for alias RDK gives META-INF/RDK.RSA and an EC key gives
                // META-INF/RDK.EC.
                if (!entries[i].isAuthor) 
                {
                    //use the key algorithm for local signing
                    sigFileAlgExt = metaInfPrefix + entries[i].alias + "." 
                                                            + entries[i].algorithm;
                }
                // Add the .SF file entry
                long modificationTime = System.currentTimeMillis();
                // The .SF and its block share one timestamp, taken when they are written.
                ZipEntry sigFileEntry = new ZipEntry(sigFileName);
                sigFileEntry.setTime(modificationTime);
                signedBAROutputStream.putNextEntry(sigFileEntry);
                sigFile.write(signedBAROutputStream);

                if (verbose) 
                {
                    // Verbose output says updated or added, depending on whether the input held an
                    // entry with exactly this name.
                    if (ctx.zipFile.getEntry(sigFileName)!=null) 
                    {
                        System.out.println(Messages.getString("BarSigner.319") + sigFileName);
                    } 
                    else 
                    {
                        System.out.println(Messages.getString("BarSigner.318") + sigFileName);
                    }
                }

                // Add the signature block file entry
                ZipEntry sigFileAlgExtEntry = new ZipEntry(sigFileAlgExt);
                sigFileAlgExtEntry.setTime(modificationTime);
                signedBAROutputStream.putNextEntry(sigFileAlgExtEntry); 
                signedBAROutputStream.write(entries[i].signatureBytes);
                if (verbose) 
                {
                    if(ctx.zipFile.getEntry(sigFileAlgExt)!=null) 
                    {
                        System.out.println(Messages.getString("BarSigner.319") + sigFileAlgExt);
                    } 
                    else 
                    {
                        System.out.println(Messages.getString("BarSigner.318") + sigFileAlgExt);
                    }
                }
            }

            // Add all the other untouched META-INF entries.
            int outsize = ctx.zipEntries.size();
            // Old META-INF entries are copied unless they are the manifest or share a name,
            // ignoring case, with a .SF or block just written. Signature files of aliases not
            // signed in this run are kept.
            for (int i = 0; i < outsize; i++) 
            {
                ZipEntry oldEntry = (ZipEntry) ctx.zipEntries.get(i);
                if (oldEntry.getName().equalsIgnoreCase(manifestFilePath)) 
                {
                    continue;
                }

                boolean foundCert = false;
                for (int j = 0; j < entries.length; j++) 
                {
                    String sigFileName = metaInfPrefix + entries[j].alias + ".SF";
                    String sigFileExt = metaInfPrefix + entries[j].alias + "."
                                            + (entries[j].isAuthor ? "EC" : entries[j].algorithm);

                    // Look for the .SF and signature block files that were replaced.
                    if (oldEntry.getName().equalsIgnoreCase(sigFileName) 
                        || oldEntry.getName().equalsIgnoreCase(sigFileExt)) 
                    {
                        foundCert = true;
                        break;
                    }
                }
                if (!foundCert) 
                {
                    // Copy remaining META-INF entries
                    copyEntry(ctx.zipFile, oldEntry, signedBAROutputStream);
                }
            }

            // Non-META-INF entries are copied in their original order. The prefix test is
            // case-sensitive, as in loadArchive, so an entry under a lower-case meta-inf/ is
            // copied here rather than with the META-INF group.
            Enumeration ee = ctx.zipFile.entries();
            while (ee.hasMoreElements()) 
            {
                ZipEntry oldEntry = (ZipEntry)ee.nextElement();
                if (oldEntry.getName().startsWith(metaInfPrefix)) 
                {
                    // Skip META-INF entries since they have already been processed.
                    continue;
                }

                if (verbose) 
                {
                    boolean entryAssetKnown = false;
                    for (Iterator b = ctx.manifest.getSections("Archive-Asset").iterator();
                            b.hasNext();) 
                    {
                        ISection s = (ISection) b.next();
                        IAttribute nameAttribute = s.getAttribute("Archive-Asset-Name");
                        if (nameAttribute != null 
                            && nameAttribute.getValue().equals(oldEntry.getName())) 
                        {
                            entryAssetKnown = true;
                            break;
                        }
                    }
                    if (entryAssetKnown) 
                    {
                        System.out.println(Messages.getString("BarSigner.330") + oldEntry.getName());
                    } 
                    else 
                    {
                        System.out.println(Messages.getString("BarSigner.318") + oldEntry.getName());
                    }
                }
                // Copy all other binary entries to the output file
                copyEntry(ctx.zipFile, oldEntry, signedBAROutputStream);
            }
            // finish writes the ZIP central directory; the finally block closes the stream itself.
            signedBAROutputStream.finish();
        }
        catch( IOException e) 
        {
            // Close and remove the partially-written output file
            archiveOut.close();
            // On a write error, the partial output is closed and deleted before fail exits with
            // status 1.
            outputFile.delete();
            fail(Messages.getString("BarSigner.303") + e);
        }
        finally 
        {
            // The input archive is closed before the rename steps below, which move files onto its
            // path.
            if (ctx.zipFile != null) 
            {
                try 
                {
                    ctx.zipFile.close();
                } 
                catch (Exception e) 
                {
                    // Ignore close failures
                }
                ctx.zipFile = null;
            }
            if (signedBAROutputStream != null)
            {
                try
                {
                    signedBAROutputStream.close();
                } 
                catch (Exception e2)
                {
                     // Ignore close failures
                }
            }
        }

        // First tries a direct rename over the input. If that fails, the input is renamed to
        // <bar>.bak, the output moved into its place and the backup deleted. When either rename
        // fails the process exits with a message naming both files, and the .bak copy stays when
        // only the second rename fails.
        if (signedBarPath == null) 
        {
            // Replace the original BAR file with the signed one
            if (outputFile.renameTo(ctx.file)) 
            {
                // Signed BAR moved into place
            } 
            else 
            {
                // Rename the original BAR to make room for the signed one
                File original = new File(barPath + ".bak");
                if (ctx.file.renameTo(original)) 
                {
                    if (outputFile.renameTo(ctx.file)) 
                    {
                        // We successfully swapped the new BAR into the requested path
                        original.delete();
                    } 
                    else 
                    {
                        MessageFormat form = new MessageFormat( Messages.getString("BarSigner.334"));
                        fail(form.format(new Object[] { outputFile, ctx.file }));
                    }
                } 
                else 
                {
                    MessageFormat form = new MessageFormat(Messages.getString("BarSigner.335"));
                    fail(form.format(new Object[] { ctx.file, original }));
                }
            }
        }

        // The validity warnings come from flags set while each target's keystore was loaded and
        // are hidden from suppress level 2.
        if (suppressLevel < 2 && expired) 
        {
            // Warn the user that the certificate has expired
            System.out.print(Messages.getString("BarSigner.236"));
            System.out.println(Messages.getString("BarSigner.340"));
        }
        if (suppressLevel < 2 && expiresWithinSixMonths) 
        {
            // Warn the user that the certificate will expire in the next 6 months
            System.out.print(Messages.getString("BarSigner.236"));
            System.out.println(Messages.getString("BarSigner.341"));
        }
        if (suppressLevel < 2 && certNotYetValid) 
        {
            // Warn the user that the certificate is not valid yet
            System.out.print(Messages.getString("BarSigner.236"));
            System.out.println(Messages.getString("BarSigner.342"));
        }
        // The success line depends only on the last entry's alias; BBPASS gets its own message.
        if (suppressLevel < 1) 
        {
            if (entries[ entries.length-1].alias.equalsIgnoreCase("BBPASS")) 
            {
                System.out.println(Messages.getString("BarSigner.1")
                                        + Messages.getString("BarSigner.464"));
            } 
            else 
            {
                System.out.println(Messages.getString("BarSigner.1")
                                        + Messages.getString("BarSigner.343"));
            }
        }
    }

    /**
     * True for the manifest, the bare META-INF/ entry and top-level signature files, ignoring
     * case. Other files under META-INF/ return false and are treated as assets.
     */
    private boolean isMetaInfEntry(String entryName) 
    {
        return entryName.equalsIgnoreCase(manifestFilePath)
                || entryName.equalsIgnoreCase(metaInfPrefix) || isSignatureFile(entryName);
    }

    /**
     * Accepts only direct children of META-INF: META-INF/AUTHOR.EC and meta-inf/rdk.sf match,
     * while META-INF/sub/X.SF does not, because it has two slashes. The extensions accepted are
     * .SF, .DSA, .RSA and .EC.
     */
    private boolean isSignatureFile(String entryPath) 
    {
        String path = entryPath.toUpperCase();
        return (path.startsWith(metaInfPrefix)
                && (path.indexOf("/") == path.lastIndexOf("/")) 
                        && 
              (path.endsWith(".SF") 
                ||  //Signature file
              path.endsWith(".DSA") 
                ||  //DSA signature block
              path.endsWith(".RSA") 
                ||   //RSA signature block
              path.endsWith(".EC"))); 
        //EC signature block
    }

    /**
     * Exact name match ignoring case; a block with another extension, such as RDK.RSA, does not
     * count.
     */
    private boolean isRdkEntry(String entryPath) 
    {
        String path = entryPath.toUpperCase();
        if (path.equals("META-INF/RDK.EC") )
        {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isRdkEntry, for META-INF/PBDT.EC.
     */
    private boolean isPbdtEntry(String entryPath) 
    {
        String path = entryPath.toUpperCase();
        if (path.equals("META-INF/PBDT.EC") )
        {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isRdkEntry, for META-INF/AUTHOR.EC.
     */
    private boolean isAuthorEntry(String entryPath) 
    {
        String path = entryPath.toUpperCase();
        if (path.equals("META-INF/AUTHOR.EC") )
        {
            return true;
        }
        return false;
    }

    /**
     * Copies one entry into the output, keeping its name, comment, extra field, method and time.
     * The data is read decompressed and written again, so the output stream recompresses deflated
     * entries.
     */
    private void copyEntry(ZipFile inputFile, ZipEntry entry, ZipOutputStream outputStream)
                               throws IOException
    {
         // Copy the entry, keeping its attributes
         ZipEntry newEntry = new ZipEntry(entry.getName());
         newEntry.setComment(entry.getComment());
         newEntry.setExtra(entry.getExtra());
         newEntry.setMethod(entry.getMethod());
         newEntry.setTime(entry.getTime());
         // ZipOutputStream needs the size and CRC of a STORED entry before its data, so they are
         // copied from the original; for deflated entries they are computed while writing.
         if (entry.getMethod() == ZipEntry.STORED)
         {
             newEntry.setSize(entry.getSize());
             newEntry.setCrc(entry.getCrc());
         }

         // Write the output file
         outputStream.putNextEntry(newEntry);

         InputStream in = null;
         try 
         {
             in = inputFile.getInputStream(entry);

             long remainingLen = entry.getSize();
             byte[] buffer = new byte[8192];
             // Copies at most the recorded size, stopping early at end of stream.
             for (int bytesRead; remainingLen > 0 && ((bytesRead = in.read(buffer)) != -1); ) 
             {
                 remainingLen -= bytesRead;
                 outputStream.write(buffer, 0, bytesRead);
             }
         }
         finally
         {
             if (in != null)
             {
                 in.close();
             }
         }
    }

    /**
     * Opens the PKCS#12 keystore for a target and loads privateKey and certChain from it. A bad
     * file or password raises a RuntimeException carrying the message, which the caller turns into
     * an exit.
     */
    private void loadKeystore(String target) 
    {
        // Default to the keystore in the local storage directory
        if (keystorePath == null) 
        {
            // Without -keystore, the default is bbpass.p12 for the bbpass target and author.p12
            // otherwise, both in the local storage directory. When that file is missing but
            // .keystore exists in the user's home, that file is used instead. The choice is stored
            // in keystorePath, so later targets reuse it.
            if (target.equalsIgnoreCase("bbpass"))
            {
                keystorePath = getLocalStorageDir() + File.separator + bbPassFileName; 
            }
            else
            {
                keystorePath = getLocalStorageDir() + File.separator + "author.p12";
            }

            if (!new File(keystorePath).isFile()) 
            {
                String userKeystore = System.getProperty("user.home") + File.separator + ".keystore";
                if (new File(userKeystore).isFile())
                {
                    // The note about using the home keystore is hidden from suppress level 1,
                    // which run sets to 2 for every target but the last.
                    if (suppressLevel < 1) 
                    {
                        System.out.println(MessageFormat.format(Messages.getString("BarSigner.236") + 
                        Messages.getString("BarSigner.449"), userKeystore, keystorePath));
                    } 
                    keystorePath = userKeystore;
                }
            }
        }

        // Open the keystore
        char[] keyPassword = storePassword;
        // Without -storepass, an empty password is tried.
        if (keyPassword == null) 
        {
            keyPassword = new char[0];
        }
        try 
        {
            PFX pfx = new PFX();
            pfx.decode(keystorePath, 2);
            this.pkcs12 = new PKCS12(pfx);
            // The MAC check confirms the password before the key and certificates are decrypted
            // with it; a wrong password throws with the BarSigner.21 message.
            if (!pkcs12.verifyMac(new PKCS12PasswordKey(keyPassword))) 
            {
                throw new RuntimeException(Messages.getString("BarSigner.21"));
            }
            pkcs12.decryptKey(keyPassword);
            pkcs12.decryptCerts(keyPassword);
        } 
        catch (IOException e) 
        {
            // IO and key errors are rethrown as RuntimeException with the cause's message
            // appended; run catches them and exits.
            throw new RuntimeException(Messages.getString("BarSigner.352")+e.getMessage());
        }
        catch (InvalidKeyException e) 
        {
            throw new RuntimeException(Messages.getString("BarSigner.352")+e.getMessage());
        }

        // Replaces the chain and key loaded for any earlier target.
        this.certChain = this.pkcs12.getCertificates();
        this.privateKey = this.pkcs12.getPrivateKey();
    }

    /**
     * Checks only the first certificate of the chain and sets at most one flag: not yet valid,
     * expired, or expiring within six months, in that order of precedence.
     */
    private void checkCertValidity() 
    {
        // Check validity period
        Validity validity = certChain[0].getValidity();
        Calendar start = (Calendar) validity.getStart();
        Calendar end = (Calendar) validity.getExpiration();
        Calendar now = Calendar.getInstance();
        if (now.before(start)) 
        {
            certNotYetValid = true;
        } 
        else if (now.after(end)) 
        {
            expired = true;
        } 
        else 
        {
            // Example: with today 10 January and expiry 1 June, today plus six months is 10 July,
            // after June, so expiresWithinSixMonths is set.
            now.add(Calendar.MONTH, 6);
            if (now.after(end)) 
            {
                expiresWithinSixMonths = true;
            }
        }
    }

    /**
     * Requires the key's friendly-name attribute to equal the alias ignoring case, and the chain
     * to hold at least one certificate; otherwise fail exits with status 1. A key without that
     * attribute is compared as the string 1.
     */
    private void checkKeystoreOwner( String alias ) 
    {
        // Ensure that the key's friendly name matches the requested alias
        String keyOwner = "1";
        IgnorableAttributes keyAttributes = this.pkcs12.getKeyAttributes();
        for (int i = 0; i < keyAttributes.size(); i++ )
        {
            AsnSequence seq = (AsnSequence) keyAttributes.getValue( i );
            AsnObjectId attributeId = (AsnObjectId) seq.getValue(0);
            // Only the first value of the first matching attribute is used as keyOwner.
            if (attributeId.getValue().equals("1.2.840.113549.1.9.20"))
            {
                AsnSetOfAny friendlyNames = (AsnSetOfAny) seq.getValue(1);
                keyOwner = ((AsnString) friendlyNames.getValue(0)).getValue();
                break;
            }
        }
        if (certChain == null || certChain.length < 1 || !keyOwner.equalsIgnoreCase(alias)) 
        {
            MessageFormat form;
            // The author alias gets its own message; both patterns receive the alias twice.
            if (alias.equalsIgnoreCase("author"))
            {
                form = new MessageFormat(Messages.getString("BarSigner.362"));
            }
            else
            {
				form = new MessageFormat(Messages.getString("BarSigner.363"));
            }
            fail(form.format(new Object[] { alias, alias }));
        }
    }

    /**
     * Prints the message after the error prefix and exits with status 1; callers rely on it not
     * returning.
     */
    private void fail(String message) 
    {
        System.out.println(Messages.getString("CsjFile.62") + message);
        System.exit(1);
    }

    /**
     * Returns the per-user storage directory for keystores, creating it when needed. The base
     * depends on os.name: under Library on macOS, under Local Settings/Application Data on older
     * Windows, under AppData/Local on other Windows versions, and a hidden .rim folder in the home
     * directory elsewhere. Throws IllegalStateException when no directory results.
     */
    public static File getLocalStorageDir() 
    {
        String os = System.getProperty("os.name");
        String separator = System.getProperty("file.separator");
        String userhome = System.getProperty("user.home");

        String storagehome = "Research In Motion";
        final StringBuilder subdir = new StringBuilder("");

        if (os.startsWith("Mac OS X"))
        {
            // Use a folder under Library
            final StringBuilder storageRoot = new StringBuilder(userhome + separator + "Library");

            File file = new File(storageRoot.toString());

            // Library is created when missing; a plain file by that name makes the method throw.
            if (!file.exists()) 
            {
                file.mkdir();
            }

            if (!file.isDirectory()) 
            {
                throw new IllegalStateException(Messages.getString("CskFile.52") + storageRoot.toString());
            }
            subdir.append(storageRoot + separator + storagehome);
        } 
        else if (os.startsWith( "Windows" ))
        {
            // Names containing Windows XP, 2000 or 2003 use the older layout; os.name Windows 10,
            // for example, takes the AppData branch.
            if (os.contains("Windows XP") || os.contains(" 2000") || os.contains(" 2003"))
            {
                // Older Windows versions use Local Settings\Application Data
                subdir.append(userhome + separator + "Local Settings" + separator + "Application Data" + separator
                        + storagehome);
            } 
            else 
            {
                // Later Windows versions use AppData\Local
                subdir.append(userhome + separator + "AppData" + separator + "Local" + separator + storagehome);
            }
        } 
        else 
        {
            // Use a hidden folder in the user's home
            subdir.append(userhome + separator + ".rim");
        }
        File file = new File(subdir.toString());

        if (!file.exists()) 
        {
            // mkdir creates only the last level, so a missing parent leaves the directory absent
            // and leads to the fallback below.
            file.mkdir();
        }

        if (!file.exists()) 
        {
            // Fall back to a folder directly in the user's home
            subdir.setLength(0);//clear
            // The fallback folder sits directly in the user's home; if that also fails, the check
            // below throws.
            subdir.append(userhome + separator + storagehome);
            file = new File(subdir.toString());
            file.mkdir();
        }

        if (!file.isDirectory()) 
        {
            throw new IllegalStateException(Messages.getString("CskFile.52") + subdir.toString());
        }
        return file;
    }

      /**
       * Ends the process through fail, with the exception message followed by the proxy and
       * contact lines.
       */
      private void reportStateFailure(IllegalStateException e, String prefix)
      {
         fail(prefix + e.getMessage() + "\n" 
                        + Messages.getString("BarSigner.401") 
                        + Messages.getString("BarSigner.306") + "\n" 
                        + Messages.getString("BarSigner.202") + "\n"
                        + Messages.getString("BarSigner.203") + "\n" 
                        + Messages.getString("BarSigner.204") + "\n"
                        + Messages.getString("BarSigner.205"));
      }

      /**
       * Installs ExitBlockingManager and returns the previous manager. Every caller must pass that
       * manager back to restoreSecurityManager on all paths, including before any deliberate
       * System.exit.
       */
      public SecurityManager installExitGuard()
      {
         /*
          * Install a security manager that turns System.exit into an ExitException.
          * System.err is silenced while the manager is being installed.
          */
         SecurityManager oldSecMan = System.getSecurityManager();
         PrintStream cachedErr = System.err;SecurityManager exitBlocker = new ExitBlockingManager();
         // System.err is swapped for a buffer that is thrown away, and restored right after
         // setSecurityManager.
         System.setErr(new PrintStream(new ByteArrayOutputStream()));

         System.setSecurityManager(exitBlocker);
         System.setErr( cachedErr );

         return oldSecMan;
      }

      /**
       * Puts the given manager, possibly null, back in place.
       */
      public static void restoreSecurityManager(SecurityManager oldSecMan)
      {
         System.setSecurityManager(oldSecMan);
      }

      /**
       * Turns each LF not already preceded by CR into CRLF, leaving existing CRLF pairs and lone
       * CRs as they are. The first pass counts the insertions so the output is allocated once:
       * bytes a LF b CR LF c need one insertion and become a CR LF b CR LF c, seven bytes.
       */
      private static byte[] toCrlf(byte[] src)
      {
         // Pass 1 - precalculate number of bytes that need to be inserted
         int count = 0;
         for (int i = 0; i < src.length; i++)
         {
            // i == 0 covers a leading LF, which has no previous byte and always gets a CR.
            if ((src[i] == 0x0a) && (i == 0 || (src[i - 1] != 0x0d)))
            {
               count++;
            }
         }

         // Pass 2 - allocate output and perform conversion
         byte[] result = new byte[src.length + count];
         int j = 0;
         for (int i = 0; i < src.length; i++)
         {
            if ((src[i] == 0x0a) && (i == 0 || (src[i - 1] != 0x0d)))
            {
               result[j++] = (byte) 0x0d;
            }
            result[j++] = src[i];
         }

         return result;
      }

      /**
       * Builds the .SF content. Its main attributes are Signature-Version, Created-By, and per
       * algorithm <alg>-Digest-Manifest over the whole serialized manifest and
       * <alg>-Digest-Manifest-Main-Attributes over the sections before the first asset. One named
       * entry per asset section holds <alg>-Digest over that section. With SHA-512 the names start
       * SHA-512-Digest.
       */
      private Manifest buildManifest(MessageDigest[] digests, IManifest barManifest)
      {
        Manifest sfManifest = new Manifest();

        // Add main attributes to the signature file manifest
        Attributes mainAttributes = sfManifest.getMainAttributes();
        mainAttributes.putValue("Signature-Version", "1.0");
        mainAttributes.putValue("Created-By", "1.0 (Example Vendor BarSigner Tool)");
        for (int i = 0; i < digests.length; i++)
        {
            // digest-manifest
            String headerName = digests[i].getAlgorithm() + "-Digest-Manifest";
            byte[] digestBytes = digestManifest(barManifest, digests[i]);
            String data = encodeBase64Url(digestBytes);
            mainAttributes.putValue(headerName, data);
        }
        for (int i = 0; i < digests.length; i++)
        {
            // digest-manifest-main-attributes
            String headerName = digests[i].getAlgorithm() + "-Digest-Manifest-Main-Attributes";
            byte[] digestBytes = digestMainAttributes(barManifest, digests[i]);
            String data = encodeBase64Url(digestBytes);
            mainAttributes.putValue(headerName, data);
        }

        // Add entries to the signature file manifest
        Map sfEntries = sfManifest.getEntries();
        // Named entries are keyed by Archive-Asset-Name, so the jar Manifest writes them as Name:
        // sections; asset sections without a name are skipped.
        List archiveSections = barManifest.getSections("Archive-Asset");
        for (Iterator i = archiveSections.iterator(); i.hasNext();)
        {
            ISection entry = (ISection)i.next();
            IAttribute attribute = entry.getAttribute("Archive-Asset-Name");
            if (attribute != null)
            {
                String path = attribute.getValue();

                Attributes attrs = new Attributes();
                for (int j = 0; j < digests.length; j++)
                {
                    // digest
                    String headerName = digests[j].getAlgorithm() + "-Digest";
                    byte[] digestBytes = digestSection(barManifest, digests[j], path);

                    String data = encodeBase64Url(digestBytes);
                    attrs.putValue(headerName, data);
                }
                sfEntries.put(path, attrs);
            }
        }

        return sfManifest;
    }

    /**
     * Serializes the .SF and returns an encoded PKCS#7 block for it. On the server side, the bytes
     * go to the signing server and the returned signature is wrapped as SHA512withECDSA. Locally,
     * the keystore key signs them with the chosen or derived algorithm.
     */
    private byte[] computeSignature(IManifest manifest, String alias, Manifest sigFile, 
                                        boolean serverSideSigning) 
        throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException
    {
        // Write signature file into a byte array
        ByteArrayOutputStream sigFileBytes = new ByteArrayOutputStream();
        // These bytes are signed, and writeSignedBar writes the .SF with the same Manifest.write,
        // so the signed and stored bytes agree as long as the manifest does not change in between.
        sigFile.write(sigFileBytes);
        byte[] sigfileBytes = sigFileBytes.toByteArray();

        String sigAlgorithm = this.sigAlgorithm;
        if (serverSideSigning)
        {
            BbidToken token = new BbidToken(verbose, this.bbidToken, new String(cskPassword), 
                                                                        bbidTokenGiven);
            String targets[] = { alias };
            byte[] pkcs7Bytes;
            // Token signing is used only when the token is complete, its file exists and
            // isServerTarget accepts the alias. Otherwise the CSK-based signBar call is made with
            // the first certificate and the storage directory.
            if ( token == null || !token.isComplete() 
                || !token.tokenFileExists() || !HexDumper.isServerTarget( targets ) )
            {
                pkcs7Bytes  = BarSignerClient.signBar(verbose, dataDir, new String(cskPassword), 
                                                                      "barsigner.csk",
                                                                      manifest, alias, 
                                                                      sigfileBytes, 
                                                                      this.certChain[0].encode(2), 
                                                                      getLocalStorageDir().toString());
            }
            else
            {
                pkcs7Bytes = BarSignerClient.signBarWithToken(verbose, dataDir, new String(cskPassword), 
                                                                     "bbidtoken.csk", manifest,
                                                                     alias,sigfileBytes, 
                                                                     this.certChain[0].encode(2),
                                                                     token, url );
            }
            sigAlgorithm = "SHA512withECDSA";
            return buildPkcs7( sigAlgorithm, pkcs7Bytes, serverSideSigning); 
        } 
        else
        {
            // Compute the signature over sig file bytes
            String keyAlgorithm = this.privateKey.getAlgorithm();
            // Without -sigalg, DSA and RSA keys use SHA1withDSA or SHA1withRSA and EC keys
            // SHA512withECDSA; any other key type is rejected.
            if (sigAlgorithm == null)
            {
                if (keyAlgorithm.equalsIgnoreCase("DSA"))
                {
                    sigAlgorithm = "SHA1with" + keyAlgorithm;
                }
                else if (keyAlgorithm.equalsIgnoreCase("RSA"))
                {
                    sigAlgorithm = "SHA1with" + keyAlgorithm;
                }
                else if (keyAlgorithm.equalsIgnoreCase("EC"))
                {
                    sigAlgorithm = "SHA512withECDSA";
                }
                else
                {
                    throw new RuntimeException(Messages.getString("BarSigner.435"));
                }
            }
            // An explicit algorithm must suit the key: SHA256withRSA with an EC key throws
            // SignatureException. Names ending in none of WITHRSA, WITHDSA or WITHECDSA pass this
            // check and are left to Signature.getInstance.
            String match = sigAlgorithm.toUpperCase(Locale.ENGLISH);
            if ((match.endsWith("WITHRSA") && !keyAlgorithm.equalsIgnoreCase("RSA"))
                  || (match.endsWith("WITHDSA") && !keyAlgorithm.equalsIgnoreCase("DSA"))
                  || (match.endsWith("WITHECDSA") && !keyAlgorithm.equalsIgnoreCase("EC")))
            {
                throw new java.security.SignatureException(Messages.getString("BarSigner.444"));
            }
            Signature sig = Signature.getInstance(sigAlgorithm);
            sig.initSign(privateKey);
            // This SHA-512 digest is only printed in verbose mode; sig computes the signature on
            // its own, over the same bytes.
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");

            sig.update(sigfileBytes);
            sha512.update(sigfileBytes);
            if (verbose) 
            {
                System.out.println(Messages.getString("BarSigner.448"));  
                HexDumper.dump( sha512.digest());
            }
            byte[] signature = sig.sign();

            return buildPkcs7( sigAlgorithm, signature, serverSideSigning);
        }
    }

    /**
     * Wraps a raw signature in a PKCS#7 SignedData with one SignerInfo and the current certificate
     * chain, and returns the encoded ContentInfo. The data content is left empty, so verifyBar
     * reads the .SF from its own entry.
     */
    public byte[] buildPkcs7(String sigAlgorithm, byte[] signature, boolean serverSideSigning) 
                                                      throws NoSuchAlgorithmException, IOException
    {
        // Server-side signatures are always treated as EC, whatever key the local keystore holds.
        String signAlgo = serverSideSigning ? "EC" : privateKey.getAlgorithm();
        String digestAlgorithm = null;
        // The digest name is the part before WITH: SHA512withECDSA gives SHA512, and SHA1withRSA
        // gives SHA1. A name without WITH, or one starting with it, leaves the digest null.
        if (sigAlgorithm.toUpperCase(Locale.ENGLISH).indexOf("WITH") > 0) 
        {
            digestAlgorithm = sigAlgorithm.toUpperCase(Locale.ENGLISH)
                                .substring( 0, sigAlgorithm.toUpperCase(Locale.ENGLISH)
                                            .indexOf("WITH") );
        }
        
        Name issuerName;
        BigInteger serialNumber;
        // With no chain loaded, a fixed issuer name and serial number 1 are used instead of the
        // certificate's.
        if (certChain == null) 
        {
        	issuerName = new Name( new RDNSequence( "CN=Example Vendor" ));
        	serialNumber = BigInteger.ONE;
        } 
        else 
        {
            issuerName = this.certChain[0].getIssuerName();
            serialNumber = new BigInteger(this.certChain[0].getSerialNumber());
        }
        
        DigestAlgorithmIdentifier digAlgoId = new DigestAlgorithmIdentifier(digestAlgorithm, null);
        DigestAlgorithmIdentifiers digestAlgorithmIdentifiers = new 
                DigestAlgorithmIdentifiers();
        digestAlgorithmIdentifiers.addValue(digAlgoId);
        
        DigestEncryptionAlgorithmIdentifier digestEncryptionAlgorithmIdentifier;
        // EC signatures record the full signature algorithm name, which verifyEcSignature later
        // compares with SHA512withECDSA; other keys record only the key algorithm name, such as
        // RSA.
        if (signAlgo.equals("EC")) 
        {
        	digestEncryptionAlgorithmIdentifier = new DigestEncryptionAlgorithmIdentifier(sigAlgorithm, null);
        } 
        else 
        {
        	digestEncryptionAlgorithmIdentifier = new DigestEncryptionAlgorithmIdentifier(signAlgo, null);
        }

        SignerInfo signerInfo =  new SignerInfo(issuerName, serialNumber , digAlgoId, 
                                                              digestEncryptionAlgorithmIdentifier, 
                                                              signature);
        SignerInfos signerInfos = new SignerInfos();
        signerInfos.addValue(signerInfo);
        
        ContentInfo contentInfo = new ContentInfo("data", null);

        // The whole certChain array goes into the certificate set, which collectCertChain walks
        // during verification.
        SignedData signedData = new SignedData(digestAlgorithmIdentifiers, contentInfo, 
                                                               certChain, null, signerInfos);

        ContentInfo contentInfo2 = new ContentInfo(signedData);
        
        return contentInfo2.encode(2);
    }

    /**
     * Digest of the whole manifest, serialized as writeSignedBar writes it: UTF-8, then each LF
     * turned into CRLF. Returns null when serialization fails.
     */
    private byte[] digestManifest(IManifest manifest, MessageDigest digester)
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(content, "UTF-8");
            manifest.write(writer);
            writer.flush();
        }
        catch (Exception e)
        {
            return null;
        }

        byte[] entryBytes = toCrlf(content.toByteArray());
        digester.reset();
        digester.update(entryBytes, 0, entryBytes.length);
        return digester.digest();
    }

    /**
     * Digest over the sections that come before the first Archive-Asset section, written as a
     * separate manifest: for [main, Package, Application, Archive-Asset a, ...] only the first
     * three are serialized.
     */
    private byte[] digestMainAttributes(IManifest manifest, MessageDigest digester)
    {
        IManifest mainAttributes = new com.garrobex.tools.bar.internal.manifest.Manifest();
        List manifestSections = manifest.getSections();
        for (Iterator i = manifestSections.iterator(); i.hasNext();)
        {
            ISection entry = (ISection)i.next();
            if (entry.getName() != null && entry.getName().equals("Archive-Asset"))
            {
                break;
            }
            mainAttributes.addSection(entry);
        }

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(content, "UTF-8");
            mainAttributes.write(writer);
            writer.flush();
        }
        catch (Exception e)
        {
            return null;
        }

        byte[] entryBytes = toCrlf(content.toByteArray());
        digester.reset();
        digester.update(entryBytes, 0, entryBytes.length);
        return digester.digest();
    }

    /**
     * Digest of the first asset section whose name equals path exactly. Returns null when there is
     * no such section or it cannot be written.
     */
    private byte[] digestSection(IManifest manifest, MessageDigest digester, String path)
    {
        byte[] digestBytes = null;

        ISection section = null;
        List archiveSections = manifest.getSections("Archive-Asset");
        for (Iterator i = archiveSections.iterator(); i.hasNext();)
        {
            ISection entry = (ISection)i.next();
            IAttribute attribute = entry.getAttribute("Archive-Asset-Name");
            if (attribute != null && attribute.getValue().equals(path))
            {
                section = entry;
                break;
            }
        }

        if (section == null)
        {
            // No section for this path
            return digestBytes;
        }

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try
        {
            OutputStreamWriter writer = new OutputStreamWriter(content, "UTF-8");
            section.write(writer);
            writer.flush();
        }
        catch (Exception e)
        {
            return digestBytes;
        }

        byte[] entryBytes = toCrlf(content.toByteArray());
        digester.reset();
        digester.update(entryBytes, 0, entryBytes.length);
        digestBytes = digester.digest();

        return digestBytes;
    }

    /**
     * Parses unsigned hexadecimal text, so a leading 00 or 01 only sets the magnitude.
     */
    private BigInteger hexToBigInteger(String hex)
    {
        return new BigInteger(hex, 16);
    }

    /**
     * Checks whether the .SF bytes carry a SHA512withECDSA signature made with the given public
     * key. The key is built from fixed curve parameters and the X and Y arrays. Each SignerInfo
     * whose algorithm is exactly SHA512withECDSA is tried, and the first that verifies returns
     * true. Unknown algorithms, bad keys and signature errors all return false instead of
     * throwing.
     */
    private boolean verifyEcSignature(SignedData signedData, byte[] sfBytes, byte[] keyX, byte[] keyY) 
    { 
        // Curve domain parameters for the public key
        ECParameterSpec ecSpec = null;

        BigInteger prime = hexToBigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        java.security.spec.ECField field = new java.security.spec.ECFieldFp(prime); 
        java.security.spec.EllipticCurve curve = new java.security.spec.EllipticCurve(field,
                hexToBigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC"), 
                hexToBigInteger("0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00"));
        ECPoint G = new ECPoint(hexToBigInteger("00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66"),
                                                      hexToBigInteger("011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650"));
        BigInteger n = hexToBigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409");
        int h = 1;
        ecSpec = new ECParameterSpec(curve, G, n,h);
        if (ecSpec == null)
        {
            throw new IllegalStateException("cannot get EC parameters");
        }

        try
        {
            Signature verificationSignature = Signature.getInstance("SHA512withECDSA");

            KeyFactory kf = KeyFactory.getInstance("EC");
            // new BigInteger(byte[]) reads each array as a signed big-endian number, so for a
            // valid coordinate the top bit of the first byte must be clear.
            ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(new ECPoint(new BigInteger(keyX), new BigInteger(keyY)), ecSpec);
            verificationSignature.initVerify(kf.generatePublic(pubKeySpec));
            verificationSignature.update(sfBytes);

            SignerInfos signerInfos = (SignerInfos) signedData.getValue(5);
            int size = signerInfos.size();
            for (int i = 0; i < size; i++)
            {
                SignerInfo si = (SignerInfo) signerInfos.getValue(i);

                // Found a matching signer info
                if (si.getSignatureAlg().equals("SHA512withECDSA"))
                {
                    if(verificationSignature.verify(si.getSignature()))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException e1)
        {
            return false;
        }
        catch (SignatureException e)
        {
            return false;
        }
    }

    /**
     * Compares each attribute whose upper-cased name ends with suffix against a digest recomputed
     * from the manifest. The algorithm is the name minus the suffix, so SHA-512-Digest-Manifest
     * with -DIGEST-MANIFEST gives SHA-512. A manifest-level mismatch returns false, and a section
     * mismatch throws SecurityException. With no matching attribute the result is true.
     */
    @SuppressWarnings("unchecked")
    private boolean verifyDigests(Attributes atts, String suffix, String entryPath, IManifest barManifest)
                                throws IOException, NoSuchAlgorithmException
    {
        boolean result = true;
        for (Iterator i = atts.entrySet().iterator(); i.hasNext();)
        {
            // Extract the digest value and compare to the digest
            Map.Entry mapEntry = (Map.Entry)i.next();

            String attrName = mapEntry.getKey().toString();
            if (!attrName.toUpperCase(Locale.ENGLISH).endsWith(suffix))
            {
                continue;
            }
            String algorithm = attrName.substring( 0, attrName.length() - suffix.length());

            // getInstance throws NoSuchAlgorithmException for an unknown name, which propagates to
            // the caller.
            MessageDigest digester = MessageDigest.getInstance(algorithm);
            if ( digester == null )
            {
                continue;
            }
            byte[] digestBytes = null;
            if (suffix.equals("-DIGEST-MANIFEST"))
            {
                digestBytes = digestManifest(barManifest, digester);
            }
            else if (suffix.equals("-DIGEST-MANIFEST-MAIN-ATTRIBUTES"))
            {
                digestBytes = digestMainAttributes(barManifest, digester);
            }
            else
            {
                digestBytes = digestSection(barManifest, digester, entryPath);
            }

            if ( !MessageDigest.isEqual(digestBytes,
                                        decodeBase64Url((String)mapEntry.getValue())) )
            {
                if (suffix.equals("-DIGEST"))
                {
                    throw new SecurityException("invalid " + digester.getAlgorithm()
                            + " signature file digest for " + entryPath);
                }
                else
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Extracts the author certificate and builds the certificate chain
     */
    @SuppressWarnings("unchecked")
    private ArrayList collectCertChain(SignedData signedData, SignerInfo signerInfo) throws IOException
    {
        // Returns null without a verified SignerInfo, or when its certificate is not in the block.
        // Otherwise the chain starts with the signer certificate and follows issuer names through
        // the block's certificate set. It stops at a self-signed certificate or when no
        // certificate matches, so a partial chain is returned as far as it goes.
        if (signerInfo==null) 
        {
            return null;
        } 

        Certificate authorCert = signedData.findCert(new IssuerAndSerialNumber(
                 signerInfo.getIssuer(), signerInfo.getSerialNum()), null);
        if (authorCert == null)
        {
            return null;
        }

        ArrayList result = new ArrayList();
        result.add(authorCert);

        if (authorCert.getSubjectName().equals(authorCert.getIssuerName()))
        {
            // Single-cert chain (self-signed)
            return result;
        }

        // Cert chain other than the first cert
        ExtendedCertificatesAndCertificates extCerts = (ExtendedCertificatesAndCertificates) signedData.getValue(3);
        if (extCerts==null) 
        {
            return result; // Only one author cert
        }
        int num = extCerts.size();
        Name authorCertIssuerName = authorCert.getIssuerName();
        // Each pass looks for the certificate whose subject equals the current issuer; a match is
        // appended, and the search restarts with that certificate's issuer.
        for (boolean foundMore = true; foundMore; ) 
        {
            foundMore = false;
            for (int i=0; i<num; i++) 
            {
                ExtendedCertificateOrCertificate eorc = (ExtendedCertificateOrCertificate) extCerts.getValue(i);
                Certificate cert = eorc.getCertificate();
                if (!cert.getSubjectName().equals(authorCertIssuerName)) 
                {
                    continue;
                }
                result.add(cert); // Matches one of the extended ones
                if (cert.getSubjectName().equals(cert.getIssuerName())) 
                {
                    // Found the last one in a multi-cert chain
                    return result;
                }
                authorCertIssuerName = cert.getIssuerName();
                foundMore = true;
                break;
            }
        }

        return result;
    }

    /**
     * Restores the padding that encodeBase64Url removed and maps - and _ back to + and /. A length
     * with remainder 2 gets ==, remainder 3 gets =: an 86-character SHA-512 value becomes 88
     * characters before decoding.
     */
    private byte[] decodeBase64Url(String base64Url)
    {
        int offset = base64Url.length() % 4;
        if (offset == 2)
        {
            base64Url += "==";
        }
        if (offset == 3)
        {
            base64Url += "=";
        }

        char[] base64Chars = base64Url.replace('-', '+').replace('_', '/').toCharArray();
        return Base64Coder.decode(base64Chars);
    }

    /**
     * Standard Base64, turned into the URL-safe alphabet with trailing = removed: 64 digest bytes
     * encode to 88 characters ending in ==, returned as 86.
     */
    private String encodeBase64Url(byte[] data)
    {
        char[] buf = Base64Coder.encode(data);
        for (int i = 0; i < buf.length; i++)
        {
            if (buf[i] == '+')
            {
                buf[i] = '-';
            }
            if (buf[i] == '/')
            {
                buf[i] = '_';
            }
        }

        // At most two padding characters are stripped; the second test overrides the first when
        // both are =.
        int lastBytes = 0;
        if (buf.length >= 1 && buf[buf.length - 1] == '=')
        {
            lastBytes = 1;
        }
        if (buf.length >= 2 && buf[buf.length - 2] == '=')
        {
            lastBytes = 2;
        }

        return new String(buf, 0, (buf.length - lastBytes));
    }

    /**
     * Links the CSK to a token. Either password stands in for the missing other, and the token is
     * loaded with the token CSK password. The server request runs only when the token file exists;
     * otherwise, or on any error, the process exits with status 1.
     */
    private void linkCsk() throws IOException, NoSuchAlgorithmException
    {
        if ((cskPassword == null) && (bbidCskPassword == null))
        {
            System.err.println(Messages.getString("CsjFile.62") 
                                + Messages.getString("BarSigner.24"));
            System.exit(1);
        }
        // After these two lines both fields may point to the same array.
        if (bbidCskPassword == null)
        {
            bbidCskPassword = cskPassword;
        }
        if (cskPassword == null)
        {
            cskPassword = bbidCskPassword;
        }

        // Load the bbid token
        BbidToken token = new BbidToken(verbose, bbidToken, new String(bbidCskPassword), 
                                                                 bbidTokenGiven);


        if (token.tokenFileExists()) 
        {
            try 
            {
                BarSignerClient.requestCskLink(verbose, dataDir, new String(cskPassword),
                                        bbidToken, rdkId, "barsigner.csk", token);
            }
            catch (Exception e)
            {
                if (e.getMessage()!=null)
                {
                    System.out.println(Messages.getString("CsjFile.62") + e.getMessage());
                }
                System.exit(1);
            }
        }
        else
        {
            System.out.println(Messages.getString("CsjFile.62")
                                + Messages.getString("BarSigner.463"));
            System.exit(1);
        }
    }


    /**
     * Asks the server for an author id, creates a new EC key pair and sends a signed PKCS#10
     * request for it. It then stores the key with the three returned certificates in keystorePath
     * under storePassword. The token-based server calls are used when the token file exists, the
     * CSK-only ones otherwise.
     */
    private void requestSigningCerts() throws NoSuchAlgorithmException, InvalidKeyException, IOException, 
                                                           CertificateException, InvalidAlgorithmParameterException,
                                                               InvalidKeySpecException, Exception
    {
        PublicKey pubKey = null;
        KeyPair keyPair = null;
        // create required info for the cert request

        BbidToken token = new BbidToken(verbose, bbidToken, new String(cskPassword),bbidTokenGiven);
        SecureRandom rng = null;
        String authorId = null;
        if (token != null && token.tokenFileExists())
        {
            // The three request strings are sent as the bytes of their Base64 text.
            authorId = BarSignerClient.requestAuthorId(passCertRequestHead.getBytes(),
                                                   passCertRequestBody.getBytes(),
                                                   passCertRequestTail.getBytes(), dataDir,
                                                        token, url, rdkId, "barsigner.csk",
                                                                new String(cskPassword),
                                                                               true );
        }
        else 
        {
            authorId = BarSignerClient.requestAuthorId(passCertRequestHead.getBytes(),
                                                   passCertRequestBody.getBytes(),
                                                   passCertRequestTail.getBytes(),
                                                        dataDir, null, null, rdkId,
                                                               "barsigner.csk",
                                                                new String(cskPassword),
                                                                              false );
        }
     
        // Adding a provider that is already installed does nothing, so when main has inserted it
        // first this line leaves the order unchanged.
        Security.addProvider( new com.certicom.ecc.jcae.Certicom());
        rng = SecurityUtils.getSecureRandom("SHA512DRBG");
        KeyPairGenerator keyGen = SecurityUtils.getKeyPairGenerator("ECDSA");
        // Keys use the named curve secp256r1, with the DRBG random source from SecurityUtils.
        keyGen.initialize(CurveList.byName( "secp256r1" ), rng);

        keyPair = keyGen.generateKeyPair();
        pubKey = keyPair.getPublic();
         

        SubjectPublicKeyInfo subPubInfo = new SubjectPublicKeyInfo();
        byte[] pubKeyByteCodes = SecurityUtils.getX509Encoded(pubKey);
        subPubInfo.decode(pubKeyByteCodes, 2);

        // The subject combines the fixed CA, organisation and PKI name fields with the author id
        // from the server.
        X509Name certName = new X509Name(this.caName, null, null, this.orgName, this.cardHolderPkiName, authorId );
        CertificationRequestInfo certRequestInfo  = new CertificationRequestInfo(certName, subPubInfo, null );

        CertificationRequest certReq = new CertificationRequest(certRequestInfo);
        // The request is signed with the new private key using SHA256WithECDSA.
        certReq.sign("SHA256WithECDSA", null, keyPair.getPrivate());

        byte[] req = certReq.encode(2);

        // The encoded request is Base64-encoded before it is passed to the server call.
        byte[] encodedRequest =  Base64.encode(req);

        byte[][] certificates;

        if (token != null && token.tokenFileExists())
        {
            certificates = BarSignerClient.requestCertificatesWithToken(encodedRequest, verbose, dataDir, rdkId, "barsigner.csk", new String(cskPassword), token, url);
        }
        else 
        {
            certificates = BarSignerClient.requestCertificates(encodedRequest, verbose, dataDir, rdkId, "barsigner.csk", new String(cskPassword));
        }
        // A null answer ends the method quietly, without writing a keystore.
        if ( certificates == null ) 
        {
            return;
        }

        java.security.cert.CertificateFactory certFactory = java.security.cert.CertificateFactory.getInstance("X.509");

        // The answer must hold at least three certificates. Index 0 is placed first in the chain,
        // and loadKeystore later treats that certificate as the signer.
        Certificate [] chain = new Certificate[3];
        chain[0] = toPribenixCert(certFactory.generateCertificate(new ByteArrayInputStream(certificates[0])));
        chain[1] = toPribenixCert(certFactory.generateCertificate(new ByteArrayInputStream(certificates[1])));
        chain[2] = toPribenixCert(certFactory.generateCertificate(new ByteArrayInputStream(certificates[2])));

        // put cert in pfx/p12 file
        boolean result = HexDumper.storeKeyAndChain(chain, keyPair.getPrivate(), keystorePath, new String(storePassword));
        // The success line only prints when storeKeyAndChain reports success.
        if ( result ) 
        {
            System.out.println(Messages.getString("BarSigner.1") + Messages.getString("Helper.38"));
        }
    }

    /**
     * Converts a JDK certificate into the ASN library's Certificate by decoding its encoded form.
     */
    private Certificate toPribenixCert(
                             java.security.cert.Certificate c) 
                    			throws AsnException, CertificateEncodingException {

        Certificate cert = new Certificate();
        cert.decode(c.getEncoded(), 2);
        return cert;
    }
}
