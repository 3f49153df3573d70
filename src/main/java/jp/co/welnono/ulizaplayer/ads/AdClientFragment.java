/*
 * Fetches an ad playlist, keeps its ad breaks in a data model, downloads queued breaks one at a
 * time through the LoaderManager, and hands out downloaded ads by playback position. init() starts
 * the playlist loader, whose result fills AdBreakDataModel and fires onInitDone. The schedule
 * methods push breaks onto AdBreakDownloadQueue, and startDownloadAdBreak posts a handler message
 * that starts the break loader. Each finished break load either stores ads in AdStore and reports
 * onDownloadAd, starts the next queued break, or reports an empty queue. pullAd then takes a
 * matching ad and marks its break as played, so the model, the queue and the store are shared
 * state that every step reads.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;

import jp.co.welnono.ulizaplayer.ads.loader.AdBreakLoader;
import jp.co.welnono.ulizaplayer.ads.loader.AdPlaylistLoader;
import jp.co.welnono.ulizaplayer.ads.loader.LoaderErrors;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.AdTemplateType;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.VideoAdsException;

/**
 * The host Activity supplies advertising info only if it implements AdControllerManagerInterface.
 * Results go to one listener, which is held weakly.
 */
public class AdClientFragment extends Fragment implements AdClientInterface {

    protected static final String TAG = AdClientFragment.class.getSimpleName();
    private final boolean DDEBUG = false;

    /**
     * Argument key whose string value is parsed in onCreate by
     * AdClientInitParam.parseAdClientInitParam.
     */
    public static final String KEY_PARAM = "_param";

    /**
     * Message codes dispatched by handleMessage. Sending them through mHandler runs listener calls
     * and loader restarts later, outside the loader callback that triggered them.
     */
    private final static int WHAT_NOTIFY_DOWNLOAD_AD = 1;
    private final static int WHAT_START_DOWNLOAD_ADBREAK = 2;
    private final static int WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY = 3;

    /**
     * Each ID names at most one loader. restartLoader replaces an existing loader, and
     * onLoadFinished destroys it, so isDownloadInProgress can test for an active load just by
     * looking the IDs up.
     */
    private final static int LOADER_ID_ADPLAYLIST_LOADER = 1000;
    private final static int LOADER_ID_ADBREAK_LOADER = 1001;

    private Context mContext;
    /**
     * Each notify method checks both the reference and its referent for null, so events are
     * silently dropped once the listener is gone.
     */
    private WeakReference<AdClientListener> mListener;
    private Handler mHandler;
    /**
     * Set to true when the playlist load finishes, even with a null or empty result. After that,
     * init() never loads the playlist again.
     */
    private boolean mAdPlaylistLoadDone;
    /**
     * Cleared in onDetach. getAdvertisingInfo then returns null, and any loader created after that
     * receives null.
     */
    private AdControllerManagerInterface mAdControllerManager;

    private AdClientInitParam mAdClientInitParam;
    private AdBreakDataModel mAdBreakDataModel;

    /**
     * Kept for the fragment's lifetime and emptied only in onDestroy and the clear methods.
     */
    private final AdBreakDownloadQueue mAdBreakDownloadQueue = new AdBreakDownloadQueue();
    private final AdStore mAdStore = new AdStore();

    @Override
    public void onAttach(Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);
        mContext = activity;
        if (activity instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        mAdControllerManager = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        // The handler is created here, so startDownloadAdBreak and setListener rely on onCreate
        // having run first.
        mHandler = new MyHandler(this);
        /* extract arguments */
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_PARAM)) {
                String jsonStr = getArguments().getString(KEY_PARAM);
                mAdClientInitParam = AdClientInitParam.parseAdClientInitParam(jsonStr);
            }
        }
        // With no arguments or no KEY_PARAM, midrollMax falls back to 1.
        AdBreakDataModel.AdBreakDataModelConfiguration config =
                new AdBreakDataModel.AdBreakDataModelConfiguration();
        if (mAdClientInitParam != null) {
            config.midrollMax = mAdClientInitParam.getMidrollMax();
        } else {
            config.midrollMax = 1;
        }
        mAdBreakDataModel = new AdBreakDataModel(config);
        mAdPlaylistLoadDone = false;
    }

    @Override
    public void init() {
        // Does nothing while either loader is active. A call made during a break download is
        // therefore lost and has to be repeated later.
        if (!mAdPlaylistLoadDone && !isDownloadInProgress()) {
            getLoaderManager().restartLoader(LOADER_ID_ADPLAYLIST_LOADER, null, mAdPlaylistLoaderCb);
        }
    }

    @Override
    public boolean isInitDone() {
        return mAdPlaylistLoadDone;
    }

    @Override
    public boolean isInitializing() {
        return (!mAdPlaylistLoadDone &&
                getLoaderManager().getLoader(LOADER_ID_ADPLAYLIST_LOADER) != null);
    }

    @Override
    public void resetAdBreakConsumeStatus(final Condition condition) {
        Log.enter(TAG, "resetAdBreakConsumeStatus", "");
        if (condition != null) {
            mAdBreakDataModel.unmarkAdBreak(new AdBreakDataModel.Condition() {
                @Override
                public boolean evaluate(AdBreak adBreak) {
                    Log.enter(TAG, "evaluate", "");
                    AdBreak.TimeOffset timeOffset = adBreak.getTimeOffset();
                    if (timeOffset != null
                            && timeOffset.getType() == AdBreak.TimeOffset.Type.SECOND) {
                        return condition.evaluateWithPosition(timeOffset.getValue());
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void clearDownloadAd(final Condition condition) {
        Log.enter(TAG, "clearDownloadAd", "");
        if (condition != null) {
            mAdStore.removeAds(new AdStore.Condition() {
                @Override
                public boolean evaluate(Ad ad) {
                    Log.enter(TAG, "evaluate", "");
                    // Defaults to true, so an ad that is not a TimedAd, or has a non-SECOND
                    // offset, is removed whatever the condition says.
                    boolean ret = true;
                    if (ad instanceof TimedAd) {
                        TimedAd timedAd = (TimedAd) ad;
                        if (timedAd.timeOffset.getType()
                                == AdBreak.TimeOffset.Type.SECOND) {
                            ret = condition.evaluateWithPosition(timedAd.timeOffset.getValue());
                        }
                    }
                    return ret;
                }
            });
        }
    }

    @Override
    public void clearDownloadQueue() {
        Log.enter(TAG, "clearDownloadQueue", "");
        mAdBreakDownloadQueue.clearQueue();
    }

    @Override
    public Ad pullAd(final Condition condition) {
        Log.enter(TAG, "pullAd", "");
        if (mAdStore.isEmpty()) {
            return null;
        }

        return mAdStore.pullWithCondition(new AdStore.Condition() {
            @Override
            public boolean evaluate(Ad ad) {
                Log.enter(TAG, "evaluate", "");
                boolean ret = false;
                if (ad instanceof TimedAd) {
                    final TimedAd timedAd = (TimedAd) ad;
                    if (timedAd.timeOffset.getType() == AdBreak.TimeOffset.Type.SECOND
                            && condition.evaluateWithPosition(timedAd.timeOffset.getValue()))
                    {
                        AdBreak originAdBreak = timedAd.originAdBreak;
                        if (mAdBreakDataModel.wasPlayedAlready(originAdBreak)) {
                            // 消費済のAdBreakに属する広告が格納されていた場合(古い広告)は削除する
                            mAdStore.removeAds(new AdStore.Condition() {
                                @Override
                                public boolean evaluate(Ad ad) {
                                    Log.enter(TAG, "evaluate", "");
                                    return (ad == timedAd);
                                }
                            });
                        } else {
                            // AdPodsの場合、消費済にしない
                            if (!mAdStore.isAdPods(ad)) {
                                mAdBreakDataModel.markAdBreakHasBeenPlayer(originAdBreak);
                            }
                            ret = true;
                        }
                    }
                }
                return ret;
            }
        });
    }

    @Override
    public void setListener(AdClientListener l) {
        Log.enter(TAG, "setListener", "");
        // The listener is replaced only when it differs from the current one. If the playlist is
        // already loaded, onInitDone is posted to the new listener, so it arrives after
        // setListener returns.
        if (mListener == null
                || l != mListener.get())
        {
            mListener = new WeakReference<AdClientListener>(l);
            if (mAdPlaylistLoadDone) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.enter(TAG, "run", "");
                        notifyVmapLoadDone();
                    }
                });
            }
        }
    }

    private void notifyVmapLoadDone() {
        AdClientListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null) {
            listener.onInitDone();
        }
    }

    private void notifyDownloadAd() {
        Log.enter(TAG, "notifyDownloadAd", "");
        AdClientListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null) {
            listener.onDownloadAd();
        }
    }

    private void notifyDownloadQueueEmpty() {
        Log.enter(TAG, "notifyDownloadQueueEmpty", "");
        AdClientListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        if (listener != null) {
            listener.onDownloadQueueEmpty();
        }
    }

    /**
     * Both loader callbacks destroy their loader in onLoadFinished, so this turns false as soon as
     * a result has been handled.
     */
    boolean isDownloadInProgress() {
        boolean adPlaylistLoading = (getLoaderManager().getLoader(LOADER_ID_ADPLAYLIST_LOADER) != null);
        boolean midRollLoading = (getLoaderManager().getLoader(LOADER_ID_ADBREAK_LOADER) != null);
        return adPlaylistLoading || midRollLoading;
    }

    @Override
    public void startDownloadAdBreak() {
        Log.d(TAG, "WHAT_START_DOWNLOAD_ADBREAK");
        // The download starts later, in _startDownloadAdBreak, which handleMessage runs for this
        // message.
        mHandler.sendEmptyMessage(WHAT_START_DOWNLOAD_ADBREAK);
    }

    private void _startDownloadAdBreak() {
        Log.enter(TAG, "_startDownloadAdBreak", "");
        // While a load runs, the request is dropped. The break loader's onLoadFinished chains the
        // next download itself, but only when the store is empty.
        if (!isDownloadInProgress()) {
            getLoaderManager().restartLoader(LOADER_ID_ADBREAK_LOADER, null, mAdBreakLoaderCb);
        }
    }

    @Override
    public int getAdCount() {
        Log.enter(TAG, "getAdCount");
        return mAdBreakDataModel.getAdCount();
    }

    @Override
    public int downloadedAdCount() {
        return mAdStore.size();
    }

    @Override
    public int downloadQueueCount() {
        return mAdBreakDownloadQueue.size();
    }

    @Override
    public void schedulePostRollDownload() {
        Log.enter(TAG, "schedulePostRollDownload", "");
        // The schedule methods only enqueue breaks; no download begins until startDownloadAdBreak
        // is called.
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getPostRolls());
    }

    @Override
    public void schedulePreRollDownload() {
        Log.enter(TAG, "schedulePreRollDownload", "");
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getPreRolls());
    }

    @Override
    public void scheduleMidRollDownloadWithPlayingPosition(int position) {
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getMidRollsWithPlayingPosition(position));
    }

    @Override
    public void scheduleMidRollDownloadWithSeekPosition(int position) {
        Log.enter(TAG, "scheduleMidRollDownloadWithSeekPosition", "");
        mAdBreakDownloadQueue.addQueue(mAdBreakDataModel.getMidRollsWithSeekPosition(position));
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        if (mHandler != null) {
            // Pending messages are dropped before the loaders are stopped, so a queued START
            // message cannot restart a loader after cancel.
            mHandler.removeCallbacksAndMessages(null);
        }
        cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        mAdBreakDataModel.clear();
        mAdBreakDownloadQueue.clearQueue();
        // A condition that always returns true empties the store.
        mAdStore.removeAds(new AdStore.Condition() {
            @Override
            public boolean evaluate(Ad ad) {
                Log.enter(TAG, "evaluate", "");
                return true;
            }
        });
        super.onDestroy();
    }

    @Override
    public void cancel() {
        Log.enter(TAG, "cancel", "");
        stopLoader(LOADER_ID_ADBREAK_LOADER);
        stopLoader(LOADER_ID_ADPLAYLIST_LOADER);
    }

    private void stopLoader(int loaderId) {
        // stopLoading is called before destroyLoader. An unknown ID returns null and is skipped.
        Loader<?> loader = getLoaderManager().getLoader(loaderId);
        if (loader != null) {
            loader.stopLoading();
            getLoaderManager().destroyLoader(loaderId);
        }
    }

    private IAdvertisingInfo getAdvertisingInfo() {
        IAdvertisingInfo advertisingInfo = null;
        if (mAdControllerManager != null) {
            advertisingInfo = mAdControllerManager.getAdvertisingInfo();
        }
        return advertisingInfo;
    }

    private LoaderManager.LoaderCallbacks<AdPlaylistLoader.Result> mAdPlaylistLoaderCb
            = new LoaderManager.LoaderCallbacks<AdPlaylistLoader.Result>() {
        @Override
        public Loader<AdPlaylistLoader.Result> onCreateLoader(int id, Bundle args) {
            Log.enter(TAG, "onCreateLoader", "");
            // Advertising info is read when the loader is created, and may be null if the host
            // does not provide it.
            return new AdPlaylistLoader(mContext, getAdvertisingInfo(), mAdClientInitParam);
        }

        @Override
        public void onLoadFinished(Loader<AdPlaylistLoader.Result> loader, AdPlaylistLoader.Result result) {
            Log.enter(TAG, "onLoadFinished", "");
            // The loader is destroyed first, so isDownloadInProgress reports false and later init
            // or download calls can create new loaders.
            getLoaderManager().destroyLoader(loader.getId());
            mAdPlaylistLoadDone = true;
            if (result != null && result.playlist != null) {
                for (AdBreak adBreak : result.playlist.allAdBreak()) {
                    AdClientListener clientListener = null;
                    if (mListener != null) {
                        clientListener = mListener.get();
                    }
                    // The listener is checked for each break. A panorama listener keeps only
                    // pre-roll breaks; with no listener, every break is kept.
                    if (clientListener != null && clientListener.isPanorama()) {
                        if (adBreak.isPreRoll()) {
                            mAdBreakDataModel.add(adBreak);
                        }
                    } else {
                        mAdBreakDataModel.add(adBreak);
                    }
                }
            }
            // Fires even when the result or playlist was null, so the listener sees init done with
            // an empty model.
            notifyVmapLoadDone();
        }

        @Override
        public void onLoaderReset(Loader<AdPlaylistLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };

    private LoaderManager.LoaderCallbacks<AdBreakLoader.Result> mAdBreakLoaderCb
            = new LoaderManager.LoaderCallbacks<AdBreakLoader.Result>() {
        @Override
        public Loader<AdBreakLoader.Result> onCreateLoader(int id, Bundle args) {
            Log.enter(TAG, "onCreateLoader", "");
            // Returns null when the queue is empty or holds only played breaks. The loader is
            // still created with a null break, and onLoadFinished then skips storing and goes
            // straight to the dispatch below.
            AdBreak adBreak = popAdBreak();
            if (adBreak != null) {
                AdDebug.log(mContext, "START: position=" + adBreak.getTimeOffset().getValue());
            }
            return new AdBreakLoader(mContext, getAdvertisingInfo(), adBreak);
        }

        @Override
        public void onLoadFinished(Loader<AdBreakLoader.Result> loader, AdBreakLoader.Result result) {
            Log.enter(TAG, "onLoadFinished", "");
            getLoaderManager().destroyLoader(loader.getId());
            AdBreakLoader adbLoader = (AdBreakLoader) loader;
            AdBreak adBreak = adbLoader.getAdBreak();
            if (adBreak != null) {
                // adList is read without a null check, so the loader must always return a non-null
                // list.
                if (!result.adList.isEmpty()) {
                    // ダウンロード完了
                    AdDebug.log(mContext, "COMPLETED: position=" + adBreak.getTimeOffset().getValue());
                    storeAd(adBreak, result.adList);
                } else {
                    // ダウンロードエラー
                    AdDebug.log(mContext, "FAILED: position=" + adBreak.getTimeOffset().getValue() + ", status=" + LoaderErrors.stringFromLoaderError(result.status));
                    // A failed break is marked played, so popAdBreak skips it later and it is not
                    // retried.
                    mAdBreakDataModel.markAdBreakHasBeenPlayer(adBreak);
                }
            }

            // Priority order is stored ads, then the queue, then empty. Example: one ad stored and
            // two breaks still queued gives only WHAT_NOTIFY_DOWNLOAD_AD, so the queued breaks
            // wait for another startDownloadAdBreak call.
            if (!mAdStore.isEmpty()) {
                Log.d(TAG, "WHAT_NOTIFY_DOWNLOAD_AD");
                mHandler.sendEmptyMessage(WHAT_NOTIFY_DOWNLOAD_AD);
            } else if (!mAdBreakDownloadQueue.isEmpty()) {
                Log.d(TAG, "WHAT_START_DOWNLOAD_ADBREAK");
                mHandler.sendEmptyMessage(WHAT_START_DOWNLOAD_ADBREAK);
            } else {
                Log.d(TAG, "WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY 1");
                mHandler.sendEmptyMessage(WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY);
            }
        }

        @Override
        public void onLoaderReset(Loader<AdBreakLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };

    /**
     * Only breaks with a SECOND offset are stored. Each ad is copied into a TimedAd so it can
     * carry its origin break and offset, which pullAd and clearDownloadAd filter on.
     */
    private void storeAd(AdBreak originAdBreak, List<Ad> adList) {
        if (originAdBreak == null
                || originAdBreak.getTimeOffset().getType() != AdBreak.TimeOffset.Type.SECOND
                || adList == null
                || adList.isEmpty()) {
            return;
        }
        for (Ad ad : adList) {
            // The ad is written to a Parcel and rewound to position 0, so the TimedAd constructor
            // reads it from the start. The Parcel is recycled once the copy exists.
            Parcel p = Parcel.obtain();
            ad.writeToParcel(p, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            p.setDataPosition(0);
            final TimedAd timedAd = new TimedAd(p);
            p.recycle();
            timedAd.originAdBreak = originAdBreak;
            timedAd.timeOffset = originAdBreak.getTimeOffset();
            mAdStore.stackAd(timedAd, new Comparator<Ad>() {
                @Override
                public int compare(Ad lhsAd, Ad rhsAd) {
                    Log.enter(TAG, "compare", "");
                    TimedAd lhs = (TimedAd) lhsAd;
                    TimedAd rhs = (TimedAd) rhsAd;
                    // The comparator returns the difference in seconds. For offsets of 30 and 120
                    // it returns 30 - 120 = -90, which ranks the earlier offset first; equal
                    // offsets give 0.
                    if (lhs.timeOffset.equals(rhs.timeOffset)) {
                        return 0;
                    } else {
                        return lhs.timeOffset.getValue() - rhs.timeOffset.getValue();
                    }
                }
            });
        }
    }

    private AdBreak popAdBreak() {
        Log.enter(TAG, "popAdBreak");
        AdBreak adBreak = null;
        // Drains played breaks from the queue until an unplayed one appears. Example: with [A
        // played, B unplayed], A is discarded and B is returned.
        while (!mAdBreakDownloadQueue.isEmpty()) {
            adBreak = mAdBreakDownloadQueue.popQueue();
            if (!mAdBreakDataModel.wasPlayedAlready(adBreak)) {
                break;
            }
            adBreak = null;
        }
        return adBreak;
    }

    /**
     * Copy of a downloaded Ad that adds the break it came from and that break's offset. Only
     * storeAd fills these fields.
     */
    private static class TimedAd extends Ad {
        public TimedAd(Parcel in) {
            super(in);
        }

        AdBreak originAdBreak;
        AdBreak.TimeOffset timeOffset;
    }

    /**
     * Because the class is static, it holds no implicit reference to the fragment. Each message is
     * forwarded to the handleMessage of the reference passed in.
     */
    private static class MyHandler extends WeakReferenceHandler<AdClientFragment> {
        public MyHandler(AdClientFragment r) {
            super(r);
        }

        @Override
        protected void handleMessage(Message msg, AdClientFragment ref) {
            ref.handleMessage(msg);
        }
    }

    /**
     * Message codes other than the three constants are ignored.
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_NOTIFY_DOWNLOAD_AD:
                Log.enter(TAG, "handleMessage", "WHAT_NOTIFY_DOWNLOAD_AD");
                notifyDownloadAd();
                break;
            case WHAT_START_DOWNLOAD_ADBREAK:
                Log.enter(TAG, "handleMessage", "WHAT_START_DOWNLOAD_ADBREAK");
                _startDownloadAdBreak();
                break;
            case WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY:
                Log.enter(TAG, "handleMessage", "WHAT_NOTIFY_DOWNLOAD_QUEUE_EMPTY");
                notifyDownloadQueueEmpty();
                break;
        }
    }

    @Override
    public void addLiveAdBreak(AdClientInitParam initParam) {
        Log.d(TAG, "addLiveAdBreak");
        AdClientListener clientListener = null;
        if (mListener != null) {
            clientListener = mListener.get();
        }
        // With a panorama listener, no live break is added and mAdClientInitParam is left
        // unchanged.
        if (clientListener != null && clientListener.isPanorama()) {
            return;
        }

        // Replacing the param makes getAdUri return the live ad URI from now on.
        mAdClientInitParam = initParam;
        AdBreak adBreak = null;
        try {
            // The break uses the param's midrollMax value as its offset in seconds, so pullAd and
            // storeAd handle it like any other SECOND break.
            adBreak = new AdBreak.Builder()
                    .setUri(initParam.getAdUri())
                    .setAdTemplateType(AdTemplateType.VAST)
                    .setTimeOffset(new AdBreak.TimeOffset(initParam.getMidrollMax(), AdBreak.TimeOffset.Type.SECOND))
                    .setBreakType(7)
                    .build();
        } catch (VideoAdsException e) {
            Log.d(TAG, "Failed to create static AdBreak", e);
        }
        mAdBreakDataModel.add(adBreak);
    }

    @Override
    public String getAdUri() {
        // Returns null when no init param was parsed or supplied.
        return (mAdClientInitParam == null) ? null : mAdClientInitParam.getAdUri();
    }
}
