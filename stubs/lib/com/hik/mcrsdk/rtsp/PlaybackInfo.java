// Stand-in for the playback request struct of Hikvision's native RTSP SDK (com.hik.mcrsdk.rtsp.PlaybackInfo).
package com.hik.mcrsdk.rtsp;

public class PlaybackInfo {
    private String magIp;
    private int magPort;
    private String playbackUrl;

    public void setMagIp(String magIp) {
        this.magIp = magIp;
    }

    public void setMagPort(int magPort) {
        this.magPort = magPort;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public String getMagIp() {
        return magIp;
    }

    public int getMagPort() {
        return magPort;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }
}
