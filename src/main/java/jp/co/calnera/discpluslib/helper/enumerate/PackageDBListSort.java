/*
 * Local package list sort keys; toString returns the text release_date or title_kana.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

/**
 * パッケージ一覧の取得順序 （自社DB）
 */
public enum PackageDBListSort {

    RELEASE("release_date"),
    KANA("title_kana");

    private final String type;

    PackageDBListSort(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}
