package com.hikvision.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.consts.SDKConstant.LiveSDKConstant;
import com.hikvision.sdk.consts.SDKConstant.PTZCommandConstant;
import com.hikvision.sdk.net.bean.CustomRect;
import com.veltavio.hikplatform.HikPlatform;
import com.veltavio.hikplatform.SdkCall;

import org.junit.Test;

/**
 * Exercises live view against the HikPlatform server that VmsTestBase starts: the main stream,
 * audio, digital zoom, capture, PTZ and talk, then stop. Each asynchronous SDK call reports into
 * an SdkCall, which the helpers await.
 */
public class VmsLiveTest extends VmsTestBase {

    private SdkCall live(String cameraId) throws Exception {
        SdkCall call = new SdkCall();
        sdk.startLiveOpt(cameraId, "", null, LiveSDKConstant.MAIN_HING_STREAM, call);
        return call.await();
    }

    /**
     * Every command is sent as ACTION_START, and the result is only whether the call reported
     * success.
     */
    private boolean ptz(boolean normal, int command, int preset) throws Exception {
        SdkCall call = new SdkCall();
        sdk.sendPTZCtrlCommand(normal, PTZCommandConstant.ACTION_START, command, preset, call);
        return call.await().ok;
    }

    @Test
    public void playsLiveAndSteersTheCamera() throws Exception {
        login(HikPlatform.PASSWORD);
        String url = live("101").get();
        assertTrue(url, url.contains("/realplay://33010100001310000101:MAIN?token="));
        assertTrue(sdk.startLiveAudioOpt());
        assertTrue(sdk.zoomLiveOpt(true, new CustomRect(0, 0, 100, 100), new CustomRect(10, 10, 50, 50)));
        // With the second CustomRect given as 50,50 then 10,10 the zoom is refused, while 10,10
        // then 50,50 is accepted.
        assertFalse(sdk.zoomLiveOpt(true, new CustomRect(0, 0, 100, 100), new CustomRect(50, 50, 10, 10)));
        assertEquals(LiveSDKConstant.CAPTURE_FAILED, sdk.captureLiveOpt(System.getProperty("java.io.tmpdir"), "l.jpg"));

        assertTrue(ptz(true, PTZCommandConstant.CUSTOM_CMD_UP, 0));
        assertFalse(ptz(true, 99, 0));
        // This goto of preset 3 is refused before preset 3 is set. The goto at the end runs after
        // both the set and the switch to version 2.0, a static field that VmsTestBase sets back to
        // 2.6 before each test.
        assertFalse(ptz(false, PTZCommandConstant.CUSTOM_CMD_GOTO_PRESET, 3));
        assertTrue(ptz(false, PTZCommandConstant.CUSTOM_CMD_SET_PRESET, 3));
        SDKConstant.VERSION = "2.0";  // straight to the MAG
        assertTrue(ptz(false, PTZCommandConstant.CUSTOM_CMD_GOTO_PRESET, 3));

        SdkCall talk = new SdkCall();
        sdk.openLiveTalkOpt(talk);
        assertTrue(talk.await().ok);
        sdk.closeLiveTalkOpt();
        assertTrue(sdk.stopLiveOpt());
        // A second stop finds no live session and returns false.
        assertFalse(sdk.stopLiveOpt());
    }

    @Test
    public void talkNeedsADeviceThatTalks() throws Exception {
        login(HikPlatform.PASSWORD);
        SdkCall noLive = new SdkCall();
        sdk.openLiveTalkOpt(noLive);
        assertFalse(noLive.await().ok);

        // Camera 103 plays live, yet talk is still refused on it.
        assertTrue(live("103").ok);
        SdkCall talk = new SdkCall();
        sdk.openLiveTalkOpt(talk);
        assertFalse(talk.await().ok);
    }
}
