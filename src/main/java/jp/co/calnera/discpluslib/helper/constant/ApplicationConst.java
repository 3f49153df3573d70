/*
 * Collects the string keys and small int flags for intents within the app: broadcast action names,
 * the extra keys that go with them, and WebView page types. An intent filter matches an action
 * only by an identical string, so a sender and a receiver built on these names must agree on each
 * exact value.
 */
package jp.co.calnera.discpluslib.helper.constant;

public class ApplicationConst {

    /**
     * This equals the Android framework's own connectivity-change broadcast action, so it matches
     * a system broadcast rather than a name defined by the app.
     */
    public static final String BROADCAST_ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String BROADCAST_ACTION_DL_PROGRESS = "DLProgress";
    public static final String BROADCAST_ACTION_DL_RELOAD = "DLReload";
    public static final String BROADCAST_ACTION_DL_RELOAD_BADGE = "DLReloadBadge";
    public static final String BROADCAST_ACTION_DL_COMPLETE = "DLComplete";
    public static final String BROADCAST_ACTION_DL_ALERT = "DLAlert";
    public static final String BROADCAST_INTENT_EXTRA_CONTENT_ID = "contentId";
    public static final String BROADCAST_INTENT_EXTRA_SIZE = "size";
    public static final String BROADCAST_INTENT_EXTRA_DOWNLOAD_ID = "downloadId";
    public static final String BROADCAST_INTENT_EXTRA_COUNT = "count";
    public static final String BROADCAST_INTENT_EXTRA_STATUS = "status";
    /**
     * Flag values for the "status" extra: 1 means on and 0 means off, as ints rather than strings.
     */
    public static final int BROADCAST_INTENT_EXTRA_STATUS_ON = 1;
    public static final int BROADCAST_INTENT_EXTRA_STATUS_OFF = 0;

    public static final String BROADCAST_INTENT_EXTRA_DOWNLOAD_BAR_VISIBLE = "DOWNLOAD_BAR_VISIBLE";
    public static final String BROADCAST_ACTION_INFO_RELOAD_BADGE = "InfoReloadBadge";

    /**
     * DLアラートのBroadcast
     */
    public static final String BROADCAST_INTENT_EXTRA_ALERT_ACTIVITY_CD = "activityCode";
    /**
     * With the activityCode key above, these keys name the code fields of a download alert
     * broadcast. Their names match the activity, operation, message and error code classes in this
     * package.
     */
    public static final String BROADCAST_INTENT_EXTRA_ALERT_OPE_CD = "opeCode";
    public static final String BROADCAST_INTENT_EXTRA_ALERT_MSG_CD = "messageCode";
    public static final String BROADCAST_INTENT_EXTRA_ALERT_ERR_CD = "errorCode";

    public static final String MUSIC_PLAYER_UPDATE_ACTION = "MUSIC_PLAYER_UPDATE_ACTION";

    /**
     * WebView page types as plain ints: 0 is the popup type and 1 the child type.
     */
    public static final int WEBVIEW_PAGE_TYPE_POPUP = 0;
    public static final int WEBVIEW_PAGE_TYPE_CHILD = 1;

    public static final String BROADCAST_ACTION_PUSH_ALERT = "pushAlert";
    public static final String BROADCAST_INTENT_NOTIFICATION_ALERT_URL = "notificationURL";
    public static final String BROADCAST_INTENT_NOTIFICATION_ALERT_MESSAGE = "notificationMessage";
    public static final String BROADCAST_INTENT_NOTIFICATION_ALERT_TITLE = "notificationTitle";
    public static final String BROADCAST_INTENT_NOTIFICATION_ALERT_TITLE_ID = "notificationTitleID";
    public static final String BROADCAST_INTENT_NOTIFICATION_ALERT_ID = "notificationID";

    /**
     * The music player broadcast name and the key of its visibility extra; each value is the same
     * as the constant's own name.
     */
    public static final String BROADCAST_MUSIC_PLAYER = "BROADCAST_MUSIC_PLAYER";
    public static final String BROADCAST_MUSIC_PLAYER_IS_VISIBLE = "BROADCAST_MUSIC_PLAYER_IS_VISIBLE";

    /**
     *
     * コンストラクタ
     */
    private ApplicationConst() {}

}
