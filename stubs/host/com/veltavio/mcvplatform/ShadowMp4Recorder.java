// Stand-in for the mp4v2 library behind com.melraro.va.Mp4Recorder: a Robolectric shadow that writes the recorded frames' H.264 to the file (an elementary stream, not an MP4 container).
package com.veltavio.mcvplatform;

import com.melraro.va.Mp4Recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * open creates the file (its folder must exist); each video frame's payload (after its 40-byte
 * header) is appended; audio frames are not kept.
 */
@Implements(Mp4Recorder.class)
public class ShadowMp4Recorder {

    private static final Map<Integer, FileOutputStream> sFiles = new ConcurrentHashMap<Integer, FileOutputStream>();
    private static final AtomicInteger sNext = new AtomicInteger(1);

    @Implementation
    protected static int open(String flnm, int[] handle) {
        try {
            int id = sNext.getAndIncrement();
            sFiles.put(id, new FileOutputStream(flnm));
            handle[0] = id;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static void close(int handle) {
        FileOutputStream out = sFiles.remove(handle);
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Implementation
    protected static int pumpVideoFrame(int handle, byte[] frame, int offst, int len) {
        FileOutputStream out = sFiles.get(handle);
        if (out == null || len <= 40) {
            return -1;
        }
        try {
            out.write(frame, offst + 40, len - 40);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int pumpAudioFrame(int handle, byte[] frame, int offst, int len) {
        return sFiles.containsKey(handle) ? 0 : -1;
    }
}
