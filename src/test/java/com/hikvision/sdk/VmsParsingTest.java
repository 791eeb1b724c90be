/*
 * Tests the SDK's parsing helpers without a server: XML replies into beans, login addresses, MD5,
 * the time formats, the platform version and a camera's storage list. The class does not extend
 * VmsTestBase, so SDKConstant.VERSION starts from whatever an earlier test left.
 */
package com.hikvision.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.net.asynchttp.AsyncHttpExecute;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.hikvision.sdk.net.bean.LoginBody;
import com.hikvision.sdk.net.bean.RecordBody;
import com.hikvision.sdk.utils.SDKUtil;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VmsParsingTest {

    @Test
    public void magParamsCutFromTheReplyAreParsed() {
        String reply = "<Response><Params><BComplete>1</BComplete><QueryResult><SegmentListPlayUrl>vod/1</SegmentListPlayUrl>"
                + "<SegmentList><RecordSegment><BeginTime>a</BeginTime><RecordType>4</RecordType></RecordSegment>"
                + "</SegmentList></QueryResult></Params></Response>";
        // The cut runs from "<Params>" up to but not including "</Params>", so the parser gets an
        // unclosed element and still fills the bean.
        String cut = reply.substring(reply.indexOf("<Params>"), reply.indexOf("</Params>"));
        RecordBody body = (RecordBody) AsyncHttpExecute.getIns().parser(cut, RecordBody.class);
        assertEquals(1, body.getBComplete());
        assertEquals(4, body.getQueryResult().getSegmentList().get(0).getRecordType());
        // Text that is not XML gives null rather than an exception.
        assertNull(AsyncHttpExecute.getIns().parser("BComplete", RecordBody.class));
    }

    @Test
    public void loginReplyWithoutASessionIsNotParsed() {
        LoginBody ok = SDKUtil.parseXML("<Response><Status>200</Status><Params><SessionID>S1</SessionID>"
                + "<MAG><MAGAddr>h</MAGAddr><MAGHttpSerPort>81</MAGHttpSerPort></MAG></Params></Response>", LoginBody.class);
        assertEquals("S1", ok.getParams().getSessionID());
        assertEquals(81, ok.getParams().getMAGServer().getMAGHttpSerPort());
        // A reply without SessionID parses to null even though its status is 200.
        assertNull(SDKUtil.parseXML("<Response><Status>200</Status><Params><UserID>u</UserID></Params></Response>", LoginBody.class));
    }

    @Test
    public void addressesTimesAndVersions() {
        // The host comes out of an http or https URL with the port dropped; without a scheme the
        // result is empty.
        assertEquals("127.0.0.1", SDKUtil.getLoginIp("http://127.0.0.1:8080"));
        assertEquals("vms.local", SDKUtil.getLoginIp("https://vms.local"));
        assertEquals("", SDKUtil.getLoginIp("127.0.0.1"));
        assertEquals("e10adc3949ba59abbe56e057f20f883e", SDKUtil.md5Crypto("123456"));

        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
        assertEquals("2020-01-02T03:04:05.000Z", SDKUtil.convertTimeCalendar(c));
        assertEquals("20200102T030405Z", SDKUtil.convertTimeTZ(c));
        // set() leaves the current milliseconds in c, and the 20200102T030405Z form carries none,
        // so the round trip is compared in whole seconds.
        assertEquals(c.getTimeInMillis() / 1000, SDKUtil.convertTimeString("20200102T030405Z").getTimeInMillis() / 1000);

        SDKUtil.analystVersionInfo("{\"version\":\"[{\\\"subSystemCode\\\":0,\\\"subSystemVersion\\\":\\\"V2.0.0build\\\"}]\"}");
        assertEquals("2.0", SDKConstant.VERSION);
        // The call before left "2.0", so the "2.6" here shows that unparseable input sets the
        // version rather than keeping the previous one.
        SDKUtil.analystVersionInfo("not json");
        assertEquals("2.6", SDKConstant.VERSION);

        CameraInfo camera = new CameraInfo();
        camera.setRecordPos("1,4");
        assertArrayEquals(new int[]{1, 4}, SDKUtil.processStorageType(camera));
        camera.setRecordPos("");
        // An empty position list gives null, not an empty array.
        assertNull(SDKUtil.processStorageType(camera));
    }
}
