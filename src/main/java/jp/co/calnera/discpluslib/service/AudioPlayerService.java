/*
 * Plays a list of local m4a tracks through one MediaPlayer, gives bound clients direct access
 * through AudioPlayerBinder, and mirrors playback in an ongoing notification with previous, play
 * and next buttons. initServiceWithNewContents loads a track list through MusicPlayerService,
 * finds the requested track's index, builds the notification, prepares the file and starts
 * playback. playNext, playPrev and playWithTrackId then move mDBTrackModelIndex through
 * mMusicTrackEntities and rebuild the player for the new file. The player, track lists, index,
 * shuffle and repeat flags are static, so every instance of the service shares them. State changes
 * go out as local broadcasts, notification taps come back through onStartCommand as action
 * strings, and setUpNotification has to run before play or pause touch the notification fields.
 */
package jp.co.calnera.discpluslib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.TimeZone;

import jp.co.calnera.discpluslib.R;
import jp.co.calnera.discpluslib.entity.MusicPlayerEntity;
import jp.co.calnera.discpluslib.entity.MusicTrackEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.api.APIHelper;
import jp.co.calnera.discpluslib.helper.enumerate.AudioRepeatState;
import jp.co.calnera.discpluslib.helper.enumerate.MusicSettingKey;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

/**
 * Registers itself as MediaPlayer listener in initMusicPlayer; these callbacks only log, and track
 * advance is done by the anonymous completion listeners installed in play.
 */
public class AudioPlayerService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioPlayerService";

    /**
     * Member Variables
     */
    // m4aファイル名の書式
    static private final String FILE_EXT = "%d.m4a";
    /**
     * One binder is returned from every onBind; clients call getService on it to reach this
     * instance.
     */
    private final IBinder musicBind = new AudioPlayerBinder();

    /** Notification codes */
    private static final int NOTIF_ID = 1001;
    /**
     * Builder, remote views and manager are created in setUpNotification and reused by play, pause
     * and updateNotification to re-post the notification under NOTIF_ID.
     */
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification;
    /**
     * Actions placed on the PendingIntents built in setUpNotification; onStartCommand matches them
     * to decide what a notification tap does.
     */
    private final static String NOTIF_OPERATION_PREV = "NOTIF_OPERATION_PREV";
    private final static String NOTIF_OPERATION_NEXT = "NOTIF_OPERATION_NEXT";
    private final static String NOTIF_OPERATION_PLAY = "NOTIF_OPERATION_PLAY";
    private final static String NOTIF_OPERATION_PLAYER_INTENT = "NOTIF_OPERATION_PLAYER_INTENT";
    /**
     * Same text as the mode parameter in the player URI opened from the notification.
     */
    public static final String START_MODE_FROM_SERIVCE = "from_notification";
    private RemoteViews mRemoteViews;
    private NotificationManager mNotificationManager;

    // MediaPlayer
    private static MediaPlayer player = null;
    // フラグ
    private static boolean prevPlaying = false;
    private static boolean finished = false;

    /**
     * Public and static so code outside the service can read them without binding; repeat ONE
     * makes the player loop and makes playNext and playPrev only seek to the start.
     */
    public static boolean isShuffle = false;
    /**
     * Set true once a track list has been loaded and prepared, set false when playback runs off an
     * end with repeat NONE or the player is destroyed, and sent as
     * BROADCAST_MUSIC_PLAYER_IS_VISIBLE.
     */
    public static boolean isPlaylistAvailable = false;
    public static AudioRepeatState repeatState = AudioRepeatState.NONE;

    /**
     * mTrackId is updated whenever a track starts; trackShuffle and shuffle use it to find the
     * current track in the list.
     */
    private static Integer mContentId = null;
    private static Integer mTrackId = null;

    /**
     * Entry currently loaded in the player; mDBTrackModelIndex is its position in
     * mMusicTrackEntities, and both must move together whenever the list is reordered.
     */
    private static MusicTrackEntity mMusicTrackEntity = null;
    private static int mDBTrackModelIndex = 0;

    private static MusicPlayerEntity musicPlayerEntity = null;
    @Deprecated
    private static List<Integer> mTrackIds = new ArrayList<>();
    /**
     * Current play order, possibly shuffled; mMusicTrackEntitiesOrg holds the order that is
     * restored when shuffle is turned off.
     */
    private static List<MusicTrackEntity> mMusicTrackEntities = new ArrayList<MusicTrackEntity>();
    private static List<MusicTrackEntity> mMusicTrackEntitiesOrg = new ArrayList<MusicTrackEntity>();

    /**
     * Formats millisecond positions as minutes and seconds, e.g. 125000 gives 02:05; minutes wrap
     * each hour, so 3700000 gives 01:40.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    static {
        // UTC keeps the device's time zone offset from shifting the formatted position.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // DB アクセス用サービス
    private MusicPlayerService mMusicPlayerService = new MusicPlayerService();

    /**
     * Stored here and passed on to mMusicPlayerService by setIsSw600dp.
     */
    private static boolean isSw600dp = false;

    /**
     * Override Methods
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG, "onStartCommand");

        String action = intent.getAction();
        if (action != null) {

            Log.i("Service", action);

            // Prev and next broadcast afterwards so bound screens refresh even when the move
            // threw; play posts its own notification update and broadcast.
            if (action.equals(NOTIF_OPERATION_PREV)) {

                try {
                    playPrev();
                } catch (DPException e) {
                    Log.e(TAG, e.getMessage());
                }
                sendBroadCast();
            } else if (action.equals(NOTIF_OPERATION_PLAY)) {

                // play() itself toggles by checking isPlaying, so either branch flips between
                // playing and paused.
                if(isPlaying()){
                    try{
                        play();
                    } catch (DPException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }else {
                    try{
                        play();
                    } catch (DPException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            } else if (action.equals(NOTIF_OPERATION_NEXT)) {

                try {
                    playNext();
                } catch (DPException e) {
                    Log.e(TAG, e.getMessage());
                }
                sendBroadCast();
            } else {

                //ラージビューのプレイヤーのintentを投げる
                Intent intentNext = new Intent(Intent.ACTION_VIEW);
                String strUri = "discplus://discplus.local.domain/musicplayer?mode=from_notification";
                Uri uri = Uri.parse(strUri);
                intentNext.setData(uri);
                // A service context has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intentNext.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentNext);

            }
        }

        //サービスが停止された時にサービスを再生成しない
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "onBind");
        // Broadcasting on bind gives a newly attached client the current track and playlist
        // visibility straight away.
        sendBroadCast();
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.w(TAG, "onUnbind");
        // Returning false asks the system not to call onRebind when clients bind again.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared static player and clears the playlist flag before removing the
        // notification.
        if(player !=null) {
            player.release();
            player = null;
            isPlaylistAvailable =false;
        }
        clearNotification();
        Log.w(TAG, "onDestroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, the notification is removed and onDestroy runs
        // directly before stopSelf, so playback ends with the task.
        clearNotification();
        onDestroy();
        stopSelf();
        Log.w(TAG, "onTaskRemoved");
    }

    // MediaPlayer.OnCompletionListener override method
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only logs; moving to the next track is done by the anonymous listener that play sets on
        // the current player.
        Log.d(TAG, "onCompletion");
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        Log.w(TAG, "onError");
        // Returning false tells MediaPlayer the error was not handled, which leads it to call the
        // completion listener.
        return false;

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.v(TAG, "onPrepared");
    }

    /**
     * Getters & Setters
     */

    public boolean existPlayer(){
        return player != null?true:false;
    }


    /**
     * アルバム　前のトラックから戻る挙動用
     */
    public static boolean isFirstCurrentTrack(){
        // Static so it can be checked without a binding; playPrev uses it to choose between
        // stopping and wrapping to the last index.
        return (mDBTrackModelIndex==0);

    }
    public boolean isLastCurrentTrack(){
        // Last index is size minus one, e.g. 4 in a 5-track list.
        int _trackLength = mMusicTrackEntities.size()-1;
        return mDBTrackModelIndex==_trackLength;
    }
    public boolean isPlaylistAvailable(){
        return isPlaylistAvailable;
    }
    public void setPlayListAvailable(boolean isPlaylistAvailable){
        // Writes the static field, so the value is shared by every instance and is what
        // sendBroadCast sends.
        this.isPlaylistAvailable = isPlaylistAvailable;
    }

    public boolean isShuffle(){
        return isShuffle;
    }

    public  static AudioRepeatState getRepeatState(){
        return repeatState;
    }

    public boolean isSw600dp(){
        return isSw600dp;
    }
    public void setIsSw600dp(boolean isSw600dp){
        this.isSw600dp = isSw600dp;
        mMusicPlayerService.setSw600dp(isSw600dp);
    }

    public int getContentId(){
        // Returns -1 until initServiceWithNewContents has stored a player entity.
        return (mMusicTrackEntities!=null&&musicPlayerEntity!=null)?musicPlayerEntity.getContentId(): -1;
    }

    public int getTrackId(){

        // Id of the entry at mDBTrackModelIndex in play order, which after shuffling differs from
        // its position in the original list.
        return (mMusicTrackEntities==null)?-1:mMusicTrackEntities.get(mDBTrackModelIndex).getId();

    }

    public boolean isPlaying(){
        // MediaPlayer throws IllegalStateException when queried in some states, such as after
        // release; that case counts as not playing.
        if(existPlayer())
            try{
                return player.isPlaying();
            }catch (IllegalStateException ise){
            }

        return false;

    }

    public float getCurrentTime(){
        // Position in milliseconds as a float; playPrev compares it against about one second.
        if(existPlayer())
            try{
                return player.getCurrentPosition();
            }catch (IllegalStateException ise){
            }
        return 0f;

    }
    public String getCurrentTimeFormated(){
        // The position becomes a Date that many milliseconds after the epoch and is formatted with
        // sdf, e.g. 65000 gives 01:05; any failure gives 00:00.
        if(existPlayer())
            try{
                Date date = new Date(player.getCurrentPosition());
                return sdf.format(date);
            }catch (IllegalStateException ise){
            }
        return "00:00";
    }

    public float getDuration(){
        if(existPlayer())
            try{
                return player.getDuration();
            }catch (IllegalStateException ise){
            }
        return 0f;
    }
    public String getDurationFormated(){
        if(existPlayer()){
            try{
                Date date = new Date(player.getDuration());
                return sdf.format(date);
            }catch (IllegalStateException ise){
            }
        }
        return "00:00";

    }

    public String getPlayingTitle() {

        // The null branch gives an empty string; each getter from here on reads the entry at
        // mDBTrackModelIndex.
        return (mMusicTrackEntities==null)?"":mMusicTrackEntities.get(mDBTrackModelIndex).getTitle();
    }

    public String getPlayingSubTitle() {

        // updateNotification shows this value on the artist line of the notification.
        return (mMusicTrackEntities==null)?"":mMusicTrackEntities.get(mDBTrackModelIndex).getSubTitle();


    }

    public String getPlayingAlubm(){
        return (mMusicTrackEntities==null)?"":mMusicTrackEntities.get(mDBTrackModelIndex).getAlbum();
    }

    public String getPlayinArtist(){
        return (mMusicTrackEntities==null)?"":mMusicTrackEntities.get(mDBTrackModelIndex).getArtist();
    }

    public int getPlayingImageJacketId(){

        // updateNotification fetches artwork from the image server only when this id is non-zero.
        return (mMusicTrackEntities==null)?-1:mMusicTrackEntities.get(mDBTrackModelIndex).getImageJacketId();


    }
    public String getPlayingImageJacketURI(){

        // updateNotification reads this URI through the ContentResolver for the notification
        // artwork.
        return (mMusicTrackEntities==null)?"":mMusicTrackEntities.get(mDBTrackModelIndex).getImageURI();


    }
    public int getPlayingImageJacketMiniId(){

        return (mMusicTrackEntities==null)?-1:mMusicTrackEntities.get(mDBTrackModelIndex).getImageJacketMiniId();


    }
    public String getPlayingImageJacketMiniURI(){

        return (mMusicTrackEntities==null)?"":mMusicTrackEntities.get(mDBTrackModelIndex).getImageMiniURI();


    }

    public List<MusicTrackEntity> getTrackList(){
        // Returns the list object itself; trackShuffle and shuffle assign a new list to the field,
        // so a reference taken before a shuffle keeps the old order.
        return mMusicTrackEntities;
    }

    public List<MusicTrackEntity> getOrgTrackList(){
        return mMusicTrackEntitiesOrg;

    }
    public void repeatStateChange(AudioRepeatState state) {
        // Updates the shared state first, then saves its id under the music settings category; a
        // failed save is ignored, so the state still changes in memory.
        repeatState = state;
        UserService service = new UserService();
        try {
            service.updateWithKey(MusicSettingKey.getCategoryCode(), MusicSettingKey.REPEAT.toString(), repeatState.getId());
        } catch (DPException dpe) {
        }
    }

    /**
     * Public Methods
     */

    public void play(int time) throws DPException{

        // Pausing first also refreshes the notification icon and broadcasts when a track was
        // playing.
        pause();
        finished = false;

        if(player !=null) {
            // Seeking before start makes playback resume at time milliseconds.
            player.seekTo(time);
            player.start();
            // Advances unless repeat is ONE, where looping keeps the same track; with repeat NONE,
            // playNext ends playback after the last track.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    Log.d(TAG, "track onCompletion");

                    if(!repeatState.equals(AudioRepeatState.ONE)){ ;

                        try{
                            playNext();
                        }catch (DPException dpe){
                            Log.d(TAG, dpe.getMessage());
                        }
                    }
                }
            });
        }

        // mTrackId follows the loaded entry; shuffle relies on it to keep the current track first.
        mTrackId = mMusicTrackEntity.getId();
    }

    /**
     * ユーザー操作用 メソッド
     * @throws DPException
     */
    public void play() throws DPException{

        // Toggles playback; the notification button shows the action it will perform next, play
        // while paused and pause while playing.
        if(isPlaying()){
            pause();

            mRemoteViews.setImageViewResource(R.id.notification_music_player_play, R.drawable.cast_ic_mini_controller_play);
            mNotificationManager.notify(NOTIF_ID, mBuilder.build());

            sendBroadCast();

        }else {

            finished = false;
            if(player !=null) {
                // start continues from the current position, so a paused track resumes where it
                // stopped.
                player.start();

                mRemoteViews.setImageViewResource(R.id.notification_music_player_play, R.drawable.cast_ic_mini_controller_pause);
                mNotificationManager.notify(NOTIF_ID, mBuilder.build());

                sendBroadCast();

                // Every track load creates a new player, so the completion listener has to be set
                // again on the new one.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        Log.d(TAG, "track onCompletion");

                        if(!repeatState.equals(AudioRepeatState.ONE)){ ;

                            try{
                                playNext();
                            }catch (DPException dpe){
                                Log.d(TAG, dpe.getMessage());
                            }
                        }
                    }
                });
            }

            mTrackId = mMusicTrackEntity.getId();
        }
    }


    public void seek(int posn) {
        Log.d(TAG, "seek");
        // Position is in milliseconds; nothing happens without a player.
        if(player !=null) {
            player.seekTo(posn);
        }
    }

    public void pause() {
        // Checking isPlaying first means pausing a stopped player does nothing, not even a
        // broadcast.
        if (isPlaying()) {
            if(player !=null) {
                try {
                    player.pause();
                }catch(IllegalStateException ise) {

                }finally {
                    // Runs in finally so the icon, notification and broadcast update even if pause
                    // threw.
                    mRemoteViews.setImageViewResource(R.id.notification_music_player_play, R.drawable.cast_ic_mini_controller_play);
                    mNotificationManager.notify(NOTIF_ID, mBuilder.build());

                    sendBroadCast();
                }
            }
        }
    }
    public void stop() {
        // Stops and releases only while playing; a paused player is left untouched.
        if (isPlaying()) {

            if(player !=null) {
                try {
                    player.stop();
                    player.release();
                }catch(IllegalStateException ise) {

                }
            }
        }
    }
    public void initServiceWithNewContents(int contentId, int trackId) throws DPException{
        mContentId = contentId;
        mTrackId = trackId;

        // Builds the notification objects first, because loadData posts the notification through
        // initMusicPlayer and play updates it.
        setUpNotification();


        // An existing player is stopped, released and replaced; state errors from an already
        // stopped player are ignored.
        if(player !=null) {
            try {
                player.stop();
                player.release();
            }catch(IllegalStateException ise) {

            }finally {
                player = new MediaPlayer();
            }
        }
        //Track再生ロジックStart

        MusicPlayerService musicService = new MusicPlayerService();
        MusicPlayerEntity musicPlayerEntity = musicService.findPlayerDetail(contentId, trackId);

        // The local result is copied into the static field so getContentId can read it.
        this.musicPlayerEntity = musicPlayerEntity;

        mMusicTrackEntities = musicPlayerEntity .getResultTrackListEntity();
        // Snapshot of the loaded order, used to restore it when shuffle is switched off.
        mMusicTrackEntitiesOrg= new ArrayList<>(mMusicTrackEntities);

        // Linear search for trackId; if it is absent the index stays 0, e.g. ids 7, 9, 12 with
        // trackId 9 give index 1.
        int _index=0;
        this.mDBTrackModelIndex =_index;
        for(MusicTrackEntity musicTrackEntity:mMusicTrackEntities ){
            if(musicTrackEntity.getId()==trackId){
                this.mDBTrackModelIndex =_index;
                break;
            }
            _index++;
        }
        mMusicTrackEntity = musicPlayerEntity.getResultTrackListEntity().get( this.mDBTrackModelIndex);
        loadData(mMusicTrackEntity.getContentsId(), mMusicTrackEntity.getId());
        // Looping is set on the player created inside loadData, because loading replaces the
        // player object.
        if(repeatState.equals(AudioRepeatState.ONE)){
            player.setLooping(true);
        }

        isPlaylistAvailable =true;

        try {
            // prepare runs synchronously; an IOException is rethrown as DPException with code 901.
            player.prepare();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new DPException("901");
        }
        sendBroadCast();

        // play finds the prepared player not playing and starts it.
        play();
    }

    //this is track order change
    public void playWithTrackId(int trackId) throws DPException{
        mTrackId = trackId;

        try{
            if(player !=null) {
                // Reset then release; a player in a bad state may throw here, which is ignored
                // since a new player replaces it next.
                player.reset();
                player.release();
            }
        }catch (IllegalStateException ise){

        }
        player = new MediaPlayer();


        // Same search as in initServiceWithNewContents, but over the current play order, so a
        // shuffled list keeps its order.
        int _index=0;
        this.mDBTrackModelIndex =_index;
        for(MusicTrackEntity musicTrackEntity:mMusicTrackEntities ){
            if(musicTrackEntity.getId()==trackId){
                this.mDBTrackModelIndex =_index;
                break;
            }
            _index++;
        }

        mMusicTrackEntity = mMusicTrackEntities.get( this.mDBTrackModelIndex);
        mTrackId = mMusicTrackEntity.getId();

        loadData(mMusicTrackEntity.getContentsId(), mMusicTrackEntity.getId());

        if(repeatState.equals(AudioRepeatState.ONE)){
            player.setLooping(true);
        }
        isPlaylistAvailable =true;
        try {
            player.prepare();
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage());
            ioe.printStackTrace();
            throw new DPException("901");
        }

        sendBroadCast();

        play();

    }

    /**
     * Private Methods
     */

    public void loadData(int contentId, int trackId) throws DPException{

        // Public entry used by initServiceWithNewContents and playWithTrackId; it only delegates
        // to loadFile.
        loadFile(contentId, trackId);
    }
    /**
     * m4aファイルからデータの読み込み
     *
     */
    private void loadFile(int contentId, int trackId) throws DPException {

        // initMusicPlayer builds a player, sets listeners and posts the notification; the code
        // below then swaps in a fresh player for the same path.
        initMusicPlayer(contentId, trackId);

        // m4aのファイル名からファイル検索用パスを取得
        StringBuffer path = new StringBuffer();
        // 音楽ファイルのDIR
        String musicAlubmDir = DirectoryManager.getInstance().getMusicPath(CurrentUserHelper.getInstance().getUserNo(), contentId);
        // A missing music directory aborts with code 900.
        if(musicAlubmDir == null){
            throw new DPException("900");
        }else{
            path.append(musicAlubmDir).append(DirectoryUtil.SEPARATOR);
        }

        Formatter fm = new Formatter();
        // e.g. album directory D and track 12 give D, the separator, then 12.m4a.
        path.append(fm.format(FILE_EXT, trackId));


        try {
            // The player from initMusicPlayer is released and replaced, so the resulting player
            // has its data source but none of the listeners set there; any failure becomes code
            // 900.
            player.release();
            player = new MediaPlayer();
            //渡す
            player.setDataSource(path.toString());
        } catch (Exception e) {
            throw new DPException("900");

        }


    }

    public void initMusicPlayer(int contentId, int trackId) throws DPException{
        // Releases the old player, then points a new one at a path built the same way as in
        // loadFile.
        if(player !=null) {

            player.release();

        }

        // m4aのファイル名からファイル検索用パスを取得
        StringBuffer path = new StringBuffer();
        // 音楽ファイルのDIR
        String musicAlubmDir = DirectoryManager.getInstance().getMusicPath(CurrentUserHelper.getInstance().getUserNo(), contentId);
        path.append(musicAlubmDir).append(DirectoryUtil.SEPARATOR);

        Formatter fm = new Formatter();
        path.append(fm.format(FILE_EXT, trackId));
        player = new MediaPlayer();
        try {

            // A setDataSource IOException becomes DPException with code 901.
            player.setDataSource(path.toString());
        } catch (IOException e) {
            e.printStackTrace();
            throw new DPException("901");
        }

        /**初期Playerの生成とイベントのバインド*/
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Fills in title, artist and artwork for the entry at mDBTrackModelIndex, so callers move
        // the index before loading.
        updateNotification();

    }

    public void playPrev() throws DPException{
        if (player != null) {
            // With repeat ONE the track restarts; otherwise a position past about one second
            // restarts the track, and near the start it moves back one entry.
            if(repeatState.equals(AudioRepeatState.ONE)){

                player.seekTo(0);

            }else{
                // 再生位置が約1秒を過ぎていれば曲の先頭に戻す
                if(getCurrentTime()>1001.0F){
                    player.seekTo(0);
                }else{
                    // At the first track with repeat NONE the player is torn down and set to null,
                    // the playlist flag cleared, clients told and the notification removed; later
                    // calls do nothing until a new load.
                    if(isFirstCurrentTrack()&&repeatState.equals(AudioRepeatState.NONE)){
                        player.reset();
                        player.release();
                        player = null;
                        isPlaylistAvailable =false;
                        sendBroadCast();
                        clearNotification();

                    }else{
                        player.reset();
                        player.release();
                        player = new MediaPlayer();

                        // With repeat ALL the first entry wraps to the last, e.g. index 0 becomes
                        // 4 in a 5-track list.
                        if (isFirstCurrentTrack()) {
                            mDBTrackModelIndex = mMusicTrackEntities.size()-1;
                        } else {
                            mDBTrackModelIndex--;
                        }
                        mMusicTrackEntity = mMusicTrackEntities.get(mDBTrackModelIndex);
                        // loadFile leaves a player with only its data source set, so prepare and
                        // play follow to start it.
                        loadFile(mMusicTrackEntity.getContentsId(), mMusicTrackEntity.getId());
                        try {
                            player.prepare();
                        }catch (IOException ioe){
                            Log.e(TAG, ioe.getMessage());
                            ioe.printStackTrace();
                            throw new DPException("901");
                        }
                        play();
                    }
                }
            }
        }
    }

    public void playNext() throws DPException{
        if (player != null) {

            // With repeat ONE this only seeks to the start; the player is not restarted here.
            if(repeatState.equals(AudioRepeatState.ONE)){
                player.seekTo(0);

            }else{
                // Past the last track with repeat NONE, playback ends the same way as playPrev at
                // the first track.
                if(isLastCurrentTrack()&&repeatState.equals(AudioRepeatState.NONE)){
                    player.reset();
                    player.release();
                    player = null;
                    isPlaylistAvailable =false;
                    sendBroadCast();
                    clearNotification();

                }else{
                    player.reset();
                    player.release();
                    player = new MediaPlayer();
                    // With repeat ALL the last entry wraps to the first, e.g. index 4 becomes 0 in
                    // a 5-track list.
                    if (isLastCurrentTrack()) {
                        mDBTrackModelIndex = 0;
                    } else {
                        mDBTrackModelIndex++;
                    }
                    mMusicTrackEntity = mMusicTrackEntities.get(mDBTrackModelIndex);
                    loadFile(mMusicTrackEntity.getContentsId(), mMusicTrackEntity.getId());
                    try {
                        player.prepare();
                    } catch (IOException ioe) {
                        Log.e(TAG, ioe.getMessage());
                        ioe.printStackTrace();
                        throw new DPException("901");
                    }

                    play();
                }
            }
        }
    }

    public boolean trackShuffle(boolean isShuffleOnly) {

        // With isShuffleOnly true the current setting is reapplied without toggling it and without
        // overwriting the saved order.
        if(!isShuffleOnly) {
            isShuffle = !isShuffle;
        }

        if(!isShuffle){
            // Restores the saved order and looks up mTrackId so the playing track keeps playing at
            // its new index.
            mMusicTrackEntities = new ArrayList<>(mMusicTrackEntitiesOrg);
            mDBTrackModelIndex =0;
            for(MusicTrackEntity track:mMusicTrackEntities){
                if(track.getId()!=mTrackId){
                    mDBTrackModelIndex++;
                }else{
                    break;
                }
            }
        }else{
            // This snapshots the current order when shuffle is turned on. Reapplying with
            // isShuffleOnly keeps the saved order.
            if(!isShuffleOnly) {
                mMusicTrackEntitiesOrg = new ArrayList<>(mMusicTrackEntities);
            }

            // shuffle keeps the current track at index 0, so playback goes on unchanged.
            shuffle();

        }
        int keyVal;
        UserService service = new UserService();
        // The shuffle setting is saved as 1 or 0; a failed save is ignored and the returned value
        // still reflects the new state.
        if(isShuffle){
            keyVal =1;
        }else {
            keyVal=0;
        }
        try {
            service.updateWithKey(MusicSettingKey.getCategoryCode(), MusicSettingKey.SHUFFLE.toString(), keyVal);
        } catch (DPException dpe) {
        }

        return isShuffle;
    }

    private void shuffle() {

        // Does nothing unless shuffle is on.
        if(isShuffle) {

            List<MusicTrackEntity> shuffleedTrack = new ArrayList<>();

            // Collects every other track so the current one stays out of the shuffle.
            for (MusicTrackEntity track : mMusicTrackEntities) {
                if (track.getId() != mTrackId) {
                    shuffleedTrack.add(track);
                }
            }

            Collections.shuffle(shuffleedTrack);

            // An empty list means no other track exists, so the result holds only the current
            // track.
            if (shuffleedTrack.isEmpty()) {
                shuffleedTrack.add(mMusicTrackEntity);
            } else {
                // 再生中のトラックを先頭に置き、元の先頭は末尾へ
                shuffleedTrack.add(shuffleedTrack.get(0));
                // e.g. with A playing, shuffled B, D, C becomes B, D, C, B and then A, D, C, B.
                shuffleedTrack.set(0, mMusicTrackEntity);
            }

            // The current track now sits at index 0, so playNext continues through the shuffled
            // order.
            mDBTrackModelIndex =0;
            mMusicTrackEntities = shuffleedTrack;
        }

    }


    /**
     * Broadcasting
     */

    public void sendBroadCast(){
        // Sent through LocalBroadcastManager, so it reaches only receivers in this app registered
        // for MUSIC_PLAYER_UPDATE_ACTION.
        Intent intent = new Intent();
        intent.putExtra("BROADCAST_MUSIC_PLAYER", this.mMusicTrackEntity);
        intent.setAction("MUSIC_PLAYER_UPDATE_ACTION");

        intent.putExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", isPlaylistAvailable);

        LocalBroadcastManager.getInstance(AudioPlayerService.this).sendBroadcast(intent);
    }
    /**
     * custom Binder Class
     */
    public class AudioPlayerBinder extends Binder {
        /**
         * Returns the outer instance, so a client in the same process calls the service's methods
         * directly.
         */
        public AudioPlayerService getService() {
            Log.w(TAG, "getService");
            return AudioPlayerService.this;
        }
    }

    public void setRepeatStateNone(){
        // Each repeat setter saves the state and updates looping on the current player; only ONE
        // turns looping on.
        repeatStateChange(AudioRepeatState.NONE);
        if(player !=null) {
            player.setLooping(false);
        }

    }
    public void setRepeatStateALL(){
        repeatStateChange(AudioRepeatState.ALL);
        if(player !=null) {
            player.setLooping(false);
        }

    }
    public void setRepeatStateOne(){
        repeatStateChange(AudioRepeatState.ONE);
        if(player !=null) {
            player.setLooping(true);
        }

    }


    public void setUpNotification(){

        // Creates the manager, views and builder; the content intent opens the player screen, and
        // each button starts this service with an action handled in onStartCommand.
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Intent intentNotif = new Intent(Intent.ACTION_VIEW, Uri.parse("discplus://discplus.local.domain/musicplayer?mode=from_notification"));
        intentNotif.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendIntent;
        // Every PendingIntent here uses request code 0, yet they stay separate because their
        // intents differ by action.
        pendIntent=PendingIntent.getActivity(this, 0, intentNotif, PendingIntent.FLAG_UPDATE_CURRENT);

        mRemoteViews = new RemoteViews(this.getPackageName(), R.layout.custom_notification_small);

        Intent intent2 = new Intent(this, AudioPlayerService.class);
        intent2.setAction(NOTIF_OPERATION_PLAY);
        final PendingIntent pi2 =PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_music_player_play,pi2);

        Intent intent3 = new Intent(this, AudioPlayerService.class);
        intent3.setAction(NOTIF_OPERATION_PREV);
        final PendingIntent pi3 =PendingIntent.getService(this, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_music_player_before,pi3);

        Intent intent4 = new Intent(this, AudioPlayerService.class);
        intent4.setAction(NOTIF_OPERATION_NEXT);
        final PendingIntent pi4 =PendingIntent.getService(this, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_music_player_next,pi4);

        //ラージプレイヤーのintentを投げる
        Intent intent5 = new Intent(this, AudioPlayerService.class);
        intent5.setAction(NOTIF_OPERATION_PLAYER_INTENT);
        final PendingIntent pi5 =PendingIntent.getService(this, 0, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
        // Title, artist and artwork all send the player action, whose branch in onStartCommand
        // opens the player screen.
        mRemoteViews.setOnClickPendingIntent(R.id.notification_music_player_title,pi5);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_music_player_artist,pi5);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_music_player_track_image,pi5);




        mBuilder = new NotificationCompat.Builder(this);
        CharSequence ticker = getResources().getString(R.string.app_name);
        int apiVersion = Build.VERSION.SDK_INT;
        // Before Honeycomb the notification is built directly and cancels on tap; later versions
        // use the builder with an ongoing notification the user cannot swipe away.
        if (apiVersion < Build.VERSION_CODES.HONEYCOMB) {
            mNotification = new Notification(R.drawable.ic_logo_small, ticker, System.currentTimeMillis());
            mNotification.contentView = mRemoteViews;
            mNotification.contentIntent = pendIntent;
            mNotification.defaults |= Notification.DEFAULT_LIGHTS;
            //Notification.FLAG_AUTO_CANCEL 通知タップ後に消える
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mBuilder.setAutoCancel(true);
        } else if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            mBuilder.setSmallIcon(R.drawable.ic_logo_small)
                    .setAutoCancel(false)
                    //上からの通知領域にてタップを削除をできない
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentIntent(pendIntent)
                    .setContent(mRemoteViews)
                    .setTicker(ticker);
            // Built here but not posted; updateNotification posts it.
            mNotification = mBuilder.build();

        }
    }
    private void updateNotification(){
        int api = Build.VERSION.SDK_INT;
        mRemoteViews.setTextViewText(R.id.notification_music_player_title, getPlayingTitle());
        mRemoteViews.setTextViewText(R.id.notification_music_player_artist, getPlayingSubTitle());

        //No image対策
        //urlが存在する場合
        try {
            // Artwork is read from the jacket URI; an IOException falls back to a placeholder and,
            // when a jacket id exists, a Glide download.
            if(getPlayingImageJacketURI()!=null){
                ContentResolver contentResolver = getContentResolver();
                Log.d(TAG,Uri.parse(getPlayingImageJacketURI()).toString());
                InputStream inputStream = contentResolver.openInputStream(Uri.parse(getPlayingImageJacketURI()));
                // inputStream から Bitmap へ
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                mRemoteViews.setImageViewBitmap(R.id.notification_music_player_track_image,bitmap);
                if(inputStream != null) {
                    inputStream.close();
                }
            }


        } catch (IOException e) {
            // The placeholder shows first; Glide's NotificationTarget later sets the downloaded
            // bitmap into the views and re-posts notification NOTIF_ID itself.
            mRemoteViews.setImageViewResource(R.id.notification_music_player_track_image, R.drawable.no_image_long);

            if(getPlayingImageJacketId()!=0){
                NotificationTarget notificationTarget = new NotificationTarget(
                        this,
                        mRemoteViews,
                        R.id.notification_music_player_track_image,
                        mNotification,
                        NOTIF_ID);

                String jacketUrl = APIHelper.getImagePath(getPlayingImageJacketId());
                Glide.with(this)
                        .load(jacketUrl)
                        .asBitmap()
                        .into(notificationTarget);
            }
        }


        // notification を表示
        if (api < Build.VERSION_CODES.HONEYCOMB) {

            mNotificationManager.notify(NOTIF_ID, mNotification);
        } else if (api >= Build.VERSION_CODES.HONEYCOMB) {
            // Rebuilding from the builder puts the changed views into the posted notification.
            mNotification = mBuilder.build();
            mNotificationManager.notify(NOTIF_ID, mNotification);
        }

    }

    public void clearNotification(){
        // Fetches the manager again so this works even when setUpNotification never ran, as when
        // onDestroy is reached without any content loaded.
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if(mNotificationManager!=null){
            Log.w(TAG, "mNotificationManager");

            mNotificationManager.cancel(NOTIF_ID);
        }

    }


};
