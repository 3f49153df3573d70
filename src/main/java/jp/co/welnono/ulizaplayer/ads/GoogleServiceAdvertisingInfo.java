/*
 * Holds an advertising ID and whether ad tracking is limited. Instances are filled through
 * Builder, and the getters only read the fields.
 */
package jp.co.welnono.ulizaplayer.ads;

/**
 * Googleサービスの広告情報.
 *
 */
public class GoogleServiceAdvertisingInfo {
    private String mAdvertisingId;
    private boolean mIsLimitAdTrackingEnabled;

    /**
     * Protected, so code outside this package and its subclasses gets instances through Builder.
     */
    protected GoogleServiceAdvertisingInfo() {
    }

    /**
     * 広告IDを取得する.
     *
     * @return 広告ID
     */
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    /**
     * 広告トラッキングが制限されているか.
     *
     * @return true:制限されている/false:制限されていない
     */
    public boolean isLimitAdTrackingEnabled() {
        return mIsLimitAdTrackingEnabled;
    }

    /**
     * GoogleServiceAdvertisingInfoのビルダークラス.
     */
    public static class Builder {
        /**
         * build returns this same object. Fields never set stay null and false.
         */
        private final GoogleServiceAdvertisingInfo newInfo;

        /**
         * コンストラクタ.
         */
        public Builder() {
            newInfo = new GoogleServiceAdvertisingInfo();
        }

        /**
         * 広告IDを設定する.
         *
         * @param advertisingId 広告ID
         * @return Builder
         */
        public Builder setAdvertisingId(String advertisingId) {
            newInfo.mAdvertisingId = advertisingId;
            return this;
        }

        /**
         * 広告トラッキングが制限されているかを設定する.
         *
         * @param isLimitAdTrackingEnabled 広告トラッキングが制限されているか.
         * @return Builder
         */
        public Builder setIsLimitAdTrackingEnabled(boolean isLimitAdTrackingEnabled) {
            newInfo.mIsLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
            return this;
        }

        /**
         * GoogleServiceAdvertisingInfoを生成.
         *
         * @return GoogleServiceAdvertisingInfo
         */
        public GoogleServiceAdvertisingInfo build() {
            return newInfo;
        }
    }

}
