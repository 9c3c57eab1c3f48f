/*
 * Starts a real web application around a bare host controller and checks the starter end to end.
 * It covers startup validation, refusal and release of requests in each guarding mode, range
 * checks on settings, and warnings for weakening settings. Full runs go through start and get over
 * HTTP on a random port. Lighter checks use an ApplicationContextRunner that loads only the
 * auto-configuration. Every test gets a fresh temporary directory for the licence and the public
 * key.
 */
package com.unicom.license.config;

import static com.unicom.license.TestVendor.sign;
import static com.unicom.license.TestVendor.xml;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.unicom.license.TestVendor;
import com.unicom.license.core.LicenseValidationState;
import com.unicom.license.core.LicenseValidator;
import com.unicom.license.scheduler.LicenseScheduledValidator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 在一个宿主Web应用中运行：starter经spring.factories注册，宿主没有自己的许可证代码
 */
@ExtendWith(OutputCaptureExtension.class)
class LicenseValidatorAutoConfigurationTest {

    /**
     * Host with one endpoint and no licence code of its own, so whatever guards /hello comes from
     * the auto-configuration.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class Host {
        @GetMapping("/hello")
        String hello() {
            return "hello";
        }
    }

    @TempDir
    Path dir;

    private ConfigurableApplicationContext start(Path licence, String... settings) throws Exception {
        // Port 0 lets the server pick a free port. The public key is written again into the
        // temporary directory on every start.
        List<String> args = new ArrayList<>(Arrays.asList("--server.port=0",
                "--license.validator.license-path=" + licence,
                "--license.validator.public-key-path=" + TestVendor.writePublicKey(dir)));
        // Per-test settings come after the path arguments and are passed as command-line
        // arguments.
        args.addAll(Arrays.asList(settings));
        return new SpringApplicationBuilder(Host.class).run(args.toArray(new String[0]));
    }

    private static ResponseEntity<String> get(ConfigurableApplicationContext context) {
        // The real port is read back from the running web server because 0 was requested.
        int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        return new TestRestTemplate().getForEntity("http://localhost:" + port + "/hello", String.class);
    }

    @Test
    void startUpVerifiesTheLicence() throws Exception {
        Path licence = TestVendor.write(dir.resolve("license.lic"), sign(xml("")));
        try (ConfigurableApplicationContext context = start(licence, "--license.validator.enabled=true")) {
            // A valid signed licence gives the VALID state, the validator bean accepts the same
            // file again, and /hello answers 200.
            assertThat(context.getBean(LicenseValidationState.class).getState()).isEqualTo(LicenseValidationState.State.VALID);
            assertThat(context.getBean(LicenseValidator.class).validateLicense(licence.toString())).isTrue();
            assertThat(get(context).getStatusCodeValue()).isEqualTo(200);
        }
        // With only the path settings, a missing licence file makes startup fail with the blocking
        // message.
        assertThatThrownBy(() -> start(dir.resolve("missing.lic")).close())
                .hasStackTraceContaining("许可证验证失败，应用启动被阻止");
    }

    @ParameterizedTest
    @ValueSource(strings = {"EARLY_FILTER", "FILTER", "INTERCEPTOR"})
    void requestsAreGuardedByTheState(String mode) throws Exception {
        // Signed but expired in 2021. LOG_ERROR keeps the context running with state INVALID, so
        // the refusal can be observed.
        Path licence = TestVendor.write(dir.resolve("license.lic"), sign(xml("2020-01-01", "2021-01-01", "")));
        try (ConfigurableApplicationContext context = start(licence, "--license.validator.mode=" + mode,
                "--license.validator.failure-action=LOG_ERROR",
                "--license.validator.failure-http-status=451",
                "--license.validator.failure-message=许可证无效")) {
            assertThat(context.getBean(LicenseValidationState.class).getState()).isEqualTo(LicenseValidationState.State.INVALID);
            ResponseEntity<String> refused = get(context);
            // On refusal, the configured status 451 and message replace the defaults.
            assertThat(refused.getStatusCodeValue()).isEqualTo(451);
            assertThat(refused.getBody()).isEqualTo("许可证无效");

            // Rewriting the file and forcing one scheduled check flips the state to VALID without
            // a restart. The same endpoint then answers normally.
            TestVendor.write(licence, sign(xml("")));
            context.getBean(LicenseScheduledValidator.class).triggerValidation();
            ResponseEntity<String> allowed = get(context);
            assertThat(allowed.getStatusCodeValue()).isEqualTo(200);
            assertThat(allowed.getBody()).isEqualTo("hello");
        }
    }

    /**
     * Loads only the auto-configuration and no web server, which is enough for the setting checks.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(LicenseValidatorAutoConfiguration.class));

    @ParameterizedTest
    @ValueSource(strings = {"failure-http-status=600", "scheduler.interval-seconds=0"})
    void outOfRangeSettingStopsStartUp(String setting) {
        // Validation is switched off, yet an out-of-range value still fails the context. The
        // failure must name the key, for example failure-http-status for failure-http-status=600.
        runner.withPropertyValues("license.validator.enabled=false", "license.validator." + setting)
                .run(context -> assertThat(context).getFailure()
                        .hasStackTraceContaining(setting.split("=")[0]));
    }

    @Test
    void weakeningSettingsAreWarnedAbout(CapturedOutput output) {
        // Disabling both validation and the scheduler must only warn, not fail. An initial delay
        // of 0 is accepted.
        runner.withPropertyValues("license.validator.enabled=false", "license.validator.scheduler.enabled=false",
                        "license.validator.scheduler.initial-delay-seconds=0")
                .run(context -> {
                    assertThat(context).hasNotFailed().doesNotHaveBean(LicenseValidator.class);
                    // Both warnings follow outputSecurityWarning's format, one with key enabled
                    // and one with scheduler_disabled. With validation off, no LicenseValidator
                    // bean exists.
                    assertThat(output).contains("配置项 enabled 降低", "配置项 scheduler_disabled 降低");
                });
    }
}
