/*
 * Wraps one parsed linear video ad as a playable MP4 asset. The nested Builder checks the ad,
 * picks one MP4 stream with findPreferStream, and copies the title, stream URI, click-through URI
 * and skip offset into the inherited asset fields. The overrides report that seeking is never
 * allowed, that pausing is allowed, and that skipping is allowed only when a skip offset was set.
 */
package jp.co.welnono.ulizaplayer.ads.linear;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.MediaFormat;
import jp.co.welnono.videoads.MediaStream;

public class LinearAdAsset extends MoviePlayerAsset {
    protected static final String TAG = LinearAdAsset.class.getSimpleName();
    
    /**
     * Source ad; only Builder.fromAd assigns it.
     */
    private Ad mAd;
    
    /**
     * Protected, so instances come from Builder.fromAd or from subclasses.
     */
    protected LinearAdAsset() {
    }
    
    @Override
    public MediaType.MediaContentType getContentType() {
        return MediaType.MediaContentType.MP4;
    }
    
    /**
     * {@inheritDoc}<br/>
     * 
     * [Currently] This method always return false.
     */
    @Override
    public boolean isAllowSeekRewind() {
        Log.enter(TAG, "isAllowSeekRewind", "");
        return false;
    }
    
    /**
     * {@inheritDoc}<br/>
     * 
     * [Currently] This method always return false.
     */
    @Override
    public boolean isAllowSeekForward() {
        return false;
    }
    
    /**
     * {@inheritDoc}<br/>
     * 
     * [Currently] This method always return true. 
     * If user should avoid to pause linear ad, overwrite this method.
     */
    @Override
    public boolean isAllowPause() {
        Log.enter(TAG, "isAllowPause", "");
        return true;
    }
    
    /**
     * {@inheritDoc}<br/>
     * 
     * [Currently] This method always return true if mSkippablePosition has more-than-equal value of '0'.
     */
    @Override
    public boolean isAllowSkip() {
        Log.enter(TAG, "isAllowSkip", "");
        // Any offset of 0 or more enables skipping: an offset of 5 gives true, an offset of -1
        // gives false.
        return mSkippablePosition >= 0;
    }
    
    /**
     * Picks the MP4 stream with the lowest positive bitrate.
     */
    private static MediaStream findPreferStream(Ad ad) {
        // The first MP4 stream seeds the choice whatever its bitrate, and a later one replaces it
        // only when that stream's bitrate is positive and lower. For MP4 bitrates 800, 0 and 300,
        // the first pick is 800, the 0 is ignored and 300 replaces 800, so 300 is returned; null
        // means no MP4 stream.
        MediaStream rtn = null;
        for (MediaStream stream : ad.getLinearAd().getMediaStreamList()) {
            if (stream.getMediaFormat().equals(MediaFormat.valueOf("MP4"))) {
                if (rtn == null) {
                    rtn = stream;
                }
                else if (stream.getBitrate() > 0 && rtn.getBitrate() > stream.getBitrate()) {
                    rtn = stream;
                }
            }
        }
        
        return rtn;
    }
    
    public static class Builder {
        
        public static LinearAdAsset fromAd(final Ad ad) {
            // A null ad or an ad with no linear part is rejected before any field is set.
            if (ad == null || ad.getLinearAd() == null) {
                throw new IllegalArgumentException("invalid arguments");
            }
            
            MediaStream stream = findPreferStream(ad);
            // An ad with no MP4 stream fails here instead of producing an asset with no path.
            if (stream == null) {
                throw new IllegalArgumentException("Could not find prefer stream");
            }
            
            LinearAdAsset rtn = new LinearAdAsset();
            
            rtn.mAd = ad;
            rtn.mTitle = ad.getAdTitle();
            rtn.mPath = stream.getUri();
            rtn.mWebPageUrl = ad.getLinearAd().getClickThroughUri();
            
            // This offset is what isAllowSkip tests.
            rtn.mSkippablePosition = ad.getLinearAd().getSkipOffset();
           
            // These inherited flags are set false, while the overrides above return their own
            // constants for seek and pause.
            rtn.mAllowPause = false;
            rtn.mAllowSeekForward = false;
            rtn.mAllowSeekRewind = false;
            
            return rtn;
        }
        
    }

}
