/*
 * Groups a playback start and end time, a target SurfaceView, and name, url and passwrod strings
 * as public fields with no behavior.
 */
package com.hikvision.sdk.net.bean;

import android.view.SurfaceView;

import com.hik.mcrsdk.rtsp.ABS_TIME;

//录像回放的播放参数设置
public class PlayBackParams {
    public ABS_TIME startTime;
    public ABS_TIME endTime;
    public SurfaceView surfaceView;

    public String name;
    public String url;
    public String passwrod;

}
