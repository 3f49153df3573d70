/*
 * Turns a playback exception into an error code and message read from a string-array resource
 * chosen by the exception's class name. The lookup walks the cause chain and takes the deepest
 * cause that has such a resource. When none does, or no Context is given, the default code E-0000
 * with "Playback Failed" is used.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import android.content.Context;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class ExoPlayerErrorStatus {
    private static final String TAG = ExoPlayerErrorStatus.class.getSimpleName();

    public static final String DEFAULT_ERROR_CODE = "E-0000";
    private static final String ERROR_STRING_ARRAY_NAME_PREFIX = "uliza_exoplayer_";

    private static final int ARRAY_IDX_ERROR_CODE = 0;
    private static final int ARRAY_IDX_ERROR_MESSAGE = 1;

    public final String code;
    public final String message;

    public ExoPlayerErrorStatus() {
        this(DEFAULT_ERROR_CODE, "Playback Failed");
    }

    public ExoPlayerErrorStatus(String code, String message) {
        // Null or empty arguments fall back to the defaults, so both fields are always non-empty.
        this.code = TextUtils.isEmpty(code) ? DEFAULT_ERROR_CODE : code;
        this.message = TextUtils.isEmpty(message) ? "Playback Failed" : message;
    }

    private static ExoPlayerErrorStatus errorMessageAttrsFromExceptionStack(
            Context context, Throwable e) {
        if (context == null) {
            throw new IllegalStateException("context should not be null");
        }
        ExoPlayerErrorStatus attrArray = null;
        if (e == null) {
            return attrArray;
        }

        // 例外先にlowLevelなCauseがある場合はCauseを優先
        if (e.getCause() != null) {
            // Recursing first means the deepest cause with a matching resource wins. The current
            // exception is tried only when nothing below it matches.
            attrArray = errorMessageAttrsFromExceptionStack(context, e.getCause());
            if (attrArray != null) {
                return attrArray;
            }
        }

        // For java.io.IOException this gives java_io_IOException and the resource name
        // uliza_exoplayer_java_io_IOException; a nested class such as a.B$C becomes a_B_C.
        String clazzName = e.getClass().getName().replace(".", "_").replace("$", "_");
        Log.d(TAG, "clazzName: " + clazzName);
        String attrName = String.format("%s%s", ERROR_STRING_ARRAY_NAME_PREFIX, clazzName);
        String[] codeAndMessage = ResourceUtils.getStringArray(context, attrName);
        // A missing or empty array returns null, so the calling level tries its own class next.
        if (codeAndMessage != null && codeAndMessage.length != 0) {
            String code = DEFAULT_ERROR_CODE;
            String message = null;
            if (codeAndMessage.length > ARRAY_IDX_ERROR_CODE) {
                code = codeAndMessage[ARRAY_IDX_ERROR_CODE];
            }
            if (codeAndMessage.length > ARRAY_IDX_ERROR_MESSAGE) {
                message = codeAndMessage[ARRAY_IDX_ERROR_MESSAGE];
            }
            // Without a message in the resource, one is built from the exception, such as
            // "IOException timeout", or just the simple class name when the exception has no
            // message.
            if (TextUtils.isEmpty(message)) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    message = String.format("%s %s", e.getClass().getSimpleName(), e.getMessage());
                } else {
                    message = e.getClass().getSimpleName();
                }
            }
            return new ExoPlayerErrorStatus(code, message);
        } else {
            return null;
        }
    }

    public static ExoPlayerErrorStatus fromException(Context context, Exception e) {
        if (context == null) {
            // Checked here because the lookup method throws on a null context.
            return new ExoPlayerErrorStatus();
        }
        ExoPlayerErrorStatus errorStatus = errorMessageAttrsFromExceptionStack(context, e);
        if (errorStatus == null) {
            errorStatus = new ExoPlayerErrorStatus();
        }
        return errorStatus;
    }
}
