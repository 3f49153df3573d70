/*
 * Sends the tracking requests of one linear ad as playback callbacks arrive. The constructor
 * gathers the ad's event tracking and its linear ad's tracking list into one map keyed by event,
 * and it builds a macro converter chain. Each callback maps to one or more events, and sendEvent
 * hands every entry for an event to Tracking.send. Consume policies keep Once events from
 * repeating, so callbacks such as onStart and onPlaying can be called many times.
 */
package jp.co.welnono.videoads.tracking;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.macro.AdvertisingIdMacroConverter;
import jp.co.welnono.videoads.tracking.macro.IMacroConverter;
import jp.co.welnono.videoads.tracking.macro.MacroConverterHandler;
import jp.co.welnono.videoads.tracking.macro.VastMacroConverter;

public class LinearAdTracker implements IAdTracker {
	private static final String TAG = LinearAdTracker.class.getSimpleName();
	private final ITrackingSender mConnectionHandler;
	/**
	 * Both tracking lists share this map, so an entry that is equal by event and URI in both lists
	 * is kept once.
	 */
	private Map<Tracking.Event, Set<Tracking>> mTrackingSenderMap = new HashMap<Tracking.Event, Set<Tracking>>();
	private MacroConverterHandler mMacroConverterHandler;

    public LinearAdTracker(Context context, ITrackingSender connectionHandler, Ad ad) {
		if (connectionHandler == null) {
			throw new IllegalArgumentException("HttpConnectionHandler must be set");
		}
		// The linear ad is required because its tracking list is read right after.
		if (ad == null || ad.getLinearAd() == null) {
			throw new IllegalArgumentException("Ad which have the LinearAd must be set");
		}

		mConnectionHandler = connectionHandler;
        addTracking(ad.getEventTracking());
		addTracking(ad.getLinearAd().getTrackingList());

		// default marcro converter
		mMacroConverterHandler = new MacroConverterHandler(context);
		mMacroConverterHandler.register(new AdvertisingIdMacroConverter(context), 1);
		mMacroConverterHandler.register(new VastMacroConverter(context), 2);
	}

	/**
	 * Adds a converter to the handler that every later send uses; it only affects requests sent
	 * after it is registered.
	 */
	public void registerMacroConverter(IMacroConverter converter, int priority) {
		mMacroConverterHandler.register(converter, priority);
	}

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

	private void sendEvent(Tracking.Event event, IAdvertisingInfo advertisingInfo) {
		// a Start that was already sent is reported as Resume instead
		if (event == Tracking.Event.Start && mTrackingSenderMap.containsKey(event)) {
			Set<Tracking> senderSet = mTrackingSenderMap.get(event);
			for (Tracking sender : senderSet) {
                // One sent Start entry is enough. For example, a second onStart finds Start sent
                // and sends Resume, which has the Never policy and so goes out every time. The
                // recursive call cannot loop because it passes Resume.
                if (sender.isSent()) {
                    sendEvent(Tracking.Event.Resume, advertisingInfo);
                    return;
                }
			}
		}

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
		// On a repeated onStart, AdBreakStart, Impression and CreativeView are Once events and
		// Tracking.send skips them, while Start turns into Resume.
		sendEvent(Tracking.Event.AdBreakStart, advertisingInfo);
		sendEvent(Tracking.Event.Impression, advertisingInfo);
		sendEvent(Tracking.Event.CreativeView, advertisingInfo);
		sendEvent(Tracking.Event.Start, advertisingInfo);
	}
	@Override
	public void onPlaying(IAdvertisingInfo advertisingInfo) {
		// Meant to be called repeatedly during playback. For ProgressTracking entries the send is
		// held back until the ad's position reaches the entry's offset, and the Once policy stops
		// each quartile after its first send.
		sendEvent(Tracking.Event.Progress, advertisingInfo);
		sendEvent(Tracking.Event.FirstQuartile, advertisingInfo);
		sendEvent(Tracking.Event.Midpoint, advertisingInfo);
		sendEvent(Tracking.Event.ThirdQuartile, advertisingInfo);

	}
	@Override
	public void onStop(IAdvertisingInfo advertisingInfo) {
		Log.enter(TAG, "onStop", "");
		sendEvent(Tracking.Event.CloseLinear, advertisingInfo);
	}
	@Override
	public void onResume(IAdvertisingInfo advertisingInfo) {
		Log.enter(TAG, "onResume", "");
		sendEvent(Tracking.Event.Resume, advertisingInfo);
	}
	@Override
	public void onPause(IAdvertisingInfo advertisingInfo) {
        Log.enter(TAG, "onPause", "");
        sendEvent(Tracking.Event.Pause, advertisingInfo);
	}
	@Override
	public void onError(IAdvertisingInfo advertisingInfo) {
        Log.enter(TAG, "onError", "");
        sendEvent(Tracking.Event.Error, advertisingInfo);
	}

    @Override
    public void onSkip(IAdvertisingInfo advertisingInfo) {
        Log.enter(TAG, "onSkip", "");
        // Skip and completion both end the break, and AdBreakEnd is a Once event, so only the
        // first of them sends it.
        sendEvent(Tracking.Event.Skip, advertisingInfo);
        sendEvent(Tracking.Event.AdBreakEnd, advertisingInfo);
    }

    @Override
	public void onConfigurationChanged(IAdvertisingInfo advertisingInfo) {
        // Only logs; no event is sent.
        Log.enter(TAG, "onConfigurationChanged", "");
    }
	@Override
	public void onCompletion(IAdvertisingInfo advertisingInfo) {
		Log.enter(TAG, "onCompletion", "");
		sendEvent(Tracking.Event.Complete, advertisingInfo);
		sendEvent(Tracking.Event.AdBreakEnd, advertisingInfo);
	}
	@Override
	public void onOpenClickThroughUrl(IAdvertisingInfo advertisingInfo) {
		Log.enter(TAG, "onOpenClickThroughUrl", "");
		sendEvent(Tracking.Event.LinearVideoClickTracking, advertisingInfo);
	}

}
