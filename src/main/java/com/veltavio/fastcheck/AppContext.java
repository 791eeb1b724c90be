/*
 * Holds process-wide state for the app: a lazily created login user, a Bluetooth socket,
 * orientation and debug flags, and a device list, kept in fields that screens reach through static
 * accessors. Settings are stored as AppConfig properties, which the user, user unit, area and
 * Bluetooth printer helpers read and write key by key. saveLoginInfo and getLoginInfo share the
 * same "user.*" keys, and cleanLoginInfo removes them. onCreate runs once per process and, in this
 * order, publishes the instance, restores the saved user, installs crash handling, the HTTP client
 * and cookie, the image loader and the orientation flag, then handles Bluetooth state and
 * initialises the video SDKs.
 */
package com.veltavio.fastcheck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hik.mcrsdk.MCRSDK;
import com.hik.mcrsdk.rtsp.RtspClient;
import com.hikvision.sdk.VMSNetSDK;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;
import com.veltavio.fastcheck.base.BaseApplication;
import com.veltavio.fastcheck.bean.BluetoothDeviceBean;
import com.veltavio.fastcheck.bean.DeviceBean;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.db.UserUnit;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.util.ApiHttpClient;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pgyersdk.crash.PgyCrashManager;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 全局变量&全局方法类
 */
public class AppContext extends BaseApplication {

    /**
     * These static flags hold for the whole process and are shared by every caller; nothing here
     * persists them, so each start begins with these defaults.
     */
    private static boolean isDebug = false;
    private static boolean isLandscape = false;
    private static boolean isEnterOtherApp;

    /**
     * Cached login user: onCreate fills it from saved properties, saveLoginInfo replaces it, and
     * cleanLoginInfo sets it to null so the next getLoginUser starts from an empty User.
     */
    private static User user;
    private static BluetoothSocket bluetoothSocket;
    public static boolean isLandscape() {
        return isLandscape;
    }

    public static void setIsLandscape(boolean isLandscape) {
        AppContext.isLandscape = isLandscape;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setDebug(boolean isDebug) {
        AppContext.isDebug = isDebug;
    }

    public static void setIsEnterOtherApp(boolean isEnterOtherApp) {
        AppContext.isEnterOtherApp = isEnterOtherApp;
    }

    public List<DeviceBean> getDeiviceList() {
        return deiviceList;
    }

    public void setDeiviceList(List<DeviceBean> deiviceList) {
        this.deiviceList = deiviceList;
    }

    public static boolean getIsEnterOtherApp() {
        return isEnterOtherApp;
    }

    /**
     * Cache of the last area read or written; getArea re-reads the "area" property on every call,
     * so this value never overrides the stored one.
     */
    private static int area = 1;

    public static User getLoginUser() {
        // Never returns null: with no saved login a blank User is created and kept, so later calls
        // return that same object.
        if (user == null)
            user = new User();
        return user;
    }

    public static String getRole() {
        return getLoginUser().getRole();
    }

    public static String getRoleName() {
        String roleValue = getLoginUser().getRole();

        // Each digit in the role string is replaced by its role name, and the names contain no
        // digits, so later replacements touch only the original digits. For example "2" becomes
        // "收样员" and "13" becomes "采样员检测员". A null role yields "".
        return roleValue == null ? "" :roleValue.replaceAll("1", "采样员").replaceAll("2", "收样员")
                .replaceAll("3", "检测员").replaceAll("4", "审计员").replaceAll("0", "管理员")
                .replaceAll("5", "仓库管理员");
    }

    public static AppContext instance() {
        return instance;
    }

    public static void showToastShort(int resourceId) {
        showToast(resourceId, 0, 120);
    }

    public BluetoothDeviceBean getBluetoothDevice() {
        // Built fresh on each call from the saved "bluetooth.address" and "bluetooth.name"
        // properties; either field is null when nothing was saved.
        BluetoothDeviceBean device = new BluetoothDeviceBean();
        device.setAddress(getProperty("bluetooth.address"));
        device.setName(getProperty("bluetooth.name"));
        return device;
    }

    public void cleanLoginInfo() {
        // Must list every key saveLoginInfo writes, otherwise getLoginInfo would read a stale
        // value back after logout.
        String[] items = {"user.userName","user.password","user.nickName","user.role","user.mkname","user.makid","user.receivedType","user.testResult","user.Handdestroyed","user.recording","user.takePhotos","user.qrCode"};
        removeProperty(items);
        // Clearing the cache makes getLoginUser hand out an empty User until the next save.
        user = null;
    }

    public User getLoginInfo() {
        User user = new User();
        user.setUserName(getProperty("user.userName"));
        user.setPassword(getProperty("user.password"));
        user.setNickName(getProperty("user.nickName"));
        user.setRole(getProperty("user.role"));
        user.setMakid(getProperty("user.makid"));
        user.setMkname(getProperty("user.mkname"));
        // Integer fields are set only when their property exists, so an absent key leaves the User
        // default; a present but non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if(getProperty("user.receivedType")!=null){
            user.setReceivedType(Integer.parseInt(getProperty("user.receivedType")));
        }
        if(getProperty("user.testResult")!=null){
            user.setTestResult(Integer.parseInt(getProperty("user.testResult")));
        }
        if(getProperty("user.Handdestroyed")!=null){
            user.setHanddestroyed(Integer.parseInt(getProperty("user.Handdestroyed")));
        }
        if (getProperty("user.recording")!=null){
           user.setRecording(Integer.parseInt(getProperty("user.recording")));
        }
        if (getProperty("user.takePhotos")!=null){
           user.setTakePhotos(Integer.parseInt(getProperty("user.takePhotos")));
        }
        if (getProperty("user.qrCode")!=null){
           user.setQrCode(Integer.parseInt(getProperty("user.qrCode")));
        }

        return user;
    }

    public Properties getProperties() {
        return AppConfig.getAppConfig(this).get();
    }

    public String getProperty(String key) {
        return AppConfig.getAppConfig(this).get(key);
    }

    private List<DeviceBean> deiviceList = new ArrayList<>();

    private CrashHandler handler = null;

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that instance() and getInstance() return this object for the rest of
        // startup and afterwards.
        instance = this;
        // Restores the user written by saveLoginInfo, so a previous login survives a process
        // restart.
        user=getLoginInfo();
        handler = CrashHandler.getInstance();
        handler.init(getApplicationContext());
        PgyCrashManager.register(this);  //在Application中初始化

        // 设置cookie
        ApiHttpClient.setHttpClient(new AsyncHttpClient() {
            // 每个请求用自己的上下文（cookie仍从共享上下文读取）：同时进行的请求不再读到彼此的连接（http.connection）
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                           String contentType, ResponseHandlerInterface responseHandler, Context context) {
                // A BasicHttpContext built with a parent keeps attributes set during this request
                // local to it, and falls back to the shared context for lookups such as the cookie
                // store.
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        });
        // Puts the cookie saved for this app onto the new client, so the session carries over from
        // the last run.
        ApiHttpClient.setCookie(ApiHttpClient.getCookie(this));

        // 设置图片加载器

        initImageLoader(this);
        initlandscape();

        // 初始化蓝牙
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        // A null adapter means the device has no Bluetooth, so this block is skipped. When the
        // radio is off, the printer connections tracked by BtDeviceManage are disconnected before
        // enable() asks the system to turn it on.
        if (null != bluetoothAdapter && !bluetoothAdapter.isEnabled()) {
            BtDeviceManage.disConectedGprinter();
            BtDeviceManage.disConectedC70();
            if(bluetoothAdapter.enable()){

            }

        }
        // The native video libraries are initialised once per process here, before any screen can
        // use them.
        MCRSDK.init();//初始化HSDK
        RtspClient.initLib();
        MCRSDK.setPrint(1, null);
        VMSNetSDK.init(this);

    }

    public void initlandscape() {
        int islandscape = GotyeService.isLandscape(this);
        boolean ispad = Utils.isPad(this);

        // With a stored setting of 0 the device type decides (tablet gives landscape, phone gives
        // portrait); -1 forces portrait and 1 forces landscape. Any other value leaves the current
        // flag unchanged.
        if (ispad && islandscape == 0) {
            setIsLandscape(true);
        } else if (!ispad && islandscape == 0) {
            setIsLandscape(false);
        } else {
            if (islandscape == -1) {
                setIsLandscape(false);
            } else if (islandscape == 1) {
                setIsLandscape(true);
            }
        }
    }

    public static void initImageLoader(Context context) {
        // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory each decoded bitmap
        // takes.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)// 是否缓存到内存
                .cacheOnDisk(true)// 是否缓存到Disk
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes and uses MD5-hashed file names.
        // LIFO loads the most recently requested image first, and only one size per image URI is
        // kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options).build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    public void removeProperty(String[] keys) {
        AppConfig.getAppConfig(this).remove(keys);
        
    }

    public void saveLoginInfo(User user) {
        setProperty("user.userName", user.getUserName());
        setProperty("user.password", user.getPassword());
        setProperty("user.role", user.getRole());
        setProperty("user.nickName", user.getNickName());
        setProperty("user.receivedType", String.valueOf(user.getReceivedType()));
        setProperty("user.testResult", String.valueOf(user.getTestResult()));
        setProperty("user.Handdestroyed", String.valueOf(user.getHanddestroyed()));
        setProperty("user.recording", String.valueOf(user.getRecording()));
        setProperty("user.takePhotos", String.valueOf(user.getTakePhotos()));
        setProperty("user.qrCode", String.valueOf(user.getQrCode()));
        setProperty("user.mkname", String.valueOf(user.getMkname()));
        setProperty("user.makid", String.valueOf(user.getMakid()));
        // Also updates the static cache, so getLoginUser returns this object without re-reading
        // properties.
        this.user=user;
    }

    public void saveUserUnit(UserUnit unit) {
        // The int id is stored as text; getUserUnit parses it back and uses 0 when the key is
        // missing.
        setProperty("userUnit.id", "" +  unit.getId());
        setProperty("userUnit.unitName", unit.getUnitName());
        setProperty("userUnit.serverHost", unit.getServerHost());
        setProperty("userUnit.serverPort", unit.getServerPort());
        setProperty("userUnit.serverPath", unit.getServerPath());

    }

    public UserUnit getUserUnit() {
        UserUnit userUnit = new UserUnit();
        // A missing id gives 0; a stored id that is not numeric makes parseInt throw.
        userUnit.setId(Integer.parseInt(getProperty("userUnit.id") == null ?"0":getProperty("userUnit.id")));
        userUnit.setServerHost(getProperty("userUnit.serverHost"));
        userUnit.setServerPort(getProperty("userUnit.serverPort"));
        userUnit.setUnitName(getProperty("userUnit.unitName"));
        userUnit.setServerPath(getProperty("userUnit.serverPath"));
        return userUnit;
    }
    
    public void setProperties(Properties ps) {
        AppConfig.getAppConfig(this).set(ps);
    }

    public void setProperty(String key, String value) {
        AppConfig.getAppConfig(this).set(key, value);
    }

    public static BluetoothSocket getBluetoothSocket() {
        // Both branches return the field as it is, which is null until setBluetoothSocket has been
        // called.
        if(bluetoothSocket!=null){
            return bluetoothSocket;
        }else{
            return null;
        }
    }

    public static void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        AppContext.bluetoothSocket = bluetoothSocket;
    }

    public String getMacAddress(){
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi=wm.getConnectionInfo();
        String macAddress=wi.getMacAddress();
        // A null MAC becomes "", so callers never receive null.
        return macAddress==null?"":macAddress;
    }

    public int getArea(){
        // The default area is 1 when nothing is stored; for example, after setArea(3) this returns
        // 3 and caches it.
        String areaValue=getProperty("area");
        if(areaValue !=null){
            area=Integer.parseInt(areaValue);
        }else{
            area=1;
        }

        return area;
    }

    public void setArea(int currentArea) {
        // Written to properties first so the value survives a restart, then the static cache is
        // updated to match.
        setProperty("area",String.valueOf(currentArea));
        area=currentArea;
    }
}
