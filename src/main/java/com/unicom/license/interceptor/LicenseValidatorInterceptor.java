/*
 * Spring MVC handler interceptor used in INTERCEPTOR mode. It reuses the filter's static check, so
 * the refusal status and body match the filter modes exactly.
 */
package com.unicom.license.interceptor;

import com.unicom.license.config.LicenseValidatorProperties;
import com.unicom.license.core.LicenseValidationState;
import com.unicom.license.filter.LicenseValidatorFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.ResourceLoader;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 许可证验证拦截器
 * 与过滤器相同的检查，拒绝时返回false
 */
public class LicenseValidatorInterceptor implements HandlerInterceptor {

    private final LicenseValidatorProperties properties;
    private final LicenseValidationState validationState;

    public LicenseValidatorInterceptor(LicenseValidatorProperties properties, ResourceLoader resourceLoader, LicenseValidationState validationState) {
        this.properties = properties;
        this.validationState = validationState;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Returning false makes Spring MVC skip the handler. The refusal status and message have
        // already been written by checkRequest.
        return LicenseValidatorFilter.checkRequest(properties, validationState, response);
    }
}
