/*
 * Downloads one detail file into a temporary file that supports retries, inside the content
 * directory. It reports progress to the download and detail rows and to the shared
 * DownloadFileProgressBytes counter. On success it stores the final path and URL on the detail
 * row. before() runs only when isExecute accepts FILE_END. Error "327" puts the download back to
 * WAIT and skips. Other errors are ng. after() records FILE_END.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.DownloadFileProgressBytes;
import jp.co.calnera.discpluslib.helper.api.DownloadHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.service.callbacks.DownloadFileCallBacks;

/**
 * 詳細ブロック
 */
public class DownloadDetailFileBlock extends DetailBaseBlock {

  /** ログ出力用タグ */
  private static final String TAG = "DownloadDetailFileBlock";

  /**
   * コンストラクタ
   * @param detailId 詳細ID
   */
  public DownloadDetailFileBlock(int detailId) {
    super(detailId);
  }

  /**
   * 前処理
   *
   * @return ブロック結果
   */
  @Override
  public BlockResult before() {
    Log.d(TAG, "Start");
    BlockResult result = new BlockResult();
    //そのフラグ一致しなければSkip
    if (!isExecute(DownloadRetryStatus.FILE_END.toInt())) {
      Log.d(TAG, "Skipp");
      result.skipp();
    } else {
      result.ok();
    }
    return result;
  }

  /**
   * 処理
   *
   * @return ブロック結果
   */
  @Override
  public BlockResult run() {
    Log.d(TAG, "run Start");
    BlockResult result = new BlockResult();

    //動画をダウンロードする
    int contentId = detailModel.getContentId();
    String userNo = CurrentUserHelper.getInstance().getUserNo();
    // The directory is created or resolved outside the try, so the catch below does not cover this
    // call.
    String contentPath = DirectoryManager.getInstance().createMovieContentDir(userNo, contentId);
    try {
        //リトライに対応したファイル名で作成を行う。
        File tempFile = DownloadFileManager.getInstance().getTmpFile(contentId, String.valueOf(detailId), contentPath);


        // If the temporary file already holds at least the expected size, this returns without
        // calling ok(), ng() or skipp() and without downloading.
        if (detailModel.getSize() <= tempFile.length()) {
            Log.d(TAG, "run End");
            return result;
        }

        //ダウンロードするファイルのURLを取得する
        String urlPath = detailModel.getUrlPath();
        //ファイルサイズの取得

        long maxSize = detailModel.getSize();

        //  temp_file_size
        detailModel.setTmpFileSize(tempFile.length());

        //  <詳細ファイルテーブル>のtemp_file_sizeも更新
        try {
            DownloadDetailsDao detailsDao = new DownloadDetailsDao();
            // Saves the length already on disk as the detail's temporary size. A DPException here
            // is ignored and the download goes ahead.
            detailsDao.update(detailModel);

        } catch (DPException e) {
        }

        // Seeds the shared progress counter with the download's stored temporary size. Each
        // progress call then adds to that value.
        DownloadFileProgressBytes.getInstance().setSizeByte(downloadModel.getTmpFileSize());

        //URLのサイズを算出する
        DownloadHelper.downloadUrlSize(Collections.singletonList(downloadModel.getUrlPath()));

        Map<String, String> resultMap = DownloadFileManager.getInstance().executeDownloadFile(contentId, urlPath
                , tempFile, maxSize, new DownloadFileCallBacks() {

          //  前回との差分を保存する
          long before = 0;

          //  総ダウンロードサイズ
          long totaltmpSize = 0;

          // before holds the bytes received since the last flush. The check runs before the add,
          // so a flush happens on the call after before passes 500000. With 200000-byte chunks,
          // the fourth call writes 600000, resets, then adds 200000.
          @Override
          public void progress(long size) {

                //  総ダウンロードサイズの加算
                totaltmpSize = totaltmpSize + size;

                //  （ファイルの差分が500000より大きい場合はDB更新を行う）
                if (before > 500000) {

                    //  (動画ファイルテーブルのDB 更新)
                    //        id                      ダウンロード履歴ID
                    //        temp_file_size          = before
                    DBDownloadModel fileSizeModel = new DBDownloadModel();
                    fileSizeModel.setId(downloadId);
                    // Only the delta since the last flush is passed, cast to int, to
                    // updateProgress.
                    fileSizeModel.setTmpFileSize((int) before);

                    //  詳細テーブルも更新する
                    DBDownloadDetailsModel detailsFileSizeModel = new DBDownloadDetailsModel();
                    detailsFileSizeModel.setId(detailId);
                    detailsFileSizeModel.setTmpFileSize((int) before);

                    try {
                        DownloadDao downloadDao = new DownloadDao();
                        downloadDao.updateProgress(fileSizeModel);

                        DownloadDetailsDao detailsDao = new DownloadDetailsDao();
                        detailsDao.updateProgress(detailsFileSizeModel);

                    } catch (DPException e) {
                    }

                    //  差分を0にする
                    before = 0;

                }

                // Every chunk is added to the shared counter, whether or not a flush happened.
                DownloadFileProgressBytes.getInstance().addSizeByte(size);
                before = before + size;
            }

            // Flushes whatever delta is left since the last progress flush. DPException is ignored
            // here, as in progress.
            @Override
            public void complete() {

                //  (動画ファイルテーブルのDB 更新)
                //        id                      ダウンロード履歴ID
                //        temp_file_size          = before
                DBDownloadModel fileSizeModel = new DBDownloadModel();
                fileSizeModel.setId(downloadId);
                fileSizeModel.setTmpFileSize((int) before);

                // 詳細テーブルも更新する
                DBDownloadDetailsModel detailsFileSizeModel = new DBDownloadDetailsModel();
                detailsFileSizeModel.setId(detailId);
                detailsFileSizeModel.setTmpFileSize((int)before);

                try {
                    DownloadDao downloadDao = new DownloadDao();
                    downloadDao.updateProgress(fileSizeModel);

                    DownloadDetailsDao detailsDao = new DownloadDetailsDao();
                    detailsDao.updateProgress(detailsFileSizeModel);

                } catch (DPException e) {
                }
            }
        });

        // Success requires a non-empty map with a "FilePath" entry. Anything else ends as skipp,
        // not ng.
        if (!resultMap.isEmpty() && resultMap.get("FilePath") != null) {
            // 詳細テーブルを更新する。
            DownloadDetailsDao dao = new DownloadDetailsDao();
            DBDownloadDetailsModel detailModel = new DBDownloadDetailsModel();
            detailModel.setId(detailId);
            // Re-reads the row, shadowing the field, so the update starts from the database values
            // the progress callbacks wrote instead of the earlier in-memory copy.
            detailModel = dao.findOnePrimary(detailModel);

            detailModel.setFilename(resultMap.get("FilePath"));
            detailModel.setUrlPath(resultMap.get("URL"));

            dao.update(detailModel, "318");

            result.ok();
        } else {
            //DL失敗
            result.skipp();
        }

    } catch (DPException e) {
        // "327" does not fail the block. The download's exec status goes back to WAIT and the
        // result is skipp.
        if ("327".equals(e.getErrorCode())) {
            //  ダウンロード中のステータス更新（WAITに戻す）
            DownloadDao dao = new DownloadDao();
            DBDownloadModel downloadModel = new DBDownloadModel();
            downloadModel.setId(downloadId);
            downloadModel.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
            downloadModel = dao.findPrimaryOne(downloadModel);
            downloadModel.setExecStatus(DownloadStatus.WAIT.toInt());

            try {
                dao.update(downloadModel);

            } catch (DPException e2) {
                // If saving WAIT fails, the result gets that error code but is returned without
                // calling ng().
                result.setErrorCode(e2.getErrorCode());
                return result;

            }

            result.skipp();
            return result;
        }

        Log.d(TAG, "テンポラリファイル作成に失敗に失敗しました。");
        // Any other DPException, including one from building the temporary file or from the detail
        // update, makes the block ng with the exception's code.
        result.ng();
        result.setErrorCode(e.getErrorCode());
        return result;
    }

    Log.d(TAG, "run End");
    return result;
  }

  /**
   * 後処理
   *
   * @return ブロック結果
   */
  @Override
  public BlockResult after() {
    BlockResult result = new BlockResult();
    //ステータスをアップデート
    try {
      saveDownloadStatus(DownloadRetryStatus.FILE_END);
    } catch (DPException e) {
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
