package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ExoPlaybackException;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.movieplayer.MediaPlayerErrorException;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

/**
 * Hosts the movie surface, controller, subtitles, ads and analytics for one playlist entry at a
 * time. Playback errors become an SSL or behind-live-window fallback, a skipped ad, or an embedded
 * alert with a status code.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private MoviePlayerParam mMoviePlayerParam = null;

    private MovieSurfaceContainer mSurfaceContainer;
    private SurfaceHolder mSurfaceHolder;
    private MoviePlayerInterface mPlayer;

    private boolean mIsMovieControllerVisible = false;

    private MovieControllerView mMovieControllerView;

    private boolean mHorizontalVideo = false;

    private MediaAnalyticsAdapter mMediaAnalytics;

    private Context mContext;

    private Handler mHandler;

    private SubtitleHandler mSubtitleHandler;

    private MoviePlayerAsset mContentVideoAsset;

    private ContentVideoTracker mContentVideoTracker;

    private int mPlayListIndex = 0;
    private VariantPlaylist mPlayList = null;

    private boolean mShouldAutoPlay = true;

    private AudioFocusHelper mAudioFocusHelper;

    private AdManagerInterface mAdManager;

    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    private AnalyticsGA mAnalyticsGA;

    private PlayerStateChangedListenerHelper mPlayerStateChangedListener = new PlayerStateChangedListenerHelper() {

        @Override
        public void onVideoSizeChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onVideoSizeChanged", "");

            Point p = player.getVideoSize();
            if (null != p) {
                mSurfaceContainer.setVideoSize(p.x, p.y);
                if (mSurfaceHolder != null) {
                    mSurfaceHolder.setFixedSize(p.x, p.y);
                }
                // With no player or no content asset, the content asset's size is reset to 0x0.
                // While an ad plays, the ad's size never overwrites the content asset's size.
                if (mContentVideoAsset == null || mPlayer == null) {
                    if (mContentVideoAsset != null) {
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else if (!isPlayingAdvertisement()) {
                    mContentVideoAsset.setVideoSize(mPlayer.getVideoSize());
                }
            }
        }

        @Override
        public void onBufferingStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onBufferingStarted", "");
            toggleProgressDialog(true);
        }

        @Override
        public void onBufferingCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onBufferingCompleted", "");
            // Buffering that ends in any other state leaves the progress dialog showing.
            if (isPlayInPlayingOrPauseState()) {
                toggleProgressDialog(false);
            }
        }

        @Override
        public void onSeekStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onSeekStarted", "");
            // Both positions stay -1 when info.obj is not a SeekOperation, and -1 is then passed
            // on to analytics and the ad manager.
            int seekFrom = -1;
            int seekPosition = -1;
            if (info.obj != null && info.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation positions = (IPlayerStateChangedListener.SeekOperation)info.obj;
                seekPosition = positions.to;
                seekFrom = positions.from;
            }
            if (isPlayingContentVideo() && mMediaAnalytics != null) {
                mMediaAnalytics.handleSeekStart(seekFrom);
            }
            if (mAdManager != null) {
                // Phase 1 is sent here and phase 2 from onSeekCompleted, bracketing the seek for
                // the ad manager.
                mAdManager.seekContent(seekPosition, 1);
            }
            toggleProgressDialog(true);
            // The skip button stays disabled for the whole seek. Every path in onSeekCompleted
            // that clears the dialog re-enables it.
            mMovieControllerView.setDisableSkipButton(true);
        }

        @Override
        public void onSeekCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onSeekCompleted", "");
            int seekPosition = -1;
            if (info.obj != null && info.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation seekOp = (IPlayerStateChangedListener.SeekOperation)info.obj;
                seekPosition = seekOp.to;
                int from = seekOp.from;
                // An unperformed seek returns early, so no seek end reaches analytics, subtitles
                // or the ad manager, even though phase 1 was already sent.
                if (!seekOp.seekDone) {
                    // Seek was not performed; clear the busy state if playback is in state 4
                    if (mPlayer.getCurrentState() == 4) {
                        toggleProgressDialog(false);
                        mMovieControllerView.setDisableSkipButton(false);
                    }
                    return;
                }
            }
            if (isPlayingContentVideo() && mMediaAnalytics != null) {
                Log.d("Akamai", "call handleSeekEnd");
                mMediaAnalytics.handleSeekEnd(seekPosition);
            }

            toggleProgressDialog(false);
            mMovieControllerView.setDisableSkipButton(false);
            updateProgress();

            if (isMovieControllerVisible()) {
                hideMovieControllerWithDelay(4000);
            }

            if (mSubtitleHandler != null) {
                mSubtitleHandler.refresh();
            }

            if (mAdManager != null) {
                mAdManager.seekContent(seekPosition, 2);
            }
        }

        @Override
        public void onPrepared(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onPrepared", "");
            toggleProgressDialog(false);

            setSurfaceViewVisibility(true);

            // The flag is only ever set to true here, never cleared.
            if (isHorizontalVideo()) {
                mHorizontalVideo = true;
            }

            if ( mPlayer != null ) {
                setupViewController(mPlayer.getAsset());
                mMovieControllerView.setDisableSkipButton(false);
                if (mShouldAutoPlay) {
                    mPlayer.start();
                } else {
                    mPlayer.pause();
                }
                // While an ad plays the overlay is forced hidden and the controller shown.
                // Otherwise an overlay that is showing keeps the controller hidden.
                if (mVideoAccessor.isPlayingAdvertise()) {
                    setOverlayWebViewVisibility(false);
                    showMovieController();
                }
                else if (!isShowingOverlayWebView()) {
                    showMovieController();
                }
                else {
                    // Marked visible first so that hideMovieController() runs from the visible
                    // state.
                    mIsMovieControllerVisible = true;
                    hideMovieController();
                }

                //AnalyticsGA
                if (mAnalyticsGA != null && !isPlayingLinearAd()) {
                    MediaType.MediaStreamType streamType = MediaType.MediaStreamType.UNKNOWN;

                    // DVR is checked before live, so a stream for which both isDVR() and isLive()
                    // hold is reported as DVR.
                    if (mPlayer.isDVR()) {
                        streamType = MediaType.MediaStreamType.DVR;
                    }
                    else if (mPlayer.isLive()) {
                        streamType = MediaType.MediaStreamType.LIVE;
                    }
                    else {
                        streamType = MediaType.MediaStreamType.VOD;
                    }
                    // The content type is assigned before onPrepared() so the prepare event
                    // carries it.
                    mAnalyticsGA.mContentType = mMoviePlayerParam.getContentType();
                    mAnalyticsGA.onPrepared(mPlayer.getDuration());
                    mAnalyticsGA.updateStreamType(streamType);
                }
                Util.logSupportVideoSize(mPlayer.getVideoSize());
            }
        }

        @Override
        protected void onStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onStarted", "");
            // The helper is created on first start and reused, but focus is requested again on
            // every start.
            if ( mAudioFocusHelper == null ) {
                mAudioFocusHelper = new AudioFocusHelper(mContext);
            }
            mAudioFocusHelper.requestAudioFocus();

            // onPlay is reported before the focus check, so a start that is then refused focus is
            // still counted as a play.
            if (mAnalyticsGA != null){
                mAnalyticsGA.onPlay();
            }

            // Without audio focus playback is torn down and shown as error 12005. The focus-change
            // listener and subtitles start only when focus was granted.
            if (!mAudioFocusHelper.hasAudioFocus()) {
                if ( allowBackgroundFunc() ) {
                    toggleBackgroundController(false);
                }
                releasePlayer();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12005)
                        .build();
                performErrorAction(alertViewParam);
            } else {
                mAudioFocusHelper.setAudioFocusChangeListener(mAudioStateChangeListener);
                if (mSubtitleHandler != null) {
                    mSubtitleHandler.startWhenReady();
                }
                updateLastSaveTimeStampWhenDownloadPlayback();
            }
        }

        @Override
        protected void onPaused(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onPaused", "");
            if (mSubtitleHandler != null) {
                mSubtitleHandler.pause();
            }
        }

        @Override
        public void onStateChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onStateChanged", "info=" + info);
            // The base class handles the state first; the activity is notified afterwards, and
            // only if it implements IPlayerStateChangedListener.
            super.onStateChanged(player, info);
            if ( getActivity() instanceof IPlayerStateChangedListener ) {
                ((IPlayerStateChangedListener) getActivity()).onStateChanged(player, info);
            }
        }
    };

    private MoviePlayerInterface.ErrorListener mMoviePlayerErrorListener = new MoviePlayerInterface.ErrorListener() {

        @Override
        public void onError(MoviePlayerInterface player, Exception e) {
            Log.enter(TAG, "onError", "");

            if (e instanceof MediaPlayerErrorException) {
                final MediaPlayerErrorException ex = (MediaPlayerErrorException) e;
                onMediaPlayerError(player, ex.what, ex.extra);
            } else {
                Log.d(TAG, "Playback failed with exception", e);
                if ( allowBackgroundFunc() ) {
                    toggleBackgroundController(false);
                }
                // An ad that fails before it has ever played is dropped. Playback switches to the
                // content asset and ads are queried again, with no error shown.
                if (isPlayingAdvertisement() && !mCurrentMoviePlayerAsset.isPlayedOnce()) {
                    releasePlayer();
                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    queryAd();
                } else {
                    releasePlayer();
                    toggleProgressDialog(false);

                    // Only an ExoPlaybackException that is behind the live window, with a current
                    // asset present, gets a retry. Everything else ends in the 12003 alert with
                    // detail from ExoPlayerErrorStatus.
                    if (retryWithBehindWindowFallback(e, mCurrentMoviePlayerAsset)) {
                        Log.w(TAG, "Behind live Window, try fallback");
                        toggleProgressDialog(true);
                        // Passes false here, whereas the SSL fallback in onMediaPlayerError passes
                        // true. Both then post message 3 to restart.
                        setupContentVideo(false);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                        mHandler.sendEmptyMessage(3);
                    } else {
                        ExoPlayerErrorStatus errorStatus = ExoPlayerErrorStatus.fromException(mContext, e);
                        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12003)
                                .setDetailCode(errorStatus.code)
                                .setDetailMessage(errorStatus.message)
                                .build();
                        performErrorAction(alertViewParam);
                    }
                }
            }
        }

        private boolean retryWithBehindWindowFallback(Exception e, MoviePlayerAsset asset) {
            return e != null && asset != null && e instanceof ExoPlaybackException && isBehindLiveWindow((ExoPlaybackException) e) ;
        }

        private void onMediaPlayerError(MoviePlayerInterface player, int what, int extra) {
            Log.enter(TAG, "onMediaPlayerError", "what=" + what + ", extra=" + extra);

            boolean tryFallback = false;
            // The fallback decision reads player.getAsset(), so it is taken before
            // releasePlayer(). It applies only to the content asset over SSL that has never played
            // once, and isPlayedOnce() is what stops it from repeating.
            if (    mContentVideoAsset != null
                 && player != null
                 && player.getAsset() == mContentVideoAsset
                 && UriUtils.isUrlOverSsl(mContentVideoAsset.getPath())
                 && !mContentVideoAsset.isPlayedOnce()) {
                tryFallback = true;
            }
            releasePlayer();

            toggleProgressDialog(false);

            if ( tryFallback ) {
                Log.w(TAG, "Failed to playback, try fallback");
                toggleProgressDialog(true);
                setupContentVideo(true);
                mCurrentMoviePlayerAsset = mContentVideoAsset;
                mHandler.sendEmptyMessage(3);
            } else {
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12003)
                .setDetailCode(String.valueOf(extra))
                .build();
                performErrorAction(alertViewParam);
            }
        }
    };

    private final LoaderManager.LoaderCallbacks<PlaylistLoader.Result> mPlayListLoaderCb = new LoaderManager.LoaderCallbacks<PlaylistLoader.Result>() {
        @Override
        public Loader<PlaylistLoader.Result> onCreateLoader(int id, Bundle args) {
            Log.enter(TAG, "onCreateLoader", "Loader<PlaylistLoader.Result>");
            String uri = null;
            // With no args the loader gets a null URL.
            if (args != null) {
                uri = args.getString("playlist_url");
            }
            return new PlaylistLoader(mContext, uri);
        }

        @Override
        public void onLoadFinished(Loader<PlaylistLoader.Result> loader, PlaylistLoader.Result result) {
            Log.enter(TAG, "onLoadFinished", "Loader<PlaylistLoader.Result>");

            // The loader is destroyed before the result is examined, so every outcome below,
            // success or error, leaves no finished loader registered under id 302.
            getLoaderManager().destroyLoader(302);

            // A null result maps to Integer.MIN_VALUE, which is nonzero and takes the generic
            // error branch with detail code "-2147483648". So the playlist null check further down
            // only runs on a non-null result.
            int error = result != null ? result.loaderError : Integer.MIN_VALUE;
            // Loader error 1 is routed to the auth-failure path. Any other nonzero code is shown
            // as status 12006 with the code as detail.
            if ( error == 1 ) {
                handleAuthFailed(true, 12006);
            } else if ( error != 0 ) {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12006)
                .setDetailCode(String.valueOf(error))
                .build();
                performErrorAction(alertViewParam);
            } else if ( result.playlist == null ) {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12006)
                .setDetailCode(String.valueOf(Integer.MIN_VALUE))
                .setDetailMessage("Playlist is empty")
                .build();
                performErrorAction(alertViewParam);
            } else {
                mPlayList = result.playlist;
                // Playback starts at the playlist's own first index, not at 0, and the parameters
                // for that entry replace any earlier mMoviePlayerParam.
                mPlayListIndex = mPlayList.getFirstIndex();
                mMoviePlayerParam = (MoviePlayerParam) mPlayList.get(mPlayListIndex);
                Log.d(TAG, "WHAT_INITIALIZE");
                mHandler.sendEmptyMessage(10);
            }
        }

        @Override
        public void onLoaderReset(Loader<PlaylistLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };
}
