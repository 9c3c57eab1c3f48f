/*
 * Checks a license file against a public key and the current machine, and reports failure by
 * throwing. validateLicense reads both files and has RSASignatureVerifier check the signature over
 * the text before the marker. It then pulls fields out of that text with regular expressions into
 * a LicenseInfo and checks the validity window against the clock. Last, it matches either the
 * cluster node list or the single-node hardware fields against HardwareInfoCollector's data. Each
 * step throws on failure, so a later step runs only after the earlier ones pass.
 */
package com.unicom.license.core;

import com.unicom.license.exception.LicenseValidationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 轻量级校验逻辑
public class LicenseValidator {

    private static final Logger logger = LoggerFactory.getLogger(LicenseValidator.class);

    private final RSASignatureVerifier signatureVerifier;
    /**
     * Read again on every validateLicense call, so a replaced key file takes effect on the next
     * check.
     */
    private final String publicKeyPath;

    // 构造函数，传入公钥路径
    public LicenseValidator(String publicKeyPath) {
        this.publicKeyPath = publicKeyPath;
        this.signatureVerifier = new RSASignatureVerifier();
    }
    /**
     * 验证许可证文件
     *
     * @param licensePath 许可证文件路径
     * @return 验证结果
     * @throws LicenseValidationException 验证失败时抛出
     */
    public boolean validateLicense(String licensePath) throws LicenseValidationException {
        logger.info("开始验证许可证: {}", licensePath);

        // Exceptions from any step, including LicenseValidationException itself, are rewrapped by
        // the catch blocks below. Callers therefore get a prefixed message with the original
        // exception as cause. I/O errors from either file get the file-read message.
        try {
            // 1. 读取许可证文件
            String licenseContent = readFile(licensePath);

            // 2. 读取公钥文件
            String publicKeyContent = readFile(publicKeyPath);

            // 3. 验证RSA数字签名
            if (!signatureVerifier.verifySignature(licenseContent, publicKeyContent)) {
                // verifySignature throws for a missing or malformed signature and returns false
                // only when a well-formed signature does not verify, so this covers that false
                // case.
                throw new LicenseValidationException("RSA数字签名验证失败！许可证可能已被篡改");
            }

            // 4. 解析许可证内容
            LicenseInfo licenseInfo = parseLicenseContent(licenseContent);

            // 5. 验证有效期
            validateExpiryDate(licenseInfo);

            // 6. 验证硬件信息
            validateHardwareInfo(licenseInfo);

            logger.info("许可证验证成功！");
            // Never returns false: every failure path throws instead.
            return true;

        } catch (IOException e) {
            throw new LicenseValidationException("读取许可证文件失败: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.error("许可证验证失败", e);
            throw new LicenseValidationException("许可证验证失败: " + e.getMessage(), e);
        }
    }

    /**
     * 验证有效期
     */
    private void validateExpiryDate(LicenseInfo licenseInfo) throws LicenseValidationException {
        // Both comparisons are strict, so a check at exactly the issued or expiry instant passes.
        // If either date is null, the comparison throws a NullPointerException, which
        // validateLicense turns into a LicenseValidationException.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime issuedDate = licenseInfo.getIssuedDate();
        LocalDateTime expiryDate = licenseInfo.getExpiryDate();

        logger.info("许可证有效期: {} 至 {}", issuedDate, expiryDate);

        if (now.isBefore(issuedDate)) {
            throw new LicenseValidationException("许可证尚未生效，生效时间: " + issuedDate);
        }

        // A date-only notAfter is parsed as midnight at the start of that day, so such a license
        // stops passing as soon as that day begins.
        if (now.isAfter(expiryDate)) {
            throw new LicenseValidationException("许可证已过期，过期时间: " + expiryDate);
        }

        logger.info("许可证有效期检查通过");
    }

    /**
     * 验证硬件信息
     */
    private void validateHardwareInfo(LicenseInfo licenseInfo) throws LicenseValidationException {
        // A non-empty clusterHardwareInfo takes precedence, and the single-node IP, MAC, CPU and
        // board fields are then ignored. A null or empty value falls back to the single-node
        // checks.
        HardwareInfoCollector.HardwareInfo currentHardware = HardwareInfoCollector.getHardwareInfo();
        logger.info("当前系统硬件信息: {}", currentHardware);

        // 检查是否是集群部署（通过集群硬件信息字段判断）
        if (licenseInfo.getClusterHardwareInfo() != null && !licenseInfo.getClusterHardwareInfo().isEmpty()) {
            // 集群部署：验证当前节点是否在授权列表中
            validateClusterHardware(licenseInfo.getClusterHardwareInfo(), currentHardware);
        } else {
            // 单点部署：验证硬件信息匹配
            validateSingleNodeHardware(licenseInfo, currentHardware);
        }

        logger.info("硬件信息验证通过");
    }

    /**
     * 验证集群硬件信息（直接解析集群硬件信息字符串）
     */
    private void validateClusterHardware(String clusterHardwareInfo, HardwareInfoCollector.HardwareInfo currentHardware) throws LicenseValidationException {
        logger.info("开始集群硬件信息验证");
        logger.info("许可证集群信息: {}", clusterHardwareInfo);

        // 解析集群硬件信息字段：节点信息用|分割
        String[] nodes = clusterHardwareInfo.split("\\|");

        // The pipe is escaped because split takes a regex, and a bare | would split between every
        // character. The first matching node ends the check. A string made only of separators
        // yields no entries and so fails.
        for (String nodeInfo : nodes) {
            if (isCurrentNodeMatch(nodeInfo, currentHardware)) {
                logger.info("当前节点匹配许可证中的节点: {}", nodeInfo);
                return;
            }
        }

        throw new LicenseValidationException("当前节点不在许可证授权的集群节点列表中");
    }

    /**
     * 判断当前节点是否匹配节点信息
     */
    private boolean isCurrentNodeMatch(String nodeInfo, HardwareInfoCollector.HardwareInfo currentHardware) {
        // 解析节点信息：支持多种格式
        // 格式1: hostname:server1;ip:192.168.1.1,192.168.1.2;mac:aa:bb:cc:dd:ee:ff
        // 格式2: ip:192.168.1.1;mac:aabbccddeeff
        // 格式3: hostname:server1

        String[] properties = nodeInfo.split(";");

        // Properties are alternatives: the node matches as soon as any one recognised key matches,
        // so hostname:a;ip:b passes on the hostname alone even if no IP matches. Keys are compared
        // exactly, and properties without a colon or with an unknown key are skipped.
        for (String property : properties) {
            // The limit of 2 keeps the colons inside a MAC value, so mac:aa:bb:cc:dd:ee:ff gives
            // key mac and value aa:bb:cc:dd:ee:ff.
            String[] keyValue = property.split(":", 2);
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];

                switch (key) {
                    case "hostname":
                        // Hostname and architecture compare the raw value, so stray spaces prevent
                        // a match, while IP and MAC entries are trimmed first.
                        if (value.equals(currentHardware.getHostname())) {
                            return true;
                        }
                        break;
                    case "ip":
                        // 支持多个IP地址，用逗号分隔
                        String[] nodeIps = value.split(",");
                        for (String nodeIp : nodeIps) {
                            if (currentHardware.getIpAddresses().contains(nodeIp.trim())) {
                                return true;
                            }
                        }
                        break;
                    case "mac":
                        // 支持多个MAC地址，用逗号分隔
                        String[] nodeMacs = value.split(",");
                        for (String nodeMac : nodeMacs) {
                            // Each listed MAC is trimmed and lower-cased before the lookup, so an
                            // upper-case license entry can still match a lower-case collected
                            // address.
                            if (currentHardware.getMacAddresses().contains(nodeMac.trim().toLowerCase())) {
                                return true;
                            }
                        }
                        break;
                    case "arch":
                        if (value.equals(currentHardware.getArchitecture())) {
                            return true;
                        }
                        break;
                }
            }
        }

        // Also reached for an empty node entry, such as one between two adjacent separators.
        return false;
    }

    /**
     * 验证单节点硬件信息
     */
    private void validateSingleNodeHardware(LicenseInfo licenseInfo, HardwareInfoCollector.HardwareInfo currentHardware) throws LicenseValidationException {
        // 验证IP地址
        if (licenseInfo.getIpAddresses() != null && !licenseInfo.getIpAddresses().isEmpty()) {
            // Each category present in the license must pass, and within a category one matching
            // entry is enough. A category missing from the license is skipped, so a license with
            // no hardware fields passes this step. Unlike the cluster path, license IPs are not
            // trimmed here.
            boolean ipMatch = false;
            for (String licenseIp : licenseInfo.getIpAddresses()) {
                if (currentHardware.getIpAddresses().contains(licenseIp)) {
                    ipMatch = true;
                    break;
                }
            }
            if (!ipMatch) {
                throw new LicenseValidationException("当前系统IP地址不在许可证授权范围内");
            }
        }

        // 验证MAC地址
        if (licenseInfo.getMacAddresses() != null && !licenseInfo.getMacAddresses().isEmpty()) {
            boolean macMatch = false;
            for (String licenseMac : licenseInfo.getMacAddresses()) {
                // License MACs are lower-cased but not trimmed before the lookup.
                if (currentHardware.getMacAddresses().contains(licenseMac.toLowerCase())) {
                    macMatch = true;
                    break;
                }
            }
            if (!macMatch) {
                throw new LicenseValidationException("当前系统MAC地址不在许可证授权范围内");
            }
        }

        // 验证CPU序列号
        if (licenseInfo.getCpuSerial() != null && !licenseInfo.getCpuSerial().isEmpty()) {
            // Serials are compared exactly, and a null collected serial fails against any
            // non-empty license value.
            if (!licenseInfo.getCpuSerial().equals(currentHardware.getCpuSerial())) {
                throw new LicenseValidationException("当前系统CPU序列号不匹配");
            }
        }

        // 验证主板序列号
        if (licenseInfo.getMainBoardSerial() != null && !licenseInfo.getMainBoardSerial().isEmpty()) {
            if (!licenseInfo.getMainBoardSerial().equals(currentHardware.getMainBoardSerial())) {
                throw new LicenseValidationException("当前系统主板序列号不匹配");
            }
        }
    }

    /**
     * 解析许可证内容
     */
    private LicenseInfo parseLicenseContent(String licenseContent) throws LicenseValidationException {
        // Splitting on the marker keeps only the text before it, which is the same text the
        // signature covers; without a marker the whole text is used. Any exception, including one
        // from parseDate, is wrapped here as a LicenseValidationException.
        try {
            // 移除RSA签名部分，只保留XML内容
            String contentOnly = licenseContent.split("<!-- TrueLicense RSA Signature -->")[0];

            // 解析XML内容
            LicenseInfo info = new LicenseInfo();

            // 使用正则表达式提取XML标签内容
            info.setSubject(extractXmlValue(contentOnly, "subject"));
            // The description comes from the info tag.
            info.setDescription(extractXmlValue(contentOnly, "info"));

            // 解析时间格式
            String issuedStr = extractXmlValue(contentOnly, "issued");
            String expiryStr = extractXmlValue(contentOnly, "notAfter");

            // A missing tag skips the setter, so the date keeps whatever value LicenseInfo starts
            // with.
            if (issuedStr != null) {
                info.setIssuedDate(parseDate(issuedStr));
            }
            if (expiryStr != null) {
                info.setExpiryDate(parseDate(expiryStr));
            }

            // 解析硬件信息
            parseHardwareInfoFromXml(contentOnly, info);

            return info;

        } catch (Exception e) {
            throw new LicenseValidationException("解析许可证内容失败: " + e.getMessage(), e);
        }
    }


    /**
     * 从XML中解析硬件信息
     */
    private void parseHardwareInfoFromXml(String xmlContent, LicenseInfo info) {
        // 解析集群硬件信息字段（直接使用格式化后的集群硬件信息字符串）
        String clusterHardwareInfo = extractXmlValue(xmlContent, "clusterHardwareInfo");
        if (clusterHardwareInfo != null) {
            info.setClusterHardwareInfo(clusterHardwareInfo);
        }

        // 解析IP地址列表（单点部署）
        List<String> ipAddresses = extractXmlItemList(xmlContent, "ipAddress");
        // extractXmlItemList never returns null, so an empty list is the only sign of absence. An
        // empty list leaves the LicenseInfo field at its default.
        if (!ipAddresses.isEmpty()) {
            info.setIpAddresses(ipAddresses);
        }

        // 解析MAC地址列表（单点部署）
        List<String> macAddresses = extractXmlItemList(xmlContent, "macAddress");
        if (!macAddresses.isEmpty()) {
            info.setMacAddresses(macAddresses);
        }

        // 解析CPU序列号（单点部署）
        String cpuSerial = extractXmlValue(xmlContent, "cpuSerial");
        if (cpuSerial != null) {
            info.setCpuSerial(cpuSerial);
        }

        // 解析主板序列号（单点部署）
        String mainBoardSerial = extractXmlValue(xmlContent, "mainBoardSerial");
        if (mainBoardSerial != null) {
            info.setMainBoardSerial(mainBoardSerial);
        }
    }

    /**
     * 从XML中提取单个值
     */
    private String extractXmlValue(String xmlContent, String tagName) {
        // Captures the text of the first element with exactly this tag name, up to the next '<'.
        // An element with nested tags does not match, an empty element yields an empty string, and
        // a missing one yields null. tagName goes into the regex unescaped, which works for the
        // plain names passed here.
        Pattern pattern = Pattern.compile("<" + tagName + ">([^<]*)</" + tagName + ">");
        Matcher matcher = pattern.matcher(xmlContent);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * 从XML中提取项目列表
     */
    private List<String> extractXmlItemList(String xmlContent, String sectionName) {
        List<String> items = new ArrayList<>();
        // DOTALL lets the section span lines, and the lazy group stops at the first closing tag,
        // so only the first section is read. For
        // <ipAddress><item>a</item><item>b</item></ipAddress> the result is [a, b]; a missing
        // section gives an empty list.
        Pattern sectionPattern = Pattern.compile("<" + sectionName + ">(.*?)</" + sectionName + ">", Pattern.DOTALL);
        Matcher sectionMatcher = sectionPattern.matcher(xmlContent);

        if (sectionMatcher.find()) {
            String sectionContent = sectionMatcher.group(1);
            Pattern itemPattern = Pattern.compile("<item>([^<]*)</item>");
            Matcher itemMatcher = itemPattern.matcher(sectionContent);

            while (itemMatcher.find()) {
                items.add(itemMatcher.group(1));
            }
        }

        return items;
    }

    /**
     * 解析日期字符串
     */
    private LocalDateTime parseDate(String dateStr) {
        // Returns null for blank input; callers only pass values found in the XML.
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }

        // 支持两种格式：日期时间格式和仅日期格式
        if (dateStr.contains(" ") && dateStr.length() >= 19) {
            // 格式：yyyy-MM-dd HH:mm:ss
            try {
                // The space-and-length test picks this format for values shaped like yyyy-MM-dd
                // HH:mm:ss. If this parse fails, control falls through to the date-only parse,
                // which cannot match a string containing a space, so it throws.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                return LocalDateTime.parse(dateStr, formatter);
            } catch (Exception e) {
                logger.warn("无法解析时间格式: {}, 尝试仅日期格式", dateStr);
            }
        }

        // 格式：yyyy-MM-dd（转换为当天的00:00:00）
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate date = LocalDate.parse(dateStr, formatter);
            // A date-only issued value counts as valid from the start of that day.
            return date.atStartOfDay();
        } catch (Exception e) {
            logger.error("无法解析日期格式: {}", dateStr);
            // Unchecked, so it passes out of this helper without a throws clause;
            // parseLicenseContent wraps it.
            throw new RuntimeException("无法解析日期格式: " + dateStr, e);
        }
    }

    /**
     * 读取文件内容
     */
    private String readFile(String filePath) throws IOException {
        // Decodes the whole file as UTF-8; the verifier re-encodes the content as UTF-8, so the
        // decoded characters must match what was signed.
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }


}
