/*
 * Servlet filter that gates each request on a shared LicenseValidationState instead of checking
 * the licence itself. doFilter delegates to the static checkRequest, which the MVC interceptor
 * also calls. Both modes therefore refuse with the same configured status code and plain-text
 * message.
 */
package com.unicom.license.filter;

import com.unicom.license.config.LicenseValidatorProperties;
import com.unicom.license.core.LicenseValidationState;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.ResourceLoader;

/**
 * 许可证验证过滤器
 * 只读取许可证验证状态，不自行验证
 */
public class LicenseValidatorFilter implements Filter {

    private final LicenseValidatorProperties properties;
    private final LicenseValidationState validationState;

    public LicenseValidatorFilter(LicenseValidatorProperties properties, ResourceLoader resourceLoader, LicenseValidationState validationState) {
        this.properties = properties;
        this.validationState = validationState;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP response. When the request is refused the chain is never
        // called, so the handler is skipped and the client receives the error written by
        // checkRequest.
        if (checkRequest(properties, validationState, (HttpServletResponse) response)) {
            chain.doFilter(request, response);
        }
    }

    /**
     * 检查是否允许请求（UNKNOWN与INVALID均拒绝），拒绝时返回失败状态码和失败消息
     * 过滤器与拦截器共用
     *
     * @return 是否放行
     */
    public static boolean checkRequest(LicenseValidatorProperties properties, LicenseValidationState validationState,
                                       HttpServletResponse response) throws IOException {
        if (validationState.isRequestAllowed()) {
            return true;
        }
        // Status and content type are set before the body is written, because they can no longer
        // change once the writer commits the response.
        response.setStatus(properties.getFailureHttpStatus());
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(properties.getFailureMessage());
        return false;
    }
}
