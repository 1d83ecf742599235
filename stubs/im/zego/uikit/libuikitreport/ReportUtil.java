// Stand-in for the UIKit report library. Its report server can't be had, so each event is
// written to the log under the tag "ReportUtil", with the appID and the common params merged in.
package im.zego.uikit.libuikitreport;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ReportUtil {
    private static final String TAG = "ReportUtil";
    private static Long appID;
    private static final Map<String, Object> commonParams = new HashMap<>();

    public static String getVersion() {
        return "1.0.0";
    }

    public static synchronized void create(long appID, String signOrToken, Map<String, Object> commonParams) {
        ReportUtil.appID = appID;
        ReportUtil.commonParams.clear();
        ReportUtil.commonParams.putAll(commonParams);
    }

    public static synchronized void updateCommonParams(Map<String, Object> params) {
        commonParams.putAll(params);
    }

    public static synchronized void reportEvent(String event, Map<String, Object> params) {
        if (appID == null) {
            Log.w(TAG, "not created, dropped " + event);
            return;
        }
        Map<String, Object> report = new HashMap<>(commonParams);
        report.putAll(params);
        report.put("app_id", appID);
        Log.i(TAG, event + " " + report);
    }

    public static synchronized void destroy() {
        appID = null;
        commonParams.clear();
    }
}
