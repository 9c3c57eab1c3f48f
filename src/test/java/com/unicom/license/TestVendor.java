/*
 * Acts as the software vendor in tests. It holds one RSA key pair generated per JVM run, writes
 * the public half as a PEM file, builds licence XML and signs it in the layout the validator
 * expects. Tests chain xml, sign and write, then point the validator at that file and at the key
 * from writePublicKey.
 */
package com.unicom.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;

/**
 * 测试中扮演宿主的软件提供商：运行时生成一次性RSA密钥对，并用它签发测试许可证
 */
public final class TestVendor {

    /**
     * This line separates the signed XML from the Base64 signature. Tests also append it by hand
     * to build a file with an empty signature.
     */
    public static final String MARKER = "<!-- TrueLicense RSA Signature -->";

    private static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Generated once in the static block, so every licence signed during a run verifies
            // against any public key file written in that run.
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestVendor() {
    }

    /**
     * 写出公钥（BEGIN PUBLIC KEY PEM）
     */
    public static Path writePublicKey(Path dir) throws IOException {
        // The MIME encoder splits the Base64 key into 64-character lines joined by newlines, which
        // is the usual PEM layout.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(KEYS.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        return Files.write(dir.resolve("license_public.pem"), pem.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 许可证XML：有效期至明年，hardware为附加的硬件信息标签
     */
    public static String xml(String hardware) {
        // notAfter is a date-only value one year from today, so these licences stay current
        // whenever the tests run.
        return xml("2020-01-01 00:00:00", LocalDate.now().plusYears(1).toString(), hardware);
    }

    public static String xml(String issued, String notAfter, String hardware) {
        return "<license>\n  <subject>test</subject>\n  <info>测试许可证</info>\n  <issued>" + issued
                + "</issued>\n  <notAfter>" + notAfter + "</notAfter>\n" + hardware + "</license>\n";
    }

    /**
     * 对XML的UTF-8字节做SHA256withRSA签名，追加标记行和Base64签名
     */
    public static String sign(String xml) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(xml.getBytes(StandardCharsets.UTF_8));
        // Only the XML bytes before the marker are signed, so any edit to them afterwards breaks
        // verification.
        return xml + MARKER + "\n" + Base64.getEncoder().encodeToString(signature.sign()) + "\n";
    }

    public static Path write(Path file, String content) throws IOException {
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }
}
