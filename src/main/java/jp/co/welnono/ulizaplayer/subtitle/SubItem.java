/*
 * Immutable value that pairs a subtitle label with its file URL; both fields are set once in the
 * constructor and read back by the two getters.
 */
package jp.co.welnono.ulizaplayer.subtitle;

/**
 * 字幕トラック1件（表示ラベルと字幕ファイルのURL）
 */
public class SubItem {

    private final String mLanguage; // 表示ラベル
    private final String mUrl; // 字幕ファイル(WebVTT)のURL

    public SubItem(String language, String url) {
        mLanguage = language;
        mUrl = url;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getURL() {
        return mUrl;
    }
}
