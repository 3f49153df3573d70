/*
 * Downloads one file over HTTP into a temporary file and then renames it, in the same directory,
 * to the last segment of the final URL path. Each download resumes from the temp file's current
 * length by sending a Range header. A 206 reply is appended to the temp file, and a 200 reply
 * overwrites it. Only one download runs at a time, because the single shared instance's
 * executeDownloadFile is synchronized. cancel and delete can be called from other threads while it
 * runs: they set volatile flags that the copy loop checks after each chunk. The getTmpFile helpers
 * build the temp file from a base path, a detail number, an optional id and a ".download" suffix.
 */
package jp.co.calnera.discpluslib.helper;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.service.callbacks.DownloadFileCallBacks;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFileManager {
    /**
     * Created once when the class loads; the private constructor keeps this the only instance.
     */
    private static DownloadFileManager ourInstance = new DownloadFileManager();

    private static final String TAG = "DownloadFileManager";
    private static final String TEMP_FILE_EXT = ".download";
    /**
     * Milliseconds, applied to the connect, write and read timeouts of each client.
     */
    private static int DL_TIME_OUT = 3000;
    /**
     * Free-space floor in bytes: the copy loop throws code 324 when external storage reports less
     * than this.
     */
    private static long MAX_FREE_SIZE = 0;
    private static int READ_BYTE = 4096;
    /**
     * Volatile so the copy loop sees a cancel() made on another thread; cancel() is not
     * synchronized, so it doesn't wait for the download's lock.
     */
    private static volatile boolean cancelFlg = false;
    private static volatile boolean deleteFlg = false;

    public static DownloadFileManager getInstance() {
        return ourInstance;
    }

    private DownloadFileManager() {
    }

    /**
     * Returns "URL" for any 200/206 reply, and "FilePath" only after a successful rename. Any
     * other status, except 302 and 401, returns an empty map and still calls complete().
     */
    public synchronized Map<String, String> executeDownloadFile(int detailNo, String urlPath, File downloadFile, long fileSize, DownloadFileCallBacks callBacks) throws DPException {
        Map<String, String> returnFileData = new HashMap<>();

        // Reset at the start, so a cancel or delete made before this call is discarded and only
        // one made during the transfer stops it.
        cancelFlg = false;
        deleteFlg = false;
        final Request.Builder builder = new Request.Builder().url(urlPath).get();
        InputStream in = null;
        FileOutputStream out = null;
        Response res = null;

        try {
            //header setting
            long currentLen = downloadFile.length();
            // With 1048576 bytes already on disk this sends "bytes=1048576-"; an empty temp file
            // sends "bytes=0-".
            String range = String.format("bytes=%d-", currentLen);
            builder.addHeader("Range", range);

            String sessionVal = ExtendedApplication.getPreferencesString("PHPSESSID", "");
            builder.addHeader("Cookie", "PHPSESSID=" + sessionVal);
            Request req = builder.build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(DL_TIME_OUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(DL_TIME_OUT, TimeUnit.MILLISECONDS)
                    .readTimeout(DL_TIME_OUT, TimeUnit.MILLISECONDS)
                    .build();
            // Blocks the calling thread until the response headers arrive.
            res = client.newCall(req).execute();
            int status = res.code();
            String filename = null;
            //try to redirect
            if (302 == status) {
                String location = res.header("Location");
                // Recurses with the same temp file, so the Range header is recomputed, and returns
                // the inner result directly; the finally block still closes this 302 response.
                return executeDownloadFile(detailNo, location, downloadFile, fileSize, callBacks);
            } else if (401 == status) {
                //throw auth
                throw new DPException("336");
            } else if (200 == status || 206 == status) {
                // Uses the URL of the request that produced this response, which OkHttp sets to
                // the last hop of any redirects it followed itself.
                URL url = res.request().url().url();
                String[] urlPathParts = url.getPath().split("/");

                returnFileData.put("URL", url.toString());

                //copy file data
                filename = urlPathParts[urlPathParts.length - 1];
                in = res.body().byteStream();
                // A ranged 206 body is appended after the bytes already on disk. A full 200 body
                // replaces them.
                out = new FileOutputStream(downloadFile, 206 == status);
                int maxByte = 0;
                if(Build.VERSION.SDK_INT >= 23){
                    // 8192 bytes on API 23 and later, 4096 before.
                    maxByte = READ_BYTE * 2;
                }else{
                    maxByte = READ_BYTE;
                }
                byte[] data = new byte[maxByte];
                int count;
                int writeCount = 0;
                while ((count = in.read(data)) != -1) {
                    out.write(data, 0, count);

                    // writeCount is checked before it is incremented, so the first free-space
                    // check and flush happen on the 12th chunk and then on every 11th chunk after
                    // that.
                    if(writeCount > 10){
                        long freeDev = Environment.getExternalStorageDirectory().getFreeSpace();
                        if(freeDev < MAX_FREE_SIZE){
                            throw new DPException("324");
                        }
                        out.flush();
                        writeCount = 0;
                    }
                    writeCount++;
                    // Reports only this chunk's byte count, not a running total.
                    callBacks.progress(count);
                    // Checked after the chunk is written and reported, so one more chunk can land
                    // after a cancel or delete.
                    if (cancelFlg) {
                        break;
                    }
                    if (deleteFlg) {
                        break;
                    }
                }
            }

            // A cancelled or deleted run skips the rename and leaves the partial .download file in
            // place, so a later call resumes from its length.
            if (!cancelFlg && !deleteFlg && filename != null) {
                //rename temp file to the downloaded file name
                String fileDirectory = getDirNameFromFile(downloadFile);
                String filePath = fileDirectory + filename;
                File dstFile = new File(filePath);
                // The existing target is removed first, because File.renameTo may fail when the
                // destination already exists.
                if (dstFile.exists()) {
                    dstFile.delete();
                }

                if (!downloadFile.renameTo(dstFile)) {
                    throw new DPException("326");
                } else {
                    returnFileData.put("FilePath", filePath);
                }
            }

            callBacks.complete();
        } catch (DPException de) {
            throw new DPException(de.errorCode);

        } catch (SocketTimeoutException e1) {
            throw new DPException("327");
        } catch (SocketException e2) {
            throw new DPException("327");
        } catch (IOException e3) {
            throw new DPException("326");
        } finally {
            // A close failure throws 326 from finally, which replaces any exception or return
            // already in progress.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) { 
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new DPException("326");
            }
            if (res != null) {
                // Closes the body for every status, including 302 and 401 responses that were
                // never read.
                res.body().close();
            }
        }

        return returnFileData;
    }

    public void init(){
        cancelFlg = false;
        deleteFlg = false;
    }

    /**
     * Neither cancel nor delete removes the temp file; each only stops the copy loop and skips the
     * rename.
     */
    public void cancel() {
        cancelFlg = true;
    }

    public void delete() {
        deleteFlg = true;
    }

    public boolean isCancel() {
        return cancelFlg;
    }

    public boolean isDeleted() {
        return deleteFlg;
    }

    public File getTmpFile(int detailNo, String basePath) throws DPException {
        return getTmpFile(detailNo, null, basePath);
    }

    /**
     * Creating an empty file when none exists lets executeDownloadFile start with Range
     * "bytes=0-"; an IOException from createNewFile becomes code 325.
     */
    public File getTmpFile(int detailNo, String detailId, String basePath) throws DPException {

        String filePath = getTmpFilePath(detailNo, detailId, basePath);
        File downFile = new File(filePath);
        if (!downFile.exists()) {
            try {
                downFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "error create new temp file");
                e.printStackTrace();
                throw new DPException("325");
            }
        }

        return downFile;
    }

    /**
     * basePath is joined without a separator, so it must end with one: "/t/", 5, "ab" gives
     * "/t/5_ab.download", and a null detailId gives "/t/5.download".
     */
    public String getTmpFilePath(int detailNo, String detailId, String basePath) {
        StringBuilder sb = new StringBuilder();
        sb.append(basePath);
        sb.append(detailNo);
        if(detailId != null){
            sb.append("_");
            sb.append(detailId);
        }
        sb.append(TEMP_FILE_EXT);

        return sb.toString();
    }

    public String getTmpFileBasePath(int contentNo) {
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        return DirectoryManager.getInstance().createDownloadTemp(userNo, contentNo);
    }

    public String getTmpFileDecPath(int contentNo) {
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        return DirectoryManager.getInstance().createDownloadDecrypted(userNo, contentNo);
    }

    /**
     * Returns the first regular file in listFiles order whose text after the last dot is exactly
     * "xml", case-sensitive. It returns null if the directory can't be listed or no file matches.
     */
    public String getMovieDirName(int contentNo) {

        String filePath = null;
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        String basePath = DirectoryManager.getInstance().getMoviePath(userNo, contentNo);

        File currentDir = new File(basePath);
        File[] files = currentDir.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (f.isFile()) {
                String fileName = f.getName();
                String[] filenameArray = fileName.split("\\.");
                String ext = filenameArray[filenameArray.length - 1];

                if ("xml".equals(ext)) {
                    filePath = basePath + DirectoryUtil.SEPARATOR + fileName;
                    break;
                }
            }
        }

        return filePath;
    }

    /**
     * Drops the last "/" segment and joins the rest, each followed by DirectoryUtil.SEPARATOR. For
     * "/d/u/1.download" the parts "", "d" and "u" each get a separator, so the result starts and
     * ends with one.
     */
    public String getDirNameFromFile(File file) {
        String[] PathArray = file.getAbsolutePath().split("/");
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < PathArray.length - 1; idx++) {
            sb.append(PathArray[idx]);
            sb.append(DirectoryUtil.SEPARATOR);
        }
        return sb.toString();
    }
}
