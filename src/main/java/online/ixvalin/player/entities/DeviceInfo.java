/*
 * Gathers a snapshot of a device and the app running on it: build identity, OS and app versions,
 * Wi-Fi and network addresses, memory and storage figures, start-up and current time, a set of
 * downloads and the screen-lock state. Callers fill it through the setters, and only some fields
 * have getters. The two time setters take long values but keep only the string
 * DateTimeUtilsKt.formatDateTime returns, so their getters give text. Equality and the hash look
 * at a handful of readings, so two snapshots compare equal when just those match.
 */
package online.ixvalin.player.entities;

import java.util.Objects;

import java.util.Set;

import online.ixvalin.player.utils.DateTimeUtilsKt;

public class DeviceInfo {

    /**
     * time is part of equals and hashCode, so two snapshots whose time values differ are never
     * equal.
     */
    private long time;
    private String id, fingerprint;
    private String  bootloader, brand, device, display, hardware;
    private String user, host;
    private String incremental;
    private String tags, type;
    /**
     * Only imei starts as an empty string; serial_number and android_id start as null until their
     * setters run.
     */
    private String serial_number, android_id, imei = "";
    private String manufacturer, model, product, board, codename;
    /**
     * Both ABI fields start empty rather than null.
     */
    private String abi_32 = "", abi_64 = "";
    private int               app_version_code;
    private int               sdk_int;
    private String            release;
    private String            app_version_name, actual_app_version_name;
    private String            app_id;
    /**
     * base_os and security_patch start empty; os starts as "android" and keeps that value unless
     * setOs replaces it.
     */
    private String            base_os = "";
    private String            os = "android";
    private String            security_patch = "";
    /**
     * The three Wi-Fi strings on this line start empty, while the four int Wi-Fi fields below
     * start at 0.
     */
    private String            wifi_ssid = "", wifi_bssid = "", wifi_mac_address = "";
    private int               wifi_link_speed_mbps, wifi_frequency, wifi_network_id, wifi_rssi;
    /**
     * Of these memory figures only avail_mem takes part in equals and hashCode; total_mem and
     * threshold_mem do not.
     */
    private long              avail_mem, total_mem, threshold_mem;
    private boolean low_mem, panel;
    /**
     * Internal and SD storage figures; only the two avail values take part in equality, the totals
     * do not.
     */
    private long avail_int_mem, total_int_mem, avail_sd_mem, total_sd_mem;
    private String            wlan_mac_address, ethernet_mac_address, wifi_host_address;
    private String            ipv4_address, ipv6_address;

    /**
     * Both hold the string formatDateTime returned, not the long passed to their setters, and both
     * take part in equals and hashCode.
     */
    private String system_startup_date, system_current_time;
    /**
     * The set is kept by reference exactly as given to setDownloads, and its elements compare by
     * id, downloaded and modified.
     */
    private Set<Download>     downloads;
    /**
     * Boxed, so it stays null until one of the setScreenLocked overloads runs.
     */
    private Boolean           screenLocked;

    //GETTERS AND SETTERS

    public long getAvail_int_mem() {
        return avail_int_mem;
    }

    public long getAvail_sd_mem() {
        return avail_sd_mem;
    }

    public long getTotal_int_mem() {
        return total_int_mem;
    }

    public long getTotal_sd_mem() {
        return total_sd_mem;
    }

    /**
     * A primitive argument picks this overload; both overloads store into the same Boolean field,
     * so the stored value is the same either way.
     */
    public void setScreenLocked(boolean locked) {
        this.screenLocked = locked;
    }

    public String getApp_version_name() {
        return app_version_name;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getRelease() {
        return release;
    }
    public String getWlan_mac_address() {
        return wlan_mac_address;
    }

    public String getEthernet_mac_address() {
        return ethernet_mac_address;
    }

    public String getWifi_host_address() { return wifi_host_address; }

    public String getIpv4_address() {
        return ipv4_address;
    }

    public String getIpv6_address() {
        return ipv6_address;
    }

    /**
     * Returns the string stored by setSystemStartupDate(long), or null if that setter has not been
     * called.
     */
    public String getSystemStartupDate() {
        return system_startup_date;
    }

    public String getSystemCurrentTime() {
        return system_current_time;
    }

    /**
     * Returns the same set object handed to setDownloads, so changes made through either reference
     * show in both.
     */
    public Set<Download> getDownloads() {
        return downloads;
    }

    //SETTERS

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setAbi_32(String abi_32) {
        this.abi_32 = abi_32;
    }

    public void setAbi_64(String abi_64) {
        this.abi_64 = abi_64;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setApp_version_code(int app_version_code) {
        this.app_version_code = app_version_code;
    }

    public void setApp_version_name(String app_version_name) {
        this.app_version_name = app_version_name;
    }

    public void setCodename(String codename) {
        this.codename = codename;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setIncremental(String incremental) {
        this.incremental = incremental;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setSdk_int(int sdk_int) {
        this.sdk_int = sdk_int;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public void setBootloader(String bootloader) {
        this.bootloader = bootloader;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setBase_os(String base_os) {
        this.base_os = base_os;
    }

    /**
     * Replaces the "android" default; passing null leaves os null.
     */
    public void setOs(String os) {
        this.os = os;
    }

    public void setSecurity_patch(String security_patch) {
        this.security_patch = security_patch;
    }

    public void setWlan_mac_address(String wlan_mac_address) {
        this.wlan_mac_address = wlan_mac_address;
    }

    public void setEthernet_mac_address(String ethernet_mac_address) {
        this.ethernet_mac_address = ethernet_mac_address;
    }

    public void setIpv4_address(String ipv4_address) {
        this.ipv4_address = ipv4_address;
    }

    public void setIpv6_address(String ipv6_address) {
        this.ipv6_address = ipv6_address;
    }

    public void setWifi_host_address(String wifi_host_address) {
        this.wifi_host_address = wifi_host_address;
    }

    public void setWifi_link_speed_mbps(int wifi_link_speed_mbps) {
        this.wifi_link_speed_mbps = wifi_link_speed_mbps;
    }

    public void setWifi_bssid(String wifi_bssid) {
        this.wifi_bssid = wifi_bssid;
    }

    public void setWifi_mac_address(String wifi_mac_address) {
        this.wifi_mac_address = wifi_mac_address;
    }

    public void setWifi_ssid(String wifi_ssid) {
        this.wifi_ssid = wifi_ssid;
    }

    public void setWifi_frequency(int wifi_frequency) {
        this.wifi_frequency = wifi_frequency;
    }

    public void setWifi_network_id(int wifi_network_id) {
        this.wifi_network_id = wifi_network_id;
    }

    public void setWifi_rssi(int wifi_rssi) {
        this.wifi_rssi = wifi_rssi;
    }

    public void setAvail_mem(long avail_mem) {
        this.avail_mem = avail_mem;
    }

    public void setTotal_mem(long total_mem) {
        this.total_mem = total_mem;
    }

    public void setThreshold_mem(long threshold_mem) {
        this.threshold_mem = threshold_mem;
    }

    public void setLow_mem(boolean low_mem) {
        this.low_mem = low_mem;
    }

    public void setAvail_int_mem(long avail_int_mem) {
        this.avail_int_mem = avail_int_mem;
    }

    public void setTotal_int_mem(long total_int_mem) {
        this.total_int_mem = total_int_mem;
    }

    public void setAvail_sd_mem(long avail_sd_mem) {
        this.avail_sd_mem = avail_sd_mem;
    }

    public void setTotal_sd_mem(long total_sd_mem) {
        this.total_sd_mem = total_sd_mem;
    }

    public void setPanel(boolean panel) {
        this.panel = panel;
    }

    public void setDownloads(Set<Download> downloads) {
        this.downloads = downloads;
    }

    /**
     * Unlike the primitive overload, this one also accepts null, which puts the field back to its
     * initial null.
     */
    public void setScreenLocked(Boolean screenLocked) {
        this.screenLocked = screenLocked;
    }

    /**
     * The long goes through DateTimeUtilsKt.formatDateTime and only the returned string is kept,
     * so the raw value cannot be read back.
     */
    public void setSystemStartupDate(long systemStartupDate) {
        this.system_startup_date = DateTimeUtilsKt.formatDateTime(systemStartupDate);
    }

    /**
     * Same conversion as setSystemStartupDate: only the returned string is stored.
     */
    public void setSystemCurrentTime(long systemCurrentTime) {
        this.system_current_time = DateTimeUtilsKt.formatDateTime(systemCurrentTime);
    }

    /**
     * actual_app_version_name sits beside app_version_name but, unlike it, takes part in equals
     * and hashCode.
     */
    public String getActual_app_version_name() {
        return actual_app_version_name;
    }

    public void setActual_app_version_name(String actual_app_version_name) {
        this.actual_app_version_name = actual_app_version_name;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (this == obj) {
            equals = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            equals = false;
        } else {
            DeviceInfo that = (DeviceInfo) obj;
            equals = time == that.time && wifi_link_speed_mbps == that.wifi_link_speed_mbps
                    && wifi_rssi == that.wifi_rssi && avail_mem == that.avail_mem
                    && avail_int_mem == that.avail_int_mem && avail_sd_mem == that.avail_sd_mem
                    && Objects.equals(this.actual_app_version_name, that.actual_app_version_name)
                    && system_current_time.equals(that.system_current_time)
                    && system_startup_date.equals(that.system_startup_date);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, wifi_link_speed_mbps, wifi_rssi, avail_mem, avail_int_mem,
                avail_sd_mem, actual_app_version_name, system_current_time, system_startup_date);
    }
}
