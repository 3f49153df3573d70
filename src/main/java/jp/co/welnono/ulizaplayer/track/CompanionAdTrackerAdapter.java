/*
 * Wraps a CompanionAdTracker built for one companion ad, so that callers can report start,
 * click-through and error, each forwarded with the advertising info given at construction.
 * Tracking URLs from the tracker come back through adTrackingSender, which passes only the URL,
 * with the stored context, to ContentVideoTracker.sendEvent. The headers and body it is handed are
 * not used. addTracking feeds tracking entries into that same tracker instance.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.AdsError;
import jp.co.welnono.videoads.tracking.CompanionAdTracker;
import jp.co.welnono.videoads.tracking.ITrackingSender;
import jp.co.welnono.videoads.tracking.Tracking;

public class CompanionAdTrackerAdapter {
    protected static final String TAG = CompanionAdTrackerAdapter.class.getSimpleName();

    private Context mContext;
    private final Companion mCompanion;
    private CompanionAdTracker mAdTracker = null;
    private IAdvertisingInfo mAdvertisingInfo;

    private ITrackingSender adTrackingSender = new ITrackingSender() {
        @Override
        public void send(String requestUrl, Map<String, String> headers, byte[] body) {
            ContentVideoTracker.sendEvent(mContext, requestUrl);
        }
    };

    /**
     * Context is the only argument checked, because the sender needs it for every request. The
     * companion ad and advertising info are stored as given.
     */
    public CompanionAdTrackerAdapter(Context context, Companion companionAd, IAdvertisingInfo advertisingInfo) {
        if (context == null) {
            throw new IllegalArgumentException("context must be set");
        }
        mContext = context;
        mCompanion = companionAd;
        // The tracker is bound to adTrackingSender here, so every URL it emits goes through
        // ContentVideoTracker.sendEvent.
        mAdTracker = new CompanionAdTracker(context, adTrackingSender, companionAd);
        mAdvertisingInfo = advertisingInfo;
    }

    public void addTracking(Collection<Tracking> trackingCollection) {
        mAdTracker.addTracking(trackingCollection);
    }

    public final Companion getCompanion() {
        return mCompanion;
    }

    public void onStart() {
        if (mAdTracker != null) {
            mAdTracker.onStart(mAdvertisingInfo);
        }
    }

    public void onOpenClickThroughUrl() {
        if (mAdTracker != null) {
            mAdTracker.onOpenClickThroughUrl(mAdvertisingInfo);
        }
    }

    public void onError(AdsError error) {
        if (mAdTracker != null) {
            mAdTracker.onError(mAdvertisingInfo);
        }
    }
}
