/*
 * Holds one instrument's settings as plain fields with getters and setters. It also carries, as
 * public final instance strings, the key names under which FnConfig stores some of those settings.
 * FnConfig.getConfig builds a fresh Config from SharedPreferences and saveConfig writes one back.
 * Only the device model, app type, wavelength, board number and speed, installFirstTime, ratio and
 * ratioMode travel that way; the other fields hold whatever callers set on this instance. The
 * device model getter returns a DT constant rather than its field.
 */
package com.veltavio.fastcheck.config;

public class Config {
    /**
     * The key names are instance fields, not static, so code needs a Config object to reach them,
     * as FnConfig does with config.pAppType. Changing a value here changes where saved settings
     * are looked up, and settings already saved under the old name will then read back as
     * defaults.
     */
    public final String pLaunchWithOS = "launchWithOS";// whether launch with operating system
    public final String pInstrumentNo = "instrumentNo";// instrument number
    public final String pAndroidDeviceModel="androidDeviceModel";// android device model
    public final String pAppType="appType";// app type
    public final String pWavelength="wavelength";// wavelength

    public final String pDwinBoardDevNum="dwinBoardDevNum";// dwin board num
    public final String pDwinBoardSpeed="dwinBoardSpeed";// dwin board speed
    /**
     * The key keeps its lowercase i as written, and FnConfig reads and writes it under this exact
     * string.
     */
    public final String pinstallFirstTime = "installFirstTime";// whether first time run, true by default
    public final String pDwinPrinterDevNum="dwinPrinterDevNum";// dwin printer num
    public final String pDwinPrinterSpeed="dwinPrinterSpeed";// dwin printer speed
    public final String pRatio = "ratio";
    public final String pRatioMode = "ratioMode";

    boolean launchWithOS;
    String instrumentNo;
    String androidDeviceModel;
    String appType;
    String wavelength;
    String dwinBoardDevNum;
    String dwinBoardSpeed;
    String dwinPrinterDevNum;
    String dwinPrinterSpeed;
    /**
     * Starts true to match the default FnConfig passes to getBoolean, so a newly constructed
     * Config and one read from empty preferences agree.
     */
    boolean installFirstTime = true;

    String screenPadding;

    String instrumentType;// instrument type
    String instrumentName;// instrument name

    String detectUnitName;
    String detectUnitId;

    boolean uploadAfterSave;// whether upload detect after save to local
    String uploadUrl;// upload url
    String uploadCustom;
    String uploadUsername;// username
    String uploadPassword;// password

    /**
     * Read from SharedPreferences by FnConfig and written back by saveConfig.
     */
    boolean ratio;
    /**
     * Expected to hold DT.RATIO_MODE_ALL (0) or DT.RATIO_MODE_EACH (1). The stored default 0 means
     * ALL. Like ratio, it is loaded and saved.
     */
    int ratioMode;

    public boolean isLaunchWithOS() {
        return launchWithOS;
    }

    public void setLaunchWithOS(boolean launchWithOS) {
        this.launchWithOS = launchWithOS;
    }

    public String getInstrumentNo() {
        return instrumentNo;
    }

    public void setInstrumentNo(String instrumentNo) {
        this.instrumentNo = instrumentNo;
    }

    /**
     * Ignores the androidDeviceModel field and always returns DT.ANDROID_DEVICE_MODEL_QZ ("qz"). A
     * value set through setAndroidDeviceModel or loaded by FnConfig is therefore never seen here,
     * and saveConfig always writes "qz".
     */
    public String getAndroidDeviceModel() {
        return DT.ANDROID_DEVICE_MODEL_QZ;
    }

    /**
     * Stores the value, but no getter in this class reads the field back.
     */
    public void setAndroidDeviceModel(String androidDeviceModel) {
        this.androidDeviceModel = androidDeviceModel;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    /**
     * True until a caller sets it false; FnConfig persists it, so once saved the flag carries
     * across restarts.
     */
    public boolean isInstallFirstTime() {
        return installFirstTime;
    }

    public void setInstallFirstTime(boolean installFirstTime) {
        this.installFirstTime = installFirstTime;
    }

    public String getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(String instrumentType) {
        this.instrumentType = instrumentType;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public void setInstrumentName(String instrumentName) {
        this.instrumentName = instrumentName;
    }

    public String getDetectUnitName() {
        return detectUnitName;
    }

    public void setDetectUnitName(String detectUnitName) {
        this.detectUnitName = detectUnitName;
    }

    public String getDetectUnitId() {
        return detectUnitId;
    }

    public void setDetectUnitId(String detectUnitId) {
        this.detectUnitId = detectUnitId;
    }

    public boolean isUploadAfterSave() {
        return uploadAfterSave;
    }

    public void setUploadAfterSave(boolean uploadAfterSave) {
        this.uploadAfterSave = uploadAfterSave;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadCustom() {
        return uploadCustom;
    }

    public void setUploadCustom(String uploadCustom) {
        this.uploadCustom = uploadCustom;
    }

    public String getUploadUsername() {
        return uploadUsername;
    }

    public void setUploadUsername(String uploadUsername) {
        this.uploadUsername = uploadUsername;
    }

    public String getUploadPassword() {
        return uploadPassword;
    }

    public void setUploadPassword(String uploadPassword) {
        this.uploadPassword = uploadPassword;
    }

    public String getScreenPadding() {
        return screenPadding;
    }

    public void setScreenPadding(String screenPadding) {
        this.screenPadding = screenPadding;
    }

    public String getWavelength() {
        return wavelength;
    }

    public void setWavelength(String wavelength) {
        this.wavelength = wavelength;
    }

    public String getDwinBoardDevNum() {
        return dwinBoardDevNum;
    }

    public void setDwinBoardDevNum(String dwinBoardDevNum) {
        this.dwinBoardDevNum = dwinBoardDevNum;
    }

    public String getDwinBoardSpeed() {
        return dwinBoardSpeed;
    }

    public void setDwinBoardSpeed(String dwinBoardSpeed) {
        this.dwinBoardSpeed = dwinBoardSpeed;
    }

    public String getDwinPrinterDevNum() {
        return dwinPrinterDevNum;
    }

    public void setDwinPrinterDevNum(String dwinPrinterDevNum) {
        this.dwinPrinterDevNum = dwinPrinterDevNum;
    }

    public String getDwinPrinterSpeed() {
        return dwinPrinterSpeed;
    }

    public void setDwinPrinterSpeed(String dwinPrinterSpeed) {
        this.dwinPrinterSpeed = dwinPrinterSpeed;
    }

    /**
     * FnConfig loads this with a default of false when the key is absent.
     */
    public boolean isRatio() {
        return ratio;
    }

    public void setRatio(boolean ratio) {
        this.ratio = ratio;
    }

    /**
     * Not range-checked: any int is stored and saved, and only 0 and 1 match the DT ratio modes.
     */
    public int getRatioMode() {
        return ratioMode;
    }

    public void setRatioMode(int ratioMode) {
        this.ratioMode = ratioMode;
    }
}
