/*
 * Wires license checking into a Spring Boot application from the license.validator settings. The
 * constructor logs the bound settings and runs the properties' security check, rethrowing any
 * failure. After construction, validateOnStartup can verify the license file against the public
 * key and record the outcome in one LicenseValidationState. That state object is also published as
 * a bean. It is handed to whichever request guard the mode property selects: the early filter
 * (also used when mode is unset), the plain filter, or an MVC interceptor in the nested
 * configuration. Paths with a classpath: prefix are turned into absolute file paths before a
 * LicenseValidator is built.
 */
package com.unicom.license.config;

import com.unicom.license.core.LicenseValidationState;
import com.unicom.license.core.LicenseValidator;
import com.unicom.license.exception.LicenseValidationException;
import com.unicom.license.filter.EarlyLicenseValidatorFilter;
import com.unicom.license.filter.LicenseValidatorFilter;
import com.unicom.license.interceptor.LicenseValidatorInterceptor;
import com.unicom.license.scheduler.LicenseScheduledValidator;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * License Validator 自动配置类
 */
@Configuration
@EnableConfigurationProperties(LicenseValidatorProperties.class)
@EnableScheduling
public class LicenseValidatorAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(LicenseValidatorAutoConfiguration.class);

    private final LicenseValidatorProperties properties;
    private final ResourceLoader resourceLoader;
    private final LicenseValidationState validationState = new LicenseValidationState();

    public LicenseValidatorAutoConfiguration(LicenseValidatorProperties properties, ResourceLoader resourceLoader) {
        this.properties = properties;
        this.resourceLoader = resourceLoader;

        if (properties.isEnabled()) {
            logger.debug("==== License Validator 许可证验证器已启用 (严格模式：启动时验证) ====");
        } else {
            logger.debug("==== License Validator 许可证验证器已启用 (宽松模式：启动时不验证) ====");
        }
        logger.debug("许可证文件路径: {}", properties.getLicensePath());
        logger.debug("公钥文件路径: {}", properties.getPublicKeyPath());
        logger.debug("验证实现方式: {}", properties.getMode());
        // Startup validation needs both flags. For example, enabled=true with
        // validate-on-startup=false logs false here and matches the second early return in
        // validateOnStartup.
        logger.debug("启动时验证: {} (enabled: {}, validate-on-startup: {})",
                   properties.isEnabled() && properties.isValidateOnStartup(),
                   properties.isEnabled(),
                   properties.isValidateOnStartup());
        logger.debug("验证失败处理方式: {}", properties.getFailureAction());
        // The interval is shown in hours, so the default 43200 seconds prints as 12.0.
        logger.debug("定时验证: {}, 间隔: {}小时", properties.getScheduler().isEnabled(), properties.getScheduler().getIntervalSeconds() / 3600.0);

        // By this point Spring has already bound LicenseValidatorProperties, so the check sees the
        // configured values. Letting the exception escape the constructor means this configuration
        // bean cannot be created.
        try {
            properties.validateSecuritySettings();
        } catch (Exception e) {
            logger.error("许可证验证器配置安全检查失败: {}", e.getMessage());
            throw e; // 重新抛出异常，阻止应用启动
        }
    }

    /**
     * 创建许可证验证器Bean
     * 仅当enabled=true时才创建验证器Bean（用于注入使用）
     */
    @Bean
    @ConditionalOnProperty(prefix = "license.validator", name = "enabled", havingValue = "true")
    public LicenseValidator licenseValidator() throws LicenseValidationException {
        // Only the public key is resolved here. Any failure, including a missing classpath
        // resource, is rewrapped as LicenseValidationException.
        try {
            // 解析资源路径
            String publicKeyPath = resolveResourcePath(properties.getPublicKeyPath());
            return new LicenseValidator(publicKeyPath);
        } catch (Exception e) {
            logger.error("创建许可证验证器失败", e);
            throw new LicenseValidationException("创建许可证验证器失败: " + e.getMessage(), e);
        }
    }

    /**
     * 许可证验证状态
     */
    @Bean
    public LicenseValidationState licenseValidationState() {
        // Created regardless of enabled or mode, so the filters, the interceptor and the startup
        // check share one instance. Calls to licenseValidationState() elsewhere in this class go
        // through the @Configuration proxy and return this same singleton. The startup check runs
        // while this configuration is still being created, before the proxy can serve the bean,
        // so it uses the field directly.
        return validationState;
    }

    /**
     * 定时验证器
     * 仅当定时验证启用时才创建
     * 注意：即使enabled=false，如果配置了scheduler.enabled=true，也会创建scheduler
     */
    @Bean
    @ConditionalOnProperty(prefix = "license.validator.scheduler", name = "enabled",
                          havingValue = "true", matchIfMissing = true)
    public LicenseScheduledValidator licenseScheduledValidator(ApplicationContext applicationContext) {
        // With matchIfMissing=true the scheduler exists unless scheduler.enabled is explicitly
        // false, whatever license.validator.enabled says. It receives the ApplicationContext, not
        // the licenseValidator bean, which does not exist when enabled=false.
        return new LicenseScheduledValidator(properties, resourceLoader, applicationContext);
    }

    /**
     * 配置属性Bean
     * 使用Primary注解标记为主要Bean
     */
    @Bean(name = "licenseValidatorProperties")
    @Primary
    public LicenseValidatorProperties licenseValidatorProperties() {
        // Publishes the instance that was injected into the constructor. @Primary makes injection
        // by type pick it over the LicenseValidatorProperties bean that
        // @EnableConfigurationProperties registers.
        return properties;
    }

    /**
     * 超早期过滤器
     * 仅当配置为EARLY_FILTER模式(默认)时生效
     */
    @Bean
    @ConditionalOnProperty(prefix = "license.validator", name = "mode", havingValue = "EARLY_FILTER", matchIfMissing = true)
    @ConditionalOnWebApplication
    public FilterRegistrationBean<EarlyLicenseValidatorFilter> earlyLicenseValidatorFilter() {
        FilterRegistrationBean<EarlyLicenseValidatorFilter> registrationBean = new FilterRegistrationBean<>();
        EarlyLicenseValidatorFilter filter = new EarlyLicenseValidatorFilter(properties, resourceLoader, licenseValidationState());
        registrationBean.setFilter(filter);
        registrationBean.addUrlPatterns("/*");
        // The registration order is read from the filter itself, so the two cannot drift apart.
        registrationBean.setOrder(filter.getOrder());
        registrationBean.setName("earlyLicenseValidatorFilter");
        logger.debug("超早期许可证验证过滤器已注册 (EARLY_FILTER模式，绝对最高优先级: {})", filter.getOrder());
        return registrationBean;
    }

    /**
     * 验证过滤器 - 注册为Servlet Filter
     * 仅当配置为FILTER模式时生效
     */
    @Bean
    @ConditionalOnProperty(prefix = "license.validator", name = "mode", havingValue = "FILTER")
    @ConditionalOnWebApplication
    public FilterRegistrationBean<LicenseValidatorFilter> licenseValidatorFilter() {
        FilterRegistrationBean<LicenseValidatorFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new LicenseValidatorFilter(properties, resourceLoader, licenseValidationState()));
        registrationBean.addUrlPatterns("/*");
        // This leaves 100 order slots ahead of this filter.
        registrationBean.setOrder(Integer.MIN_VALUE + 100); // 超高优先级
        registrationBean.setName("licenseValidatorFilter");
        logger.debug("许可证验证过滤器已注册 (Filter模式，超高优先级: {})", Integer.MIN_VALUE + 100);
        return registrationBean;
    }

    /**
     * 拦截器配置 - 注册为Web请求拦截器
     * 仅当配置为INTERCEPTOR模式时生效
     */
    @Configuration
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "license.validator", name = "mode", havingValue = "INTERCEPTOR")
    public static class WebConfiguration implements WebMvcConfigurer {

        private static final Logger logger = LoggerFactory.getLogger(WebConfiguration.class);

        private final LicenseValidatorProperties properties;
        private final ResourceLoader resourceLoader;
        private final LicenseValidationState validationState;

        /**
         * The state is injected as a bean here, and it resolves to the outer class's
         * validationState field through the licenseValidationState bean method.
         */
        public WebConfiguration(LicenseValidatorProperties properties, ResourceLoader resourceLoader, LicenseValidationState validationState) {
            this.properties = properties;
            this.resourceLoader = resourceLoader;
            this.validationState = validationState;
        }

        @Bean
        public LicenseValidatorInterceptor licenseValidatorInterceptor() {
            return new LicenseValidatorInterceptor(properties, resourceLoader, validationState);
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // 超高优先级拦截所有请求
            registry.addInterceptor(licenseValidatorInterceptor())
                   .addPathPatterns("/**")
                   .order(Integer.MIN_VALUE);
            logger.debug("许可证验证拦截器已注册 (Interceptor模式，最高优先级: {})", Integer.MIN_VALUE);
        }
    }

    /**
     * 启动时验证（仅当enabled=true时执行）
     */
    @PostConstruct
    public void validateOnStartup() {
        // Both flags must be true to validate. Otherwise the method returns without calling
        // markValid or markInvalid.
        if (!properties.isEnabled()) {
            logger.debug("许可证验证器配置为启动时不验证 (enabled: false)");
            return;
        }
        if (!properties.isValidateOnStartup()) {
            logger.debug("许可证验证器配置为启动时不验证 (validate-on-startup: false)");
            return;
        }

        logger.info("开始应用启动时许可证验证...");
        try {
            // 解析文件路径
            String publicKeyPath = resolveResourcePath(properties.getPublicKeyPath());
            String licensePath = resolveResourcePath(properties.getLicensePath());

            // 创建验证器并验证许可证
            LicenseValidator validator = new LicenseValidator(publicKeyPath);
            validator.validateLicense(licensePath);

            // 标记许可证有效
            try {
                // State errors are swallowed, so a problem in the state object cannot turn a valid
                // license into a startup failure.
                validationState.markValid();
            } catch (Exception se) { /* 忽略状态管理错误 */ }

            logger.info("✓ 应用启动时许可证验证成功");
        } catch (Exception e) {
            logger.error("✗ 应用启动时许可证验证失败", e);

            // 标记许可证无效
            try {
                // The exception message becomes the recorded reason. It can be null for exceptions
                // built without a message.
                validationState.markInvalid(e.getMessage());
            } catch (Exception se) { /* 忽略状态管理错误 */ }

            // 根据配置决定如何处理验证失败
            if (properties.getFailureAction() == LicenseValidatorProperties.FailureAction.THROW_EXCEPTION) {
                throw new RuntimeException("许可证验证失败，应用启动被阻止: " + e.getMessage(), e);
            }

            logger.warn("许可证验证失败，但应用继续启动（根据配置设置）");
        }
    }

    /**
     * 解析资源路径
     * 支持classpath:前缀
     */
    private String resolveResourcePath(String path) throws LicenseValidationException {
        try {
            // Paths without the prefix, absolute or relative, are returned unchanged and are not
            // checked for existence. A null path throws NullPointerException, which this method
            // does not catch.
            if (path.startsWith("classpath:")) {
                Resource resource = resourceLoader.getResource(path);
                // getFile() works only for resources on the file system. A classpath resource
                // packed inside a JAR exists but throws FileNotFoundException here, and that ends
                // up as LicenseValidationException.
                if (resource.exists()) {
                    // 如果是文件系统资源，返回文件路径
                    return resource.getFile().getAbsolutePath();
                } else {
                    throw new LicenseValidationException("资源文件不存在: " + path);
                }
            } else {
                return path;
            }
        } catch (IOException e) {
            throw new LicenseValidationException("无法解析资源路径: " + path, e);
        }
    }
}
