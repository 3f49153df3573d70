/*
 * Decrypts downloaded m4a and pdf files in place: for each such file in the download's directory
 * it takes the matching .dat key file, decrypts the content with it, then deletes the key file.
 * before skips unless the DECRYPT step is still pending, and after records DECRYPT as the retry
 * status. A DPException on any file stops the loop and returns ng with that file's error code.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.File;

import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.utilities.CryptUtil;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

/**
 * 複合化処理ブロック
 */
public class DecryptBlock extends BaseBlock {

    /** ログ用 */
    private static final String TAG = "DecryptBlock";

    /** コンストラクタ */
    public DecryptBlock(int downloadId) {
        super(downloadId);
    }

    /** 事前処理 */
    public BlockResult before() {
        Log.d(TAG, "Start");
        BlockResult result = new BlockResult();

        // 実行の判断処理
        if(!isExecute(DownloadRetryStatus.DECRYPT.toInt())) {
            Log.d(TAG, "Skipp");
            result.skipp();
        }
        else {
            result.ok();
        }
        return result;
    }

    /** 共通処理 */
    public BlockResult run() {
        Log.d(TAG, "run Start");
        BlockResult result = new BlockResult();

        File dlFile = new File(downloadModel.getFilename());
        String dest = DownloadFileManager.getInstance().getDirNameFromFile(dlFile);
        // dest and output are computed the same way, so each decrypted file is written to the same
        // path it was read from. Both are joined to file names by plain concatenation, so the
        // directory name must end with a separator.
        String output = DownloadFileManager.getInstance().getDirNameFromFile(dlFile);

        try {
            // ディレクトがある時.
            File dir = new File(dest);
            File[] files = dir.listFiles();
            // listFiles gives null when the path is not a readable directory, in which case
            // nothing is decrypted and the block still succeeds.
            if(files != null) {
                for(File file : files) {
                    if(file.isFile()) {
                        String fileName = file.getName();
                        String[] filenameArray = fileName.split("\\.");
                        // The extension is the text after the last dot. A name with no dot yields
                        // the whole name, which matches neither m4a nor pdf and is skipped, as are
                        // the .dat files themselves.
                        String fileExt = filenameArray[filenameArray.length-1];

                        String datFileName = null;
                        if("m4a".equals(fileExt) || "pdf".equals(fileExt)) {
                            if("m4a".equals(fileExt)) {
                                // The key file name is the content name with the trailing "m4a"
                                // replaced by "dat", for example a.m4a and a.dat.
                                datFileName = fileName.replaceAll("m4a(?=\\.*$)", "dat");
                            }
                            else if("pdf".equals(fileExt)) {
                                // Same rule for documents: b.pdf pairs with b.dat.
                                datFileName = fileName.replaceAll("pdf(?=\\.*$)", "dat");
                            }
                            String contentPath = dest + fileName;
                            String datPath = dest + datFileName;
                            String outPath = output + fileName;

                            // ダウンロードコンテンツ部分と鍵ファイルデータ部分の複合化、および複合化ファイルの生成
                            CryptUtil.decyption( contentPath, outPath, datPath);

                            // .datファイルの削除.
                            DirectoryUtil.delete(datPath);
                        }
                    }
                }
            }

        } catch (DPException e) {
            // 複合化失敗
            Log.d(TAG, "複合化に失敗しました。");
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
            saveDownloadStatus(downloadId, DownloadRetryStatus.DECRYPT);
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
}
