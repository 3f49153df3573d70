package jp.co.calnera.discpluslib.helper.enumerate;

public enum DownloadSettingKey {

    SHOW_MINIWINDOW("SHOW_MINIWINDOW"),
    NOT_SLEEP("NOT_SLEEP"),
    WIFI_ONLY("WIFI_ONLY");

    private final String type;

    DownloadSettingKey(String type) {
        this.type = type;
    }

    /**
     * The same text as name(): the settings screen writes name() and reads toString().
     */
    public String toString() {
        return type;
    }

    /**
     * One category code shared by every key here; toString gives the key within it.
     */
    public static String getCategoryCode() {
        return "DL";
    }

}
