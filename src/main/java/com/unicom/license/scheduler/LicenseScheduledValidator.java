/*
 * Runs a periodic license check, recording each outcome in atomic counters and in a shared
 * LicenseValidationState bean. Each run resolves the configured public key and license paths and
 * hands them to SecureValidator. init looks up the state bean and may turn the scheduler off from
 * configuration. scheduledValidate serves both timed runs and manual triggers. A failure marks the
 * state invalid, and when the consecutive-failure count equals the configured threshold, the
 * configured failure action runs: shut down the application, throw, or just log. getStatistics
 * returns the counters and timestamps as an immutable ValidationStatistics snapshot.
 */
package com.unicom.license.scheduler;

import com.unicom.license.config.LicenseValidatorProperties;
import com.unicom.license.core.LicenseValidationState;
import com.unicom.license.core.LicenseValidator;
import com.unicom.license.exception.LicenseValidationException;
import com.unicom.license.internal.SecureValidator;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时验证许可证
 */
@Component
public class LicenseScheduledValidator {
    
    private static final Logger logger = LoggerFactory.getLogger(LicenseScheduledValidator.class);
    
    private final LicenseValidatorProperties properties;
    private final ResourceLoader resourceLoader;
    private final ApplicationContext applicationContext;

    private volatile LicenseValidator licenseValidator;
    /**
     * Fetched from the context in init rather than injected, and stays null if that lookup fails;
     * a failed run then retries the lookup before updating it.
     */
    private LicenseValidationState validationState;
    
    // 定时任务状态
    private volatile boolean enabled = true;
    /**
     * Reset to zero by every successful run and by resetFailureCounter; the threshold check
     * compares this value for equality.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Incremented for every run that passes the enabled check, success or failure, so total minus
     * successful gives the failed count.
     */
    private final AtomicLong totalValidations = new AtomicLong(0);
    private final AtomicLong successfulValidations = new AtomicLong(0);
    private volatile LocalDateTime lastValidationTime;
    private volatile LocalDateTime lastSuccessTime;
    
    // 构造函数注入
    public LicenseScheduledValidator(
            LicenseValidatorProperties properties,
            ResourceLoader resourceLoader,
            ApplicationContext applicationContext
    ) {
        this.properties = properties;
        this.resourceLoader = resourceLoader;
        this.applicationContext = applicationContext;
    }
    
    /**
     * 在Bean初始化后获取状态Bean
     */
    @PostConstruct
    public void init() {
        try {
            this.validationState = applicationContext.getBean(LicenseValidationState.class);
            logger.info("成功获取许可证验证状态Bean: {}", validationState != null ? "已获取" : "获取失败");
        } catch (Exception e) {
            // getBean throws when no matching bean exists; the exception is only logged and
            // validationState stays null.
            logger.error("获取许可证验证状态Bean失败: {}", e.getMessage());
        }
        
        // 初始化检查
        if (!properties.getScheduler().isEnabled()) {
            logger.info("许可证定时验证已禁用 (scheduler.enabled: false)");
            this.enabled = false;
            return;
        }
        
        logger.info("许可证定时验证器初始化完成");
        // Example: an interval of 86400 seconds logs as 24.0 hours.
        logger.info("验证间隔: {} 秒 ({} 小时)", 
                properties.getScheduler().getIntervalSeconds(),
                properties.getScheduler().getIntervalSeconds() / 3600.0);
        logger.info("初始延迟: {} 秒", properties.getScheduler().getInitialDelaySeconds());
        logger.info("失败阈值: {} 次", properties.getScheduler().getFailureThreshold());
        logger.info("失败处理方式: {}", properties.getScheduler().getFailureAction());
    }
    
    /**
     * 定时验证许可证
     * 验证间隔和初始延迟由配置属性决定
     */
    @Scheduled(
            fixedDelayString = "#{@licenseValidatorProperties.scheduler.intervalSeconds * 1000}",
            initialDelayString = "#{@licenseValidatorProperties.scheduler.initialDelaySeconds * 1000}"
    )
    public void scheduledValidate() {
        // The SpEL expressions convert the configured seconds to milliseconds, so intervalSeconds
        // 3600 gives a 3,600,000 ms fixed delay, counted from the end of one run to the start of
        // the next. A disabled run returns before touching any counter.
        if (!enabled) {
            return;
        }
        
        // The count is taken before validating so that the log lines of this run carry its number.
        long validationCount = totalValidations.incrementAndGet();
        lastValidationTime = LocalDateTime.now();
        
        logger.info("开始第 {} 次定时许可证验证...", validationCount);
        
        try {
            // 执行验证
            performValidation();
            
            // 验证成功，重置失败计数
            consecutiveFailures.set(0);
            // Reached only when performValidation returned without throwing.
            successfulValidations.incrementAndGet();
            lastSuccessTime = LocalDateTime.now();
            
            // 更新状态
            if (validationState != null) {
                validationState.markValid();
                logger.debug("已更新许可证验证状态为: VALID");
            } else {
                logger.warn("validationState为null，无法更新状态");
            }
            
            logger.info("✓ 第 {} 次定时许可证验证成功", validationCount);
            
        } catch (Exception e) {
            // 验证失败
            int failures = consecutiveFailures.incrementAndGet();
            // Any exception counts as a failure, including wrapped path-resolution errors from
            // resolveResourcePath.
            logger.error("✗ 第 {} 次定时许可证验证失败 (连续失败 {} 次): {}",
                    validationCount, failures, e.getMessage());
            
            // 更新状态
            if (validationState != null) {
                validationState.markInvalid(e.getMessage());
                logger.info("已更新许可证验证状态为: INVALID, 原因: {}", e.getMessage());
            } else {
                logger.warn("validationState为null，尝试重新获取Bean");
                try {
                    // Retries the lookup that may have failed in init; on success the field keeps
                    // the bean for later runs.
                    this.validationState = applicationContext.getBean(LicenseValidationState.class);
                    if (validationState != null) {
                        validationState.markInvalid(e.getMessage());
                        logger.info("重新获取Bean成功，已更新状态为: INVALID");
                    }
                } catch (Exception ex) {
                    logger.error("重新获取validationState Bean失败: {}", ex.getMessage());
                }
            }

            // 验证失败后请求将被拦截；连续失败达到阈值时按定时任务的失败处理方式处理
            logger.warn("许可证验证失败，后续请求将被拦截");
            // Equality, not at-least: with a threshold of 3 the action runs on the third
            // consecutive failure only, and later failures skip it until a success or
            // resetFailureCounter brings the count back to zero. If the action throws, the
            // exception leaves this catch block, so the statistics below are not logged for that
            // run.
            if (failures == properties.getScheduler().getFailureThreshold()) {
                handleFailureThresholdReached(failures, e);
            }
        }
        
        // 记录验证统计
        logValidationStatistics();
    }
    
    /**
     * 执行许可证验证
     */
    private void performValidation() throws LicenseValidationException {
        try {
            // 解析路径
            String publicKeyPath = resolveResourcePath(properties.getPublicKeyPath());
            String licensePath = resolveResourcePath(properties.getLicensePath());
            
            // 创建验证器并执行验证
            SecureValidator secureValidator =new SecureValidator(licensePath, publicKeyPath);
            // A fresh SecureValidator is built on every run, so changes to the files on disk are
            // picked up each time.
            secureValidator.performValidation();
            
        } catch (LicenseValidationException e) {
            // Rethrown unchanged so its own message reaches markInvalid; any other exception,
            // including a NullPointerException from a null configured path, is wrapped with a
            // prefix.
            throw e;
        } catch (Exception e) {
            throw new LicenseValidationException("定时验证异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 处理达到失败阈值的情况
     */
    private void handleFailureThresholdReached(int failures, Exception lastException) {
        String message = String.format("许可证连续验证失败 %d 次，达到失败阈值", failures);
        logger.warn("{}，处理方式: {}", message, properties.getScheduler().getFailureAction());
        
        // This runs before the action switch, so even under THROW_EXCEPTION the scheduler is left
        // disabled.
        if (properties.getScheduler().isDisableOnFailure()) {
            logger.warn("根据配置，禁用后续所有许可证验证");
            enabled = false;
        }

        switch (properties.getScheduler().getFailureAction()) {
            case SHUTDOWN_APPLICATION:
                shutdownApplication(message);
                break;
            case THROW_EXCEPTION:
                // Propagates out of scheduledValidate to whoever called it: the scheduler thread,
                // or the caller of triggerValidation.
                throw new IllegalStateException(message, lastException);
            default:
                logger.warn("{}，应用继续运行", message);
        }
    }
    
    /**
     * 优雅关闭应用
     */
    private void shutdownApplication(String reason) {
        logger.warn("开始优雅关闭应用: {}", reason);
        
        // A separate thread lets the scheduled task finish first. After five seconds,
        // SpringApplication.exit closes the context, with an exit code generator that returns 1.
        new Thread(() -> {
            try {
                // 等待5秒后关闭
                Thread.sleep(5000);
                // 使用Spring Application优雅关闭
                SpringApplication.exit(applicationContext, () -> 1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; in that case the context is not closed.
                Thread.currentThread().interrupt();
                logger.error("应用关闭过程被中断", e);
            }
        }, "license-validator-shutdown").start();
    }
    
    /**
     * 记录验证统计信息
     */
    private void logValidationStatistics() {
        long total = totalValidations.get();
        long successful = successfulValidations.get();
        // Derived rather than stored. Example: 10 total and 7 successful give 3 failed.
        long failed = total - successful;
        int consecutive = consecutiveFailures.get();
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Before the first run the timestamps are null and the placeholder text is logged instead.
        String lastValidation = lastValidationTime != null ? lastValidationTime.format(formatter) : "未知";
        String lastSuccess = lastSuccessTime != null ? lastSuccessTime.format(formatter) : "未知";
        
        logger.info("许可证验证统计 - 总计: {}, 成功: {}, 失败: {}, 连续失败: {}",
                total, successful, failed, consecutive);
        logger.debug("最后验证时间: {}, 最后成功时间: {}", lastValidation, lastSuccess);
    }
    
    /**
     * 解析资源路径
     */
    private String resolveResourcePath(String path) throws LicenseValidationException {
        try {
            // Plain file-system paths are returned unchanged without checking that they exist.
            if (!path.startsWith("classpath:")) {
                return path;
            }
            
            Resource resource = resourceLoader.getResource(path);
            if (!resource.exists()) {
                throw new LicenseValidationException("资源文件不存在: " + path);
            }
            
            // getFile works only when the classpath resource is a real file. A resource packed
            // inside a jar throws an IOException, which is wrapped as a validation failure.
            return resource.getFile().getAbsolutePath();
        } catch (IOException e) {
            throw new LicenseValidationException("无法解析资源路径: " + path, e);
        }
    }
    
    /**
     * 手动触发验证
     */
    public void triggerValidation() {
        logger.info("手动触发许可证验证");
        // Runs on the caller's thread, sharing the counters with timed runs, so it can reach the
        // failure threshold and trigger its action. It does nothing while disabled.
        scheduledValidate();
    }
    
    /**
     * 设置验证状态
     * @param isValid 是否有效
     * @param message 状态消息
     */
    public void setValidationState(boolean isValid, String message) {
        if (validationState != null) {
            if (isValid) {
                validationState.markValid();
                logger.info("手动设置许可证状态为: VALID");
            } else {
                // A null message is replaced so that the state always gets a reason.
                validationState.markInvalid(message != null ? message : "手动设置");
                logger.info("手动设置许可证状态为: INVALID, 原因: {}", message);
            }
        } else {
            logger.warn("validationState为null，无法手动设置状态");
        }
    }
    
    /**
     * 获取定时任务统计信息
     */
    public ValidationStatistics getStatistics() {
        // Each value is read separately, so a run finishing at the same moment can leave the
        // snapshot's fields slightly out of step.
        return new ValidationStatistics(
                totalValidations.get(),
                successfulValidations.get(),
                consecutiveFailures.get(),
                lastValidationTime,
                lastSuccessTime,
                enabled
        );
    }
    
    /**
     * 启用/禁用定时验证
     */
    public void setEnabled(boolean enabled) {
        // Only gates future runs; counters and the validation state are left as they are.
        this.enabled = enabled;
        logger.info("许可证定时验证已{}", enabled ? "启用" : "禁用");
    }
    
    /**
     * 重置失败计数器
     */
    public void resetFailureCounter() {
        // Totals and timestamps are kept; only the streak that drives the threshold check starts
        // over.
        consecutiveFailures.set(0);
        logger.info("许可证验证失败计数器已重置");
    }
    
    @PreDestroy
    public void shutdown() {
        logger.info("许可证定时验证器正在关闭...");
        // Logs final totals when the context closes.
        logValidationStatistics();
    }
    
    /**
     * 统计信息类
     */
    public static class ValidationStatistics {
        private final long totalValidations;
        private final long successfulValidations;
        private final int consecutiveFailures;
        private final LocalDateTime lastValidationTime;
        private final LocalDateTime lastSuccessTime;
        private final boolean enabled;
        
        public ValidationStatistics(long totalValidations, long successfulValidations,
                                  int consecutiveFailures, LocalDateTime lastValidationTime,
                                  LocalDateTime lastSuccessTime, boolean enabled) {
            this.totalValidations = totalValidations;
            this.successfulValidations = successfulValidations;
            this.consecutiveFailures = consecutiveFailures;
            this.lastValidationTime = lastValidationTime;
            this.lastSuccessTime = lastSuccessTime;
            this.enabled = enabled;
        }
        
        // Getters
        public long getTotalValidations() { return totalValidations; }
        public long getSuccessfulValidations() { return successfulValidations; }
        /**
         * Same derivation as in logValidationStatistics, computed from the snapshot's own values.
         */
        public long getFailedValidations() { return totalValidations - successfulValidations; }
        public int getConsecutiveFailures() { return consecutiveFailures; }
        public LocalDateTime getLastValidationTime() { return lastValidationTime; }
        public LocalDateTime getLastSuccessTime() { return lastSuccessTime; }
        public boolean isEnabled() { return enabled; }
        public double getSuccessRate() {
            // Example: 3 successes out of 4 runs gives 0.75. With no runs it returns 0.0 instead
            // of dividing by zero.
            return totalValidations > 0 ? (double) successfulValidations / totalValidations : 0.0;
        }
        
        @Override
        public String toString() {
            // The rate is scaled by 100 and the doubled percent sign prints a literal percent, so
            // 0.75 appears as 75.00%.
            return String.format(
                "ValidationStatistics{total=%d, successful=%d, failed=%d, " +
                "consecutiveFailures=%d, successRate=%.2f%%, enabled=%s, " +
                "lastValidation=%s, lastSuccess=%s}",
                totalValidations, successfulValidations, getFailedValidations(),
                consecutiveFailures, getSuccessRate() * 100, enabled,
                lastValidationTime, lastSuccessTime
            );
        }
    }
}
