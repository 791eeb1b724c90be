/*
 * Loads and saves part of a Config in the private SharedPreferences file named config, using the
 * key strings held on Config. getConfig always returns a new object, and saveConfig overwrites the
 * same keys that getConfig reads.
 */
package com.veltavio.fastcheck.config;

import android.content.Context;
import android.content.SharedPreferences;

public class FnConfig {

    public FnConfig() {

    }

    /**
     * Missing keys fall back to an empty string, true for installFirstTime, false for ratio and 0
     * (RATIO_MODE_ALL) for ratioMode.
     */
    public Config getConfig(Context context) {
        Config config = new Config();
        SharedPreferences localSP = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        config.setAndroidDeviceModel(localSP.getString(config.pAndroidDeviceModel, ""));
        config.setAppType(localSP.getString(config.pAppType, ""));

        config.setWavelength(localSP.getString(config.pWavelength, ""));
        config.setDwinBoardDevNum(localSP.getString(config.pDwinBoardDevNum, ""));
        config.setDwinBoardSpeed(localSP.getString(config.pDwinBoardSpeed, ""));
        config.setInstallFirstTime(localSP.getBoolean(config.pinstallFirstTime, true));

        config.setRatio(localSP.getBoolean(config.pRatio, false));
        config.setRatioMode(localSP.getInt(config.pRatioMode, 0));

        return config;
    }

    /**
     * Writes the model, app type, wavelength, board number, board speed, installFirstTime,
     * ratio and ratioMode.
     */
    public void saveConfig(Context context, Config config) {
        SharedPreferences.Editor localEt = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        // getAndroidDeviceModel always returns "qz", so "qz" is stored here whatever the field
        // holds.
        localEt.putString(config.pAndroidDeviceModel, config.getAndroidDeviceModel());
        localEt.putString(config.pAppType, config.getAppType());

        localEt.putString(config.pWavelength, config.getWavelength());
        localEt.putString(config.pDwinBoardDevNum, config.getDwinBoardDevNum());
        localEt.putString(config.pDwinBoardSpeed, config.getDwinBoardSpeed());
        localEt.putBoolean(config.pinstallFirstTime, config.isInstallFirstTime());

        localEt.putBoolean(config.pRatio, config.isRatio());
        localEt.putInt(config.pRatioMode, config.getRatioMode());

        // commit writes synchronously on the calling thread, so the values are on disk when
        // saveConfig returns.
        localEt.commit();
    }
}
