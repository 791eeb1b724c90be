// Part of the stand-in web API: testing (检测): test logs, standards, instrument batch uploads, the 96-well work orders.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class JcEndpoints {

    static JSONArray testLogs(JSONObject wo) {
        JSONArray logs = wo.getJSONArray("testLogs");
        if (logs == null) {
            logs = new JSONArray();
            wo.put("testLogs", logs);
        }
        return logs;
    }

    static JSONObject checkedItem(JSONObject wo, String testItemId) {
        JSONObject rl = wo.getJSONObject("receiveLog");
        if (rl == null || rl.getJSONArray("items") == null) {
            return null;
        }
        for (Object o : rl.getJSONArray("items")) {
            JSONObject item = (JSONObject) o;
            if (item.getBooleanValue("isCheck") && item.getString("id").equals(testItemId)) {
                return item;
            }
        }
        return null;
    }

    static JSONObject logOf(JSONObject wo, String field, String value) {
        for (Object o : testLogs(wo)) {
            if (value != null && value.equals(((JSONObject) o).getString(field))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    static boolean untested(JSONObject log) {
        String result = log.getString("testResult");
        return result == null || result.isEmpty();
    }

    /** The test log with that id, in whichever work order holds it: {wo, log}, or null. */
    static JSONObject[] findLog(Store store, String id) {
        for (Object o : store.table("workOrders")) {
            JSONObject log = logOf((JSONObject) o, "id", id);
            if (log != null) {
                return new JSONObject[]{(JSONObject) o, log};
            }
        }
        return null;
    }

    /** The work order's untested log for the item (made when the sample was received); a retest gets its own log after the item's others. */
    static JSONObject logFor(Store store, JSONObject wo, JSONObject item) {
        JSONArray logs = testLogs(wo);
        int at = logs.size();
        for (int i = 0; i < logs.size(); i++) {
            if (item.getString("id").equals(logs.getJSONObject(i).getString("testItemId"))) {
                if (untested(logs.getJSONObject(i))) {
                    return logs.getJSONObject(i);
                }
                at = i + 1;
            }
        }
        JSONObject log = new JSONObject().fluentPut("id", store.nextId()).fluentPut("testItemId", item.get("id"))
                .fluentPut("testItemName", item.getString("itemName")).fluentPut("testItem", item).fluentPut("photos", new JSONArray());
        logs.add(at, log);
        return log;
    }

    static boolean pesticide(String itemName) {
        return itemName != null && (itemName.contains("农残") || itemName.contains("农药"));
    }

    static void register(StubServer s) {
        // the work order by code (or cyhCode) when it has the item to test; empty otherwise
        s.register("getWorkOrderWithTestItem", r -> {
            JSONObject wo = SykcEndpoints.workOrder(r.store, r.param("code"));
            return wo != null && checkedItem(wo, r.param("testItemId")) != null ? wo : "";
        });
        // id 0: the log of the received item; photos pic[i]
        s.register("saveTestLog", r -> {
            JSONObject wo = SykcEndpoints.workOrder(r.store, r.param("code"));
            if (wo == null) {
                return Request.result(0, "未找到样品");
            }
            JSONObject item = checkedItem(wo, r.param("testItemId"));
            JSONObject log = r.intParam("id", 0) > 0 ? logOf(wo, "id", r.param("id")) : null;
            if (log == null && item == null) {
                return Request.result(0, "该样品没有此检测项目");
            }
            if (log == null) {
                log = logFor(r.store, wo, item);
            }
            if (r.param("testResult") == null || r.param("testResult").isEmpty()) {
                return Request.result(0, "请选择检测结果");
            }
            for (String field : new String[]{"testMethod", "testResult", "testResultValue", "reagent", "quality", "memo", "operator"}) {
                log.put(field, r.param(field));
            }
            JSONArray photos = new JSONArray();
            for (String field : r.files.keySet()) {
                photos.add(new JSONObject().fluentPut("filePath", XyEndpoints.storeFile(s, r, field)));
            }
            log.put("photos", photos);
            log.put("createDate", SykcEndpoints.now());
            return Request.result(log.getIntValue("id"), "保存成功");
        });
        // the log's result is taken back: the item is untested again
        s.register("deleteTestLog", r -> {
            JSONObject[] found = findLog(r.store, r.param("id"));
            if (found == null) {
                return Request.result(0, "检测记录不存在");
            }
            for (String field : new String[]{"testMethod", "testResult", "testResultValue", "reagent", "quality", "memo", "operator", "createDate"}) {
                found[1].remove(field);
            }
            found[1].put("photos", new JSONArray());
            return Request.result(1, "删除成功");
        });
        s.register("getTestLog", r -> {
            JSONObject wo = SykcEndpoints.workOrder(r.store, r.param("code"));
            JSONObject log = wo == null ? null : logOf(wo, "testItemId", r.param("testItemId"));
            return log == null ? "" : log;
        });
        s.register("getUnTestLog", r -> {
            JSONArray logs = new JSONArray();
            JSONObject wo = SykcEndpoints.workOrder(r.store, r.param("code"));
            if (wo != null) {
                for (Object o : testLogs(wo)) {
                    if (untested((JSONObject) o)) {
                        logs.add(o);
                    }
                }
            }
            return logs;
        });
        // the operator's logs, newest first; result 1 阴性, 2 阳性, 3 疑似阳性, 0 all tested
        s.register("getTestLogs", r -> {
            String[] results = {null, "阴性", "阳性", "疑似阳性"};
            int result = r.intParam("result", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("workOrders")) {
                for (Object l : testLogs((JSONObject) o)) {
                    JSONObject log = (JSONObject) l;
                    if (!untested(log) && (r.param("operator") == null || r.param("operator").equals(log.getString("operator")))
                            && (result <= 0 || result >= results.length || results[result].equals(log.getString("testResult")))) {
                        rows.add(log);
                    }
                }
            }
            Collections.reverse(rows);
            return Store.page(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
        // the item's standard curve points {id, abs, cons}
        s.register("getTestStandard", r -> {
            JSONObject item = r.store.find("testItems", "id", r.param("testItemId"));
            return item == null || item.getJSONArray("standardList") == null ? new JSONArray() : item.getJSONArray("standardList");
        });
        s.register("getCheckStandard", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject row : r.store.findAll("checkStandards", "itemName", r.param("itemName"))) {
                String name = r.param("sampleName");
                if (name == null || name.isEmpty() || name.equals(row.getString("sampleName"))) {
                    rows.add(row);
                }
            }
            return rows;
        });
        // an instrument batch: each board with a code becomes a log of the item in its work order
        s.register("uploadTestResult", r -> {
            JSONObject testItem = JSON.parseObject(r.param("testItem"));
            JSONArray boards = JSON.parseArray(r.param("board"));
            if (testItem == null || boards == null || boards.isEmpty()) {
                return Request.result(0, "没有检测数据");
            }
            List<JSONObject[]> logs = new ArrayList<>();
            for (Object o : boards) {
                JSONObject board = (JSONObject) o;
                JSONObject wo = SykcEndpoints.workOrder(r.store, board.getString("code"));
                JSONObject item = wo == null ? null : checkedItem(wo, testItem.getString("id"));
                if (item == null) {
                    return Request.result(0, "样品" + board.getString("code") + "没有此检测项目");
                }
                logs.add(new JSONObject[]{board, wo, item});
            }
            String unit = testItem.getString("unit") == null ? "" : testItem.getString("unit");
            for (JSONObject[] pair : logs) {
                JSONObject board = pair[0], log = logFor(r.store, pair[1], pair[2]);
                log.put("testMethod", board.getString("deltaA") != null ? "酶抑制率法" : "分光光度法");
                log.put("testResult", board.getString("qualitative"));
                log.put("testResultValue", board.getString("concentration") + unit);
                log.put("memo", board.getString("memo"));
                log.put("operator", r.param("operator"));
                log.put("createDate", SykcEndpoints.now());
            }
            return Request.result(1, "上传成功");
        });
        // received work orders with an untested pesticide item, for the 96-well plate
        s.register("getWorkOrdersFor5100", r -> {
            JSONArray rows = new JSONArray();
            for (Object o : r.store.table("workOrders")) {
                JSONObject wo = (JSONObject) o;
                JSONObject rl = wo.getJSONObject("receiveLog");
                if (rl == null || rl.getIntValue("result") != 1 || rl.getJSONArray("items") == null) {
                    continue;
                }
                for (Object i : rl.getJSONArray("items")) {
                    JSONObject item = (JSONObject) i;
                    JSONObject log = logOf(wo, "testItemId", item.getString("id"));
                    if (item.getBooleanValue("isCheck") && pesticide(item.getString("itemName")) && (log == null || untested(log))) {
                        rows.add(wo);
                        break;
                    }
                }
            }
            return rows;
        });
    }
}
