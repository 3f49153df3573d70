/*
 * Retry stages of a download, each held as a numeric string from "0" to "10" in declaration order.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

public enum DownloadRetryStatus {

    WAIT("0"),
    START("1"),
    FILE_START("2"),
    FILE_END("3"),
    HASH("4"),
    UNZIP("5"),
    DECRYPT("6"),
    MOVE("7"),
    DETAIL_REG("8"),
    SEND_COMP_API("9"),
    COMP("10");

    private String id;

    DownloadRetryStatus(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }

    /**
     * Parses the stored text, so COMP.toInt() returns 10; every id here is plain digits.
     */
    public int toInt() {
        return Integer.parseInt(id);
    }
}
