/*
 * Turns WebVTT text, fetched from a URL or read from a stream, into a WebVttSubtitle. After the
 * header check, WebVttCueParser fills a shared builder one cue at a time. Cues that start earlier
 * than the previously kept cue, or whose end time is not after their start time, are dropped. Each
 * kept cue is numbered by its position in the list. Regions collected by the cue parser's region
 * parser are attached to the result. The builder and cue parser are instance state, so parse calls
 * on one instance must not overlap.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.subtitle.ISubtitle;
import jp.co.welnono.ulizaplayer.subtitle.ISubtitleParser;
import jp.co.welnono.ulizaplayer.subtitle.ParserException;
import jp.co.welnono.ulizaplayer.utility.Log;

public final class WebVttSubtitleParser implements ISubtitleParser {

    private static final String TAG = WebVttSubtitleParser.class.getSimpleName();

    private final WebVttCueParser mCueParser;
    private final WebVttCue.Builder mCueBuilder;

    public WebVttSubtitleParser() {
        mCueParser = new WebVttCueParser();
        mCueBuilder = new WebVttCue.Builder();
    }

    /**
     * Fetches the data through HttpTraffic, waiting on sendRequestSync, then parses the bytes;
     * returns null when the request records an error or an IOException occurs.
     */
    public ISubtitle parse(String url) throws ParserException {

        Log.v(TAG, "parse");

        ISubtitle result = null;
        InputStream inputStream = null;

        HttpTraffic httpTraffic = new HttpTraffic();
        httpTraffic.url = url;
        httpTraffic.sendRequestSync();

        if (httpTraffic.e != null) {
            // A failed request gives null rather than an exception.
            return result;
        }

        try {
            inputStream = new ByteArrayInputStream(httpTraffic.getResponseData());
            result = parse(inputStream);
        } catch (IOException e) {
            // The IOException is only logged and null is returned, while a ParserException from
            // the stream parse passes through to the caller.
            Log.e(TAG, e.getMessage());
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return result;
    }

    @Override
    public ISubtitle parse(InputStream inputStream) throws ParserException {
        Log.v(TAG, "parse");

        // Clears times, text and alignment left over from an earlier parse; index and region are
        // kept by reset.
        mCueBuilder.reset();

        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        BufferedReader webvttData = new BufferedReader(new InputStreamReader(inputStream));

        // 直前に追加したキューの開始時間
        long prevCueStartTime = 0;

        try {
            // Validate the first line of the file.
            WebVttParserUtil.validateWebVttHeaderLine(webvttData);

            ArrayList<WebVttCue> allCues = new ArrayList<>();
            // Loops for as long as the cue parser reports that it filled the builder with another
            // cue.
            while (mCueParser.parseNextValidCue(webvttData, mCueBuilder)) {
                // inputstreamからwebvttのデータをパースしてWebVttCueオブジェクトを作成して
                // CueのListを生成する
                WebVttCue cue = mCueBuilder.build();

                // 開始時間が前のキューより前のものは捨てる
                if (cue.startTime < prevCueStartTime) {
                    // For example, a cue starting at 3000 after one at 5000 is dropped; the
                    // builder is not reset on this path.
                    continue;
                }

                // Zero-length or negative cues are dropped in the same way, also without a reset.
                if (cue.endTime > cue.startTime) {
                    prevCueStartTime = cue.startTime;
                    allCues.add(cue);
                    // Each kept cue's index equals its list position (the third kept cue gets 2),
                    // which WebVttSubtitle.findCues relies on.
                    cue.index = allCues.size() - 1;
                    mCueBuilder.reset();
                }
            }

            WebVttRegionParser regionParser = mCueParser.getRegionParser();

            // 保持しているListからISubtitleの実装であるWebVttSubtitleを返す
            WebVttSubtitle webVttSubtitle = new WebVttSubtitle(allCues);
            // The map is null if no REGION block was parsed, because WebVttRegionParser creates it
            // lazily.
            webVttSubtitle.setRegions(regionParser.getRegions());
            return webVttSubtitle;

        } catch (IOException e) {
            // Only the message of the IOException is kept in the ParserException.
            throw new ParserException(e.getMessage());
        }
    }
}
