/*
 * Background loader that fetches the VAST document for one ad break and turns it into the list of
 * playable ads. Wrapper ads are resolved by fetching their secondary URI through
 * mergeWithSecondary, which recurses until a chain passes the redirect limit. Resolved and
 * unresolvable ads gather in the shared noValidAdList, which is cleared at the start of each
 * parse. The ads are then renumbered and filtered, and they receive the break's tracking URIs. On
 * success the Result carries the break and its ads with status left at -1; on failure it carries
 * only a status code.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.AdBreak;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

public class AdBreakLoader extends AdRequestLoaderBase<AdBreakLoader.Result> {
    /**
     * Wrapper chains whose redirect count exceeds this value are not resolved.
     */
    private static final int _MAX_REDIRECT_COUNT = 5;

    protected static final String TAG = AdBreakLoader.class.getSimpleName();

    /**
     * Filled both by the loop in loadInBackground and by recursive mergeWithSecondary calls, so it
     * collects every ad reached from one break.
     */
    private List<Ad> noValidAdList = new ArrayList<Ad>();

    public static class Result {

        public final List<Ad> adList = new ArrayList<Ad>();

        public AdBreak adBreak = null;

        /**
         * Stays -1 on success; each failure path sets a code such as 2004.
         */
        public int status = -1;

    }

    private final AdBreak mAdBreak;

    public AdBreakLoader(Context context, IAdvertisingInfo advertisingInfo, AdBreak adBreak) {
        super(context, advertisingInfo);
        mAdBreak = adBreak;
    }

    public AdBreak getAdBreak() {
        return mAdBreak;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");

        Result result = new Result();

        if (mAdBreak == null) {
            // A missing break is reported with the same code as a break that has no ads.
            result.status = 2004;
        }
        else {
            // The response is read into a fixed 1 MiB buffer, and its position marks how many
            // bytes arrived, which the log line uses.
            ByteBuffer data = ByteBuffer.allocate(1024 * 1024);
            int lastError = acquireData(mAdBreak.getUri(), data);
            
            Log.v(TAG, "VAST: " + new String(data.array(), 0, data.position()));
            
            if (lastError != 0) {
                // Fetch error 10006 is reported as 2004, and any other fetch error is passed
                // through unchanged.
                if (lastError == 10006) {
                    result.status = 2004;
                }
                else {
                    result.status = lastError;
                }
            }
            else {
                List<Ad> adList = new ArrayList<Ad>();
                List<Ad> validAdList = new ArrayList<Ad>();
                
                int retvalue = AdParseUtil.parseAdsFromVastContext(data.array(), adList);
                if (retvalue == 2004) {
                    result.status = 2004;
                }
                else if (retvalue == 0) {
                    // stays an error until a resolved (non-wrapper) ad is found
                    retvalue = 2000;

                    // Sorts ascending by sequence, so sequences 3, 1, 2 become 1, 2, 3; comparing
                    // directly instead of subtracting avoids int overflow.
                    Collections.sort(adList, new Comparator<Ad>() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public int compare(Ad lhs, Ad rhs) {
                            return lhs.getSequence() == rhs.getSequence() ? 0 : (
                                    lhs.getSequence() > rhs.getSequence() ? 1 : -1);
                        }
                    });
                    
                    this.noValidAdList.clear();
                    
                    Ad ad = null;
                    for (Ad iad : adList) {
                        // Works on a clone so that sequence and tracking changes do not touch the
                        // parsed originals.
                        ad = iad.clone();
                        
                        // A wrapper within the limit is resolved, and its inline results are
                        // appended by mergeWithSecondary. Any other ad goes straight into the
                        // list, and retvalue keeps the last resolution result.
                        if (ad.isWrapper() && ad.getRedirectCount() <= _MAX_REDIRECT_COUNT) {
                            retvalue = mergeWithSecondary(ad);
                        }
                        else {
                            this.noValidAdList.add(ad);
                        }
                    }
                    
                    // Renumbers from 1 in list order, so three kept ads get sequences 1, 2 and 3.
                    int sequence = 1;
                    for (Ad ad2 : this.noValidAdList) {
                        ad2.setSequence(sequence++);
                        
                        // Each inline ad is kept and resets retvalue to 0.
                        if (!ad2.isWrapper()) {
                            retvalue = 0;
                            validAdList.add(ad2);
                        }
                        else if (retvalue == 0 && !ad2.isWrapper() && ad2.getRedirectCount() <= _MAX_REDIRECT_COUNT) {
                            validAdList.add(ad2);
                        }
                        else {
                            // The first wrapper still in the list ends the loop, so ads after it
                            // are dropped. It sets 2005 when the chain was too deep, keeps an
                            // earlier error, or otherwise sets 2000.
                            if (ad2.getRedirectCount() > _MAX_REDIRECT_COUNT) {
                                Log.e(TAG, "Reach the max of redirect size(" + _MAX_REDIRECT_COUNT + "), disabled ad");
                                retvalue = 2005;
                            }
                            else if (retvalue != 0) {
                                Log.w(TAG, "Failed to solve Wrapper Ad (reason=" + retvalue + ": " + ad2.toString());
                            }
                            else {
                                Log.w(TAG, "Might be System Error occurs");
                                retvalue = 2000;
                            }
                            
                            break;
                        }
                    }
                    
                    // No kept ads, or an error left by the loop, both end as 2004, so 2005 appears
                    // only in the log.
                    if (validAdList.size() == 0) {
                        result.status = 2004;
                        return result;
                    }
                    
                    if (retvalue != 0) {
                        result.status = 2004;
                        return result;
                    }
                    
                    // Break-level tracking is spread over the ads: the start event goes on the
                    // first ad and the end event on the last. Any other break event is added to
                    // every ad under the Error event.
                    Set<Tracking> adBreakTrackingList = mAdBreak.getTrackingList();
                    for (Tracking itracking : adBreakTrackingList) {
                        if (itracking.getEventType() == Tracking.Event.AdBreakStart) {
                            validAdList.get(0).addTracking(itracking.getUri(), Tracking.Event.AdBreakStart);
                        }
                        else if (itracking.getEventType() == Tracking.Event.AdBreakEnd) {
                            validAdList.get(validAdList.size() - 1).addTracking(itracking.getUri(), Tracking.Event.AdBreakEnd);
                        }
                        else {
                            for (Ad ad2 : validAdList) {
                                ad2.addTracking(itracking.getUri(), Tracking.Event.Error);
                            }
                        }
                    }

                    // Success leaves status at its initial -1.
                    result.adBreak = mAdBreak;
                    result.adList.addAll(validAdList);
                    return result;
                }
                else {
                    result.status = retvalue;
                }
            }
        }

        return result;
    }

    /**
     * 
     * @param ad Ad to be parsed
     * @return 0 if success
     */
    private int mergeWithSecondary(final Ad ad) {
        // Fetches and parses the wrapper's secondary document and sorts its ads by sequence. On a
        // fetch or parse failure it returns that code at once; when a merge throws it returns
        // 2001.
        int retvalue = 0;

        ByteBuffer data = ByteBuffer.allocate(1024 * 1024);
        retvalue = acquireData(ad.getSecondaryUri(), data);
        if (retvalue == 0) {
            List<Ad> adList = new ArrayList<Ad>();

            retvalue = AdParseUtil.parseAdsFromVastContext(data.array(), adList);

            if (retvalue == 0) {
                try {
                    Collections.sort(adList, new Comparator<Ad>() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public int compare(Ad lhs, Ad rhs) {
                            return lhs.getSequence() == rhs.getSequence() ? 0 : (
                                    lhs.getSequence() > rhs.getSequence() ? 1 : -1);
                        }
                    });

                    for (Ad adData : adList) {
                        // The depth is that of the wrapper being resolved: a freshly parsed ad
                        // has not counted its redirects yet.
                        if (adData.isWrapper() && ad.getRedirectCount() <= _MAX_REDIRECT_COUNT) {
                            // Tracking is merged before recursing, so every inner level carries
                            // the outer wrapper's tracking and counts one redirect more.
                            adData.mergeWithSecondaryTracking(ad);
                            retvalue = mergeWithSecondary(adData);
                        }
                        else {
                            // Each inline result is merged into a fresh clone of the wrapper, so a
                            // wrapper that yields two inline ads adds two entries.
                            final Ad adClone = ad.clone();
                            adClone.mergeWithSecondary(adData);
                            this.noValidAdList.add(adClone);
                        }
                    }

                    // Once the secondary list has been walked the method returns 0, whatever the
                    // inner calls returned.
                    retvalue = 0;
                }
                catch (VideoAdsException e) {
                    Log.w(TAG, "Failed to merge the secondary ad", e);
                    // A merge that throws stops the walk; ads already added stay in noValidAdList.
                    retvalue = 2001;
                }
            }
        }

        return retvalue;
    }

}
