/*
 * Shows subtitle tracks for a player. parseJson reads the track list and styling from a JSON
 * config and creates the subtitle view. loadLangs starts a background thread that parses each
 * WebVTT track, and a self-rescheduling message on that thread reads the media clock every 50 ms
 * and posts the current cues to the view on the main thread. Index 0 of both subtitles and labels
 * stands for OFF, so a language index picks the same track in each. refreshContent needs the view
 * from parseJson and the clock from setMediaClock.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttSubtitleParser;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleHandler implements Handler.Callback {
    private static final String TAG = SubtitleHandler.class.getSimpleName();

    private static final String KEY_URL = "url";//JOSNのキー
    private static final String KEY_FONT = "fontFamily";//JOSNのキー
    private static final String KEY_FONT_OLD = "font_family";//JOSNのキー
    private static final String KEY_SUB = "subtitles";//JOSNのキー
    private static final String KEY_SRC = "src";//JOSNのキー
    private static final String KEY_LANG = "label";//JOSNのキー
    private static final String KEY_BG_COLOR = "backgroundColor";
    private static final String KEY_BG_COLOR_OLD = "background_color";
    private static final String KEY_TEXT_COLOR = "color";
    /**
     * Milliseconds between polls of the media clock.
     */
    private static final int UPDATE_INTERVAL = 50;
    private static final int DEFAULT_LABEL = 0;//OFF選択
    /**
     * Static and overwritten by each constructor with the localized text, so all instances share
     * the last one loaded.
     */
    private static String OFF_LABEL = "OFF";
    private static final int UPDATE_TEXT_MESSAGE_WHAT = 1;

    /**
     * Paired with labels: index 0 holds null for OFF, and tracks are appended in the order they
     * finish parsing.
     */
    private ArrayList<ISubtitle> subtitles = new ArrayList<>();//字幕内容
    private ArrayList<SubItem> jsonLangs = new ArrayList<>();//プレーヤーの言語は状態および
    private ArrayList<String> labels = new ArrayList<>();
    private int currentLangIndex = 0;//プレーヤーの言語は状態および
    private Handler mUpdateHandler = new Handler(Looper.getMainLooper());//内容をアップデートします。
    private HandlerThread mLoadCueThread;//言語を読み込みます。
    /**
     * Replaced in loadLangs by a handler on the parser thread with this object as callback; only
     * that handler routes update messages to handleMessage.
     */
    private Handler mLoadCueHandler;
    private SubtitleStateListener stateListener;
    private IMediaClock mMediaClock;

    private SubtitleLayout subtitleView;

    /**
     * Last cues pushed to the view; passed back to findCues and reset to null on a language change
     * or a backward jump.
     */
    private List<? extends Cue> currentCues;

    /**
     * Last next-event index seen; while it and doUpdate are unchanged, refreshContent skips
     * recomputing cues.
     */
    private int mNextEventIndex = -2;
    /**
     * Forces one cue recomputation even when the event index has not moved.
     */
    private boolean doUpdate = false;
    private boolean isPaused = true;

    public SubtitleHandler(Context context){
        Log.v(TAG, "SubtitleHandler");
        OFF_LABEL = context.getString(R.string.subtitle_label_off);
        clearSubtitles();

        mLoadCueHandler = new Handler();

        isPaused = true;
    }

    /**
     * Leaves only the OFF entry at index 0, so a size of 1 means no track has loaded.
     */
    private void clearSubtitles(){
        subtitles.clear();
        subtitles.add(null);
        labels.clear();
        labels.add(OFF_LABEL);
        currentLangIndex = 0;
    }

    public int getLanguage() {
        return currentLangIndex;
    }

    public synchronized void setLanguage(int lang){
        Log.enter(TAG, "setLanguage", "lang="+lang);
        // The effective bound is labels.size(); e.g. with OFF plus two tracks, 0 to 2 are accepted
        // and 3 is ignored.
        if (subtitles.size()!=0) {
            if (lang >= 0 && labels.size() > lang) {
                currentLangIndex = lang;
                doUpdate = true;

                // Dropping the old cues keeps findCues from reusing another track's cues; any
                // pending poll is replaced by an immediate one.
                currentCues = null;
                mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
                mLoadCueHandler.sendEmptyMessage(UPDATE_TEXT_MESSAGE_WHAT);
            }
        }
    }

    /**
     * 字幕のプレーヤーの言語を適切な状態にリセットします。
     */
    public int setDefaultLanguage(){
        Log.enter(TAG, "setDefaultLanguage");
        // Label 0 is OFF.
        setLanguage(DEFAULT_LABEL);
        return DEFAULT_LABEL;
    }

    /**
     * 字幕のプレーヤーの言語を適切な状態にトグルします。
     */
    public synchronized int toggleLanguage(){
        Log.enter(TAG, "toggleLanguage");
        int lang;
        // Cycles through the labels and wraps back to OFF, e.g. with 3 labels: 0→1→2→0.
        if (currentLangIndex == labels.size()-1) {
            lang = 0;
        }else{
            lang = currentLangIndex + 1;
        }
        setLanguage(lang);
        return lang;
    }

    /**
     * トラックの字幕のプレーヤーの言語状態と表示リフレッシュ
     */
    public synchronized void refresh(){
        Log.enter(TAG, "refresh");
        // Forces a redraw at the current position even if no event boundary was crossed.
        doUpdate = true;
        refreshContent();
    }

    public void setMediaClock(IMediaClock mediaClock){
        Log.enter(TAG, "setMediaClock");
        this.mMediaClock = mediaClock;
    }

    /**
     * スレッドが読み込まれるのを開始します。
     */
    public void startWhenReady(){
        Log.enter(TAG, "startWhenReady");
        // Cleared before the message is sent so that handleMessage keeps rescheduling.
        isPaused = false;

        mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
        mLoadCueHandler.sendEmptyMessage(UPDATE_TEXT_MESSAGE_WHAT);
    }

    public void pause(){
        Log.enter(TAG, "pause");
        isPaused = true;

        // Removing the pending message ends the polling loop; one last refresh on the caller's
        // thread shows the cues at the paused position.
        mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);

        refreshContent();
    }

    /**
     * スレッドが読み込まれるのを停止します。
     */
    public void release() {
        Log.enter(TAG, "release");
        pause();

        if(mLoadCueThread!=null){
            // Stops the parser thread's looper, so later update messages are not handled.
            mLoadCueThread.quit();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case UPDATE_TEXT_MESSAGE_WHAT:
                refreshContent();
                // Polling continues only while playing with a track other than OFF; setLanguage or
                // startWhenReady start it again.
                if(!isPaused && currentLangIndex!=0){
                    mLoadCueHandler.sendEmptyMessageDelayed(UPDATE_TEXT_MESSAGE_WHAT, UPDATE_INTERVAL);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private synchronized void refreshContent() {
        // Nothing is drawn while only the OFF placeholder exists.
        if(subtitles.size() > 1){
            ISubtitle subtitle = subtitles.get(currentLangIndex);
            // OFF has a null entry, so the view is cleared.
            if(subtitle == null){
                // Front of the main queue, so the newest cue state is applied before other pending
                // main-thread work.
                mUpdateHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        List<? extends Cue> currentCue = Collections.emptyList();
                        subtitleView.setCues(currentCue);
                    }
                });
            }else{
                if(mMediaClock != null) {
                    final long currentPlayerTime = mMediaClock.getCurrentPosition();
                    final int nextEventIndex = subtitle.getNextEventIndex(currentPlayerTime);
                    // The clock is polled every 50 ms, but cues are recomputed only when an event
                    // boundary is crossed or an update is forced.
                    if (nextEventIndex == mNextEventIndex && !doUpdate) return;
                    doUpdate = false;
                    // A smaller index means playback moved backwards, e.g. 5 to 2, so the old cues
                    // are dropped.
                    if (mNextEventIndex > nextEventIndex) {
                        currentCues = null;
                    }
                    mNextEventIndex = nextEventIndex;
                    // The stored cues are handed over as a WebVttCue list by an unchecked cast.
                    List<? extends Cue> cues = subtitle.findCues(currentPlayerTime, (List<WebVttCue>) currentCues);
                    if (cues == null) {
                        Log.d(TAG, "find cues is null");
                    } else {
                        currentCues = cues;
                        mUpdateHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when it runs, so it shows whatever cues are
                                // current at that moment.
                                subtitleView.setCues(currentCues);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * JsonObjectから字幕の内容を取得します。
     *
     * @param subItem JsonObject
     */
    public boolean parseJson(Context context, JSONObject subItem) throws JSONException {
        Log.enter(TAG, "parseJson");
        Log.v(TAG, "" + subItem);
        if (subItem == null) return false;
        // Created before any track is checked, so the view exists even when this method returns
        // false.
        subtitleView = new SubtitleLayout(context);


        // A missing src array throws JSONException out of this method.
        JSONArray srcs = subItem.getJSONArray(KEY_SRC);
        if (srcs.length() == 0) return false;

        for (int i = 0; i < srcs.length(); i++) {
            String lang = null;
            String linkSub = null;
            // An entry without a label or url is logged and skipped, and the remaining entries are
            // still read.
            try {
                JSONObject src = srcs.getJSONObject(i);
                lang = src.getString(KEY_LANG);
                linkSub = src.getString(KEY_URL);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                continue;
            }
            // Labels are cut to at most 3 characters, and empty ones are dropped.
            lang = cut(lang);
            if (!TextUtils.isEmpty(lang)) {
                jsonLangs.add(new SubItem(lang, linkSub));
            }
        }
        if (jsonLangs.size() == 0) {
            return false;
        }
        try{
            // Only the first array element is used; a missing or bad value is logged and the view
            // is left unchanged.
            String hex = subItem.getJSONArray(KEY_TEXT_COLOR).getString(0);
            subtitleView.setSubtitleTextColor(hex);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        try{
            // The camelCase key is tried first, then the snake_case one.
            JSONArray array = subItem.optJSONArray(KEY_BG_COLOR);
            if(array == null){
                array = subItem.getJSONArray(KEY_BG_COLOR_OLD);
            }
            String hex = array.getString(0);
            subtitleView.setSubtitleBgColor(hex);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        try{
            JSONArray array = subItem.optJSONArray(KEY_FONT);
            if(array == null){
                array = subItem.getJSONArray(KEY_FONT_OLD);
            }
            String fontname = array.getString(0);
            Typeface font = null;
            // An unrecognised name leaves font null, so the view's font is not changed.
            switch (fontname){
                case "normal":
                    font = Typeface.DEFAULT;
                    break;
                case "sans":
                    font = Typeface.SANS_SERIF;
                    break;
                case "serif":
                    font = Typeface.SERIF;
                    break;
                case "monospace":
                    font = Typeface.MONOSPACE;
                    break;
            }
            if(font != null) {
                subtitleView.setSubtitleFont(font);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }

        return true;
    }

    public ArrayList<String> getLabels(){
        Log.enter(TAG, "getLabels");
        return labels;
    }

    /**
     * First three characters, e.g. "English" becomes "Eng" and "ja" stays "ja"; null or empty
     * gives null.
     */
    private String cut(String label){
        if(TextUtils.isEmpty(label))return null;
        return label.substring(0, label.length() < 3 ?label.length():3);
    }

    /**
     * 字幕の言語を読み込みます。
     */
    public void loadLangs(SubtitleStateListener listener){
        Log.enter(TAG, "loadLangs");
        stateListener = listener;
        // onLooperPrepared runs on the new thread before its loop starts, so every track is parsed
        // there in turn before any queued update message is handled.
        mLoadCueThread = new HandlerThread("textParser") {
            @Override
            protected void onLooperPrepared() {
                Log.enter(TAG, "onLooperPrepared");
                for (int i = 0; i < jsonLangs.size(); i++) {
                    if(jsonLangs.get(i) == null)continue;

                    load(i);
                }

                // If no track parsed, only OFF remains and the thread ends.
                if(subtitles.size()<=1){
                    quit();
                }
            }
        };
        mLoadCueThread.start();
        // getLooper waits until the thread's looper exists, then update messages are bound to it
        // with this object as callback.
        mLoadCueHandler = new Handler(mLoadCueThread.getLooper(), this);
    }

    //Cueを読み込む
    private void load(int jsonLangsIndex) {
        Log.enter(TAG, "load");
        WebVttSubtitleParser paser = new WebVttSubtitleParser();
        SubItem lang = jsonLangs.get(jsonLangsIndex);

        ISubtitle subtitle = null;
        try {
            Log.v(TAG,"start parse subtitle: index="+jsonLangsIndex);
            // A failed parse is logged and the track skipped, so labels list only the tracks that
            // loaded.
            subtitle = paser.parse(lang.getURL());
        } catch (ParserException e) {
            Log.e(TAG, e.getMessage());
        }
        if (subtitle != null) {
            // Appended under the same lock as setLanguage and refreshContent so that the indices
            // of subtitles and labels stay paired.
            synchronized (this) {
                subtitles.add(subtitle);
                labels.add(lang.getLanguage());
            }
            // A size of 2 means the first track just loaded, so onReady fires on the main thread
            // and polling starts if playback already began.
            if(subtitles.size()<=2){
                mUpdateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.enter(TAG, "run");
                        if(stateListener != null) {
                            stateListener.onReady(subtitleView);
                        }

                        if(!isPaused){
                            startWhenReady();
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the subtitle view when the first track has loaded.
     */
    public interface SubtitleStateListener{
        public void onReady(SubtitleLayout subtitleView);
    }
}
