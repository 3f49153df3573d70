/*
 * Package list fetch modes; toString returns the mode text, "List" or "All".
 */
package jp.co.calnera.discpluslib.helper.enumerate;

/**
 * パッケージ一覧の取得モード （自社Api）
 */
public enum PackageAPIListMode {

    LIST("List"),
    ALL("All");

    private final String type;

    PackageAPIListMode(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}
