package flutter.umeng;

import static org.junit.Assert.assertEquals;

import base.ui.host.Dart;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UmengAnalyticsPluginTest {
    static final String CHANNEL = "com.belribex/umeng_analytics";

    @Test
    public void initPagesAndEventsReachTheAnalyticsSdk() {
        Dart dart = new Dart();
        // Clearing after the Dart side is set up leaves only the log lines of the calls below.
        ShadowLog.clear();
        dart.call(CHANNEL, "init", Dart.map("appKey", "k1", "channel", "store"));
        dart.call(CHANNEL, "beginPageView", Dart.map("name", "home"));
        dart.call(CHANNEL, "endPageView", Dart.map("id", "home"));
        // With a map present the label is dropped: the expected line is the map form, not
        // label=ignored.
        dart.call(CHANNEL, "eventCounts", Dart.map("eventId", "shot", "map", Dart.map("filter", "warm"), "label", "ignored"));
        dart.call(CHANNEL, "eventCounts", Dart.map("eventId", "shot", "label", "x"));
        dart.call(CHANNEL, "eventCounts", Dart.map("eventId", "open"));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Umeng")) {
            logged.add(item.msg);
        }
        // init also logs page collection mode AUTO after itself, logging is off at init, and each
        // page begin and end is followed by a resume and a pause.
        assertEquals(List.of("init appKey=k1 channel=store deviceType=1 log=false", "pageCollectionMode AUTO",
                "pageStart home", "resume", "pageEnd home", "pause", "event shot {filter=warm}",
                "event shot label=x", "event open"), logged);
    }
}
