/*
 * Classifies a media URL by the extension of its path, ignoring case and query parameters, and
 * defines the content type and stream type enums.
 */
package jp.co.welnono.ulizaplayer.media;

import android.net.Uri;

public class MediaType {
	public enum MediaContentType {
		// 誤検知回避用に未知の値を明示
		UNKNOWN, 
		WIDEVINE_WVM, 
		HLS, 
		PLAYLIST, 
		MP4, 
		DASH,
		SMOOTH_STREAMING, 
	}

	public enum MediaStreamType {
		// 誤検知回避用に未知の値を明示
		UNKNOWN, VOD, LIVE, DVR
	}

	// URLのパスの拡張子からメディア種別を判定
	public static MediaContentType judgeMediaContentTypeFromUri(
			String contentUri) {
		MediaContentType contenttype = null;

		if (contentUri == null) {
			return MediaContentType.UNKNOWN;
		} else {
			Uri uri = Uri.parse(contentUri);
			// クエリパラメータを除去してから判定する
			uri = uri.buildUpon().clearQuery().build();

			if (uri.getPath() == null) {
				contenttype = MediaContentType.UNKNOWN;
			} else {
				if (uri.getPath().toLowerCase().endsWith(".wvm")) {
					contenttype = MediaContentType.WIDEVINE_WVM;
				} else if (uri.getPath().toLowerCase().endsWith(".m3u8")) {
					contenttype = MediaContentType.HLS;
				} else if (uri.getPath().toLowerCase().endsWith(".mp4")) {
					contenttype = MediaContentType.MP4;
				} else if (uri.getPath().toLowerCase().endsWith(".mpd")) {
					contenttype = MediaContentType.DASH;
				} else {
					contenttype = MediaContentType.UNKNOWN;
				}
			}
		}

		return contenttype;
	}
}
