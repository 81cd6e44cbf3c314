// Stand-in for the Huawei HMS push SDK (not served by any registry). It has only the members the
// app calls and no server: the token is made from the app id and a random id fixed per process.
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.UUID;

public class HmsInstanceId {
    private static final String processId = UUID.randomUUID().toString();

    private HmsInstanceId() {}

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        return appId + ":" + processId;
    }
}
