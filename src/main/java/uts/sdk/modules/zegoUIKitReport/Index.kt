/*
 * Exposes ReportUtil's reporter lifecycle and event reporting to the JavaScript side. Each
 * function value turns UTSJSONObject arguments into a Map and forwards them to ReportUtil, and
 * each @JsName wrapper publishes that value under its plain name.
 */
package uts.sdk.modules.zegoUIKitReport

import im.zego.uikit.libuikitreport.ReportUtil
import io.dcloud.uts.JsName
import io.dcloud.uts.UTSJSONObject

val getVersion = fun(): String {
    return ReportUtil.getVersion();
}

val initReporter = fun(appID: Number, signOrToken: String, commonParams: UTSJSONObject) {
    // The Number appID is narrowed with toLong() before it is handed to ReportUtil.create.
    ReportUtil.create(appID.toLong(), signOrToken, commonParams.toMap() as Map<String, Any>);
}

val unInitReporter = fun() {
    ReportUtil.destroy();
}

val reportCustomEvent = fun(event: String, paramsMap: UTSJSONObject) {
    ReportUtil.reportEvent(event, paramsMap.toMap() as Map<String, Any>);
}

val updateUserID = fun(userID: String) {
    // Builds a one-entry object keyed "user_id" and sends it down the same updateCommonParams
    // path, so only that key is passed in this call.
    val params = UTSJSONObject();
    params.set("user_id", userID);
    ReportUtil.updateCommonParams(params.toMap() as Map<String, Any>);
}

val updateCommonParams = fun(commonParams: UTSJSONObject) {
    ReportUtil.updateCommonParams(commonParams.toMap() as Map<String, Any>);
}

@JsName("getVersion")
fun getVersionByJs(): String {
    return getVersion();
}

@JsName("initReporter")
fun initReporterByJs(appID: Number, signOrToken: String, commonParams: UTSJSONObject) {
    return initReporter(appID, signOrToken, commonParams);
}

@JsName("unInitReporter")
fun unInitReporterByJs() {
    return unInitReporter();
}

@JsName("reportCustomEvent")
fun reportCustomEventByJs(event: String, paramsMap: UTSJSONObject) {
    return reportCustomEvent(event, paramsMap);
}

@JsName("updateUserID")
fun updateUserIDByJs(userID: String) {
    return updateUserID(userID);
}

@JsName("updateCommonParams")
fun updateCommonParamsByJs(commonParams: UTSJSONObject) {
    return updateCommonParams(commonParams);
}
