/*
 * Tests the UTS report module's JS entry points by reading what the report library logs. Each
 * report appears as an info entry tagged ReportUtil: the event name followed by the merged
 * parameter map. setUp initialises the reporter before every test with app id 1234 and a platform
 * common parameter, so reports carry app_id and platform unless the reporter has been
 * uninitialised.
 */
package uts.sdk.modules.zegoUIKitReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import im.zego.uikit.libuikitreport.ReportUtil;

import io.dcloud.uts.UTSJSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    private static UTSJSONObject json(String key, Object value) {
        UTSJSONObject object = new UTSJSONObject();
        object.set(key, value);
        return object;
    }

    /** The reports that reached the report library's log, as info entries. */
    private static List<String> reports() {
        // Only INFO entries count, so the library's other log levels don't affect the assertions.
        return ShadowLog.getLogsForTag("ReportUtil").stream()
                .filter(item -> item.type == Log.INFO).map(item -> item.msg).toList();
    }

    @Before
    public void setUp() {
        IndexKt.initReporterByJs(1234, "token", json("platform", "android"));
    }

    @Test
    public void reportCustomEventCarriesParamsAppIdAndCommonParams() {
        IndexKt.reportCustomEventByJs("join_room", json("room", "r1"));
        // The exact string fixes the key order app_id, platform, room, so a change in the map's
        // ordering breaks this test.
        assertEquals(List.of("join_room {app_id=1234, platform=android, room=r1}"), reports());
    }

    @Test
    public void updatesMergeIntoCommonParams() {
        IndexKt.updateUserIDByJs("u1");
        IndexKt.updateCommonParamsByJs(json("level", 3));
        IndexKt.reportCustomEventByJs("e", new UTSJSONObject());
        String report = reports().get(0);
        // Checked with contains, so the order of the merged keys does not matter here.
        assertTrue(report, report.contains("user_id=u1") && report.contains("level=3") && report.contains("platform=android"));
    }

    @Test
    public void unInitReporterStopsReports() {
        // After unInit, reporting an event logs nothing.
        IndexKt.unInitReporterByJs();
        IndexKt.reportCustomEventByJs("e", new UTSJSONObject());
        assertTrue(reports().isEmpty());
    }

    @Test
    public void getVersionAnswersLibraryVersion() {
        assertEquals(ReportUtil.getVersion(), IndexKt.getVersionByJs());
    }
}
