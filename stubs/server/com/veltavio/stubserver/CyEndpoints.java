// Part of the stand-in web API: sampling (采样): work orders as the sampler uploads them, sampling codes,
// merchant booths and markets, and the specific-sample dictionary.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

class CyEndpoints {

    private static final String[] WORK_ORDER_FIELDS = {"shCode", "cyhCode", "sampleCode", "sampleName", "sampleTypeCode",
            "sampleTypeName", "sampleThreeCode", "sampleThree", "sampleOriginCode", "sampleOriginName", "taskName",
            "clientName", "addressName", "stallNoId"};

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A sampling code no work order has: CY + date + a 4-digit number. */
    static String newCode(Store store) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        for (int n = 1; ; n++) {
            String code = String.format("CY%s%04d", day, n);
            if (store.find("workOrders", "code", code) == null) {
                return code;
            }
        }
    }

    /** The work orders the operator collected (all of them for an administrator or auditor). */
    static List<JSONObject> collected(Request r) {
        String role = r.param("role") == null ? "" : r.param("role");
        boolean all = role.contains("0") || role.contains("4");
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : r.store.table("workOrders")) {
            JSONObject wo = (JSONObject) o;
            JSONObject log = wo.getJSONObject("collectionLog");
            if (all || (log != null && r.param("operator") != null && r.param("operator").equals(log.getString("operator")))) {
                rows.add(wo);
            }
        }
        return rows;
    }

    static JSONObject markInfoOf(Store store, String userName) {
        return store.find("markInfos", "username", userName);
    }

    static void register(StubServer s) {
        // the sampler's work orders: name search, collect-date range, newest first, paged with the total
        s.register("getWorkOrders", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject wo : collected(r)) {
                JSONObject log = wo.getJSONObject("collectionLog");
                if (SykcEndpoints.nameMatches(wo, r.param("sampleName"))
                        && SykcEndpoints.inRange(log == null ? null : log.getString("collectDate"), r.param("startTime"), r.param("endTime"))) {
                    rows.add(wo);
                }
            }
            Collections.reverse(rows);
            return SykcEndpoints.pageWithTotal(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
        s.register("getCollectionLogs", r -> {
            List<JSONObject> logs = new ArrayList<>();
            for (JSONObject wo : collected(r)) {
                if (wo.getJSONObject("collectionLog") != null) {
                    logs.add(wo.getJSONObject("collectionLog"));
                }
            }
            Collections.reverse(logs);
            return Store.page(logs, r.intParam("page", 1), r.intParam("count", 15));
        });
        s.register("getCollectionLog", r -> {
            JSONObject wo = SykcEndpoints.workOrder(r.store, r.param("code"));
            return wo == null ? "" : wo.getJSONObject("collectionLog");
        });
        // a new sampling code, as plain text
        s.register("getCollectionCode", r -> newCode(r.store));
        // code 1: a work order already has this sampling code
        s.register("isExist", r -> r.store.find("workOrders", "code", r.param("code")) != null
                ? Request.result(1, "样品编码已存在") : Request.result(0, "样品编码可用"));
        // the booth of a merchant, by the licence code scanned from it
        s.register("getMarBooth", r -> {
            JSONObject booth = r.store.find("markBooths", "licence", r.param("code"));
            if (booth == null) {
                return Request.result(0, "未找到该商户的摊位信息");
            }
            JSONObject reply = (JSONObject) booth.clone();
            reply.put("code", 1);
            return reply;
        });
        // the booths of the user's market
        s.register("getMarkBooths", r -> {
            JSONObject user = r.store.find("users", "userName", r.param("userName"));
            return user == null ? new JSONArray() : r.store.findAll("markBooths", "markid", user.getString("makid"));
        });
        s.register("saveMarkBooth", r -> {
            if (empty(r.param("Boothnumber")) || empty(r.param("markid"))) {
                return Request.result(0, "摊位信息不完整");
            }
            JSONObject booth = r.intParam("id", 0) > 0 ? r.store.find("markBooths", "id", r.param("id")) : null;
            if (booth == null) {
                for (JSONObject b : r.store.findAll("markBooths", "markid", r.param("markid"))) {
                    if (r.param("Boothnumber").equals(b.getString("boothnumber"))) {
                        return Request.result(0, "摊位编号已存在");
                    }
                }
                booth = new JSONObject().fluentPut("id", r.store.nextId());
                r.store.table("markBooths").add(booth);
            }
            booth.put("markid", r.intParam("markid", 0));
            booth.put("mkname", r.param("Mkname"));
            booth.put("boothnumber", r.param("Boothnumber"));
            booth.put("boothName", r.param("BoothName"));
            return Request.result(booth.getIntValue("id"), "保存成功");
        });
        // code 1: stored; code 2: refused, with the reason
        s.register("saveWorkOrder", r -> {
            if (empty(r.param("cyhCode"))) {
                return Request.result(2, "采样袋编码不能为空");
            }
            if (empty(r.param("sampleCode")) || "0".equals(r.param("sampleCode"))) {
                return Request.result(2, "请选择样品");
            }
            if (r.store.find("workOrders", "cyhCode", r.param("cyhCode")) != null) {
                return Request.result(2, "采样袋编码已存在：" + r.param("cyhCode"));
            }
            String code = r.param("code");
            if (empty(code)) {
                code = newCode(r.store);
            } else if (r.store.find("workOrders", "code", code) != null) {
                return Request.result(2, "样品编码已存在：" + code);
            }
            JSONObject wo = new JSONObject();
            wo.put("id", r.store.nextId());
            wo.put("code", code);
            for (String f : WORK_ORDER_FIELDS) {
                wo.put(f, r.param(f));
            }
            wo.put("markId", r.intParam("markId", 0));
            wo.put("flag", 0);
            wo.put("haveUpload", 1);
            JSONArray photos = new JSONArray();
            TreeMap<Integer, String> pics = new TreeMap<>();
            for (String field : r.files.keySet()) {
                if (field.startsWith("pic[")) {
                    pics.put(Integer.parseInt(field.substring(4, field.length() - 1)), field);
                }
            }
            for (String field : pics.values()) {
                photos.add(new JSONObject().fluentPut("filePath", XyEndpoints.storeFile(s, r, field)));
            }
            wo.put("collectionLog", new JSONObject().fluentPut("id", r.store.nextId()).fluentPut("code", code)
                    .fluentPut("cyhCode", r.param("cyhCode")).fluentPut("collectDate", r.param("collectDate"))
                    .fluentPut("operator", r.param("operator")).fluentPut("memo", r.param("memo"))
                    .fluentPut("longitude", r.param("longitude")).fluentPut("latitude", r.param("latitude"))
                    .fluentPut("photos", photos));
            wo.put("receiveLog", new JSONObject().fluentPut("result", -1).fluentPut("items", new JSONArray())
                    .fluentPut("photos", new JSONArray()));
            wo.put("testLogs", new JSONArray());
            wo.put("destroyLogs", new JSONArray());
            r.store.table("workOrders").add(wo);
            return Request.result(1, "上传成功");
        });
        s.register("getSampleThreeList", r -> r.store.table("sampleThrees"));
        s.register("saveSampleThree", r -> {
            if (empty(r.param("SimpleName")) || empty(r.param("UpperLevelsId"))) {
                return Request.result(0, "具体样品信息不完整");
            }
            JSONObject three = r.intParam("id", 0) > 0 ? r.store.find("sampleThrees", "id", r.param("id")) : null;
            if (three == null) {
                three = new JSONObject().fluentPut("id", r.store.nextId()).fluentPut("state", 1);
                r.store.table("sampleThrees").add(three);
            }
            three.put("SimpleName", r.param("SimpleName"));
            three.put("UpperLevelsId", r.param("UpperLevelsId"));
            return Request.result(three.getIntValue("id"), "保存成功");
        });
        // the user's market account; an empty body when there is none
        s.register("getMarkInfo", r -> {
            JSONObject info = markInfoOf(r.store, r.param("userName"));
            return info == null ? "" : info;
        });
        s.register("saveMarkInfo", r -> {
            if (empty(r.param("Mkname")) || empty(r.param("Username"))) {
                return Request.result(0, "市场信息不完整");
            }
            JSONObject info = r.intParam("id", 0) > 0 ? r.store.find("markInfos", "id", r.param("id")) : null;
            if (info == null) {
                info = markInfoOf(r.store, r.param("Username"));
            }
            if (info == null) {
                info = new JSONObject().fluentPut("id", r.store.nextId()).fluentPut("markid", r.store.nextId());
                r.store.table("markInfos").add(info);
            }
            info.put("username", r.param("Username"));
            info.put("mkname", r.param("Mkname"));
            info.put("mkloginid", r.param("Mkloginid"));
            info.put("mkpass", r.param("Mkpass"));
            info.put("detectkind", r.intParam("Detectkind", 1));
            return Request.result(info.getIntValue("id"), "保存成功");
        });
    }
}
