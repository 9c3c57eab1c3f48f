/*
 * Plain mutable holder for one licence: subject, description, validity window, and the hardware
 * the licence is bound to. That binding is either a cluster node string or single-machine address
 * lists and serials. There is no logic here; each getter returns the stored reference and each
 * setter replaces it.
 */
package com.unicom.license.core;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 许可证信息（从许可证XML中解析）
 */
public class LicenseInfo {

    private String subject;
    private String description;
    /**
     * Together with expiryDate, this bounds the validity window. The tests show that a licence
     * issued in the future, or one already past its end, is refused.
     */
    private LocalDateTime issuedDate;
    private LocalDateTime expiryDate;
    // 集群硬件信息：节点用|分割
    private String clusterHardwareInfo;
    // 单点部署硬件信息
    private List<String> ipAddresses;
    /**
     * The tests show MAC entries match regardless of letter case against the lowercase form that
     * HardwareInfoCollector produces.
     */
    private List<String> macAddresses;
    private String cpuSerial;
    private String mainBoardSerial;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDateTime getIssuedDate() {
        return issuedDate;
    }

    public void setIssuedDate(LocalDateTime issuedDate) {
        this.issuedDate = issuedDate;
    }

    public LocalDateTime getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(LocalDateTime expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getClusterHardwareInfo() {
        return clusterHardwareInfo;
    }

    public void setClusterHardwareInfo(String clusterHardwareInfo) {
        this.clusterHardwareInfo = clusterHardwareInfo;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public List<String> getMacAddresses() {
        return macAddresses;
    }

    public void setMacAddresses(List<String> macAddresses) {
        this.macAddresses = macAddresses;
    }

    public String getCpuSerial() {
        return cpuSerial;
    }

    public void setCpuSerial(String cpuSerial) {
        this.cpuSerial = cpuSerial;
    }

    public String getMainBoardSerial() {
        return mainBoardSerial;
    }

    public void setMainBoardSerial(String mainBoardSerial) {
        this.mainBoardSerial = mainBoardSerial;
    }
}
