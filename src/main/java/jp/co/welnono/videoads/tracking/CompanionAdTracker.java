/*
 * Sends the tracking requests of one companion ad. The constructor groups the companion's tracking
 * entries by event and sets up a macro converter chain, and each callback hands every entry for
 * its event to Tracking.send with the shared sender and converters. Only onStart and
 * onOpenClickThroughUrl send anything; every other callback is empty.
 */
package jp.co.welnono.videoads.tracking;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.macro.AdvertisingIdMacroConverter;
import jp.co.welnono.videoads.tracking.macro.IMacroConverter;
import jp.co.welnono.videoads.tracking.macro.MacroConverterHandler;
import jp.co.welnono.videoads.tracking.macro.VastMacroConverter;

public class CompanionAdTracker implements IAdTracker {
	private static final String TAG = CompanionAdTracker.class.getSimpleName();
	/**
	 * Every Tracking.send call goes through this sender; it is checked for null in the
	 * constructor, so sendEvent passes it without a check.
	 */
	private final ITrackingSender mConnectionHandler;
	/**
	 * Tracking entries grouped by event type; the HashSet for each event drops entries that are
	 * equal by event and URI, keeping the first one added.
	 */
	private Map<Tracking.Event, Set<Tracking>> mTrackingSenderMap = new HashMap<Tracking.Event, Set<Tracking>>();
	/**
	 * Passed to each Tracking.send as the converter that fills in the bracketed macros in the
	 * URLs.
	 */
	private MacroConverterHandler mMacroConverterHandler;

	public CompanionAdTracker(Context context, ITrackingSender connectionHandler, Companion companionAd) {
		if (connectionHandler == null) {
			throw new IllegalArgumentException("HttpConnectionHandler must be set");
		}
		if (companionAd == null) {
			throw new IllegalArgumentException("Ad which have the LinearAd must be set");
		}

		mConnectionHandler = connectionHandler;
		addTracking(companionAd.getTrackingList());

		// default marcro converter
		mMacroConverterHandler = new MacroConverterHandler(context);
		// The default converters are registered with priorities 1 and 2; registerMacroConverter
		// adds more to this same handler later.
		mMacroConverterHandler.register(new AdvertisingIdMacroConverter(context), 1);
		mMacroConverterHandler.register(new VastMacroConverter(context), 2);

	}

	public void registerMacroConverter(IMacroConverter converter, int priority) {
		mMacroConverterHandler.register(converter, priority);
	}

	/**
	 * A null or empty collection is ignored; otherwise each entry goes into the set for its event,
	 * and that set is created on first use.
	 */
	public void addTracking(Collection<Tracking> trackingCollection) {
		if (trackingCollection != null && trackingCollection.size() > 0) {
			for (Tracking tracking : trackingCollection) {
				Tracking.Event event = tracking.getEventType();
				Set<Tracking> senderSet = null;
				if (mTrackingSenderMap.containsKey(event)) {
					senderSet = mTrackingSenderMap.get(event);
				} else {
					senderSet = new HashSet<Tracking>();
					mTrackingSenderMap.put(tracking.getEventType(), senderSet);
				}

				senderSet.add(tracking);
				Log.d(TAG, "Added Tracking: " + tracking.toString());
			}
		}
	}

	/**
	 * An event with no registered entries sends nothing; whether each entry actually goes out is
	 * decided inside Tracking.send by its consume policy.
	 */
	private void sendEvent(Tracking.Event event, IAdvertisingInfo advertisingInfo) {
		// send normal tracking event
		if (mTrackingSenderMap.containsKey(event)) {
			Set<Tracking> senderSet = mTrackingSenderMap.get(event);
			for (Tracking sender : senderSet) {
				sender.send(mConnectionHandler, advertisingInfo, mMacroConverterHandler);
			}
		}
	}

	@Override
	public void onStart(IAdvertisingInfo advertisingInfo) {
		Log.enter(TAG, "onStart", "");
        sendEvent(Tracking.Event.CreativeView, advertisingInfo);
	}

    @Override
    public void onSkip(IAdvertisingInfo advertisingInfo) {

    }

    @Override
	public void onStop(IAdvertisingInfo advertisingInfo) {
		
	}
	@Override
	public void onPlaying(IAdvertisingInfo advertisingInfo) {
		
	}
	@Override
	public void onResume(IAdvertisingInfo advertisingInfo) {
		
	}
	@Override
	public void onPause(IAdvertisingInfo advertisingInfo) {
		
	}
	@Override
	public void onCompletion(IAdvertisingInfo advertisingInfo) {
		
	}
	@Override
	public void onError(IAdvertisingInfo advertisingInfo) {
		
	}
	@Override
	public void onOpenClickThroughUrl(IAdvertisingInfo advertisingInfo) {
		Log.enter(TAG, "onOpenClickThroughUrl", "");
		// CompanionClickTracking has the Never policy, so each click sends the requests again.
		sendEvent(Tracking.Event.CompanionClickTracking, advertisingInfo);
	}

    @Override
    public void onConfigurationChanged(IAdvertisingInfo advertisingInfo) {
        
    }

}
