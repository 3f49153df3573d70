/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service. Only the
 * members the player calls. No ad service is contacted and no ad is served: a request is answered
 * on the main looper with an AdsManager that has no ads, whose init() asks the content to resume
 * (CONTENT_RESUME_REQUESTED).
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Creates the SDK's objects.
 */
public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
        return new Loader();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new DisplayContainer();
    }

    public CompanionAdSlot createCompanionAdSlot() {
        return new Slot();
    }

    public AdsRequest createAdsRequest() {
        return new Request();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static class Loader implements AdsLoader {
        private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
        private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            mErrorListeners.add(listener);
        }

        @Override
        public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            mErrorListeners.remove(listener);
        }

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            mLoadedListeners.add(listener);
        }

        @Override
        public void removeAdsLoadedListener(AdsLoadedListener listener) {
            mLoadedListeners.remove(listener);
        }

        @Override
        public void requestAds(AdsRequest request) {
            final Manager manager = new Manager();
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    for (AdsLoadedListener listener : new ArrayList<>(mLoadedListeners)) {
                        listener.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
                            @Override
                            public AdsManager getAdsManager() {
                                return manager;
                            }
                        });
                    }
                }
            });
        }

        /**
         * Ignored in this stub, unlike the real loader, which uses it to play post-rolls.
         */
        @Override
        public void contentComplete() {
        }
    }

    private static class Manager implements AdsManager {
        private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<>();
        private boolean mDestroyed;

        void fire(final AdEvent.AdEventType type) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (mDestroyed) {
                        return;
                    }
                    AdEvent event = new AdEvent() {
                        @Override
                        public AdEventType getType() {
                            return type;
                        }

                        @Override
                        public Ad getAd() {
                            return null;
                        }
                    };
                    for (AdEvent.AdEventListener listener : new ArrayList<>(mEventListeners)) {
                        listener.onAdEvent(event);
                    }
                }
            });
        }

        @Override
        public void init() {
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        }

        /**
         * Plays nothing, since the manager has no ads; in the real SDK start() plays the loaded
         * ads.
         */
        @Override
        public void start() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }

        @Override
        public void destroy() {
            mDestroyed = true;
        }

        /**
         * The listener is dropped, because this manager never reports an ad error.
         */
        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        }

        @Override
        public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        }

        @Override
        public void addAdEventListener(AdEvent.AdEventListener listener) {
            mEventListeners.add(listener);
        }

        @Override
        public void removeAdEventListener(AdEvent.AdEventListener listener) {
            mEventListeners.remove(listener);
        }

        @Override
        public List<Float> getAdCuePoints() {
            // Always empty, because there are no ad breaks; the real SDK returns the break times
            // of the loaded ads.
            return new ArrayList<>();
        }
    }

    private static class DisplayContainer implements AdDisplayContainer {
        private Collection<CompanionAdSlot> mSlots;

        @Override
        public void setPlayer(VideoAdPlayer player) {
        }

        @Override
        public void setAdContainer(ViewGroup container) {
        }

        @Override
        public void setCompanionSlots(Collection<CompanionAdSlot> slots) {
            mSlots = slots;
        }

        @Override
        public Collection<CompanionAdSlot> getCompanionSlots() {
            return mSlots;
        }
    }

    private static class Slot implements CompanionAdSlot {
        private int mWidth;
        private int mHeight;

        @Override
        public void setContainer(ViewGroup container) {
        }

        @Override
        public void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public boolean isFilled() {
            // Always false, because no companion ad is ever served.
            return false;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }
    }

    private static class Request implements AdsRequest {
        @Override
        public void setAdTagUrl(String url) {
        }

        @Override
        public void setAdDisplayContainer(AdDisplayContainer container) {
        }

        @Override
        public void setContentProgressProvider(ContentProgressProvider provider) {
        }
    }
}
