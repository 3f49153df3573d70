/*
 * Maps each tracking event to how often its request may go out. Once events are sent at most once
 * per Tracking instance, while Never sets no limit, because Tracking.send only checks for Once.
 */
package jp.co.welnono.videoads.tracking;

import jp.co.welnono.videoads.UnsupportedException;

/**
 * 一度だけ送信するか、何回でも送信するかのどちらかを返す
 */
public enum TrackingConsumePolicy {
	Once, Never;

	public static TrackingConsumePolicy fromTrackingEvent(Tracking.Event event) throws UnsupportedException {
		// Unknown and any unlisted event fall through to Never.
		TrackingConsumePolicy policy = Never;
		switch (event) {
		// 品質測定パラメータ系
		case CreativeView:
		case Start:
		case FirstQuartile:
		case Midpoint:
		case ThirdQuartile:
		case Complete:
		case Close:
        case CloseLinear:
		case Skip:
		case Progress:
		case Impression:
		case AcceptInvitation:
        case Error:
        case AcceptInvitationLinear:
        case AdBreakStart:
        case AdBreakEnd:
			policy = Once;
			break;
		// 再生ログ系
		case ExitFullscreen:
		case Unmute:
		case Collapse:
		case Mute:
		case Fullscreen:
		case Pause:
		case Rewind:
		case Resume:
		case Expand:
		case LinearVideoClickTracking:
		case CompanionClickTracking:
		case LinearVideoCustomClick:
		case Unknown:
		default:
			policy = Never;
			break;
		}

		return policy;
	}
}
