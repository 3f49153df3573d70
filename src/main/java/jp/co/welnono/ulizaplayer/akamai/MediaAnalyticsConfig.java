package jp.co.welnono.ulizaplayer.akamai;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to store AnalyticsPlugin settings
 */
public class MediaAnalyticsConfig {

	/**
	 * @see Builder#setConfigPath(String)
	 */
	private String mConfigPath;
	/**
	 * @see Builder#setUserAgent(String)
	 */
	private String mUserAgent;
	/**
	 * @see Builder#setPlayerId(String)
	 */
	private String mPlayerId;
	/**
	 * @see Builder#setViewerId(String)
	 */
	private String mViewerId;
	/**
	 * @see Builder#setContentType(ContentType)
	 */
	private ContentType mContentType = ContentType.UNKNOWN;
	/**
	 * @see Builder#addCustomDataAll(Map)
	 */
	private Map<String, String> mCustomData = new HashMap<String, String>();

	/**
	 * Instances are created only through Builder.
	 */
	private MediaAnalyticsConfig() {
	}

	/**
	 * Config Pathを取得する。
	 * <br><br>
	 * 動画分析を行う場合はこのフィールドは必須。
	 * 
	 * @return 設定値
	 * @see Builder#setConfigPath(String)
	 */
	public String getConfigPath() {
		// The adapter skips analytics entirely when this is null or empty.
		return mConfigPath;
	}

	/**
	 * UserAgentを取得する。
	 * 
	 * @return 設定値
	 * @see Builder#setUserAgent(String)
	 */
	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * PlayerIdを取得する。
	 * 
	 * @return 設定値
	 * @see Builder#setPlayerId(String)
	 */
	public String getPlayerId() {
		return mPlayerId;
	}

	/**
	 * ViewerIdを取得する。
	 * 
	 * @return 設定値
	 * @see Builder#setViewerId(String)
	 */
	public String getViewerId() {
		return mViewerId;
	}

	/**
	 * ContentTypeを取得する。
	 * 
	 * @return 設定値
	 * @see Builder#setContentType(ContentType)
	 */
	public ContentType getContentType() {
		return mContentType;
	}

	/**
	 * CustomDataを取得する。
	 * 
	 * @return 設定値
	 * @see Builder#addCustomDataAll(Map)
	 */
	public Map<String, String> getCustomData() {
		// Returns the live map, not a copy, so changes made through it alter this config.
		return mCustomData;
	}

	/**
	 * {@link MediaAnalyticsConfig}のBuilderクラス。
	 */
	public static class Builder {

		private final MediaAnalyticsConfig config;

		/**
		 * コンストラクタ。
		 */
		public Builder() {
			config = new MediaAnalyticsConfig();
		}

		/**
		 * ConfigPathを指定する。
		 * 
		 * @param configPath 設定値
		 * @return {@link Builder}
		 */
		public Builder setConfigPath(final String configPath) {
			config.mConfigPath = configPath;
			return this;
		}

		/**
		 * UserAgentを指定する。
		 * 
		 * @param userAgent 設定値
		 * @return {@link Builder}
		 */
		public Builder setUserAgent(final String userAgent) {
			config.mUserAgent = userAgent;
			return this;
		}

		/**
		 * PlayerIdを指定する。
		 * 
		 * @param playerId 設定値
		 * @return {@link Builder}
		 */
		public Builder setPlayerId(final String playerId) {
			config.mPlayerId = playerId;
			return this;
		}

		/**
		 * ViewerIdを指定する。
		 * 
		 * @param viewerId 設定値
		 * @return {@link Builder}
		 */
		public Builder setViewerId(final String viewerId) {
			config.mViewerId = viewerId;
			return this;
		}

		/**
		 * ContentTypeを指定する。
		 * 
		 * @param contentType 設定値
		 * @return {@link Builder}
		 */
		public Builder setContentType(final ContentType contentType) {
			// The adapter sends the content type only when it is not UNKNOWN, which is the
			// default.
			config.mContentType = contentType;
			return this;
		}

		/**
		 * CustomDataを引数で受け取ったMapの全体を設定する。
		 * 
		 * @param customData HashMap&lt;String, String&gt;型の設定値
		 * @return {@link Builder}
		 */
		public Builder addCustomDataAll(final Map<String, String> customData) {
			// Merges into the existing entries, so a repeated key keeps the later value. A null
			// map throws NullPointerException.
			config.mCustomData.putAll(customData);
			return this;
		}

		/**
		 * {@link MediaAnalyticsConfig}オブジェクトを作成する。
		 * 
		 * @return {@link MediaAnalyticsConfig}
		 */
		public MediaAnalyticsConfig build() {
			// Returns the same instance every time, so setters called after build still change the
			// returned config.
			return config;
		}
	}

	/**
	 * MediaAnalyticsに設定するContentTypeの種類を表す列挙型。
	 * 
	 */
	public enum ContentType {
		/**
		 * 不明。
		 */
		UNKNOWN("Unknown"),
		/**
		 * HLS (HTTP Live Streaming)。
		 */
		@SuppressWarnings("unused")
		HLS("HTTP Live Streaming"),
		/**
		 * WVM (Widevine Adaptive Streaming)。
		 */
		@SuppressWarnings("unused")
		WVM("Widevine Adaptive Streaming"),
		/**
		 * MP4 (Progressive Download)。
		 */
		@SuppressWarnings("unused")
		MP4("Progressive Download");

		/**
		 * This text is what the adapter sends as contentType; for example, HLS sends "HTTP Live
		 * Streaming".
		 */
		private final String fullString; 

		/**
		 * コンストラクタ。
		 * @param fullString {@link ContentType#toString()}メソッドの戻り値。
		 */
		ContentType(final String fullString) {
			this.fullString = fullString;
		}

		@Override
		public String toString() {
			return fullString;
		}
	}
}
