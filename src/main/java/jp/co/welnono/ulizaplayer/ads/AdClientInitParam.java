/*
 * Holds the settings an ad client starts from: the ad URI, the ad type, and how many midroll ads
 * may run. There are three ways to get one: build it with Builder, parse it from JSON text in the
 * shape that createJsonObj produces, or rebuild it from a Parcel. JSON values arrive as strings.
 * parseAdClientInitParam turns them into ints and falls back to defaults when they are missing or
 * unreadable. The Parcel form writes and reads the three fields in one fixed order.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AdClientInitParam implements Parcelable {
    /**
     * TYPE_UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * TYPE_VMAP.
     */
    public static final int TYPE_VMAP = 1;
    /**
     * TYPE_VAST.
     */
    public static final int TYPE_VAST = 2;
    private static final String TAG = AdClientInitParam.class.getSimpleName();
    // parcel
    public static final Parcelable.Creator<AdClientInitParam> CREATOR = new Parcelable.Creator<AdClientInitParam>() {
        @Override
        public AdClientInitParam createFromParcel(Parcel source) {
            Log.enter(TAG, "createFromParcel", "");
            return new AdClientInitParam(source);
        }

        @Override
        public AdClientInitParam[] newArray(int size) {
            Log.enter(TAG, "newArray", "");

            return new AdClientInitParam[size];
        }
    };
    /**
     * 実行したい中間広告の実行回数.
     */
    private int mMidrollMax = 1;
    private String mAdUri;
    /**
     * Holds one of the TYPE_ constants, or any other int parsed from the adtype text. It stays 0
     * (TYPE_UNKNOWN) on an instance made with the no-arg constructor until a builder sets it.
     */
    private int mAdType;

    public AdClientInitParam() {

    }

    /**
     * コンストラクタ.
     *
     * @param source パラメータ
     */
    public AdClientInitParam(Parcel source) {
        readFromParcel(source);
    }

    /**
     * コンストラクタ.
     *
     * @param other クローン元
     */
    public AdClientInitParam(AdClientInitParam other) {
        // Copies all three fields, and gives the URI its own String instance.
        this.mAdUri = new String(other.mAdUri);
        this.mAdType = other.mAdType;
        this.mMidrollMax = other.mMidrollMax;
    }

    /**
     * Reads the string and then the two ints in the order writeToParcel writes them. Reordering
     * either side would shift values into the wrong fields.
     */
    public void readFromParcel(Parcel source) {
        // 順番に取り出す
        mAdUri = source.readString();
        mAdType = source.readInt();
        mMidrollMax = source.readInt();
    }

    @Override
    public int describeContents() {
        Log.enter(TAG, "describeContents", "");
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Log.enter(TAG, "writeToParcel", "");
        // 書き込み
        out.writeString(mAdUri);
        out.writeInt(mAdType);
        out.writeInt(mMidrollMax);
    }

    public String getAdUri() {
        return mAdUri;
    }

    public int getAdType() {
        return mAdType;
    }

    public int getMidrollMax() {
        return mMidrollMax;
    }

    /**
     * AdClientInitParamにパースする前のjsonオブジェクトを作成する.<br>
     * 広告URIがNULLまたは空文字の場合、nullを返却する.
     *
     * @param adTypeStr  広告タイプを表す文字列
     * @param adUri      AdUri
     * @param midrollMax 中間広告が複数設定されていた場合の最大再生回数
     * @return JSONObject JSONObject
     */
    public static JSONObject createJsonObj(String adTypeStr, String adUri, String midrollMax) {
        Log.enter(TAG, "createJsonObj");

        JSONObject result = null;
        // An empty or null adUri yields null instead of an object. midrollMax is stored as text,
        // and parseAdClientInitParam later turns it back into an int with Integer.parseInt.
        if (!TextUtils.isEmpty(adUri)) {
            result = new JSONObject();
            try {
                result.put("adtype", adTypeStr);
                result.put("url", adUri);
                result.put("midrollMax", midrollMax);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                result = null;
            }
        }

        return result;
    }

    /**
     * AdClientInitParamへパース.
     *
     * @param jsonString パース元
     * @return AdClientInitParam AdClientInitParam
     */
    public static AdClientInitParam parseAdClientInitParam(String jsonString) {
        AdClientInitParam result = null;
        // Null input and malformed JSON both return null. The parse error is only logged.
        if (jsonString != null) {
            JSONObject param;
            try {
                param = new JSONObject(jsonString);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                return result;
            }
            result = parseAdClientInitParam(param);
        }
        return result;
    }

    /**
     * AdClientInitParamへパース.
     *
     * @param param パース元
     * @return AdClientInitParam
     */
    public static AdClientInitParam parseAdClientInitParam(JSONObject param) {
        Log.enter(TAG, "parseAdClientInitParam");

        // optString gives an empty string for a missing key, so absent fields reach the defaults
        // below as "" rather than null.
        String adTypeStr = param.optString("adtype");
        String adUri = param.optString("url");
        String midrollMax = param.optString("midrollMax");

        Log.d(TAG, "AdUri: " + adUri);

        AdClientInitParam.Builder adParamBuilder = new AdClientInitParam.Builder();

        // midrollMax
        try {
            // Empty or non-numeric text throws, and negative counts are skipped. Both keep the
            // default of 1, so "3" gives 3 while "-1" or "" gives 1.
            int midrollCount = Integer.parseInt(midrollMax);
            if (midrollCount >= 0) {
                adParamBuilder.setMidRollMax(midrollCount);
            }
        } catch (NumberFormatException e) {
            // setしない
        }

        // The URL is stored as read, even when it is empty.
        adParamBuilder.setAdUri(adUri);
        // adType
        if (TextUtils.isEmpty(adTypeStr)) {
            // An absent or empty adtype defaults to VMAP.
            adParamBuilder.setAdType(TYPE_VMAP);
        } else {
            // Non-empty adtype text is parsed as an int, so "2" gives TYPE_VAST and "abc" stays
            // TYPE_UNKNOWN.
            int type = TYPE_UNKNOWN;
            try {
                type = Integer.parseInt(adTypeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            adParamBuilder.setAdType(type);
        }

        return adParamBuilder.build();
    }

    /**
     * AdClientInitParamのビルダークラス.
     */
    public static class Builder {
        /**
         * Each setter writes straight into this one instance, and build returns it without
         * copying. Calling setters after build therefore changes the object already returned.
         */
        private AdClientInitParam instance;

        /**
         * コンストラクタ.
         */
        public Builder() {
            instance = new AdClientInitParam();
        }

        /**
         * 実行したい中間広告の実行回数を設定.
         *
         * @param midrollSetLimitCount 実行したい中間広告の実行回数
         * @return Builder
         */
        public Builder setMidRollMax(int midrollSetLimitCount) {
            instance.mMidrollMax = midrollSetLimitCount;
            return this;
        }

        /**
         * AdUriを設定.
         *
         * @param adUri AdUri
         * @return Builder
         */
        public AdClientInitParam.Builder setAdUri(String adUri) {
            instance.mAdUri = adUri;
            return this;
        }

        /**
         * 広告typeを設定.
         *
         * @param adType 広告type
         * @return Builder
         */
        public AdClientInitParam.Builder setAdType(int adType) {
            instance.mAdType = adType;
            return this;
        }

        /**
         * AdClientInitParamを生成.
         *
         * @return AdClientInitParam AdClientInitParam
         */
        public AdClientInitParam build() {
            return instance;
        }
    }
}
