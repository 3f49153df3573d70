/*
 * Static helpers for a media player: reading and writing whole files, recognising DASH, HLS, MP4
 * and WVM sources by the extension in a URL or path, counting and sizing files under a directory,
 * hashing, JSON parsing, and reading device, locale and codec details. Each method stands alone
 * and holds no state, except the JSON and codec pairs. parseJsonFromFile chains loadFileToString
 * into newJSONObject. getVideoCapabilities uses reflection to reach platform codec capabilities
 * and calls getVideoBlockCountRange for the block count. Most failures are logged and turned into
 * null, an empty string or false rather than thrown.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;
import android.view.WindowManager;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private static final String TAG = Util.class.getSimpleName();
    
    /**
     * loadFileToString
     * 
     * @param playlistFile ファイル
     * @return String 文字列
     */
    public static String loadFileToString(File playlistFile) {
        Log.enter(TAG, "loadFileToString", "");

        String playlistString = null;
        if (playlistFile != null && !playlistFile.isDirectory()) {
            // The length is cast to int and used as the buffer size, so the whole file is read in
            // one call; a length of 0 is logged and the method returns null.
            int playlistFileSize = (int)playlistFile.length();
            if (playlistFileSize == 0) {
                Log.e(TAG, "FileSize:" + playlistFileSize);
            } else {
                byte readFileData[] = null;
                FileInputStream fis = null;
                try {
                    readFileData = new byte[playlistFileSize];
                    fis = new FileInputStream(playlistFile);
                    // A single read is expected to fill the buffer; any shorter count is treated
                    // as a failure and drops the data, so the method returns null instead of a
                    // partial string.
                    int readFileSize = fis.read(readFileData, 0, playlistFileSize);
                    if (playlistFileSize != readFileSize) {
                        Log.e(TAG, "FileSize:" + playlistFileSize + " readFileSize:" + readFileSize);
                        readFileData = null;
                    }
                } catch (Exception e) {
                    Log.d(TAG,"Failed to load local playlistFile " , e);
                    readFileData = null;
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
                // 読み込みに失敗した場合は null を返す
                if (readFileData == null) {
                    return null;
                }
                // The exit log is written only on a successful read; every failure path returns
                // earlier without it.
                Log.exit(TAG, "loadFileToString", "data.length:" + readFileData.length);
                
                try {
                    playlistString = new String(readFileData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "can't create playlistString. ", e);
                }
            }
        } else {
            Log.e(TAG, "NotFoundFile:" + playlistFile);
        }
        return playlistString;
    }
    
    /**
     * dumpByteAsHex
     * 
     * @param buffer パケットデータ
     * @return String パケットデータの16進数文字列
     */
    public static String dumpByteAsHex(byte[] buffer) {
        String result = "";
        if (buffer == null || buffer.length == 0) {
            return result;
        }
        StringBuilder sb = new StringBuilder();

        // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned: {0x0A,
        // -1} gives "0aff", so the result is always twice the buffer length.
        for (int i = 0; i < buffer.length; i++)
            sb.append(String.format("%02x", buffer[i]));
        result = sb.toString();
        return result;
    }

    /**
     * url内の拡張子を取得する
     * 
     * @param path
     * @return
     */
    public static String getExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // The last dot anywhere in the string is used, so "/video/index.m3u8" gives "m3u8",
        // "file." gives "", and "/dir.v1/file" gives "v1/file" because a dot in a folder name also
        // counts.
        int dotPos = path.lastIndexOf(".");
        if (0 <= dotPos) {
            return path.substring(dotPos + 1);
        }
        return "";
    }

    /**
     * getTotalFilesUnderDir
     * 
     * @param dir ディレクトリ
     * @param suffix 接尾辞
     * @param exceptFile 特定ファイルを除外する場合のファイル(除外しない場合は、null)
     * @return long 総ファイル数
     */
    public static long getTotalFilesUnderDir(File dir, String suffix, File exceptFile) {
        return getTotalFilesUnderDir(dir, suffix, false, exceptFile);
    }

    /**
     * getTotalFilesUnderDir
     * 
     * @param dir ディレクトリ
     * @param suffix 接尾辞
     * @return long 総ファイル数
     */
    public static long getTotalFilesUnderDir(File dir, String suffix) {
        return getTotalFilesUnderDir(dir, suffix, false, null);
    }

    /**
     * getTotalFilesUnderDir
     * 
     * @param dir ディレクトリ
     * @param suffix 接尾辞
     * @param recursive (true = 副ディレクトリを含む/false = 含まない)
     * @param exceptFile 特定ファイルを除外する場合のファイル(除外しない場合は、null)
     * @return long 総ファイル数
     */
    public static long getTotalFilesUnderDir(File dir, String suffix, boolean recursive, File exceptFile) {
        long trackTotalBytes = 0;
        // Each file whose lowercased name ends with the suffix adds one to the count, so the
        // suffix has to be lowercase to match. The exclusion is a plain string compare of getPath,
        // so the same file reached by a differently written path is still counted.
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                // Subfolders are walked only when recursive is true; the shorter overloads always
                // pass false, so they count just the files directly inside dir.
                if (true == recursive) {
                    trackTotalBytes += getTotalFilesUnderDir(f, suffix, recursive, exceptFile);
                }
            } else {
                String fileName = f.getName();
                String lowerFilename = fileName.toLowerCase();
                if (true == lowerFilename.endsWith(suffix)) {
                    if (null == exceptFile || false == f.getPath().equals(exceptFile.getPath())) {
                        trackTotalBytes += 1;
                    }
                }
            }
        }
        return trackTotalBytes;
    }

    /**
     * getTotalBytesUnderDir
     * 
     * @param dir ディレクトリ
     * @param suffix 接尾辞
     * @param exceptFile ファイルを除外するファイル(除外しない場合、null)
     * @return 総サイズ
     */
    public static long getTotalBytesUnderDir(File dir, String suffix, File exceptFile) {
        return getTotalBytesUnderDir(dir, suffix, false, exceptFile);
    }

    /**
     * getTotalBytesUnderDir
     * 
     * @param dir ディレクトリ
     * @param suffix 接尾辞
     * @return 総サイズ
     */
    public static long getTotalBytesUnderDir(File dir, String suffix) {
        return getTotalBytesUnderDir(dir, suffix, false, null);
    }

    /**
     * getTotalBytesUnderDir
     * 
     * @param dir ディレクトリ
     * @param suffix 接尾辞
     * @param recursive (true = 副ディレクトリを含む/false = 含まない)
     * @param exceptFile ファイルを除外するファイル(除外しない場合、null)
     * @return 総サイズ
     */
    public static long getTotalBytesUnderDir(File dir, String suffix, boolean recursive, File exceptFile) {

        long trackTotalBytes = 0;
        // Uses the same suffix and exclusion rules as getTotalFilesUnderDir, but adds each
        // matching file's length instead of one, so the result is a byte total.
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                if (true == recursive) {
                    trackTotalBytes += getTotalBytesUnderDir(f, suffix, recursive, exceptFile);
                }
            } else {
                String fileName = f.getName();
                String lowerFilename = fileName.toLowerCase();
                if (true == lowerFilename.endsWith(suffix)) {
                    if (null == exceptFile || false == f.getPath().equals(exceptFile.getPath())) {
                        trackTotalBytes += f.length();
                    }
                }
            }
        }
        return trackTotalBytes;
    }

    /**
     * The is* checks all reduce to isMatchExtension; isMp4 and isDashTrack test the same "mp4"
     * extension, so any .mp4 URL satisfies both.
     */
    public static boolean isDash(String urlOrPath) {
        return isMatchExtension(urlOrPath, "mpd");
    }

    public static boolean isHls(String urlOrPath) {
        return isMatchExtension(urlOrPath, "m3u8");
    }

    public static boolean isMp4(String urlOrPath) {
        return isMatchExtension(urlOrPath, "mp4");
    }

    public static boolean isWvm(String urlOrPath) {
        return isMatchExtension(urlOrPath, "wvm");
    }

    public static boolean isHlsTrack(String urlOrPath) {
        return isMatchExtension(urlOrPath, "ts");
    }

    public static boolean isDashTrack(String urlOrPath) {
    	return isMatchExtension(urlOrPath, "mp4");
    }

    public static boolean isMatchExtension(String urlOrPath, String ext) {
        return ext != null && !TextUtils.isEmpty(urlOrPath) &&
        		ext.equals(getExtension(Uri.parse(urlOrPath).getPath()));
    }

    /**
     * ディスプレイ情報を取得する。
     * 
     * @param context
     * @return ディスプレイ情報
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Metrics come from the default display of the window service; the DisplayMetrics object
        // is filled in place by getMetrics.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }
    
    public static String getApplicationName(Context context) {
        String name = "";
        PackageManager pm = context.getPackageManager();
        try {
            // The package name comes from the context's own ApplicationInfo, so the label is the
            // calling app's name; if the lookup fails, the empty string set above is returned.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            name = (String)pm.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
        return name;
    }

    public static String getLocaleId() {
        String locale_id = "unknown";
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Only Japanese and English are told apart; every other default language, including
        // regional variants such as "en-GB" by language code, maps as "ja", "en" or "unknown".
        if (lang.equals("ja")) {
            locale_id = "ja";
        } else if (lang.equals("en")) {
            locale_id = "en";
        }
        return locale_id;
    }

    /**
     * Returns null for null or empty input and for any digest error. Otherwise the result is the
     * MD5 of the UTF-8 bytes written as a positive BigInteger in base 16.
     */
    public static String generateHashString(String str) {
        String hash_str = null;
        if (str != null && !str.isEmpty()) {
            try {
                byte[] str_bytes = str.getBytes("UTF-8");
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] md5_bytes = md.digest(str_bytes);
                BigInteger result = new BigInteger(1,md5_bytes);
                // toString(16) writes no leading zeros, so a digest whose first byte is 0x0a gives
                // a string starting with "a", and the result can be shorter than 32 characters.
                hash_str = result.toString(16);
                Log.d(TAG, "hash : " + str + " -> " + hash_str);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return hash_str;
    }

    /**
     * 文字列型のJsonからJsonObjectを生成する
     *
     * @param jsonStr
     * @return JsonObject
     */
    public static JSONObject newJSONObject(String jsonStr) {
        JSONObject jsonObject = null;
        // Null input returns null without logging; malformed JSON is logged and also returns null,
        // so callers cannot tell the two apart.
        if (null == jsonStr) {
            return jsonObject;
        }
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }

    /**
     * 文字列型の数字から0以上の数値を生成する
     *
     * @param str 文字列型の数字
     * @return int 0以上の数値
     */
    public static int stringToUint(String str, int defval) {
        // Unparseable text, including null, returns 0 and not defval. defval is used only when the
        // parse succeeds with a negative value: "-5" with defval 10 gives 10, "abc" gives 0, and
        // "7" gives 7.
        int val = 0;
        try {
            val = Integer.valueOf(str);
        } catch (NumberFormatException e) {
            val = 0; // 失敗時は0を返す
            return val;
        }

        if (0 > val) {
            val = defval;
        }
        
        return val;
    }

    /***
     * ファイルにあるJson文字列を読み込み、JsonObjectを生成する。
     * @param filePath
     * @return
     */
    public static JSONObject parseJsonFromFile(String filePath) {
        // A missing, empty or unreadable file makes loadFileToString return null, which
        // newJSONObject passes straight through as null.
        JSONObject parsedJson;
        File file = new File(filePath);
        String jsonStr = loadFileToString(file);
        // check JSON data
        parsedJson = Util.newJSONObject(jsonStr);
        return parsedJson;
    }

    public static boolean saveFile(File file,String data) {
        Log.enter(TAG, "saveFile", "PATH=" + file.getAbsolutePath());
        // getBytes() with no argument uses the platform default charset, which differs from the
        // explicit UTF-8 used when reading in loadFileToString.
        byte[] writeBuff = data.getBytes();
        return saveFile(file, writeBuff);
    }

    public static boolean saveFile(File file, byte[] data) {
        Log.enter(TAG, "saveFile", "PATH=" + file.getAbsolutePath());
        boolean isSuccess = true;
        FileOutputStream fos = null;
        try {
            // Opening with append set to false truncates any existing file before writing, so the
            // file ends up holding exactly the given data.
            fos = new FileOutputStream(file, false);
            fos.write(data, 0, data.length);
            fos.flush();
        } catch (Exception e) {
            // Any exception during open, write or flush makes the method return false; an error
            // while closing is ignored and does not change the result.
            isSuccess = false;
            Log.d(TAG, "exception " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return isSuccess;
    }

    public static void logSupportVideoSize(Point videoSize) {

    }

    /**
     * 映像の最大幅・最大高さ・最小ブロック数を取得する
     *
     * @param mci MediaCodecInfo
     * @return List<Integer> capabilities  取得した値のリスト
     */
    public static List<Integer> getVideoCapabilities(MediaCodecInfo mci) {
        // On success the list holds exactly three values in fixed order: maximum supported width,
        // maximum supported height, then minimum block count. Callers index by position.
        List<Integer> capabilities = new ArrayList<Integer>();
        // CodecCapabilities.getVideoCapabilities and android.util.Range need API 21, so older
        // devices get null, as do a null input and every failure below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        if (mci == null) return null;
        android.media.MediaCodecInfo.CodecCapabilities cc;
        try {
            // The wrapper's field named "capabilities" is read by reflection; if it is absent,
            // null, or not a platform CodecCapabilities, the method returns null instead of a
            // partial list.
            Field f = MediaCodecInfo.class.getDeclaredField("capabilities");
            f.setAccessible(true);
            Object ccObject = f.get(mci);
            if (ccObject != null && ccObject instanceof android.media.MediaCodecInfo.CodecCapabilities) {
                cc = (android.media.MediaCodecInfo.CodecCapabilities) ccObject;
            } else {
                return null;
            }
            android.media.MediaCodecInfo.VideoCapabilities vc = cc.getVideoCapabilities();
            capabilities.add(vc.getSupportedWidths().getUpper());
            capabilities.add(vc.getSupportedHeights().getUpper());
            Range<Integer> blockCountRange = getVideoBlockCountRange(vc);
            // A missing block count range aborts the whole result, so the list is never returned
            // with only the width and height in it.
            if (blockCountRange == null) return null;
            capabilities.add(blockCountRange.getLower());
        } catch (Exception e) {
            Log.e(TAG, "getVideoCapabilities failed", e);
            return null;
        }
        return capabilities;
    }

    /**
     * VideoCapabilitiesに対するブロックカウントレンジを取得する
     *
     * @param vc MediaCodecInfo.VideoCapabilities
     * @return Range<Integer> blockCountRange    vcに対応するレンジ
     */
    public static Range<Integer> getVideoBlockCountRange(android.media.MediaCodecInfo.VideoCapabilities vc) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        if (vc == null) return null;
        Range<Integer> blockCountRange = null;
        try {
            // The range is taken from the platform class's private field mBlockCountRange by
            // reflection; a missing field or a denied access lands in the catch and returns null.
            Field f = android.media.MediaCodecInfo.VideoCapabilities.class.getDeclaredField("mBlockCountRange");
            f.setAccessible(true);
            Object vcObject = f.get(vc);
            // The cast to Range<Integer> is unchecked, so the element type is assumed; any
            // non-Range value leaves blockCountRange null.
            if (vcObject != null && vcObject instanceof Range) {
                blockCountRange = (Range<Integer>) vcObject;
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideoBlockCountRange failed", e);
            return null;
        }
        return blockCountRange;
    }

}
