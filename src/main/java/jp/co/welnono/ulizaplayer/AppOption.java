/*
 * Collects constants shared by the player. These include numeric error codes, timing offsets in
 * milliseconds, MIME and format strings, a cast namespace, and minimum Android API levels for
 * features. Three static checks compare Build.VERSION.SDK_INT against those levels. The
 * background-playback check also rejects a fixed list of manufacturers on API 23 and above.
 */
package jp.co.welnono.ulizaplayer;

import android.os.Build;

public class AppOption {

	/**
	 * The error codes run consecutively from 12000 to 12007. The millisecond and midroll values
	 * share this one int declaration but are not error codes.
	 */
	public static final int
			/**
			 * 内部エラー
			 */
			internalError				= 12000,
			/**
			 * コネクションエラー
			 */
			connectionError				= 12001,
			/**
			 * Widevineのライセンスエラー
			 */
			wvPlaybackError				= 12002,
			/**
			 * ムービー再生のエラーの時
			 */
			playbackError				= 12003,
			/**
			 * ビーコンのエラー
			 */
			beaconError					= 12004,
			/**
			 * 音声切り替え時エラー
			 */
			audioError                  = 12005,
			/**
			 * プレイリストのエラー
			 */
			playlistError               = 12006,
			/**
			 * 外部ディスプレイ接続時エラー
			 */
			externalDisplayError                    = 12007,

			WIDEVINE_PLAYBACK_SHORTEN_DURATION	= 3 * 1000,		//ms ( = 3 seconds )
			DEFAULT_SEEK_OFFSET_IF_SEEK_END	= 16 * 1000,	//ms ( = 16 seconds )

			MIDROLL_LOAD_OFFSET_MSEC    = 5000,
			DEFAULT_MIDROLL_MAX_VALUE   = 1;


	/**
	 * Largest unsigned 32-bit value, 4294967295, held in a long because it exceeds
	 * Integer.MAX_VALUE.
	 */
	public static final long UNSIGNED_INT_MAX = 0xffffffffL;

	public static final String WV_MIMETYPE = "video/wvm";


	/**
	 * 4 * 1000 ms, which is 4 seconds.
	 */
	public static final int	DEFAULT_TIMEOUT_MEDIA_CONTROLLER = 4 * 1000;

	/**
	 * Androidのバージョンでバックグラウンド再生をサポートしているかのチェック。
	 */
	public static final int VERSION_BACKGROUND_PLAYBACK_SUPPORT =
	        Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Androidのバージョンで ダウンロードでHLSをサポートしているかどうかをチェック。
	 */
	public static final int VERSION_HLS_DOWNLOAD_SUPPORT =
			Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Androidのバージョンで再生時のDASH対応をしているかどうかをチェック。
	 */
	public static final int VERSION_DASH_SUPPORT =
			Build.VERSION_CODES.KITKAT;

    /**
     * 特定のメーカーのバックグラウンド再生非対応定義。
	 */
    public static final String[] MANUFACTURER_BACKGROUND_PLAYBACK_UNSUPPORT = {
        "FUJITSU",
        "Lenovo",
        "KYOCERA",
    };

	public static boolean isDashPlaybackSupported() {
		// KITKAT is API 19, so this is true on API 19 and later.
		return ( Build.VERSION.SDK_INT >= VERSION_DASH_SUPPORT );
	}

	public static boolean isHlsDownloadSupported() {
		return ( Build.VERSION.SDK_INT >= VERSION_HLS_DOWNLOAD_SUPPORT );
	}

	/**
	 * On API 23 (M) and later, a device whose Build.MANUFACTURER exactly equals a listed name
	 * returns false. The comparison is case-sensitive, so "Fujitsu" does not match "FUJITSU". In
	 * every other case the result is simply SDK_INT >= 16 (JELLY_BEAN).
	 */
	public static boolean isBackgroundPlaybackSupported() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            for ( String unsupportManufacture : MANUFACTURER_BACKGROUND_PLAYBACK_UNSUPPORT ) {
                if ( Build.MANUFACTURER.equals( unsupportManufacture ) ) {
                    return false;
                }
            }
        }

		return ( Build.VERSION.SDK_INT >= VERSION_BACKGROUND_PLAYBACK_SUPPORT );
	}

	/** セグメント単位でのメディアのダウンロードで平文でのアクセスをポリシーで許可しているかどうか */
	public final static boolean ALLOW_PLAYLIST_DOWNLOAD_FALLBACK_WITH_NON_SSL = true;

	/** 動画再生中に平文でのアクセスをポリシーで許可しているかどうか */
	public final static boolean ALLOW_STREAMING_FALLBACK_WITH_NON_SSL = true;

	public static final String CAST_RECEIVER_NAMESPACE = "urn:x-cast:jp.uliza.cast.mediaplayer";

	public static final String LINEAR_AD_MEDIA_FORMAT = "MP4";

}
