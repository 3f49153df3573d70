/*
 * Drives an AdClientFragment the way its ad manager would. Each test attaches the fragment to a
 * Robolectric activity with a JSON init parameter naming an ad document on a local StubServer,
 * calls init, then schedules a break and starts its download. Listener callbacks land in one
 * shared list, and the await helper pumps the main looper until the expected name appears and
 * removes it, so each occurrence of an event is awaited once. Ads are pulled with a Condition that
 * matches exactly one playback position, and tracking URIs are compared by their query strings
 * only.
 */
package jp.co.welnono.ulizaplayer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.tracking.Tracking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The rules of loading a VMAP and the VAST of its breaks, through AdClientFragment as AdManager drives it. */
@RunWith(RobolectricTestRunner.class)
public class AdClientFragmentTest {
    /**
     * A fresh server per test; port 0 lets the system choose a free port, so url() is only known
     * after start.
     */
    private StubServer server;
    /**
     * Callback names in arrival order; await removes the one it finds, so a later event of the
     * same name stays for the next await.
     */
    private final List<String> events = new ArrayList<>();
    /** Held here as AdManager holds it: the fragment keeps its listener weakly. */
    private final AdClientInterface.AdClientListener listener = new AdClientInterface.AdClientListener() {
        @Override public void onInitDone() { events.add("init"); }
        @Override public void onDownloadAd() { events.add("ad"); }
        @Override public void onDownloadQueueEmpty() { events.add("empty"); }
        @Override public boolean isPanorama() { return false; }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * adType goes into the init JSON as a string, next to the document's URL on this test's
     * server. commitNow attaches the fragment synchronously, and the listener is set before init
     * so that the init event is heard.
     */
    private AdClientFragment start(int adType, String document) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        AdClientFragment fragment = new AdClientFragment();
        Bundle args = new Bundle();
        args.putString(AdClientFragment.KEY_PARAM, AdClientInitParam.createJsonObj(
                String.valueOf(adType), server.url() + "/ads/" + document, "1").toString());
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "tag_ads_clicent").commitNow();
        fragment.setListener(listener);
        fragment.init();
        await("init");
        return fragment;
    }

    /** Runs the main looper until the listener has heard the event. */
    private void await(String event) {
        try {
            // At most 1000 rounds of idling plus a 10 ms sleep, about 10 s in all, before the
            // assertion below fails.
            for (int i = 0; i < 1000 && !events.contains(event); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // remove returns false when the event never came, which fails with the events seen so far;
        // removing a single occurrence means a second await for the same name waits for a new
        // callback.
        assertTrue("no " + event + " in " + events, events.remove(event));
    }

    /**
     * True only at exactly the given position: at(4000) matches 4000 but not 3999, and at(-1) is
     * used for the post-roll.
     */
    private static AdClientInterface.Condition at(final int offset) {
        return new AdClientInterface.Condition() {
            @Override
            public boolean evaluateWithPosition(int position) {
                return position == offset;
            }
        };
    }

    private static List<String> uris(Iterable<Tracking> trackings, Tracking.Event event) {
        List<String> rtn = new ArrayList<>();
        for (Tracking tracking : trackings) {
            if (tracking.getEventType() == event) {
                // The greedy pattern drops everything up to the last '?', so the server's host and
                // port never enter the comparison: a URI ending in ?e=breakStart&b=pre becomes
                // e=breakStart&b=pre.
                rtn.add(tracking.getUri().replaceAll(".*\\?", ""));
            }
        }
        return rtn;
    }

    @Test
    public void vmapBreaksAreDownloadedAtTheirOffsets() {
        AdClientFragment client = start(1, "vmap.xml");
        // Three breaks: a pre-roll pulled at 0, a mid-roll at 4000 ms and a post-roll at -1.
        assertEquals(3, client.getAdCount());

        client.schedulePreRollDownload();
        client.startDownloadAdBreak();
        await("ad");
        Ad pre = client.pullAd(at(0));
        assertEquals("プレロール広告", pre.getAdTitle());
        assertEquals(1, pre.getSequence());
        assertEquals("[e=breakStart&b=pre]", uris(pre.getEventTracking(), Tracking.Event.AdBreakStart).toString());
        assertEquals("pre-companion-300x250", pre.getCompanionAds().getCompanionList().get(0).getIdentifier());
        // A break that is no pod is consumed by its first ad.
        assertNull(client.pullAd(at(0)));

        // The mid-roll at 4 s is a wrapper: its VAST is followed and merged.
        client.scheduleMidRollDownloadWithPlayingPosition(9000);
        // Scheduled at a playing position of 9000 ms, which is past the 4 s break, yet that break
        // is the one expected to be downloaded.
        client.startDownloadAdBreak();
        await("ad");
        Ad mid = client.pullAd(at(4000));
        assertEquals("ミッドロール広告", mid.getAdTitle());
        assertEquals("stand-in-wrapper/stand-in", mid.getAdSystem());
        // Two impressions and two start trackings: the wrapper and the wrapped ad each contribute
        // one.
        assertEquals(2, uris(mid.getEventTracking(), Tracking.Event.Impression).size());
        assertEquals(2, uris(mid.getLinearAd().getTrackingList(), Tracking.Event.Start).size());
        assertEquals(8000, mid.getLinearAd().getDuration());

        client.schedulePostRollDownload();
        client.startDownloadAdBreak();
        await("ad");
        assertEquals("ポストロール広告", client.pullAd(at(-1)).getAdTitle());
    }

    @Test
    public void aSingleVastIsOnePreRollAndAWrapperLoopEnds() {
        // Ad type 2 loads a single VAST, counted as one break. The wrapper chain in vast_loop.xml
        // never reaches an ad, so the download ends with an empty queue and nothing stored.
        AdClientFragment client = start(2, "vast_loop.xml");
        assertEquals(1, client.getAdCount());
        client.schedulePreRollDownload();
        client.startDownloadAdBreak();
        await("empty");
        assertEquals(0, client.downloadedAdCount());
    }
}
