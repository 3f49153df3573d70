/*
 * Process-wide settings reached through static methods, backed by one lazily created instance and
 * a static Context. createInstance has to run first. Until then most getters return defaults: null
 * paths, true for mobile-network downloads, false for background playback, and RemoteEnv's launch
 * scheme. Preferences come from the default SharedPreferences using keys looked up from resources,
 * with RemoteEnv supplying fallback values. The save-path getters choose among a user-specified
 * path, environment-variable storage roots, hard-coded mount candidates and the app's external
 * Movies directory.
 */
package jp.co.welnono.ulizaplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

@SuppressLint( "SdCardPath" )
public class AppSettings {

	private final static String TAG = AppSettings.class.getSimpleName();

	private static AppSettings sInstance = null;
	/**
	 * Static and set by the constructor, so it always holds the context from the most recent
	 * construction attempt, even one that threw.
	 */
	private static Context mContext = null;

	private static final String[] STORAGE_PATHS_CANDIDATE = {
			"/mnt/sdcard", "/sdcard"
	};

	private String mLaunchPlayerScheme;

	/**
	 * rebuild=true replaces an existing instance and resolves the scheme again with the new
	 * context. The method is synchronized, so concurrent first calls build only one instance. If
	 * the constructor throws, sInstance keeps its old value, but mContext already points at the
	 * new context.
	 */
	public static synchronized AppSettings createInstance(Context context, boolean rebuild) {
		if(sInstance == null || rebuild) {
			// Logs the caller's stack trace so each creation can be traced to its origin.
			Log.d(TAG, "createInstance: " + Arrays.toString(Thread.currentThread().getStackTrace()));
			sInstance = new AppSettings(context);
		}
		return sInstance;
	}

	private AppSettings(Context context) {
		mContext = context;

		// コンテキストよりリソース取得
		mLaunchPlayerScheme = ResourceUtils.getString( mContext, "ulizaplayer.intent.LAUNCH_PLAYER_SCHEME" );
		// The resource value takes precedence; RemoteEnv is consulted only when the resource is
		// empty or missing.
		if ( TextUtils.isEmpty( mLaunchPlayerScheme ) ) {
			mLaunchPlayerScheme = RemoteEnv.getLaunchUriScheme();
		}

		if ( TextUtils.isEmpty( mLaunchPlayerScheme ) ) {
			// Neither source gave a scheme, so construction fails and no instance is stored.
			throw new IllegalStateException( "Player Launch Scheme is not specified" );
		}
	}

	public static String getLaunchPlayerScheme() {
		// Falls back to RemoteEnv when createInstance has not yet succeeded.
		return sInstance == null ? RemoteEnv.getLaunchUriScheme() : sInstance._getLaunchPlayerScheme();
	}

	private String _getLaunchPlayerScheme() {
		return TextUtils.isEmpty( mLaunchPlayerScheme ) ? RemoteEnv.getLaunchUriScheme() : mLaunchPlayerScheme;
	}

	public static boolean allowDownloadViaMobileNetwork(){
		final boolean result;
		// Without an instance, mobile-network downloads are allowed. With one, the stored
		// preference decides, and RemoteEnv.enableDownloadWhen3G supplies the default when no
		// value is stored.
		if(sInstance == null || mContext == null){
			result = true;
		}else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			String key = ResourceUtils.getString(mContext, "pref_key_allow_download_via_mobile_network");
			result = sp.getBoolean(key, RemoteEnv.enableDownloadWhen3G());
		}
		return result;
	}

	public static boolean allowBackgroundPlaybackByUser() {
		boolean result = false;

		if(sInstance != null && mContext != null) {
			// The user setting only counts while RemoteEnv shows the switch; when the switch is
			// hidden the result stays false. When the switch is shown but no value is stored,
			// isShowBGPlaybackSwitch is read again as the default.
			if(RemoteEnv.isShowBGPlaybackSwitch(mContext)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				String key = ResourceUtils.getString(mContext, "pref_key_allow_background_playback");
				if(!sp.contains(key)) {
					result = RemoteEnv.isShowBGPlaybackSwitch( mContext );
				} else {
					result = sp.getBoolean(key, false);
				}
			}
		}

		return result;
	}
	
	public static String getSavePath() {
		return sInstance == null ? null : sInstance._getSavePath();
	}
	
	/**
	 * Uses the specified path only when the use-specified flag is on and the stored path is
	 * non-empty. Otherwise it falls back to the external Movies directory, and returns null if
	 * that is unavailable or there is no context.
	 */
	private String _getSavePath() {
		String savePath = null;
		
		if(mContext != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			String key = mContext.getString(R.string.pref_key_use_specified_save);
			if(sp.getBoolean(key, false)) {
				key = mContext.getString(R.string.pref_key_specified_save_path);
				savePath = sp.getString(key, null);
			}
			
			if(TextUtils.isEmpty(savePath)) {
				File f = mContext.getExternalFilesDir (Environment.DIRECTORY_MOVIES);
				if (f != null)
					savePath = f.getPath();
			}
		}
		
		return savePath;
	}

	/**
	 * メモリカードのパスの取得。
	 */
	public static String getCorrectSavePath() {
		return sInstance == null ? null : sInstance.getCorrectExternalDir();
	}

	/**
	 * メモリカードのパスを取得する。
	 * 取得順序は以下の通り。
	 *   1. EXTERNAL_STORAGE が存在するか。
	 *      なければ、
	 *   2. EXTERNAL_STORAGE2 が存在するか。
	 *      なければ、
	 *   3. EXTERNAL_ALT_STORAGE が存在するか。
	 *      なければ、
	 *   4. 候補のリストから順に走査し、見つかり次第。
	 *   5. 1-4いずれかのパスが見つかったら、配下のAndroid/data/{PACKAGE_NAME}/files/Moviesを返す。
	 *   6. 1-4いずれも見つからなければ、getExternalFilesDirに委ねる。
	 * @return EXTERNAL_DIR@/Android/data/{PACKAGE_NAME}/files/Movies
	 */
	private String getCorrectExternalDir() {
		if (mContext == null) {
			return null;
		}
		String maybeExternalStorage = System.getenv("EXTERNAL_STORAGE");
		if (maybeExternalStorage != null
				&& isDirectoryExisting(maybeExternalStorage)) {
			Log.d(TAG, "getCorrectExternalDir : " + maybeExternalStorage + "/Android/data/" + mContext.getPackageName() + "/files/Movies");
			return String.format("%s/Android/data/%s/files/Movies",
					maybeExternalStorage, mContext.getPackageName());
		}
		maybeExternalStorage = System.getenv("EXTERNAL_STORAGE2");
		if (maybeExternalStorage != null
				&& isDirectoryExisting(maybeExternalStorage)) {
			Log.d(TAG, "getCorrectExternalDir : " + maybeExternalStorage + "/Android/data/" + mContext.getPackageName() + "/files/Movies");
			return String.format("%s/Android/data/%s/files/Movies",
					maybeExternalStorage, mContext.getPackageName());
		}
		maybeExternalStorage = System.getenv("EXTERNAL_ALT_STORAGE");
		if (maybeExternalStorage != null
				&& isDirectoryExisting(maybeExternalStorage)) {
			Log.d(TAG, "getCorrectExternalDir : " + maybeExternalStorage + "/Android/data/" + mContext.getPackageName() + "/files/Movies");
			return String.format("%s/Android/data/%s/files/Movies",
					maybeExternalStorage, mContext.getPackageName());
		}

		// Candidates are tried in array order, so /mnt/sdcard is tried before /sdcard.
		for (int i = 0; i < STORAGE_PATHS_CANDIDATE.length; i++) {
			maybeExternalStorage = STORAGE_PATHS_CANDIDATE[i];
			if (maybeExternalStorage != null
					&& isDirectoryExisting(maybeExternalStorage)) {
				Log.d(TAG, "getCorrectExternalDir : " + maybeExternalStorage + "/Android/data/" + mContext.getPackageName() + "/files/Movies");
				return String.format("%s/Android/data/%s/files/Movies",
						maybeExternalStorage, mContext.getPackageName());
			}
		}
		// None of the candidates exists: fall back to the app's external Movies directory
		String path = null;
		File f = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		if (f != null)
			path = f.getPath();
		return path;
	}
	
	/**
	 * File.exists is also true for regular files, so a plain file at the path counts as an
	 * existing root.
	 */
	private boolean isDirectoryExisting(String dirPath) {
		File f = new File(dirPath);
		if (f.exists())
			return true;
		return false;
	}

	/**
	 * WVM(WV DRM動画）のシークプレビュー表示の可能最大メモリ。
	 */
	public static int getSeekPreviewMaxMemory() {
		// 16 * 1024 * 1024 = 16777216.
		return  16 * 1024 * 1024;
	}

    public static Context getContext() {
	    // Null before any createInstance call; otherwise the context from the latest construction
	    // attempt.
	    return mContext;
    }

    public static String getPrivateSavePath(){
	    return sInstance == null ? null : sInstance._getPrivateSavePath();
    }

	private String _getPrivateSavePath(){
		// Uses internal app storage, which, unlike the external paths above, does not depend on
		// mounted storage.
		return mContext == null ? null : mContext.getFilesDir().getPath();
	}

}
