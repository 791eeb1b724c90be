// Stand-in for Hikvision's native RTSP client and player (com.hik.mcrsdk.rtsp.RtspClient); it opens no media.
package com.hik.mcrsdk.rtsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the RTSP addresses and keeps the streams the SDK opens, each with its pause, sound,
 * display-region and record state. No media arrives, so there is never a picture to capture and a
 * record file stays empty.
 */
public class RtspClient {

    private static RtspClient sInstance;
    private static boolean sLibInited;

    private final Map<Integer, Stream> mStreams = new HashMap<Integer, Stream>();
    private int mNextHandle = 1;

    private static class Stream {
        String url;
        boolean paused;
        boolean audio;
        boolean region;
        FileOutputStream record;
    }

    public static void initLib() {
        sLibInited = true;
    }

    public static synchronized RtspClient getInstance() {
        if (sInstance == null) {
            sInstance = new RtspClient();
        }
        return sInstance;
    }

    /**
     * rtsp://MAG:port/&lt;playback url&gt;; empty when the MAG or the segment is unknown.
     */
    public String generatePlaybackUrl(PlaybackInfo info) {
        if (info == null || isEmpty(info.getMagIp()) || info.getMagPort() <= 0 || isEmpty(info.getPlaybackUrl())) {
            return "";
        }
        String path = info.getPlaybackUrl();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return "rtsp://" + info.getMagIp() + ":" + info.getMagPort() + "/" + path;
    }

    /**
     * @return a stream handle, or -1 when the library is not set up or the address is no RTSP URL
     */
    public synchronized int openStream(String url, String user, String password) {
        if (!sLibInited || isEmpty(url)) {
            return -1;
        }
        try {
            URI uri = new URI(url.replace(" ", "%20"));
            if (!"rtsp".equals(uri.getScheme()) || isEmpty(uri.getHost()) || uri.getPort() <= 0) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        // This stub makes no connection and ignores user and password, so any rtsp URL with a host
        // and a port gets a handle. The native client contacts the server when it opens a stream.
        Stream s = new Stream();
        s.url = url;
        int handle = mNextHandle++;
        mStreams.put(handle, s);
        return handle;
    }

    public synchronized String getUrl(int handle) {
        Stream s = mStreams.get(handle);
        return s == null ? null : s.url;
    }

    public synchronized boolean pause(int handle, boolean pause) {
        Stream s = mStreams.get(handle);
        if (s == null || s.paused == pause) {
            return false;
        }
        s.paused = pause;
        return true;
    }

    public synchronized boolean setAudio(int handle, boolean on) {
        Stream s = mStreams.get(handle);
        if (s == null) {
            return false;
        }
        s.audio = on;
        return true;
    }

    public synchronized boolean setDisplayRegion(int handle, boolean enable) {
        Stream s = mStreams.get(handle);
        if (s == null) {
            return false;
        }
        s.region = enable;
        return true;
    }

    /** Writes the last decoded picture as JPEG; no picture is ever decoded here. */
    public synchronized boolean capture(int handle, String file) {
        return false;
    }

    public synchronized boolean startRecord(int handle, String file) {
        Stream s = mStreams.get(handle);
        if (s == null || s.record != null) {
            return false;
        }
        try {
            s.record = new FileOutputStream(new File(file));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean stopRecord(int handle) {
        Stream s = mStreams.get(handle);
        if (s == null || s.record == null) {
            return false;
        }
        try {
            s.record.close();
        } catch (IOException e) {
            // the file is left as written
        }
        s.record = null;
        return true;
    }

    public synchronized boolean close(int handle) {
        if (!mStreams.containsKey(handle)) {
            return false;
        }
        stopRecord(handle);
        mStreams.remove(handle);
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
