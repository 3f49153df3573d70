/*
 * Holds the settings for one movie playback: content URL, protocol, content type, start position,
 * DRM and cast ids, speed, control mask, analytics data, and seek-preview, panorama and subtitle
 * parameters. The class is Parcelable so these settings can be passed through Android Parcels.
 * Builder.builderFromAppStartParam reads a PlayerStartParam and derives the content type, local
 * flag, start position and cast id from it. It then returns the Builder, so callers can change
 * fields before build(). The class has only getters; apart from the public mSubtitleParamsJson,
 * fields are filled only by Builder or the Parcel constructor.
 */
package jp.co.welnono.ulizaplayer.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsConfig;

import org.json.JSONObject;

public class MoviePlayerParam implements Parcelable {

    private String mTitle;
    private String mContentUrl;
    private String mContentProtocol;
    private MediaType.MediaContentType mContentType;
    private boolean mIsLocalMedia;
    private int mStartPosition;
    private String mWidevineStreamId;
    private String mCastVideoId;
    private String mSecureToken;
    private PanoramaParam mPanoramaParam = null;
    /**
     * Starts at the same VariantPlaylist constant that builderFromAppStartParam passes to
     * setSpeed, so both the plain constructor and the mapping path begin with an equal speed.
     */
    private double mSpeed = VariantPlaylist.FIRST_INDEX_KEYVALUE;
    private int mPlayerControlMask;
    private String mBeaconPresetParams;
    private boolean mIsPlayList = false;
    private String mSid = null;
    private String mExternalViewStartParams = null;
    private SeekPreviewParams mSeekPreviewParams;
    /**
     * Final and created with the object; setAkamaiCustomData merges into it rather than replacing
     * it, and getAkamaiCustomData hands out this same live map.
     */
    private final Map<String, String> mAkamaiCustomData = new HashMap<>();
    private JSONObject mAnalyticsGACustomData;
    private List<Float> playbackRates;
    private int mIndex = 0;
    /**
     * Public, so callers can read or change it directly besides setSubtitleParam; it is not
     * written to the Parcel.
     */
    public JSONObject mSubtitleParamsJson;
    private boolean mDisableBackgroundPlayback = false;

    public MoviePlayerParam() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a Parcel has no field names, so
     * adding, removing or reordering a field on one side only shifts every later read. Booleans
     * travel as strings and come back through Boolean.parseBoolean, which gives true only for
     * "true" ignoring case. Fields not written (panorama, sid, Akamai and GA data, playback rates,
     * index, subtitle JSON, background flag) keep their declared initial values in the copy.
     */
    public MoviePlayerParam(Parcel src) {
        super();
        mTitle = src.readString();
        mContentUrl = src.readString();
        mContentProtocol = src.readString();
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no
        // MediaContentType constant.
        mContentType = Enum.valueOf(MediaType.MediaContentType.class, src.readString());
        mIsLocalMedia = Boolean.parseBoolean(src.readString());
        mStartPosition = src.readInt();
        mWidevineStreamId = src.readString();
        mCastVideoId = src.readString();
        mSecureToken = src.readString();
        mSpeed = src.readDouble();
        mPlayerControlMask = src.readInt();
        mBeaconPresetParams = src.readString();
        mExternalViewStartParams = src.readString();
        mIsPlayList = Boolean.parseBoolean(src.readString());
        mSeekPreviewParams = src.readParcelable(SeekPreviewParams.class.getClassLoader());
    }

    public static final Parcelable.Creator<MoviePlayerParam> CREATOR = new Parcelable.Creator<MoviePlayerParam>() {
        public MoviePlayerParam createFromParcel(Parcel source) {
            return new MoviePlayerParam(source);
        }

        public MoviePlayerParam[] newArray(int size) {
            return new MoviePlayerParam[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mContentUrl);
        dest.writeString(mContentProtocol);
        // mContentType must be set before parcelling: name() is called on it directly, so a param
        // that never got a content type throws NullPointerException here.
        dest.writeString(mContentType.name());
        dest.writeString(Boolean.toString(mIsLocalMedia));
        dest.writeInt(mStartPosition);
        dest.writeString(mWidevineStreamId);
        dest.writeString(mCastVideoId);
        dest.writeString(mSecureToken);
        dest.writeDouble(mSpeed);
        dest.writeInt(mPlayerControlMask);
        dest.writeString(mBeaconPresetParams);
        dest.writeString(mExternalViewStartParams);
        dest.writeString(Boolean.toString(mIsPlayList));
        // writeParcelable also accepts a null SeekPreviewParams, which readParcelable then returns
        // as null.
        dest.writeParcelable(mSeekPreviewParams, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public String getContentProtocol() {
        return mContentProtocol;
    }

    public MediaType.MediaContentType getContentType() {
        return mContentType;
    }

    public boolean isLocalMedia() {
        return mIsLocalMedia;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public String getWidevineStreamId() {
        return mWidevineStreamId;
    }

    public String getCastVideoId() {
        return mCastVideoId;
    }

    public String getSecureToken() {
        return mSecureToken;
    }

    public double getSpeed() {
        return mSpeed;
    }

    /**
     * One digit after the point with HALF_UP rounding, so 1.25 gives "1.3"; String.format uses the
     * default locale, so the decimal separator follows it.
     */
    public String getSpeedString() {
        return String.format("%1.1f", mSpeed);
    }

    public int getPlayerControlMask() {
        return mPlayerControlMask;
    }

    public String getBeaconPresetParams() {
        return mBeaconPresetParams;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so fullscreen holds exactly when no
     * external-view start parameters are present, and any non-empty string means not fullscreen.
     */
    public boolean isFullscreenMode() {
        return TextUtils.isEmpty(mExternalViewStartParams);
    }

    public boolean isPlayList() {
        return mIsPlayList;
    }

    public String getSid() {
        return mSid;
    }

    public String getExternalViewStartParams() {
        return mExternalViewStartParams;
    }

    public int getIndex() {
        return mIndex;
    }

    public SeekPreviewParams getSeekPreviewParams() { return mSeekPreviewParams; }

    public Map<String, String> getAkamaiCustomData() {
        return mAkamaiCustomData;
    }

    public JSONObject getAnalyticsGACustomData() {
        return mAnalyticsGACustomData;
    }

    public List<Float> getPlaybackRates() {
        return playbackRates;
    }

    public PanoramaParam getPanoramaParam() {
        return mPanoramaParam;
    }

    public boolean ismDisableBackgroundPlayback() {
        return mDisableBackgroundPlayback;
    }

    /**
     * Wraps one MoviePlayerParam created in the constructor; every setter writes into it and
     * returns this for chaining. build() returns that same object, not a copy, so setter calls
     * after build() still change the returned param, and one Builder yields only one distinct
     * param.
     */
    public static class Builder {

        private MoviePlayerParam newParam;

        public Builder() {
            newParam = new MoviePlayerParam();
        }

        /**
         * Maps and builds in one step, for callers that need no field adjusted after the mapping.
         */
        public static MoviePlayerParam buildFromAppStartParam(PlayerStartParam mPlayerStartParam) {
            return builderFromAppStartParam(mPlayerStartParam).build();
        }

        public static Builder builderFromAppStartParam(PlayerStartParam mPlayerStartParam) {
            Builder builder = new Builder();
            int start = 0;
            builder.setIndex(0);
            builder.setTitle(mPlayerStartParam.getTitle());
            builder.setContentUrl(mPlayerStartParam.getAssetPath());
            builder.setContentProtocol(mPlayerStartParam.getProtocol());
            // A playlist URL skips URI-based detection and is forced to PLAYLIST; the separate
            // mIsPlayList flag is not set by this method and stays false.
            if (mPlayerStartParam.isPlayListUrl()) {
                builder.newParam.mContentType = MediaType.MediaContentType.PLAYLIST;
            } else {
                builder.setMediaContentTypeFromContentUri(mPlayerStartParam.getAssetPath());
            }

            if (mPlayerStartParam.getAssetPath().startsWith("http:")
                    || mPlayerStartParam.getAssetPath().startsWith("https:")) {
                builder.setIsLocalMedia(false);
            } else {
                builder.setIsLocalMedia(true);
            }
            // Non-positive starts fall back to 0: getStart() of -5 or 0 gives 0, while 30 gives
            // 30.
            builder.setStartPosition(mPlayerStartParam.getStart() > 0 ? mPlayerStartParam.getStart() : start);
            // Prefers the dedicated cast video id and falls back to the video id only when it is
            // null; an empty string is kept as is.
            builder.setCastVideoId(mPlayerStartParam.getCastVideoid() != null ? mPlayerStartParam.getCastVideoid() : mPlayerStartParam.getVideoId());
            builder.setWidevineStreamId(mPlayerStartParam.getVideoId());
            builder.setSeekPreviewParams(SeekPreviewParams.parseSeekPreviwParams(mPlayerStartParam.getSeekPreviewParams()));
            builder.setSecureToken(mPlayerStartParam.getTicket());
            builder.setSpeed(VariantPlaylist.FIRST_INDEX_KEYVALUE);
            builder.setPlayerControlMask(mPlayerStartParam.getPlayerCtrlMask());
            builder.setBeaconPresetParams(mPlayerStartParam.getBeaconPresetParams());
            builder.setSid(mPlayerStartParam.getSid());
            builder.setExternalViewStartParams(mPlayerStartParam.getExternalViewStartParams());
            // The parsed map goes through putAll, which throws NullPointerException on a null map,
            // so the parser's result must be non-null.
            builder.setAkamaiCustomData(MediaAnalyticsConfig.parseAkamaiMaCustomData(mPlayerStartParam.getAkamaiCustomData()));
            builder.setAnalyticsGACustomData(mPlayerStartParam.getAnalyticsGaCustomData());
            builder.setPlaybackRates(PlaybackRate.parsePlaybackRates(mPlayerStartParam.getPlaybackRates()));
            builder.setPanoramaParam(PanoramaParam.parsePanorama(mPlayerStartParam.getPanoramaParam()));
            builder.setSubtitleParam(mPlayerStartParam.getSubtitleParam());
            builder.setDisableBackgroundPlayback(mPlayerStartParam.isDisableBackgroundPlayback());
            return builder;
        }

        /**
         * Private, like setCastVideoId, so outside MoviePlayerParam these fields are filled only
         * through builderFromAppStartParam.
         */
        private Builder setSeekPreviewParams(SeekPreviewParams seekPreviewParams) {
            newParam.mSeekPreviewParams = seekPreviewParams;
            return this;
        }

        /**
         * Adds entries to the existing map instead of replacing it: repeated calls accumulate
         * keys, and for a duplicate key the later value wins.
         */
        public Builder setAkamaiCustomData(final Map<String, String> akamaiCustomData) {
            newParam.mAkamaiCustomData.putAll(akamaiCustomData);
            return this;
        }

        public Builder setAnalyticsGACustomData(JSONObject analyticsGACustomData) {
            newParam.mAnalyticsGACustomData = analyticsGACustomData;
            return this;
        }

        private Builder setCastVideoId(String castVideoid) {
            newParam.mCastVideoId = castVideoid;
            return this;
        }

        public Builder setExternalViewStartParams(String externalViewStartParams) {
            newParam.mExternalViewStartParams = externalViewStartParams;
            return this;
        }

        public Builder setBeaconPresetParams(String beaconPresetParams) {
            newParam.mBeaconPresetParams = beaconPresetParams;
            return this;
        }

        /**
         * Performs no validation, so unset fields stay null, 0 or false, and an unset content type
         * makes writeToParcel fail later.
         */
        public MoviePlayerParam build() {
            return newParam;
        }

        public Builder setIsLocalMedia(boolean isLocalMedia) {
            newParam.mIsLocalMedia = isLocalMedia;
            return this;
        }

        public Builder setPlayerControlMask(int playerCtrlMask) {
            newParam.mPlayerControlMask = playerCtrlMask;
            return this;
        }

        public Builder setSecureToken(String secureToken) {
            newParam.mSecureToken = secureToken;
            return this;
        }

        public Builder setSpeed(double speed) {
            newParam.mSpeed = speed;
            return this;
        }

        public Builder setWidevineStreamId(String streamid) {
            newParam.mWidevineStreamId = streamid;
            return this;
        }

        public Builder setTitle(String title) {
            newParam.mTitle = title;
            return this;
        }

        public Builder setStartPosition(int sec) {
            newParam.mStartPosition = sec;
            return this;
        }

        /**
         * The type is decided by MediaType.judgeMediaContentTypeFromUri from the URI string alone,
         * with no other field consulted.
         */
        public Builder setMediaContentTypeFromContentUri(String contentUri) {
            newParam.mContentType = MediaType.judgeMediaContentTypeFromUri(contentUri);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            newParam.mContentUrl = contentUrl;
            return this;
        }

        public Builder setContentProtocol(String protocol) {
            newParam.mContentProtocol = protocol;
            return this;
        }

        public Builder setIsPlayList(boolean isPlayList) {
            newParam.mIsPlayList = isPlayList;
            return this;
        }

        public Builder setSid(String sid) {
            newParam.mSid = sid;
            return this;
        }

        public Builder setIndex(int index) {
            newParam.mIndex = index;
            return this;
        }
        public Builder setPlaybackRates(List<Float> playbackRates) {
            newParam.playbackRates = playbackRates;
            return this;
        }
        public Builder setPanoramaParam(PanoramaParam panoramaParam) {
            newParam.mPanoramaParam = panoramaParam;
            return this;
        }

        public Builder setSubtitleParam(JSONObject json) {
            newParam.mSubtitleParamsJson = json;
            return this;
        }

        public Builder setDisableBackgroundPlayback(boolean disable){
            newParam.mDisableBackgroundPlayback = disable;
            return this;
        }
    }
}
