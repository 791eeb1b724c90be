// Part of the stand-in web API: receiving samples (收样) and the warehouse (库存), with stock that really changes.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class SykcEndpoints {

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Whether the date ("yyyy-MM-dd HH:mm[:ss]") lies in the range; an empty bound is open. */
    static boolean inRange(String date, String start, String end) {
        if (date == null) {
            return start == null || start.isEmpty();
        }
        String d = date.length() > 16 ? date.substring(0, 16) : date;
        if (start != null && !start.isEmpty() && d.compareTo(start.length() > 16 ? start.substring(0, 16) : start) < 0) {
            return false;
        }
        return end == null || end.isEmpty() || d.compareTo(end.length() > 16 ? end.substring(0, 16) : end) <= 0;
    }

    static boolean nameMatches(JSONObject wo, String sampleName) {
        if (sampleName == null || sampleName.isEmpty()) {
            return true;
        }
        if (wo == null) {
            return false;
        }
        String name = wo.getString("sampleName");
        String three = wo.getString("sampleThree");
        return (name != null && name.contains(sampleName)) || (three != null && three.contains(sampleName));
    }

    /** The work order by its code or, failing that, its sampling-tool code (cyhCode). */
    static JSONObject workOrder(Store store, String code) {
        JSONObject wo = store.find("workOrders", "code", code);
        return wo != null ? wo : store.find("workOrders", "cyhCode", code);
    }

    /** A page of work orders, each carrying the filtered total as the app reads it. */
    static JSONArray pageWithTotal(List<JSONObject> rows, int page, int count) {
        JSONArray reply = new JSONArray();
        for (JSONObject row : Store.page(rows, page, count)) {
            JSONObject copy = (JSONObject) row.clone();
            copy.put("total", rows.size());
            reply.add(copy);
        }
        return reply;
    }

    static int receiveResult(JSONObject wo) {
        JSONObject rl = wo.getJSONObject("receiveLog");
        return rl == null || rl.get("result") == null ? -1 : rl.getIntValue("result");
    }

    static void register(StubServer s) {
        // one work order by its code or sampling-tool code; an empty body when there is none
        s.register("getWorkOrder", r -> workOrder(r.store, r.param("code")));
        // the test items a sample can be given (every item the server knows), none checked yet
        s.register("getTestItemBySampleId", r -> testItems(r.store));
        // result 0: all, 2: received, 3: refused (the list's filter codes)
        s.register("getWorkOrdersForReceive", r -> {
            int result = r.intParam("result", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("workOrders")) {
                JSONObject wo = (JSONObject) o;
                int rr = receiveResult(wo);
                if ((result == 2 && rr <= 0) || (result == 3 && rr != 0)) {
                    continue;
                }
                String date = rr > -1 ? wo.getJSONObject("receiveLog").getString("createdate")
                        : wo.getJSONObject("collectionLog") == null ? null : wo.getJSONObject("collectionLog").getString("collectDate");
                if (nameMatches(wo, r.param("sampleName")) && inRange(date, r.param("startTime"), r.param("endTime"))) {
                    rows.add(wo);
                }
            }
            Collections.reverse(rows);
            return pageWithTotal(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
        // result 1: receive (checked items are tested), 0: refuse with a reason
        s.register("receviceLogManager", r -> {
            JSONObject wo = workOrder(r.store, r.param("code"));
            if (wo == null) {
                return Request.result(0, "未找到样品");
            }
            int result = r.intParam("result", -1);
            if (result == 0 && (r.param("refuseReason") == null || r.param("refuseReason").isEmpty())) {
                return Request.result(0, "请输入拒收原因");
            }
            JSONObject rl = wo.getJSONObject("receiveLog");
            if (rl == null) {
                rl = new JSONObject();
                wo.put("receiveLog", rl);
            }
            List<String> ids = Arrays.asList(r.param("itemIds") == null ? new String[0] : r.param("itemIds").split(","));
            JSONArray items = rl.getJSONArray("items") == null || rl.getJSONArray("items").isEmpty()
                    ? testItems(r.store) : rl.getJSONArray("items");
            for (Object o : items) {
                JSONObject item = (JSONObject) o;
                item.put("isCheck", result == 1 && ids.contains(item.getString("id")));
            }
            JSONArray photos = new JSONArray();
            for (int i = 0; r.param("picPath[" + i + "]") != null; i++) {
                photos.add(new JSONObject().fluentPut("filePath", r.param("picPath[" + i + "]")));
            }
            for (String field : r.files.keySet()) {
                photos.add(new JSONObject().fluentPut("filePath", XyEndpoints.storeFile(s, r, field)));
            }
            rl.put("result", result);
            rl.put("items", items);
            rl.put("memo", r.param("memo"));
            rl.put("photos", photos);
            rl.put("operator", r.param("operator"));
            rl.put("createdate", now());
            wo.put("refuseReason", result == 0 ? r.param("refuseReason") : "");
            if (result == 1) {
                JSONArray testLogs = wo.getJSONArray("testLogs") == null ? new JSONArray() : wo.getJSONArray("testLogs");
                for (Object o : items) {
                    JSONObject item = (JSONObject) o;
                    boolean logged = false;
                    for (Object t : testLogs) {
                        logged |= item.getString("id").equals(((JSONObject) t).getString("testItemId"));
                    }
                    if (item.getBooleanValue("isCheck") && !logged) {
                        testLogs.add(new JSONObject().fluentPut("id", r.store.nextId()).fluentPut("testItemId", item.get("id"))
                                .fluentPut("testItemName", item.getString("itemName")).fluentPut("testItem", item).fluentPut("photos", new JSONArray()));
                    }
                }
                wo.put("testLogs", testLogs);
            }
            return Request.result(1, result == 1 ? "接收成功" : "拒收成功");
        });
        s.register("getReceviceLog", r -> {
            int result = r.intParam("result", -1);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("workOrders")) {
                JSONObject wo = (JSONObject) o;
                JSONObject rl = wo.getJSONObject("receiveLog");
                if (rl != null && receiveResult(wo) > -1 && r.param("operator") != null && r.param("operator").equals(rl.getString("operator"))
                        && (result < 0 || receiveResult(wo) == result)) {
                    rows.add(((JSONObject) rl.clone()).fluentPut("code", wo.getString("code")).fluentPut("sampleName", wo.getString("sampleName")));
                }
            }
            Collections.reverse(rows);
            return Store.page(rows, r.intParam("page", 1), r.intParam("count", 15));
        });

        s.register("getWareHouses", r -> r.store.table("wareHouses"));
        s.register("getProduct", r -> {
            String code = r.param("code");
            JSONObject product = r.store.find("products", "code", code);
            JSONArray reply = new JSONArray();
            if (product == null) {
                return reply;
            }
            for (JSONObject stock : r.store.findAll("stock", "code", code)) {
                reply.add(productRow(product, stock));
            }
            if (reply.isEmpty()) {
                reply.add(productRow(product, new JSONObject().fluentPut("count", 0).fluentPut("wareHouseId", 0)));
            }
            return reply;
        });
        s.register("getProducts", r -> {
            String code = r.param("code");
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("stock")) {
                JSONObject stock = (JSONObject) o;
                if (code == null || code.isEmpty() || stock.getString("code").contains(code)) {
                    rows.add(productRow(r.store.find("products", "code", stock.getString("code")), stock));
                }
            }
            return Store.page(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
        s.register("enterWareHouse", r -> move(r, 1));
        s.register("exitWareHouse", r -> move(r, 2));
        s.register("getWareHouseLogs", r -> {
            String code = r.param("code");
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("wareHouseLogs")) {
                JSONObject log = (JSONObject) o;
                if (code == null || code.isEmpty() || log.getString("code").contains(code)) {
                    rows.add(log);
                }
            }
            Collections.reverse(rows);
            return Store.page(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
    }

    static JSONArray testItems(Store store) {
        JSONArray items = new JSONArray();
        for (Object o : store.table("testItems")) {
            JSONObject item = (JSONObject) o;
            items.add(new JSONObject().fluentPut("id", item.get("id")).fluentPut("itemName", item.getString("itemName"))
                    .fluentPut("isCheck", false).fluentPut("itemCode", item.get("itemCode")).fluentPut("unit", item.get("unit"))
                    .fluentPut("curveType", item.get("curveType")).fluentPut("calcType", item.get("calcType")).fluentPut("filterChannel", item.get("filterChannel")));
        }
        return items;
    }

    static JSONObject productRow(JSONObject product, JSONObject stock) {
        return new JSONObject().fluentPut("code", product.getString("code")).fluentPut("name", product.getString("name"))
                .fluentPut("count", stock.getIntValue("count")).fluentPut("wareHouseId", stock.getIntValue("wareHouseId"));
    }

    /** action 1: stock in, 2: stock out (never more than the warehouse holds). */
    static Object move(Request r, int action) {
        String code = r.param("code");
        int count = r.intParam("count", 0);
        int wareHouseId = r.intParam("wareHouseId", 0);
        if (code == null || code.isEmpty() || count <= 0) {
            return Request.result(0, "请输入编码和数量");
        }
        if (r.store.find("wareHouses", "id", wareHouseId) == null) {
            return Request.result(0, "仓库不存在");
        }
        JSONObject product = r.store.find("products", "code", code);
        if (product == null) {
            if (action == 2) {
                return Request.result(0, "未查询到库存信息");
            }
            product = new JSONObject().fluentPut("code", code).fluentPut("name", r.param("name")).fluentPut("unit", r.param("unit"));
            r.store.table("products").add(product);
        }
        JSONObject stock = null;
        for (JSONObject row : r.store.findAll("stock", "code", code)) {
            if (row.getIntValue("wareHouseId") == wareHouseId) {
                stock = row;
            }
        }
        int held = stock == null ? 0 : stock.getIntValue("count");
        if (action == 2 && count > held) {
            return Request.result(0, "出库数量不能大于库存数量");
        }
        if (stock == null) {
            stock = new JSONObject().fluentPut("code", code).fluentPut("wareHouseId", wareHouseId);
            r.store.table("stock").add(stock);
        }
        stock.put("count", action == 1 ? held + count : held - count);
        r.store.table("wareHouseLogs").add(new JSONObject().fluentPut("id", r.store.nextId()).fluentPut("code", code)
                .fluentPut("name", product.getString("name")).fluentPut("action", action).fluentPut("count", count)
                .fluentPut("wareHouseId", wareHouseId).fluentPut("operator", r.param("operator"))
                .fluentPut("memo", r.param("memo")).fluentPut("unit", r.param("unit")).fluentPut("dateTime", now()));
        return Request.result(1, action == 1 ? "入库成功" : "出库成功");
    }
}
