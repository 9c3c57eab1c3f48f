/*
 * Checked exception for a refused licence; the tests tell the reasons apart by its message text.
 */
package com.unicom.license.exception;

/**
 * 许可证验证异常
 */
public class LicenseValidationException extends Exception {

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
