/*
 * Feeds WebVTT text to WebVttSubtitleParser as UTF-8 bytes and checks which blocks become cues,
 * how timings, settings and regions are read, and that input without the WEBVTT header raises
 * ParserException.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.text.Layout;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttRegion;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttSubtitle;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttSubtitleParser;

/** WebVTT rules: header, REGION, NOTE, identifiers, timings, settings, multi-line text, bad cues. */
@RunWith(RobolectricTestRunner.class)
public class WebVttParserTest {

    private static ISubtitle parse(String vtt) throws Exception {
        // Encodes the text as UTF-8 and parses it from a stream, the way a file is read.
        return new WebVttSubtitleParser().parse(new ByteArrayInputStream(vtt.getBytes("UTF-8")));
    }

    @Test
    public void parsesCuesRegionsAndSkipsWhatIsNoCue() throws Exception {
        // Only the intro cue and the hours cue survive. The NOTE block is skipped though it holds
        // a timing line, and 61 seconds is invalid. The cue ending before it starts is rejected,
        // and the cue at 0.5 s, which starts before the cue before it, is dropped.
        WebVttSubtitle subtitle = (WebVttSubtitle) parse("\uFEFFWEBVTT - title\nKind: captions\n\n"
                + "REGION\nid:r1\nwidth:40%\nregionanchor:10%,90%\nscroll:up\n\n"
                + "NOTE a comment\n00:00.000 --> 00:09.000 is no cue\n\n"
                + "intro\n00:01.000 --> 00:02.500 align:start region:r1\nこんにちは\n  <b>two</b>  \n\n"
                + "00:61.000 --> 00:62.000\nbad seconds\n\n"
                + "01:00:03.000 --> 01:00:04.000 align:middle\nhours\n\n"
                + "00:03.000 --> 00:02.000\nends before it starts\n\n"
                + "00:00.500 --> 00:00.900\nstarts too early\n");

        List<WebVttCue> cues = subtitle.getAllCue();
        assertEquals(2, cues.size());
        WebVttCue first = cues.get(0);
        // Timings are in milliseconds: 00:01.000 is 1000 and 00:02.500 is 2500.
        assertEquals(1000, first.startTime);
        assertEquals(2500, first.endTime);
        // Spaces around each line are trimmed, and tags such as <b> remain in the text.
        assertEquals("こんにちは\n<b>two</b>", first.text.toString());
        // align:start maps to ALIGN_NORMAL and align:middle to ALIGN_CENTER.
        assertEquals(Layout.Alignment.ALIGN_NORMAL, first.textAlignment);
        assertEquals("r1", first.region);
        WebVttCue second = cues.get(1);
        // 01:00:03.000 gives 3600000 + 3000 = 3603000 ms.
        assertEquals(3603000, second.startTime);
        assertEquals(Layout.Alignment.ALIGN_CENTER, second.textAlignment);
        assertNull(second.region);
        // index counts only the kept cues, so the second kept cue has index 1.
        assertEquals(1, second.index);

        WebVttRegion region = subtitle.getRegions().get("r1");
        // Percentages become fractions: width 40% is 0.4, and regionanchor 10%,90% gives x 0.1 and
        // y 0.9.
        assertEquals(0.4f, region.width, 1e-6);
        assertEquals(0.1f, region.regionanchorX, 1e-6);
        assertEquals(0.9f, region.regionanchorY, 1e-6);
        assertEquals(WebVttRegion.Scroll.UP, region.scroll);
        // The REGION block sets no lines, so the 3 comes from the parser itself.
        assertEquals(3, region.lines);

        // Time 3603500 falls inside the hours cue, which findCues returns first.
        assertEquals("hours", subtitle.findCues(3603500, (List<WebVttCue>) null).get(0).text);
    }

    @Test
    public void rejectsAFileWithoutTheHeader() throws Exception {
        try {
            // The file starts with a cue identifier instead of WEBVTT, so parse must throw before
            // fail() is reached.
            parse("1\n00:01.000 --> 00:02.000\nno header\n");
            fail();
        } catch (ParserException expected) {
        }
    }
}
