/*
 * Carries an ad URI and a MoviePlayerParam to an ad client. It is filled through Builder and can
 * be sent through a Parcel. The Parcel constructor reads the fields back in the order
 * writeToParcel writes them.
 */
package jp.co.welnono.ulizaplayer.ads;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * 広告クライアントに渡すためのパラメータを集めたクラス.
 */
public class AdsClientParam implements Parcelable {
    private static final String TAG = AdsClientParam.class.getSimpleName();
    public static final Creator<AdsClientParam> CREATOR = new Creator<AdsClientParam>() {
        @Override
        public AdsClientParam createFromParcel(Parcel source) {
            Log.enter(TAG, "createFromParcel", "");
            return new AdsClientParam(source);
        }

        @Override
        public AdsClientParam[] newArray(int size) {
            Log.enter(TAG, "newArray", "");

            return new AdsClientParam[size];
        }
    };
    private String mAdUri;
    private MoviePlayerParam mMoviePlayerParam;

    public AdsClientParam() {
        super();
    }

    @Override
    public int describeContents() {
        Log.enter(TAG, "describeContents", "");
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Log.enter(TAG, "writeToParcel", "");
        // The write order, URI and then movie player param, must match the Parcel constructor
        // below.
        dest.writeString(mAdUri);
        dest.writeParcelable(mMoviePlayerParam, flags);
    }

    public AdsClientParam(Parcel source) {
        mAdUri = source.readString();
        // writeParcelableで書き込んだ形式に合わせて読み出す
        mMoviePlayerParam = source.readParcelable(MoviePlayerParam.class.getClassLoader());
    }

    /**
     * AdUriを取得する.
     *
     * @return AdUri
     */
    public String getAdUri() {
        return mAdUri;
    }

    /**
     * MoviePlayerParamを取得する.
     *
     * @return MovieParameter
     */
    public MoviePlayerParam getMoviePlayerParam() {
        return mMoviePlayerParam;
    }

    /**
     * AdsClientParamのビルダークラス.
     */
    public static class Builder {
        /**
         * Setters change this instance and build returns it without copying, so one Builder yields
         * one shared object.
         */
        private AdsClientParam newParam = new AdsClientParam();

        /**
         * AdUriを設定する.
         *
         * @param adUri AdUri
         * @return Builder
         */
        public Builder setAdUri(String adUri) {
            newParam.mAdUri = adUri;
            return this;
        }

        /**
         * MovieParameterを設定する.
         *
         * @param moviePlayerParam MovieParameter
         * @return Builder
         */
        public Builder setAdUri(MoviePlayerParam moviePlayerParam) {
            // Overloaded by argument type. A MoviePlayerParam argument sets the movie player
            // parameter, not the URI.
            newParam.mMoviePlayerParam = moviePlayerParam;
            return this;
        }

        /**
         * AdsClientParamを生成する.
         *
         * @return AdsClientParam
         */
        public AdsClientParam build() {
            return newParam;
        }
    }
}
