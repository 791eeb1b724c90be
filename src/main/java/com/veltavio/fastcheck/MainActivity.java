/*
 * Serves as the home screen after login: menu tiles open feature pages, and four of them are gated
 * by characters in the user's role string. onCreate registers the update check, starts the
 * Bluetooth factory with MHandler, registers the broadcast receiver, seeds the database and config
 * from bundled assets, binds the print service and requests the user's device list. The
 * device-list reply rebuilds the shared SysConst lists through analysisDevice, falling back to a
 * cached JSON copy or to a fixed default set. Binding the print service leads to initDeviceStatus,
 * which reopens saved printers marked connected, and broadcasts later update their stored status.
 * onDestroy undoes the binding, the static handler and the receiver that onCreate set up.
 */
package com.veltavio.fastcheck;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.bean.DeviceBean;
import com.veltavio.fastcheck.common.DownloadService;
import com.veltavio.fastcheck.config.Config;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;
import com.veltavio.fastcheck.setting.AboutActivity;
import com.veltavio.fastcheck.setting.SettingActivity;
import com.veltavio.fastcheck.technicalsupport.func.FnFile;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.fastcheck.util.TaskUtil;
import com.veltavio.fastcheck.util.UiUtil;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.fenvono.szzk_printdrive.BluetoothFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.Header;

public class MainActivity extends BaseActivity {

    ImageView cyImage;

    ImageView syImage;

    ImageView jcImage;

    ImageView xyImage;

    ImageView kcImage;
    ImageView settingImage;

    TextView userName;

    ImageView aboutImage;

    ImageView gbImage;

    View cy;

    View sy;

    View jc;

    View kc;

    View guobiao;

    View setting;

    View xy;

    View cs;
    ImageView csImage;

    View quxian;
    ImageView qxImage;

    View wavelength;

    View csNcy;

    TextView roleName;

    /**
     * Created in onCreate with MHandler as its callback; MHandler closes it when a state message
     * other than 1 arrives, and initDeviceStatus uses it to reconnect devices of the C70 type.
     */
    private BluetoothFactory btf;

    /**
     * Counts title taps for the hidden debug unlock in onTitleClick; it starts at 0 for each new
     * activity instance.
     */
    private int counter;

    /**
     * Set only by connection(), so onDestroy unbinds only when a bind was made.
     */
    private PrinterServiceConnection conn = null;

    /**
     * Null until the print service connects and again after it disconnects; initDeviceStatus calls
     * it inside a try, so a null value fails only that one device.
     */
    private GpService mGpService = null;

    /**
     * Static, so one handler is shared across instances; onCreate replaces it and onDestroy clears
     * it.
     */
    private static Handler handler = null;

    /**
     * Reloaded from BtDeviceManage on every status broadcast and in initDeviceStatus, never kept
     * between them.
     */
    private List<ConnectBTDevice> btDevices;

    /**
     * The last connected printer of the GPRINT type seen by initDeviceStatus; until it is set, the
     * receiver ignores connect-status broadcasts.
     */
    private ConnectBTDevice currentBtDevices;

    /**
     * Receives the reply to the device-list request made at the end of onCreate.
     */
    protected AsyncHttpResponseHandler getUserDevicesHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
            // On failure the shared device lists keep whatever they held before.
            hideWaitDialog();
            AppContext.showToast("获取仪器列表失败，网络异常");

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
            // The body is decoded with the platform default charset before JSON parsing.
            String result = new String(responseBytes);
            try {
                // Each reply fills the shared lists anew, so a later main screen lists no device twice.
                SysConst.deviceTypeList.clear();
                SysConst.deviceTypeList2.clear();
                // The reader method is taken out first so that it comes back only if this reply
                // lists alias 3100.
                SysConst.testMethod.remove("MZ3100胶体金读数仪");
                // A parse error jumps to the empty catch below and leaves the lists cleared.
                List<DeviceBean> devices = JSONObject.parseArray(result, DeviceBean.class);
                AppContext.getInstance().setDeiviceList(devices);
                // devices is stored on AppContext before this check, so an empty server list
                // still replaces the stored list, even when the cached list is then used for the
                // type lists.
                if (devices.size() > 0) {
                    // The raw JSON is cached so that a later reply with an empty list can fall
                    // back to it.
                    GotyeService.setDevices(MainActivity.this, result);
                    analysisDevice(devices);
                } else {
                    if (!TextUtils.isEmpty(GotyeService.getDeviceList(MainActivity.this))) {
                        List<DeviceBean> cachedDevices = JSONObject.parseArray(GotyeService.getDeviceList(MainActivity.this),
                                DeviceBean.class);
                        analysisDevice(cachedDevices);
                    } else {
                        // With neither server devices nor a cache, three instruments go into the
                        // first list, each with its count in ncyDeviceMap (8, 96 and 8), and one
                        // goes into the second list.
                        SysConst.deviceTypeList.add("MZ-2800多功能食品安全检测仪");
                        SysConst.deviceTypeList.add("MZ-5100农残仪");
                        SysConst.deviceTypeList.add("MZ-2200农残仪");
                        SysConst.ncyDeviceMap.put("MZ-2800多功能食品安全检测仪", 8);
                        SysConst.ncyDeviceMap.put("MZ-5100农残仪", 96);
                        SysConst.ncyDeviceMap.put("MZ-2200农残仪", 8);
                        SysConst.deviceTypeList2.add("MZ-2800分光光度计");
                    }

                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * Registered with the update manager in onCreate; it gets the new release description as a
     * string.
     */
    UpdateManagerListener updateManagerListener = new UpdateManagerListener() {

        @Override
        public void onUpdateAvailable(final String result) {
            // 将新版本信息封装到AppBean中
            final AppBean appBean = getAppBeanFromString(result);
            try {
                // The server's version code is parsed as an int and must be strictly greater than
                // the installed one: "12" against 11 shows the dialog, "11" shows nothing, and a
                // non-numeric value throws into the catch below.
                int versionCode = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
                if (Integer.parseInt(appBean.getVersionCode()) > versionCode) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setTitle(R.string.sys_update_title);
                    dialog.setMessage(appBean.getReleaseNote());
                    dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The download URL travels to DownloadService as the "downloadUrl"
                            // extra; the dialog is made non-cancelable, so the user must choose
                            // one of the two buttons.
                            Intent i = new Intent(MainActivity.this, DownloadService.class);
                            i.putExtra("downloadUrl", appBean.getDownloadURL());
                            startService(i);
                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNoUpdateAvailable() {

        }
    };

    /**
     * Handles messages posted by the Bluetooth factory, which gets this handler in onCreate; only
     * what 9 is acted on.
     */
    class MHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 9:
                    // The state arrives as a string in the message bundle; any value other than 1
                    // closes the Bluetooth link and marks the C70 device disconnected, and errors
                    // from either call are swallowed.
                    int state = Integer.parseInt(msg.getData().getString("state"));
                    if (state != 1) {
                        try {
                            btf.closebt();
                            BtDeviceManage.disConectedC70();
                        } catch (Exception e) {

                        }

                    }
                    break;
            }
        }
    }

    /**
     * Device status is restored only after this callback wraps the binder, so initDeviceStatus
     * never runs before the service is available.
     */
    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGpService = GpService.Stub.asInterface(service);
            initDeviceStatus();
        }
    }

    /**
     * Binds to the print service with an explicit class and package; BIND_AUTO_CREATE starts the
     * service if it is not already running.
     */
    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        intent.setPackage("com.veltavio.xinwang");
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The handler is created before the Bluetooth factory because the factory is given it to post
     * to; initViews runs before anything touches the view fields, and the device request goes last
     * because its reply is handled asynchronously.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PgyUpdateManager.register(this, updateManagerListener);
        //初始化C70
        handler = new MHandler();
        btf = BluetoothFactory.getBluetoothFactory(this, handler);
        btf.startBluetooth();
        registerBroadcast();
        initViews();
        initDb();
        initConfig(this);
        connection();

        NetUtil.getUserDevices(AppContext.getLoginUser().getUserName(), getUserDevicesHandler);
    }

    /**
     * Maps each device alias to entries in the shared SysConst lists and map; unknown aliases and
     * 3700 add nothing. The reply handler empties the lists first.
     */
    private void analysisDevice(List<DeviceBean> devices) {
        // Each alias is handled on its own, so an alias listed twice adds its list entry twice,
        // while the map put simply overwrites.
        for (DeviceBean bean : devices) {
            if ("2200".equals(bean.getAlias())) {
                SysConst.deviceTypeList.add("MZ-2200农残仪");
                SysConst.ncyDeviceMap.put("MZ-2200农残仪", 8);
            } else if ("2800".equals(bean.getAlias())) {
                SysConst.deviceTypeList.add("MZ-2800多功能食品安全检测仪");
                SysConst.ncyDeviceMap.put("MZ-2800多功能食品安全检测仪", 8);
                SysConst.deviceTypeList2.add("MZ-2800分光光度计");
            } else if ("5100".equals(bean.getAlias())) {
                SysConst.deviceTypeList.add("MZ-5100农残仪");
                SysConst.ncyDeviceMap.put("MZ-5100农残仪", 96);
            } else if ("3200".equals(bean.getAlias())) {
                SysConst.deviceTypeList2.add("MZ-3200分光光度计");
            } else if ("3100".equals(bean.getAlias())) {
                // Alias 3100 adds a test method rather than a device type, which is why the reply
                // handler removes that entry before rebuilding.
                SysConst.testMethod.add("MZ3100胶体金读数仪");
            } else if ("3700".equals(bean.getAlias())) {

            }
        }

    }

    /**
     * The name and role labels are refreshed each time the screen comes back to the front; the
     * receive tile and its divider v_sy show only for receivedType 1, hide for 0, and keep their
     * state for any other value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        userName.setText("" + AppContext.getLoginUser().getNickName());
        roleName.setText(AppContext.getRoleName());
        if (AppContext.getLoginUser().getReceivedType() == 0) {
            sy.setVisibility(View.GONE);
            findViewById(R.id.v_sy).setVisibility(View.GONE);
        } else if (AppContext.getLoginUser().getReceivedType() == 1) {
            sy.setVisibility(View.VISIBLE);
            findViewById(R.id.v_sy).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the public folder on external storage, then either copies the bundled SQLite file
     * into the app database directory on first run or, when that file already exists, backs it up
     * through TaskUtil.
     */
    private void initDb() {
        //创建文件夹
        String PATH = Environment.getExternalStorageDirectory() + "/";
        File appDirPublic = new File(PATH + "FSD_PUBLIC");
        if (!appDirPublic.exists()) {
            appDirPublic.mkdir();
        }

        Log.i("", "------------>" + "initConfig");
        String DB_PATH = getDatabasePath("FsDetect.sqlite").getParent() + "/";
        String DB_NAME = "FsDetect.sqlite";
        //判断数据库文件是否存在，若不存在则执行导入，否则备份数据库
        if (!(new File(DB_PATH + DB_NAME)).exists()) {
            File f = new File(DB_PATH);
            if (!f.exists()) {
                f.mkdir();
            }
            try {
                InputStream is = this.getBaseContext().getAssets()
                        .open(DB_NAME); //assets文件夹下的db文件
                OutputStream os = new FileOutputStream(DB_PATH + DB_NAME);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns no more bytes; any error is
                // printed and startup carries on.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                os.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            TaskUtil.backupDatabase(this);
        }
    }

    /**
     * Runs only while the config's first-install flag is set: it copies config.json from assets
     * into the files directory, reads it back and stores five fields on the config.
     */
    private void initConfig(Context context) {
        FnConfig fnConfig = new FnConfig();
        Config config = fnConfig.getConfig(context);
        if (config.isInstallFirstTime()) {
            // The flag is cleared in memory first, and it reaches saveConfig only on the
            // successful parse path, together with the five fields.
            config.setInstallFirstTime(false);
            File filesFolder = context.getFilesDir();
            if (!filesFolder.exists()) {
                filesFolder.mkdirs();
            }
            try {
                //将assets文件夹下的配置文件拷贝至data/data/包名/files/目录下
                InputStream is = context.getAssets().open("config.json");
                OutputStream os = new FileOutputStream(new File(context.getFilesDir(), "config.json"));
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                os.close();
                is.close();

                //配置拷贝完成，可以读取配置文件内容
                File defaultConfig = new File(context.getFilesDir(), "config.json");
                if (defaultConfig.exists()) {
                    FnFile fnFile = new FnFile();
                    String content = fnFile.readFileContent(defaultConfig);
                    if (content != null) {
                        try {
                            org.json.JSONObject json = new org.json.JSONObject(content);
                            // optString returns an empty string for a missing key, so absent
                            // fields are stored as empty strings rather than failing.
                            config.setAndroidDeviceModel(json.optString("androidDeviceModel"));
                            config.setAppType(json.optString("appType"));
                            config.setDwinBoardDevNum(json.optString("dwinBoardDevNum"));
                            config.setDwinBoardSpeed(json.optString("dwinBoardSpeed"));
                            config.setWavelength(json.optString("wavelength"));
                            fnConfig.saveConfig(context, config);
                            Toast.makeText(this, "初始化成功", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, "默认配置无内容", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "未找到默认配置", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }


    @Override
    protected int getTitleId() {
        return R.string.app_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Taps 1 to 9 only raise the counter; from the tenth tap on (counter already 9), debug mode
     * turns on and the four test tiles become visible.
     */
    @Override
    public void onTitleClick(View v) {
        super.onTitleClick(v);
        if (counter < 9) {
            ++counter;
        } else {
            AppContext.setDebug(true);
            cs.setVisibility(View.VISIBLE);
            quxian.setVisibility(View.VISIBLE);
            wavelength.setVisibility(View.VISIBLE);
            csNcy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds each tile, makes this activity its click listener, and tints every icon with the same
     * color.
     */
    private void initViews() {
        cy = findViewById(R.id.cy);
        cy.setOnClickListener(this);

        sy = findViewById(R.id.sy);
        sy.setOnClickListener(this);

        jc = findViewById(R.id.jc);
        jc.setOnClickListener(this);

        kc = findViewById(R.id.kc);
        kc.setOnClickListener(this);

        xy = findViewById(R.id.xy);
        xy.setOnClickListener(this);

        cs = findViewById(R.id.ceshi_mode);
        cs.setOnClickListener(this);

        csNcy = findViewById(R.id.ceshi_mode_ncy);
        csNcy.setOnClickListener(this);

        guobiao = findViewById(R.id.guobiao);
        guobiao.setOnClickListener(this);

        quxian = findViewById(R.id.quxian_mode);
        quxian.setOnClickListener(this);

        wavelength = findViewById(R.id.wavelength_mode);
        wavelength.setOnClickListener(this);

        // Debug is reset to false on every creation, so the test tiles need the title-tap unlock
        // again after the screen is recreated.
        AppContext.setDebug(false);

        setting = findViewById(R.id.setting);
        setting.setOnClickListener(this);

        cyImage = (ImageView) findViewById(R.id.cyImage);
        syImage = (ImageView) findViewById(R.id.syImage);
        jcImage = (ImageView) findViewById(R.id.jcImage);
        userName = (TextView) findViewById(R.id.userName);
        roleName = (TextView) findViewById(R.id.roleName);
        settingImage = (ImageView) findViewById(R.id.setImage);

        cyImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_create_black_24dp));
        cyImage.setColorFilter(Color.parseColor("#61C3D2"));

        syImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_vertical_align_bottom_black_24dp));
        syImage.setColorFilter(Color.parseColor("#61C3D2"));

        jcImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_colorize_black_24dp));
        jcImage.setColorFilter(Color.parseColor("#61C3D2"));

        settingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_black_24dp));
        settingImage.setColorFilter(Color.parseColor("#61C3D2"));

        userName.setText("" + AppContext.getLoginUser().getNickName());

        roleName.setText(AppContext.getRoleName());

        aboutImage = (ImageView) findViewById(R.id.aboutImage);

        aboutImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_outline_black_24dp));
        aboutImage.setColorFilter(Color.parseColor("#61C3D2"));

        kcImage = (ImageView) findViewById(R.id.kcImage);

        kcImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_home_black_24dp));
        kcImage.setColorFilter(Color.parseColor("#61C3D2"));

        xyImage = (ImageView) findViewById(R.id.xyImage);

        xyImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_forever_black_18dp));
        xyImage.setColorFilter(Color.parseColor("#61C3D2"));

        gbImage = (ImageView) findViewById(R.id.gbImage);
        gbImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_outline_black_24dp));
        gbImage.setColorFilter(Color.parseColor("#61C3D2"));

        csImage = (ImageView) findViewById(R.id.ceshiImage);
        csImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_outline_black_24dp));
        csImage.setColorFilter(Color.parseColor("#61C3D2"));

        qxImage = (ImageView) findViewById(R.id.quxianImage);
        qxImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_outline_black_24dp));
        qxImage.setColorFilter(Color.parseColor("#61C3D2"));

        ImageView wavelengthImage = (ImageView) findViewById(R.id.wavelengthImage);
        wavelengthImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_outline_black_24dp));
        wavelengthImage.setColorFilter(Color.parseColor("#61C3D2"));

        findViewById(R.id.about).setOnClickListener(this);

        // A stored flag makes the saved printer type get cleared only once; after that the flag
        // stays 1.
        if (GotyeService.getHasClearPrinterType(this) == 0) {
            BtDeviceManage.clearPtrinterType();
            GotyeService.setHasClearPrinterType(this, 1);
        }
    }


    @Override
    protected boolean hasBackBtn() {
        return false;
    }

    /**
     * Roles are matched by substring, so a role of "12" contains both "1" and "2" and opens both
     * sampling and receiving; "4" or "0" opens all four gated pages, and a null role is refused on
     * each of them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cy:
                if (AppContext.getLoginUser().getRole() != null
                        && (AppContext.getLoginUser().getRole().contains("4") || AppContext.getLoginUser().getRole().contains("0") || AppContext
                        .getLoginUser().getRole().contains("1"))) {
                    UiUtil.showSimpleBack(this, SimpleBackPage.CY_SAMPLE, null, 0);
                } else {
                    AppContext.showToastShort("对不起，您没有采样权限。");
                }
                break;
            case R.id.sy:
                if (AppContext.getLoginUser().getRole() != null
                        && (AppContext.getLoginUser().getRole().contains("4") || AppContext.getLoginUser().getRole().contains("0") || AppContext
                        .getLoginUser().getRole().contains("2"))) {
                    UiUtil.showSimpleBack(this, SimpleBackPage.SY_SAMPLE, null, 0);
                } else {
                    AppContext.showToastShort("对不起，您没有收样权限。");
                }
                break;
            case R.id.jc:
                if (AppContext.getLoginUser().getRole() != null
                        && (AppContext.getLoginUser().getRole().contains("4") || AppContext.getLoginUser().getRole().contains("0")
                        || AppContext.getLoginUser().getRole().contains("3") || AppContext.getLoginUser().getRole().contains("5"))) {
                    UiUtil.showSimpleBack(this, SimpleBackPage.JC_SAMPLE, null, 0);
                } else {
                    AppContext.showToastShort("对不起，您没有检测权限。");
                }
                break;
            case R.id.kc:
                if (AppContext.getLoginUser().getRole() != null
                        && (AppContext.getLoginUser().getRole().contains("4") || AppContext.getLoginUser().getRole().contains("0") || AppContext
                        .getLoginUser().getRole().contains("5"))) {
                    UiUtil.showSimpleBack(this, SimpleBackPage.KC, null, 0);
                } else {
                    AppContext.showToastShort("对不起，您没有库存管理权限。");
                }
                break;
            // The remaining tiles open their pages without any role check.
            case R.id.xy:
                UiUtil.showSimpleBack(this, SimpleBackPage.XY, null, 0);
                break;
            case R.id.guobiao:
                UiUtil.showSimpleBack(this, SimpleBackPage.GUOBIAO, null, 0);
                break;
            case R.id.ceshi_mode:
                UiUtil.showSimpleBack(this, SimpleBackPage.CS_VIEW, null, 0);
                break;
            case R.id.ceshi_mode_ncy:
                UiUtil.showSimpleBack(this, SimpleBackPage.CS_NCY_VIEW, null, 0);
                break;
            case R.id.quxian_mode:
                UiUtil.showSimpleBack(this, SimpleBackPage.QX_VIEW, null, 0);
                break;
            case R.id.wavelength_mode:
                UiUtil.showSimpleBack(this, SimpleBackPage.WAVELEGTH_VIEW, null, 0);
                break;
            case R.id.setting:
                Intent i = new Intent(this, SettingActivity.class);
                startActivity(i);
                break;
            case R.id.about:
                Intent a = new Intent(this, AboutActivity.class);
                startActivity(a);
                break;
            default:
                break;
        }
    }

    /**
     * Unbinds, clears the static handler and unregisters the receiver that onCreate registered,
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (conn != null) {
            unbindService(conn);
        }
        handler = null;

        unregisterReceiver(PrinterStatusBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * Handles the two actions registered in registerBroadcast: the connect-status action and the
     * finish action.
     */
    private BroadcastReceiver PrinterStatusBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("action.connect.status".equals(intent.getAction())) {
                int type = intent.getIntExtra("connect.status", 0);
                intent.getIntExtra("printer.id", 0);

                btDevices = BtDeviceManage.getAllDevice();

                if (btDevices != null && currentBtDevices != null) {
                    // Only status type 3 is handled: every saved GPRINT device whose id matches
                    // currentBtDevices is marked connected and persisted.
                    if (type == 3) {
                        for (ConnectBTDevice device : btDevices) {
                            if (device.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT && device.getId() == currentBtDevices.getId()) {
                                device.setStatus(BtDeviceManage.DEVICE_CONNECTED);
                                BtDeviceManage.updateConnectBTDevice(device);
                            }
                        }
                    }
                }

            } else if ("com.surridge.fastcheck.finish".equals(intent.getAction())) {
                // The finish action closes this activity from elsewhere in the app.
                finish();
            }

        }
    };

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.connect.status");
        filter.addAction("com.surridge.fastcheck.finish");
        registerReceiver(PrinterStatusBroadcastReceiver, filter);
    }

    /**
     * Called once the print service is bound; it walks the saved devices and acts only on those
     * stored as connected.
     */
    private void initDeviceStatus() {
        btDevices = BtDeviceManage.getAllDevice();
        if (btDevices != null) {

            for (ConnectBTDevice device : btDevices) {
                // Each device has its own try, so a failure on one device does not stop the loop
                // over the rest.
                try {
                    int rel;
                    System.out.println(device.getAddress() + "====" + device.getStatus());
                    if (device.getStatus() == BtDeviceManage.DEVICE_CONNECTED) {
                        if (device.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_GPRINT) {
                            currentBtDevices = device;
                            try {
                                // The int result indexes ERROR_CODE.values(): SUCCESS stores the
                                // device as unconnected, DEVICE_ALREADY_OPEN stores it as
                                // connected, other codes leave it unchanged, and an out-of-range
                                // index is caught below.
                                rel = mGpService.openPort(0, 4, device.getAddress(), 0);
                                GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                                if (r != GpCom.ERROR_CODE.SUCCESS) {
                                    if (r == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                                        currentBtDevices.setStatus(BtDeviceManage.DEVICE_CONNECTED);
                                        BtDeviceManage.updateConnectBTDevice(device);
                                    }
                                } else {
                                    currentBtDevices.setStatus(BtDeviceManage.DEVICE_UNCONNECTED);
                                    BtDeviceManage.updateConnectBTDevice(device);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                hideWaitDialog();
                            }

                        } else if (device.getPrintDeviceType() == BtDeviceManage.DEVICE_TYPE_C70) {
                            // Devices of the C70 type are reconnected through the Bluetooth
                            // factory, which reports its state back through MHandler.
                            btf.connectbt(device.getAddress());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Time of the last back press that showed the exit toast; 0 makes the first press always show
     * the toast.
     */
    private long firstTime = 0;

    /**
     * Back must be pressed twice within 1000 ms to exit: presses at 5000 and 5800 end the process,
     * while presses at 5000 and 6200 show the toast again and move firstTime to 6200.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime > 1000) { // 如果两次按键时间间隔大于1秒，则不退出
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    firstTime = secondTime;// 更新firstTime
                    return true;
                } else { // 两次按键小于1秒时，退出应用
                    // System.exit ends the whole process, so the break and super.onKeyDown below
                    // are not reached on this path; other keys go straight to the base class.
                    System.exit(0);
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
