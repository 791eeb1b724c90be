// Part of the stand-in web API: login, the server units, the user's devices and the password change.
package com.veltavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class CoreEndpoints {

    static void register(StubServer s) {
        s.register("login", r -> {
            JSONObject user = r.store.find("users", "userName", r.param("userName"));
            if (user == null || !user.getString("password").equals(r.param("password"))) {
                return Request.result(0, "用户名或密码错误");
            }
            JSONObject reply = (JSONObject) user.clone();
            reply.put("code", 1);
            reply.put("result", "登录成功");
            return reply;
        });
        s.register("getUserUnitList", r -> {
            JSONArray units = new JSONArray();
            for (Object o : r.store.table("units")) {
                JSONObject unit = (JSONObject) ((JSONObject) o).clone();
                // A unit of this server is reached at the address the client used.
                if (!unit.containsKey("serverHost")) {
                    int colon = r.host.lastIndexOf(':');
                    unit.put("serverHost", colon < 0 ? r.host : r.host.substring(0, colon));
                    unit.put("serverPort", colon < 0 ? "80" : r.host.substring(colon + 1));
                }
                units.add(unit);
            }
            return units;
        });
        s.register("getUserDevices", r -> r.store.find("users", "userName", r.param("operator")) == null
                ? new JSONArray() : r.store.table("devices"));
        s.register("changePassword", r -> {
            JSONObject user = r.store.find("users", "userName", r.param("userName"));
            if (user == null || !user.getString("password").equals(r.param("oldPassword"))) {
                return Request.result(0, "原密码错误");
            }
            String newPassword = r.param("newPassword");
            if (newPassword == null || newPassword.isEmpty()) {
                return Request.result(0, "新密码不能为空");
            }
            user.put("password", newPassword);
            return Request.result(1, "密码修改成功");
        });
    }
}
