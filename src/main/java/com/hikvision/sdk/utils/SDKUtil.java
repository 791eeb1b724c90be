/*
 * Static helpers shared by the SDK. They pick the platform version out of the server's version
 * reply, split camera fields into arrays, hash text with MD5 and test strings for emptiness. They
 * also take the host out of a server address, parse XML replies into beans, convert between
 * Calendar, text and ABS_TIME forms of time, and check capability codes. Several helpers return
 * null, an empty string or a default value rather than throwing.
 */
package com.hikvision.sdk.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hik.mcrsdk.rtsp.ABS_TIME;
import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.hikvision.sdk.net.bean.VersionData;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SDKUtil {
    /**
     * 解析服务器版本号
     * @param str 服务器返回的版本信息
     */
    public static void analystVersionInfo(String str) {
        // Runs before any parsing, so an empty reply ends with only this reset applied to
        // SDKConstant.
        SDKConstant.initPlatformVersion();
        if (isEmpty(str)) {
            return;
        }
        JSONObject jsonObject = null;
        List<Object> list = new ArrayList<Object>();
        try {
            jsonObject = new JSONObject(str);
            // The version field is read as text and parsed again by Gson into VersionData entries.
            // If either parse throws, list keeps its empty ArrayList and nothing is applied; a
            // null Gson result is skipped by the check below.
            str =  JSONUtil.getValue(jsonObject, "version", "");
            Type listType = new TypeToken<LinkedList<VersionData>>() {}.getType();
            Gson gson = new Gson();
            list = gson.fromJson(str, listType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                VersionData temp = (VersionData) list.get(i);
                String versionInfo = temp.getSubSystemVersion();

                // Only the first entry with sub-system code 0 and a version of at least five
                // characters is used; the rest are ignored.
                if ((temp.getSubSystemCode() == 0) && (!isEmpty(versionInfo)) && versionInfo.length() >= 5) {
                    analyzeVersion(versionInfo);
                    break;
                }
            }
        }
    }

    private static void analyzeVersion(String str) {
        // 去掉首字符，截取到下标4起的第一个”.”之前，如”V2.0.0build”截取为”2.0”
        if (null != str && str.length() > 0 && str.length() >= 5) {
            // Searches for the first dot at or after index 4. For "V10.1.2" that dot is at index
            // 5, giving "10.1". For "V2.0b" no such dot exists, pos is -1, and VERSION is left as
            // it was.
            int pos = str.indexOf(".", 4);

            if ((pos > 0) && (pos < str.length())) {
                SDKConstant.VERSION = str.substring(1, pos);
            }
        }
    }

    /**
     * 转换摄像机存储位置
     *
     * @param cameraInfo 摄像机实体类
     * @return 存储位置数组，没有时为null
     */
    public static int[] processStorageType(CameraInfo cameraInfo) {
        // cameraInfo must not be null. Each comma-separated part goes through Integer.valueOf, so
        // "1,2" gives {1, 2}, while a non-numeric or space-padded part throws
        // NumberFormatException to the caller.
        String storageType = cameraInfo.getRecordPos();
        int[] storageTypes = null;
        if (!SDKUtil.isEmpty(storageType)) {
            String[] arrStr = storageType.split(",");
            storageTypes = new int[arrStr.length];

            for (int i = 0; i < arrStr.length; i++) {
                storageTypes[i] = Integer.valueOf(arrStr[i]);
            }
        }
        return storageTypes;
    }

    /**
     * 转换摄像机guid
     *
     * @param cameraInfo 摄像机实体类
     * @return guid数组，没有时为null
     */
    public static String[] processGuid(CameraInfo cameraInfo) {
        // Returns null for a null or empty guid; otherwise String.split drops trailing empty
        // parts, so "a,b," gives {"a", "b"}.
        String guid = cameraInfo.getGuid();
        String[] guidArray = null;
        if (!SDKUtil.isEmpty(guid)) {
            guidArray = guid.split(",");
        }

        return guidArray;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, high nibble first for each of the 16
     * bytes. The input is encoded with the platform's default charset. On any exception, including
     * a null argument, it prints the trace and returns "".
     */
    public static String md5Crypto(String string) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] btInput = string.getBytes();
            //获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要
            mdInst.update(btInput);
            //获得密文
            byte[] md = mdInst.digest();
            //把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (byte byte0 : md) {
                // The mask after the shift keeps only the byte's top four bits, so negative bytes
                // still index 0..15; for example, byte 0xAB gives 'a' and then 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return "";

    }

    /**
     * True if any argument is null or empty; with no arguments the loop never runs and the result
     * is false.
     */
    public static boolean isEmpty(String... strings) {
        for (String str: strings) {
            if (str == null || str.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断字符串是否为空
     * @param s 待判断字符串
     * @return 为空返回true，否则false
     */
    public static boolean isEmptyString(String s) {
        return (s == null || s.length() <= 0);
    }

    /**
     * 获取登录ip
     *
     * @return 登录ip，无法解析时为空串
     */
    public static String getLoginIp(String mServAddr) {
        if (SDKUtil.isEmpty(mServAddr)) {
            return "";
        }
        int httpEnd = mServAddr.lastIndexOf("/");
        if (httpEnd == -1) {
            return "";
        }
        // 取最后一个"/"之后、端口":"之前的部分
        int ipEnd = mServAddr.lastIndexOf(":");
        if (ipEnd != -1 && ipEnd > httpEnd) {
            return mServAddr.substring(httpEnd + 1, ipEnd);
        }
        return mServAddr.substring(httpEnd + 1);
    }

    /**
     * web服务返回http数据信息解析工具
     *
     * @param str XML数据
     * @param cls 目标类型
     * @param <T> 目标类型
     * @return 解析结果，失败时为null
     */
    public static <T> T parseXML(String str, Class<T> cls) {
        T clazz = null;
        try {
            // Returns null for an empty string, a null class or any Simple XML read error; the
            // text is encoded to UTF-8 bytes and read back with the same charset.
            if (!SDKUtil.isEmpty(str) && cls != null) {
                Serializer sr = new Persister();
                InputStreamReader read = new InputStreamReader(new ByteArrayInputStream(str.getBytes("UTF-8")),
                        "utf-8");
                clazz = sr.read(cls, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clazz;
    }

    /**
     * <p>将Calendar类型时间转换为云台需要的ISO标准格式</p>
     *
     * @param calenderTime Calendar类型时间
     * @return ISO标准时间
     */
    public static String convertTimeCalendar(Calendar calenderTime) {
        // Unquoted T and Z would be read as pattern letters, so ',' and '.' hold their places and
        // are swapped afterwards, giving yyyy-MM-ddTHH:mm:ss.000Z. Fields come from the default
        // time zone; the milliseconds and the Z are fixed text.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss.", Locale.SIMPLIFIED_CHINESE);
        String time = df.format(calenderTime.getTime());
        time = time.replace(',', 'T').replace(".", ".000Z");
        return time;
    }

    /**
     * 将时间转换成Calendar类型
     */
    public static Calendar convertTimeString(String time) {
        // Starts from the current time, which is returned unchanged when the input is empty or
        // does not parse.
        Date date = new Date(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (isEmptyString(time)) {
            return calendar;
        }

        // 形如 yyyyMMddTHHmmssZ
        String bString = time.replace("T", " ").replace("Z", "");
        SimpleDateFormat dp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.SIMPLIFIED_CHINESE);
        try {
            Date dstr = dp.parse(bString);
            calendar.setTime(dstr);
        } catch (ParseException e) {
        }

        return calendar;
    }

    public static String convertTimeTZ(Calendar calenderTime) {
        // Uses the same placeholder swap as convertTimeCalendar and yields the compact
        // yyyyMMddTHHmmssZ form that convertTimeString reads back.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd,HHmmss.", Locale.SIMPLIFIED_CHINESE);
        String time = df.format(calenderTime.getTime());
        time = time.replace(',', 'T').replace(".", "Z");
        return time;
    }

    /**
     * <p>
     * 将Calendar类型转换为ABS_TIME
     * </p>
     *
     * @param timeST 时间
     * @return ABS_TIME ABS时间
     */
    public static ABS_TIME calendarToABS(Calendar timeST) {
        ABS_TIME startTimeST = new ABS_TIME();
        startTimeST.setYear(timeST.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so 1 is added; HOUR_OF_DAY gives the 24-hour clock.
        // Milliseconds are not carried over.
        startTimeST.setMonth(timeST.get(Calendar.MONTH) + 1);
        startTimeST.setDay(timeST.get(Calendar.DATE));
        startTimeST.setHour(timeST.get(Calendar.HOUR_OF_DAY));
        startTimeST.setMinute(timeST.get(Calendar.MINUTE));
        startTimeST.setSecond(timeST.get(Calendar.SECOND));
        return startTimeST;
    }

    /**
     * 是否有权限
     *
     * @param authority 0,视频查询；1,视频预览；2,视频回放
     * @return 有权限返回true，否则false
     */
    public static boolean hasAuthority(String userCapability, int authority) {
        boolean isHas = false;
        // A null or empty capability string gives false. Each token must equal the decimal text of
        // authority, so ("0,2", 2) is true and ("0,12", 1) is false.
        if (!TextUtils.isEmpty(userCapability)) {
            String[] cabilitys = userCapability.split(",");
            for (String s : cabilitys) {
                if (s.equals(authority + "")) {
                    isHas = true;
                    break;
                }
            }
        }
        return isHas;
    }
}
