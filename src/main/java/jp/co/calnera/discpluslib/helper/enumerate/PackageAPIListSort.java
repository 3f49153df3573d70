/*
 * Package list sort keys; toString returns the capitalized key text "Regist", "Release" or "Kana".
 */
package jp.co.calnera.discpluslib.helper.enumerate;

/**
 * パッケージ一覧の取得順序　（自社Api）
 */
public enum PackageAPIListSort {

    REGIST("Regist"),
    RELEASE("Release"),
    KANA("Kana");

    private final String type;

    PackageAPIListSort(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }

}
