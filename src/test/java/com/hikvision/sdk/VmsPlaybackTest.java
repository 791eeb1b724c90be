package com.hikvision.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.consts.SDKConstant.PlayBackSDKConstant;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.hikvision.sdk.net.bean.RecordInfo;
import com.hikvision.sdk.net.bean.RecordSegment;
import com.hikvision.sdk.net.business.PlayBackBusiness;
import com.hikvision.sdk.utils.SDKUtil;
import com.veltavio.hikplatform.HikPlatform;
import com.veltavio.hikplatform.SdkCall;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * Covers playback against the HikPlatform server: querying a day's record segments, opening a
 * segment as an RTSP URL, then pause, resume, local recording and capture on it. Cascaded cameras
 * go through NCG, and version 2.0 goes through the MAG. The device password that playback uses is
 * read from PlayBackBusiness's mParamsObj, which depends on the device account arriving after
 * cameraInfo.
 */
public class VmsPlaybackTest extends VmsTestBase {

    /**
     * Returns today at the given hour with minutes and seconds zeroed. The milliseconds stay those
     * of the moment of the call, which is why times are compared in whole seconds.
     */
    private Calendar at(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /**
     * Covers today from 00:00 to 23:00 for the camera's GUID.
     */
    private SdkCall query(CameraInfo camera, int recordType) throws Exception {
        SdkCall call = new SdkCall();
        sdk.queryRecordSegment(camera, at(0), at(23), recordType, camera.getGuid(), call);
        return call.await();
    }

    @Test
    public void queriesTheDaysSegmentsAndPlaysOne() throws Exception {
        login(HikPlatform.PASSWORD);
        CameraInfo camera = cameraInfo("101");
        assertEquals("33010100001310000101", camera.getSysCode());

        RecordInfo info = query(camera, PlayBackSDKConstant.RECORD_TYPE_NVT).get();
        List<RecordSegment> segments = info.getSegmentList();
        assertEquals(3, segments.size());
        // Segment times come back in convertTimeCalendar's form, so the first one equals today's
        // 08:00 formatted the same way.
        assertEquals(SDKUtil.convertTimeCalendar(at(8)), segments.get(0).getBeginTime());
        assertEquals(2, segments.get(2).getRecordType());

        SdkCall play = new SdkCall();
        sdk.startPlayBackOpt(null, info.getSegmentListPlayUrl(), at(8), at(9), play);
        String url = play.await().get();
        assertTrue(url, url.startsWith(addr.replace("http", "rtsp") + "/vod/33010100001310000101/0?begin="));
        // Begin and end use the compact form seen in convertTimeTZ, and the end here is 09:00, the
        // at(9) passed in.
        assertTrue(url, url.matches(".*&end=\\d{8}T090000Z&token=\\w+"));
        assertEquals("nvr12345", PlayBackBusiness.getInstance().mParamsObj.passwrod);

        assertTrue(sdk.pausePlayBackOpt());
        // A second pause while already paused returns false.
        assertFalse(sdk.pausePlayBackOpt());
        // The OSD time reports the playback start, 08:00, to the second.
        assertEquals(at(8).getTimeInMillis() / 1000, sdk.getOSDTimeOpt() / 1000);
        assertTrue(sdk.resumePlayBackOpt());
        File dir = new File(System.getProperty("java.io.tmpdir"), "hikrec");
        assertEquals(PlayBackSDKConstant.RECORD_SUCCESS, sdk.startPlayBackRecordOpt(dir.getPath(), "a.mp4"));
        sdk.stopPlayBackRecordOpt();
        // Recording writes into hikrec under the temp directory, and the file exists once
        // recording stops.
        assertTrue(new File(dir, "a.mp4").exists());
        assertEquals(PlayBackSDKConstant.CAPTURE_FAILED, sdk.capturePlaybackOpt(dir.getPath(), "a.jpg"));
        assertTrue(sdk.stopPlayBackOpt());
        assertFalse(sdk.stopPlayBackOpt());
    }

    @Test
    public void cascadedCameraGoesThroughNcgAndOldPlatformsThroughTheMag() throws Exception {
        login(HikPlatform.PASSWORD);
        CameraInfo cascaded = cameraInfo("103");
        assertEquals(SDKConstant.CascadeFlag.CASCADE, cascaded.getCascadeFlag());
        RecordInfo ncg = query(cascaded, PlayBackSDKConstant.RECORD_TYPE_NVT).get();
        assertEquals(2, ncg.getSegmentList().size());
        assertTrue(ncg.getSegmentList().get(1).getBeginTime().endsWith("T060000Z"));
        // the cascade device's password "NULLnull" counts as none
        SdkCall play = new SdkCall();
        // With no play URL, the cascaded camera's playback is built on the ncg_playback scheme
        // from its GB-prefixed code.
        sdk.startPlayBackOpt(null, null, at(1), at(2), play);
        String url = play.await().get();
        assertTrue(url, url.contains("/ncg_playback://GB33010100001310000103:"));
        assertEquals("", PlayBackBusiness.getInstance().mParamsObj.passwrod);

        SDKConstant.VERSION = "2.0";
        // At version 2.0 the query for camera 101 with record type 1 still finds the same 3
        // segments.
        assertEquals(3, ((RecordInfo) query(cameraInfo("101"), 1).get()).getSegmentList().size());
    }

    @Test
    public void aStorageTheCameraLacksFailsTheQuery() throws Exception {
        login(HikPlatform.PASSWORD);
        SdkCall call = query(cameraInfo("101"), PlayBackSDKConstant.RECORD_TYPE_NVR);
        // done is true and ok is false, so the query ends in failure rather than staying open.
        assertTrue(call.done);
        assertFalse(call.ok);
    }

    @Test
    public void cameraInfoAnswersWithTheDevicesAccountAlreadyKnown() throws Exception {
        login(HikPlatform.PASSWORD);
        // the cascaded camera's device has no password; the next camera's device has one
        cameraInfo("103");
        SdkCall info = new SdkCall();
        // Unlike cameraInfo in VmsTestBase, this call gets no idle wait, so the password checked
        // below must already be in place when playback is built.
        sdk.getPlayBackCameraInfo("101", "", info);
        info.await();
        SdkCall play = new SdkCall();
        sdk.startPlayBackOpt(null, "vod/33010100001310000101/0", at(8), at(9), play);
        play.await();
        assertEquals("nvr12345", PlayBackBusiness.getInstance().mParamsObj.passwrod);
    }

    @Test
    public void aCvmQueryLeavesTheCallersStartTimeForThePlayback() throws Exception {
        login(HikPlatform.PASSWORD);
        CameraInfo camera = cameraInfo("101");
        Calendar start = at(8);
        // The start is moved to January of this year at the same day and hour, and stop is one
        // hour later.
        start.set(Calendar.MONTH, Calendar.JANUARY);
        Calendar stop = (Calendar) start.clone();
        stop.add(Calendar.HOUR_OF_DAY, 1);
        SdkCall query = new SdkCall();
        sdk.queryRecordSegment(camera, start, stop, PlayBackSDKConstant.RECORD_TYPE_CVM, camera.getGuid(), query);
        query.await();
        SdkCall play = new SdkCall();
        sdk.startPlayBackOpt(null, "vod/33010100001310000101/0", start, stop, play);
        play.await();
        // The CVM query does not move the start that playback then reports as its OSD time.
        assertEquals(start.getTimeInMillis() / 1000, sdk.getOSDTimeOpt() / 1000);
    }
}
