package com.melvirex.models;

/**
 * The values sent as URL parameters when connecting to the push server.
 */
public class PushAuthentication {
    public String userId;
    public String auth;
    public String build;
    public String packageName;

    public PushAuthentication(String userId, String auth, String build, String packageName) {
        this.userId = userId;
        this.auth = auth;
        this.build = build;
        this.packageName = packageName;
    }
}
