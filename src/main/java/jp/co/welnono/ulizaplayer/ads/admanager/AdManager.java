/*
 * Runs linear ad breaks around a content video. Player events and seeks come in, an ad client
 * schedules, downloads and hands out breaks, and results go out through AdEventListener. queryAd
 * only posts WHAT_QUERY_AD to a Handler. _queryAd then reads the shared AdProgress and decides
 * whether to wait, reject, play a downloaded break, start a download or schedule pre-, mid- or
 * post-roll downloads. Client callbacks close the loop: a finished download calls playAd, and an
 * empty queue calls queryAd again. Seeks clear stale breaks past the new position before
 * rescheduling.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import jp.co.welnono.ulizaplayer.ads.AdClientInitParam;
import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.PlayerControlListenerHelper;
import jp.co.welnono.ulizaplayer.media.UserDefinedMetaData;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Ad;

public class AdManager implements AdManagerInterface{

	protected static final String TAG = AdManager.class.getSimpleName();

	/**
	 * Message codes for mHandler; handleMessage only logs any other code.
	 */
	private static final int WHAT_UPDATE_PROGRESS = 8;
	private static final int WHAT_QUERY_AD = 7;

    /**
     * Values for seekType in seekContent; any other value does nothing.
     */
    public static final int START_SEEK_TYPE = 1;
    public static final int END_SEEK_TYPE = 2;
    public static final int REPLAY_SEEK_TYPE = 3;

	private AdEventListener mAdEventListener;
	private AdClientInterface mAdClient;
	/**
	 * Re-read on every check instead of cached; a null source or null progress is treated as
	 * nothing to do.
	 */
	private AdProgressInterface mAdProgress;
	private Handler mHandler;
	private Fragment mFragment;

    /**
     * {@inheritDoc}
     */
	@Override
	public IPlayerControlListener getPlayerEventListener() {
		Log.d(TAG, "getPlayerEventListener");
		// Only events delivered to this listener make onPlaying trigger queries and reach
		// mAdEventListener.
		return mPlayerControlEventListener;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void queryAd() {
		Log.d(TAG, "WHAT_QUERY_AD");
	    // Posting defers the work to the handler, so client callbacks and player events return
	    // first; repeated calls can queue several query messages.
	    mHandler.sendEmptyMessage(WHAT_QUERY_AD);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAdCount() {
        // -1 marks a manager built without an ad client, which differs from a client reporting
        // zero ads.
        return mAdClient == null ? - 1 : mAdClient.getAdCount();
    }

    public AdManager(
			Fragment fragment,
			AdProgressInterface adProgress,
			AdEventListener adEventListener,
			AdClientInterface adClient
			) {
		Log.enter(TAG, "AdManager", "");
        mFragment = fragment;
		mAdProgress = adProgress;
		mAdEventListener = adEventListener;
		mAdClient = adClient;
		mHandler = new MyHandler(this);

		// The listener is set before init so any callback raised during initialization reaches
		// mAdClientListener.
		if (mAdClient != null)
		    mAdClient.setListener(mAdClientListener);
		if (mAdClient != null)
		    mAdClient.init();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAdUrl() {
        return mAdClient != null ? mAdClient.getAdUri() : null;
    }

	// ------- private
	private static class MyHandler extends WeakReferenceHandler<AdManager> {
	    public MyHandler(AdManager ref) { super(ref); }

		@Override
		protected void handleMessage(Message msg, AdManager ref) {
		    // Forwards each message to the AdManager given at construction.
		    ref.handleMessage(msg);
		}
	}

    private void handleMessage(Message msg){
        switch(msg.what){
        case WHAT_UPDATE_PROGRESS:
            Log.enter(TAG, "handleMessage", "WHAT_UPDATE_PROGRESS");
            updateProgress();
            break;
        case WHAT_QUERY_AD:
            Log.enter(TAG, "handleMessage", "WHAT_QUERY_AD");
            _queryAd();
            break;
        default:
            Log.enter(TAG, "handleMessage", "");
            break;
        }
    }

    private void updateProgress() {
        Log.d(TAG, "WHAT_UPDATE_PROGRESS");
        // Removing the pending tick first keeps a single update loop even if this runs twice.
        mHandler.removeMessages(WHAT_UPDATE_PROGRESS);

        // If progress or its player is missing, no new tick is posted and the loop ends.
        if (mAdProgress != null && mAdProgress.getAdProgress() != null && mAdProgress.getAdProgress().getPlayer() != null) {
            AdProgress adProgress = mAdProgress.getAdProgress();
    		int position = adProgress.getPlayer().getCurrentPosition();

            updateAdStatus(position);

            // Waits until the next whole second of media time, scaled by speed: at position 2300
            // the wait is 700 ms at speed 1.0 and 350 ms at speed 2.0.
            int delay = (int) ((1000 - (position % 1000)) / adProgress.getMoviePlayerParam().getSpeed());
            mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_PROGRESS, delay);
        }
    }

	private final AdClientInterface.AdClientListener mAdClientListener = new AdClientInterface.AdClientListener() {
		@Override
		public void onInitDone() {
			Log.enter(TAG, "onInitDone", "");
		}

		@Override
		public void onDownloadAd() {
			Log.enter(TAG, "onDownloadAd", "");
			// A finished download goes straight to playAd, which still refuses while a linear ad
			// plays or the content is paused.
			playAd();
		}

		@Override
		public void onDownloadQueueEmpty() {
			Log.enter(TAG, "onDownloadQueueEmpty", "");
			// An emptied queue starts a fresh query so the next break gets scheduled.
			queryAd();
		}

		@Override
		public boolean isPanorama() {
			// Panorama is reported only when progress, its player parameters and their panorama
			// parameters are all present.
			return (mAdProgress == null || mAdProgress.getAdProgress() == null) ?
					false :
						mAdProgress.getAdProgress().getMoviePlayerParam() != null &&
						mAdProgress.getAdProgress().getMoviePlayerParam().getPanoramaParam() != null;
		}
	};

	/**
	 * Takes exactly one action per call, in priority order, so an initializing client is retried
	 * before anything uses it, and a playing linear ad blocks both playback and new downloads.
	 */
	private void _queryAd() {
		Log.enter(TAG, "_queryAd", "");
		if (mAdProgress == null || mAdClient == null) {
			return;
		}

		// Queries made while the fragment is not resumed are dropped and not retried.
		if (!mAdEventListener.isResumedFragment()){
		    Log.d(TAG, "Cancel query ad since fragment has already been in resume status");
			// fragment is not resumed, do nothing
		} else if (mAdClient.isInitializing()) {
			// Retries every 1000 ms until the client has finished initializing.
			Log.d(TAG, "Cancel query ad since initialization has not been completed");
			// waiting for completion of initialize
			mHandler.sendEmptyMessageDelayed(WHAT_QUERY_AD, 1000);
		} else if (isPlayingLinearAd()) {
			MoviePlayerInterface player = mAdProgress.getAdProgress().getPlayer();
			Log.d(TAG, "query Ad cancelled!! Already another LinearAd is playing");
			// The rejected query reaches the host only through this error code.
			mAdEventListener.error(AdEventListener.ANOTHER_LINEARAD_PLAYING, null);
		} else if (mAdClient.downloadedAdCount() > 0) {
			// Play manually if Ad has already been downloaded...
			playAd();
		} else if (mAdClient.downloadQueueCount() > 0) {
			// Download has not been completed...
			// Just start download. onDownloadAd will be called after successful download
			mAdClient.startDownloadAdBreak();
		} else {
			// Give download queue on position
			AdProgress adProgress = mAdProgress.getAdProgress();
			// Progress can still be null here, because isPlayingLinearAd returns false when
			// progress is missing.
			if (adProgress == null) {
				return;
			}
			MoviePlayerAsset contentVideoAsset = adProgress.getContentVideoAsset();
			MoviePlayerParam moviePlayerParam = adProgress.getMoviePlayerParam();

			if (contentVideoAsset == null || moviePlayerParam == null) {
				return;
			}

			if (!contentVideoAsset.isPlayedOnce()) {
				// Playback for content video is never started, PreRoll seek must be given
				mAdClient.schedulePreRollDownload();

				// The start position is scaled by 1000 before it reaches the client, e.g. 30 is
				// passed as 30000.
				if (moviePlayerParam.getStartPosition() > 0) {
					// Playback position is given
					mAdClient.scheduleMidRollDownloadWithSeekPosition(
							moviePlayerParam.getStartPosition() * 1000);
				}
			} else {
				// Playback for content video has already been started
				if (isContentVideoCompleted()) {
					// Content video is completed, PostRoll must be given
					mAdClient.schedulePostRollDownload();
				} else {
					// Resuming,
					int playingPosition = getContentVideoCurrentPosition();
					// Schedules 5000 ms ahead of the current position: at 42000 the client is
					// asked about 47000.
					playingPosition += 5*1000;
					mAdClient.scheduleMidRollDownloadWithPlayingPosition(playingPosition);
				}
			}

			// If scheduling queued nothing, no break applies at this point and the content is
			// resumed instead.
			if (mAdClient.downloadQueueCount() > 0) {
				mAdClient.startDownloadAdBreak();
			} else {
				Log.enter(TAG, "resumeContent", "");
				mAdEventListener.resumeContent();
			}
		}
	}

	/**
	 * Pulls at most one break from the client through a position condition and passes whatever
	 * pullAd returns to mAdEventListener.loaded.
	 */
	private void playAd() {
		Log.enter(TAG, "playAd", "");
		if (mAdClient == null || mAdProgress == null) {
		    return;
		}

		if (isPlayingLinearAd()) {
			// do nothing if another LinearAd is playing currently
			Log.v(TAG, "playAd: isPlayingLinearAd() == true");
			return;
		}

		// Not null-checked; the isPlayingContentVideo guard below ensures getPlayer is only called
		// when progress and player exist.
		final AdProgress adProgress = mAdProgress.getAdProgress();

		// state 4: paused
		if (isPlayingContentVideo() && adProgress.getPlayer().getCurrentState() == MoviePlayerInterface.STATE_PAUSED) {
			// do nothing if content video is in pause
			Log.v(TAG, "playAd: currentState is in pause state");
			return;
		}

		// The client offers candidate break positions: 0 is pre-roll, -1 post-roll and positive
		// values mid-roll. Pre- and post-roll are always accepted, with a log when they seem out
		// of place.
		final Ad adBreak = mAdClient.pullAd(new AdClientInterface.Condition() {
			@Override
			public boolean evaluateWithPosition(int position) {
				if (mAdProgress == null || mAdProgress.getAdProgress() == null) {
				    return false;
				}

				AdProgress adProgress = mAdProgress.getAdProgress();
				MoviePlayerAsset contentVideoAsset = adProgress.getContentVideoAsset();
				MoviePlayerParam moviePlayerParam = adProgress.getMoviePlayerParam();

				Log.enter(TAG, "evaluateWithPosition", "");
				if (contentVideoAsset == null || moviePlayerParam == null) {
				    return false;
				}
				if (position == 0) {
					// PreRoll
					if (contentVideoAsset.isPlayedOnce()) {
						Log.d(TAG, "Found PreRoll even if the playback has been already started");
					}

					return true;
				} else if (position == -1) {
					// PostRoll
					if (!contentVideoAsset.isPlaybackFinished()) {
						Log.d(TAG, "Found PostRoll even if the playback is not completed yet");
					}

					return true;
				} else if (position > 0) {
					// MidRoll
					if (!contentVideoAsset.isPlayedOnce()) {
						// Before first playback, a mid-roll passes only if a start position is set
						// and the break lies at or before it: with start 30 (30000), a break at
						// 20000 passes and one at 40000 does not.
						int startPosition = moviePlayerParam.getStartPosition() * 1000;

						if (startPosition > 0
								&& position <= startPosition) {
							return true;
						}
					} else {
						// After playback has begun, breaks at or before the last playback position
						// pass: with a last position of 65000, a break at 60000 passes and one at
						// 70000 does not.
						int lastPosition = contentVideoAsset.getLastPlaybackPosition();

						if (lastPosition >= position) {
							return true;
						}
					}
				}
				return false;
			}
		});

		mAdEventListener.loaded(adBreak);
	}
	/**
	 * Checks the player's asset first, and the current asset from progress only when the player or
	 * its asset is null. It is true only for an unfinished LinearAdAsset, and false when progress
	 * is missing.
	 */
	private boolean isPlayingLinearAd() {
		return  mAdProgress == null || mAdProgress.getAdProgress() == null ?
				false :
					mAdProgress.getAdProgress().getPlayer() != null &&
					mAdProgress.getAdProgress().getPlayer().getAsset() != null ?
							mAdProgress.getAdProgress().getPlayer().getAsset() instanceof LinearAdAsset &&
							!mAdProgress.getAdProgress().getPlayer().getAsset().isPlaybackFinished() :
								mAdProgress.getAdProgress().getCurrentMoviePlayerAsset() != null &&
								mAdProgress.getAdProgress().getCurrentMoviePlayerAsset() instanceof LinearAdAsset &&
								!mAdProgress.getAdProgress().getCurrentMoviePlayerAsset().isPlaybackFinished();
	}
	/**
	 * A missing progress or content asset counts as completed.
	 */
	private boolean isContentVideoCompleted() {
		return  mAdProgress == null || mAdProgress.getAdProgress() == null ?
				true :
					mAdProgress.getAdProgress().getContentVideoAsset() == null ?
						true :
							mAdProgress.getAdProgress().getContentVideoAsset().isPlaybackFinished();
	}

	/**
	 * True only when the player's current asset equals the content asset, so it is false while an
	 * ad asset is loaded or anything is missing.
	 */
	private boolean isPlayingContentVideo() {
		AdProgress adProgress = mAdProgress == null || mAdProgress.getAdProgress() == null ?
				null : mAdProgress.getAdProgress();

		return  adProgress == null || adProgress.getPlayer() == null || adProgress.getPlayer().getAsset() == null ?
				false :
					adProgress.getContentVideoAsset() == null ?
							false :
							adProgress.getPlayer().getAsset().equals(adProgress.getContentVideoAsset());
	}
	/**
	 * Uses the live player position while content is loaded, otherwise the content asset's last
	 * playback position, and Integer.MIN_VALUE when neither is available.
	 */
	private int getContentVideoCurrentPosition() {
		AdProgress adProgress = mAdProgress == null || mAdProgress.getAdProgress() == null ?
				null : mAdProgress.getAdProgress();
		return (int) (
				adProgress == null ?
						Integer.MIN_VALUE :
							isPlayingContentVideo() ?
									adProgress.getPlayer().getCurrentPosition() :
										adProgress.getContentVideoAsset() == null ?
												Integer.MIN_VALUE :
													adProgress.getContentVideoAsset().getLastPlaybackPosition()
				);
	}

	/**
	 * Forwards stop, completion, skip, start and pause to mAdEventListener when one is set; seeks
	 * are only logged.
	 */
	private IPlayerControlListener mPlayerControlEventListener = new PlayerControlListenerHelper() {
		@Override
		protected void onStop(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG, "onStop", "pos=" + event.msec);
			if(mAdEventListener!=null){
				mAdEventListener.onStop(event);
			}
		}

		@Override
		public void onSeek(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG, "onSeek", "pos=" + event.msec);
		}

		@Override
		public void onPlaying(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG, "onPlaying", "pos=" + event.msec);
			// Only content playback starts a query, so an ad starting to play does not trigger
			// another ad lookup.
			if(isPlayingContentVideo()){
				queryAd();
			}
		}

		@Override
		public void onCompletion(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG, "onCompletion", "");
			if(mAdEventListener!=null){
				mAdEventListener.onCompletion(event);
			}
		};

		@Override
		public void onSkip(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG, "onSkip", "");
			if(mAdEventListener!=null){
				mAdEventListener.onSkip(event);
			}
		}
        @Override
        protected void onStart(IPlayerControlListener.PlayerControlEvent event) {
            Log.enter(TAG, "onStart", "");
            if (mAdEventListener != null) {
                mAdEventListener.onStart(event);
            }
        }

        @Override
        protected void onPause(IPlayerControlListener.PlayerControlEvent event) {
            Log.enter(TAG, "onPause", "");
            if (mAdEventListener != null) {
                mAdEventListener.onPause(event);
            }
        }
	};

    /**
     * Adds one break per URL in meta, each using meta's play position as mid-roll max, then starts
     * a single download pass. The builder is reused, so each build overwrites the previous type,
     * URI and max.
     */
    public void addLiveAdBreak(UserDefinedMetaData meta) {
        AdClientInitParam.Builder builder = new AdClientInitParam.Builder();
        for (String adUrl : meta.getUrls()) {
            // each live ad URL is a single VAST, not a VMAP playlist
            AdClientInitParam initParam = builder.setAdType(AdClientInitParam.TYPE_VAST).setAdUri(adUrl).setMidRollMax(meta.getPlayPosition())
                    .build();
            mAdClient.addLiveAdBreak(initParam);
        }
        mAdClient.startDownloadAdBreak();
    }

    @Override
    public boolean isIMA() {
        return false;
    }

    @Override
    public void seekContent(final int seekPosition, int seekType) {
        // START seeks act only on forward jumps past the player's position, and END seeks act on
        // any non-negative target. In both cases content must be loaded, and stale breaks are then
        // cleared, a mid-roll is scheduled for the target, and a query follows.
        switch (seekType) {
            case START_SEEK_TYPE:
            if (isPlayingContentVideo() && seekPosition >= 0) {
                AdProgress progress = mAdProgress.getAdProgress();
                if (seekPosition > progress.getPlayer().getCurrentPosition()) {
                    updateAdStatus(seekPosition);

                    if (mAdClient != null)
                        mAdClient.scheduleMidRollDownloadWithSeekPosition(seekPosition);
                    queryAd();
                }
            }
                break;

            case END_SEEK_TYPE:
            if (isPlayingContentVideo() && seekPosition >= 0) {
                updateAdStatus(seekPosition);

                if (mAdClient != null)
                    mAdClient.scheduleMidRollDownloadWithSeekPosition(seekPosition);
                queryAd();
            }
                break;
                
            case REPLAY_SEEK_TYPE:
                // Replay uses position 1, so every mid-roll after the start matches both
                // conditions in updateAdStatus, while pre- and post-roll do not.
                updateAdStatus(1);
                break;

            default:
                break;
        }
    }
    
    /**
     * Empties the download queue, then applies the same position test twice. If RemoteEnv allows,
     * the consume status of breaks after seekPosition is reset, and downloaded breaks after it are
     * cleared. Positions 0, -1 and Integer.MIN_VALUE never match; a seek to 60000 matches 90000
     * but not 30000 or 60000.
     */
    private void updateAdStatus(final int seekPosition) {
        if (mAdClient != null) {
            mAdClient.clearDownloadQueue();
            if (RemoteEnv.isAllowResetMidRollStatus()) {
                mAdClient.resetAdBreakConsumeStatus(new AdClientInterface.Condition() {
    
                    @Override
                    public boolean evaluateWithPosition(int position) {
                        Log.enter(TAG, "evaluateWithPosition", "");
                        return position != 0 && // PreRoll
                                position != -1 && // PostRoll
                                position != Integer.MIN_VALUE &&
                                position > seekPosition;
                    }
                });
            }
            mAdClient.clearDownloadAd(new AdClientInterface.Condition() {
    
                @Override
                public boolean evaluateWithPosition(int position) {
                    Log.enter(TAG, "evaluateWithPosition", "");
                    return position != 0 && // PreRoll
                            position != -1 && // PostRoll
                            position != Integer.MIN_VALUE &&
                            position > seekPosition;
                }
            });
        }
    }

    @Override
    public void pause() {
        // Nothing to do.
    }

    @Override
    public void resume() {
        // Nothing to do.
    }

    @Override
    public void completeContent() {
        // Nothing to do.
    }

    @Override
    public void stopContent() {
        // Nothing to do.
    }
}
