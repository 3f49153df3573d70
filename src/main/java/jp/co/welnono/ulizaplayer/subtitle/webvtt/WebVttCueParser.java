/*
 * Reads a WebVTT stream line by line after its header and stops at each cue it can use, filling a
 * WebVttCue.Builder that the caller owns. parseNextValidCue drives the loop. Region headers hand
 * the reader to the shared WebVttRegionParser, and NOTE and STYLE blocks are consumed up to their
 * blank line. A timing line leads to parseCue, which reads the timestamps, the align and region
 * settings and the payload text. Callers repeat parseNextValidCue until it returns false, and the
 * regions collected stay available through getRegionParser.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import android.text.Layout;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.subtitle.SubtitleConstant;

/**
 * WebVTTのキューを1件ずつパースする。途中のREGIONブロックはWebVttRegionParserに渡し、
 * NOTE・STYLEブロックと読めないキューは読み飛ばす
 */
public final class WebVttCueParser {

    /**
     * The timing line: start "-->" end, then optional settings. Both times are checked by
     * TIMESTAMP_PATTERN.
     */
    public static final Pattern CUE_HEADER_PATTERN = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");

    /**
     * [[hh:]mm:]ss.ttt with a three-digit fraction.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})$");

    /**
     * The reluctant key stops at the first colon: "align:center" gives align and center, and
     * "region:r1:x" gives region and r1:x.
     */
    private static final Pattern CUE_SETTING_PATTERN = Pattern.compile("(\\S+?):(\\S+)");

    /**
     * Matches NOTE or STYLE alone or followed by a space or tab; "NOTES" or "STYLE:" do not match
     * here and go on to the cue check.
     */
    private static final Pattern SKIPPED_BLOCK_PATTERN = Pattern.compile("^(NOTE|STYLE)(( |\t).*)?$");

    private static final String KEY_ALIGN = "align";
    private static final String KEY_REGION = "region";

    private final WebVttRegionParser mRegionParser;
    /**
     * Reused for every cue's payload to avoid allocating a new builder each time; it is emptied at
     * the start of each cue.
     */
    private final StringBuilder mTextBuilder;

    public WebVttCueParser() {
        mRegionParser = new WebVttRegionParser();
        mTextBuilder = new StringBuilder();
    }

    public WebVttRegionParser getRegionParser() {
        return mRegionParser;
    }

    /**
     * 次の正しいキューまで読み進め、その内容をbuilderに設定する
     * @param webVttData ヘッダ行の後から読むリーダー
     * @param builder 開始・終了時間、テキスト、配置、リージョンを設定するビルダー
     * @return キューを読めた場合true、データの終わりに達した場合false
     * @throws IOException
     */
    public boolean parseNextValidCue(BufferedReader webVttData, WebVttCue.Builder builder) throws IOException {
        String line;
        while ((line = webVttData.readLine()) != null) {
            // Region headers are tested first, so a REGION line never reaches the cue check.
            if (WebVttRegionParser.REGION_HEADER_PATTERN.matcher(line).matches()) {
                mRegionParser.parseRegions(webVttData);
            } else if (SKIPPED_BLOCK_PATTERN.matcher(line).matches()) {
                skipBlock(webVttData);
            } else {
                // Identifier lines and header settings do not match and are passed over.
                Matcher cueHeader = CUE_HEADER_PATTERN.matcher(line);
                // A false result from parseCue only ends the handling of this line; the loop goes
                // on, so one bad cue does not stop the file.
                if (cueHeader.matches() && parseCue(cueHeader, webVttData, builder)) {
                    return true;
                }
            }
        }
        // When false is returned, this call has not touched the builder.
        return false;
    }

    private boolean parseCue(Matcher cueHeader, BufferedReader webVttData, WebVttCue.Builder builder) throws IOException {
        long startTime = parseTimestamp(cueHeader.group(1));
        long endTime = parseTimestamp(cueHeader.group(2));
        if (startTime < 0 || endTime < 0) {
            // The text of a cue with a bad timing line is skipped with the next lines.
            return false;
        }
        // The builder is reused between cues, so the region and alignment are cleared here;
        // without this, a cue with no settings would inherit the previous cue's values.
        builder.setStartTime(startTime).setEndTime(endTime).setRegion(null);
        builder.setTextAlignment(null);
        parseCueSettings(cueHeader.group(3), builder);

        // The payload runs to the next empty line; its lines are joined with line breaks.
        mTextBuilder.setLength(0);
        String line;
        // A line of only whitespace also ends the payload, and every kept line is trimmed; "
        // Hello " and "World" become "Hello", END_LINE, "World".
        while ((line = webVttData.readLine()) != null && !line.trim().isEmpty()) {
            if (mTextBuilder.length() > 0) {
                mTextBuilder.append(SubtitleConstant.END_LINE);
            }
            mTextBuilder.append(line.trim());
        }
        builder.setText(mTextBuilder.toString());
        return true;
    }

    /**
     * Group 3 may be null or empty, and an empty or space-only string finds no setting.
     */
    private static void parseCueSettings(String settings, WebVttCue.Builder builder) {
        if (settings == null) {
            return;
        }
        Matcher matcher = CUE_SETTING_PATTERN.matcher(settings);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            // When a key repeats, the later setting wins, and an align value that is not
            // recognised sets the alignment back to null.
            if (KEY_ALIGN.equals(key)) {
                builder.setTextAlignment(parseAlignment(value));
            } else if (KEY_REGION.equals(key)) {
                builder.setRegion(value);
            }
            // line, position, size and vertical have no place in the cue and are ignored.
        }
    }

    private static Layout.Alignment parseAlignment(String value) {
        switch (value) {
            case "start":
            case "left":
                return Layout.Alignment.ALIGN_NORMAL;
            case "center":
            case "middle":
                return Layout.Alignment.ALIGN_CENTER;
            case "end":
            case "right":
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return null;
        }
    }

    /**
     * @return the time in milliseconds, or -1 when the text is no WebVTT timestamp
     */
    private static long parseTimestamp(String timestamp) {
        // With SubtitleConstant at 60, 60 and 1000, "01:02:03.456" gives 1 hour, then 62 minutes,
        // then 3723 seconds, and so 3723456 ms; "02:03.456" gives 123456.
        Matcher matcher = TIMESTAMP_PATTERN.matcher(timestamp);
        if (!matcher.matches()) {
            return -1;
        }
        long hours = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
        long minutes = Long.parseLong(matcher.group(2));
        long seconds = Long.parseLong(matcher.group(3));
        // Minutes or seconds at or above their unit constant are rejected, so "00:75.000" gives
        // -1; hours have no upper bound.
        if (minutes >= SubtitleConstant.MINUTES_IN_AN_HOUR || seconds >= SubtitleConstant.SECONDS_IN_A_MINUTE) {
            return -1;
        }
        minutes += hours * SubtitleConstant.MINUTES_IN_AN_HOUR;
        seconds += minutes * SubtitleConstant.SECONDS_IN_A_MINUTE;
        return seconds * SubtitleConstant.MILISECONDS_IN_A_SECOND + Long.parseLong(matcher.group(4));
    }

    /**
     * Consumes the block through its closing blank line or to the end of data, so the caller
     * resumes at the next block.
     */
    private static void skipBlock(BufferedReader webVttData) throws IOException {
        String line;
        while ((line = webVttData.readLine()) != null && !line.trim().isEmpty()) {
            // skip
        }
    }
}
