/*
 * Turns Android DRM framework events into one-line log strings of the form "NAME(type):message".
 * It has one toMessage overload each for DrmEvent, DrmInfoEvent and DrmErrorEvent, and Java picks
 * among them by the argument's declared type at compile time. No state is kept, so each call
 * stands alone.
 */
package jp.co.welnono.ulizaplayer.drm;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;

public class DrmHelper {
	/**
	 * Labels only the two generic codes. Because the overload is chosen by declared type, an info
	 * or error event held in a DrmEvent-typed reference lands here and its code falls to the
	 * default branch.
	 */
	public static String toMessage(DrmEvent event) {
		// A null event yields the literal text "null" rather than a null reference, so callers can
		// concatenate the result without a check.
		String message = "null";
        if(event != null) {
            int type = event.getType();
            switch(type) {
            case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
            	// If getMessage returns null, string concatenation writes "null" after the colon,
            	// so the result itself is never null.
            	message = "TYPE_ALL_RIGHTS_REMOVED(" + type + "):" + event.getMessage();
            	break;
            case DrmEvent.TYPE_DRM_INFO_PROCESSED:
            	message = "TYPE_DRM_INFO_PROCESSED(" + type + "):" + event.getMessage();
            	break;
            default:
            	// Any code not listed is kept in the output. For example, code 9999 with message
            	// "x" gives "UNKNOWN_TYPE(9999):x".
            	message = "UNKNOWN_TYPE(" + type + "):" + event.getMessage();
            }
        }

        return message;
	}

	/**
	 * Covers the six info codes that this method names, with the same null and unknown-code
	 * handling as the DrmEvent overload.
	 */
	public static String toMessage(DrmInfoEvent event) {
        String message = "null";
        if(event != null) {
        	int type = event.getType();
        	switch(type) {
        	case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
        		message = "TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT(" + type + "):" + event.getMessage();
        		break;
        	case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
        		message = "TYPE_REMOVE_RIGHTS(" + type + "):" + event.getMessage();
        		break;
        	case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
        		message = "TYPE_RIGHTS_INSTALLED(" + type + "):" + event.getMessage();
        		break;
        	case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
        		message = "TYPE_WAIT_FOR_RIGHTS(" + type + "):" + event.getMessage();
        		break;
        	case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
        		message = "TYPE_ACCOUNT_ALREADY_REGISTERED(" + type + "):" + event.getMessage();
        		break;
        	case DrmInfoEvent.TYPE_RIGHTS_REMOVED:
        		message = "TYPE_RIGHTS_REMOVED(" + type + "):" + event.getMessage();
        		break;
        	default:
        		message = "UNKNOWN_TYPE(" + type + "):" + event.getMessage();
        	}
        }

        return message;
	}

	/**
	 * Covers the eight error codes that this method names. The shape is the same, so an unlisted
	 * code still shows its number and message.
	 */
	public static String toMessage(DrmErrorEvent event) {
        String message = "null";
        if(event != null) {
            int type = event.getType();
            switch(type) {
            case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
            	message = "TYPE_RIGHTS_NOT_INSTALLED(" + type + "):" + event.getMessage();
            	break;
            case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
            	message = "TYPE_RIGHTS_RENEWAL_NOT_ALLOWED(" + type + "):" + event.getMessage();
            	break;
            case DrmErrorEvent.TYPE_NOT_SUPPORTED:
            	message = "TYPE_NOT_SUPPORTED(" + type + "):" + event.getMessage();
            	break;
            case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
            	message = "TYPE_OUT_OF_MEMORY(" + type + "):" + event.getMessage();
            	break;
            case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION :
            	message = "TYPE_NO_INTERNET_CONNECTION(" + type + "):" + event.getMessage();
            	break;
            case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
            	message = "TYPE_PROCESS_DRM_INFO_FAILED(" + type + "):" + event.getMessage();
            	break;
            case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
            	message = "TYPE_REMOVE_ALL_RIGHTS_FAILED(" + type + "):" + event.getMessage();
            	break;
            case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
            	message = "TYPE_ACQUIRE_DRM_INFO_FAILED(" + type + "):" + event.getMessage();
            	break;
            default:
            	message = "UNKNOWN_TYPE(" + type + "):" + event.getMessage();
            	break;
            }
        }

        return message;
	}
}
