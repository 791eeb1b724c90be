// Part of the stand-in web API: the base dictionaries (sample types, samples, sample origins) that the
// settings screens manage, and their update times for the app's dictionary sync.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class NavEndpoints {

    static void register(StubServer s) {
        // Dictionaries nobody changed since the server started date from its start.
        final long started = System.currentTimeMillis();
        s.register("getSampleTypeList", r -> withCodes(r.store.table("sampleTypes")));
        s.register("getSampleList", r -> {
            String type = r.param("type");
            JSONArray rows = new JSONArray();
            rows.addAll(r.store.findAll("samples", "type", empty(type) ? null : type));
            return withCodes(rows);
        });
        s.register("getOriginList", r -> withCodes(r.store.table("origins")));

        s.register("saveSampleType", r -> {
            if (empty(r.param("typeName"))) {
                return Request.result(0, "样品类型名称不能为空");
            }
            JSONObject row = row(r, "sampleTypes");
            row.put("typeName", r.param("typeName"));
            return saved(r, "sampleType", row);
        });
        s.register("saveSample", r -> {
            if (empty(r.param("sampleName")) || empty(r.param("type"))) {
                return Request.result(0, "样品信息不完整");
            }
            JSONObject row = row(r, "samples");
            row.put("sampleName", r.param("sampleName"));
            row.put("type", r.param("type"));
            return saved(r, "sample", row);
        });
        s.register("saveOrigin", r -> {
            String name = r.param("originName");
            if (empty(name)) {
                return Request.result(0, "样品来源名称不能为空");
            }
            JSONObject same = r.store.find("origins", "originName", name.trim());
            if (same != null && same.getIntValue("id") != r.intParam("id", 0)) {
                return Request.result(0, "样品来源已存在");
            }
            JSONObject row = row(r, "origins");
            row.put("originName", name.trim());
            row.put("latitude", r.param("latitude"));
            row.put("longitude", r.param("longitude"));
            return saved(r, "origin", row);
        });

        s.register("deleteSampleType", r -> delete(r, "sampleTypes", "sampleType"));
        s.register("deleteSample", r -> delete(r, "samples", "sample"));
        s.register("deleteOrigin", r -> delete(r, "origins", "origin"));

        s.register("getDictUpdateTime", r -> {
            JSONObject dic = new JSONObject();
            dic.put("dictionaryType", r.param("type"));
            long time = started;
            for (Object o : r.store.table("dictUpdateTimes")) {
                JSONObject t = (JSONObject) o;
                if (t.getString("dictionaryType").equals(r.param("type"))) {
                    time = t.getLong("updateTime");
                }
            }
            dic.put("updateTime", time);
            return dic;
        });
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }

    /** The row the request's id names, or a new row with a fresh id when the id is absent or unknown. */
    private static JSONObject row(Request r, String table) {
        JSONObject row = r.intParam("id", 0) > 0 ? r.store.find(table, "id", r.param("id").trim()) : null;
        if (row == null) {
            row = new JSONObject();
            row.put("id", r.store.nextId());
            r.store.table(table).add(row);
        }
        return row;
    }

    /** The Result of a save: code is the row's id. The dictionary's update time moves to now. */
    private static JSONObject saved(Request r, String dictionary, JSONObject row) {
        touch(r.store, dictionary);
        return Request.result(row.getIntValue("id"), "保存成功");
    }

    private static JSONObject delete(Request r, String table, String dictionary) {
        JSONObject row = r.store.find(table, "id", r.param("id"));
        if (row == null) {
            return Request.result(0, "记录不存在");
        }
        r.store.table(table).remove(row);
        touch(r.store, dictionary);
        return Request.result(1, "删除成功");
    }

    private static void touch(Store store, String dictionary) {
        JSONObject t = store.find("dictUpdateTimes", "dictionaryType", dictionary);
        if (t == null) {
            t = new JSONObject().fluentPut("dictionaryType", dictionary);
            store.table("dictUpdateTimes").add(t);
        }
        t.put("updateTime", System.currentTimeMillis());
    }

    /** Copies of the rows with code = id, the key the app files them under. */
    private static JSONArray withCodes(JSONArray rows) {
        JSONArray out = new JSONArray();
        for (Object o : rows) {
            JSONObject row = new JSONObject((JSONObject) o);
            row.put("code", String.valueOf(row.get("id")));
            out.add(row);
        }
        return out;
    }
}
