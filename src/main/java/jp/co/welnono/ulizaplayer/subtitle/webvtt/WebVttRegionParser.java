/*
 * Reads the key:value lines of one WebVTT REGION block from a reader, builds a WebVttRegion from
 * them and stores it in a map keyed by region id. Each parseRegions call handles one block with a
 * fresh builder and adds one entry, so the map grows across calls on the same instance. The map is
 * created lazily, so getRegions returns null until parseRegions has run at least once.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebVTTのREGION設定をパースし、idをkeyとして保持する
 */
public class WebVttRegionParser {

    private static final String KEY_ID = "id";

    private static final String KEY_WIDTH = "width";

    private static final String KEY_LINES = "lines";

    private static final String KEY_REGION = "regionanchor";

    private static final String KEY_PORTANCHOR = "viewportanchor";

    private static final String KEY_SCROOL = "scroll";

    private static final String KEY_SCROOL_VALUE_UP = "up";

    /**
     * Both sides must be runs with no whitespace, and the whole line must match; the greedy first
     * group splits at the last colon, so "a:b:c" gives key "a:b" and value "c", and "id:x y"
     * fails.
     */
    private static final Pattern REGION_SETTING_PATTERN = Pattern.compile("(\\S+):(\\S+)");

    /**
     * Matches "REGION" alone or followed by a space or tab and any text, for example "REGION
     * id:r1".
     */
    public static final Pattern REGION_HEADER_PATTERN = Pattern.compile("^REGION(( |\t).*)?$");

    /**
     * Splits an anchor pair at its last comma, for example "10%,90%" into "10%" and "90%".
     */
    private static final Pattern ANCHOR_PATTERN = Pattern.compile("(\\S+),(\\S+)");

    private HashMap<String, WebVttRegion> mRegion;

    /**
     * parse region setting list
     * @param webVttData 空行またはkey:value形式でない行まで読み進めるリーダー
     * @throws IOException
     */
    public void parseRegions(BufferedReader webVttData) throws IOException {

        // A new builder per call keeps one region's settings from leaking into the next.
        WebVttRegion.Builder defaultBuilder = new WebVttRegion.Builder();

        if(mRegion == null){
            mRegion = new HashMap<String, WebVttRegion>();
        }

        String line;

        // Stops at end of input or at an empty line; the empty line is consumed.
        while ((line = webVttData.readLine()) != null && !line.isEmpty()) {
            Matcher matcher = REGION_SETTING_PATTERN.matcher(line);
            if (!matcher.matches()) {
                // The line that ends the loop has already been read, so it is not available to the
                // caller afterwards.
                break;
            }

            String key = matcher.group(1);
            String value = matcher.group(2);
            if (KEY_ID.equals(key)) {
                defaultBuilder.setId(value);
            } else if (KEY_WIDTH.equals(key)) {
                defaultBuilder.setWidth(WebVttParserUtil.parsePercentage(value));
            } else if(KEY_LINES.equals(key)) {
                // A non-numeric value throws NumberFormatException, which is not caught here.
                defaultBuilder.setLine(Integer.parseInt(value));
            } else if(KEY_REGION.equals(key)) {
                Matcher m = ANCHOR_PATTERN.matcher(value);
                // An anchor value that is not an "x,y" pair is ignored, leaving both coordinates
                // at 0.
                if(m.matches()){
                    defaultBuilder.setRegionanchorX(WebVttParserUtil.parsePercentage(m.group(1)));
                    defaultBuilder.setRegionanchorY(WebVttParserUtil.parsePercentage(m.group(2)));
                }
            } else if(KEY_PORTANCHOR.equals(key)) {
                Matcher m = ANCHOR_PATTERN.matcher(value);
                if(m.matches()){
                    defaultBuilder.setViewportanchorX(WebVttParserUtil.parsePercentage(m.group(1)));
                    defaultBuilder.setViewportanchorY(WebVttParserUtil.parsePercentage(m.group(2)));
                }
            } else if(KEY_SCROOL.equals(key)){
                // Any other scroll value leaves the default NONE.
                if(KEY_SCROOL_VALUE_UP.equals(value)) {
                    defaultBuilder.setScroll(WebVttRegion.Scroll.UP);
                }
            }
        }

        // A region is built even if no setting was read, in which case its id is null; HashMap
        // accepts a null key, and a later region with the same id replaces the earlier entry.
        WebVttRegion region = defaultBuilder.build();
        // Regionのhash keyを与える
        mRegion.put(region.id, region);
    }

    /**
     * Returns the live map this parser keeps filling, not a copy.
     */
    public HashMap getRegions(){
        return this.mRegion;
    }

}
