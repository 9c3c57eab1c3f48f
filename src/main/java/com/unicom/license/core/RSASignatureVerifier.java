/*
 * Checks that the text before a fixed marker comment in a license file was signed with
 * SHA256withRSA by the holder of a given public key. verifySignature splits the file at the marker
 * and takes the Base64 signature after it. It builds the key from PEM text through parsePublicKey
 * and passes both to verifyRSASignature.
 */
package com.unicom.license.core;

import com.unicom.license.exception.LicenseValidationException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA数字签名验证器
 */
public class RSASignatureVerifier {

    private static final Logger logger = LoggerFactory.getLogger(RSASignatureVerifier.class);

    /**
     * Must match the marker LicenseValidator splits on before parsing, so the signed text and the
     * parsed text stay the same.
     */
    private static final String RSA_SIGNATURE_MARKER = "<!-- TrueLicense RSA Signature -->";

    /**
     * 验证RSA数字签名
     *
     * @param licenseContent 许可证内容（包含XML和签名）
     * @param publicKeyPem 公钥PEM内容
     * @return 验证结果
     * @throws LicenseValidationException 验证失败时抛出
     */
    public boolean verifySignature(String licenseContent, String publicKeyPem)
            throws LicenseValidationException {
        // Any exception here, including the format errors thrown just below, is rewrapped with a
        // prefixed message. Only a signature that decodes but does not verify returns false.
        try {
            // 1. 提取XML内容和签名部分
            if (!licenseContent.contains(RSA_SIGNATURE_MARKER)) {
                throw new LicenseValidationException("许可证文件缺少RSA数字签名");
            }

            String[] parts = licenseContent.split(RSA_SIGNATURE_MARKER);
            // Exactly one marker is required. Two markers give three parts, and a marker with
            // nothing after it gives one part, because split drops trailing empty strings.
            if (parts.length != 2) {
                throw new LicenseValidationException("许可证文件签名格式错误");
            }

            // The signed content is everything before the marker, byte for byte, including
            // trailing whitespace and newlines, so any edit there breaks verification.
            String xmlContent = parts[0];
            String signatureBase64 = parts[1].trim();

            if (signatureBase64.isEmpty()) {
                throw new LicenseValidationException("许可证文件签名为空");
            }

            // 2. 解析公钥
            PublicKey publicKey = parsePublicKey(publicKeyPem);

            // 3. 验证签名
            return verifyRSASignature(xmlContent, signatureBase64, publicKey);

        } catch (Exception e) {
            logger.error("RSA数字签名验证失败", e);
            throw new LicenseValidationException("RSA数字签名验证失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解析公钥
     */
    private PublicKey parsePublicKey(String publicKeyPem) throws Exception {
        // Strips the PEM header and footer lines and all whitespace, leaving only the Base64 body.
        // That body must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
        String publicKeyData = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "");

        byte[] keyBytes = Base64.getDecoder().decode(publicKeyData);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePublic(spec);
    }

    /**
     * 验证RSA签名
     */
    private boolean verifyRSASignature(String content, String signatureBase64, PublicKey publicKey)
            throws Exception {
        // 解码签名
        byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);

        // 初始化签名验证对象
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(content.getBytes(StandardCharsets.UTF_8));

        // 验证签名
        boolean isValid = signature.verify(signatureBytes);

        if (isValid) {
            logger.info("RSA数字签名验证成功");
        } else {
            logger.error("RSA数字签名验证失败！许可证可能已被篡改");
        }

        return isValid;
    }
}
