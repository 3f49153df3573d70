/*
 * Describes one companion ad: its sizes, image or script resources, click-through URL, tracking
 * entries, parameters and alternate text. A nested Builder fills a private instance and runs the
 * width/height check in build(). canMerge and mergeWithSecondary let a caller fold another
 * companion's tracking, resources and click-through URL into this one when their sizes fit.
 * Instances and their nested Resource objects cross Android parcels; each tracking entry is
 * written after its class name so the reading constructor can rebuild a Tracking or a
 * ProgressTracking. ResourceType turns MIME type strings into resource kinds.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.videoads.tracking.ProgressTracking;
import jp.co.welnono.videoads.tracking.Tracking;

public class Companion implements Parcelable {

    private String mIdentifier;

    private List<Resource> mResources;

    private int mWidth;

    private int mHeight;

    private int mExpandedWidth;

    private int mExpandedHeight;

    private int mAssetWidth;

    private int mAssetHeight;

    private String mApiFrameworks;

    private String mAdSlotId;

    private String mClickThroughUrl;

    private List<Tracking> mTrackingList;

    private String mAdParameters;

    private String mAltText;

    private Companion() {
        super();
        mResources = new ArrayList<>();
        mTrackingList = new ArrayList<>();
    }

    /**
     * Width and height both 0 means "no size", which is allowed only with no resources; otherwise
     * both must be positive. Examples: 0x0 with one resource throws the first message, 300x0 or
     * -1x250 throws the second, and 0x0 with no resources passes.
     */
    private void validate() throws VideoAdsException {
        if ((mWidth == 0) && (mHeight == 0)) {
            if ((mResources != null) && (!mResources.isEmpty())) {
                throw new VideoAdsException("Width/Height are empty but contain any resource");
            }
        } else if ((mWidth <= 0) || (mHeight <= 0)) {
            throw new VideoAdsException("Either Width or Height is zero, invalid schema");
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public List<Resource> getResources() {
        return mResources;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getExpandedWidth() {
        return mExpandedWidth;
    }

    public int getExpandedHeight() {
        return mExpandedHeight;
    }

    public int getAssetWidth() {
        return mAssetWidth;
    }

    public int getAssetHeight() {
        return mAssetHeight;
    }

    public String getApiFrameworks() {
        return mApiFrameworks;
    }

    public String getAdSlotId() {
        return mAdSlotId;
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public List<Tracking> getTrackingList() {
        return mTrackingList;
    }

    public String getAdParameters() {
        return mAdParameters;
    }

    public String getAltText() {
        return mAltText;
    }

    /**
     * Returns false for a null companion or when both sides already have resources. Otherwise it
     * is true when this one has no size and no resources, or when this one has a positive size
     * equal to the other's. Example: this at 300x250 with one resource against another at 300x250
     * with none gives true; against 320x50 it gives false.
     */
    public boolean canMerge(Companion secondaryCompanion) {
        boolean result = false;
        if (secondaryCompanion == null || (!mResources.isEmpty() && !secondaryCompanion.getResources().isEmpty())) {
            result = false;
        } else if (mHeight == 0 && mWidth == 0 && mResources.isEmpty()) {
            result = true;
        } else if (mHeight > 0 && mWidth > 0 && mWidth == secondaryCompanion.mWidth && mHeight == secondaryCompanion.mHeight) {
            result = true;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Companion [" + "Identifier=" + mIdentifier + ", Resources=" + mResources + ", Width=" + mWidth
                + ", Height=" + mHeight + ", ExpandedWidth=" + mExpandedWidth + ", ExpandedHeight=" + mExpandedHeight
                + ", AssetWidth=" + mAssetWidth + ", AssetHeight=" + mAssetHeight + ", ApiFrameworks="
                + mApiFrameworks + ", AdSlotId=" + mAdSlotId + ", TrackingList=" + mTrackingList + ", AdParameters="
                + mAdParameters + ", AltText=" + mAltText + "]";

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Companion(Parcel) constructor exactly; null or empty
     * lists write a count of 0.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(mIdentifier);
        if (mResources != null && !mResources.isEmpty()) {
            p.writeInt(mResources.size());
            for (Resource resource : mResources) {
                resource.writeToParcel(p, flags);
            }
        } else {
            p.writeInt(0);
        }
        p.writeInt(mWidth);
        p.writeInt(mHeight);
        p.writeInt(mExpandedWidth);
        p.writeInt(mExpandedHeight);
        p.writeInt(mAssetWidth);
        p.writeInt(mAssetHeight);
        p.writeString(mApiFrameworks);
        p.writeString(mAdSlotId);
        p.writeString(mClickThroughUrl);
        if (mTrackingList != null && !mTrackingList.isEmpty()) {
            p.writeInt(mTrackingList.size());
            for (Tracking tracking : mTrackingList) {
                // The class name goes ahead of each entry so the reader can pick which constructor
                // rebuilds it.
                p.writeString(tracking.getClass().getName());
                tracking.writeToParcel(p, flags);
            }
        } else {
            p.writeInt(0);
        }
        p.writeString(mAdParameters);
        p.writeString(mAltText);
    }

    /**
     * Values are taken as written; validate is not run when reading from a parcel.
     */
    public Companion(Parcel p) {
        mIdentifier = p.readString();
        mResources = new ArrayList<>();
        int resourceCount = p.readInt();
        int i;
        for (i = 0; i < resourceCount; i++) {
            mResources.add(Resource.CREATOR.createFromParcel(p));
        }
        mWidth = p.readInt();
        mHeight = p.readInt();
        mExpandedWidth = p.readInt();
        mExpandedHeight = p.readInt();
        mAssetWidth = p.readInt();
        mAssetHeight = p.readInt();
        mApiFrameworks = p.readString();
        mAdSlotId = p.readString();
        mClickThroughUrl = p.readString();
        mTrackingList = new ArrayList<>();
        int trackingListCount = p.readInt();
        for (i = 0; i < trackingListCount; i++) {
            String className = p.readString();
            // Each entry is rebuilt by matching the class name written before it against the two
            // known tracking classes.
            if (Tracking.class.getName().equals(className)) {
                mTrackingList.add(new Tracking(p));
            } else if (ProgressTracking.class.getName().equals(className)) {
                mTrackingList.add(new ProgressTracking(p));
            }
        }
        mAdParameters = p.readString();
        mAltText = p.readString();
    }

    public static final Parcelable.Creator<Companion> CREATOR = new Parcelable.Creator<Companion>() {
        @Override
        public Companion createFromParcel(Parcel source) {
            return new Companion(source);
        }

        @Override
        public Companion[] newArray(int size) {
            return new Companion[size];
        }
    };

    /**
     * Appends the other companion's tracking entries and resources after this one's, sharing the
     * same element objects. The click-through URL is replaced only when the other one has a
     * non-empty URL. The argument must not be null, because its lists are read straight away.
     */
    public void mergeWithSecondary(Companion secondaryCompanion) {
        mTrackingList.addAll(secondaryCompanion.getTrackingList());
        mResources.addAll(secondaryCompanion.getResources());
        if (!TextUtils.isEmpty(secondaryCompanion.mClickThroughUrl)) {
            mClickThroughUrl = secondaryCompanion.mClickThroughUrl;
        }
    }

    /**
     * Each Builder wraps one instance, and build() returns that same object, so setters called
     * after build() still change the returned companion.
     */
    public static class Builder {

        private Companion newInstance;

        public Builder() {
            super();
            this.newInstance = new Companion();
        }

        public void setIdentifier(String identifier) {
            newInstance.mIdentifier = identifier;
        }

        public void addResource(Resource resources) {
            newInstance.mResources.add(resources);
        }

        public void setWidth(int width) {
            newInstance.mWidth = width;
        }

        public void setHeight(int height) {
            newInstance.mHeight = height;
        }

        public void setExpandedWidth(int expandedWidth) {
            newInstance.mExpandedWidth = expandedWidth;
        }

        public void setExpandedHeight(int expandedHeight) {
            newInstance.mExpandedHeight = expandedHeight;
        }

        public void setAssetWidth(int assetWidth) {
            newInstance.mAssetWidth = assetWidth;
        }

        public void setAssetHeight(int assetHeight) {
            newInstance.mAssetHeight = assetHeight;
        }

        public void setApiFrameworks(String apiFrameworks) {
            newInstance.mApiFrameworks = apiFrameworks;
        }

        public void setAdSlotId(String adSlotId) {
            newInstance.mAdSlotId = adSlotId;
        }

        public void setClickThroughUrl(String clickThroughUrl) {
            newInstance.mClickThroughUrl = clickThroughUrl;
        }

        public void addTracking(Tracking tracking) {
            newInstance.mTrackingList.add(tracking);
        }

        public void setAdParameters(String adParameters) {
            newInstance.mAdParameters = adParameters;
        }

        public void setAltText(String altText) {
            newInstance.mAltText = altText;
        }

        /**
         * Throws VideoAdsException when the width/height rule in validate fails, for example
         * 300x0.
         */
        public Companion build() throws VideoAdsException {
            newInstance.validate();
            return newInstance;
        }
    }

    /**
     * One resource of a companion, given as a URI and a type; the type may be null.
     */
    public static class Resource implements Parcelable {

        private final String mUri;

        private final ResourceType mType;

        public Resource(String uri, ResourceType type) {
            // Rejects a null or empty URI at construction.
            if (TextUtils.isEmpty(uri)) {
                throw new IllegalArgumentException("URI should be set");
            }
            mUri = uri;
            mType = type;
        }

        public String getUri() {
            return mUri;
        }

        public ResourceType getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "Resource [Uri=" + mUri + ", Type=" + mType + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mUri);
            dest.writeString(mType != null ? mType.name() : "");
        }

        /**
         * Unlike the other constructor, this one does not check the URI, so a parceled value is
         * taken as it comes.
         */
        public Resource(Parcel p) {
            mUri = p.readString();
            // An empty string reads back as a null type; otherwise the type is read back with valueOf,
            // so the string must be one of the constant names.
            String typeName = p.readString();
            mType = TextUtils.isEmpty(typeName) ? null : ResourceType.valueOf(typeName);
        }

        public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
            @Override
            public Resource createFromParcel(Parcel source) {
                return new Resource(source);
            }

            @Override
            public Resource[] newArray(int size) {
                return new Resource[size];
            }
        };

    }

    public static enum ResourceType {

        UNKNOWN, GIF, PNG, JPG, JAVA_SCRIPT, FLASH, HTML_IFRAME, HTML_SNIPPET;

        /**
         * Matching is exact and case-sensitive: "image/jpg" and "image/jpeg" both give JPG, while
         * "image/PNG" gives UNKNOWN. Null or empty input also gives UNKNOWN. HTML_IFRAME and
         * HTML_SNIPPET are never returned here.
         */
        public static ResourceType fromString(String typeStr) {
            if (TextUtils.isEmpty(typeStr)) {
                return UNKNOWN;
            }
            ResourceType result = UNKNOWN;
            if (typeStr.equals("image/gif")) {
                result = GIF;
            } else if (typeStr.equals("image/jpg") || typeStr.equals("image/jpeg")) {
                result = JPG;
            } else if (typeStr.equals("image/png")) {
                result = PNG;
            } else if (typeStr.equals("application/x-javascript")) {
                result = JAVA_SCRIPT;
            } else if (typeStr.equals("application/x-shockwave-flash")) {
                result = FLASH;
            }
            return result;
        }
    }

}
