/*
 * Notification setting key whose string form is its name, grouped under the category code "NT"
 * returned by getCategoryCode.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

public enum NotificationSettingKey {

    NEWINFOMATION("NEWINFOMATION");

    private final String type;

    NotificationSettingKey(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }

    public static String getCategoryCode() {
        return "NT";
    }

}
