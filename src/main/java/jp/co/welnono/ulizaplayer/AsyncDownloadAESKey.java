/*
 * Downloads each HLS encryption key URL in order on a background thread, re-encrypts each key with
 * AES using the key and IV passed in, and writes it next to the file at mDestUrl. Each key's file
 * name is a hash whose input depends on the download version recorded for mDestUrl. The first
 * download, encryption or save that fails stops the loop and makes the result false. onPostExecute
 * then reports that result to the listener on the UI thread.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

public class AsyncDownloadAESKey extends AsyncTask<Void, Void, Boolean> {
    private String TAG = AsyncDownloadAESKey.class.getSimpleName();
    private List<String> mDestUrls = new ArrayList<String>();

    /**
     * Key URLs to fetch; null makes the task fail, and an empty list succeeds without any network
     * access.
     */
    private List<String> mDownloadKeyUrls;
    private String mDestUrl;
    /**
     * AES key and IV used to encrypt each downloaded key before it is written, so keys are never
     * stored as received.
     */
    private byte[] mKeyToEncryptKey;
    private byte[] mIvToEncryptKey;
    private DownloadService.IDownloadListener mDownloadKeyLisener;
    /**
     * Holds only the most recently downloaded key; each loop pass overwrites it.
     */
    private byte[] mDownloadedKeyData;

    private static final int HEAD_REQUEST_CONNECT_TIMEOUT = 5 * 1000;
    private static final int HEAD_REQUEST_READ_TIMEOUT = 5 * 1000;
    private static final String KEY_COOKIE = "Cookie";
    private static final String KEY_SEMICOLON = ";";

    //ターゲットURLなど、タスクに必要な情報は引数によって受け取る
    AsyncDownloadAESKey(List<String> destUrls, String destUrl, byte[] keyToEncrypt, byte[] ivToEncrypt, DownloadService.IDownloadListener downloadKeyListener) {
        mDownloadKeyUrls = destUrls;
        mDestUrl = destUrl;
        mIvToEncryptKey = ivToEncrypt;
        mKeyToEncryptKey = keyToEncrypt;
        mDownloadKeyLisener = downloadKeyListener;
    }

    //初期処理
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean status;

        // Null and empty lists are told apart: null reports failure, while empty means no keys are
        // needed and counts as success.
        if(mDownloadKeyUrls == null) {
            status = false;
        }
        else if(mDownloadKeyUrls.isEmpty()){
            status = true;
        }
        else {
            //処理結果保存用変数
            status = true;

            //取得したダウンロードリンク全て処理する
            for(String srcUrl : mDownloadKeyUrls) {
                mDownloadedKeyData = downloadKey(srcUrl);
                if(mDownloadedKeyData == null) {
                    status = false;
                    break;
                }

                Log.d(TAG, "DownloadedKeyData : " + mDownloadedKeyData.length + " bytes");
                byte[] encryptedKeyData = EncryptionUtil.encryptAES(mKeyToEncryptKey, mIvToEncryptKey, mDownloadedKeyData);
                if(encryptedKeyData == null || !saveKeyDataToLocal(encryptedKeyData, srcUrl)) {
                    status = false;
                    break;
                }
            }
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // doInBackground always returns a non-null Boolean, so unboxing result below cannot fail.
        super.onPostExecute(null);

        Log.enter(TAG, "TaskDownloadKey#onPostExecute", "");

        if(mDownloadKeyLisener != null) {
            mDownloadKeyLisener.onDone(result.booleanValue(), mDestUrls);
        }
    }

    /**
     * Sends the request synchronously, which is allowed because it runs from doInBackground. Only
     * an HTTP 200 body is returned; any other status, for example 404, gives null and fails the
     * task.
     */
    private byte[] downloadKey(String srcUrl) {
        byte[] buff = null;

        HttpTraffic traffic = new HttpTraffic();
        traffic.url = srcUrl;
        traffic.sendRequestSync();

        if (traffic.statusCode == HttpURLConnection.HTTP_OK){
            buff = traffic.getResponseData();
        }

        return buff;
    }

    /**
     * Returns false when the data is null, no file name can be derived, or the target path is an
     * existing directory; otherwise returns what Util.saveFile reports.
     */
    private boolean saveKeyDataToLocal(byte[] data, String srcUrl) {
        Log.enter(TAG, "saveKeyDataToLocal", "");
        boolean result = false;
        if(data != null) {
            File savedKeyPath = createKeySavePath(srcUrl);
            if(savedKeyPath != null && !savedKeyPath.isDirectory()) {
                result = Util.saveFile(savedKeyPath, data);
            }
        }
        return result;
    }

    /**
     * Places the key in the same directory as mDestUrl.
     */
    private File createKeySavePath(String srcUrl) {
        Log.enter(TAG, "createKeySavePath");

        //end if savepath is illegal
        if(Uri.parse(mDestUrl).getPath() == null) {
            Log.e(TAG, "mDestUrl is invalid");
            return null;
        }

        File parent = new File(mDestUrl).getParentFile();
        String stringforhash = null;

        int ver = DownloadVersion.getDownloadVersion(mDestUrl, MediaType.MediaContentType.HLS);

        if (ver == 3) {
            String replacedKeyUrl = Util.generateHashString(srcUrl);
            String HashedFilename = Util.generateHashString(replacedKeyUrl);
            Log.d(TAG, "version=" + ver + " hash :" + srcUrl + " -> : " + replacedKeyUrl + " -> : " + HashedFilename);
            stringforhash = HashedFilename;
        }
        else if(ver == 2 ){
            String HashedFilename = Util.generateHashString(srcUrl);
            Log.d(TAG, "version=" + ver + " hash :" + srcUrl + " -> : " + HashedFilename);
            stringforhash = HashedFilename;
        }
        else if(ver <= 1) {
            Uri key_uri = Uri.parse(srcUrl);
            String stringtoparse = key_uri.getLastPathSegment();
            String HashedFilename = Util.generateHashString(stringtoparse);
            Log.d(TAG, "version=" + ver + " hash :" + stringtoparse + " -> : " + HashedFilename);
            stringforhash = HashedFilename;
        }
        else if(ver > 3) {
            // No file name is produced for versions above 3, so the check below returns null and
            // the save fails.
            Log.d(TAG,"DL version value is illegal. version=" + ver);
        }

        if(stringforhash == null || stringforhash.isEmpty()){
            return null;
        }
        File key_filename = new File(parent,stringforhash);
        return key_filename;
    }

}
