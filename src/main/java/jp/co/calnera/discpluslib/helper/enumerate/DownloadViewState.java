/*
 * Pairs each download state with the Japanese progress label that getString returns for display,
 * so the text lives in one place.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

/**
 * ダウンロード中のUIに表示する進捗状況
 */
public enum DownloadViewState {

    WAITING("ダウンロード待ち"),            // 未ダウンロード
    DOWNLOADING("ダウンロード中"),           // データ待ち
    PAUSING("一時停止"),              // 一時停止中
    COMPLETED("済み"),                // ダウンロード済み
    FAILED("失敗");                  // 失敗

    private final String value;

    DownloadViewState(String state) {
        this.value = state;
    }

    public final String getString() {
        return this.value;
    }

}
