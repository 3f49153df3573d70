package jp.co.welnono.ulizaplayer.media;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.SeekBar;
import java.util.List;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * Hosts the movie player together with its controller view and gesture handling, and serves as a
 * companion ad slot. User input reaches the player directly or through mHandler messages.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
	protected static final String TAG = MoviePlayerFragment.class.getSimpleName();
	private Handler mHandler;

	// ads
	private AdManagerInterface mAdManager;
	private ClickThroughHandler mClickThroughHandler;

	// analytics and tracking
	private AnalyticsGA mAnalyticsGA;
	private MediaAnalyticsAdapter mMediaAnalytics;
	private ContentVideoTracker mContentVideoTracker;
	private VideoTracker mCurrentMediaTracker;

	// movie player
	private MoviePlayerInterface mPlayer;
	private MoviePlayerParam mMoviePlayerParam;
	private MoviePlayerAsset mContentVideoAsset;
	private PlayerFragmentCallback mPlayerFragmentCallback;
	private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;
	private SubtitleHandler mSubtitleHandler;
	private boolean mShouldInitialize = false;
	private boolean mWaitingReplay = false;
	private MovieThumbnailData mMovieThumbnailData = null;

	// variant
	private int mPlayListIndex = 0; // Default index in VariantPlaylist
	private VariantPlaylist mPlayList = null;
	/**
	 * Duration of the first-index variant. It is captured before switching away from that variant,
	 * because the seek label maps progress onto it while another speed variant is playing.
	 */
	private int mFirstIndexVariantDuration = 0;
	private int mChangeContentPosition = 0;
	/**
	 * Starts at -1, which is not in the rate list, so indexOf returns -1 and the first speed press
	 * selects the first rate.
	 */
	private float currentPlaybackRate = -1.0f;
	private boolean mShouldAutoPlay = true;

	// movie controller view
	private MovieControllerView mMovieControllerView;
	private MovieControllerView.MovieControllerViewListener mMovieControllerViewListener = new MovieControllerView.MovieControllerViewListener() {

		@Override
		public void onCloseClicked() {
			String methodName = "onCloseClicked";
			Log.enter(TAG, methodName, "");

			// send close message
			Log.d(TAG, "WHAT_CLOSE_PLAYER");
			// The log names this message WHAT_CLOSE_PLAYER. Analytics end is reported after it is
			// queued.
			MoviePlayerFragment.this.mHandler.sendEmptyMessage(2);

			// notify analytics of the end of playback
			if (MoviePlayerFragment.this.mAnalyticsGA != null) {
				MoviePlayerFragment.this.mAnalyticsGA.onEnd();
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// remove delayed message
			MoviePlayerFragment.this.mHandler.removeMessages(10001);
			MoviePlayerFragment.this.mHandler.removeMessages(10002);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only drags by the user move the thumbnail and label; programmatic progress updates
			// are ignored.
			if (MoviePlayerFragment.this.mPlayer == null || !fromUser) {
				return;
			}

			// ----- for Thumbnail -----
			if (MoviePlayerFragment.this.mMovieThumbnailData != null) {
				// Ratio runs from 0 to 1 across the bar, e.g. progress 250 of max 1000 gives 0.25.
				float ratio = (float) progress / bar.getMax();
				MoviePlayerFragment.this.mMovieControllerView.updateThumbnail(
								MoviePlayerFragment.this.mMovieThumbnailData.getBitmap(ratio), ratio);
			}

			// ----- update time label -----
			long duration = MoviePlayerFragment.this.mPlayer.getDuration();
			// No usable duration yet, so the time label is left as it is.
			if (duration <= 0) {
				return;
			}

			double speed = MoviePlayerFragment.this.mMoviePlayerParam.getSpeed();
			// On the first-index speed, progress maps onto the current duration. For example,
			// 120000 ms with progress 250 of 1000 gives 30000 ms. On any other speed it maps onto
			// the first variant's duration, so the label keeps one timeline.
			if (Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE.doubleValue()) == 0) {
				long newPosition = (duration * progress) / bar.getMax();
				MoviePlayerFragment.this.updateTimeLabel(newPosition, duration);
			} else {
				// The cast to long happens before the multiply, so the int duration times progress
				// cannot overflow.
				long newPosition = ((long) MoviePlayerFragment.this.mFirstIndexVariantDuration * progress) / bar.getMax();
				MoviePlayerFragment.this.updateTimeLabel(newPosition, MoviePlayerFragment.this.mFirstIndexVariantDuration);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if (MoviePlayerFragment.this.mPlayer != null) {
				long duration = MoviePlayerFragment.this.mPlayer.getDuration();
				long newPosition = (duration * bar.getProgress()) / bar.getMax();

				MoviePlayerFragment.this.mPlayer.seekTo((int) newPosition);
				MoviePlayerFragment.this.mMovieControllerView.hideThumbnail();
			}
		}

		@Override
		public void onPlayPauseClicked() {
			String methodName = "onPlayPauseClicked";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer != null) {
				if (!MoviePlayerFragment.this.isSurfaceViewHidden()) {
					if (MoviePlayerFragment.this.mPlayer.isPlaying()) {
						if (MoviePlayerFragment.this.mPlayer.canPause()) {
							MoviePlayerFragment.this.mPlayer.pause();
							// Pause is reported to media analytics only for content video, not for
							// ads.
							if (MoviePlayerFragment.this.isPlayingContentVideo() && MoviePlayerFragment.this.mMediaAnalytics != null) {
								MoviePlayerFragment.this.mMediaAnalytics.handlePause();
							}
						}
					} else {
						// show auto play
						MoviePlayerFragment.this.mShouldAutoPlay = true;
						if (MoviePlayerFragment.this.mPlayer.getCurrentState() == 4
										|| MoviePlayerFragment.this.mPlayer.getCurrentState() == 2) {
							// check for Live click case
							if (MoviePlayerFragment.this.mPlayer.isLive()
											|| (MoviePlayerFragment.this.mPlayer.isDVR()
															&& !MoviePlayerFragment.this.mPlayer.isPlayingWithinLiveWindow())) {
								MoviePlayerFragment.this.mPlayer.seekToLivePosition(false);
							}

							MoviePlayerFragment.this.mPlayer.start();

							if (MoviePlayerFragment.this.isPlayingContentVideo() && MoviePlayerFragment.this.mMediaAnalytics != null) {
								// resume video tracking
								MoviePlayerFragment.this.mMediaAnalytics.handleResume();
							}

							showMovieController();

							if (MoviePlayerFragment.this.mAdManager != null) {
								// With IMA, the play/pause and skip buttons are hidden after
								// resuming.
								if (MoviePlayerFragment.this.mAdManager.isIMA()) {
									MoviePlayerFragment.this.mMovieControllerView.togglePlayPauseButtonImage(true);
									MoviePlayerFragment.this.mMovieControllerView.togglePlayPauseButtonVisibility(false);
									MoviePlayerFragment.this.mMovieControllerView.toggleSkipButtonVisibility(false);
								}
							}


						} else if ((MoviePlayerFragment.this.mPlayer.getCurrentState() == 5)) {
							// The log names this message WHAT_PREPARE_PLAYER.
							Log.d(TAG, "WHAT_PREPARE_PLAYER 2");
							MoviePlayerFragment.this.mHandler.sendEmptyMessage(3);
						}
					}
				}
			}
		}

		@Override
		public void onSkipForwardButtonClicked() {
			String methodName = "onSkipForwardButtonClicked";
			Log.enter(TAG, methodName, "");

			// forward
			seekForwardWithSkipOffset();
		}

		@Override
		public void onSkipBackwardButtonClicked() {
			String methodName = "onSkipBackwardButtonClicked";
			Log.enter(TAG, methodName, "");

			// back
			seekBackWardWithSkipOffset();
		}

		@Override
		public void onSkipClicked() {
			String methodName = "onSkipClicked";
			Log.enter(TAG, methodName, "");
			
			skipCurrentMedia();

		}

		@Override
		public void onOpenWebPageClicked() {
			String methodName = "onOpenWebPageClicked";
			Log.enter(TAG, methodName, "");

			// The click is tracked before the page opens. Both steps read from mPlayer.
			if (MoviePlayerFragment.this.mCurrentMediaTracker != null
							&& MoviePlayerFragment.this.mCurrentMediaTracker instanceof LinearAdTrackerAdapter) {
				((LinearAdTrackerAdapter) MoviePlayerFragment.this.mCurrentMediaTracker).onOpenClickThroughUrl(
								MoviePlayerFragment.this.mPlayer.getCurrentPosition(), 0);
			}

			if (MoviePlayerFragment.this.mClickThroughHandler != null) {
				MoviePlayerFragment.this.mClickThroughHandler.openClickThrough(
								MoviePlayerFragment.this.mPlayer.getAsset().getWebPageUrl());
			}
		}

		@Override
		public void onChangeContentSpeed() {
			String methodName = "onChangeContentSpeed";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer == null) {
				return;
			}

			if (MoviePlayerFragment.this.isPlayInPlayingOrPauseState()) {
				if (isPlaybackRateAvailableByIntentParams()) {
					// Live streams keep their rate. DVR near the live edge also keeps it, as the
					// log explains.
					if (MoviePlayerFragment.this.mPlayer.isLive()) {
						// No need to change the playbackRate in Live.
						return;
					} else if (MoviePlayerFragment.this.mPlayer.isDVR() && MoviePlayerFragment.this.mPlayer.isPlayingWithinDurationToResetPlaybackRate()) {
						Log.d(TAG, "Do not change the playbackRate because it may be out off live windows");
						return;
					}

					List<Float> speedSet = MoviePlayerFragment.this.mMoviePlayerParam.getPlaybackRates();

					// With rates [1.0, 1.5, 2.0], a current rate of -1 selects 1.0, and 2.0 wraps
					// back to 1.0. indexOf compares the boxed float for exact equality.
					int currentPlaybackPosition = speedSet.indexOf(MoviePlayerFragment.this.currentPlaybackRate);
					if (currentPlaybackPosition >= speedSet.size() - 1) {
						MoviePlayerFragment.this.currentPlaybackRate = speedSet.get(0);
					} else {
						MoviePlayerFragment.this.currentPlaybackRate = speedSet.get(currentPlaybackPosition + 1);
					}

					MoviePlayerFragment.this.mPlayer.setPlaybackRate(MoviePlayerFragment.this.currentPlaybackRate);

					if (MoviePlayerFragment.this.mMovieControllerView != null) {
						MoviePlayerFragment.this.mMovieControllerView.setSpeedButtonValue(MoviePlayerFragment.this.currentPlaybackRate);
						MoviePlayerFragment.this.mMovieControllerView.toggleSpeedButtonVisibility(true);
					}

					if (MoviePlayerFragment.this.mContentVideoTracker != null) {
						// The rate change is sent to the tracker only in state 3. Other states
						// skip the event.
						if (MoviePlayerFragment.this.mPlayer.getCurrentState() == 3) {
							MoviePlayerFragment.this.mContentVideoTracker.addQueryParam("playbackrate",
											String.valueOf(MoviePlayerFragment.this.currentPlaybackRate));
							MoviePlayerFragment.this.mContentVideoTracker.sendChangePlaybackRateEvent(
											MoviePlayerFragment.this.mContentVideoAsset.getLastPlaybackPosition());
						}
					}

					// save current position
					if (MoviePlayerFragment.this.mPlayer != null) {
						int currentPosition = MoviePlayerFragment.this.mPlayer.getCurrentPosition();
						saveCurrentPosLocalPlayback(currentPosition, methodName);
					}
				} else {
					// Clears every pending message and runnable before the player is released, so
					// nothing queued acts on it.
					MoviePlayerFragment.this.mHandler.removeCallbacksAndMessages(null);

					toggleProgressDialog(true);

					int lastPosition = MoviePlayerFragment.this.mPlayer.getCurrentPosition();

					double lastSpeedValue = MoviePlayerFragment.this.mMoviePlayerParam.getSpeed();
					int firstIndex = MoviePlayerFragment.this.mPlayList.getFirstIndex();
					// The first variant's duration is captured here, while its player still
					// exists.
					if (MoviePlayerFragment.this.mPlayListIndex == firstIndex) {
						MoviePlayerFragment.this.mFirstIndexVariantDuration = MoviePlayerFragment.this.mPlayer.getDuration();
					}

					releasePlayer();

					int nextIndex = MoviePlayerFragment.this.mPlayList.getNextIndex(MoviePlayerFragment.this.mPlayListIndex);

					MoviePlayerFragment.this.mPlayListIndex = nextIndex;
					MoviePlayerFragment.this.mMoviePlayerParam = (MoviePlayerParam) MoviePlayerFragment.this.mPlayList.get(nextIndex);
					MoviePlayerFragment.this.mMovieControllerView.setSpeedButtonValue(MoviePlayerFragment.this.mMoviePlayerParam.getSpeed());
					MoviePlayerFragment.this.mMovieControllerView.toggleSpeedButtonVisibility(true);
					// Position is rescaled between speed variants. For example, 60000 ms at speed
					// 1.0 becomes 60000 / 2.0 * 1.0 = 30000 ms in the 2.0 variant.
					int tempLastPosition = (int) (lastPosition / MoviePlayerFragment.this.mMoviePlayerParam.getSpeed() * lastSpeedValue);
					MoviePlayerFragment.this.mChangeContentPosition = tempLastPosition;
					// The session cookie is restored only when the new variant has a non-empty
					// sid.
					if (!TextUtils.isEmpty(((MoviePlayerParam) MoviePlayerFragment.this.mPlayList.get(nextIndex)).getSid())) {
						WebApiHelper.restoreSessionIdInCookie(
										MoviePlayerFragment.this.getActivity(),
										((MoviePlayerParam) MoviePlayerFragment.this.mPlayList.get(nextIndex)).getSid());
					}
					// The flag is set before WHAT_INITIALIZE is queued, so the handler sees it
					// when the message runs.
					MoviePlayerFragment.this.mShouldInitialize = true;

					Log.d(TAG, "WHAT_INITIALIZE");
					MoviePlayerFragment.this.mHandler.sendEmptyMessage(10);
				}
				// hide MovieControllerView after four sec
				hideMovieControllerWithDelay(4000);
			}
		}

		@Override
		public void onChangeSubtitle() {
			String methodName = "onChangeSubtitle";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mSubtitleHandler != null) {
				int num = MoviePlayerFragment.this.mSubtitleHandler.toggleLanguage();
				// The index returned by toggleLanguage selects the label shown.
				String label = (String) MoviePlayerFragment.this.mSubtitleHandler.getLabels().get(num);
				MoviePlayerFragment.this.mMovieControllerView.setSubtitle(label);

				// hide MovieControllerView after four sec
				hideMovieControllerWithDelay(4000);
			}
		}

		@Override
		public void onLiveButtonClicked() {
			String methodName = "onLiveButtonClicked";
			Log.enter(TAG, methodName, "");

			// seek to live position
			seekToLivePosition();
		}

		@Override
		public void onFullscreenClicked() {
			String methodName = "onFullscreenClicked";
			Log.enter(TAG, methodName, "");

			toggleFullscreen();
		}

		@Override
		public void onCardBoardViewClicked() {
			String methodName = "onCardBoardViewClicked";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer != null) {
				// Cardboard mode applies only to VRPlayer. Other players ignore the click.
				if (MoviePlayerFragment.this.mPlayer instanceof VRPlayer) {
					VRPlayer vrPlayer = (VRPlayer) MoviePlayerFragment.this.mPlayer;
					vrPlayer.setCardBoardViewMode();
				}
			}
		}
		
		@Override
		public void onReplayClicked() {
			String methodName = "onReplayClicked";
			Log.enter(TAG, methodName, "");

			MoviePlayerFragment.this.mWaitingReplay = false;
			MoviePlayerFragment.this.mShouldAutoPlay = true;

			// Dropping the analytics object resets its media state for the replay.
			if (MoviePlayerFragment.this.mAnalyticsGA != null) {
				// reset media
				MoviePlayerFragment.this.mAnalyticsGA = null;
			}

			if (MoviePlayerFragment.this.mPlayerFragmentCallback != null) {
				MoviePlayerFragment.this.mPlayerFragmentCallback.onReplayPlayback();
			}

			// Posted so the ad cleanup and prepare run after the current click has finished.
			MoviePlayerFragment.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.enter(TAG, "run", "");
					// if ad is playing and replay clicked, should clean everything about ad
					if (MoviePlayerFragment.this.mAdManager != null) {
						// An IMA ad manager is stopped and rebuilt from scratch. Other ad managers
						// are only seeked.
						if (MoviePlayerFragment.this.mAdManager.isIMA()) {
							MoviePlayerFragment.this.mAdManager.stopContent();
							MoviePlayerFragment.this.mAdManager = null;
							initAdManager();
						} else {
							MoviePlayerFragment.this.mAdManager.seekContent(1, 3);
						}
					}

					toggleProgressDialog(true);

					Log.d(TAG, "WHAT_PREPARE_PLAYER 3");
					MoviePlayerFragment.this.mHandler.sendEmptyMessage(3);
				}
			});
		}

		@Override
		public void onShownNavigation() {
			String methodName = "onShownNavigation";
			Log.enter(TAG, methodName, "");

			// The controller is shown on navigation unless an IMA ad manager is active.
			if (MoviePlayerFragment.this.mAdManager == null || !MoviePlayerFragment.this.mAdManager.isIMA()) {
				showMovieController();
			}
		}
	};



	protected final MovieGestureHandler.OnGestureDetectedListener mGestureListener = new MovieGestureHandler.OnGestureDetectedListener() {

		@Override
		public void onFlingRightToLeft() {
			String methodName = "onFlingRightToLeft";
			Log.enter(TAG, methodName, "");

			// Flings are ignored in panorama mode, when the controller is not allowed, and during
			// a linear ad.
			if (isPanorama() || !isAllowShowingController()) {
				return;
			}

			if (isPlayingLinearAd()) {
				return;
			}

			// back
			seekBackWardWithSkipOffset();
		}

		@Override
		public void onFlingLeftToRight() {
			String methodName = "onFlingLeftToRight";
			Log.enter(TAG, methodName, "");

			if (isPanorama() || !isAllowShowingController()) {
				return;
			}

			if (isPlayingLinearAd()) {
				return;
			}

			// forward
			seekForwardWithSkipOffset();
		}

		@Override
		public void onSingleTap() {
			String methodName = "onSingleTap";
			Log.enter(TAG, methodName, "");
		}

		@Override
		public void onDoubleTap(MotionEvent e) {
			String methodName = "onDoubleTap";
			Log.enter(TAG, methodName, "");

			if (isPanorama()) {
				return;
			}
			// portrait and expand switching
			togglePlayerPortraitExpand(e);
		}

		@Override
		public void onLongPress() {
			String methodName = "onLongPress";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer == null) {
				return;
			}

			// When the controller is not allowed, a long press can still resume a paused player,
			// but it cannot pause a playing one.
			if (!isAllowShowingController() && MoviePlayerFragment.this.mPlayer.isPlaying()) {
				return;
			}

			// In panorama mode, a long press acts only while the controller is visible.
			if (isPanorama() && !isMovieControllerVisible()) {
				// skip when VRPlayer and Controller is invisible
				return;
			}

			// play pause
			if (MoviePlayerFragment.this.mPlayer.isPlaying()) {
				if (MoviePlayerFragment.this.mPlayer.canPause()) {
					MoviePlayerFragment.this.mPlayer.pause();
				}
			} else {
				// show auto play
				MoviePlayerFragment.this.mShouldAutoPlay = true;
				// auto start
				// check for Live click case
				if (MoviePlayerFragment.this.mPlayer.isLive()
								|| (MoviePlayerFragment.this.mPlayer.isDVR()
								&& !MoviePlayerFragment.this.mPlayer.isPlayingWithinLiveWindow())) {
					MoviePlayerFragment.this.mPlayer.seekToLivePosition(false);
				}

				MoviePlayerFragment.this.mPlayer.start();
			}
		}

		@Override
		public void onSingleTapConfirmed(MotionEvent e) {
			String methodName = "onSingleTapConfirmed";
			Log.enter(TAG, methodName, "");

			if (isMovieControllerVisible()) {
				if (MoviePlayerFragment.this.mOverlayWebViewFragmentController != null) {
					boolean isOverlayWebViewShown = MoviePlayerFragment.this.mOverlayWebViewFragmentController.getOverlayWebViewVisibility();
					boolean isOverlayWebViewAvailable = mOverlayWebViewFragmentController.isOverlayWebViewAvailable();
					if (isOverlayWebViewShown && isOverlayWebViewAvailable) {
						MoviePlayerFragment.this.mOverlayWebViewFragmentController.setOverlayWebViewVisibility(true);
					}
				}

				// During a linear ad, the controller hides only if the remote setting allows it.
				if (!isPlayingLinearAd() || RemoteEnv.isAllowHideMovieControllerViewInAd()) {
					hideMovieController();
				}
			} else {
				if (MoviePlayerFragment.this.mAdManager != null) {
					// While an IMA linear ad plays, a tap never shows the controller.
					if (MoviePlayerFragment.this.mAdManager.isIMA () && isPlayingLinearAd()) {
						// nothing to do
					} else {
						showMovieController();
					}
				} else {
					showMovieController();
				}
			}
		}
	};
}
