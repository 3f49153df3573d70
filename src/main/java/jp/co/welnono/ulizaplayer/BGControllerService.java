/*
 * A started service that shows a foreground media-style notification with a single play or pause
 * button while playback continues in the background. Commands arrive as Intent data URIs with the
 * SCHEME_ULIZA_BG_CONTROLLER scheme, and the URI path tells the sender apart. The player side
 * sends show or hide requests with a title and playing state. The notification's own
 * PendingIntents send button taps. Taps are forwarded to the player as a synchronous local
 * broadcast carrying ACTION_PLAY or ACTION_PAUSE. onCreate builds both actions and registers the
 * channel before any notification is made. The media session is created lazily on first display
 * and released in onDestroy.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class BGControllerService extends Service {

    private static final String TAG = BGControllerService.class.getSimpleName();

    /**Intent Path **/
    public static final String PATH_SERVICE_TO_PLAYER = "service2Player";
    /**
     * Path values are matched in onStartCommand after its leading "/" is dropped; any other path
     * is ignored.
     */
    public static final String PATH_FRAGMENT_TO_BG_CONTROLLER = "fragment2BGController";
    public static final String PATH_NOTIFICATION_TO_BG_CONTROLLER = "notification2BGController";

    /**Intent Query **/
    public static final String QUERY_KEY_SHOW_BG_CONTROLLER = "key_show_bg_controller";
    /**
     * Query keys of player-to-service URIs. A missing show flag or playing flag reads as false,
     * and a missing title becomes an empty string.
     */
    public static final String QUERY_KEY_PLAYER_INFO_TITLE = "player_info_title";
    public static final String QUERY_KEY_PLAYER_INFO_ISPLAYING = "player_info_isPlaying";
    /**
     * Carries ONCLICKED_PLAY_BUTTON or ONCLICKED_PAUSE_BUTTON from the notification back to this
     * service.
     */
    public static final String QUERY_KEY_NOTIFICATION_BUTTON = "what_clicked_notification_button";

    /**Notification Channel */
    public static final String NOTIFICATION_CHANNEL_ID = "media";

    /**Scheme **/
    public static final String ACTION_CONTROL_PLAYER = "action_control_player";
    /**
     * onStartCommand ignores intents whose data URI has any other scheme.
     */
    public static final String SCHEME_ULIZA_BG_CONTROLLER = "scheme_uliza_bg_controller";
    /**
     * Query key of the service-to-player broadcast URI; its value is ACTION_PLAY or ACTION_PAUSE.
     */
    public static final String KEY_ACTION = "key_action";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ONCLICKED_PLAY_BUTTON = "onClicked_play_button";
    public static final String ONCLICKED_PAUSE_BUTTON = "onClicked_pause_button";

    /**Notification ID **/
    public static final int NOTIFICATION_ID = 123456;

    /**
     * Replaced in onCreate by the application name and used as the media session tag.
     */
    private String mediaSessionTag = "unknown";

    /**
     * Both actions are built once in onCreate and reused. generateNotification attaches the pause
     * action while playing and the play action otherwise.
     */
    private NotificationCompat.Action mPlayAction = null;
    private NotificationCompat.Action mPauseAction = null;

    /**
     * Created on first display on API 21 and later and kept across updates, so each refreshed
     * notification shares one session token.
     */
    private MediaSessionCompat mMediaSession = null;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        mediaSessionTag = Util.getApplicationName(this);

        mPlayAction = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_play,
                getString(R.string.playback_command_on_background_controller),
                getPendingIntentWithService(ONCLICKED_PLAY_BUTTON)
        );
        mPauseAction = new NotificationCompat.Action(
                R.drawable.cast_ic_notification_pause,
                getString(R.string.pause_command_on_background_controller),
                getPendingIntentWithService(ONCLICKED_PAUSE_BUTTON)
        );

        // Channel registration
        NotificationManager notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // Channels exist only from API 26. The channel is created only when it is absent, so later
        // onCreate calls keep the existing channel and any user changes to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (shouldRegisterNotificationChannel(notificationManager)) {
                registerNotificationChannel(notificationManager);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removes the foreground notification before the media session is released.
        hideNotification();
        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        // Swiping the app away from recent tasks removes the notification and stops the service.
        hideNotification();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory level : " + level);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents without data, such as a redelivery with a null intent, are ignored.
        if (intent == null || intent.getData() == null){
            //no op
        } else {
            Log.d(TAG, "onStartCommand Flag : " + flags +" intent : " + intent.getAction());
            Uri uri = intent.getData();
            if(!uri.getScheme().equals(SCHEME_ULIZA_BG_CONTROLLER)) {
                // スキームが正しくないので何もしない
            }
            else {
                // 相手先を判断してそれぞれに必要な処理を実施する
                String path = uri.getPath();
                if(!TextUtils.isEmpty(path)) {
                    // getPath returns the path with a leading slash, for example
                    // "/fragment2BGController", so the first character is dropped to match the
                    // constants.
                    path = path.substring(1); //urlのはじめの"/"を削る
                }
                switch (path) {
                    case PATH_FRAGMENT_TO_BG_CONTROLLER:
                        onReceiveIntentFromPlayer(uri);
                        break;
                    case PATH_NOTIFICATION_TO_BG_CONTROLLER:
                        onReceiveIntentFromNotification(uri);
                        break;
                    default:
                        // 想定しないパスの場合は何もしない
                        break;
                }
            }
        }

        // The return value of super.onStartCommand decides how the system restarts the service
        // after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }


    private void onReceiveIntentFromPlayer(Uri uri) {
        Log.enter(TAG, "onReceiveIntentFromPlayer", "uri = " + uri);
        // A missing flag counts as false, so a URI without it hides the controller.
        boolean showBGController = uri.getBooleanQueryParameter(QUERY_KEY_SHOW_BG_CONTROLLER, false );

        String title = "";

        if(showBGController) {
            // 再生中のタイトル情報と再生停止の状態から表示するNotificationを決定する。
            if(!TextUtils.isEmpty(uri.getQueryParameter(QUERY_KEY_PLAYER_INFO_TITLE))) {
                title = uri.getQueryParameter(QUERY_KEY_PLAYER_INFO_TITLE);
            }
            // A missing playing flag counts as false, which shows the play button.
            boolean isPlaying = uri.getBooleanQueryParameter(QUERY_KEY_PLAYER_INFO_ISPLAYING, false);
            showNotification(isPlaying, title);
        }

        else{
            //バックグラウンドコントローラーの表示を終了する
            hideNotification();
        }
    }

    private void onReceiveIntentFromNotification(Uri uri){
        // NotificationのPendingIntentからくるメッセージを処理する
        Log.enter(TAG, "onReceiveIntentFromNotification", "uri = " + uri);

        String key_bg_notification = uri.getQueryParameter(QUERY_KEY_NOTIFICATION_BUTTON);

        // Unknown button values are ignored. The notification's delete intent also sends the pause
        // value, so dismissing the notification pauses playback.
        switch (key_bg_notification){
            case ONCLICKED_PLAY_BUTTON:
                sendLocalNotification(ACTION_PLAY);
                break;

            case ONCLICKED_PAUSE_BUTTON:
                sendLocalNotification(ACTION_PAUSE);
                break;

            default:
                break;
        }
    }

    /**
     * Builds a URI such as scheme_uliza_bg_controller:/service2Player?key_action=action_play and
     * broadcasts it with the action ACTION_CONTROL_PLAYER. sendBroadcastSync runs the matching
     * local receivers before it returns.
     */
    private void sendLocalNotification(String actionString) {
        // 処理内容を作成
        Uri uri = new Uri.Builder().scheme(SCHEME_ULIZA_BG_CONTROLLER)
                .path(PATH_SERVICE_TO_PLAYER)
                .appendQueryParameter(KEY_ACTION, actionString)
                .build();

        // Intentに処理内容を付加
        Intent intent = new Intent(ACTION_CONTROL_PLAYER);
        intent.setData(uri);

        // Local Notificationで処理内容を通知
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getApplicationContext());
        bm.sendBroadcastSync(intent);
    }


    /**
     * startForeground both shows the notification and makes the service a foreground service.
     * Calling it again with the same NOTIFICATION_ID replaces the visible notification, which is
     * how play and pause state changes are shown.
     */
    private void showNotification(boolean isPlaying, String title) {
        Log.enter(TAG, "showNotification");

        Notification notification = generateNotification(isPlaying, title);

        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean shouldRegisterNotificationChannel(NotificationManager notificationManager) {
        boolean result = false;
        // A null manager yields false, so no channel registration is attempted.
        if(notificationManager != null) {
            NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel == null) {
                result = true;
            }
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void registerNotificationChannel(NotificationManager notificationManager) {
        Log.enter(TAG, "registerNotificationChannel");

        if (notificationManager != null) {
            // Low importance gives a notification without sound; lights, vibration and badges are
            // turned off as well.
            int importance = NotificationManager.IMPORTANCE_LOW;
            String notificationChannelName = this.getResources().getString(R.string.background_notification_channel_name);
            // Notification Channelを生成
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, notificationChannelName, importance);
            // ランプを無効化
            mChannel.enableLights(false);
            // バイブレーションを無効化
            mChannel.enableVibration(false);
            // バッジを無効化
            mChannel.setShowBadge(false);
            // システムにNotification Channelを登録
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private Notification generateNotification(boolean isPlaying, String title) {

        //icon
        int iconInt = getNotificationIcon();

        //message
        String appName = Util.getApplicationName(this);
        String message = getString(R.string.now_playing_by_appName);
        // Word order depends on the locale. With an app named "Foo" and a string "X", Japanese
        // gives "Foo X" and other locales give "X Foo".
        if(Util.getLocaleId().equals("ja")) {
            message = appName + " " + message;
        }else {
            message = message + " " + appName;
        }

        //PendingIntent
        PendingIntent contentIntent = getPendingIntentWithActivities();
        PendingIntent deleteIntent = getPendingIntentWithService(ONCLICKED_PAUSE_BUTTON);

        Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), getControllerThumb());

        //生成
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(iconInt)
                        .setLargeIcon(iconBmp)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(deleteIntent)
                        .setShowWhen(false);
        // Only one action is ever added, so index 0 in the compact view below always refers to it.
        builder.addAction(isPlaying ? mPauseAction : mPlayAction);

        // The media style and session are applied only on API 21 and later; older devices get a
        // plain notification with the same action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mediaStyle
            if (mMediaSession == null) {
                mMediaSession = new MediaSessionCompat(getApplicationContext(), mediaSessionTag);
            }
            MediaSessionCompat.Token token = mMediaSession.getSessionToken();
            android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(token)
                    .setShowActionsInCompactView(0);
            builder.setStyle(mediaStyle);
        }

        return builder.build();
    }

    /**
     * get notification icon. To register an image, please add a drawable named bg_statusbar_icon
     *
     * @return resource ID of notification icon
     */
    private int getNotificationIcon() {
        // The drawable is looked up by name at run time, so an app can supply its own icon without
        // code changes. A result of 0 means it is absent and the launcher icon is used.
        int icon = getResources().getIdentifier("bg_statusbar_icon", "drawable", getPackageName());
        if (icon == 0) {
            Log.d(TAG, "Notification icon is not found");
            icon = ResourceUtils.getLaunchIcon(this);
        }
        return icon;
    }

    /**
     * get controller thumbnail. To register an image, please add a drawable named bg_controller_thumb
     *
     * @return resource ID of notification thumbnail
     */
    private int getControllerThumb() {
        // Same lookup-by-name fallback as the status bar icon; the result is decoded into the
        // large-icon bitmap.
        int thumb = getResources().getIdentifier("bg_controller_thumb", "drawable", getPackageName());
        if (thumb == 0) {
            Log.d(TAG, "Controller Thumb is not found");
            thumb = ResourceUtils.getLaunchIcon(this);
        }
        return thumb;
    }

    private PendingIntent getPendingIntentWithActivities() {
        // Tapping the notification opens MovieActivity.
        return PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), MovieActivity.class), 0);
    }

    /**
     * Notification操作を受け取るPendingIntent
     */
    private PendingIntent getPendingIntentWithService(String clicked_button) {
        // 処理内容を作成
        Uri uri = new Uri.Builder().scheme(SCHEME_ULIZA_BG_CONTROLLER)
                .path(PATH_NOTIFICATION_TO_BG_CONTROLLER)
                .appendQueryParameter(QUERY_KEY_NOTIFICATION_BUTTON, clicked_button)
                .build();

        // Intentに移す
        Intent intent = new Intent(this, BGControllerService.class);
        intent.setData(uri);

        // Play and pause intents share request code 0 but differ in their data URI, which is part
        // of Intent equality, so each keeps its own PendingIntent.
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    public static void startBGControllerService(Context context){
        Log.enter(TAG, "startBGControllerService");
        context.startService(new Intent(context, BGControllerService.class));
    }

    public static void finishBGControllerService(Context context){
        Log.enter(TAG, "finishBGControllerService");
        context.stopService(new Intent(context, BGControllerService.class));
    }

    public static void sendNotificationToService(Context context, Intent intent) {
        // Intents without data are not sent, since onStartCommand would ignore them anyway.
        if (intent != null && intent.getData() != null) {
            Log.enter(TAG, "sendNotificationToService", "intent : " + intent.toString());
            context.startService(intent);
        }
    }

    private void hideNotification() {
        Log.enter(TAG, "hideNotification");

        // Passing true removes the notification; the service itself keeps running until it is
        // stopped.
        stopForeground(true);

    }

    /**
     * Sends the same show-false request the player side would send, so the service hides the
     * notification through its normal onStartCommand path. A null context does nothing.
     */
    public static void forceHideNotification(Context context){
        Log.enter(TAG, "forceHideNotification");

        //Nullチェック
        if(context == null){
            return;
        }

        // 表示の終了をサービスに通知する準備を行う
        Uri.Builder uriBuilder = new Uri.Builder().scheme(SCHEME_ULIZA_BG_CONTROLLER)
                .path(PATH_FRAGMENT_TO_BG_CONTROLLER)
                .appendQueryParameter(QUERY_KEY_SHOW_BG_CONTROLLER, String.valueOf(false));
        // 表示の終了をサービスに通知する
        Intent intent2BGController = new Intent(context, BGControllerService.class);
        intent2BGController.setData(uriBuilder.build());
        BGControllerService.sendNotificationToService(context, intent2BGController);
    }
}
