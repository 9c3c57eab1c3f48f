/*
 * Gathers a snapshot of the current machine for licence matching: the host name, the IPv4 and MAC
 * addresses of active non-loopback interfaces, the JVM's os.arch value, and CPU and mainboard
 * serials. The serials come from wmic on Windows or from dmidecode elsewhere. getHardwareInfo
 * fills a fresh HardwareInfo step by step and calls commandValue once for each serial. Each step
 * catches and logs its own failure, so a partly filled object is still returned instead of an
 * exception.
 */
package com.unicom.license.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 当前机器硬件信息采集
public class HardwareInfoCollector {

    private static final Logger logger = LoggerFactory.getLogger(HardwareInfoCollector.class);

    /**
     * 采集当前机器的硬件信息
     */
    public static HardwareInfo getHardwareInfo() {
        // A new object is built on every call; nothing is cached between calls.
        HardwareInfo info = new HardwareInfo();
        try {
            // If the lookup fails, hostname keeps its empty default.
            info.hostname = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            logger.warn("无法获取主机名: {}", e.getMessage());
        }

        // 已启用的非回环网卡：IPv4地址和小写冒号分隔的MAC地址（aa:bb:cc:dd:ee:ff）
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        info.ipAddresses.add(address.getHostAddress());
                    }
                }
                // Read per interface even when the interface has no IPv4 address. The two lists
                // therefore need not line up one to one, for example two addresses on one
                // interface add two IPs but only one MAC.
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder macAddress = new StringBuilder();
                    for (byte b : mac) {
                        // %02x on a byte prints two lowercase hex digits and treats negative bytes
                        // as unsigned, so -86 becomes aa. A colon goes before every byte except
                        // the first.
                        macAddress.append(macAddress.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    info.macAddresses.add(macAddress.toString());
                }
            }
        } catch (IOException e) {
            logger.warn("无法获取网卡信息: {}", e.getMessage());
        }

        // A missing os.name is treated as non-Windows in the branch below.
        info.architecture = System.getProperty("os.arch");

        // 序列号由操作系统提供，取不到时为空字符串
        if (System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            info.cpuSerial = commandValue("ProcessorId=", "wmic", "cpu", "get", "ProcessorId", "/value");
            info.mainBoardSerial = commandValue("SerialNumber=", "wmic", "baseboard", "get", "SerialNumber", "/value");
        } else {
            info.cpuSerial = commandValue("ID:", "dmidecode", "-t", "processor");
            info.mainBoardSerial = commandValue("Serial Number:", "dmidecode", "-t", "baseboard");
        }
        return info;
    }

    /**
     * 执行命令，返回输出中第一个以prefix开头的行在prefix之后的内容
     */
    private static String commandValue(String prefix, String... command) {
        try {
            // Stderr is merged into stdout, so error text is scanned as well. A command that
            // cannot be started throws IOException and yields the empty string.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Leading whitespace is ignored before the prefix test. For example, '  Serial
                    // Number: ABC123' with prefix 'Serial Number:' gives 'ABC123'. Later matching
                    // lines are never read.
                    if (line.trim().startsWith(prefix)) {
                        return line.trim().substring(prefix.length()).trim();
                    }
                }
            }
        } catch (IOException e) {
            logger.debug("无法执行命令 {}: {}", command[0], e.getMessage());
        }
        // Also reached when the output ends without any matching line.
        return "";
    }

    /**
     * 硬件信息
     */
    public static class HardwareInfo {
        /**
         * Empty by default because the host name lookup may fail. The other scalar fields are
         * always assigned by getHardwareInfo.
         */
        private String hostname = "";
        /**
         * Final lists filled in place by getHardwareInfo; the getters hand out these same list
         * objects.
         */
        private final List<String> ipAddresses = new ArrayList<>();
        private final List<String> macAddresses = new ArrayList<>();
        private String architecture;
        private String cpuSerial;
        private String mainBoardSerial;

        public String getHostname() { return hostname; }
        public List<String> getIpAddresses() { return ipAddresses; }
        public List<String> getMacAddresses() { return macAddresses; }
        public String getArchitecture() { return architecture; }
        public String getCpuSerial() { return cpuSerial; }
        public String getMainBoardSerial() { return mainBoardSerial; }

        @Override
        public String toString() {
            return String.format("HardwareInfo{hostname=%s, ip=%s, mac=%s, arch=%s, cpuSerial=%s, mainBoardSerial=%s}",
                    hostname, ipAddresses, macAddresses, architecture, cpuSerial, mainBoardSerial);
        }
    }
}
