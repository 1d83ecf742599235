// Stand-in for the Huawei push service (HMS) token API. A token is made on the first request for
// an app id and kept, for the whole process, until it is deleted.
package com.huawei.hms.aaid;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HmsInstanceId {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        return tokens.computeIfAbsent(key(appId, scope), k -> UUID.randomUUID().toString());
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        tokens.remove(key(appId, scope));
    }

    private static String key(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException("907135000: app id is empty");
        }
        return appId + "/" + scope;
    }
}
