/*
 * Holds the licence and public key paths so that scheduled runs can repeat the startup check with
 * a single call.
 */
package com.unicom.license.internal;

import com.unicom.license.core.LicenseValidator;
import com.unicom.license.exception.LicenseValidationException;

/**
 * 定时验证使用的许可证验证（与启动时验证相同的检查）
 */
public class SecureValidator {

    private final String licensePath;
    private final String publicKeyPath;

    public SecureValidator(String licensePath, String publicKeyPath) {
        this.licensePath = licensePath;
        this.publicKeyPath = publicKeyPath;
    }

    /**
     * 执行验证，失败时抛出LicenseValidationException
     */
    public void performValidation() throws LicenseValidationException {
        // A new LicenseValidator is built on every call, so no validator instance is shared
        // between runs.
        new LicenseValidator(publicKeyPath).validateLicense(licensePath);
    }
}
