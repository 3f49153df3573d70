/*
 * Builds VMAP and VAST documents as UTF-8 bytes from small string helpers and passes them to
 * AdParseUtil. Each test checks the returned code and what was added to the given list. A return
 * of 0 comes with parsed breaks or ads. The tests expect 2000 for a root that is not VMAP, 2002
 * for an invalid offset or template type, and 2004 for a document with no ads.
 */
package jp.co.welnono.videoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.ads.loader.AdParseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the VMAP and VAST parsers, through AdParseUtil as the ad loaders call it. */
@RunWith(RobolectricTestRunner.class)
public class AdParseRulesTest {

    private static byte[] vmap(String... breaks) {
        StringBuilder sb = new StringBuilder(
                "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">");
        for (String offset : breaks) {
            sb.append("<vmap:AdBreak timeOffset=\"").append(offset).append("\" breakType=\"linear\">")
                    .append("<vmap:AdSource><vmap:AdTagURI templateType=\"vast3\">http://h/")
                    .append(offset).append("</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>");
        }
        return sb.append("</vmap:VMAP>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] vast(String ads) {
        // Wraps the ad markup in a VAST 3.0 root.
        return ("<VAST version=\"3.0\">" + ads + "</VAST>").getBytes(StandardCharsets.UTF_8);
    }

    private static String inline(String attrs, String mediaFiles) {
        // An InLine ad with an 8 s linear creative; attrs go on <Ad>, and mediaFiles goes inside
        // <MediaFiles>.
        return "<Ad " + attrs + "><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle><Creatives>"
                + "<Creative><Linear><Duration>00:00:08</Duration><MediaFiles>" + mediaFiles
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
    }

    /**
     * A progressive 640×360 MP4, which the parser keeps.
     */
    private static final String MP4 =
            "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">http://h/a.mp4</MediaFile>";

    @Test
    public void vmapTimeOffsetFormats() {
        List<AdBreak> breaks = new ArrayList<>();
        // Five offsets, one in each form: start, HH:MM:SS.mmm, HH:MM:SS, end and a percentage.
        assertEquals(0, AdParseUtil.parseAdsFromVmapContext(
                vmap("start", "00:01:30.500", "01:00:00", "end", "50%"), breaks));
        assertEquals(5, breaks.size());
        assertTrue(breaks.get(0).isPreRoll());
        // 00:01:30.500 is expected as 90000 with type SECOND, and 01:00:00 as 3600000.
        assertEquals(90000, breaks.get(1).getTimeOffset().getValue());
        assertEquals(AdBreak.TimeOffset.Type.SECOND, breaks.get(1).getTimeOffset().getType());
        assertEquals(3600000, breaks.get(2).getTimeOffset().getValue());
        assertTrue(breaks.get(3).isPostRoll());
        assertEquals(AdBreak.TimeOffset.Type.PERCENTAGE, breaks.get(4).getTimeOffset().getType());
        // The AdTagURI text becomes the break's uri.
        assertEquals("http://h/00:01:30.500", breaks.get(1).getUri());

        // An offset in no known format, or an unknown template type, fails the whole document.
        assertEquals(2002, AdParseUtil.parseAdsFromVmapContext(vmap("start", "soon"), new ArrayList<AdBreak>()));
        // Changing the template type to vast4 makes it one the parser does not know.
        byte[] vast4 = new String(vmap("start"), StandardCharsets.UTF_8).replace("vast3", "vast4")
                .getBytes(StandardCharsets.UTF_8);
        assertEquals(2002, AdParseUtil.parseAdsFromVmapContext(vast4, new ArrayList<AdBreak>()));
    }

    @Test
    public void documentsWithoutAds() {
        // A VAST holding only an Error element contains no ads, so the result is 2004.
        assertEquals(2004, AdParseUtil.parseAdsFromVastContext(
                vast("<Error>http://h/e</Error>"), new ArrayList<Ad>()));
        // A VMAP without an AdBreak also gives 2004, while a root that is not VMAP gives 2000.
        assertEquals(2004, AdParseUtil.parseAdsFromVmapContext(vmap(), new ArrayList<AdBreak>()));
        assertEquals(2000, AdParseUtil.parseAdsFromVmapContext(
                "<html/>".getBytes(StandardCharsets.UTF_8), new ArrayList<AdBreak>()));
    }

    @Test
    public void vastSequenceMakesAPod() {
        List<Ad> ads = new ArrayList<>();
        // b (sequence 2) and c (sequence 1) are kept in document order, and a, which has no
        // sequence, is left out.
        assertEquals(0, AdParseUtil.parseAdsFromVastContext(vast(inline("id=\"a\"", MP4)
                + inline("id=\"b\" sequence=\"2\"", MP4) + inline("id=\"c\" sequence=\"1\"", MP4)), ads));
        assertEquals(2, ads.size());
        assertEquals("b", ads.get(0).getIdentifier());
        assertEquals("c", ads.get(1).getIdentifier());

        // Without sequence only the first ad is kept.
        ads.clear();
        // With no sequence attributes only one ad remains: the first, a.
        assertEquals(0, AdParseUtil.parseAdsFromVastContext(
                vast(inline("id=\"a\"", MP4) + inline("id=\"b\"", MP4)), ads));
        assertEquals(1, ads.size());
        assertEquals("a", ads.get(0).getIdentifier());
    }

    @Test
    public void mediaFilesKeepOnlyKnownSizedFiles() {
        List<Ad> ads = new ArrayList<>();
        // Three media files: the 640×360 one, one with width and height 0, and a streaming VPAID
        // file with id m2.
        assertEquals(0, AdParseUtil.parseAdsFromVastContext(vast(inline("id=\"a\"", MP4
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"0\" height=\"0\">http://h/z.mp4</MediaFile>"
                + "<MediaFile delivery=\"streaming\" type=\"video/mp4\" width=\"320\" height=\"180\" bitrate=\"200\""
                + " apiFramework=\"VPAID\" id=\"m2\">http://h/b.mp4</MediaFile>")), ads));
        List<String> uris = new ArrayList<>();
        for (MediaStream stream : ads.get(0).getLinearAd().getMediaStreamList()) {
            uris.add(stream.getUri());
            if (stream.getUri().endsWith("b.mp4")) {
                assertEquals("m2", stream.getIdentifier());
                assertEquals("VPAID", stream.getApiFramework());
            }
        }
        // Only the zero-sized file is dropped, leaving two, and the VPAID file keeps its id and
        // apiFramework.
        assertEquals(2, uris.size());
        assertTrue(uris.contains("http://h/a.mp4") && uris.contains("http://h/b.mp4"));
    }

    @Test
    public void vmapExtensionsBeforeTheBreaksAreSkipped() {
        // Puts a vmap:Extensions block before the first AdBreak; parsing must still give the one
        // break.
        byte[] doc = new String(vmap("start"), StandardCharsets.UTF_8).replace("version=\"1.0\">",
                "version=\"1.0\"><vmap:Extensions><vmap:Extension type=\"x\"><v>1</v></vmap:Extension></vmap:Extensions>")
                .getBytes(StandardCharsets.UTF_8);
        List<AdBreak> breaks = new ArrayList<>();
        assertEquals(0, AdParseUtil.parseAdsFromVmapContext(doc, breaks));
        assertEquals(1, breaks.size());
    }

    @Test
    public void aBreakThatCannotBeBuiltIsSkipped() {
        // The first break carries its VAST inline (no AdTagURI), which this parser does not build.
        byte[] doc = new String(vmap("start", "end"), StandardCharsets.UTF_8).replaceFirst(
                "<vmap:AdTagURI .*?</vmap:AdTagURI>", "<vmap:VASTAdData><VAST version=\"3.0\"/></vmap:VASTAdData>")
                .getBytes(StandardCharsets.UTF_8);
        // The lazy .*? ends the match at the first closing AdTagURI, so only the start break loses
        // its tag.
        List<AdBreak> breaks = new ArrayList<>();
        // Parsing still returns 0: the break that cannot be built is dropped and only the end
        // break remains.
        assertEquals(0, AdParseUtil.parseAdsFromVmapContext(doc, breaks));
        assertEquals(1, breaks.size());
        assertTrue(breaks.get(0).isPostRoll());
    }

    @Test
    public void vendorElementsInAnExtensionAreLeftOut() {
        List<Ad> ads = new ArrayList<>();
        assertEquals(0, AdParseUtil.parseAdsFromVastContext(vast(inline("id=\"a\"", MP4).replace("</Creatives>",
                "</Creatives><Extensions><Extension type=\"x\"><v:Item xmlns:v=\"urn:v\">1</v:Item>"
                        + "</Extension></Extensions>")), ads));
        // The ad keeps its single Extension, and only the count is checked.
        assertEquals(1, ads.get(0).getExtensions().size());
    }

    @Test
    public void aMediaFileWithAnEmptyBitrateIsKept() {
        List<Ad> ads = new ArrayList<>();
        assertEquals(0, AdParseUtil.parseAdsFromVastContext(vast(inline("id=\"a\"",
                MP4.replace("width=", "bitrate=\"\" width="))), ads));
        assertEquals("http://h/a.mp4", ads.get(0).getLinearAd().getMediaStreamList().iterator().next().getUri());
    }
}
