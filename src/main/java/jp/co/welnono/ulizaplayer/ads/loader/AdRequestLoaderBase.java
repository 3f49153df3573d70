/*
 * Base class for the ad loaders. It gives the HTTP GET loader fixed 5-second connect and read
 * timeouts, and it rewrites every requested URI by replacing bracketed macros before fetching. The
 * advertising-id macro name is read from a string resource. A match is replaced by the URL-encoded
 * advertising id, and any other macro is removed.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * @see HttpGetAsyncTaskLoader
 *
 * @param <T>
 */
public abstract class AdRequestLoaderBase<T> extends HttpGetAsyncTaskLoader<T> {
    private static final String TAG = "AdRequestLoader";
    private static final int CONNECTION_TIMEOUT_MS = 5 * 1000;
    private static final int READ_TIMEOUT_MS = 5 * 1000;
    
    /**
     * Matches one bracketed token of letters, digits and underscores, such as "[ADID]"; brackets
     * holding spaces or hyphens are left alone.
     */
    private static final String MACRO_STRING_REGEX = "\\[[A-Za-z0-9\\_]+\\]";
    
    private final IAdvertisingInfo mAdvertisingInfo;
    private final String mMacroStringAdvertisingId;

    public AdRequestLoaderBase(Context context, IAdvertisingInfo advertisingInfo) {
        super(context, CONNECTION_TIMEOUT_MS, READ_TIMEOUT_MS);

        mAdvertisingInfo = advertisingInfo;

        // Read once at construction; the whole match, brackets included, is compared with it.
        mMacroStringAdvertisingId = ResourceUtils.getString(getContext(),
                "vast.macro.advertisingid");
    }

    /**
     * Replaces "[MACRO]" placeholders in the uri; unknown macros are removed.
     */
    protected String convertUri(String uri) {
        // Without advertising info the URI is returned unchanged, macros and all.
        if (mAdvertisingInfo == null) {
            Log.d(TAG, "Advertising Info was not set, skipping convert macro");
        }
        else {
            // The matcher keeps scanning the original string while aUrl is rebuilt. Because
            // replace swaps every occurrence, a repeated macro is handled at its first match. For
            // example, "a?id=[X]&b=[Y]", where only [X] is the id macro, becomes "a?id=" plus the
            // encoded id plus "&b=".
            String aUrl = new String(uri);

            Pattern pattern = Pattern.compile(MACRO_STRING_REGEX);
            Matcher matcher = pattern.matcher(aUrl);
            while (matcher.find()) {
                String macroString = matcher.group();

                try {
                    String replacedString = convertMacroString(macroString, mAdvertisingInfo);
                    if (!TextUtils.isEmpty(replacedString)) {
                        aUrl = aUrl.replace(macroString,
                                URLEncoder.encode(replacedString, "UTF-8"));
                    }
                    else {
                        aUrl = aUrl.replace(macroString, "");
                    }
                }
                catch (UnsupportedEncodingException e) {
                    // UTF-8 must be supported on every Java platform, so this path is not expected
                    // to run.
                    Log.w(TAG, "Unexpected Problem happened", e);
                }
            }
            
            uri = aUrl;
        }
        
        return uri;
    }
    
    protected String convertMacroString(final String macroString, final IAdvertisingInfo advertisingInfo) {
        String result = null;
        
        if (!TextUtils.isEmpty(macroString)) {
            // Only the advertising-id macro resolves, and only when info is present; this method
            // is protected, so subclasses can handle more macros.
            if (macroString.equals(mMacroStringAdvertisingId) && advertisingInfo != null) {
                result = advertisingInfo.getAdvertisingId();
            }
        }
        
        return result;
    }

    /**
     * @see HttpGetAsyncTaskLoader#acquireData(String, ByteBuffer)
     */
    @Override
    public int acquireData(String uri, ByteBuffer out) {
        // Every fetch through this loader, including wrapper secondary URIs, has its macros
        // converted first.
        uri = convertUri(uri);
        
        Log.enter(TAG, "acquireData", "" + uri);
        
        return super.acquireData(uri, out);
    }

}
