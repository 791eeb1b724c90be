/*
 * Builds and sends every HTTP request the app makes to its backend. Each static method fills a
 * loopj RequestParams with key-value pairs and hands it, with an endpoint name and the caller's
 * AsyncHttpResponseHandler, to ApiHttpClient.get or ApiHttpClient.post. Nothing is stored here;
 * the only shared input is the logged-in user from AppContext, whose user name or role many calls
 * add as operator, userName or role. Methods return at once and results reach the caller only
 * through the handler. Calls that attach photos or a video add File parts and use post, and most
 * paged list calls add one to the caller's zero-based page and ask for a fixed count of 15.
 */
package com.veltavio.fastcheck.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.bean.MarkBooth;
import com.veltavio.fastcheck.bean.MarkInfo;
import com.veltavio.fastcheck.bean.TestItem;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.db.SampleThree;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.jc.ClothBoards;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static methods and no fields, so any screen can call it without an instance; every
 * method returns void and reports its outcome solely through the handler it is given.
 */
public class NetUtil {

    /**
     * Removes a sample origin by numeric id with a GET; deleteSample and deleteSampleType below
     * follow the same single-id pattern with their own endpoint names.
     */
    public static void deleteOrigin(int id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", id);

        ApiHttpClient.get("deleteOrigin", params, handler);
    }

    public static void deleteSample(int id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", id);

        ApiHttpClient.get("deleteSample", params, handler);
    }

    public static void deleteSampleType(int id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", id);

        ApiHttpClient.get("deleteSampleType", params, handler);
    }

    /**
     * The caller's logCode travels under the key code, the same key the work-order and test-log
     * calls below use for a work order's code.
     */
    public static void getCollectionLog(String logCode, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", logCode);

        ApiHttpClient.get("getCollectionLog", params, handler);
    }

    public static void getDictUpdateTime(String type, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("type", type);

        ApiHttpClient.get("getDictUpdateTime", params, handler);
    }

    /**
     * These list fetches send an empty RequestParams, so the request carries no filter of any
     * kind.
     */
    public static void getOriginList(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getOriginList", params, handler);
    }

    /**
     * The user name is read from AppContext at call time, so booths are requested for whoever is
     * logged in at that moment; if getLoginUser() returns null this throws before any request is
     * made.
     */
    public static void getMarkBoothList(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("userName", AppContext.getLoginUser().getUserName());
        ApiHttpClient.get("getMarkBooths", params, handler);
    }

    /**
     * This overload filters by the caller's sampleThreeCode, sent under the key type; the overload
     * below calls the same endpoint with no filter.
     */
    public static void getSampleList(String sampleThreeCode, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("type", sampleThreeCode);
        ApiHttpClient.get("getSampleList", params, handler);
    }

    public static void getSampleList(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getSampleList", params, handler);
    }

    public static void getSampleTypeList(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getSampleTypeList", params, handler);
    }

    public static void getSampleThreeList(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getSampleThreeList", params, handler);
    }

    /**
     * Unlike most calls here it reads nothing from AppContext; both values come from the User
     * argument.
     */
    public static void login(User user, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("userName", user.getUserName());
        params.put("password", user.getPassword());
        ApiHttpClient.get("login", params, handler);
    }

    /**
     * Uploads a work order as a POST with file parts: order fields, the collection log's date and
     * memo, the logged-in operator, coordinates from the origin and every collection photo as
     * pic[0], pic[1] and so on. wo.getCollectionLog() is called without a check, so a work order
     * without one throws here before anything is sent.
     */
    public static void saveWorkOrder(WorkOrder wo, SampleOrigin sampleOrigin, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", wo.getCode());
        params.put("shCode", wo.getShCode());
        params.put("cyhCode", wo.getCyhCode());
        params.put("sampleCode", wo.getSampleCode());
        params.put("sampleName", wo.getSampleName());
        params.put("sampleTypeCode", wo.getSampleTypeCode());
        params.put("sampleTypeName", wo.getSampleTypeName());
        params.put("sampleThreeCode", wo.getSampleThreeCode());
        params.put("sampleThree", wo.getSampleThree());
        params.put("sampleOriginCode", wo.getSampleOriginCode());
        params.put("taskName", wo.getTaskName());
        params.put("clientName", wo.getClientName());
        params.put("sampleOriginName", wo.getSampleOriginName());
        params.put("addressName", wo.getAddressName());
        params.put("markId", wo.getMarkId());
        params.put("stallNoId", wo.getStallNoId());
        // haveUpload is copied from the work order as it stands; this method never changes it.
        params.put("haveUpload", wo.getHaveUpload());

        params.put("collectDate", wo.getCollectionLog().getCollectDate());
        params.put("operator", AppContext.getLoginUser().getUserName());
        params.put("memo", wo.getCollectionLog().getMemo());

        // When no origin is passed, both coordinates fall back to the string 0, so the longitude
        // and latitude keys are always present.
        params.put("longitude", sampleOrigin != null ? sampleOrigin.getLongitude() : "0");
        params.put("latitude", sampleOrigin != null ? sampleOrigin.getLatitude() : "0");

        // Photos are attached in list order; if file i is missing, put throws
        // FileNotFoundException, the loop ends, pic[0] to pic[i-1] stay attached and later photos
        // are dropped, yet the request is still posted. Example: three photos with the second
        // missing send only pic[0].
        try {
            for (int i = 0; i < wo.getCollectionLog().getPhotos().size(); i++) {
                params.put("pic[" + i + "]", new File(wo.getCollectionLog().getPhotos().get(i).getFilePath()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ApiHttpClient.post("saveWorkOrder", params, handler);
    }

    /**
     * Only id, name and type are sent, as a GET; no other field of the sample goes into the
     * request.
     */
    public static void saveSample(Sample sample, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", sample.getId());
        params.put("sampleName", sample.getSampleName());
        params.put("type", sample.getType());

        ApiHttpClient.get("saveSample", params, handler);
    }

    /**
     * The keys keep their mixed capitalisation exactly as written (Mainid, Mkpass, Username and so
     * on), and renaming any of them changes what the request carries.
     */
    public static void saveMarkInfo(MarkInfo markInfo, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("id", markInfo.getId());
        params.put("markid", markInfo.getMarkid());
        params.put("Mainid", markInfo.getMainid());
        params.put("Userid", markInfo.getUserid());
        params.put("Detectkind", markInfo.getDetectkind());
        params.put("Mkloginid", markInfo.getMkloginid());
        params.put("Mkpass", markInfo.getMkpass());
        params.put("Mkname", markInfo.getMkname());
        params.put("Username", markInfo.getUsername());

        ApiHttpClient.post("saveMarkInfo", params, handler);
    }

    /**
     * The id key carries the object's code rather than a numeric id, unlike the other save calls.
     */
    public static void saveSampleThree(SampleThree sampleThree, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("id", sampleThree.getCode());
        params.put("SimpleName", sampleThree.getSimpleName());
        params.put("UpperLevelsId", sampleThree.getUpperLevelsId());

        ApiHttpClient.get("saveSampleThree", params, handler);
    }

    /**
     * Coordinates are sent as the origin holds them; nothing defaults them here, unlike in
     * saveWorkOrder.
     */
    public static void saveSampleOrigin(SampleOrigin sampleOrigin, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", sampleOrigin.getId());
        params.put("originName", sampleOrigin.getOriginName());
        params.put("latitude", sampleOrigin.getLatitude());
        params.put("longitude", sampleOrigin.getLongitude());

        ApiHttpClient.get("saveOrigin", params, handler);
    }


    /**
     * Sent as a POST like saveMarkInfo, with the booth's own id, name and number together with its
     * market's id and name.
     */
    public static void saveMarkBooth(MarkBooth markBooth, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", markBooth.getId());
        params.put("markid", markBooth.getMarkid());
        params.put("Mkname", markBooth.getMkname());
        params.put("Boothnumber", markBooth.getBoothnumber());
        params.put("BoothName", markBooth.getBoothName());

        ApiHttpClient.post("saveMarkBooth", params, handler);
    }

    public static void saveSampleType(SampleType sampleType, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", sampleType.getId());
        params.put("typeName", sampleType.getTypeName());

        ApiHttpClient.get("saveSampleType", params, handler);
    }

    /**
     * The shbm argument is sent under the key sampleId; the name is kept as it stands.
     */
    public static void getCollectionCode(String shbm, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("sampleId", shbm);

        ApiHttpClient.get("getCollectionCode", params, handler);
    }

    public static void getTestItemBySampleId(String sampleId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("sampleId", sampleId);

        ApiHttpClient.get("getTestItemBySampleId", params, handler);
    }

    /**
     * Takes the operator as an argument instead of reading AppContext, so the caller chooses whose
     * devices are listed.
     */
    public static void getUserDevices(String operator, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", operator);

        ApiHttpClient.get("getUserDevices", params, handler);
    }


    /**
     * Records a receive decision for a work order as a POST with file parts. Photos are split by
     * path: those starting with http go as picPath strings, and the rest are local files uploaded
     * as pic parts. Each group is numbered by its own counter, so both arrays start at 0 without
     * gaps. Example: a list of local, http, local yields pic[0], picPath[0], pic[1].
     */
    public static void receviceLogManager(String workOrderCode, int receviceResult, String memo, String refuseReason, String testItemIds,
                                          List<Photo> list, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("result", receviceResult);
        params.put("code", workOrderCode);
        params.put("memo", memo);
        params.put("itemIds", testItemIds);  //接样项目文字描述
        params.put("refuseReason", refuseReason);
        params.put("operator", AppContext.getLoginUser().getUserName());
        // net and local count only the photos already placed in each group, which is why the index
        // used is not i.
        int net = 0, local = 0;
        // A missing local file ends the loop early as in saveWorkOrder; photos of both kinds
        // placed before it stay in the request.
        try {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getFilePath().startsWith("http")) {    //网络图片
                    params.put("picPath[" + net + "]", list.get(i).getFilePath());
                    net++;
                } else {    //本地图片
                    params.put("pic[" + local + "]", new File(list.get(i).getFilePath()));
                    local++;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ApiHttpClient.post("receviceLogManager", params, handler);
    }

    /**
     * The caller's page is zero-based and one is added, so page 0 goes out as page 1; count is
     * fixed at 15. The sampleId argument is sent as operator.
     */
    public static void getReceviceLog(String sampleId, int receviceResult, int page, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("result", receviceResult);
        params.put("page", page + 1);
        params.put("count", 15);
        ApiHttpClient.get("getReceviceLog", params, handler);
    }

    /**
     * The longer saveTestLog: besides every field of the shorter overload below, it sends the
     * upload flag and puts markid under markId or stallNoId depending on testTye. Both overloads
     * post to the same endpoint and always send testLogId as id.
     */
    public static void saveTestLog(int hasUpload, int testTye, int markid, int testLogId, String workOrderCode, int testItemId,
                                   String testItem, String testMethod, String testResult, String reagentName, String reagentPh, String reConclusion,
                                   String memo, List<Photo> list, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", testLogId);
        params.put("testItemId", testItemId);
        params.put("testMethod", testMethod);
        params.put("testResult", testResult);
        params.put("testItemName", testItem);
        params.put("code", workOrderCode);
        params.put("reagent", reagentName);   //试剂名称
        params.put("quality", reagentPh);    //试剂PH
        params.put("testResultValue", reConclusion);  //检测结论
        params.put("memo", memo);
        params.put("operator", AppContext.getLoginUser().getUserName());

        // type 1 sends the id as a market id, otherwise as a stall id
        if (testTye == 1) {
            params.put("markId", markid);
        } else {
            params.put("stallNoId", markid);
        }
        // Sent whichever branch above was taken.
        params.put("haveUpload", hasUpload);

        // Every path is opened as a local file; unlike receviceLogManager, nothing is split off by
        // an http prefix, and a missing file ends the loop as in saveWorkOrder.
        try {    //本地图片
            for (int i = 0; i < list.size(); i++) {
                params.put("pic[" + i + "]", new File(list.get(i).getFilePath()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ApiHttpClient.post("saveTestLog", params, handler);
    }

    /**
     * Shorter overload with the same keys and photo handling, but without haveUpload and without a
     * market or stall id.
     */
    public static void saveTestLog(int testLogId, String workOrderCode, int testItemId,
                                   String testItem, String testMethod, String testResult, String reagentName, String reagentPh, String reConclusion,
                                   String memo, List<Photo> list, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", testLogId);
        params.put("testItemId", testItemId);
        params.put("testMethod", testMethod);
        params.put("testResult", testResult);
        params.put("testItemName", testItem);
        params.put("code", workOrderCode);
        params.put("reagent", reagentName);   //试剂名称
        params.put("quality", reagentPh);    //试剂PH
        params.put("testResultValue", reConclusion);  //检测结论
        params.put("memo", memo);
        params.put("operator", AppContext.getLoginUser().getUserName());

        try {    //本地图片
            for (int i = 0; i < list.size(); i++) {
                params.put("pic[" + i + "]", new File(list.get(i).getFilePath()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ApiHttpClient.post("saveTestLog", params, handler);
    }

    /**
     * Same paging rule as getReceviceLog, page plus one and 15 per page; testResult is sent under
     * result.
     */
    public static void getTestLogs(String sampleId, int page, int testResult, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("page", page + 1);
        params.put("count", 15);
        params.put("result", testResult);
        ApiHttpClient.get("getTestLogs", params, handler);
    }

    /**
     * Identifies one test log by the pair of work order code and test item id.
     */
    public static void getTestLog(String workOrderCode, int testItemId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", workOrderCode);
        params.put("testItemId", testItemId);

        ApiHttpClient.get("getTestLog", params, handler);
    }

    public static void getUnTestLog(String workOrderCode, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", workOrderCode);

        ApiHttpClient.get("getUnTestLog", params, handler);
    }

    /**
     * Paged like getReceviceLog but without a result filter; sampleId is sent as operator.
     */
    public static void getCollectionLogs(String sampleId, int page, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("page", page + 1);
        params.put("count", 15);
        ApiHttpClient.get("getCollectionLogs", params, handler);
    }

    /**
     * Sends the sample number under code; the answer reaches only the caller's handler.
     */
    public static void isExist(String sampleNo, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", sampleNo);
        ApiHttpClient.get("isExist", params, handler);
    }

    /**
     * The operator, the name filter, the logged-in user's role and a page of 15 are always sent,
     * while startTime and endTime are added only when their strings are non-empty.
     * TextUtils.isEmpty treats null and the empty string alike, so either one omits that key.
     */
    public static void getWorkOrders(String sampleId, String sampleName, int page, String startDate, String endDate, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("sampleName", sampleName);
        params.put("role", AppContext.getLoginUser().getRole());
        params.put("page", page + 1);
        params.put("count", 15);
        if (!TextUtils.isEmpty(startDate)) {
            params.put("startTime", startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            params.put("endTime", endDate);
        }
        ApiHttpClient.get("getWorkOrders", params, handler);
    }

    public static void getWorkOrder(String sampleCode, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", sampleCode);
        ApiHttpClient.get("getWorkOrder", params, handler);
    }

    public static void getWorkOrderWithTestItem(String sampleCode, int testCode, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", sampleCode);
        params.put("testItemId", testCode);
        ApiHttpClient.get("getWorkOrderWithTestItem", params, handler);
    }

    /**
     * Same shape as getWorkOrders plus two filters: receviceResult goes under status and
     * testResult under result, so the key names do not match the argument names.
     */
    public static void getWorkOrdersForTest(String sampleId, String sampleName, int page, int receviceResult, int testResult, String startDate, String endDate, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("sampleName", sampleName);
        params.put("status", receviceResult);
        params.put("result", testResult);
        params.put("role", AppContext.getLoginUser().getRole());
        params.put("page", page + 1);
        params.put("count", 15);
        if (!TextUtils.isEmpty(startDate)) {
            params.put("startTime", startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            params.put("endTime", endDate);
        }
        ApiHttpClient.get("getWorkOrdersForTest", params, handler);
    }

    /**
     * Here receviceResult is sent under result, not under status as in getWorkOrdersForTest.
     */
    public static void getWorkOrdersForReceive(String sampleId, String sampleName, int receviceResult, int page, String startDate, String endDate, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("sampleName", sampleName);
        params.put("result", receviceResult);
        params.put("role", AppContext.getLoginUser().getRole());
        params.put("page", page + 1);
        params.put("count", 15);
        if (!TextUtils.isEmpty(startDate)) {
            params.put("startTime", startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            params.put("endTime", endDate);
        }
        ApiHttpClient.get("getWorkOrdersForReceive", params, handler);
    }

    /**
     * Builds the same query as getWorkOrders and sends it to its own endpoint.
     */
    public static void getWorkOrdersForDestroy(String sampleId, String sampleName, int destroyResult, int page, String startDate, String endDate, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("sampleName", sampleName);
        params.put("role", AppContext.getLoginUser().getRole());
        params.put("page", page + 1);
        params.put("count", 15);
        if (!TextUtils.isEmpty(startDate)) {
            params.put("startTime", startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            params.put("endTime", endDate);
        }
        ApiHttpClient.get("getWorkOrdersForDestroy", params, handler);
    }

    /**
     * Builds the same query as getWorkOrdersForDestroy and sends it to a different endpoint.
     */
    public static void getDestroyLogExtByOperator(String sampleId, String sampleName, int destroyResult, int page, String startDate, String endDate, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("sampleName", sampleName);
        params.put("role", AppContext.getLoginUser().getRole());
        params.put("page", page + 1);
        params.put("count", 15);
        if (!TextUtils.isEmpty(startDate)) {
            params.put("startTime", startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            params.put("endTime", endDate);
        }
        ApiHttpClient.get("getDestroyLogExtByOperator", params, handler);
    }

    /**
     * The account is identified by the logged-in user name; both passwords come from the caller.
     */
    public static void changePassword(String oldPassword, String newPassword, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("userName", AppContext.getLoginUser().getUserName());
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        ApiHttpClient.get("changePassword", params, handler);
    }

    public static void getUserUnitList(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getUserUnitList", params, handler);
    }

    public static void getTestStandard(Integer testItemId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("testItemId", testItemId);
        ApiHttpClient.get("getTestStandard", params, handler);
    }

    public static void getTestItem(Integer testItemId, String sampleId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("testItemId", testItemId);
        ApiHttpClient.get("getTestItem", params, handler);
    }


    /**
     * Calls the same endpoint as getTestItem but without a testItemId, so the request carries no
     * item filter.
     */
    public static void getTestItemAll(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getTestItem", params, handler);
    }

    /**
     * Sends board results and their test item as two JSON strings made by fastjson. Entries whose
     * code is null are removed first; example: three boards with codes A, null and B are sent as a
     * two-element array.
     */
    public static void uploadTestResult(List<ClothBoards> list, TestItem testItem, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Removal runs on this copy, so the caller's list never changes, and a fixed-size or
        // unmodifiable list passed in cannot make Iterator.remove throw
        // UnsupportedOperationException.
        list = new ArrayList<>(list);
        Iterator<ClothBoards> iterator = list.iterator();
        while (iterator.hasNext()){
            ClothBoards item = iterator.next();
            if (item.getCode() == null){
                iterator.remove();
            }
        }
        params.put("operator", AppContext.getLoginUser().getUserName());
        params.put("board", JSON.toJSONString(list));
        params.put("testItem", JSON.toJSONString(testItem));
        ApiHttpClient.post("uploadTestResult", params, handler);
    }


    public static void deleteTestLog(int id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        ApiHttpClient.get("deleteTestLog", params, handler);
    }

    public static void getWareHouses(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getWareHouses", params, handler);
    }

    /**
     * Unlike the list calls with a fixed 15, the page size comes from the caller; pageIndex is
     * still zero-based and one is added.
     */
    public static void getWareHouseLogs(String wareHouseId, int pageIndex, int pageSize, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", AppContext.getLoginUser().getUserName());
        params.put("code", wareHouseId);
        params.put("page", pageIndex + 1);
        params.put("count", pageSize);
        ApiHttpClient.get("getWareHouseLogs", params, handler);
    }

    /**
     * The name argument is sent under code, and paging follows getWareHouseLogs.
     */
    public static void getProducts(String name, int pageIndex, int pageSize, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", name);
        params.put("page", pageIndex + 1);
        params.put("count", pageSize);
        ApiHttpClient.get("getProducts", params, handler);
    }

    /**
     * Records stock entering a warehouse, with pi sent as memo and cd as unit; exitWareHouse below
     * sends the same keys except unit.
     */
    public static void enterWareHouse(String xh, String name, int count, int wareHouseId, String pi, String cd, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", AppContext.getLoginUser().getUserName());
        params.put("code", xh);
        params.put("name", name);
        params.put("count", count);
        params.put("wareHouseId", wareHouseId);
        params.put("memo", pi);
        params.put("unit", cd);
        ApiHttpClient.get("enterWareHouse", params, handler);
    }

    public static void exitWareHouse(String xh, String name, int count, int wareHouseId, String pi, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", AppContext.getLoginUser().getUserName());
        params.put("code", xh);
        params.put("name", name);
        params.put("count", count);
        params.put("wareHouseId", wareHouseId);
        params.put("memo", pi);
        ApiHttpClient.get("exitWareHouse", params, handler);
    }

    public static void getProduct(String code, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        ApiHttpClient.get("getProduct", params, handler);
    }

    /**
     * productName is sent under the key sampleName.
     */
    public static void getCheckStandard(String itemName, String productName, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("itemName", itemName);
        params.put("sampleName", productName);
        ApiHttpClient.get("getCheckStandard", params, handler);
    }

    /**
     * The codes string is passed through unchanged under the key code.
     */
    public static void getMarBooth(String codes, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", codes);
        ApiHttpClient.get("getMarBooth", params, handler);
    }

    /**
     * Differs from the other paged calls in two ways: code is added only when non-empty, and page
     * is sent exactly as given with no one added, so the caller supplies the page number the
     * request carries; size sets count.
     */
    public static void getDestroyLogByOperator(String code, String userName, int page, int size, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(code)) {
            params.put("code", code);
        }
        params.put("operator", userName);
        params.put("page", page);
        params.put("count", size);
        ApiHttpClient.get("getDestroyLogByOperator", params, handler);
    }

    /**
     * Posts a destroy record with the video under movieFile. Any exception while adding that part,
     * including a missing file or a null path, is caught, and the record is posted without the
     * video.
     */
    public static void saveDestroyLog(DestroyLog destroyLog, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("code", destroyLog.getCode());
        params.put("operator", AppContext.getLoginUser().getUserName());
        params.put("memo", destroyLog.getMemo());

        try {
            params.put("movieFile", new File(destroyLog.getFile()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiHttpClient.post("saveDestroyLog1", params, handler);
    }

    /**
     * Posts a destroy record built from a work order: sample fields, the first test log's results,
     * the video and the collection photos. Each section has its own try, so a failure in one
     * leaves the keys of the others in the request.
     */
    public static void saveInputDestroyLog(DestroyLog destroyLog, WorkOrder workOrder, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", AppContext.getLoginUser().getUserName());
        params.put("cyhCode", workOrder.getCyhCode());  //采样号
        params.put("sampleCode", workOrder.getSampleCode());  //商品编号
        params.put("sampleName", workOrder.getSampleName());  //采样名称
        params.put("sampleTypeCode", workOrder.getSampleTypeCode());  //物品分类
        params.put("sampleTypeName", workOrder.getSampleTypeName());  //物品分类
        params.put("sampleThree", workOrder.getSampleThree());  //品种
        params.put("sampleThreeCode", workOrder.getSampleThreeCode());  //品种编号
        params.put("stallNoId", workOrder.getStallNoId());  //摊位号
        try {
            // Only the first test log is read; a null or empty list throws here, the exception is
            // caught, and the five test keys are simply absent.
            TestLog testLog = workOrder.getTestLogs().get(0);
            params.put("testItemId", testLog.getTestItemId());  //检测项目id
            params.put("testMethod", testLog.getTestMethod());  //检验方法
            params.put("testResult", testLog.getTestResult());  //检验结果
            params.put("testResultValue", testLog.getTestResultValue());  //检验结论
            params.put("createDate", testLog.getCreateDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            params.put("movieFile", new File(destroyLog.getFile()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only FileNotFoundException is caught around this loop, so a missing photo ends it as
            // in saveWorkOrder, while a null collection log propagates to the caller.
            for (int i = 0; i < workOrder.getCollectionLog().getPhotos().size(); i++) {
                params.put("pic[" + i + "]", new File(workOrder.getCollectionLog().getPhotos().get(i).getFilePath()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ApiHttpClient.post("saveDestroyLogExt", params, handler);
    }

    public static void getHikvisionConfig(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("getHikvisionConfig", params, handler);
    }

    /**
     * Cameras are requested for the logged-in operator.
     */
    public static void getMarkCamera(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", AppContext.getLoginUser().getUserName());
        ApiHttpClient.get("getMarkCamera", params, handler);
    }

    /**
     * The user name lookup is wrapped so that a missing login user, or any other exception there,
     * still sends the request, only without userName; no other method in this class tolerates
     * that.
     */
    public static void getMarkInfo(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        try {
            params.put("userName", AppContext.getLoginUser().getUserName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiHttpClient.get("getMarkInfo", params, handler);
    }

    /**
     * Sends only the logged-in operator.
     */
    public static void getWorkOrdersFor5100(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", AppContext.getLoginUser().getUserName());
        ApiHttpClient.get("getWorkOrdersFor5100", params, handler);
    }


    /**
     * Same parameters and key mapping as getWorkOrdersForTest, sent to a different endpoint.
     */
    public static void getWorkOrdersWithDestroy(String sampleId, String sampleName, int page, int receviceResult, int testResult, String startDate, String endDate, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("operator", sampleId);
        params.put("sampleName", sampleName);
        params.put("status", receviceResult);
        params.put("result", testResult);
        params.put("role", AppContext.getLoginUser().getRole());
        params.put("page", page + 1);
        params.put("count", 15);
        if (!TextUtils.isEmpty(startDate)) {
            params.put("startTime", startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            params.put("endTime", endDate);
        }
        ApiHttpClient.get("getWorkOrdersWithDestroy", params, handler);
    }
}
