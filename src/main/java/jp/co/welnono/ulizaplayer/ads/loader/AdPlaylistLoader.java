/*
 * Builds the ad playlist described by the client init parameters. For a VMAP source it downloads
 * and parses the document into ad breaks. For a VAST source it downloads nothing and builds a
 * playlist with one break at the start that points to the VAST URI. The Result pairs a status code
 * with the playlist, which stays null on most failures.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.ads.AdClientInitParam;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.AdPlaylist;
import jp.co.welnono.videoads.AdTemplateType;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.VideoAdsException;

public class AdPlaylistLoader extends AdRequestLoaderBase<AdPlaylistLoader.Result> {

    public static class Result {

        /**
         * Status-only result with a null playlist.
         */
        public static Result initWithError(int error) {
            Result rtn = new Result();
            rtn.status = error;
            return rtn;
        }

        /**
         * -1 until a path sets it; 0 means a playlist was built.
         */
        public int status = -1;
        
        public AdPlaylist playlist = null;
    }
    
    protected static final String TAG = AdPlaylistLoader.class.getSimpleName();
    
    private final AdClientInitParam mParam;
    
    public AdPlaylistLoader(Context context, IAdvertisingInfo advertisingInfo, AdClientInitParam param) {
        super(context, advertisingInfo);
        mParam = param;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");

        Result result = null;
        
        // A missing parameter or an empty ad URI gives status 1, the same as an unknown ad type
        // below.
        if (mParam == null || TextUtils.isEmpty(mParam.getAdUri())) {
            result = Result.initWithError(1);
        }
        else {
            // ad type 1: VMAP playlist, ad type 2: single VAST
            if (mParam.getAdType() == AdClientInitParam.TYPE_VMAP) {
                // The document is read into a fixed 1 MiB buffer.
                final ByteBuffer data = ByteBuffer.allocate(1024 * 1024);

                result = new Result();
                
                int lastError = acquireData(mParam.getAdUri(), data);
                if (lastError != 0) {
                    // Fetch error 10006 still yields a no-ad playlist with status 2004, while any
                    // other fetch error leaves the playlist null.
                    if (lastError == 10006) {
                        result.status = 2004;
                        result.playlist = AdPlaylist.createNoAdInstance();
                    }
                    else {
                        result.status = lastError;
                    }
                }
                else {
                    // Decoded with the platform default charset only for logging; parsing works on
                    // the raw bytes.
                    String content = new String(data.array(), 0, data.position(), Charset.defaultCharset());
                    Log.d(TAG, "VMAP: " + content);
                    
                    final List<AdBreak> adBreakList = new ArrayList<AdBreak>();
                    // The parse status is not checked. Status is 0 even when nothing was parsed,
                    // leaving an empty playlist; an empty body is not parsed.
                    if (data.position() > 0) {
                        // copyOf trims to the bytes actually read, so a 2048-byte response gives a
                        // 2048-byte array instead of the whole 1 MiB buffer.
                        AdParseUtil.parseAdsFromVmapContext(Arrays.copyOf(data.array(), data.position()), adBreakList);
                    }
                    
                    result.playlist = new AdPlaylist();
                    result.status = 0;
                    
                    for (AdBreak ab : adBreakList) {
                        result.playlist.addAdBreak(ab);
                    }
                }
            }
            else if (mParam.getAdType() == AdClientInitParam.TYPE_VAST) {
                // No network request happens on this path.
                result = createAdPlaylistWithVastUri();
            }
            else {
                Log.d(TAG, "AdType is unknown: adType=" + mParam.getAdType());
                
                result = Result.initWithError(1);
            }
        }

        return result;
    }

    private Result createAdPlaylistWithVastUri() {
        Result result = new Result();

        AdBreak adBreak = null;
        try {
            // The URI is stored as-is, and the break is placed at TIME_OFFSET_START.
            adBreak = new AdBreak.Builder().setUri(mParam.getAdUri())
                    .setAdTemplateType(AdTemplateType.VAST)
                    .setTimeOffset(AdBreak.TIME_OFFSET_START)
                    .setBreakType(7).build();
        }
        catch (VideoAdsException e) {
            Log.d(TAG, "Failed to create static AdBreak", e);
            
            // A builder failure gives status 2000 with no playlist.
            result.status = 2000;
            return result;
        }
        
        final AdPlaylist playlist = new AdPlaylist();
        playlist.addAdBreak(adBreak);
        
        result.playlist = playlist;
        result.status = 0;
        
        return result;
    }
    
}
