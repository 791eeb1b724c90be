/*
 * Keeps the device's SQLite copy of the sample, sample type, sample-three and origin lists in step
 * with the server, and stores work orders, collection logs, photos, cloth boards, check standards,
 * templates and destroy logs locally. syncDic asks the server for the update time of each of the
 * four dictionaries. Each reply handler compares that time with the local Dictionary row and, if
 * the local copy is stale or its time is unknown, requests the full list. The list handler then
 * wipes and refills the table and stamps the local time through saveDicTime. Every other method
 * opens the shared database from DbUtil and handles its own errors, mostly by printing them and
 * returning null or nothing, and the readers attach related rows in memory.
 */
package com.veltavio.fastcheck.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.db.CollectionLog;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.Dictionary;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.db.SampleThree;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.jc.CheckStandard;
import com.veltavio.fastcheck.jc.ClothBoards;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * Has only static members, so each handler field is one shared object that serves every request of
 * its kind.
 */
public class SyncData {

    /**
     * Reply handler for the sampleType update-time request sent by syncDic. When no local row
     * exists, an unsaved Dictionary with no update time stands in and forces a fetch; saveDicTime
     * creates the real row later. A parse or database error is dropped silently, and no list is
     * requested.
     */
    protected static BaseAsyncHttpResponseHandler mSampelTypeDicHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                // dic1 is the server's record; only its updateTime is read.
                Dictionary dic1 = JSONObject.parseObject(content, Dictionary.class);
                DbUtils db = DbUtil.getDb(AppContext.instance());
                Dictionary dic = db.findFirst(Selector.from(Dictionary.class).where("dictionaryType", "=", "sampleType"));
                if (dic == null) {
                    dic = new Dictionary();
                    dic.setDictionaryType("sampleType");
                }
                // Fetches when either time is unknown or the local time is earlier. Example: local
                // 09:00 and server 10:30 make before() true, so the list is fetched; equal times
                // make it false, and the stored list is kept.
                if (dic.getUpdateTime() == null || dic1.getUpdateTime() == null
                        || dic.getUpdateTime().before(dic1.getUpdateTime())) {
                    // The time is stored by the list handler once the list has been received. It
                    // is the device's current clock, not the server's time, so the next check
                    // compares the server time against when this device last received the list.
                    NetUtil.getSampleTypeList(mSampleTypeListHandler);
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Same staleness check as the sampleType handler, for the sampleThree dictionary, but failed
     * requests are also logged.
     */
    protected static BaseAsyncHttpResponseHandler mSampelThreeDicHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                Dictionary dic1 = JSONObject.parseObject(content, Dictionary.class);
                DbUtils db = DbUtil.getDb(AppContext.instance());
                Dictionary dic = db.findFirst(Selector.from(Dictionary.class).where("dictionaryType", "=", "sampleThree"));
                if (dic == null) {
                    dic = new Dictionary();
                    dic.setDictionaryType("sampleThree");
                }
                if (dic.getUpdateTime() == null || dic1.getUpdateTime() == null
                        || dic.getUpdateTime().before(dic1.getUpdateTime())) {
                    NetUtil.getSampleThreeList(mSampleThreeListHandler);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);
        }

        // Logs only a fixed text, so the status code and the error object are not recorded. No
        // list fetch follows a failed time request.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            Log.e("onFailure","onFailure");
        }

        // The failure text is written to the error log as the message.
        @Override
        public void onFailure(String content) {
            super.onFailure(content);
            Log.e("onFailure",content);
        }
    };

    /**
     * Same staleness check for the dictionary type "origin", the key that syncDic sends and that
     * the origin list handler stamps.
     */
    protected static BaseAsyncHttpResponseHandler mSampelOriginDicHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                Dictionary dic1 = JSONObject.parseObject(content, Dictionary.class);
                DbUtils db = DbUtil.getDb(AppContext.instance());
                Dictionary dic = db.findFirst(Selector.from(Dictionary.class).where("dictionaryType", "=", "origin"));
                if (dic == null) {
                    dic = new Dictionary();
                    dic.setDictionaryType("origin");
                }
                if (dic.getUpdateTime() == null || dic1.getUpdateTime() == null
                        || dic.getUpdateTime().before(dic1.getUpdateTime())) {
                    NetUtil.getOriginList(mSampleOriginListHandler);
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Receives the full sample list. A null parse result becomes an empty list, so the Sample
     * table is emptied. A malformed reply throws before anything is deleted. The time is stamped
     * even if the replace failed, because syncSamples catches its own DbException, and an error
     * from saveDicTime is dropped.
     */
    protected static BaseAsyncHttpResponseHandler mSampleListHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                List<Sample> datas = JSONArray.parseArray(content, Sample.class);
                if (datas == null)
                    datas = new ArrayList<>();
                syncSamples(datas);
                saveDicTime("sample");
            } catch (Exception e) {
            }
        }
    };

    /**
     * Sample type list reply: replaces the SampleType table and stamps the "sampleType" time, with
     * the same null and error handling as the sample list handler.
     */
    protected static BaseAsyncHttpResponseHandler mSampleTypeListHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                List<SampleType> datas = JSONArray.parseArray(content, SampleType.class);
                if (datas == null)
                    datas = new ArrayList<>();
                syncSampleTypes(datas);
                saveDicTime("sampleType");
            } catch (Exception e) {
            }
        }
    };

    /**
     * SampleThree list reply, handled the same way, stamping "sampleThree".
     */
    protected static BaseAsyncHttpResponseHandler mSampleThreeListHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                List<SampleThree> datas = JSONArray.parseArray(content, SampleThree.class);
                if (datas == null)
                    datas = new ArrayList<>();
                syncSampleThrees(datas);
                saveDicTime("sampleThree");
            } catch (Exception e) {
            }
        }
    };

    /**
     * Origin list reply, handled the same way, stamping "origin".
     */
    protected static BaseAsyncHttpResponseHandler mSampleOriginListHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                List<SampleOrigin> datas = JSONArray.parseArray(content, SampleOrigin.class);
                if (datas == null)
                    datas = new ArrayList<>();
                syncSampleOrigins(datas);
                saveDicTime("origin");
            } catch (Exception e) {
            }
        }
    };

    /**
     * Sample dictionary handler; unlike the other three, it prints the stack trace of any failure.
     */
    protected static BaseAsyncHttpResponseHandler mSampelDicHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            try {
                Dictionary dic1 = JSONObject.parseObject(content, Dictionary.class);
                DbUtils db = DbUtil.getDb(AppContext.instance());
                Dictionary dic = db.findFirst(Selector.from(Dictionary.class).where("dictionaryType", "=", "sample"));
                if (dic == null) {
                    dic = new Dictionary();
                    dic.setDictionaryType("sample");
                }
                if (dic.getUpdateTime() == null || dic1.getUpdateTime() == null
                        || dic.getUpdateTime().before(dic1.getUpdateTime())) {
                    NetUtil.getSampleList(mSampleListHandler);
                }
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    };

    /**
     * Stores the device's current clock as the local update time of the given dictionary, once its
     * list has been received.
     */
    private static void saveDicTime(String type) throws DbException {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        Dictionary dic = db.findFirst(Selector.from(Dictionary.class).where("dictionaryType", "=", type));
        // On the first sync no row exists yet, so one is created and saveOrUpdate inserts it.
        if (dic == null) {
            dic = new Dictionary();
            dic.setDictionaryType(type);
        }
        dic.setUpdateTime(new Date());
        db.saveOrUpdate(dic);
    }

    /**
     * Issues the four update-time requests in a row, each with its own handler, so a failure in
     * one dictionary's chain does not stop the others.
     */
    public static void syncDic() {
        Log.e("syncDic:","syncDic");
        NetUtil.getDictUpdateTime("sample", mSampelDicHandler);
        NetUtil.getDictUpdateTime("sampleType", mSampelTypeDicHandler);
        NetUtil.getDictUpdateTime("sampleThree", mSampelThreeDicHandler);
        NetUtil.getDictUpdateTime("origin", mSampelOriginDicHandler);
    }

    /**
     * Replaces the whole origin table: all rows are deleted, then each item is saved with its code
     * set to its id. A DbException partway through leaves only the rows saved before it.
     */
    public static void syncSampleOrigins(List<SampleOrigin> datas) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.deleteAll(SampleOrigin.class);
            for (SampleOrigin data : datas){
                data.setCode(data.getId());
                db.save(data);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Full replace of sample types. The code is set to the id as text, so id 12 becomes "12", and
     * then all rows are written in a single saveAll.
     */
    public static void syncSampleTypes(List<SampleType> datas) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.deleteAll(SampleType.class);
            for (SampleType data : datas)
                data.setCode(data.getId() + "");
            db.saveAll(datas);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes only the rows whose three column equals the given sampleThree's id, leaving other
     * groups in place, then saves the new items with code copied from id.
     */
    public static void syncSampleThrees(SampleThree sampleThree, List<SampleThree> datas) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.delete(SampleThree.class, WhereBuilder.b("three", "=", sampleThree.getId()));
            for (SampleThree data : datas)
                data.setCode(data.getId());
            db.saveAll(datas);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Full replace of the SampleThree table; the sampleThree list handler uses it.
     */
    public static void syncSampleThrees( List<SampleThree> datas) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.deleteAll(SampleThree.class);
            for (SampleThree data : datas)
                data.setCode(data.getId());
            db.saveAll(datas);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored origin in storage order, or null on a database error.
     */
    public static List<SampleOrigin> getSampleOrigins() {
        List<SampleOrigin> data = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            data = db.findAll(SampleOrigin.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Distances are computed and the list sorted only when latitude is nonzero and the list is
     * non-null; otherwise rows come back in stored order. Each origin's line is set in memory to
     * its distance in meters from the given point. Returns null on a database error.
     */
    public static List<SampleOrigin> getSampleOrigins(double longitude,double latitude) {
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            List<SampleOrigin> datas = db.findAll(SampleOrigin.class);
            if(latitude!=0&&latitude!=0&&datas!=null){
                for (SampleOrigin o:datas){
                    // Origins with no usable coordinates, meaning a null or empty latitude or a
                    // zero value, get a distance of 100000000 m. That places them after any real
                    // point on Earth. A coordinate that is not numeric is treated the same way.
                    try {
                        if(o.getLatitude()==null||"".equals(o.getLatitude())
                                ||Double.parseDouble(String.valueOf(o.getLongitude()))==0
                                ||Double.parseDouble(String.valueOf(o.getLatitude()))==0){
                            o.setLine(100000000);
                        }else {
                            o.setLine(distance(longitude, latitude, Double.parseDouble(String.valueOf(o.getLongitude())), Double.parseDouble(String.valueOf( o.getLatitude()))));
                        }
                    } catch (NumberFormatException e) {
                        o.setLine(100000000);
                    }
                }
                // Sorts ascending, nearest first. Collections.sort is stable, so origins at equal
                // distance, including all the placeholder ones, keep their stored order.
                Collections.sort(datas, new Comparator<SampleOrigin>() {
                    @Override
                    public int compare(SampleOrigin o1, SampleOrigin o2) {
                        return Double.compare(o1.getLine(), o2.getLine());
                    }
                });
            }
            return datas;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every stored sample type, or null on a database error.
     */
    public static List<SampleType> getSampleTypes() {
        List<SampleType> data = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            data = db.findAll(SampleType.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Every stored sample, or null on a database error.
     */
    public static List<Sample> getSamples() {
        List<Sample> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(Sample.class);

        } catch (DbException e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Every stored SampleThree row, or null on a database error.
     */
    public static List<SampleThree> getSampleSampleThree() {
        List<SampleThree> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(SampleThree.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * SampleThree rows whose UpperLevelsId equals the given sample's id; null on a database error.
     */
    public static List<SampleThree> getSampleSampleThree(Sample sampletype) {
        List<SampleThree> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(Selector.from(SampleThree.class)
                    .where("UpperLevelsId", "=", sampletype.getId()));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return datas;
    }


    /**
     * Filters the type column by the type's code, which syncSampleTypes sets to the id's text, not
     * by getId().
     */
    public static List<Sample> getSamples(SampleType sampleType) {
        List<Sample> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(Selector.from(Sample.class)
                    .where("type", "=", sampleType.getCode()));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return datas;
    }


    /**
     * Replaces only the samples whose type column equals the type's id, then saves the new items
     * with code copied from id.
     */
    public static void syncSamples(SampleType sampleType, List<Sample> datas) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.delete(Sample.class, WhereBuilder.b("type", "=", sampleType.getId()));
            for (Sample data : datas)
                data.setCode(data.getId());
            db.saveAll(datas);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Full replace of the Sample table; the sample list handler uses it.
     */
    public static void syncSamples(List<Sample> datas) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.deleteAll(Sample.class);
            for (Sample data : datas)
                data.setCode(data.getId());
            db.saveAll(datas);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the log, then rebuilds its photo rows. Photos already linked to this log id are
     * deleted, and each current photo is relinked and saved, so saving twice does not duplicate
     * photos. log.getPhotos() must not be null, because only DbException is caught here.
     */
    public static void saveCollectionLog(CollectionLog log) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(log);
            // Uses the log's id, so it must run after the log is saved.
            db.delete(Photo.class, WhereBuilder.b("logId", "=", log.getId()));
            for (Photo photo : log.getPhotos()) {
                photo.setLogId(log.getId());
                db.save(photo);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public static void saveCheckStandard(CheckStandard log) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(log);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves all standards in one call; the list version of saveClothBoards sets each batchNo
     * before calling this.
     */
    public static void saveCheckStandard(List<CheckStandard> log) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdateAll(log);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * First standard with this code and batch number, or null when none matches or the query
     * fails.
     */
    public static CheckStandard getCheckStandard(String code,int batchNo) {
        CheckStandard log = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            log = db.findFirst(Selector.from(CheckStandard.class).where("code", "=", code).and("batchNo", "=", batchNo));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return log;
    }

    /**
     * Saves the log row only and leaves its photos untouched, unlike saveCollectionLog.
     */
    public static void updateCollectionLog(CollectionLog log) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(log);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void saveSampleType(SampleType sampleType) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(sampleType);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void saveSample(Sample sample) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(sample);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void saveSampleThree(SampleThree sample) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(sample);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public static void saveSampleOrigin(SampleOrigin origin) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(origin);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns origins whose stored latitude and longitude both lie within range of the given
     * values, a square box rather than a circle. Example: latitude 30.0 gives bounds of about
     * 29.99820147 to 30.00179853. The result is not sorted, and any error returns null.
     */
    public static List<SampleOrigin> getSampleOrigin(double longitude, double latitude) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        double range = 0.001798532268001121;
        try {
            return db.findAll(Selector.from(SampleOrigin.class)
                    .where(WhereBuilder.b("latitude", ">=", (latitude-range))
                            .and("latitude", "<=", (latitude+range))
                            .and("longitude", ">=", (longitude-range))
                            .and("longitude", "<=", (longitude+range))
                    ));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First origin whose code equals the argument, or null when none matches or on error.
     */
    public static SampleOrigin getSampelOrign(String code) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            return db.findFirst(Selector.from(SampleOrigin.class)
            .where("code", "=", code));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void updateSampleOrigin(SampleOrigin origin) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(origin);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the work orders and collection logs whose cyhCode matches. If the first delete
     * throws, the logs are not deleted.
     */
    public static void deleteWorkOrderBuCYH(String code) {
        Log.i("com.veltavio","----->deleteWorkOrder");
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.delete(WorkOrder.class, WhereBuilder.b("cyhCode", "=", code));
            db.delete(CollectionLog.class, WhereBuilder.b("cyhCode", "=", code));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pair of deletes, matched on the code column instead of cyhCode.
     */
    public static void deleteWorkOrder(String code) {
        Log.i("com.veltavio","----->deleteWorkOrder");
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.delete(WorkOrder.class, WhereBuilder.b("code", "=", code));
            db.delete(CollectionLog.class, WhereBuilder.b("code", "=", code));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a work order whose cyhCode matches any other stored order with flag 0, and shows a failure
     * toast. The order is saved before its collection log. If getWorkOrders fails it returns null,
     * and the loop's exception leads to the generic failure toast. Returns whether it was saved.
     */
    public static boolean saveWorkOrder(WorkOrder log) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            // Only orders with flag 0 are loaded, so orders with another flag are not checked for
            // a duplicate cyhCode.
            List<WorkOrder> data = getWorkOrders("");
            for (WorkOrder o : data) {
                // The order's own row is skipped by id, so re-saving an existing order passes. A
                // stored order with a null cyhCode throws here and ends in the generic failure
                // toast.
                if (o.getId() != log.getId() && o.getCyhCode().equals(log.getCyhCode())) {
                    AppContext.showToastShort("本地保存失败,样本编号重复");
                    return false;
                }
            }

            db.saveOrUpdate(log);

            // saveCollectionLog catches its own DbException, so a failed log save still reaches
            // the success toast.
            saveCollectionLog(log.getCollectionLog());
            AppContext.showToastShort("本地保存成功");
            return true;
        } catch (Exception e) {
            Log.i("com.veltavio","----->"+e.getMessage());
            e.printStackTrace();
            AppContext.showToastShort("本地保存失败");
            return false;
        }
    }


    /**
     * Loads the orders with flag 0, highest id first, each with its latest collection log. An
     * empty result becomes an empty list, and any error returns null.
     */
    public static List<WorkOrder> getWorkOrders(String sampelName) {
        List<WorkOrder> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(Selector.from(WorkOrder.class)
                    .where("flag", "=", 0)
                    .orderBy("id", true));

            if (datas == null) {
                datas = new ArrayList<>();
            } else {
                for (WorkOrder wo : datas) {
                    wo.setCollectionLog(getCollectionLogs(wo.getCyhCode()));
                    // The flag changes only on the returned objects; the stored rows keep flag 0
                    // unless they are saved again.
                    wo.setFlag(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            datas = null;
        }
        return datas;
    }


    /**
     * Saves the board and then its standard as given; unlike the list version, batchNo is not
     * copied onto the standard.
     */
    public static void saveClothBoards(ClothBoards clothBoards) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(clothBoards);
            saveCheckStandard(clothBoards.getCheckStandard());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves all boards, then copies each board's batchNo onto its standard and saves the standards
     * together, so getCheckStandard(code, batchNo) can find them later. A board without a standard
     * throws after the boards are saved, and then no standard is written.
     */
    public static void saveClothBoards(List<ClothBoards> clothBoards) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdateAll(clothBoards);
            List<CheckStandard> cs = new ArrayList<>();
            for (ClothBoards cl:clothBoards){
                cl.getCheckStandard().setBatchNo(cl.getBatchNo());
                cs.add(cl.getCheckStandard());
            }
            saveCheckStandard(cs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Boards ordered by updateTime, newest first, each with the standard matching its code and
     * batchNo, which may be null. An empty result gives an empty list, and an error gives null.
     */
    public static List<ClothBoards> getClothBoards() {
        List<ClothBoards> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(Selector.from(ClothBoards.class)
                    .orderBy("updateTime", true));
            if (datas == null) {
                datas = new ArrayList<>();
            } else {
                for (ClothBoards wo : datas) {
                    wo.setCheckStandard(getCheckStandard(wo.getCode(),wo.getBatchNo()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            datas = null;
        }
        return datas;
    }


    /**
     * Newest order with this code, since rows are sorted by id descending; null if none matches or
     * on error.
     */
    public static WorkOrder getWorkOrderByCode(String  code) {
        WorkOrder log = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            log = db.findFirst(Selector.from(WorkOrder.class).where("code", "=", code).orderBy("id", true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return log;
    }

    /**
     * Newest order with this cyhCode, by the same descending id order; null if none matches or on
     * error.
     */
    public static WorkOrder getWorkOrderByCyhCode(String code) {
        WorkOrder log = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            log = db.findFirst(Selector.from(WorkOrder.class).where("cyhCode", "=", code).orderBy("id", true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return log;
    }

    /**
     * Loads the photos of every log for this cyhCode, but returns only the first one, which is the
     * highest id. Returns null when no log exists. A photo query that yields null becomes an empty
     * list.
     */
    public static CollectionLog getCollectionLogs(String code) {
        CollectionLog log = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            List<CollectionLog> datas = db.findAll(Selector.from(CollectionLog.class)
                    .where("cyhCode", "=", code)
                    .orderBy("id", true));
            if (datas == null || datas.size() == 0) {
                log = null;
            } else {
                for (CollectionLog l : datas) {
                    List<Photo> photos = db.findAll(Selector.from(Photo.class)
                            .where("logId", "=", l.getId()));
                    if (photos == null)
                        photos = new ArrayList<>();
                    l.setPhotos((ArrayList<Photo>) (photos));
                }
                if (datas != null && datas.size() > 0)
                    log = datas.get(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return log;
    }

    /**
     * Great-circle distance in meters by the haversine formula on a sphere of radius R; inputs are
     * degrees, longitude before latitude for each point. Example: from (0, 0) to (0, 1), sa2 =
     * sin(-0.0087266) ≈ -0.0087265 and its square is about 7.615e-5, so the result is 2 × 6378137
     * × asin(0.0087265) ≈ 111319 m.
     */
    public static double distance(double long1, double lat1, double long2, double lat2) { //long1/lat1 第一点的经纬度  long2/lat2 第二点的经纬度
        double R = 6378137; // 地球半径
        double lat11 = lat1 * Math.PI / 180.0;
        double lat22 = lat2 * Math.PI / 180.0;
        double sa = lat11 - lat22;
        double sb = (long1 - long2) * Math.PI / 180.0;
        double sa2 = Math.sin(sa / 2.0);
        double sb2 = Math.sin(sb / 2.0);
        // The square root is the sine of half the central angle, so asin of it times 2R is the arc
        // length.
        return 2 * R * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat11) * Math.cos(lat22) * sb2 * sb2));
    }

    /**
     * Inserts or updates one template; errors are only printed.
     */
    public static void saveOrUpdateTemple(Templet tmp) {
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            db.saveOrUpdate(tmp);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reads templates from the local database and answers synchronously through the same handler
     * type used for network replies. Rows must match parentId and type, and their content must
     * contain keys. An empty keys matches any non-null content, and a null keys becomes the text
     * null in the pattern. A null result is sent as an empty JSON array, and any error calls
     * onFailure with a fixed message.
     */
    public static void getTemples(int parentId, int type, String keys, BaseAsyncHttpResponseHandler handler) {
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            List<Templet> temp = db.findAll(Selector.from(Templet.class).where("parentId", "=", parentId)
                    .and("type", "=", type)
                    .and("content", "like", "%" + keys + "%"));
            if(temp==null)
                temp = new ArrayList<>();
            handler.onSuccess(JSONArray.toJSONString(temp));
        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure("查询异常");
        }
    }



    /**
     * Destroy logs, highest id first, each given a work order and marked haveUpload 1 in memory
     * only. The login user's handdestroyed value is checked again for every log. An empty result
     * gives an empty list, and any error gives null.
     */
    public static List<DestroyLog> getDestroyLogs() {
        List<DestroyLog> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(Selector.from(DestroyLog.class)
                    .orderBy("id", true));

            if (datas == null) {
                datas = new ArrayList<>();
            } else {
                for (DestroyLog wo : datas) {
                    WorkOrder woo = null;
                    // A value of 0 looks the order up in the database by code; any other value
                    // rebuilds it from the JSON snapshot that saveDestroyLog stored in
                    // handInputInfo.
                    if(AppContext.getLoginUser().getHanddestroyed()==0){
                         woo = getWorkOrderByCode(wo.getCode());
                    }else {
                        woo = JSONObject.parseObject(wo.getHandInputInfo(), new TypeReference<WorkOrder>(){});
                    }
                    wo.setWorkOrder(woo);
                    wo.setHaveUpload(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            datas = null;
        }
        return datas;
    }

    /**
     * Like getDestroyLogs, but always looks the order up by cyhCode using the log's code and never
     * reads the stored snapshot.
     */
    public static List<DestroyLog> getInputDestroyLogs() {
        List<DestroyLog> datas = null;
        try {
            DbUtils db = DbUtil.getDb(AppContext.instance());
            datas = db.findAll(Selector.from(DestroyLog.class)
                    .orderBy("id", true));

            if (datas == null) {
                datas = new ArrayList<>();
            } else {
                for (DestroyLog wo : datas) {
                    WorkOrder woo = getWorkOrderByCyhCode(wo.getCode());
                    wo.setWorkOrder(woo);
                    wo.setHaveUpload(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            datas = null;
        }
        return datas;
    }


    /**
     * Saves the work order first, then stamps createDate with the device's local time in
     * yyyy-MM-dd HH:mm:ss form. It then stores a JSON copy of the order in handInputInfo, which
     * getDestroyLogs reads back, and saves the log. If the order save fails, the log is not saved.
     */
    public static void saveDestroyLog(DestroyLog destroyLog) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.saveOrUpdate(destroyLog.getWorkOrder());
            // Stamped on every save, so re-saving a log overwrites its creation time.
            destroyLog.setCreateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            destroyLog.setHandInputInfo(JSON.toJSONString(destroyLog.getWorkOrder()));
            db.saveOrUpdate(destroyLog);
        } catch (DbException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes the log before its work order; if deleting the log throws, the order is kept.
     */
    public static void deleteDestroyLog(DestroyLog destroyLog) {
        DbUtils db = DbUtil.getDb(AppContext.instance());
        try {
            db.delete(destroyLog);
            db.delete(destroyLog.getWorkOrder());
        } catch (DbException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
