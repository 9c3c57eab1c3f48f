/*
 * Performs the same request check as LicenseValidatorFilter and differs only in declaring the
 * highest precedence through Ordered.
 */
package com.unicom.license.filter;

import com.unicom.license.config.LicenseValidatorProperties;
import com.unicom.license.core.LicenseValidationState;

import org.springframework.core.Ordered;
import org.springframework.core.io.ResourceLoader;

/**
 * 超早期许可证验证过滤器（绝对最高优先级）
 */
public class EarlyLicenseValidatorFilter extends LicenseValidatorFilter implements Ordered {

    public EarlyLicenseValidatorFilter(LicenseValidatorProperties properties, ResourceLoader resourceLoader, LicenseValidationState validationState) {
        super(properties, resourceLoader, validationState);
    }

    @Override
    public int getOrder() {
        // This is the lowest int value, so it sorts ahead of every other ordered filter.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
