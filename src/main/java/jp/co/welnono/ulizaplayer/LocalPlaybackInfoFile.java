/*
 * Stores and reads a resume position for locally stored content in a small JSON file named
 * playbackInfo.info, whose location is derived from the content path and type. Saving writes
 * {"resumePos":N} after checking a remote setting and that the path is local, reading returns 0
 * whenever the file or field cannot be read, and deleting removes the file. All three operations
 * build the location through generatePlayerInfoFilePath, so for the same path and content type
 * they agree on the file.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカル再生時の途中再生対応のための再生情報ファイル(playbackInfo.info)
 */

public class LocalPlaybackInfoFile {
    public static final String PLAYBACK_INFO_FILE_NAME = "playbackInfo.info";

    private static final String TAG = LocalPlaybackInfoFile.class.getSimpleName();

    /**
     * Key of the only field written to the file.
     */
    private static final String KEY_RESUME_PLAYBACK_POS = "resumePos";

    /**
     * 再生情報ファイル書き込み
     * @param contentsPath コンテンツパス
     * @param contentType コンテンツタイプ
     */
    public static boolean savePlaybackInfoFile(String contentsPath, MediaType.MediaContentType contentType, int resumePos, Context context, String event) {
        boolean isResultSaveSuccess = false;

        Log.d(TAG, "savePlaybackInfoFile=" + contentsPath + "contentType=" + contentType + "resumePos=" + resumePos);
        // With the remote setting off, nothing is written and false is returned.
        if (!RemoteEnv.enableLocalPlayResumePayback()) return isResultSaveSuccess;

        // Empty or non-local paths get no info file.
        if (TextUtils.isEmpty(contentsPath) || !UriUtils.isLocalPath(contentsPath))
            return isResultSaveSuccess;

        // PlayerInfoファイルパス生成
        String playbackInfoPath = generatePlayerInfoFilePath(contentsPath, contentType);
        if (!TextUtils.isEmpty(playbackInfoPath)) {

            File file = new File(playbackInfoPath);
            // Built by hand, e.g. resumePos 125000 gives {"resumePos":125000}.
            String playbackInfo = "{\"" + KEY_RESUME_PLAYBACK_POS + "\":" + resumePos + "}";
            if (file.exists()) {
                Log.d(TAG, "savePlaybackInfoFile file exist");
                // The delete result is ignored; the return value depends only on Util.saveFile.
                file.delete(); // 古いファイルを削除
            }
            isResultSaveSuccess = Util.saveFile(file, playbackInfo); // ファイルに書き込み
        }

        return isResultSaveSuccess;
    }

    /**
     * 再生情報ファイル削除
     * @param contentsPath コンテンツファイルのパス
     * @param contentType コンテンツタイプ
     * @return true fileを正しく削除
     */
    public static boolean deletePlaybackInfoFile(String contentsPath, MediaType.MediaContentType contentType) {
        boolean retStatus = false;
        Log.enter(TAG, "deletePlaybackInfoFile", "filePath" + contentsPath);
        // Unlike saving, neither the remote setting nor the local-path check applies here.
        if (TextUtils.isEmpty(contentsPath)) return retStatus;

        String playbackInfoFilePath = generatePlayerInfoFilePath(contentsPath, contentType);
        File playbackFile = new File(playbackInfoFilePath);
        // Returns false when the file is absent or the path is a directory.
        if (playbackFile.isFile()) { // ファイルのみ
            retStatus = playbackFile.delete();

        }
        return retStatus;
    }

    /**
     * コンテンツファイルから前回の再生位置を取得
     * @param contentsPath コンテンツファイルのパス
     * @return int 前回の再生位置
     */
    public static int getResumePositionFromContentFilePath(String contentsPath, MediaType.MediaContentType mediaContentType) {
        int position = 0;
        String playbackInfoFilePath = generatePlayerInfoFilePath(contentsPath, mediaContentType);
        if (TextUtils.isEmpty(playbackInfoFilePath)) {
            return position;
        } else {
            // 再生情報ファイルからリジューム位置を取得する
            position = parsePlaybackInfo(playbackInfoFilePath);
        }
        return position;
    }

    /**
     * 再生情報ファイルから前回の再生位置を取得
     * @param filePath プレイバックファイルのパス
     * @return 読込に成功した場合は前回再生位置、失敗時は0
     */
    private static int parsePlaybackInfo(String filePath) {
        Log.d(TAG, "parsePlaybackInfo");
        int position = 0;

        // ファイル内容をJSONに変換して解析する
        JSONObject json = Util.parseJsonFromFile(filePath);

        if (json != null) {
            try {
                // getInt throws when the key is missing or not an integer, which the catch turns
                // into position 0.
                position = json.getInt(KEY_RESUME_PLAYBACK_POS);

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return position;
    }

    /**
     * コンテンツのパスから再生情報ファイルのパスを生成
     */
    private static String generatePlayerInfoFilePath(String contentsPath, MediaType.MediaContentType contentType) {
        Uri uri = Uri.parse(contentsPath);

        String playbackInfoFilePath = null;
        String filePath = null;
        // A null contentType makes this switch throw NullPointerException.
        switch(contentType) {
            case HLS:
            case DASH:
                // Removes the last segment, e.g. "/x/hls/index.m3u8" gives "/x/hls/", and the next
                // line drops only the trailing slash, so the file becomes
                // "/x/hls/playbackInfo.info" beside the manifest.
                String tempDirPath = uri.getPath().substring(0, uri.getPath().length() - uri.getLastPathSegment().length());
                filePath  = tempDirPath.substring(0, tempDirPath.lastIndexOf("/")); // 最後の"/"以降を除く
                break;

            case MP4:
            case WIDEVINE_WVM:
                // For example, "/x/movie.mp4" gives "/x/movie", so the file goes in
                // "/x/movie/playbackInfo.info"; a path with no "." makes substring throw
                // StringIndexOutOfBoundsException.
                filePath = uri.getPath().substring(0, uri.getPath().lastIndexOf(".")); // 拡張子以降を除く
                break;

            default:
                break;
        }

        // For other content types filePath is still null, so the result is the relative path
        // "null/playbackInfo.info".
        playbackInfoFilePath = filePath + "/" + PLAYBACK_INFO_FILE_NAME;
        Log.d(TAG, "playbackInfoFilePath = " + playbackInfoFilePath);
        return playbackInfoFilePath;
    }
}
