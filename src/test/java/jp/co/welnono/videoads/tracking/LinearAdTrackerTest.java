/*
 * Parses one pre-roll ad from a VAST file and runs it through a LinearAdTracker whose sender only
 * records URLs. The test then checks which beacons each player callback sends. The tracker reads
 * the play position and the asset URL from the info object, and the test moves the position field
 * between calls. take() empties the record after each step, so every assertion sees only what the
 * latest calls sent.
 */
package jp.co.welnono.videoads.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.ads.loader.AdParseUtil;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.IAdvertisingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VAST beacons of a linear ad: events by play position, each sent once, macros filled in. */
@RunWith(RobolectricTestRunner.class)
public class LinearAdTrackerTest {
    /**
     * Play position in milliseconds, returned by info; the test sets it before each onPlaying
     * call.
     */
    private int position;
    private final List<String> sent = new ArrayList<>();

    private final IAdvertisingInfo info = new IAdvertisingInfo() {
        @Override public String getAdvertiseAssetUrl() { return "http://h/ad.mp4?q=sd"; }
        @Override public int getAdvertiseVideoPosition() { return position; }
        @Override public int getLastError() { return 0; }
        @Override public String getAdvertisingId() { return "ad id"; }
    };

    /**
     * Keeps only the query of each URL, because the greedy .* drops everything up to the last '?';
     * the asset URL inside a query is percent-encoded, so its own '?' doesn't count. It then
     * clears the record and sorts, so beacons sent in one call compare in a fixed order.
     */
    private List<String> take() {
        List<String> rtn = new ArrayList<>();
        for (String url : sent) {
            rtn.add(url.replaceAll(".*\\?", ""));
        }
        sent.clear();
        java.util.Collections.sort(rtn);
        return rtn;
    }

    @Test
    public void beaconsFollowThePlayPosition() throws Exception {
        String vast = new String(Files.readAllBytes(Paths.get("stubs/server/data/ads/vast_pre.xml")),
                StandardCharsets.UTF_8).replace("{base}", "http://h");
        List<Ad> ads = new ArrayList<>();
        // The test expects 0 from the parse, with the parsed ad appended to ads.
        assertEquals(0, AdParseUtil.parseAdsFromVastContext(vast.getBytes(StandardCharsets.UTF_8), ads));
        LinearAdTracker tracker = new LinearAdTracker(RuntimeEnvironment.getApplication(), new ITrackingSender() {
            @Override
            public void send(String url, Map<String, String> headers, byte[] body) {
                sent.add(url);
            }
        }, ads.get(0));

        tracker.onStart(info);
        List<String> start = take();
        assertEquals(2, start.size());
        assertTrue(start.get(0), start.get(0).matches("e=impression&a=pre&id=ad\\+id"));
        // The cb value is checked by pattern, exactly eight digits, not by a fixed value.
        assertTrue(start.get(1), start.get(1).matches("e=start&a=pre&cb=\\d{8}"));

        // Duration 8 s: quartiles at 2, 4 and 6 s; [CONTENTPLAYHEAD] is the ad's position.
        position = 1900;
        // At 1900 ms the 2 s mark is not yet reached, so nothing is sent.
        tracker.onPlaying(info);
        assertEquals(0, take().size());
        position = 4100;
        // One update at 4100 ms passes both the 2 s and the 4 s marks, so firstQuartile and
        // midpoint go out together, and both carry a pos of 00:00:04.000.
        tracker.onPlaying(info);
        assertEquals("[e=firstQuartile&a=pre&pos=00%3A00%3A04.000, e=midpoint&a=pre&pos=00%3A00%3A04.000]",
                take().toString());
        // Repeating onPlaying and onStart sends nothing, because each event goes out only once.
        tracker.onPlaying(info);
        tracker.onStart(info);
        assertEquals(0, take().size());

        tracker.onCompletion(info);
        // The asset URL from info is sent percent-encoded in the complete beacon.
        assertEquals("[e=complete&a=pre&asset=http%3A%2F%2Fh%2Fad.mp4%3Fq%3Dsd]", take().toString());
        tracker.onSkip(info);
        assertEquals("[e=skip&a=pre]", take().toString());
    }
}
