/*
 * Static checks on the starter's settings. validateRange rejects scheduler values below a floor,
 * and performSecurityValidation logs one warning for each setting that weakens the licence check.
 */
package com.unicom.license.internal;

import com.unicom.license.config.LicenseValidatorProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置检查辅助类
 */
public final class ObfuscatedHelper {

    private static final Logger logger = LoggerFactory.getLogger(ObfuscatedHelper.class);

    private ObfuscatedHelper() {
    }

    /**
     * 检查license.validator.scheduler.<key>不小于最小值，否则抛出IllegalArgumentException
     */
    public static void validateRange(long value, long min, String key) {
        // The floor itself is allowed, so with min 1 a value of 0 throws. The message always names
        // the key under license.validator.scheduler.
        if (value < min) {
            throw new IllegalArgumentException("配置项 license.validator.scheduler." + key
                    + " 不能小于 " + min + "，当前设置: " + value);
        }
    }

    /**
     * 输出安全警告：该配置降低了许可证保护
     */
    public static void outputSecurityWarning(String key) {
        logger.warn("安全警告: 配置项 {} 降低了许可证验证的保护", key);
    }

    /**
     * 安全配置检查：每个削弱验证的配置输出一条警告
     */
    public static void performSecurityValidation(LicenseValidatorProperties properties) {
        if (!properties.isEnabled()) {
            outputSecurityWarning("enabled");
        }
        if (!properties.isValidateOnStartup()) {
            outputSecurityWarning("validate-on-startup");
        }
        // LOG_ERROR lets the application keep running after a failed check, which the tests rely
        // on, so it is reported alongside the disabled switches.
        if (properties.getFailureAction() == LicenseValidatorProperties.FailureAction.LOG_ERROR) {
            outputSecurityWarning("failure-action");
        }
    }
}
