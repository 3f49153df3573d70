/*
 * Reads and writes a small JSON version file kept in a downloaded item's own folder as
 * <videoId>.v, holding one DownloadVersion number. Readers build the file path either from a
 * content file path plus its media type or from a save folder and a video id, then parse it. When
 * the parse yields no object or the key cannot be read, NO_VERSION_FILE is reported.
 * saveVersionFile writes CURRENT_VERSION, first creating the item's folder and deleting any
 * existing version file.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DownloadクラスのVersionを管理するクラス
 */
public class DownloadVersion {
    private static final String TAG = DownloadVersion.class.getSimpleName();

    private static final String KEY_DOWNLOAD_VERSION = "DownloadVersion";

    /**
     * CURRENT_VERSION equals MASK_KEY_URL_VERSION, so new files carry 3, while files without a
     * readable number count as 1.
     */
    public static final int CURRENT_VERSION = 3;
    public static final int NO_VERSION_FILE = 1;
    public static final int KEY_ROTATE_BUG_FIX_VERSION  = 2;
    public static final int MASK_KEY_URL_VERSION = 3;
    /**
     *  バージョンファイルを取得(指定したダウンロードコンテンツのパスから)
     * @param path ダウンロードコンテンツのパス
     * @param type コンテンツのタイプ
     * @return バージョン番号、取得出来ない場合は NO_VERSION_FILE。
     */
    public static int getDownloadVersion(String path, MediaType.MediaContentType type){
        int version = NO_VERSION_FILE;
        String versionFilePath = generateDownloadVersionFilePath(path, type);
        if(!TextUtils.isEmpty(versionFilePath)) {
            version = parseDownloadVersion(versionFilePath);
        }
        return version;
    }

    public static int getDownloadVersion(String saveDir, String videoId){
        int version = NO_VERSION_FILE;
        // Builds saveDir/videoId/videoId.v.
        String versionFilePath = generateDownloadVersionFilePath(saveDir+"/"+videoId, videoId);
        if(!TextUtils.isEmpty(versionFilePath)) {
            version = parseDownloadVersion(versionFilePath);
        }
        return version;
    }

    /**
     * ダウンロードコンテンツのパス(m3u8ファイル位置) からバージョンファイルのパスを生成
     * @param path ダウンロードコンテンツのパス(m3u8ファイル位置)
     * @param type コンテンツのタイプ
     * @return バージョンファイルのパス
     */
    public static String generateDownloadVersionFilePath(String path, MediaType.MediaContentType type){
        //コンテンツのあるディレクリー
        String videoId = null;
        String saveDir = null;
        Uri uri = Uri.parse(path);
        switch (type){
            case HLS:
            case DASH:
                // HLS and DASH paths point to a file inside the item's folder, so the folder is
                // the path minus "/" and the last segment, and the id is that folder's name:
                // /d/abc/index.m3u8 gives /d/abc and abc, hence /d/abc/abc.v.
                saveDir = uri.getPath().substring(0, uri.getPath().length() - (uri.getLastPathSegment().length() + "/".length()));
                videoId = Uri.parse(saveDir).getLastPathSegment();
                break;
            case MP4:
            case WIDEVINE_WVM:
                // MP4 and WVM files sit beside the folder that shares their name: /d/abc.mp4 gives
                // id abc, the text before the last dot, and folder /d/abc, hence /d/abc/abc.v; the
                // file name must contain a dot.
                saveDir = uri.getPath().substring(0, uri.getPath().length() - (uri.getLastPathSegment().length() + "/".length()));
                videoId = uri.getLastPathSegment().substring(0, uri.getLastPathSegment().lastIndexOf("."));
                saveDir += "/"+videoId;
                break;
            // Other types leave both parts null, which concatenates to the path null/null.v.
            default:
                break;
        }
        return generateDownloadVersionFilePath(saveDir,videoId);
    }

    public static String generateDownloadVersionFilePath(final String contentsDir, final String contentsId){
        return contentsDir+"/"+contentsId+".v";
    }


    private static int parseDownloadVersion(final String path){

        int version = NO_VERSION_FILE;

        Log.d(TAG, "parseDownloadVersion");

        JSONObject json = Util.parseJsonFromFile(path);
        if(json != null){
            try {
                // getInt throws when the key is absent or not convertible to an int; the error is
                // logged and NO_VERSION_FILE is kept.
                version = json.getInt(KEY_DOWNLOAD_VERSION);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return version;
    }

    public static String createVersionData(){

        //マニュアルで作成する
        String s = "{\""+KEY_DOWNLOAD_VERSION+"\":"+CURRENT_VERSION+"}";
        return s;
    }

    public static boolean saveVersionFile(final Uri contentsUri, final String videoid){
        Log.d(TAG, "saveVersionFile:"+videoid);
        //まだコンテンツフォルダを作成していない場合、作成
        File dir = new File(Uri.withAppendedPath(contentsUri, videoid).getPath());
        if(!dir.exists()){
            dir.mkdir();
        }
        //バージョンファイルのパス
        Uri versionUri = Uri.withAppendedPath(contentsUri, videoid + "/" + videoid + ".v");
        File version = new File(versionUri.getPath());
        if(version.exists()){
            Log.d(TAG, "version file exist");
            // Removed before saving so an older version file is replaced.
            version.delete();
        }
        return Util.saveFile(version, createVersionData());
    }

}
