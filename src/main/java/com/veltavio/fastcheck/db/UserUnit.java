/*
 * Serializable unit entry holding a name and the server's host, port and path as three separate
 * strings.
 */
package com.veltavio.fastcheck.db;

import java.io.Serializable;

public class UserUnit implements Serializable {

    private int id;
    private String unitName;
    private String serverHost;
    /**
     * The port is a String, so it is not range-checked and must be parsed before it is used as a
     * number; joining host, port and path is left to callers.
     */
    private String serverPort;
    private String serverPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }
}
