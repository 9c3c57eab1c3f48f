/*
 * Tracks the result of the latest license check so other threads can decide whether to serve
 * calls. markValid and markInvalid overwrite the state and stamp the check time, while the getters
 * and getStatusInfo only read. The state starts as UNKNOWN, which isRequestAllowed treats the same
 * as INVALID.
 */
package com.unicom.license.core;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

// 轻量级状态机（有状态校验）
public class LicenseValidationState {
    // 校验状态
    public enum State {
        UNKNOWN,  // 未初始化
        VALID,    // 校验通过（允许接口调用）
        INVALID   // 校验失败（禁止接口调用）
    }

    private final AtomicReference<State> state = new AtomicReference<>(State.UNKNOWN);
    private volatile String failureMessage; // 失败原因
    /**
     * The volatile fields are written one at a time, not as a unit, so a reader running alongside
     * a mark call may briefly see the new state next to the older timestamps or message.
     */
    private volatile LocalDateTime lastCheckedTime; // 最后校验时间
    private volatile LocalDateTime lastSuccessTime; // 最后成功时间
    private volatile LocalDateTime lastFailureTime; // 最后失败时间

    // 标记为校验通过
    public void markValid() {
        state.set(State.VALID);
        failureMessage = null;
        // The clock is read once and the same instant is copied into lastSuccessTime, so both
        // times are equal after a success. lastFailureTime keeps the previous failure.
        lastCheckedTime = LocalDateTime.now();
        lastSuccessTime = lastCheckedTime;
    }

    // 标记为校验失败
    public void markInvalid(String message) {
        state.set(State.INVALID);
        failureMessage = message;
        lastCheckedTime = LocalDateTime.now();
        // lastSuccessTime is left untouched, so it still shows when the license last passed.
        lastFailureTime = lastCheckedTime;
    }

    // 获取当前状态
    public State getState() {
        return state.get();
    }

    // 判断是否允许接口调用
    public boolean isRequestAllowed() {
        return state.get() == State.VALID;
    }

    // 获取失败原因（用于错误提示）
    public String getFailureMessage() {
        return failureMessage;
    }

    // 获取最后校验时间
    public LocalDateTime getLastCheckedTime() {
        return lastCheckedTime;
    }

    // 获取最后成功时间
    public LocalDateTime getLastSuccessTime() {
        return lastSuccessTime;
    }

    // 获取最后失败时间
    public LocalDateTime getLastFailureTime() {
        return lastFailureTime;
    }

    // 获取状态信息（用于日志和监控）
    public String getStatusInfo() {
        return String.format("State: %s, LastChecked: %s, LastSuccess: %s, LastFailure: %s, FailureMsg: %s",
                state.get(),
                lastCheckedTime != null ? lastCheckedTime.toString() : "null",
                lastSuccessTime != null ? lastSuccessTime.toString() : "null",
                lastFailureTime != null ? lastFailureTime.toString() : "null",
                failureMessage != null ? failureMessage : "null");
    }
}
