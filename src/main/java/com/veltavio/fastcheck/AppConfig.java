/*
 * Stores string settings in a properties file in the app's private storage, with no in-memory
 * cache. Every read parses the file anew, and every write reads it, changes that copy and rewrites
 * the whole file. One instance is kept per application context.
 */
package com.veltavio.fastcheck;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 应用配置：保存在应用私有目录下的 properties 文件
 */
public class AppConfig {

    private static final String APP_CONFIG = "config";

    private static AppConfig appConfig;

    private Context mContext;

    public static AppConfig getAppConfig(Context context) {
        // Rebuilt only when a different application context is passed; the instance holds nothing
        // else.
        if (appConfig == null || appConfig.mContext != context.getApplicationContext()) {
            appConfig = new AppConfig();
            appConfig.mContext = context.getApplicationContext();
        }
        return appConfig;
    }

    public String get(String key) {
        return get().getProperty(key);
    }

    public Properties get() {
        Properties props = new Properties();
        File file = getFile();
        // A missing file reads as empty, so get(key) then returns null.
        if (!file.exists()) {
            return props;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }

    private File getFile() {
        // getDir creates the private directory when needed; the file inside it has the same name.
        return new File(mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE), APP_CONFIG);
    }

    private void setProps(Properties p) {
        try (OutputStream out = new FileOutputStream(getFile())) {
            p.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries in ps replace existing values for the same keys.
     */
    public void set(Properties ps) {
        Properties props = get();
        props.putAll(ps);
        setProps(props);
    }

    public void set(String key, String value) {
        Properties props = get();
        // Properties rejects null values, so a null value means delete the key.
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        setProps(props);
    }

    public void remove(String... key) {
        Properties props = get();
        for (String k : key) {
            props.remove(k);
        }
        setProps(props);
    }
}
