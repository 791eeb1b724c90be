// Part of the stand-in web API: the test items with their standard curves (国标曲线), table testItems.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class DbEndpoints {

    static void register(StubServer s) {
        // every test item; with testItemId only that one (a one-element list, empty when unknown)
        s.register("getTestItem", r -> {
            String id = r.param("testItemId");
            if (id == null || id.trim().isEmpty()) {
                return r.store.table("testItems");
            }
            JSONArray one = new JSONArray();
            JSONObject item = r.store.find("testItems", "id", id.trim());
            if (item != null) {
                one.add(item);
            }
            return one;
        });
    }
}
