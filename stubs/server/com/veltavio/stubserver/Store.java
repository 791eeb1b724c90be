// Part of the stand-in web API: the in-memory data, loaded from the seed file, with id counters and stored files.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    public final JSONObject data;
    /** Files uploaded to the server, served back under /files/NAME. */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1000;

    Store(File seed) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
    }

    /** The named table (created empty when the seed has none). */
    public JSONArray table(String name) {
        JSONArray t = data.getJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            data.put(name, t);
        }
        return t;
    }

    public int nextId() {
        return nextId++;
    }

    /** The first row of the table whose field equals the value (compared as text), or null. */
    public JSONObject find(String table, String field, Object value) {
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            if (value != null && String.valueOf(value).equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    /** All rows of the table whose field equals the value (compared as text). */
    public List<JSONObject> findAll(String table, String field, Object value) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            if (value == null || String.valueOf(value).equals(row.getString(field))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** One page of rows: page is 1-based, count rows a page. */
    public static <T> List<T> page(List<T> rows, int page, int count) {
        int from = Math.max(0, (page - 1) * count);
        return from >= rows.size() ? new ArrayList<T>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + count)));
    }
}
