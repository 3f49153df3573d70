/*
 * Connects the Google IMA SDK to the app's own movie player, so that one player shows both content
 * and IMA-selected linear ads. queryAd posts a message to a handler, and the handler runs
 * _queryAd, which builds an ad display container with a companion slot and a VideoAdPlayer backed
 * by the shared player, then requests ads from the tag URL. The loader callback keeps the
 * AdsManager and initialises it. Manager events then start ads, pause or resume content through
 * AdEventListener and report completion. Player events flow back to the IMA callbacks in
 * mAdCallbacks, and stopContent detaches every listener and drops the SDK objects.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.PlayerControlListenerHelper;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.LinearAd;
import jp.co.welnono.videoads.MediaDelivery;
import jp.co.welnono.videoads.MediaFormat;
import jp.co.welnono.videoads.MediaStream;
import jp.co.welnono.videoads.VideoAdsException;

public class AdManagerBasedIMA implements AdManagerInterface {
    protected static final String TAG = AdManagerBasedIMA.class.getSimpleName();
    /**
     * Used both as the companion slot size and as the width and height given to the MediaStream
     * built in loadAd.
     */
    private final int COMPANION_WIDTH = 300;
    private final int COMPANION_HEGITH = 250;
    /**
     * Handler delay in milliseconds, used to retry a query while the companion view is missing and
     * to poll whether the companion slot has been filled.
     */
    private final int COMPANION_FILL_CHECK_DELAY = 100;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private AdDisplayContainer mAdDisplayContainer;
    /**
     * Set only after requestAds has been called, so each instance sends at most one ad request;
     * later queries just resume content.
     */
    private boolean requestAdAlready = false;
    private MovieControllerView mMovieControllerView;
    /**
     * Callbacks that IMA registers through PlayerBasedVideoAdPlayer; the player listener and
     * pause/resume notify them of playback changes.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);
    private String mCurrentAdUrl;
    private Context mContext;
    /**
     * Starts false and follows the manager's PAUSED and RESUMED events.
     */
    private boolean mIsAdPlaying;
    /**
     * Becomes true once ads are finished, missing or failed; the STARTED event sets it back to
     * false while an ad runs.
     */
    private boolean isCompletionAllAd = false;
    /**
     * Every queryAd goes through this handler, so ad requests run in handleMessage on the
     * handler's thread and not on the caller's.
     */
    private Handler mHandler = new MyHandler(this);
    private static final int WHAT_QUERY_AD = 7;
    private AdProgressInterface mAdProgress;
    private AdEventListener mAdEventListener;
    /**
     * Pod info of the ad last reported by LOADED; COMPLETED uses it to decide whether to report
     * completion and then clears it.
     */
    private AdPodInfo mCurrentAdPodInfo = null;

    /**
     * judge ima whether available or not
     */
    public static boolean available() {
        // Checks whether the IMA SDK is on the classpath by loading one of its classes; a
        // ClassNotFoundException leaves the result false.
        Log.enter(TAG, "available");
        boolean result = false;
        try {
            Class.forName("com.google.ads.interactivemedia.v3.api.AdsManager");
            result = true;
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    public AdManagerBasedIMA(Context context, AdProgressInterface adProgress,
            AdEventListener adEventListener, MovieControllerView movieControllerView, AdClientInterface adClient){
        // The ad URL comes from adClient and stays null when no client is given, which later makes
        // queries skip the request and resume content.
        Log.enter(TAG, "AdManagerBasedIMA", "");
        mContext = context;
        mAdProgress = adProgress;
        mAdEventListener = adEventListener;
        if(adClient!=null){
            mCurrentAdUrl = adClient.getAdUri();
        }
        ImaSdkSettings imaSdkSettings = new ImaSdkSettings();
        // IMA UI language is Japanese when the device language is "ja" and English for any other
        // language.
        if(Locale.getDefault().getLanguage().equals("ja")){
            imaSdkSettings.setLanguage("ja");
        }else{
            imaSdkSettings.setLanguage("en");
        }
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(context, imaSdkSettings);
        // The loader's listeners are registered once, here; a later request relies on them to
        // receive the AdsManager or an error.
        mAdsLoader.addAdErrorListener(mAdLoaderErrorListenerIMA);
        mAdsLoader.addAdsLoadedListener(mAdsLoadedListenerIMA);
        mMovieControllerView = movieControllerView;
        mIsAdPlaying = false;
    }

    @Override
    public void queryAd() {
        mHandler.sendEmptyMessage(WHAT_QUERY_AD);
    }
    /**
     * Does nothing without an ad progress source or an event listener. It cancels if the fragment
     * is not resumed, reports an error while a linear ad is playing, and otherwise requests ads on
     * the first call and resumes content on later calls.
     */
    public void _queryAd(){
        Log.enter(TAG, "_queryAd", "");
        if(mAdProgress==null||mAdEventListener==null) return;
        if(!mAdEventListener.isResumedFragment()){
            Log.d(TAG, "Cancel query ad since fragment has already been in resume status");
        } else if(isPlayingLinearAd()){
            Log.d(TAG, "query Ad cancelled!! Already another LinearAd is playing");
            mAdEventListener.error(1, null);
        } else {
            // With no URL, content is resumed here, and requestAndPlayAds then takes its no-URL
            // branch as well.
            if(mCurrentAdUrl==null && mAdEventListener != null){
                mAdEventListener.resumeContent();
            }
            if (!requestAdAlready) {
                requestAndPlayAds();
            } else if(mAdEventListener != null){
                mAdEventListener.resumeContent();
            }
        }
    }

    @Override
    public IPlayerControlListener getPlayerEventListener() {
        return mPlayerControlEventListener;
    }

    @Override
    public void seekContent(int seekPosition, int seekType) {
    }

    /**
     * Builds a new ad display container, companion slot and request for the current URL. An empty
     * or null URL skips the request and marks all ads as complete.
     */
    private void requestAndPlayAds() {
        Log.d(TAG, "requestAndPlayAds :" +mCurrentAdUrl);
        if (mCurrentAdUrl != null && !mCurrentAdUrl.isEmpty()) {
            // Any earlier manager is destroyed and the loader told that content completed before a
            // new container and request are set up.
            if (mAdsManager != null) {
                mAdsManager.destroy();
            }
            mAdsLoader.contentComplete();
            mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
            mAdDisplayContainer.setPlayer(new PlayerBasedVideoAdPlayer());
            // Ad UI is drawn inside the movie controller view, whose companion frame is also the
            // default companion container.
            mAdDisplayContainer.setAdContainer(mMovieControllerView);
            // Create a container object for the companion ads, and fill it with
            // ViewGroup.
            CompanionAdSlot companionAdSlot = mSdkFactory.createCompanionAdSlot();
            ViewGroup container = mMovieControllerView
                    .getCompanionAdFrame();
            // Outside fullscreen mode the companion goes into the listener's view. If that view is
            // not ready, the query is re-posted after the delay and the method returns before
            // requestAdAlready is set, so the retry reaches this point again.
            if (mAdProgress != null && mAdProgress.getAdProgress() != null
                    && mAdProgress.getAdProgress().getMoviePlayerParam() != null
                    && !mAdProgress.getAdProgress().getMoviePlayerParam()
                            .isFullscreenMode()) {
                container = mAdEventListener.getCompanionView();
                if (container == null) {
                    // post delay again.
                    mHandler.sendEmptyMessageDelayed(WHAT_QUERY_AD,
                            COMPANION_FILL_CHECK_DELAY);
                    return;
                }
            }
            companionAdSlot.setContainer(container);
            companionAdSlot.setSize(COMPANION_WIDTH, COMPANION_HEGITH);
            ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
            companionAdSlots.add(companionAdSlot);
            mAdDisplayContainer.setCompanionSlots(companionAdSlots);
            AdsRequest request = mSdkFactory.createAdsRequest();
            request.setAdTagUrl(mCurrentAdUrl);
            request.setAdDisplayContainer(mAdDisplayContainer);

            // Gives IMA the content position and duration only while no linear ad is playing.
            // During an ad it reports VIDEO_TIME_NOT_READY so cue points are not matched against
            // ad time, and it returns null when there is no player.
            request.setContentProgressProvider(new ContentProgressProvider() {
                @Override
                public VideoProgressUpdate getContentProgress() {
                    VideoProgressUpdate videoProgressUpdate = null;
                    if (mAdProgress != null && mAdProgress.getAdProgress() != null
                            && mAdProgress.getAdProgress().getPlayer() != null) {
                        if(!isPlayingLinearAd()){
                            MoviePlayerInterface moviePlayerInterface = mAdProgress.getAdProgress().getPlayer();
                            videoProgressUpdate = new VideoProgressUpdate(moviePlayerInterface.getCurrentPosition(), moviePlayerInterface.getDuration());
                            Log.d(TAG, "getContentProgress:"+ videoProgressUpdate.toString());
                        }else {
                            videoProgressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                        }
                    }
                    return videoProgressUpdate;
                }
            });
            Log.d(TAG, "mAdsLoader.requestAds");
            mAdsLoader.requestAds(request);
            // From here on, later _queryAd calls only resume content.
            requestAdAlready = true;
        } else {
            // No tag URL: content resumes at once and the flag lets isCompletionAllAd report that
            // no ads remain.
            Log.d(TAG, "No VAST ad tag URL specified");
            mAdEventListener.resumeContent();
            isCompletionAllAd = true;
        }
    }

    /**
     * VideoAdPlayer that IMA drives; each call acts on the same player that plays content, so ad
     * and content playback share one player.
     */
    class PlayerBasedVideoAdPlayer implements VideoAdPlayer {

        @Override
        public void playAd() {
            Log.d(TAG, "playAd");
            if (mAdProgress!=null
                    && mAdProgress.getAdProgress() != null && mAdProgress.getAdProgress().getPlayer() != null) {
                    mAdProgress.getAdProgress().getPlayer().start();
            }else{
                Log.d(TAG, "play is null");
            }
        }

        @Override
        public void loadAd(String url) {
            Log.d(TAG, "loadAd:" + url);
            Ad ad = null;
            try {
                MediaStream mediaStream = new MediaStream.Builder().setUri(url)
                        .setDeliveryType(MediaDelivery.STREAMING)
                        .setMediaFormat(MediaFormat.MP4).setHeight(COMPANION_HEGITH).setWidth(COMPANION_WIDTH).build();
                LinearAd linearAd = new LinearAd.Builder().build(false);
                linearAd.addMediaStream(mediaStream);
                Ad.Builder adbuilder = new Ad.Builder();
                adbuilder.setLinearAd(linearAd);
                ad = adbuilder.build();
            } catch (VideoAdsException e) {
                e.printStackTrace();
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onError();
                }
            }
            if(ad != null && mAdEventListener != null){
                mAdEventListener.loaded(ad);
            }
        }

        @Override
        public void stopAd() {
            Log.d(TAG, "stopAd");
            if (mAdProgress != null && mAdProgress.getAdProgress() != null && mAdProgress.getAdProgress().getPlayer() != null) {
                mAdProgress.getAdProgress().getPlayer().stop();
            }
        }

        @Override
        public void pauseAd() {
            Log.d(TAG, "pauseAd");
            if(isPlayingLinearAd()){
                if (mAdProgress != null && mAdProgress.getAdProgress() != null && mAdProgress.getAdProgress().getPlayer() != null) {
                    mAdProgress.getAdProgress().getPlayer().pause();
                }
            }
        }

        @Override
        public void resumeAd() {
            Log.d(TAG, "resumeAd");
            if (mAdProgress != null && mAdProgress.getAdProgress() != null && mAdProgress.getAdProgress().getPlayer() != null) {
                mAdProgress.getAdProgress().getPlayer().start();
            }
        }

        @Override
        public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
            Log.d(TAG, "addCallback");
            if (mAdCallbacks != null)
                mAdCallbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
            Log.d(TAG, "removeCallback");
            if (mAdCallbacks != null)
                mAdCallbacks.remove(callback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            VideoProgressUpdate videoProgressUpdate = null;
            Log.d(TAG, "getAdProgress");
            if (mAdProgress != null && mAdProgress.getAdProgress() != null && mAdProgress.getAdProgress().getPlayer() != null) {
                if(isPlayingLinearAd()){
                    MoviePlayerInterface moviePlayerInterface = mAdProgress.getAdProgress().getPlayer();
                    videoProgressUpdate = new VideoProgressUpdate(moviePlayerInterface.getCurrentPosition(), moviePlayerInterface.getDuration());
                    Log.d(TAG, "getAdProgress:"+videoProgressUpdate.toString());
                } else {
                    videoProgressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
            }else{
                Log.d(TAG, "player is null");
            }
            return videoProgressUpdate;
        }

    }

    @Override
    public void completeContent() {
        Log.enter(TAG, "completeContent", "");
        if (!existPostroll()) {
            isCompletionAllAd = true;
            if(mAdEventListener != null){
                mAdEventListener.completionAllAd();
            }
        }
        mAdsLoader.contentComplete();
    }

    @Override
    public void pause() {
        Log.enter(TAG, "pause", "");
        if (mAdsManager != null) {
            mAdsManager.pause();
        }
        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onPause();
        }
    }

    @Override
    public void resume() {
        Log.enter(TAG, "resume", "");
        if (mAdsManager != null) {
            mAdsManager.resume();
        }
        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onResume();
        }
    }

    @Override
    public boolean isIMA() {
        return true;
    }

    @Override
    public String getAdUrl() {
        return mCurrentAdUrl;
    }

    private AdErrorEvent.AdErrorListener mAdLoaderErrorListenerIMA = new AdErrorEvent.AdErrorListener() {

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            Log.enter(TAG, "Ad Loader onAdError", "");
            isCompletionAllAd = true;
            mAdEventListener.error();
        }
    };

    // Add listener to the AdsLoader to be notified when ads are loaded.
    private AdsLoader.AdsLoadedListener mAdsLoadedListenerIMA = new AdsLoader.AdsLoadedListener() {

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            mAdsManager = adsManagerLoadedEvent.getAdsManager();
            // Ads were successfully loaded, so get the AdsManager instance.
            // Add listeners to the AdsManager for error and AdEvents, and
            // initialize the
            // AdsManager.
            mAdsManager.addAdErrorListener(mAdManagerErrorListenerIMA);
            mAdsManager.addAdEventListener(mAdManagerEventListenerIMA);
            mAdsManager.init();
        }
    };

    /**
     * Turns the shared player's control events into IMA callback calls and forwards them to
     * AdEventListener.
     */
    private IPlayerControlListener mPlayerControlEventListener = new PlayerControlListenerHelper() {

        @Override
        protected void onStop(IPlayerControlListener.PlayerControlEvent e) {
            Log.enter(TAG, "onStop", "pos=" + e.msec);
            if(mAdEventListener != null){
            }
        }

        @Override
        public void onSeek(IPlayerControlListener.PlayerControlEvent e) {
            Log.enter(TAG, "onSeek", "pos=" + e.msec);

        }

        @Override
        public void onPlaying(IPlayerControlListener.PlayerControlEvent e) {
            Log.enter(TAG, "onPlaying", "pos=" + e.msec);
        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent e) {
            Log.enter(TAG, "onCompletion", "");
            // Kept so that the COMPLETED ad event can pass this player event to onCompletion.
            currentEvent = e;
            // Every callback gets onEnded for any player completion, without checking whether an
            // ad or content was playing.
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onEnded();
            }
        }

        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent e) {
            Log.enter(TAG, "onSkip", "");
            if(mAdEventListener != null){
                mAdEventListener.onSkip(e);
            }

        }


        @Override
        protected void onStart(IPlayerControlListener.PlayerControlEvent e) {
            Log.enter(TAG, "onStart", "");
            if(mAdEventListener != null){
                mAdEventListener.onStart(e);
            }

            // For a linear ad, a last playback position from 0 to 999 reports onPlay and anything
            // else reports onResume. For example, 500 gives onPlay, while 5000 or -1 gives
            // onResume.
            if(isPlayingLinearAd()){
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                    if(mAdProgress != null && mAdProgress.getAdProgress() != null
                            && mAdProgress.getAdProgress().getCurrentMoviePlayerAsset() != null){
                        int lastPlaybackPosition = mAdProgress.getAdProgress().getCurrentMoviePlayerAsset().getLastPlaybackPosition();
                        Log.d(TAG, "last playback position:" + lastPlaybackPosition);
                        if(lastPlaybackPosition >= 0 && lastPlaybackPosition < 1000){
                            callback.onPlay();
                        } else {
                            callback.onResume();
                        }
                    }else{
                        // Without an asset, only the first callback gets onPlay, and the return
                        // also skips the companion check posted below.
                        Log.d(TAG, "asset is null");
                        callback.onPlay();
                        return;
                    }
                }
            }
            // Starts polling the companion slot after each start, since IMA may fill it some time
            // after playback begins.
            mHandler.postDelayed(new CompanionFillChecker(), COMPANION_FILL_CHECK_DELAY);

        }

        @Override
        protected void onPause(IPlayerControlListener.PlayerControlEvent e) {
            Log.enter(TAG, "onPause", "");
            if(mAdEventListener != null){
                mAdEventListener.onPause(e);
            }

            if(isPlayingLinearAd()){
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onPause();
                }
            }
        }

    };

    /**
     * Polls the first companion slot every delay period until it is filled, then shows it. Polling
     * stops when no linear ad is playing or the container or its slots are null. requestAndPlayAds
     * sets exactly one slot, so the iterator has an element.
     */
    class CompanionFillChecker implements Runnable {
        @Override
        public void run() {
            if(!isPlayingLinearAd()){
                Log.d(TAG, "is not playing Ad");
            }else if(mAdDisplayContainer != null && 
                     mAdDisplayContainer.getCompanionSlots() != null){
                boolean isFilled = mAdDisplayContainer.getCompanionSlots().iterator().next().isFilled();
                Log.d(TAG, "CompanionFillChecker isFilled:" + isFilled);
                if(isFilled){
                    showCompanion();
                }else{
                    mHandler.postDelayed(new CompanionFillChecker(), COMPANION_FILL_CHECK_DELAY);
                }
            }
        }
    }

    private IPlayerControlListener.PlayerControlEvent currentEvent = null;
    /**
     * Passes the size of the first companion slot to the listener, which does the display.
     */
    private void showCompanion(){
        if(mMovieControllerView != null 
           && mAdDisplayContainer != null 
           && mAdEventListener != null
           && mAdDisplayContainer.getCompanionSlots() != null){
            int CompanionWidth = mAdDisplayContainer.getCompanionSlots().iterator().next().getWidth();
            int CompanionHeight = mAdDisplayContainer.getCompanionSlots().iterator().next().getHeight();
            Log.d(TAG, "showCompanion CompanionWidth:" + CompanionWidth  + " CompanionHeight:" + CompanionHeight);
            mAdEventListener.showCompanionByIMA(CompanionWidth, CompanionHeight);
        }
    }

    private AdErrorEvent.AdErrorListener mAdManagerErrorListenerIMA = new AdErrorEvent.AdErrorListener() {

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            Log.enter(TAG, "Ad Manager onAdError", "");
            isCompletionAllAd = true;
            mAdEventListener.error();
        }
    };

    /**
     * Maps AdsManager events onto content pause/resume, completion reports, companion placement
     * and tap handling.
     */
    private AdEvent.AdEventListener mAdManagerEventListenerIMA = new AdEvent.AdEventListener() {

        @Override
        public void onAdEvent(AdEvent adEvent) {
            Log.enter(TAG, "Event: " + adEvent.getType(), "");
            switch (adEvent.getType()) {
                case LOADED:
                    // AdEventType.LOADED will be fired when ads are ready to be played.
                    // AdsManager.start() begins ad playback.
                    Log.enter(TAG, "Event: " + adEvent.getType(), "mAdsManager.start");
                    // LOADED starts the manager, records the pod info used by COMPLETED and
                    // getAdCount, and pauses content.
                    mAdsManager.start();
                    if(adEvent.getAd() != null && adEvent.getAd().getAdPodInfo() != null){
                        mCurrentAdPodInfo =  adEvent.getAd().getAdPodInfo();
                        Log.d(TAG, "TotalAds:" + mCurrentAdPodInfo.getTotalAds()  + " AdPosition:" 
                                + mCurrentAdPodInfo.getAdPosition() + " PodIndex:" + mCurrentAdPodInfo.getPodIndex());
                    }
                    mAdEventListener.pauseContent();
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                    // ad is played.
                    Log.enter(TAG, "Event: " + adEvent.getType(), "mAdEventListener.pauseContent");
                    mAdEventListener.pauseContent();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                    // and you should start playing the content.
                    Log.enter(TAG, "Event: " + adEvent.getType(), "mAdEventListener.resumeContent");
                    mAdEventListener.resumeContent();
                    break;
                case COMPLETED:
                    // Notify completion only after the last ad of a pod, or for an ad outside a pod
                    if(mAdEventListener != null && mCurrentAdPodInfo != null){
                        // For podIndex 0 with totalAds 2, the first ad (position 1) reports
                        // nothing and the second (position 2) reports completion; a negative
                        // podIndex reports every ad.
                        if(mCurrentAdPodInfo.getPodIndex()>=0){
                            if ( mCurrentAdPodInfo.getTotalAds() == mCurrentAdPodInfo.getAdPosition()){
                                mAdEventListener.onCompletion(currentEvent);
                            }
                        }else{
                            mAdEventListener.onCompletion(currentEvent);
                        }
                        mCurrentAdPodInfo = null;
                    }
                    break;
                case STARTED:
                    // Moves the companion frame to the last child index of the controller view so
                    // it sits above the other children. It is detached from any current parent
                    // first, because Android rejects adding a view that already has a parent.
                    ViewGroup companionAdFrame = mMovieControllerView.getCompanionAdFrame();
                    ViewGroup parent = (ViewGroup) companionAdFrame.getParent();
                    if (parent != null) {
                        parent.removeView(companionAdFrame);
                    }
                    mMovieControllerView.addView(
                            companionAdFrame,
                            mMovieControllerView.getChildCount());
                    isCompletionAllAd = false;
                    break;
                case PAUSED:
                    mIsAdPlaying = false;
                    break;
                case RESUMED:
                    mIsAdPlaying = true;
                    break;
                case ALL_ADS_COMPLETED:
                    // The flag is read before it is overwritten. If completeContent already
                    // reported with no postroll, completionReported is true and nothing is
                    // reported twice.
                    boolean completionReported = isCompletionAllAd;
                    isCompletionAllAd = true;
                    if (mAdsManager != null) {
                        mAdsManager.destroy();
                        mAdsManager = null;
                    }
                    // Completion is reported here only if the content has already finished and
                    // completion was not already reported.
                    // Otherwise completeContent reports it when the content ends, because the
                    // manager is null by then and existPostroll returns false.
                    if (isCompleteContentVideo() && !completionReported) {
                        mAdEventListener.completionAllAd();
                    }
                    break;
                case TAPPED:
                    // Taps are forwarded only when the player is not showing the content asset,
                    // meaning during an ad or before content is set.
                    if (!isPlayingContentVideo()) {
                        if(mAdEventListener != null){
                            mAdEventListener.onTapped();
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    public void stopContent() {
        releaseIMA();
    }

    /**
     * Listeners are removed before destroy so no further events reach this object. The listener,
     * loader, manager and container are then dropped, and the display container's player is
     * cleared.
     */
    private void releaseIMA() {
        Log.enter(TAG, "releaseIMA");
        if (mAdsManager != null) {
            mAdsManager.removeAdErrorListener(mAdManagerErrorListenerIMA);
            mAdsManager.removeAdEventListener(mAdManagerEventListenerIMA);
            mAdsManager.destroy();
        }
        if (mAdsLoader != null) {
            mAdsLoader.removeAdErrorListener(mAdLoaderErrorListenerIMA);
            mAdsLoader.removeAdsLoadedListener(mAdsLoadedListenerIMA);
            mAdsLoader.contentComplete();
        }
        if (mAdDisplayContainer != null) {
            mAdDisplayContainer.setPlayer(null);
            mAdDisplayContainer = null;
        }
        mAdEventListener = null;
        mAdsLoader = null;
        mAdsManager = null;
    }

    /**
     * True only when the content asset reports its playback finished; a missing progress source or
     * asset counts as not finished.
     */
    private boolean isCompleteContentVideo() {
        boolean result = false;
        if (mAdProgress == null || mAdProgress.getAdProgress() == null) {
            Log.d(TAG, "AdProgress is null");
        } else {
            AdProgress adProgress = mAdProgress.getAdProgress();
            MoviePlayerAsset moviePlayerAsset = adProgress.getContentVideoAsset();
            if (moviePlayerAsset == null) {
                Log.d(TAG, "MoviePlayerAsset is null");
            } else {
                result = moviePlayerAsset.isPlaybackFinished();
            }
        }
        return result;
    }

    /**
     * Checks the player's current asset when there is one, and falls back to the current movie
     * asset only when the player or its asset is null. Either must be an unfinished LinearAdAsset.
     */
    private boolean isPlayingLinearAd(){
        boolean result = false;
        if(mAdProgress != null && mAdProgress.getAdProgress() != null){
            MoviePlayerInterface player = mAdProgress.getAdProgress().getPlayer();
            MoviePlayerAsset moviePlayerAsset = mAdProgress.getAdProgress().getCurrentMoviePlayerAsset();
            if(player != null && player.getAsset() != null){
                if(player.getAsset() instanceof LinearAdAsset && !player.getAsset().isPlaybackFinished()){
                    result = true;
                }
            }else if(moviePlayerAsset != null && 
                    (moviePlayerAsset instanceof LinearAdAsset && !moviePlayerAsset.isPlaybackFinished())){
                result = true;
            }
        }
        return result;
    }

    /**
     * Looks for a cue point equal to -1.0f in the manager's cue points. A null manager or null
     * list gives false, which is why completeContent reports completion once ALL_ADS_COMPLETED has
     * destroyed the manager.
     */
    private boolean existPostroll() {
        Log.enter(TAG, "existPostroll");
        if (mAdsManager != null) {
            List<Float> cuePoints = mAdsManager.getAdCuePoints();
            if(cuePoints != null){
                return cuePoints.contains(-1.0f);
            }
        }
        return false;
    }

    /**
     * True when the player's asset equals the content video asset.
     */
    private boolean isPlayingContentVideo() {
        boolean result = false;
        if (mAdProgress != null && mAdProgress.getAdProgress() != null) {
            AdProgress adProgress = mAdProgress.getAdProgress();
            MoviePlayerInterface player = adProgress.getPlayer();
            if (player != null && player.getAsset() != null) {
                MoviePlayerAsset moviePlayerAsset = adProgress.getContentVideoAsset();
                if (moviePlayerAsset != null && player.getAsset().equals(moviePlayerAsset)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int getAdCount() {
        // Returns 0 outside the window between a LOADED event and the following COMPLETED.
        return mCurrentAdPodInfo == null ? 0 : mCurrentAdPodInfo.getTotalAds();
    }

    /**
     * Forwards messages to the instance given through WeakReferenceHandler.
     */
    private static class MyHandler extends WeakReferenceHandler<AdManagerBasedIMA> {
        public MyHandler(AdManagerBasedIMA fragment) {
            super(fragment);
        }

        @Override
        protected void handleMessage(Message msg, AdManagerBasedIMA fragment) {
            fragment.handleMessage(msg);
        }
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
        case WHAT_QUERY_AD:
            // Removing queued WHAT_QUERY_AD messages folds a queryAd and a pending delayed retry
            // into one _queryAd run.
            if(mHandler.hasMessages(WHAT_QUERY_AD)){
                mHandler.removeMessages(WHAT_QUERY_AD);
            }
            Log.enter(TAG, "handleMessage", "WHAT_QUERY_AD");
            _queryAd();
            break;
        default:
            Log.enter(TAG, "handleMessage", "");
            break;
        }
    }

    /**
     * Read by callers to learn whether ads are finished, failed or absent; the STARTED event
     * resets it while an ad plays.
     */
    public boolean isCompletionAllAd(){
        return isCompletionAllAd;
    }
}
