/*
 * Extracts the downloaded archive, whose path is the filename held in the download model, into the
 * directory that DownloadFileManager derives from that file. before() runs the stage only when
 * isExecute allows UNZIP, run() unpacks, and after() saves UNZIP and then deletes the zip.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.File;

import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.utilities.UnzipUtil;

/**
 * 解凍クラス
 */
public class UnzipBlock extends BaseBlock
{
    /**
     * Tag名
     */
    private static final String TAG = "UnzipBlock";

    /**
     * コンストラクタ
     *
     * @param downloadId ダウンロードID
     */
    public UnzipBlock(int downloadId)
    {
        super(downloadId);
    }

    @Override
    public BlockResult before()
    {
        Log.d(TAG, "Start");
        BlockResult result = new BlockResult();

        if (!isExecute(DownloadRetryStatus.UNZIP.toInt()))
        {
            Log.d(TAG, "Skipp");
            result.skipp();
            return result;
        }

        result.ok();
        return result;
    }


    @Override
    public BlockResult run()
    {
        Log.d(TAG, "run Start");
        BlockResult result = new BlockResult();

        //解凍処理
        String zipPath = this.downloadModel.getFilename();
        // No stored filename means no archive path was recorded, reported as 305 without touching
        // the disk.
        if (zipPath == null)
        {
            Log.e(TAG, "Zipファイルがありません");
            result.ng();
            result.setErrorCode("305");

            return result;
        }

        File f = new File(zipPath);
        String dirPath = DownloadFileManager.getInstance().getDirNameFromFile(f);

        try
        {
            UnzipUtil.execute(dirPath, zipPath);
        }
        catch (DPException e1)
        {
            Log.e(TAG, "解凍処理に失敗");
            result.ng();
            result.setErrorCode("304");
            // The code stays 304 for a plain extraction failure and becomes 306 when the archive
            // no longer exists at that path.
            if (!new File(zipPath).exists())
            {
                result.setErrorCode("306");
            }

            return result;
        }

        result.ok();
        Log.d(TAG, "run End");
        return result;
    }

    @Override
    public BlockResult after()
    {
        BlockResult result = new BlockResult();
        try //データベースのダウンロードモデルのステータスを更新。
        {
            // The status is saved before the zip is deleted, so a failed delete (861) leaves UNZIP
            // already recorded; an archive that is already gone is not an error.
            this.saveDownloadStatus(downloadId, DownloadRetryStatus.UNZIP);
            //zipファイルを削除します。
            File zipFile = new File(this.downloadModel.getFilename());
            if (zipFile.exists() && !zipFile.delete())
            {
                result.ng();
                result.setErrorCode("861");
                return result;
            }
        }
        catch (DPException e)
        {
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
