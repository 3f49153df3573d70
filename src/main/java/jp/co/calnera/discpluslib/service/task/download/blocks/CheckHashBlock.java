/*
 * Verifies a finished download by computing the SHA-1 of the local file and comparing it with the
 * hash stored on the content row. before skips unless the HASH step is still pending, run compares
 * the hashes, and after records HASH as the retry status. On a mismatch the download is set back
 * to FAILURE with retry status FILE_START, its temporary size is zeroed and its temporary files
 * are deleted, so the file must be fetched again.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;

/**
 * ハッシュチェックブロック
 */
public class CheckHashBlock extends BaseBlock {

    /** ログ用 */
    private static final String TAG = "CheckHashBlock";

    /** コンストラクタ */
    public CheckHashBlock(int downloadId) {
        super(downloadId);
    }

    /** 事前処理 */
    public BlockResult before() {
        Log.d(TAG, "Start");
        BlockResult result = new BlockResult();

        // 実行の判断処理
        if(!isExecute(DownloadRetryStatus.HASH.toInt())) {
            Log.d(TAG, "Skipp");
            result.skipp();
        }
        else {
            result.ok();
        }
        return result;
    }

    /** 共通処理 */
    @Override
    public BlockResult run() {
        Log.d(TAG, "run Start");

        BlockResult result = new BlockResult();
        try {
            // A DPException from getHash carries "301", "302" or "303", for a missing algorithm, a
            // missing file or a read failure respectively.
            String filehash = getHash();

            // ダウンロードされたデータのHashチェック.
            ContentsDao contentDao = new ContentsDao();
            DBContentsModel contentParam = new DBContentsModel();
            contentParam.setId(downloadModel.getContentId());
            DBContentsModel contentModel = contentDao.findOne(contentParam);
            String apiHash = contentModel.getHash();

            // HASHチェックがおかしい場合
            if (!apiHash.equals(filehash)) {
                Log.d(TAG, "ハッシュが一致しません。");
                result.ng();
                result.setErrorCode("300");

                //再開設定を保存
                saveRetrySetting();

                return result;
            }
        } catch (DPException e) {
            // 保存処理失敗
            result.ng();
            result.setErrorCode(e.getErrorCode());
            return result;
        }

        result.ok();

        Log.d(TAG, "run End");
        return result;
    }

    /** 事後処理 */
    @Override
    public BlockResult after() {

        BlockResult result = new BlockResult();
        try {
            saveDownloadStatus(downloadId, DownloadRetryStatus.HASH);
        } catch (DPException e) {
            // 保存処理失敗
            Log.d(TAG, "ダウンロード情報のステータス更新に失敗しました。");
            result.ng();
            result.setErrorCode(e.getErrorCode());
            return result;
        }

        result.ok();
        Log.d(TAG, "End");
        return result;
    }

    /**
     * 現在、ローカルに蓄積されているファイルのHashを取得し返す.
     * @return HashString
     */
    private String getHash() throws DPException {
        StringBuilder fileHash;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

            String filename = downloadModel.getFilename();

            // Reads filename as a path; the stream is closed in finally even when a read fails.
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(filename));
            byte[] dataBytes = new byte[1024];
            int nread;

            try {
                // Digests in 1024-byte chunks, passing only nread bytes so the last partial chunk
                // is not padded with stale data.
                while ((nread = fis.read(dataBytes)) != -1) {
                    messageDigest.update(dataBytes, 0, nread);
                }
            } finally {
                fis.close();
            }

            byte[] mdbytes = messageDigest.digest();

            fileHash = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading one,
                // giving two zero-padded digits: byte 0x0a gives 266, "10a", then "0a"; byte 0xff
                // gives 511, "1ff", then "ff". A SHA-1 digest is 20 bytes, so the string is 40
                // characters.
                fileHash.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }
        }
        catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            throw new DPException("301");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new DPException("302");
        } catch (IOException e) {
            e.printStackTrace();
            throw new DPException("303");
        }

        return fileHash.toString();
    }

    /** ダウンロードの再開設定を保存する. */
    private void saveRetrySetting() throws DPException {
        DownloadDao downloadDao = new DownloadDao();
        DBDownloadModel downloadParam = new DBDownloadModel();
        downloadParam.setId(downloadId);
        downloadParam.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        // Reads a fresh copy of the row; this local variable shadows the downloadModel field
        // loaded in the constructor.
        DBDownloadModel downloadModel = downloadDao.findOneWithId(downloadParam);
        if(downloadModel != null) {
            downloadModel.setTmpFileSize(0L);
            downloadModel.setExecStatus(DownloadStatus.FAILURE.toInt());
            // With exec status FAILURE, isExecute returns false for blocks built on this row until
            // the status is set back to START.
            downloadModel.setRetryStatus(DownloadRetryStatus.FILE_START.toInt());
            downloadDao.updateStatus(downloadModel);

            // ダウンロードの一時ファイルを削除.
            DirectoryManager.getInstance().deleteDownloadTmp(
                    CurrentUserHelper.getInstance().getUserNo(), downloadModel.getContentId(),
                    downloadModel.getType());
        }
    }
}
