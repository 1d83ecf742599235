// Stand-in for the vivo push service client, one per process. The reg id is made the first time
// push is turned on and kept; turning push on or off needs a connected network. The compatible API
// of SDKs without PushConfig is not served.
package com.vivo.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {
    private static final int STATE_NOT_INITIALIZED = 101;
    private static final int STATE_NO_NETWORK = 102;
    private static final PushClient instance = new PushClient();
    private boolean initialized;
    private boolean pushOn;
    private String regId;
    private Context context;

    public static PushClient getInstance(Context context) {
        instance.context = context.getApplicationContext();
        return instance;
    }

    public synchronized void initialize(PushConfig config) throws VivoPushException {
        if (!config.agreePrivacyStatement) {
            throw new VivoPushException("privacy statement not agreed");
        }
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(setPush(true));
    }

    public void turnOffPush(IPushActionListener listener) {
        listener.onStateChanged(setPush(false));
    }

    public void getRegId(IPushQueryActionListener listener) {
        String id;
        synchronized (this) {
            id = pushOn ? regId : null;
        }
        if (id != null) {
            listener.onSuccess(id);
        } else {
            listener.onFail(STATE_NOT_INITIALIZED);
        }
    }

    private synchronized int setPush(boolean on) {
        if (!initialized) {
            return STATE_NOT_INITIALIZED;
        }
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return STATE_NO_NETWORK;
        }
        pushOn = on;
        if (on && regId == null) {
            regId = UUID.randomUUID().toString();
        }
        return 0;
    }
}
