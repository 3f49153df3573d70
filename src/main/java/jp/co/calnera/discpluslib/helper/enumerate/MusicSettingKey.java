/*
 * Music setting keys whose string form equals their name, all grouped under the category code "MS"
 * from getCategoryCode.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

public enum MusicSettingKey {

    SHUFFLE("SHUFFLE"),
    REPEAT("REPEAT");

    private final String type;

    MusicSettingKey(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }

    public static String getCategoryCode() {
        return "MS";
    }

}
