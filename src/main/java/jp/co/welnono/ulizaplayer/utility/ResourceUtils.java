/*
 * Looks up this app's own resources by name instead of by R constant, resolving each name with
 * Resources.getIdentifier against the app's package and falling back to a default value or null
 * when the name is unknown. Raw resources and assets are opened as streams; loadString drains a
 * stream into a String and closes it, and loadJsonObjFromLocal chains the raw-resource lookup,
 * loadString and Util.newJSONObject. Other helpers copy asset files with a given extension into
 * private app storage and write a byte array to a file. No state is kept between calls.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.Util;

import org.json.JSONObject;

/**
 * アプリケーションのリソースからの読み込み系ユーティリティ
 * 
 */
public class ResourceUtils {

    /** log tag */
    private static final String TAG = ResourceUtils.class.getSimpleName();

    /**
     * @return boolean (query not exists: false)
     */
    public static boolean getBoolean(Context context, String queryName) {
        // Delegates with false as the default, so a missing name and an unusable context both give
        // false.
        return getBoolean(context, queryName, false);
    }

    /**
     * @return boolean (query not exists: defaultValue, context not available: false)
     */
    public static boolean getBoolean(Context context, String queryName, boolean defaultValue) {
        boolean value = defaultValue;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            // getIdentifier yields 0 when no bool resource has this name, so the id > 0 test
            // leaves defaultValue in place.
            int id = r.getIdentifier(queryName, "bool", context.getPackageName());
            if (id > 0)
                value = r.getBoolean(id);
        } else {
            // A null context or null Resources ignores defaultValue, so getBoolean(ctx, name,
            // true) can still return false.
            value = false;
        }
        return value;
    }

    /**
     * @return String (query not exists: null)
     */
    public static String getString(Context context, String queryName) {
        // An empty argument array sends the lookup down the unformatted getString path, so a '%'
        // in the resource text is returned as written.
        return getString(context, queryName, new Object[] {});
    }

    /**
     * @return String (query not exists: null)
     */
    public static String getString(Context context, String queryName, Object... values) {
        String value = null;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            int id = r.getIdentifier(queryName, "string", context.getPackageName());
            // With no format arguments the raw text is returned; otherwise the text is used as a
            // format string, e.g. "%1$d items" with values {3} gives "3 items". An unusable
            // context or an unknown name leaves null.
            if (id > 0)
                value = (values == null || values.length <= 0) ? r.getString(id) : r.getString(id, values);
        }
        return value;
    }

    /**
     * @return float (query not exists: -1.0f)
     */
    public static float getDimension(Context context, String queryName) {
        // -1f is both the missing-name default and the value for an unusable context, so callers
        // of this overload cannot tell the two apart.
        return getDimension(context, queryName, -1f);
    }

    /**
     * @return float (query not exists: defaultValue, context not available: -1.0f)
     */
    public static float getDimension(Context context, String queryName, float defaultValue)
            throws Resources.NotFoundException {
        float value = defaultValue;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            // Shares the "dimen" type with getDimensionPixelSize; this variant returns the
            // unrounded pixel value scaled by the current display metrics.
            int id = r.getIdentifier(queryName, "dimen", context.getPackageName());
            if (id > 0)
                value = r.getDimension(id);
        } else {
            value = -1f;
        }
        return value;
    }

    /**
     * @return int (query not exists: Integer.MIN_VALUE)
     */
    public static int getInteger(Context context, String queryName) {
        // A missing name gives Integer.MIN_VALUE, while an unusable context gives -1 from the
        // branch below, so the two cases stay distinguishable here.
        return getInteger(context, queryName, Integer.MIN_VALUE);
    }

    /**
     * @return int (query not exists: defaultValue, context not available: -1)
     */
    public static int getInteger(Context context, String queryName, int defaultValue)
            throws Resources.NotFoundException {
        int value = defaultValue;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            int id = r.getIdentifier(queryName, "integer", context.getPackageName());
            if (id > 0)
                value = r.getInteger(id);
        } else {
            // -1 replaces defaultValue whenever the context or its Resources is null.
            value = -1;
        }

        return value;
    }

    /**
     * @return int (-1: query not exists)
     */
    public static int getDimensionPixelSize(Context context, String queryName) {
        // -1 is returned both for an unknown name and for an unusable context.
        return getDimensionPixelSize(context, queryName, -1);
    }

    /**
     * @return int (query not exists: defaultValue, context not available: -1)
     */
    public static int getDimensionPixelSize(Context context, String queryName, int defaultValue) {
        int value = defaultValue;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            int id = r.getIdentifier(queryName, "dimen", context.getPackageName());
            // getDimensionPixelSize rounds the scaled dimension to whole pixels and keeps a
            // non-zero value at least one pixel, unlike getDimension.
            if (id > 0)
                value = r.getDimensionPixelSize(id);
        } else {
            value = -1;
        }

        return value;
    }

    /**
     * @return InputStream (query not exists: null)
     */
    public static InputStream openInputStreamFromRawResource(Context context, String queryName) {
        InputStream input = null;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            // Only resources of type "raw" are found, so queryName is the file name without
            // extension; the caller owns the returned stream and must close it, as loadString
            // does.
            int id = r.getIdentifier(queryName, "raw", context.getPackageName());
            if (id > 0)
                input = r.openRawResource(id);
        }

        return input;
    }

    /**
     * InputStreamから読み取る
     * 
     * @param inputStream
     * @return input string
     */
    public static String loadString(InputStream inputStream) {
        // The whole stream is collected in a heap buffer of 10240 bytes that grows as needed,
        // read 1024 bytes at a time.
        ByteBuffer buf = ByteBuffer.allocate(10240);
        // Each read fills at most 1024 bytes of chunk; len is how many were actually read, and
        // only that many are copied.
        byte[] chunk = new byte[1024];
        try {
            if (inputStream != null) {
                int len;
                while ((len = inputStream.read(chunk)) != -1) {
                    // When the chunk does not fit, a new buffer of at least double capacity is
                    // made: at position 10000 of 10240 with len 1024, capacity becomes max(20480,
                    // 11024) = 20480.
                    if (buf.remaining() < len) {
                        ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + len));
                        // flip sets the limit to the bytes written so far and the position to 0;
                        // without it, put would copy the unused tail instead of the data.
                        buf.flip();
                        bigger.put(buf);
                        buf = bigger;
                    }
                    buf.put(chunk, 0, len);
                }
            }
        } catch (IOException ioe) {
            // A read failure discards whatever was read and returns null; the finally block still
            // closes the stream.
            Log.e(TAG, "loadJsonObjFromLocal() failed open resource. " + ioe);
            return null;
        } finally {
            // The stream is closed on every path, so callers must not reuse it after loadString.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    // Do nothing
                }
            }
        }

        // A null stream, or one that yields no bytes, ends here with null rather than an empty
        // string.
        if (buf.position() == 0) {
            Log.e(TAG, "loadJsonObjFromLocal() input file is null.");
            return null;
        }

        // Only the bytes up to position are decoded, using the platform default charset; the
        // unused buffer tail is skipped.
        return new String(buf.array(), 0, buf.position());
    }

    /**
     * Rawリソースを読み込みJSONObjectを取得
     * 
     * @params context
     * @params queryName json name
     * @return JSONObject, file not exists: null
     */
    public static JSONObject loadJsonObjFromLocal(Context context, String queryName) {
        Log.enter(TAG, "loadJsonObjFromLocal");
        // A missing raw resource gives a null stream, which loadString turns into a null string
        // before it reaches Util.newJSONObject.
        InputStream inputStream = openInputStreamFromRawResource(context, queryName);

        String inputStr = loadString(inputStream);

        return Util.newJSONObject(inputStr);
    }

    /**
     * @return String array (query not exists: null)
     */
    public static String[] getStringArray(Context context, String queryName) {
        String[] value = null;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            // The "array" type is resolved by name; the returned strings keep the resource's
            // declared item order.
            int id = r.getIdentifier(queryName, "array", context.getPackageName());
            if (id > 0) {
                value = r.getStringArray(id);
            }
        }
        return value;
    }

    /**
     * @return Bitmap (query not exists: null)
     */
    public static Bitmap getBitmap(Context context, String queryName) {
        Bitmap value = null;
        if (context != null && context.getResources() != null) {
            Resources r = context.getResources();
            // Only the drawable type is searched, not mipmap; BitmapFactory.decodeResource returns
            // null when the resource cannot be decoded as a bitmap, e.g. a vector drawable.
            int id = r.getIdentifier(queryName, "drawable", context.getPackageName());
            if (id > 0) {
                value = BitmapFactory.decodeResource(r, id);
            }
        }
        return value;
    }

    /**
     * assetsディレクトリ内からファイル名を指定して入力ストリームを取得する
     * 
     * @param context
     * @param fileName
     * @return 入力ストリーム、失敗時null
     */
    public static InputStream openInputStreamFromAssets(Context context, String fileName) {
        InputStream inputStream = null;
        try {
            // An IOException, such as a missing asset file, is logged and yields null; the caller
            // must close a non-null stream.
            inputStream = context.getResources().getAssets().open(fileName);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return inputStream;
    }

    /**
     * assetsディレクトリ内から指定した拡張子のファイルをストレージに書き出す
     * 
     * @param context
     * @param fileExt
     */
    public static void assetsFilesToLocal(Context context, String fileExt) {
        Log.enter(TAG, "assetsFilesToLocal");


        AssetManager as = context.getResources().getAssets();
        String fileNames[] = null;
        try {
            // list("") returns the names directly under the assets root; the contents of
            // subfolders are not visited.
            fileNames = as.list("");
            // A null or empty listing ends the copy with nothing written.
            if (fileNames == null) {
                return;
            } else {
                if (fileNames.length == 0) {
                    return;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        InputStream is = null;
        FileOutputStream fos = null;

        for (String fname : fileNames) {
            // endsWith is a plain suffix test, so ".json" matches "a.json" and an empty fileExt
            // matches every entry.
            if (fname.endsWith(fileExt)) {
                try {
                    is = as.open(fname);
                    // openFileOutput with MODE_PRIVATE writes into the app's private files
                    // directory under the same name, replacing any existing file of that name.
                    fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
                    int l;
                    int DEFAULT_BUFFER_SIZE = 1024 * 4;
                    byte b[] = new byte[DEFAULT_BUFFER_SIZE];

                    while (-1 != (l = is.read(b))) {
                        fos.write(b, 0, l);
                    }
                } catch (Exception e) {
                    // A failure on one file is logged and the loop goes on with the next file; a
                    // partly written copy may remain.
                    Log.e(TAG, e.getMessage());

                } finally {

                    // Both streams are closed after each file, whether or not its copy succeeded.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * アプリケーションアイコンを取得
     * 
     * @param context Context
     * @return icon resource id
     */
    public static int getLaunchIcon(Context context) {
        // ApplicationInfo.icon is the resource id of the manifest icon, or 0 when none is set.
        int icon = context.getApplicationInfo().icon;
        return icon;
    }

    /**
     * バイト列のファイル出力
     * 
     * @param data バイト列
     * @param file 出力ファイル
     * @return 成功時true、失敗時false
     */
    public static boolean saveToFile(byte[] data, File file) {
        Log.enter(TAG, "saveToFile", "path=" + file);
        FileOutputStream output = null;
        InputStream input = null;
        try {
            // FileOutputStream truncates an existing file or creates a new one; failing to open
            // it, e.g. because the parent directory is missing, returns false.
            output = new FileOutputStream(file);
            byte[] buf = new byte[512];
            input = new ByteArrayInputStream(data);
            int bytesRead = 0;
            // ByteArrayInputStream.read returns -1 only after all of data is copied, in 512-byte
            // steps: 1300 bytes go out as 512, 512 and 276.
            while ((bytesRead = input.read(buf)) >= 0) {
                output.write(buf, 0, bytesRead);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // On a write failure, a partly written file may stay on disk.
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        // An error from close is ignored and does not change the result.
        return true;
    }
}
