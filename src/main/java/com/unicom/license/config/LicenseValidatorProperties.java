/*
 * Holds the license.validator settings that Spring Boot binds from configuration. The defaults
 * turn on strict checking: enabled, validated at startup, startup aborted on failure, early-filter
 * mode, and a scheduler that runs every 12 hours after a 60-second delay. The nested Scheduler
 * carries the periodic-check settings under license.validator.scheduler. Three enums list the
 * startup failure actions, the scheduler failure actions and the request-guard modes. Several
 * setters pass the incoming value to a helper before storing it. validateSecuritySettings hands
 * the whole object to that same helper and is called from the auto-configuration constructor.
 */
package com.unicom.license.config;

import com.unicom.license.internal.ObfuscatedHelper;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * License Validator 配置属性
 */
@ConfigurationProperties(prefix = "license.validator")
public class LicenseValidatorProperties {

    /**
     * 是否启用许可证验证
     */
    private boolean enabled = true;

    /**
     * 许可证文件路径
     * 支持classpath:前缀 或绝对路径
     */
    private String licensePath = "classpath:license.lic";

    /**
     * 公钥文件路径
     * 支持classpath:前缀 或绝对路径
     */
    private String publicKeyPath = "classpath:license_public.pem";

    /**
     * 是否启动时验证
     * 仅当enabled=true时生效
     */
    private boolean validateOnStartup = true;

    /**
     * 验证失败处理方式
     * THROW_EXCEPTION: 抛出异常，阻止应用启动
     * LOG_ERROR: 记录错误日志，应用继续启动
     * RETURN_ERROR: 返回错误响应，阻止请求处理
     */
    private FailureAction failureAction = FailureAction.THROW_EXCEPTION;

    /**
     * 验证失败时的错误消息
     */
    private String failureMessage = "许可证验证失败，请联系软件提供商";

    /**
     * 验证失败时的HTTP状态码（400-599）
     */
    private int failureHttpStatus = 403;

    /**
     * 定时验证配置
     */
    private Scheduler scheduler = new Scheduler();

    /**
     * 验证实现方式
     * EARLY_FILTER: 超早期Web过滤器
     * FILTER: Web过滤器
     * INTERCEPTOR: Web请求拦截器
     */
    private ValidationMode mode = ValidationMode.EARLY_FILTER;

    /**
     * Bound from license.validator.scheduler.*, and the field is pre-filled with an instance, so
     * keys left unset keep these defaults. Field initializers are assigned directly and never pass
     * through the setters' helper calls; for example, failureThreshold starts at 3 without any
     * check.
     */
    public static class Scheduler {

        /**
         * 是否启用定时验证
         */
        private boolean enabled = true;

        /**
         * 定时验证间隔（秒）
         */
        private long intervalSeconds = 43200; // 12小时

        /**
         * 首次验证延迟（秒）
         */
        private long initialDelaySeconds = 60; // 1分钟

        /**
         * 验证失败时的处理方式（定时任务专用）
         */
        private SchedulerFailureAction failureAction = SchedulerFailureAction.LOG_ERROR;

        /**
         * 验证失败达到阈值时，是否禁用定时任务
         * 默认为false，即验证失败只记录，不禁用
         */
        private boolean disableOnFailure = false;

        /**
         * 连续验证失败阈值
         * 当disableOnFailure=true时，连续失败达到此阈值后禁用定时任务
         * 最小值为2
         */
        private int failureThreshold = 3;

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Only disabling triggers the helper's warning, and it does so before the flag is stored.
         * Binding enabled=false therefore emits it while properties are being bound.
         */
        public void setEnabled(boolean enabled) {
            if (!enabled) {
                // 记录定时任务被禁用的警告
                ObfuscatedHelper.outputSecurityWarning("scheduler_disabled");
            }
            this.enabled = enabled;
        }

        public long getIntervalSeconds() {
            return intervalSeconds;
        }

        /**
         * The value is stored only if the helper call returns normally. If it throws, binding
         * fails and the previous value stays. The bound handed over is 1 here, compared with 0 for
         * the initial delay.
         */
        public void setIntervalSeconds(long intervalSeconds) {
            ObfuscatedHelper.validateRange(intervalSeconds, 1, "interval-seconds");
            this.intervalSeconds = intervalSeconds;
        }

        public long getInitialDelaySeconds() {
            return initialDelaySeconds;
        }

        public void setInitialDelaySeconds(long initialDelaySeconds) {
            // A bound of 0 is handed to the helper here, unlike the 1 used for the interval.
            ObfuscatedHelper.validateRange(initialDelaySeconds, 0, "initial-delay-seconds");
            this.initialDelaySeconds = initialDelaySeconds;
        }

        public SchedulerFailureAction getFailureAction() {
            return failureAction;
        }

        public void setFailureAction(SchedulerFailureAction failureAction) {
            this.failureAction = failureAction;
        }

        public boolean isDisableOnFailure() {
            return disableOnFailure;
        }

        public void setDisableOnFailure(boolean disableOnFailure) {
            this.disableOnFailure = disableOnFailure;
        }

        public int getFailureThreshold() {
            return failureThreshold;
        }

        public void setFailureThreshold(int failureThreshold) {
            // The 2 handed to the helper matches the minimum stated in the field's comment. The
            // default of 3 never goes through this check.
            ObfuscatedHelper.validateRange(failureThreshold, 2, "failure-threshold");
            this.failureThreshold = failureThreshold;
        }
    }

    /**
     * 定时任务验证失败处理方式
     */
    public enum SchedulerFailureAction {
        /**
         * 仅记录错误日志
         */
        LOG_ERROR,

        /**
         * 抛出异常
         */
        THROW_EXCEPTION,

        /**
         * 关闭应用程序
         */
        SHUTDOWN_APPLICATION
    }

    /**
     * 验证实现方式枚举
     */
    public enum ValidationMode {
        /**
         * 超早期Web过滤器（EarlyFilter）
         */
        EARLY_FILTER,

        /**
         * Web过滤器（Filter）
         */
        FILTER,

        /**
         * Web请求拦截器（HandlerInterceptor）
         * 拦截所有请求
         */
        INTERCEPTOR
    }

    /**
     * 验证失败处理方式枚举
     */
    public enum FailureAction {
        /**
         * 抛出异常，阻止应用启动
         * 适用于对许可证要求非常严格的场景
         */
        THROW_EXCEPTION,

        /**
         * 记录错误日志，应用继续启动
         * 适用于需要优雅降级的场景
         */
        LOG_ERROR,

        /**
         * 返回错误响应，阻止请求处理
         * 适用于Web应用
         */
        RETURN_ERROR
    }

    // Getters and Setters
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLicensePath() {
        return licensePath;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    public String getPublicKeyPath() {
        return publicKeyPath;
    }

    public void setPublicKeyPath(String publicKeyPath) {
        this.publicKeyPath = publicKeyPath;
    }

    public boolean isValidateOnStartup() {
        return validateOnStartup;
    }

    public void setValidateOnStartup(boolean validateOnStartup) {
        this.validateOnStartup = validateOnStartup;
    }

    public FailureAction getFailureAction() {
        return failureAction;
    }

    public void setFailureAction(FailureAction failureAction) {
        this.failureAction = failureAction;
    }

  
    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public int getFailureHttpStatus() {
        return failureHttpStatus;
    }

    /**
     * Unlike the scheduler setters, the check here is inline. For example, 404 is stored, while
     * 302 or 600 throws IllegalArgumentException and binding fails. The default 403 is assigned
     * directly and is already in range.
     */
    public void setFailureHttpStatus(int failureHttpStatus) {
        // 只接受400-599范围内的状态码
        if (failureHttpStatus >= 400 && failureHttpStatus <= 599) {
            this.failureHttpStatus = failureHttpStatus;
        } else {
            throw new IllegalArgumentException("失败HTTP状态码必须在400-599范围内，当前设置: " + failureHttpStatus);
        }
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * The shortcut getters further down read through this reference, so they reflect whichever
     * Scheduler instance was set last.
     */
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public ValidationMode getMode() {
        return mode;
    }

    /**
     * Which guard gets registered is decided by the mode property key in the environment. The
     * auto-configuration only logs this field.
     */
    public void setMode(ValidationMode mode) {
        this.mode = mode;
    }

    /**
     * 安全配置验证方法
     */
    public void validateSecuritySettings() {
        // Called from the auto-configuration constructor after binding, so the helper sees every
        // bound value. Anything the helper throws propagates to that constructor.
        ObfuscatedHelper.performSecurityValidation(this);
    }

    /**
     * 获取定时任务功能状态
     *
     * @return 定时任务功能是否启用
     */
    public boolean isSchedulerEnabled() {
        // Reads the bound flag. The scheduler bean's condition reads the property key instead,
        // with matchIfMissing=true.
        return scheduler.isEnabled();
    }

    /**
     * 获取验证失败处理方式
     *
     * @return 验证失败处理方式
     */
    public FailureAction getFailureActionType() {
        // Returns the same field as getFailureAction, which is the startup failure action, not the
        // scheduler's.
        return failureAction;
    }

  
    /**
     * 获取定时验证间隔
     *
     * @return 定时验证间隔（秒）
     */
    public long getSchedulerInterval() {
        // The value is in seconds, 43200 by default, not in hours.
        return scheduler.getIntervalSeconds();
    }

  
    /**
     * 获取定时任务失败阈值
     *
     * @return 定时任务失败阈值
     */
    public int getSchedulerThreshold() {
        // The value comes from Scheduler, where the setter hands a bound of 2 to the helper.
        return scheduler.getFailureThreshold();
    }
}
