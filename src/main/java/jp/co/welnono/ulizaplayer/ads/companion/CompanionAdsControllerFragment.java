/*
 * Picks and shows companion ads for an ad on the fragment's registered slots. A call with a new ad
 * clears the slots and sorts that ad's companions by shape, and a handler message then runs a
 * rendering pass over them. Each pass gives every playable slot the first companion it can render
 * from the byte cache. When an image is not yet cached, the pass starts a download and stops, and
 * a successful response posts the message again. Failed URLs are remembered so that later passes
 * skip them. The handler is created in onAttach and the companion list in onCreate, and both must
 * exist before any ad is shown.
 */
package jp.co.welnono.ulizaplayer.ads.companion;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.AdErrorHandler;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.CompanionAds;

public class CompanionAdsControllerFragment extends Fragment
        implements CompanionAdsControllerInterface {
    private static final String TAG = CompanionAdsControllerFragment.class.getSimpleName();

    private static final int WHAT_START_SHOW_COMPANION = 1;

    private static final int LOADER_ID_RESOURCE_DOWNLOADER = 1;
    private static final String KEY_RESOURCE_URL = "_resource_url";
    private static final int LRU_CACHE_SIZE = 1024 * 1024 * 10;

    private final Object mSlotListLock = new Object();
    private final Object mAvailableCompanionLock = new Object();
    private boolean mIsDownloadTaskRunning = false;
    private CompanionAds mLatestCompanion;
    private List<Companion> mAvailableCompanion;
    private List<WeakReference<CompanionAdSlotInterface>> mSlotList = new ArrayList<WeakReference<CompanionAdSlotInterface>>();
    /**
     * URLs whose download failed; kept across ads so later passes never offer them to a slot
     * again.
     */
    private Set<String> mResourceNgList = new HashSet<String>();
    private List<Companion> mConsumedCompanionList = new ArrayList<Companion>();
    private Comparator<Companion> mCompanionComparator;
    private Context mContext;
    private Handler mHandler;
    private AdControllerManagerInterface mAdControllerManager;
    private AdErrorHandler mAdErrorHandler;
    /**
     * Keyed by resource URL; sizeOf counts bytes, so the 10 MiB limit (10,485,760) bounds the
     * total image data held, not the number of entries.
     */
    private LruCache<String, byte[]> mLruCache = new LruCache<String, byte[]>(LRU_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    @Override
    public void showCompanionAds(Ad request) {
        Log.enter(TAG, "showCompanionAds", "");
        // Drops any pass still queued for the previous ad, so it cannot render stale companions
        // after the slots are cleared.
        mHandler.removeCallbacksAndMessages(null);
        discardCurrentCompanions();
        // An ad with no companion list, or an empty one, leaves the slots cleared and schedules no
        // pass.
        if (request.getCompanionAds() != null && request.getCompanionAds().getCompanionList() != null && !request.getCompanionAds().getCompanionList().isEmpty()) {
            mLatestCompanion = request.getCompanionAds();
            synchronized (mAvailableCompanionLock) {
                // Picks up the companions, ordered by preferred size.
                mAvailableCompanion.addAll(mLatestCompanion.getCompanionList());
                Collections.sort(mAvailableCompanion, mCompanionComparator);
            }
            // Rendering runs later, through the handler, rather than inside this call.
            mHandler.sendEmptyMessage(WHAT_START_SHOW_COMPANION);
        }
    }

    /**
     * Prunes the sorted list in place, dropping companions already shown and those whose every
     * resource URL has failed, so a pass only scans candidates that can still succeed.
     */
    private void updateAvailableCompanion() {
        List<Companion> unavailableCompanion = new ArrayList<Companion>();
        synchronized (mAvailableCompanionLock) {
            if (!mAvailableCompanion.isEmpty()) {
                for (Companion companion : mAvailableCompanion) {
                    // If the companion is already consumed, remove it from the monitored list.
                    if (mConsumedCompanionList.contains(companion)) {
                        unavailableCompanion.add(companion);
                        continue;
                    }

                    // If all of the resources which the same companion has are invalid, remove it from the list.
                    boolean available = false;
                    for (Companion.Resource resource : companion.getResources()) {
                        if (!mResourceNgList.contains(resource.getUri())) {
                            available = true;
                            break;
                        }
                    }
                    if (!available) {
                        unavailableCompanion.add(companion);
                        continue;
                    }
                }

                // Removal happens after the scan, because removing inside the for-each loop would
                // throw ConcurrentModificationException.
                for (Companion companion : unavailableCompanion) {
                    // Remove all of the companions which have no available resources.
                    mAvailableCompanion.remove(companion);
                }
            }
        }
    }

    /**
     * Copies into destinationList the resources whose URL has not failed, keeping their order, and
     * rejects a null argument with IllegalArgumentException.
     */
    private void getAvailableResources(List<Companion.Resource> companionList, List<Companion.Resource> destinationList) {
        if (companionList == null || destinationList == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        for (Companion.Resource resource : companionList) {
            if (!mResourceNgList.contains(resource.getUri())) {
                destinationList.add(resource);
            }
        }
    }

    protected void showCompanionAds() {
        Log.enter(TAG, "showCompanionAds", "");
        // Removes duplicate queued requests, since one pass covers every slot.
        mHandler.removeMessages(WHAT_START_SHOW_COMPANION);
        updateAvailableCompanion();

        // Only one download runs at a time; its response schedules the next pass.
        if (mIsDownloadTaskRunning || mAvailableCompanion.isEmpty()) {
            return;
        }
        synchronized (mSlotListLock) {
            for (WeakReference<CompanionAdSlotInterface> ref : mSlotList) {
                CompanionAdSlotInterface slot = ref.get();
                if (slot == null || !slot.canPlay()) {
                    continue;
                }

                for (Companion companion : mAvailableCompanion) {
                    // A companion with null or empty resources ends the search for this slot, and
                    // the next slot is tried.
                    if (companion.getResources() ==  null || companion.getResources().isEmpty()) {
                        break;
                    }

                    if (!mConsumedCompanionList.contains(companion)) {
                        List<Companion.Resource> availableCompanionList = new ArrayList<Companion.Resource>();
                        getAvailableResources(companion.getResources(), availableCompanionList);

                        // The slot chooses among the surviving resources; null means none fits,
                        // and the next companion is tried.
                        Companion.Resource resource = slot.preferResource(availableCompanionList);
                        if (resource != null) {
                            byte[] data = mLruCache.get(resource.getUri());
                            if (data == null) {
                                // Load resource image.
                                load(resource.getUri());
                                // Ends the whole pass, so later slots wait until this image
                                // arrives and the pass runs again.
                                return;
                            } else {
                                int playReturn = slot.play(companion, data);
                                // Only a return of 0 counts as rendered; any other value leaves
                                // the companion free for the next candidate or slot.
                                if (playReturn == 0) {
                                    // If the specified view could be rendered successfully.
                                    mConsumedCompanionList.add(companion);
                                    // One companion per slot: after a success the search moves on
                                    // to the next slot.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void load(final String url) {
        HttpTraffic traffic = new HttpTraffic();
        traffic.url = url;
        // Set before the request goes out, so that a pass started meanwhile returns early instead
        // of issuing a second download.
        mIsDownloadTaskRunning = true;
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic t, int responseCode, Exception ex) {
                Log.enter(TAG, "onResponse");
                mIsDownloadTaskRunning = false;
                if (ex == null && responseCode == 200) {
                    // Keys the cache by the same URL that the pass looks up, so the rescheduled
                    // pass finds the bytes and plays them.
                    mLruCache.put(t.url, t.getResponseData());
                    mHandler.sendEmptyMessage(WHAT_START_SHOW_COMPANION);
                } else {
                    Log.d(TAG, "No data obtained for "  + t.url);
                    // The failed URL also lets updateAvailableCompanion drop companions left with
                    // no usable resource.
                    mResourceNgList.add(t.url);
                    if (mAdErrorHandler != null) {
                        mAdErrorHandler.sendError(t.url, 11111);
                    }
                }
            }
        });
    }

    /**
     * Clears what every live slot shows and forgets both the candidates and the consumed
     * companions; the cache and the failed-URL set are kept.
     */
    private void discardCurrentCompanions() {
        synchronized (mSlotListLock) {
            for (WeakReference<CompanionAdSlotInterface> ref : mSlotList) {
                CompanionAdSlotInterface slot = ref.get();
                if (slot == null) {
                    continue;
                }
                slot.clear();
            }
        }
        mAvailableCompanion.clear();
        mConsumedCompanionList.clear();
    }

    @Override
    public void addCompanionAdSlot(CompanionAdSlotInterface slot) {
        Log.enter(TAG, "addCompanionAdSlot", "");
        if (slot != null) {
            synchronized (mSlotListLock) {
                // Slots are held weakly, so a slot whose owner is collected is skipped in later
                // passes and never removed from the list.
                mSlotList.add(new WeakReference<CompanionAdSlotInterface>(slot));
            }
        }
    }

    /**
     * List position is priority: index 0 (320x50) ranks best and index 5 (300x250) ranks last
     * among these preferred shapes.
     */
    private ArrayList<CompanionShape> loadPreferableCompanionShape(Context context) {

        ArrayList<CompanionShape> rtn = new ArrayList<CompanionShape>();
        rtn.add(new CompanionShape(320, 50));
        rtn.add(new CompanionShape(320, 100));
        rtn.add(new CompanionShape(300, 50));
        rtn.add(new CompanionShape(300, 100));
        rtn.add(new CompanionShape(300, 60));
        rtn.add(new CompanionShape(300, 250));
        return rtn;
    }

    /*****************************************************************************
     *
     * Message handler as components
     *
     * ***************************************************************************
     */

    private static class MyHandler extends WeakReferenceHandler<CompanionAdsControllerFragment> {
        public MyHandler(CompanionAdsControllerFragment referencedObject) {
            super(referencedObject);
        }

        @Override
        protected void handleMessage(Message msg, CompanionAdsControllerFragment fragment) {
            Log.enter(TAG, "handleMessage", "");
            // Forwards every message to the fragment, which acts only on
            // WHAT_START_SHOW_COMPANION.
            fragment.handleMessage(msg);
        }
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_START_SHOW_COMPANION:
                showCompanionAds();
                break;
            default:
                break;
        }
    }

    /**
     * Companions with a zero or negative width or height fail this check, and the comparator sorts
     * them last.
     */
    private static final boolean isValidSize(Companion companion) {
        return (companion.getHeight() > 0 && companion.getWidth() > 0);
    }

    private static final void dumpCompanionList(List<Companion> companionSet) {
        int i = 0;
        for (Companion companion : companionSet) {
            // Numbers the entries from 01 with two digits, for example Companion[01],
            // Companion[02].
            Log.d(TAG, "Companion[" + String.format("%02d", ++i) + "]: " + companion);
        }
    }

    // Orders companions with a valid size first, then by preferred shape, then by aspect ratio.
    private static class CompanionSizeComparator implements Comparator<Companion> {
        /**
         * Copied from the caller's list, so later changes to that list do not reorder sorting.
         */
        private final ArrayList<CompanionShape> mPreferableCompanionShape;

        private CompanionSizeComparator(ArrayList<CompanionShape> preferableCompanionShape) {
            mPreferableCompanionShape = new ArrayList<CompanionShape>(preferableCompanionShape);
        }

        @Override
        public int compare(Companion object1, Companion object2) {
            Log.enter(TAG, "compare", "");
            // Invalid-size companions go after valid ones, and two invalid ones compare equal, so
            // the sort keeps their original order.
            if (object1 == object2 || object1.equals(object2)) {
                return 0;
            } else if (!isValidSize(object1)) {
                if (isValidSize(object2)) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (!isValidSize(object2)) {
                return -1;
            }

            int priority1 = prioritizeCompanion(object1);
            int priority2 = prioritizeCompanion(object2);
            // Smaller values sort first. A preferred shape gets 100 plus its index (100 to 105),
            // while any other shape gets at least 10000, so preferred shapes always come first.
            return priority1 - priority2;
        }

        private int prioritizeCompanion(Companion object1) {
            int ret1 = 0;
            if (!mPreferableCompanionShape.isEmpty()) {
                for (CompanionShape shape : mPreferableCompanionShape) {
                    if (object1.getWidth() == shape.width && object1.getHeight() == shape.height) {
                        ret1 = 100 + mPreferableCompanionShape.indexOf(shape);
                        break;
                    }
                }
            }
            if (ret1 == 0) {
                // Uses width over height, so wider shapes score lower and sort earlier. For
                // example 728x90 gives 10000 + 10000/8.09, which is 11236, and 200x200 gives
                // 20000.
                ret1 = (int) (10000 + 10000 / ((float)object1.getWidth() / object1.getHeight()));
            }
            Log.d(TAG, "CompanionSize: " + String.format("%dx%d", object1.getWidth(), object1.getHeight()) + ", ret=" + ret1);
            return ret1;
        }
    }

    private class CompanionShape {
        private int width;
        private int height;

        private CompanionShape(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /*****************************************************************************
     *
     * LifeCycle, etc.
     *
     * ***************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        // The shape list is fixed by the loader and does not depend on the context passed in.
        ArrayList<CompanionShape> preferableCompanionList = loadPreferableCompanionShape(mContext);
        mAvailableCompanion = new ArrayList<Companion>();
        mCompanionComparator = new CompanionSizeComparator(preferableCompanionList);
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);
        mContext = activity;
        // The handler is created here because showCompanionAds calls it before anything else.
        mHandler = new MyHandler(this);
        if (activity instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface)activity;
        }
    }
}
