/*
 * STAND-IN: replaces the client engine of the outside signing server, which can't be had here.
 * It does the real cryptography with the JDK, holding the "server's" key and certificate in
 * stubs/server.p12, made with:
 * keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 7300
 *   -dname "CN=Security Stand-in Server" -storetype PKCS12 -keystore stubs/server.p12 -storepass changeit
 * Strings that carry bytes are Base64; text is UTF-8; a certificate is a DER certificate in Base64.
 */
package cn.org.bjca.security;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.text.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import javax.xml.crypto.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;
import org.xml.sax.*;

/**
 * Loads one RSA key pair and its certificate from the PKCS12 resource in init, which must run
 * first because the private key and certificate fields it sets are read by sign, priKeyDecrypt,
 * Certificate_IsValid, GetServerCertificate and BJX_SignedDataXML_Sign. Text and file data are
 * signed and verified with SHA256withRSA, hashed with SHA-256, encrypted with AES-GCM under a
 * caller's key or RSA PKCS#1 under a caller's certificate, and XML gets an enveloped signature
 * through the JDK's XML signature API. Many methods turn failures into null, false or a negative
 * code, while init, the AES methods and the XML methods throw.
 */
public class SecurityEngine {
    private static final String KEYSTORE = "/server.p12";
    private static final String ALIAS = "server";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PrivateKey privateKey;
    private X509Certificate serverCert;

    /** 从类路径载入服务器的私钥和证书 */
    public void init() {
        try (InputStream in = SecurityEngine.class.getResourceAsStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            privateKey = (PrivateKey) ks.getKey(ALIAS, PASSWORD);
            serverCert = (X509Certificate) ks.getCertificate(ALIAS);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + KEYSTORE, e);
        }
    }

    public String GetServerCertificate() {
        try {
            return Base64Encode(serverCert.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    public String GetRandom() {
        return GetRandom(16);
    }

    public String GetRandom(int len) {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return Base64Encode(b);
    }

    public String Certificate_GetInfo(String cert, int type) {
        try {
            X509Certificate c = cert(cert);
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
            switch (type) {
                case 1: return String.valueOf(c.getVersion());
                case 2: return c.getSerialNumber().toString(16);
                case 3: return c.getSigAlgName();
                case 4: return c.getIssuerX500Principal().getName();
                case 5: return f.format(c.getNotBefore());
                case 6: return f.format(c.getNotAfter());
                case 7: return c.getSubjectX500Principal().getName();
                default: return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String getCertInfoByOid(String cert, String oid) {
        try {
            byte[] ext = cert(cert).getExtensionValue(oid);
            if (ext == null) {
                return null;
            }
            byte[] value = derContent(ext);
            int tag = value[0];
            // UTF8String, PrintableString and IA5String are text; anything else is given as Base64.
            return tag == 0x0C || tag == 0x13 || tag == 0x16
                    ? new String(derContent(value), StandardCharsets.UTF_8) : Base64Encode(value);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean Certificate_IsValid(String cert) {
        try {
            X509Certificate c = cert(cert);
            c.checkValidity();
            c.verify(serverCert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 0 inside the validity, -1 before its start, -2 after its end, -3 unreadable input. */
    public int Certificate_CheckValidaty(String cert, String sDate) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
            f.setLenient(false);
            cert(cert).checkValidity(f.parse(sDate));
            return 0;
        } catch (CertificateNotYetValidException e) {
            return -1;
        } catch (CertificateExpiredException e) {
            return -2;
        } catch (Exception e) {
            return -3;
        }
    }

    public String SignedData_Sign(String inData) {
        return sign(inData.getBytes(StandardCharsets.UTF_8));
    }

    public boolean SignedData_Verify(String cert, String inData, String signValue) {
        return SignedData_Verify(cert, inData.getBytes(StandardCharsets.UTF_8), signValue);
    }

    public boolean SignedData_Verify(String cert, byte[] inData, String signValue) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(cert(cert));
            s.update(inData);
            return s.verify(Base64.getDecoder().decode(signValue));
        } catch (Exception e) {
            return false;
        }
    }

    public String fileSign(String path) {
        try {
            return sign(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            return null;
        }
    }

    public boolean fileSignVerify(String cert, String path, String signValue) {
        try {
            return SignedData_Verify(cert, Files.readAllBytes(Paths.get(path)), signValue);
        } catch (IOException e) {
            return false;
        }
    }

    /** AES-GCM, so a wrong key is always refused; the result is Base64 of IV and ciphertext. */
    public String encryptData(String key, String inData) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] out = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(inData.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + out.length);
        System.arraycopy(out, 0, all, iv.length, out.length);
        return Base64Encode(all);
    }

    public String decryptData(String key, String inData) throws IOException {
        try {
            byte[] all = Base64.getDecoder().decode(inData);
            byte[] text = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, 12)).doFinal(all, 12, all.length - 12);
            return new String(text, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException("cannot decrypt: " + e, e);
        }
    }

    public String pubKeyEncrypt(String cert, String inData) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, cert(cert));
            return Base64Encode(c.doFinal(inData.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public String priKeyDecrypt(String inData) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(c.doFinal(Base64.getDecoder().decode(inData)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String Base64Encode(byte[] bData) {
        return Base64.getEncoder().encodeToString(bData);
    }

    public static byte[] Base64Decode(String sData) {
        try {
            return Base64.getDecoder().decode(sData);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** SHA-256 of the UTF-8 text, in Base64. */
    public static String BJS_Hash(String strInData) {
        return hash(strInData.getBytes(StandardCharsets.UTF_8));
    }

    public static String BJS_HashFile(String filePath) {
        try {
            return hash(Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException e) {
            return null;
        }
    }

    /** Adds an enveloped signature as the root's last child and returns the whole document. */
    public String BJX_SignedDataXML_Sign(String xml) throws Exception {
        Document doc = parse(xml);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        SignedInfo si = f.newSignedInfo(
                f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
                        Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                        null, null)));
        KeyInfoFactory kif = f.getKeyInfoFactory();
        f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(
                kif.newX509Data(Collections.singletonList(serverCert)))))
                .sign(new DOMSignContext(privateKey, doc.getDocumentElement()));
        return toXml(doc);
    }

    /** Checks the Signature with the public key of the certificate in its KeyInfo. */
    public boolean BJX_SignedDataXML_Verify(String xml) throws Exception {
        Element sig = signature(parse(xml));
        if (sig == null) {
            return false;
        }
        KeySelector key = KeySelector.singletonKeySelector(cert(text(sig, "X509Certificate")).getPublicKey());
        DOMValidateContext ctx = new DOMValidateContext(key, sig);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }

    /** 1 document without its Signature, 2 certificate, 3 signature value, 4 digest value,
     *  5 signature algorithm, 6 digest algorithm. */
    public String BJX_getXMLSignatureInfo(String xml, short type) throws Exception {
        Document doc = parse(xml);
        Element sig = signature(doc);
        switch (sig == null ? 0 : type) {
            case 1:
                sig.getParentNode().removeChild(sig);
                return toXml(doc);
            case 2: return text(sig, "X509Certificate");
            case 3: return text(sig, "SignatureValue");
            case 4: return text(sig, "DigestValue");
            case 5: return element(sig, "SignatureMethod").getAttribute("Algorithm");
            case 6: return element(sig, "DigestMethod").getAttribute("Algorithm");
            default: return null;
        }
    }

    private String sign(byte[] data) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(privateKey);
            s.update(data);
            return Base64Encode(s.sign());
        } catch (Exception e) {
            return null;
        }
    }

    private static String hash(byte[] data) {
        try {
            return Base64Encode(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher aes(int mode, String key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    private static X509Certificate cert(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    /** The content of the DER element at the start of der (short or long form length). */
    private static byte[] derContent(byte[] der) {
        int len = der[1] & 0xFF, start = 2;
        if (len > 0x80) {
            start += len - 0x80;
            len = 0;
            for (int i = 2; i < start; i++) {
                len = (len << 8) | (der[i] & 0xFF);
            }
        }
        return Arrays.copyOfRange(der, start, start + len);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static Element signature(Document doc) {
        return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    }

    private static Element element(Element sig, String name) {
        return (Element) sig.getElementsByTagNameNS(XMLSignature.XMLNS, name).item(0);
    }

    /** Base64 content of a signature element, without its line breaks. */
    private static String text(Element sig, String name) {
        return element(sig, name).getTextContent().replaceAll("\\s", "");
    }

    private static String toXml(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }
}
