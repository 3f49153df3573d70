package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.subtitle.ParserException;

/**
 * WebVTTのパースで共通に使う処理
 */
public final class WebVttParserUtil {

    /**
     * "WEBVTT" on its own or followed by a space or tab and more text. A leading byte order mark
     * is allowed.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("^\uFEFF?WEBVTT(( |\t).*)?$");

    private WebVttParserUtil() {
    }

    /**
     * 先頭行を読み、WebVTTのヘッダであることを確認する
     * @param input 先頭行から読むリーダー
     * @throws ParserException 先頭行が"WEBVTT"で始まらない場合
     * @throws IOException
     */
    public static void validateWebVttHeaderLine(BufferedReader input) throws IOException {
        String line = input.readLine();
        if (line == null || !HEADER_PATTERN.matcher(line).matches()) {
            throw new ParserException("Expected WEBVTT. Got " + line);
        }
    }

    /**
     * %指定の値を割合に変換する（"40%" -> 0.4）
     * @param s %で終わる文字列
     * @return 割合
     * @throws NumberFormatException %で終わらない、または数値でない場合
     */
    public static float parsePercentage(String s) throws NumberFormatException {
        if (!s.endsWith("%")) {
            throw new NumberFormatException("Percentages must end with %: " + s);
        }
        return Float.parseFloat(s.substring(0, s.length() - 1)) / 100;
    }
}
