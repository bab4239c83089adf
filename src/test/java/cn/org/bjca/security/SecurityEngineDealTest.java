/*
 * Exercises the signing facade obtained from SecurityEngineDeal.getInstance() end to end:
 * certificate fields and validity, random bytes, PKCS#1 and file signatures, AES and RSA
 * encryption, Base64, SHA-256 hashing, enveloped XML signatures, and a separate testXml program
 * run in a child JVM. Each test pairs an operation with its inverse or with a tampered input, so
 * results are checked by round trip rather than by fixed values. Certificates travel as Base64
 * strings of DER bytes, and files come from src/test/resources relative to the working directory.
 */
package cn.org.bjca.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

class SecurityEngineDealTest {
    private final SecurityEngineDeal sed = SecurityEngineDeal.getInstance();
    /**
     * Fetched once per test instance; the verify and encrypt tests use it as the public half that
     * matches the facade's own signing key.
     */
    private final String server = sed.getServerCertificate();
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order id=\"7\"><item>书</item></order>";

    /**
     * Turns a DER file from the test resources into the Base64 certificate string the facade
     * expects.
     */
    private String der(String name) throws IOException {
        return sed.Base64Encode(Files.readAllBytes(Paths.get("src/test/resources", name)));
    }

    @Test
    void serverCertificateAndInfo() {
        assertEquals("3", sed.getCertInfo(server, 1));
        assertEquals("SHA256withRSA", sed.getCertInfo(server, 3));
        assertEquals("CN=Security Stand-in Server", sed.getCertInfo(server, 7));
        // Comparing as plain strings orders the dates only because both are fixed-width digit
        // strings, most significant first.
        assertTrue(sed.getCertInfo(server, 5).compareTo(sed.getCertInfo(server, 6)) < 0);
    }

    @Test
    void random() {
        assertEquals(16, sed.Base64Decode(sed.genRandom()).length);
        assertEquals(32, sed.Base64Decode(sed.genRandom(32)).length);
        // Two calls could match only by a 1-in-2^128 chance, so inequality is a safe check.
        assertNotEquals(sed.genRandom(), sed.genRandom());
    }

    @Test
    void infoByOid() throws Exception {
        assertEquals("hello", sed.getCertInfoByOid(der("user.der"), "1.2.3.4.5"));
        assertNull(sed.getCertInfoByOid(der("user.der"), "1.2.3.4.6"));
    }

    @Test
    void certificateValidity() throws Exception {
        String user = der("user.der");
        assertTrue(sed.validateCert(user));
        // Checking at the certificate's own start time must give 0, so the start of the validity
        // period counts as inside.
        assertEquals(0, sed.Certificate_CheckValidaty(user, sed.getCertInfo(user, 5)));
        assertEquals(-1, sed.Certificate_CheckValidaty(user, "20000101000000"));
    }

    @Test
    void signAndVerifyTextAndBytes() {
        String sig = sed.signDataPkcs1("原文 text");
        assertTrue(sed.verifySignedDataString(server, "原文 text", sig));
        // The same signature passes for the text and for its UTF-8 bytes, so text is expected to
        // be signed as UTF-8.
        assertTrue(sed.verifySignedDataByte(server, "原文 text".getBytes(StandardCharsets.UTF_8), sig));
    }

    @Test
    void signAndVerifyFile() throws Exception {
        Path file = Files.createTempFile("sign", ".bin");
        Files.write(file, new byte[] {0, 1, 2, (byte) 0xFF});
        String sig = sed.signFile(file.toString());
        assertTrue(sed.verifySignedFile(server, file.toString(), sig));
        // A file that can't be read gives null, not an exception.
        assertNull(sed.signFile("no/such/file"));
    }

    @Test
    void symmetricEncryption() throws Exception {
        String key = sed.genRandom(16);
        assertEquals("机密 data", sed.decryptData(key, sed.encryptData(key, "机密 data")));
    }

    @Test
    void publicKeyEncryption() {
        assertEquals("机密", sed.priKeyDecrypt(sed.pubKeyEncrypt(server, "机密")));
    }

    @Test
    void base64AndHash() throws Exception {
        byte[] data = {0, -1, 65, 66};
        assertArrayEquals(data, sed.Base64Decode(sed.Base64Encode(data)));
        // SHA-256 of "abc"
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", sed.BJS_HashString("abc"));
        Path file = Files.createTempFile("hash", ".txt");
        Files.write(file, "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals(sed.BJS_HashString("abc"), sed.BJS_HashFile(file.toString()));
    }

    @Test
    void xmlSignVerifyAndInfo() throws Exception {
        String signed = sed.signDataXML(XML);
        assertTrue(sed.verifySignedDataXML(signed));
        assertFalse(sed.getXMLSignatureInfo(signed, (short) 1).contains("Signature"));
        assertEquals(server, sed.getXMLSignatureInfo(signed, (short) 2));
        // 256 bytes is the signature length of a 2048-bit RSA key; the digest below is 32 bytes,
        // as SHA-256 gives.
        assertEquals(256, sed.Base64Decode(sed.getXMLSignatureInfo(signed, (short) 3)).length);
        assertEquals(32, sed.Base64Decode(sed.getXMLSignatureInfo(signed, (short) 4)).length);
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", sed.getXMLSignatureInfo(signed, (short) 5));
        assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", sed.getXMLSignatureInfo(signed, (short) 6));
    }

    @Test
    void testXmlProgram() throws Exception {
        // The child process works in target/testxml, and its input files go into the folder named
        // c: below it.
        File dir = new File("target/testxml/c:");
        dir.mkdirs();
        Files.write(new File(dir, "test44.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));
        run();
        // The first run must leave ddd2.xml behind, or this copy throws; REPLACE_EXISTING lets a
        // rerun overwrite an aaa.xml left from before.
        Files.copy(new File(dir, "ddd2.xml").toPath(), new File(dir, "aaa.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        String out = run();
        assertTrue(out.startsWith("成功"), out);
        // The second run is expected to print exactly 7 lines, beginning with 成功.
        assertEquals(7, out.split("\n").length);
        assertFalse(out.contains("null"));
    }

    private static String run() throws IOException, InterruptedException {
        // Uses the same java binary and class path as this test, so the child sees the same
        // classes.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "testXml")
                .directory(new File("target/testxml")).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe can't block while the
        // test waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void certificateErrors() throws Exception {
        String expired = der("expired.der");
        assertFalse(sed.validateCert(expired));
        // The date is after the expired certificate's end, so -2 is expected.
        assertEquals(-2, sed.Certificate_CheckValidaty(expired, "20460101000000"));
        assertFalse(sed.validateCert(der("other.der")));
        // A date not written as fourteen digits is unreadable and gives -3 rather than a validity
        // result.
        assertEquals(-3, sed.Certificate_CheckValidaty(der("user.der"), "2020-01-01"));
        assertNull(sed.getCertInfo("not a certificate", 1));
    }

    @Test
    void changedAfterSigning() throws Exception {
        String sig = sed.signDataPkcs1("text");
        assertFalse(sed.verifySignedDataString(server, "texT", sig));
        // Invalid Base64 in the signature must give false, not throw.
        assertFalse(sed.verifySignedDataString(server, "text", "%%"));
        String signed = sed.signDataXML(XML);
        // Changing one character of signed content changes the reference digest, so the signature
        // fails.
        assertFalse(sed.verifySignedDataXML(signed.replace("书", "画")));
        // A document with no Signature element is rejected rather than throwing.
        assertFalse(sed.verifySignedDataXML(XML));
    }

    @Test
    void wrongAesKeyAndBadBase64() throws Exception {
        String encrypted = sed.encryptData(sed.genRandom(32), "data");
        // A different key must fail with IOException instead of returning garbage text.
        assertThrows(IOException.class, () -> sed.decryptData(sed.genRandom(32), encrypted));
        assertNull(sed.Base64Decode("@@ not base64"));
    }

    @Test
    void unknownInfoType() throws Exception {
        assertNull(sed.getCertInfo(server, 8));
        assertNull(sed.getXMLSignatureInfo(sed.signDataXML(XML), (short) 7));
        // Unsigned XML gives null for any info type.
        assertNull(sed.getXMLSignatureInfo(XML, (short) 2));
    }
}
