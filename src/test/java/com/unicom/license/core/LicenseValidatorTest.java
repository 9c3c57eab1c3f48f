/*
 * Runs LicenseValidator directly against licence files signed by TestVendor. A plain signed
 * licence passes. Each refused licence must fail with a LicenseValidationException whose message
 * names its reason. Licences bound to this machine's host name, architecture, IP or MAC pass.
 * Every validate call rewrites both the licence and the public key in the temporary directory.
 */
package com.unicom.license.core;

import static com.unicom.license.TestVendor.sign;
import static com.unicom.license.TestVendor.xml;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.unicom.license.TestVendor;
import com.unicom.license.exception.LicenseValidationException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class LicenseValidatorTest {

    @TempDir
    Path dir;

    private boolean validate(String licence) throws Exception {
        Path file = TestVendor.write(dir.resolve("license.lic"), licence);
        return new LicenseValidator(TestVendor.writePublicKey(dir).toString()).validateLicense(file.toString());
    }

    @Test
    void licenceSignedByTheVendorPasses() throws Exception {
        assertThat(validate(sign(xml("")))).isTrue();
    }

    static Stream<Arguments> refusedLicences() throws Exception {
        String valid = sign(xml(""));
        return Stream.of(
                arguments(valid.replace("<subject>test", "<subject>Test"), "许可证可能已被篡改"),
                arguments(xml(""), "缺少RSA数字签名"),
                arguments(xml("") + TestVendor.MARKER + "\n \n", "签名为空"),
                arguments(sign(xml("2020-01-01", "2021-01-01", "")), "许可证已过期"),
                arguments(sign(xml(LocalDate.now().plusDays(2).toString(), "2099-01-01", "")), "许可证尚未生效"),
                arguments(sign(xml("<ipAddress><item>198.51.100.7</item></ipAddress>")), "IP地址不在许可证授权范围内"),
                arguments(sign(xml("<cpuSerial>NOT-THIS-CPU</cpuSerial>")), "CPU序列号不匹配"),
                arguments(sign(xml("<clusterHardwareInfo>hostname:other-host;ip:198.51.100.7|mac:00:00:5e:00:53:01;arch:no-such-arch</clusterHardwareInfo>")),
                        "不在许可证授权的集群节点列表中"));
    }

    @ParameterizedTest
    @MethodSource("refusedLicences")
    void licenceIsRefusedWithItsReason(String licence, String reason) {
        assertThatThrownBy(() -> validate(licence))
                .isInstanceOf(LicenseValidationException.class)
                .hasMessageContaining(reason);
    }

    /**
     * 这台机器的一个已启用非回环网卡的IPv4地址和大写MAC地址
     */
    private static String[] thisMachineIpAndMac() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = nic.getHardwareAddress();
            // Unlike the collector, this skips an interface without a MAC before looking at its
            // addresses.
            if (!nic.isUp() || nic.isLoopback() || mac == null || mac.length == 0) {
                continue;
            }
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    StringBuilder upper = new StringBuilder();
                    for (byte b : mac) {
                        // %02X gives uppercase hex, so these checks also cover case-insensitive
                        // MAC matching.
                        upper.append(upper.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return new String[] {address.getHostAddress(), upper.toString()};
                }
            }
        }
        // Returned when no interface qualifies; the assumption below then skips the rest of the
        // test.
        return null;
    }

    @Test
    void licenceNamingThisMachinePasses() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        String arch = System.getProperty("os.arch");
        // The first node fails and the second matches by host name, so the licence passes.
        assertThat(validate(sign(xml("<clusterHardwareInfo>hostname:other-host|hostname:" + host + "</clusterHardwareInfo>")))).isTrue();
        // The host name differs but arch matches, so one matching field is enough for a node.
        assertThat(validate(sign(xml("<clusterHardwareInfo>hostname:other-host;arch:" + arch + "</clusterHardwareInfo>")))).isTrue();

        String[] ipAndMac = thisMachineIpAndMac();
        assumeTrue(ipAndMac != null, "no network interface with an IPv4 address and a MAC");
        // One field may list several comma-separated values, and a match on any one of them is
        // enough.
        assertThat(validate(sign(xml("<clusterHardwareInfo>ip:198.51.100.7, " + ipAndMac[0] + "</clusterHardwareInfo>")))).isTrue();
        assertThat(validate(sign(xml("<clusterHardwareInfo>mac:" + ipAndMac[1] + "</clusterHardwareInfo>")))).isTrue();
        assertThat(validate(sign(xml("<ipAddress><item>" + ipAndMac[0] + "</item></ipAddress>\n"
                + "<macAddress><item>" + ipAndMac[1] + "</item></macAddress>")))).isTrue();
    }
}
