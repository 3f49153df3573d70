/*
 * Keys for stored user values; toString gives the stored key text, e.g. SESSION_ID yields
 * "PHPSESSID" rather than its own name.
 */
package jp.co.calnera.discpluslib.helper.enumerate;

public enum UserDefaultKey {

    APP_USER_ID("app_user_id"),
    SESSION_ID("PHPSESSID"),
    MUSIC_RESUME_ID("music_resume_id"),
    MUSIC_RESUME_TIME("music_resume_time"),
    BOOKLET_RESUME_ID("booklet_resume_id"),
    BOOKLET_RESUME_PAGE("booklet_resume_page");

    private final String type;

    UserDefaultKey(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }

}
