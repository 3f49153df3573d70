package jp.co.welnono.ulizaplayer.media;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;
import java.util.Formatter;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

import org.json.JSONException;
import org.json.JSONObject;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private boolean mWaitingReplay = false;

    private EmbeddedAlertView mAlertView;

    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private ContentVideoTracker mContentVideoTracker;

    private CastManager mCastManager;

    private boolean mShouldAutoPlay = true;
    private boolean mIsFirstPlayback = true;

    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    private MovieControllerView mMovieControllerView;

    private boolean mIsMovieControllerVisible = false;

    private MoviePlayerParam mMoviePlayerParam;

    private MoviePlayerInterface mPlayer;
    private MoviePlayerAsset mContentVideoAsset;

    private AdControllerManagerInterface mAdControllerManager;
    private AdManagerInterface mAdManager;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private Handler mHandler;
    private Context mContext;

    public void hideMovieController() {
        Log.enter(TAG, "hideMovieController", "");

        // Pending message 10001 is removed before the early returns, so it is cancelled even when
        // the controller stays visible.
        mHandler.removeMessages(10001);

        // While an alert is showing, the controller is kept on screen.
        if (mAlertView != null && mAlertView.isShowing()) {
            return;
        }

        if (mIsMovieControllerVisible == false) {
            return;
        }

        mIsMovieControllerVisible = false;
        mMovieControllerView.hideThumbnail();
        mMovieControllerView.toggleControllerVisibility(mIsMovieControllerVisible);
        mMovieControllerView.togglePlayPauseButtonVisibility(mIsMovieControllerVisible);
        mMovieControllerView.toggleSkipButtonVisibility(mIsMovieControllerVisible);
        mMovieControllerView.toggleReplayButtonVisibility(mIsMovieControllerVisible);

        if (isPlayingLinearAd()) {
            mMovieControllerView.enableRemainingTimeView(false);
        }
        // This re-enables the VR touch tracking that the normal show path disables while the
        // controller is up.
        setVrTouchTrackingEnabled(true);
    }

    private void _showMovieController() {
        // OverlayWebView が表示されている場合は Controller 関連の操作をさせない
        if (isShowingOverlayWebView()) return;

        if (mAdManager != null) {
            // IMA使用時のリニア広告再生中はMediaControllerを表示しない
            if (mAdManager.isIMA() && isPlayingLinearAd()) {
                // With IMA running a linear ad, the controller is hidden and the flag is cleared,
                // so a later hide call returns early.
                mMovieControllerView.toggleControllerVisibility(false);
                mIsMovieControllerVisible = false;
                return;
            }
        }
        // The flag is set before the branches below, so hideMovieController will run even when
        // those branches hide every button.
        mIsMovieControllerVisible = true;

        mMovieControllerView.toggleControllerVisibility(true);

        // update the state of play pause button (3: playing, 4: paused)
        final boolean isPlaying = mPlayer != null &&
                mPlayer.getCurrentState() == 3;
        // isPaused is used only in the restricted branch, where the play button appears just while
        // paused.
        final boolean isPaused = (mPlayer != null)
                && (mPlayer.getCurrentState() == 4);
        final boolean canPause = mPlayer != null && mPlayer.canPause();
        if (!isAllowShowingController()) {
            // 下部バーを非表示にする
            mMovieControllerView.toggleBottomBarVisibility(false);
            // 再生ボタン更新
            mMovieControllerView.togglePlayPauseButtonImage(isPlaying);
            // 一時停止中のみ再生ボタン表示
            mMovieControllerView.togglePlayPauseButtonVisibility(isPaused);
            // スキップ非表示
            mMovieControllerView.toggleSkipButtonVisibility(false);
        } else if (mMovieControllerView.isProgressVisible()) {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);

            mMovieControllerView.toggleReplayButtonVisibility(false);
        } else {
            setVrTouchTrackingEnabled(false);
            if (mWaitingReplay) {
                mMovieControllerView.togglePlayPauseButtonVisibility(false);
                mMovieControllerView.toggleSkipButtonVisibility(false);

                mMovieControllerView.toggleReplayButtonVisibility(true);

                mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
                mMovieControllerView.toggleSpeedButtonVisibility(false);
                mMovieControllerView.toggleSubtitleButtonVisibility(false);
            } else {
                if (mPlayer == null) {
                    mMovieControllerView.togglePlayPauseButtonVisibility(false);
                    mMovieControllerView.toggleSkipButtonVisibility(false);
                } else {
                    if (isPlaying == false) {
                        mMovieControllerView.togglePlayPauseButtonImage(false);

                        mMovieControllerView.togglePlayPauseButtonVisibility(true);
                        mMovieControllerView.toggleSkipButtonVisibility(true);
                    } else if (canPause && isPlaying) {
                        mMovieControllerView.togglePlayPauseButtonImage(true);

                        mMovieControllerView.togglePlayPauseButtonVisibility(true);
                        mMovieControllerView.toggleSkipButtonVisibility(true);
                    } else {
                        mMovieControllerView.togglePlayPauseButtonVisibility(false);
                        mMovieControllerView.toggleSkipButtonVisibility(false);
                    }

                    if (isPlayingLinearAd()) {
                        mMovieControllerView.enableRemainingTimeView(true);
                        mMovieControllerView.toggleSkipButtonVisibility(false);
                    }
                }
            }
        }
    }

    private void updateSkipViewLabel(int msec, int duration) {
        if (mMovieControllerView != null) {
            // This assumes a current asset whenever the controller view exists; the skip position
            // is compared in the same units as msec.
            int contentAvailableSkip = mCurrentMoviePlayerAsset.getSkippablePosition();
            if (msec < contentAvailableSkip) {
                int extra = duration % 1000;
                // This counts whole seconds left until the skip position, adding the sub-second
                // part of the duration before the integer division truncates. Example: skip at
                // 5000, duration 30400, msec 1200 gives (5000 + 400 - 1200) / 1000 = 4.
                int remaining = (contentAvailableSkip + extra - msec) / 1000;
                mMovieControllerView
                        .setSkipViewLabel(ResourceUtils.getString(
                                mContext,
                                "ad_video_controller_can_skip_later_message",
                                String.valueOf(remaining)), false);
            } else {
                mMovieControllerView.setSkipViewLabel(ResourceUtils.getString(
                        mContext, "ad_video_controller_can_skip_now_message"), true);
            }
        }
    }

    private void updateRemainingTimeLabel(int currentPosition, int duration) {
        if (duration >= 0) {
            String durationStr = stringForTime(duration - currentPosition);

            if (!TextUtils.isEmpty(durationStr)) {
                durationStr = ResourceUtils.getString(
                        mContext, "ad_video_controller_remaining_play_time_message", durationStr);
                mMovieControllerView.setRemainingTimeViewLabel(durationStr);
            }
        }
    }

    private void focusSkipButton() {
        Log.enter(TAG, "focusSkipButton", "");
        MoviePlayerAsset asset = mPlayer == null ? null : mPlayer.getAsset();
        if (asset != null && asset.canSkip(mPlayer)) {
            if (mMovieControllerView != null) {
                mMovieControllerView.focusSkipButton();
            }
        }
    }

    private boolean isSkipButtonFocused() {
        if (mMovieControllerView != null) {
            return mMovieControllerView.isSkipButtonFocused();
        } else {
            return false;
        }
    }

    /**
     * Cast
     */
    private void updateCastButton() {
        Log.enter(TAG, "updateCastButton");
        if (mCastManager != null) {
            Boolean isEnableCast = Boolean
                    .valueOf("true");
            // Cast is enabled only when a player exists in state 2 or higher and no advertisement
            // is playing.
            isEnableCast &= mPlayer != null
                    && mPlayer.getCurrentState() >= 2;
            isEnableCast &= !mVideoAccessor.isPlayingAdvertise();
            mCastManager.setCastButtonEnable(isEnableCast);
        }
    }

    private boolean initializeCast() {
        Log.enter(TAG, "initializeCast");
        boolean connectingCast = false;
        if (mCastManager != null) {
            mCastManager.setUpCastButton(mMovieControllerView.getCastButton());
            // cast接続のリスナーを登録
            mCastManager.setCastManagerListener(mCastManagerListener);
            // 現在のcast状態を取得
            int state = mCastManager.getCastState();
            // 状態が 1, 2 以外の場合はキャストを開始する
            if (state != 1 && state != 2) {
                startCast();
                connectingCast = true;
            }
        }
        return connectingCast;
    }

    private void startCast() {
        Log.enter(TAG, "startCast");
        if (mCastManager != null) {
            int startPosition = 0;
            // The resume position in ms is preferred unless playback had finished; otherwise the
            // parameter's start position is in seconds. Example: 90 becomes 90000.
            if (mContentVideoAsset != null && mContentVideoAsset.getLastPlaybackPosition() > 0
                    && !mContentVideoAsset.isPlaybackFinished()) {
                startPosition = mContentVideoAsset.getLastPlaybackPosition();
            } else if (mMoviePlayerParam != null && mMoviePlayerParam.getStartPosition() > 0) {
                startPosition = mMoviePlayerParam.getStartPosition() * 1000;
            }

            if (mAdControllerManager != null && mAdControllerManager.getAdvertisingInfo() != null) {
                mCastManager.viewerId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
            }

            // An existing tracker is reused; only when there is none is a new beacon set up for
            // the cast session.
            ContentVideoTracker tracker = mContentVideoTracker != null ? mContentVideoTracker : setupContentVideoBeacon(true);
            mCastManager.contentVideoTracker = tracker;

            mCastManager.startCast(mMoviePlayerParam, startPosition);
        }
    }

    private void disconnectCastConnection() {
        Log.enter(TAG, "disConnectCast");
        if (mCastManager != null) {
            mCastManager.releaseCurrentSession();
        }
    }

    private void afterCastStart(int result) {
        Log.enter(TAG, "afterCastStart");
        if (result == 2) {
            // 認証エラーの時
            handleAuthFailed(true, 12001);
        } else {
            String iabErrorMessage;
            if (result == 3) {
                iabErrorMessage = getString(R.string.playbackerror_desc_unsupport_cast_content);
                Log.e(TAG, iabErrorMessage);
                Toast.makeText(mContext, iabErrorMessage, Toast.LENGTH_LONG).show();
            } else if (result != 0) {
                iabErrorMessage = getString(R.string.playbackerror_title_cast_data_error);
                Log.e(TAG, iabErrorMessage);
                Toast.makeText(mContext, iabErrorMessage, Toast.LENGTH_LONG).show();
            }
            // 成功いがい
            if (result != 0) {
                // 切断して、失敗時の後処理
                disconnectCastConnection();
                postProcessLoadCastMediaInfoFailed();
            } else {
                Activity activity = this.getActivity();
                // RESULT_FIRST_USER is 1, so the caller receives result code 3 when cast playback
                // has started.
                activity.setResult(Activity.RESULT_FIRST_USER + 2);
                activity.finish();
            }
        }
    }

    private void postProcessLoadCastMediaInfoFailed() {
        Log.enter(TAG, "postProcessLoadCastMediaInfoFailed");
        if (mContentVideoAsset == null) {
            // Message 10 is sent only when no content asset was loaded before the cast attempt.
            mHandler.sendEmptyMessage(10);
        }

    }

    /**
     * update time lable, position and duration of current playing content
     */
    private void updateTimeLabel(long currentPosition, long duration) {
        String positionStr = null;
        String durationStr = null;

        // During a linear ad both labels are cleared and the live button is left as it is.
        if (isPlayingLinearAd()) {
            mMovieControllerView.updateTimeLabel(null, null);
            return;
        }

        // mPlayer is dereferenced here without a null check, so this method needs a player
        // whenever this first condition is reached. DVR is excluded so that it falls through to
        // its own branch.
        if (duration > 0 && currentPosition >= 0 && currentPosition <= duration && !mPlayer.isDVR()) {
            // show position and duration
            positionStr = stringForTime(currentPosition);
            durationStr = stringForTime(duration);
        } else if (mPlayer != null && mPlayer.isLive()) {
            // show position is "Live"
            positionStr = ResourceUtils.getString(mContext, "ulizaplayer_timelabel_live");
        } else if (mPlayer != null && mPlayer.isDVR()) {
            // DVR shows the live button and only a position label, then returns before the live
            // button is hidden again below.
            mMovieControllerView.toggleLiveButton(true);
            if (currentPosition < 0) {
                // 再生位置が負の場合は 00:00 と表示する
                positionStr = stringForTime(0);
            } else {
                positionStr = stringForTime(currentPosition);
            }

            mMovieControllerView.updateTimeLabel(positionStr, null);
            return;
        }
        mMovieControllerView.toggleLiveButton(false);
        mMovieControllerView.updateTimeLabel(positionStr, durationStr);
    }

    private String stringForTime(long timeMs) {
        // mPlayer is read only when timeMs is negative, so callers passing a non-negative time may
        // have no player. A negative time returns null unless the stream is DVR.
        if (timeMs < 0 && !mPlayer.isDVR()) {
            return null;
        }
        long totalSeconds = timeMs / 1000;

        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);

        // The builder is shared by every instance and the formatter appends to it, so it must be
        // cleared before each format or earlier text would stay in front. Example: 3725000 ms
        // gives 3725 s, which is 1 h 2 min 5 s, so "1:02:05"; 125000 ms gives "02:05".
        mFormatBuilder.setLength(0);
        return hours > 0 ?
                mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
                mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns null when jsonStr is not a JSON object or name is missing or not an object, because
     * the exception is swallowed.
     */
    private String getSubJsonStr(String jsonStr, String name) {
        String subStr = null;
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            JSONObject sub = jObj.getJSONObject(name);
            if (sub != null) {
                subStr = sub.toString();
            }
        } catch (JSONException e) {
            // Do nothing.
        }
        return subStr;
    }


    public OverlayWebViewJSBuilder getJSBuilder(String eventName) {
        OverlayWebViewJSBuilder builder = new OverlayWebViewJSBuilder();
        builder.setEvent(eventName);

        // adstart イベントでは広告再生中として扱う
        if (eventName.equals("adstart")) {
            builder.setIsAd(true);
            builder.setPlaybackStatus(true);
        } else {
            // A negative content duration is also reported as an ad.
            if (mContentVideoAsset != null && mContentVideoAsset.getDuration() < 0) {
                builder.setIsAd(true);
            } else {
                builder.setIsAd(isPlayingAdvertisement());
            }
            if (mPlayer != null) {
                builder.setPlaybackStatus(mPlayer.isPlaying());
            } else {
                builder.setPlaybackStatus(false);
            }
        }

        if (mContentVideoAsset != null) {
            builder.setTitle(mContentVideoAsset.getTitle())
                    .setUrl(mContentVideoAsset.getPath());
            // Position is in seconds. It is -1 when unknown, -1 for live or DVR unless an ad is
            // playing (then 0), and it is clamped to the duration. Example: 12345 ms gives 12.345.
            if (mContentVideoAsset.getLastPlaybackPosition() < 0) {
                builder.setPosition(-1);
            } else if (mContentVideoAsset.isLive() || mContentVideoAsset.isDVR()) {
                // CMを再生中の場合は0にする
                if (isPlayingAdvertisement()) {
                    builder.setPosition(0);
                } else {
                    builder.setPosition(-1);
                }
            } else if (mContentVideoAsset.getDuration() <
                    mContentVideoAsset.getLastPlaybackPosition()) {
                // コンテンツの再生時間よりも再生位置の値が大きい場合は
                // 再生時間をセット
                builder.setPosition(new Float(mContentVideoAsset.getDuration()) / 1000);
            } else {
                builder.setPosition(new Float
                        (mContentVideoAsset.getLastPlaybackPosition()) / 1000);
            }

            // Duration is -1 for DVR or a negative duration, so the script never sees a DVR
            // length.
            if (mContentVideoAsset.getDuration() >= 0 && !mContentVideoAsset.isDVR()) {
                builder.setDuration(new Float(mContentVideoAsset.getDuration()) / 1000);
            } else {
                builder.setDuration(-1);
            }

            // At position 0 only the "play" event reports the real stream type; every other event
            // reports unknown, and so does a duration of -1.
            if (mContentVideoAsset.getLastPlaybackPosition() == 0) {

                if (eventName.equals("play")) {
                    if (mContentVideoAsset.getDuration() == -1)
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
                    else if (mContentVideoAsset.isDVR())
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
                    else if (mContentVideoAsset.isLive())
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
                    else
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);

                } else
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
            } else {

                if (mContentVideoAsset.isDVR())
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
                else if (mContentVideoAsset.isLive())
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
                else
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);

            }

            // If it cannot acquire video size, it sets (0, 0).
            if (mContentVideoAsset != null && mContentVideoAsset.getVideoSize() != null) {
                builder.setVideoSize(mContentVideoAsset.getVideoSize());
            } else {
                builder.setVideoSize(new Point(0, 0));
            }
        }

        String sid = null;
        if (mContext != null) {
            sid = SessionIdManager.getSessionId(mContext);
            builder.setSid(sid);
            // Orientation is set only while the fragment is attached; otherwise getResources would
            // throw.
            if (isAdded() && getResources() != null &&
                    getResources().getConfiguration() != null) {
                builder.setOrientation(getResources().getConfiguration().orientation);
            }
        }

        // 1: foreground, 0: background
        builder.setAppStatus(isResumed() ? 1 : 0);
        builder.setIsFirstPlayback(mIsFirstPlayback);

        return builder;
    }


    public void playPlayback() {
        if (isContentVideoCompleted() && mWaitingReplay) {
            mMovieControllerViewListener.onReplayClicked();
        } else if (mPlayer != null && (mPlayer.getCurrentState() == 4 ||
                mPlayer.getCurrentState() == 2)) {
            mShouldAutoPlay = true;

            // Precedence makes this isLive() || (isDVR() && !withinWindow): live streams always
            // jump to the live edge on resume, while DVR only jumps when playback has fallen
            // outside the live window.
            if (mPlayer.isLive() || mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow()) {
                mPlayer.seekToLivePosition(false);
            }

            mPlayer.start();
        }
    }

    public void pausePlayback() {
        if (mPlayer != null && mPlayer.isPlaying() && mPlayer.canPause()) {
            mPlayer.pause();
        }
    }

    public void seekPlayback(int position) {
        // Seeking is ignored for DVR streams.
        if (mPlayer != null && !mPlayer.isDVR()) {
            mPlayer.seekTo(position);
        }
    }

    public void stopPlayback() {
        closePlayer();
    }

    // コントローラー非表示時に Nav の表示を切り替える
    public void setNavVisibility(boolean visibility) {
        // Nav visibility changes only while the controller is hidden.
        if (mMovieControllerView != null &&
                (!isMovieControllerVisible())) {
            mMovieControllerView.setNavVisibility(visibility);
        }
    }

    private Boolean isOverlayWebViewAvailable() {
        return mOverlayWebViewFragmentController != null ?
                mOverlayWebViewFragmentController.isOverlayWebViewAvailable() : false;
    }

    private Boolean isShowingOverlayWebView() {
        return mOverlayWebViewFragmentController != null ?
                mOverlayWebViewFragmentController.isShowingOverlayWebView() : false;
    }

    private void setOverlayWebViewVisibility(boolean visibility) {
        if (mOverlayWebViewFragmentController != null) {
            mOverlayWebViewFragmentController.setOverlayWebViewVisibility(visibility);
        }
    }

    private void seekToLivePosition() {
        // ライブ位置から 60 秒以上遅れている場合はライブ位置へシークする
        if (mPlayer != null) {
            // The threshold is 60 s before the end. Example: duration 600000 gives 540000, so a
            // position of 540000 or earlier seeks. updateLiveButton uses the complementary test (>
            // threshold), so at any position exactly one of "seek" or "halo" applies.
            long ThresholdLivePosition = mPlayer.getDuration() - 60000L;
            if (ThresholdLivePosition >= mPlayer.getCurrentPosition()) {
                mPlayer.seekToLivePosition(true);
            }
        }
    }

    private void updateLiveButton() {
        // ライブ位置から 60 秒以内であれば Halo を表示する
        if (mMovieControllerView != null && mPlayer != null) {
            long ThresholdLivePosition = mPlayer.getDuration() - 60000L;

            if (mPlayer.getCurrentPosition() > ThresholdLivePosition) {
                mMovieControllerView.toggleHaloTolivebutton(true);
            } else {
                mMovieControllerView.toggleHaloTolivebutton(false);
            }
        }
    }

    public boolean isInBackground() {
        // Any state that is not resumed counts as background, including a paused but visible
        // fragment.
        return !isResumed();
    }

    /**
     * バックグラウンドで再生中かどうかを返す
     */
    public boolean isBackgroundPlayback() {
        return mPlayer != null && isInBackground() && mPlayer.isPlaying();
    }

    private boolean allowBackgroundFunc() {
        // 条件は以下
        // 1. オプションで有効にされていること
        // 2. WIDEVINE_WVM 再生でないこと
        // 3. プレイリスト再生でないこと
        // 4. ユーザによって有効にされていること
        // 5. パラメータで無効にされていないこと
        // 6. 広告URLが設定されていないこと
        // 7. パノラマ再生でないこと
        return mMoviePlayerParam != null
                && AppOption.isBackgroundPlaybackSupported()
                && mMoviePlayerParam.getContentType() != MediaType.MediaContentType.WIDEVINE_WVM
                && !mMoviePlayerParam.isPlayList()
                && AppSettings.allowBackgroundPlaybackByUser()
                && !mMoviePlayerParam.ismDisableBackgroundPlayback()
                && (mAdManager == null || TextUtils.isEmpty(mAdManager.getAdUrl()))
                && !isPanorama();
    }

    /**
     * Controllerサービスに通知する<br>
     */
    private void toggleBackgroundController(boolean showBGController) {
        Log.enter(TAG, "toggleBackgroundController");
        if (mContentVideoAsset == null) return;
        if (allowBackgroundFunc()) {
            Uri.Builder builder = new Uri.Builder().scheme("scheme_uliza_bg_controller")
                    .path("fragment2BGController")
                    .appendQueryParameter("key_show_bg_controller", String.valueOf(showBGController));
            if (showBGController) {
                // Showing needs a player and a live activity, but the hide message is sent without
                // these checks.
                if (mPlayer == null || getActivity().isFinishing()) return;
                // 表示の場合は再生状態とタイトルも渡す
                String title = "";
                if (!TextUtils.isEmpty(mContentVideoAsset.getTitle())) {
                    title = mContentVideoAsset.getTitle();
                }
                builder = builder.appendQueryParameter("player_info_isPlaying", String.valueOf(mPlayer.isPlaying()))
                        .appendQueryParameter("player_info_title", title);
            }
            Intent intent = new Intent(mContext, BGControllerService.class);
            intent.setData(builder.build());
            BGControllerService.sendNotificationToService(mContext, intent);
        }
    }

    /**
     * appstatuschange イベントを通知する
     */
    public void appStatusChanged() {
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("appstatuschange"));
        }
    }

    public void setIsFirstPlayback(boolean isFirstPlayback) {
        // This value is sent as isFirstPlayback in every builder made by getJSBuilder.
        this.mIsFirstPlayback = isFirstPlayback;
    }

}
