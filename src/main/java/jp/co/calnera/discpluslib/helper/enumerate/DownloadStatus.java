/*
 * Download statuses held as numeric strings; toString yields the text and toInt its number, e.g.
 * PAUSE gives "2" and 2.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

public enum DownloadStatus {

    START("0"),
    WAIT("1"),
    PAUSE("2"),
    FAILURE("3"),
    DELETE("4");

    private String id;

    DownloadStatus(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }

    public int toInt() {
        return Integer.parseInt(id);
    }

}
