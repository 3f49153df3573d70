/*
 * Downloads the content archive for one download record into a temporary file under a content
 * directory chosen by content type, then writes the resulting file path and URL back to the stored
 * download row. before() decides through isExecute whether this stage runs, run() does the
 * transfer, and after() saves FILE_END as the stage reached. During the transfer an anonymous
 * callback adds each received chunk to the shared DownloadFileProgressBytes counter and, for
 * non-movie content, saves received byte counts to the database in batches. A DPException with
 * code "327" puts the row back into a wait state instead of failing the stage.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.DownloadFileProgressBytes;
import jp.co.calnera.discpluslib.helper.api.APIHelper;
import jp.co.calnera.discpluslib.helper.api.DownloadHelper;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.service.callbacks.DownloadFileCallBacks;

/**
 * コンテンツファイルダウンロードクラス
 */
public class DownloadFileBlock extends BaseBlock
{
    /**
     * Tag名
     */
    private static final String TAG = "DownloadFileBlock";

    /**
     * コンテンツID
     */
    private int contentId;

    /**
     * ユーザID
     */
    private int userId;

    /**
     * コンストラクタ
     *
     * @param downloadId ダウンロードID
     */
    public DownloadFileBlock(int downloadId)
    {
        super(downloadId);
    }

    /**
     * 実行前処理
     */
    @Override
    public BlockResult before()
    {
        Log.d(TAG, "Start");
        BlockResult result = new BlockResult();

        // The stage is skipped, not failed, when isExecute returns false for FILE_END, the same
        // value that after() records through saveDownloadStatus.
        if (!isExecute(DownloadRetryStatus.FILE_END.toInt()))
        {
            Log.d(TAG, "Skipp");
            result.skipp();
            return result;
        }

        result.ok();
        return result;
    }

    /**
     * ダウンロード処理実行
     */
    @Override
    public BlockResult run()
    {
        Log.d(TAG, "run Start");
        BlockResult result = new BlockResult();
        //リソースの保存先ディレクトリを作成。
        int contentId = downloadModel.getContentId();
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        String dirName = null;
        // Only booklet, movie and music get a directory here; for any other type dirName stays
        // null and is passed on to getTmpFile as it is.
        if (ContentType.BOOKLET.equals(downloadModel.getType()))
        {
            dirName = DirectoryManager.getInstance().createBookletContentDir(userNo, contentId);
        }
        else if (ContentType.MOVIE.equals(downloadModel.getType()))
        {
            dirName = DirectoryManager.getInstance().createMovieContentDir(userNo, contentId);
        }
        else if (ContentType.MUSIC.equals(downloadModel.getType()))
        {
            dirName = DirectoryManager.getInstance().createMusicContentDir(userNo, contentId);
        }

        File destDir = null;
        try //zipファイルの作成
        {
            //取得したファイル名とディレクトリ名を元に、テンポラリファイルを作成。
            destDir = DownloadFileManager.getInstance().getTmpFile(contentId, dirName);

            // A known size (non-zero) that the temporary file already reaches means the archive is
            // complete, so the method returns without downloading again and without calling ok or
            // skipp on the result. A size of 0 never matches, so it always downloads. Example:
            // size 1000 with a 1000-byte temp file returns here; with a 600-byte temp file it goes
            // on.
            if (downloadModel.getFileSize() != 0 && downloadModel.getFileSize() <= destDir.length())
            {
                Log.d(TAG, "run End");
                return result;
            }

            // The URL is built only from the API host and the content id.
            String url = getDownloadUrlPath(contentId);

            long sizeByte = downloadModel.getFileSize();

            //映像以外の場合
            if (!ContentType.MOVIE.equals(downloadModel.getType()))
            {
                // For non-movie content the bytes already in the temporary file become the stored
                // progress start; a failure to save this is swallowed and the download goes on.
                downloadModel.setTmpFileSize(destDir.length());
                try
                {
                    DownloadDao dao = new DownloadDao();
                    dao.update(downloadModel);
                }
                catch (DPException e)
                {

                }
            }

            DownloadFileProgressBytes tr = DownloadFileProgressBytes.getInstance();
            // The shared counter starts from the model's tmpFileSize; for movies that is the value
            // already held, since the update above is skipped for them.
            tr.setSizeByte(downloadModel.getTmpFileSize());

            DownloadFileManager downloadFileManager = DownloadFileManager.getInstance();

            Map<String, String> pathList =
                    downloadFileManager.executeDownloadFile(contentId, url, destDir, sizeByte,
                            new DownloadFileCallBacks()
                            {
                                //前回DBに保存してから受信したbytes
                                long before = 0;
                                long totaltmpSize = 0;

                                @Override
                                public void progress(long sizeBytes)
                                {
                                    // Movie downloads neither feed the shared counter nor save
                                    // progress to the database.
                                    if (ContentType.MOVIE.equals(downloadModel.getType()))
                                    {
                                        return;
                                    }
                                    totaltmpSize = totaltmpSize + sizeBytes;
                                    // The threshold is checked before the current chunk is added,
                                    // so a save holds only earlier chunks and the current one
                                    // starts the next batch. Example with 200000-byte chunks:
                                    // after three calls before is 600000; the fourth call saves
                                    // 600000, resets to 0 and then adds 200000.
                                    if (before > 500000)
                                    {
                                        DBDownloadModel dlModel = new DBDownloadModel();
                                        dlModel.setId(downloadId);
                                        // The int cast holds because before is at most 500000 plus
                                        // one chunk when it is saved.
                                        dlModel.setTmpFileSize((int) before);
                                        try
                                        {
                                            DownloadDao dao = new DownloadDao();
                                            dao.updateProgress(dlModel);
                                        }
                                        catch (DPException e)
                                        {
                                        }
                                        before = 0;
                                    }
                                    DownloadFileProgressBytes tr = DownloadFileProgressBytes.getInstance();
                                    tr.addSizeByte(sizeBytes);
                                    before = before + sizeBytes;
                                }

                                @Override
                                public void complete()
                                {
                                    // Same movie exclusion as in progress, so movies never get a
                                    // final save either.
                                    if (ContentType.MOVIE.equals(downloadModel.getType()))
                                    {
                                        return;
                                    }
                                    // Saves the bytes received since the last save. progress has
                                    // already added them to the counter.
                                    DBDownloadModel dlModel = new DBDownloadModel();
                                    dlModel.setId(downloadId);
                                    dlModel.setTmpFileSize((int) before);
                                    try
                                    {
                                        DownloadDao dao = new DownloadDao();
                                        dao.updateProgress(dlModel);
                                    }
                                    catch (DPException e)
                                    {
                                    }
                                }
                            });

            // A result map without a file path means nothing was downloaded; the stage ends as
            // skipped and the stored row is not touched.
            if (pathList.isEmpty() || pathList.get("FilePath") == null)
            {
                result.skipp();
                Log.d(TAG, "run End");
                return result;
            }

            //ファイルがダウンロードされていれば更新。
            DownloadDao dao = new DownloadDao();
            DBDownloadModel dlModel = new DBDownloadModel();
            dlModel.setId(downloadId);
            dlModel.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
            // The stored row is looked up by download id and the current app user, and only its
            // filename and URL path are set from the download result before it is written back.
            dlModel = dao.findPrimaryOne(dlModel);

            dlModel.setFilename(pathList.get("FilePath"));
            dlModel.setUrlPath(pathList.get("URL"));
            dao.update(dlModel, "317");
            result.ok();
        }
        catch (DPException e) //テンポラリファイル作成エラー時の処理
        {
            // Code "327" is not treated as a failure: the row's exec status goes back to WAIT and
            // the stage reports skip. If saving that status fails, the save's error code is
            // returned without calling ng or skipp.
            if ("327".equals(e.errorCode))
            {
                DownloadDao dao = new DownloadDao();
                DBDownloadModel dlModel = new DBDownloadModel();
                dlModel.setId(downloadId);
                dlModel.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
                dlModel = dao.findPrimaryOne(dlModel);

                dlModel.setExecStatus(DownloadStatus.WAIT.toInt());
                try //実行ステータスを保存。
                {
                    dao.update(dlModel);
                }
                catch (DPException ex)
                {
                    result.setErrorCode(ex.getErrorCode());

                    return result;
                }
                // Wait
                result.skipp();

                return result;
            }
            // Any other DPException from the steps above, including the DAO calls after the
            // download, ends the stage as ng with that exception's code.
            Log.d(TAG, "テンポラリファイル作成に失敗に失敗しました。" + Arrays.toString(e.getStackTrace()));
            result.ng();
            result.setErrorCode(e.getErrorCode());
            return result;
        }
        Log.d(TAG, "run End");
        return result;
    }

    @Override
    public BlockResult after()
    {
        BlockResult result = new BlockResult();
        try //データベースのダウンロードモデルのステータスを更新。
        {
            // Records FILE_END for this download; before() of this block checks the same value
            // through isExecute.
            this.saveDownloadStatus(downloadId, DownloadRetryStatus.FILE_END);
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

    /**
     * ダウンロードURLを作成します。
     *
     * @param contentid コンテンツID
     * @return ダウンロードURL
     */
    private String getDownloadUrlPath(int contentid)
    {
        Map<String, String> paramMap = new HashMap<>();

        paramMap.put("contentid", String.valueOf(contentid));

        // The content id goes to DownloadHelper as the "contentid" parameter, and the returned
        // path is appended to the host with no separator added here.
        return APIHelper.getHost() + DownloadHelper.getDownloadPath(paramMap);
    }
}
