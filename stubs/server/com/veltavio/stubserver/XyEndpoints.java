// Part of the stand-in web API: destroying samples on video (销毁): destroy records, video uploads and serving them back.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class XyEndpoints {

    /** Keeps an uploaded file and serves it back at the URL returned. */
    static String storeFile(StubServer s, Request r, String field) {
        String original = r.fileNames.get(field);
        String ext = original != null && original.contains(".") ? original.substring(original.lastIndexOf('.')) : "";
        final String name = "file" + r.store.nextId() + ext;
        r.store.files.put(name, r.files.get(field));
        s.register(name, q -> q.store.files.get(name));
        return "http://" + r.host + "/files/" + name;
    }

    static boolean hasResult(JSONObject wo, String result) {
        JSONArray logs = wo.getJSONArray("testLogs");
        if (logs != null) {
            for (Object o : logs) {
                if (result.equals(((JSONObject) o).getString("testResult"))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean tested(JSONObject wo) {
        JSONArray logs = wo.getJSONArray("testLogs");
        if (logs != null) {
            for (Object o : logs) {
                String result = ((JSONObject) o).getString("testResult");
                if (result != null && !result.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The work order as a list row: destroyLogs always present (the lists walk them). */
    static JSONObject withDestroyLogs(JSONObject wo) {
        JSONObject copy = (JSONObject) wo.clone();
        if (copy.getJSONArray("destroyLogs") == null) {
            copy.put("destroyLogs", new JSONArray());
        }
        return copy;
    }

    static String lastDestroyDate(JSONObject wo) {
        JSONArray logs = wo.getJSONArray("destroyLogs");
        return logs == null || logs.isEmpty() ? null : logs.getJSONObject(logs.size() - 1).getString("createDate");
    }

    static String collectDate(JSONObject wo) {
        JSONObject cl = wo.getJSONObject("collectionLog");
        return cl == null ? null : cl.getString("collectDate");
    }

    /** A destroy log as the lists read it, with the work order it belongs to (without its own logs). */
    static JSONObject logWithWorkOrder(Store store, JSONObject log) {
        JSONObject copy = (JSONObject) log.clone();
        if (copy.getJSONObject("workOrder") == null) {
            JSONObject wo = SykcEndpoints.workOrder(store, log.getString("code"));
            if (wo != null) {
                JSONObject w = (JSONObject) wo.clone();
                w.remove("destroyLogs");
                copy.put("workOrder", w);
            }
        }
        return copy;
    }

    static JSONObject newLog(Request r, String code, String file) {
        return new JSONObject().fluentPut("id", r.store.nextId()).fluentPut("code", code).fluentPut("file", file)
                .fluentPut("memo", r.param("memo")).fluentPut("operator", r.param("operator"))
                .fluentPut("createDate", SykcEndpoints.now()).fluentPut("haveUpload", 0);
    }

    static void addToWorkOrder(JSONObject wo, JSONObject log) {
        JSONArray logs = wo.getJSONArray("destroyLogs");
        if (logs == null) {
            logs = new JSONArray();
            wo.put("destroyLogs", logs);
        }
        JSONObject copy = (JSONObject) log.clone();
        copy.remove("workOrder");
        logs.add(copy);
    }

    static void register(StubServer s) {
        // result 0 all, 1 阴性, 2 阳性, 3 疑似阳性, 4 untested, 5 tested, 6 with destroy records
        s.register("getWorkOrdersWithDestroy", r -> {
            int result = r.intParam("result", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("workOrders")) {
                JSONObject wo = (JSONObject) o;
                boolean keep = result == 1 ? hasResult(wo, "阴性") : result == 2 ? hasResult(wo, "阳性")
                        : result == 3 ? hasResult(wo, "疑似阳性") : result == 4 ? !tested(wo) : result == 5 ? tested(wo)
                        : result != 6 || lastDestroyDate(wo) != null;
                String date = result == 6 ? lastDestroyDate(wo) : collectDate(wo);
                if (keep && SykcEndpoints.nameMatches(wo, r.param("sampleName"))
                        && SykcEndpoints.inRange(date, r.param("startTime"), r.param("endTime"))) {
                    rows.add(withDestroyLogs(wo));
                }
            }
            Collections.reverse(rows);
            return SykcEndpoints.pageWithTotal(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
        // work orders awaiting destruction: a positive test
        s.register("getWorkOrdersForDestroy", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("workOrders")) {
                JSONObject wo = (JSONObject) o;
                if (hasResult(wo, "阳性") && SykcEndpoints.nameMatches(wo, r.param("sampleName"))
                        && SykcEndpoints.inRange(collectDate(wo), r.param("startTime"), r.param("endTime"))) {
                    rows.add(withDestroyLogs(wo));
                }
            }
            Collections.reverse(rows);
            return SykcEndpoints.pageWithTotal(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
        // the operator's destroy records with their work orders (manual entries included), page 1-based
        s.register("getDestroyLogExtByOperator", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : r.store.table("destroyLogs")) {
                JSONObject log = (JSONObject) o;
                if (String.valueOf(r.param("operator")).equals(log.getString("operator"))
                        && SykcEndpoints.nameMatches(logWithWorkOrder(r.store, log).getJSONObject("workOrder"), r.param("sampleName"))
                        && SykcEndpoints.inRange(log.getString("createDate"), r.param("startTime"), r.param("endTime"))) {
                    rows.add(logWithWorkOrder(r.store, log));
                }
            }
            Collections.reverse(rows);
            return Store.page(rows, r.intParam("page", 1), r.intParam("count", 15));
        });
        // all destroy records by the operator (optionally of one code), page 0-based
        s.register("getDestroyLogByOperator", r -> {
            List<JSONObject> rows = new ArrayList<>();
            String code = r.param("code");
            for (Object o : r.store.table("destroyLogs")) {
                JSONObject log = (JSONObject) o;
                if (String.valueOf(r.param("operator")).equals(log.getString("operator"))
                        && (code == null || code.equals(log.getString("code")))) {
                    rows.add(logWithWorkOrder(r.store, log));
                }
            }
            Collections.reverse(rows);
            return Store.page(rows, r.intParam("page", 0) + 1, Math.max(0, r.intParam("count", 15)));
        });
        s.register("saveDestroyLog1", r -> {
            JSONObject wo = SykcEndpoints.workOrder(r.store, r.param("code"));
            if (wo == null) {
                return Request.result(0, "未找到样品");
            }
            if (!r.files.containsKey("movieFile")) {
                return Request.result(0, "没有销毁视频");
            }
            JSONObject log = newLog(r, wo.getString("code"), storeFile(s, r, "movieFile"));
            r.store.table("destroyLogs").add(log);
            addToWorkOrder(wo, log);
            return Request.result(1, "上传成功");
        });
        s.register("saveDestroyLogExt", r -> {
            if (!r.files.containsKey("movieFile")) {
                return Request.result(0, "没有销毁视频");
            }
            JSONObject wo = r.store.find("workOrders", "cyhCode", r.param("cyhCode"));
            JSONObject entry = new JSONObject();
            entry.put("code", wo != null ? wo.getString("code") : "XH" + r.store.nextId());
            for (String key : new String[]{"cyhCode", "sampleCode", "sampleName", "sampleTypeCode", "sampleTypeName",
                    "sampleThree", "sampleThreeCode", "stallNoId"}) {
                entry.put(key, r.param(key));
            }
            JSONArray photos = new JSONArray();
            for (String field : r.files.keySet()) {
                if (field.startsWith("pic")) {
                    photos.add(new JSONObject().fluentPut("filePath", storeFile(s, r, field)));
                }
            }
            entry.put("collectionLog", new JSONObject().fluentPut("operator", r.param("operator")).fluentPut("photos", photos));
            JSONArray testLogs = new JSONArray();
            testLogs.add(new JSONObject().fluentPut("id", r.store.nextId()).fluentPut("testItemId", r.param("testItemId"))
                    .fluentPut("testMethod", r.param("testMethod")).fluentPut("testResult", r.param("testResult"))
                    .fluentPut("testResultValue", r.param("testResultValue")).fluentPut("createDate", r.param("createDate"))
                    .fluentPut("operator", r.param("operator")));
            entry.put("testLogs", testLogs);
            JSONObject log = newLog(r, entry.getString("code"), storeFile(s, r, "movieFile"));
            log.put("ext", true);
            log.put("workOrder", entry);
            r.store.table("destroyLogs").add(log);
            if (wo != null) {
                addToWorkOrder(wo, log);
            }
            return Request.result(1, "上传成功");
        });
    }
}
