/*
 * Drives LicenseScheduledValidator through the auto-configuration while licence files are
 * rewritten during each test. It covers timed runs that track the file, a failure threshold
 * combined with disabling, throwing or shutting down, and the manual controls. runner writes the
 * licence and key, sets failure-action LOG_ERROR so that an expired licence does not stop the
 * context, and prefixes each extra setting with license.validator.scheduler. await polls every 100
 * ms and fails after 15 seconds.
 */
package com.unicom.license.scheduler;

import static com.unicom.license.TestVendor.sign;
import static com.unicom.license.TestVendor.xml;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.unicom.license.TestVendor;
import com.unicom.license.config.LicenseValidatorAutoConfiguration;
import com.unicom.license.core.LicenseValidationState;
import com.unicom.license.core.LicenseValidationState.State;
import com.unicom.license.exception.LicenseValidationException;
import com.unicom.license.scheduler.LicenseScheduledValidator.ValidationStatistics;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class LicenseScheduledValidatorTest {

    @TempDir
    Path dir;

    /**
     * Set by runner so that tests can overwrite the same file later.
     */
    private Path licence;

    private ApplicationContextRunner runner(String content, String... schedulerSettings) throws Exception {
        licence = TestVendor.write(dir.resolve("license.lic"), content);
        // The scheduler's own failure-action, used in one test, is a separate key from this
        // top-level LOG_ERROR.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(LicenseValidatorAutoConfiguration.class))
                .withPropertyValues("license.validator.license-path=" + licence,
                        "license.validator.public-key-path=" + TestVendor.writePublicKey(dir),
                        "license.validator.failure-action=LOG_ERROR");
        for (String setting : schedulerSettings) {
            runner = runner.withPropertyValues("license.validator.scheduler." + setting);
        }
        return runner;
    }

    private static String valid() throws Exception {
        return sign(xml(""));
    }

    private static String expired() throws Exception {
        return sign(xml("2020-01-01", "2021-01-01", ""));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait ends with an assertion failure, not a timeout exception, once 15 seconds have
        // passed.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition not met in 15 s").isLessThan(deadline);
            Thread.sleep(100);
        }
    }

    @Test
    void scheduledRunsFollowTheLicenceFile() throws Exception {
        // No initial delay and a one-second interval, so the state follows each rewrite of the
        // file within a few runs.
        runner(valid(), "initial-delay-seconds=0", "interval-seconds=1").run(context -> {
            LicenseValidationState state = context.getBean(LicenseValidationState.class);
            LicenseScheduledValidator scheduler = context.getBean(LicenseScheduledValidator.class);
            await(() -> scheduler.getStatistics().getSuccessfulValidations() >= 1);
            TestVendor.write(licence, expired());
            await(() -> state.getState() == State.INVALID);
            TestVendor.write(licence, valid());
            await(() -> state.getState() == State.VALID);
        });
    }

    @Test
    void thresholdWithDisableOnFailureStopsTheRuns() throws Exception {
        runner(expired(), "failure-threshold=2", "disable-on-failure=true").run(context -> {
            LicenseScheduledValidator scheduler = context.getBean(LicenseScheduledValidator.class);
            scheduler.triggerValidation();
            // One failure is below the threshold of 2, so the scheduler stays enabled.
            assertThat(scheduler.getStatistics().isEnabled()).isTrue();
            scheduler.triggerValidation();
            scheduler.triggerValidation();
            ValidationStatistics statistics = scheduler.getStatistics();
            // The second failure reaches the threshold and disables the scheduler. The third
            // trigger is then ignored, so the total stays at 2 while the context stays up.
            assertThat(statistics.isEnabled()).isFalse();
            assertThat(statistics.getTotalValidations()).isEqualTo(2);
            assertThat(context.isActive()).isTrue();
        });
    }

    @Test
    void thresholdWithThrowExceptionEndsTheRunInIt() throws Exception {
        // Here failure-action is the scheduler key, so THROW_EXCEPTION makes the run that reaches
        // the threshold throw.
        runner(expired(), "failure-threshold=2", "failure-action=THROW_EXCEPTION").run(context -> {
            LicenseScheduledValidator scheduler = context.getBean(LicenseScheduledValidator.class);
            scheduler.triggerValidation();
            // The second failure throws an IllegalStateException that wraps the
            // LicenseValidationException.
            assertThatThrownBy(scheduler::triggerValidation)
                    .isInstanceOf(IllegalStateException.class)
                    .hasMessageContaining("连续验证失败 2 次")
                    .hasCauseInstanceOf(LicenseValidationException.class);
        });
    }

    @Test
    void thresholdWithShutdownClosesTheApplication() throws Exception {
        runner(expired(), "failure-threshold=2", "failure-action=SHUTDOWN_APPLICATION").run(context -> {
            LicenseScheduledValidator scheduler = context.getBean(LicenseScheduledValidator.class);
            scheduler.triggerValidation();
            scheduler.triggerValidation();
            // The context is still active right after the threshold run, so closing happens
            // asynchronously and has to be awaited.
            assertThat(context.isActive()).isTrue();
            await(() -> !context.isActive());
        });
    }

    @Test
    void controlsCountSetAndReset() throws Exception {
        runner(expired()).run(context -> {
            LicenseValidationState state = context.getBean(LicenseValidationState.class);
            LicenseScheduledValidator scheduler = context.getBean(LicenseScheduledValidator.class);
            scheduler.triggerValidation();
            scheduler.triggerValidation();
            // No threshold is set here, and two failures leave the consecutive counter at 2.
            assertThat(scheduler.getStatistics().getConsecutiveFailures()).isEqualTo(2);

            // Resetting clears only the consecutive count; the total of 2 is kept.
            scheduler.resetFailureCounter();
            ValidationStatistics statistics = scheduler.getStatistics();
            assertThat(statistics.getConsecutiveFailures()).isZero();
            assertThat(statistics.getTotalValidations()).isEqualTo(2);

            TestVendor.write(licence, valid());
            scheduler.triggerValidation();
            // A valid file makes the next run succeed and sets the shared state to VALID.
            assertThat(scheduler.getStatistics().getSuccessfulValidations()).isEqualTo(1);
            assertThat(state.getState()).isEqualTo(State.VALID);

            // A null message is replaced in the shared state by the fixed text 手动设置.
            scheduler.setValidationState(false, null);
            assertThat(state.getState()).isEqualTo(State.INVALID);
            assertThat(state.getFailureMessage()).isEqualTo("手动设置");

            // Once the scheduler is disabled, a trigger does not run, so the total stays at 3 from
            // the runs above.
            scheduler.setEnabled(false);
            scheduler.triggerValidation();
            assertThat(scheduler.getStatistics().getTotalValidations()).isEqualTo(3);
        });
    }
}
